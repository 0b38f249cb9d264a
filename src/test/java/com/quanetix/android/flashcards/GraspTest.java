/*
 * Robolectric tests drive the app's GraSP flashcards against a fake server that setUp fills with
 * one key, a channel resource and a grasp feature, a user file subscribed to deck1, a four-card
 * deck in three compartments, and a suggested question for topic 101. Each test signs in, walks
 * from the main screen to the decks list or a topic page, and taps views by id or shown text. It
 * then polls with phone.waitFor until the screen changes before asserting. The only shared state
 * is the Phone, made fresh before each test and closed after it.
 */
package com.quanetix.android.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanetix.android.Content;
import com.quanetix.android.GraspDecksActivity;
import com.quanetix.android.Phone;
import com.quanetix.android.R;
import com.quanetix.android.TopicTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** GraSP flashcards from the main screen: decks, a deck's info, studying it, a card made from a topic, the sync. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp") // a tall phone: every row of the lists is on screen
public class GraspTest {
    /**
     * The key is used for the resource, the feature, and the path of the server-side user file, so
     * all three must agree.
     */
    static final String CK = "ICU-GRASP-1";
    /**
     * The channel name is both the text tapped on the main screen and the part of the resource's
     * value before the caret.
     */
    static final String CHANNEL = "GraSP Flashcards";
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Content.addKey(phone.server, CK);
        // The resource's value joins the channel title to a server URL with a caret, and the URL
        // keeps the %id% placeholder as written.
        Content.addResource(phone.server, CK, 1002, "FCD", CHANNEL + "^" + phone.server.url() + "unbound/graspnew?ck=%id%",
                "FCD".getBytes(StandardCharsets.UTF_8));
        // The feature's screen name, icunurse, is what the decks list later shows as the creator
        // of the deck made in the first test.
        Content.addFeature(phone.server, CK, "grasp", new JSONObject().put("version", "2").put("screenname", "icunurse"));
        Phone.write(new File(phone.server.data(), "keys/" + CK + "/grasp.json"), new JSONObject().put("screenname", "icunurse")
                .put("subscriptions", new JSONArray().put("deck1")).put("categories", new JSONArray().put(Content.CAT)).toString()
                .getBytes(StandardCharsets.UTF_8));
        // The cards are keyed "1" to "4", so a card added later gets key "5".
        JSONObject cards = new JSONObject();
        String[][] qa = { { "First vasopressor in septic shock?", "Norepinephrine" }, { "Usual MAP target?", "65 mmHg" },
                { "Lactate that suggests hypoperfusion?", "Over 2 mmol/L" }, { "Fluid bolus in sepsis?", "30 mL/kg crystalloid" } };
        // Each card's question id is 10*i and its answer id is 10*i+1, so card 2 has question 20
        // and answer 21; every title repeats its question.
        for (int i = 1; i <= qa.length; i++)
            cards.put("" + i, new JSONObject().put("id", i).put("deckId", 1).put("title", qa[i - 1][0]).put("catcode", 0)
                    .put("questionId", 10 * i).put("answerId", 10 * i + 1)
                    .put("questionFcData", new JSONObject().put("id", 10 * i).put("type", "text/plain").put("dataString", qa[i - 1][0]))
                    .put("answerFcData", new JSONObject().put("id", 10 * i + 1).put("type", "text/plain").put("dataString", qa[i - 1][1])));
        // The deck has three compartments, which sets the progress steps checked later, and its
        // creator differs from the signed-in screen name.
        Phone.write(new File(phone.server.data(), "grasp/decks/deck1.json"), new JSONObject().put("id", 1).put("deckKey", "deck1")
                .put("name", "Sepsis basics").put("description", "The first hour of sepsis care").put("numCompartments", 3)
                .put("date", "2024-03-01 10:00:00").put("time", 1709287200000L).put("screenName", "intensivist").put("publicDeck", true)
                .put("courseId", 0).put("creator", "SOMEONE-ELSE").put("flashCards", cards).toString().getBytes(StandardCharsets.UTF_8));
        // This file is the server's suggested question for topic 101 as a whole, which the first
        // test expects in the new card's question field.
        Phone.write(new File(phone.server.data(), "grasp/questions/101-all.txt"), "What defines sepsis?".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() throws InterruptedException {
        phone.close();
    }

    @Test
    public void studyADeckAndMakeACardFromATopic() throws Exception {
        Activity main = phone.signIn(CK);
        assertTrue(phone.waitFor(() -> Phone.texts(main.getWindow().getDecorView()).contains(CHANNEL)));
        // Following the channel may open the decks screen directly or an activity in between, so
        // the next started one is taken when needed.
        Activity next = phone.follow(main, CHANNEL);
        Activity grasp = next instanceof GraspDecksActivity ? next : phone.next(next);
        assertEquals(GraspDecksActivity.class, grasp.getClass());
        View screen = grasp.getWindow().getDecorView();
        // A list row joins name, screen name, date and description with newlines; the spinner must
        // also have stopped, since taps are ignored while it spins.
        assertTrue(phone.waitFor(() -> Phone.texts(screen).contains("Sepsis basics\nintensivist\n(03/01/2024)\nThe first hour of sepsis care")
                && refreshed(screen)));

        // the deck's info
        Phone.touch(screen, "Sepsis basics");
        // Before any study the deck's info shows its four cards and no progress.
        assertTrue(phone.waitFor(() -> Phone.texts(screen).contains("Cards: 4\nSubscribers: 1\n0%")));

        // study: a question, flipped to its answer, got right: the card moves on, the progress grows
        Phone.touch(screen.findViewById(R.id.study_deck_button));
        // The question view can be null until the study fragment is in place, which shown
        // tolerates.
        assertTrue(phone.waitFor(() -> shown(screen.findViewById(R.id.flash_card_question_web_view)).contains("First vasopressor in septic shock?")));
        // The same web view is reused for the next card, so one reference is enough for the checks
        // below.
        WebView question = screen.findViewById(R.id.flash_card_question_web_view);
        Phone.doubleTap(screen.findViewById(R.id.flip));
        WebView answer = screen.findViewById(R.id.flash_card_answer_web_view);
        assertTrue(phone.waitFor(() -> shown(answer).contains("Norepinephrine")));
        Phone.touch(screen.findViewById(R.id.grasp_got_it_right_b));
        assertTrue(phone.waitFor(() -> shown(question).contains("Usual MAP target?")));
        // Progress counts steps: 4 cards times 2 moves each through 3 compartments is 8, and one
        // move done is 1/8 = 12.5%.
        assertEquals("12.5%", ((TextView) screen.findViewById(R.id.deck_progress_tv)).getText().toString());

        // a card made from a topic, into a new deck
        grasp.finish();
        Activity index = phone.follow(main, Content.CHANNEL);
        assertTrue(phone.waitFor(() -> Phone.showing(index.getWindow().getDecorView(), "Sepsis") != null));
        Phone.touch(index.getWindow().getDecorView(), "Sepsis");
        // The topic activity must have been started before phone.next can take it.
        assertTrue(phone.waitFor(() -> shadowOf(index).peekNextStartedActivity() != null));
        Activity topic = phone.next(index);
        // The in-page GraSP button opens the card form as a dialog, hence the wait for a dialog.
        Phone.touch(topic.getWindow().getDecorView().findViewById(R.id.grasp_in_page_b));
        assertTrue(phone.waitFor(() -> Phone.dialog() != null));
        View form = newDeckInForm("My sepsis cards", "Cards from Pocket ICU");
        // the new deck is picked; the server suggests the question for the topic
        EditText questionText = form.findViewById(R.id.create_flashcard_question_et);
        assertTrue(phone.waitFor(() -> questionText.isShown() && questionText.getText().toString().equals("What defines sepsis?")));
        // back from another app, the form still shows the card
        phone.leaveAndComeBack(topic);
        // The field looked up before leaving must still be shown after coming back.
        assertTrue(phone.waitFor(() -> questionText.isShown()));
        Phone.touch(form.findViewById(R.id.create_flashcard_button));
        // The dialog closing is the sign that the card was saved.
        assertTrue(phone.waitFor(() -> Phone.dialog() == null));

        // the server has the deck and its card; the decks list shows it
        JSONObject deck = new JSONObject(new String(Files.readAllBytes(new File(phone.server.data(), "grasp/decks/deck2.json").toPath()), StandardCharsets.UTF_8));
        // The new deck is stored as deck2 because deck1 already exists on the server.
        assertEquals("My sepsis cards", deck.getString("name"));
        JSONObject card = deck.getJSONObject("flashCards").getJSONObject("5");
        assertEquals("What defines sepsis?", card.getJSONObject("questionFcData").getString("dataString"));
        // The answer is stored as this exact reference string, not as text.
        assertEquals("l:700:101#all", card.getJSONObject("answerFcData").getString("dataString"));
        Activity next2 = phone.follow(main, CHANNEL);
        Activity decks = next2 instanceof GraspDecksActivity ? next2 : phone.next(next2);
        // Only the start of the row is matched: the new deck's name and the feature's screen name.
        assertTrue(phone.waitFor(() -> Phone.texts(decks.getWindow().getDecorView()).contains("My sepsis cards\nicunurse\n")));
    }

    @Test
    public void aCardMadeFromATopicOpenedAtASectionAsksAboutThatSection() throws Exception {
        SQLiteDatabase db = Content.channelDb(phone.server, CK, Content.CAT);
        // The topic's headings are replaced with zlib-compressed JSON that gives it two sections,
        // "1" and "2".
        db.execSQL("UPDATE ct SET jheads = ? WHERE name = '101'", new Object[] {
                Content.zlib("{\"h\":[{\"t\":\"Definition\",\"p\":\"1\"},{\"t\":\"Treatment\",\"p\":\"2\"}]}".getBytes(StandardCharsets.UTF_8)) });
        db.close();
        // A question exists for section 2 while the whole-topic one stays too, so the form must
        // pick by section.
        Phone.write(new File(phone.server.data(), "grasp/questions/101-2.txt"), "How is sepsis treated?".getBytes(StandardCharsets.UTF_8));
        Activity main = phone.signIn(CK);
        Activity index = phone.follow(main, Content.CHANNEL);
        assertTrue(phone.waitFor(() -> Phone.showing(index.getWindow().getDecorView(), "Shock") != null));
        Activity topic = phone.follow(index, "Shock");
        phone.settle();
        // The link opens topic 101 at section 2 inside the Shock page's web view.
        TopicTest.followLink(Phone.find(topic.getWindow().getDecorView(), WebView.class), "ubandroidlink:101#2");
        phone.settle();
        Phone.touch(topic.getWindow().getDecorView().findViewById(R.id.grasp_in_page_b));
        assertTrue(phone.waitFor(() -> Phone.dialog() != null));
        View form = newDeckInForm("Sepsis care", "Treatment");
        EditText questionText = form.findViewById(R.id.create_flashcard_question_et);
        // The section's question, not the whole-topic one, must fill the field.
        assertTrue(phone.waitFor(() -> questionText.isShown() && questionText.getText().toString().equals("How is sepsis treated?")));
    }

    @Test
    public void aCardGotWrongComesBackAndAFullBoxComesUpForReview() throws Exception {
        Activity main = phone.signIn(CK);
        assertTrue(phone.waitFor(() -> Phone.showing(main.getWindow().getDecorView(), CHANNEL) != null));
        Activity next = phone.follow(main, CHANNEL);
        Activity grasp = next instanceof GraspDecksActivity ? next : phone.next(next);
        View screen = grasp.getWindow().getDecorView();
        // the deck is listed before its cards are in, with its study button off until then
        assertTrue(phone.waitFor(() -> screen.findViewById(R.id.study_button) != null && screen.findViewById(R.id.study_button).isShown()
                && screen.findViewById(R.id.study_button).isEnabled() && refreshed(screen)));
        Phone.touch(screen.findViewById(R.id.study_button));
        assertTrue(phone.waitFor(() -> shown(screen.findViewById(R.id.flash_card_question_web_view)).contains("First vasopressor in septic shock?")));
        WebView question = screen.findViewById(R.id.flash_card_question_web_view);
        TextView progress = screen.findViewById(R.id.deck_progress_tv);
        // got wrong: back to the first box, and as it is the first box's only card it comes again
        Phone.doubleTap(screen.findViewById(R.id.flip));
        Phone.touch(screen.findViewById(R.id.grasp_got_it_wrong_b));
        phone.settle();
        // The question stays the same, so there is nothing to wait on; settle lets the tap finish
        // first.
        assertTrue(shown(question).contains("First vasopressor in septic shock?"));
        // Getting a card wrong gives no progress.
        assertEquals("0%", progress.getText().toString());
        // got right: on to the second box (4 cards, 3 boxes: 8 steps, 1 done), a new card fills the first box
        Phone.doubleTap(screen.findViewById(R.id.flip));
        Phone.touch(screen.findViewById(R.id.grasp_got_it_right_b));
        assertTrue(phone.waitFor(() -> shown(question).contains("Usual MAP target?")));
        assertEquals("12.5%", progress.getText().toString());
        // right again: the second box holds its 2 cards, so its first card comes up for review
        Phone.doubleTap(screen.findViewById(R.id.flip));
        Phone.touch(screen.findViewById(R.id.grasp_got_it_right_b));
        assertTrue(phone.waitFor(() -> shown(question).contains("First vasopressor in septic shock?")));
        // Two moves done out of 8 is 25%.
        assertEquals("25%", progress.getText().toString());
    }

    /** in the topic's GraSP form: a new deck, titled and described, which the card then goes into; gives the form */
    private static View newDeckInForm(String title, String description) {
        // Callers wait for the dialog first; with none open this line would fail.
        View form = Phone.dialog().getWindow().getDecorView();
        // Choosing a new deck shows the title and description fields filled next.
        Phone.touch(form.findViewById(R.id.add_to_new_deck_button));
        ((EditText) form.findViewById(R.id.create_deck_deck_title_et)).setText(title);
        ((EditText) form.findViewById(R.id.create_deck_deck_description_et)).setText(description);
        Phone.touch(form.findViewById(R.id.create_deck_button));
        // The same dialog view also holds the card fields, so callers look them up in it.
        return form;
    }

    /** the decks list's spinner has stopped: while the app's GraSP sync runs, the list takes no taps */
    private static boolean refreshed(View screen) {
        // The layout must be on screen, since the result is cast and used at once.
        return !((SwipeRefreshLayout) screen.findViewById(R.id.grasp_swipe_refresh_layout)).isRefreshing();
    }

    /**
     * This gives an empty string while the view is missing or has loaded nothing, so contains
     * checks inside waitFor just fail and retry instead of throwing.
     */
    private static String shown(WebView page) {
        // the study screen's views come once its fragment is in place
        return page == null || shadowOf(page).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(page).getLastLoadDataWithBaseURL().data;
    }
}
