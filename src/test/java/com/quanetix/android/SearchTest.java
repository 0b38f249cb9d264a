package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.quanetix.android.record.Record;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Index search, full-text search, suggestions and search history, from the main screen's search. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    static final String CK = "ICU-KEY-6";
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // The server must know the key before any sign-in: a key it does not know ends in the
        // bad-key message instead of the main screen.
        Content.addKey(phone.server, CK);
    }

    @After
    public void tearDown() throws InterruptedException {
        phone.close();
    }

    /** types into the search field as the keyboard does, then lets the search run */
    private void type(Activity search, String text) throws InterruptedException {
        EditText field = search.findViewById(R.id.search_et);
        field.setText(text);
        // Without settling, the assertions would read the list before the search has filled it.
        phone.settle();
    }

    /** the keyboard's search key */
    private void searchKey(Activity search) throws InterruptedException {
        ((EditText) search.findViewById(R.id.search_et)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        phone.settle();
    }

    private static String shown(Activity activity) {
        // Every text on the window, one per line, top to bottom. The assertions compare only its
        // tail, so texts above the field don't matter.
        return Phone.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void phoneSearchesTheIndexAndTheFullTextAndOpensAResult() throws Exception {
        Activity main = phone.signedIn(CK);
        phone.press(main.getWindow().getDecorView(), "Search");
        Activity search = phone.next(main);
        assertEquals(SearchActivity.class, search.getClass());
        // the index: entries that start with the text, then those with a word that does, then those holding it
        type(search, "shock");
        // The tail is the field's text, then the two tabs, then the results. "Shock" starts with
        // the text, so it comes before "Septic shock", where only a later word does.
        assertTrue(shown(search), shown(search).endsWith("shock\nIndex\nFull Text\nShock\nSeptic shock\n"));
        type(search, "psis");
        // "psis" begins no word, so only an entry that holds it is listed.
        assertTrue(shown(search), shown(search).endsWith("psis\nIndex\nFull Text\nSepsis\n"));

        // the full text: typing suggests words of the documents; a suggestion searches
        phone.press(search.findViewById(R.id.fulltextTab));
        type(search, "vaso");
        // Suggestions are words as the documents spell them, here in lower case.
        assertTrue(shown(search), shown(search).endsWith("vaso\nIndex\nFull Text\nvasopressors\n"));
        phone.press(search.getWindow().getDecorView(), "vasopressors");
        assertTrue(shown(search), shown(search).endsWith("Septic shock\nSeptic shock needs vasopressors after fluid\n"));
        // the keyboard's search key: ranked results with their snippets
        type(search, "sepsis");
        searchKey(search);
        // Each result is its title, then a snippet of its text around the word. Shock is found
        // through its "See Sepsis" text.
        assertTrue(shown(search), shown(search).endsWith("Sepsis\nSepsis Sepsis is a dysregulated host\nShock\nof low tissue perfusion. See Sepsis .\n"));

        phone.press(search.getWindow().getDecorView(), "Sepsis");
        Activity topic = phone.next(search);
        assertEquals(RecordActivity.class, topic.getClass());
        phone.settle();
        assertTrue(Phone.page(topic.getWindow().getDecorView()).contains("Sepsis is a dysregulated host response"));

        // the search screen again, its field empty: the search just made is in its history
        phone.press(main.getWindow().getDecorView(), "Search");
        Activity again = phone.next(main);
        // Only "sepsis" is kept. "shock", "psis" and "vaso" were typed too, but nothing they found
        // was opened.
        assertEquals("sepsis\n", Phone.texts(again.findViewById(R.id.search_history_lv)));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletSearchesInADialogAndOpensAResultBesideTheIndex() throws Exception {
        Activity main = phone.signedIn(CK);
        phone.press(main.getWindow().getDecorView(), "Search");
        // On a tablet the search is a dialog over the main screen, so the result's screen is
        // started from main, not from a search screen.
        android.view.View dialog = Phone.dialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.search_et)).setText("septic");
        phone.settle();
        phone.press(dialog, "Septic shock");
        Activity split = phone.next(main);
        // The result opens beside the index, not on a screen of its own.
        assertEquals(IndexAndRecActivity.class, split.getClass());
        phone.settle();
        assertTrue(Phone.page(split.getWindow().getDecorView()).contains("Septic shock needs vasopressors"));
    }

    @Test
    public void fullTextRanksTheShorterDocumentFirstAndTakesPunctuationForSpace() throws Exception {
        // Topics are written into the server's copy of the channel before sign-in, so the download
        // carries them.
        SQLiteDatabase db = Content.channelDb(phone.server, CK, Content.CAT);
        // the longer one first in the table
        Content.topic(db, 105, "Bolus", "<body><p>Give fluids now.</p></body>");
        Content.topic(db, 104, "Bundle", "<body><p>The first hour bundle: lactate, cultures, antibiotics, fluids, pressors, and a second lactate.</p></body>");
        db.close();
        Activity main = phone.signedIn(CK);
        phone.press(main.getWindow().getDecorView(), "Search");
        Activity search = phone.next(main);
        phone.press(search.findViewById(R.id.fulltextTab));
        type(search, "fluids");
        searchKey(search);
        // Bolus, the shorter document, ranks first. A snippet is a window of words around the
        // match: three words before "fluids" and two after, so "The first hour bundle:" and "a
        // second lactate." are cut.
        assertTrue(shown(search), shown(search).endsWith("Bolus\nGive fluids now.\nBundle\nlactate, cultures, antibiotics, fluids, pressors, and\n"));
        // "-" would make the second word one the topic must not have
        type(search, "septic-shock");
        searchKey(search);
        // Read as two words, and "Septic shock" holds both.
        assertTrue(shown(search), shown(search).endsWith("Septic shock\nSeptic shock Septic shock needs vasopressors\n"));
    }

    @Test
    public void aFolderFoundOpensItsEntriesAndAnEmptyFieldSearchesNothing() throws Exception {
        SQLiteDatabase db = Content.channelDb(phone.server, CK, Content.CAT);
        // Vasopressors points at no topic (0, where Norepinephrine's row has 103). Pressing it
        // lists its entries in the search screen instead of opening a topic.
        db.execSQL("INSERT INTO catind VALUES (5, 1, 4, 'Vasopressors', 0, 0, 1, 1)");
        db.execSQL("INSERT INTO catind VALUES (6, 5, 1, 'Norepinephrine', 103, 0, 1, 1)");
        Content.topic(db, 103, "Norepinephrine", "<body><h1>Norepinephrine</h1><p>First-line vasopressor.</p></body>");
        db.close();
        Activity main = phone.signedIn(CK);
        phone.press(main.getWindow().getDecorView(), "Search");
        Activity search = phone.next(main);
        type(search, "vaso");
        phone.press(search.getWindow().getDecorView(), "Vasopressors");
        phone.press(search.getWindow().getDecorView(), "Norepinephrine");
        Activity topic = phone.next(search);
        assertEquals(RecordActivity.class, topic.getClass());
        // The entry hands its record to the topic screen; its id is the 103 its index row points
        // at.
        assertEquals(103, ((Record) topic.getIntent().getParcelableExtra(UBActivity.IntentExtraField.record.name())).id);

        // emptied, the field shows the searches made, and no results
        phone.press(search.findViewById(R.id.clear_text_b));
        // Kept because a result found by "vaso" was opened.
        assertEquals("vaso\n", Phone.texts(search.findViewById(R.id.search_history_lv)));
        // No result list shows while the field is empty.
        assertEquals(android.view.View.GONE, search.findViewById(R.id.search_vf).getVisibility());
        // the full text of nothing is not searched
        phone.press(search.findViewById(R.id.fulltextTab));
        searchKey(search);
        // Had the empty text been searched, the no-results message would show.
        assertTrue(shown(search), !shown(search).contains(search.getString(R.string.no_results)));
        // nor is a last word not yet begun completed
        type(search, "septic ");
        // After a trailing space there is no word to complete, so nothing follows the tabs.
        assertTrue(shown(search), shown(search).endsWith("septic \nIndex\nFull Text\n"));
    }
}
