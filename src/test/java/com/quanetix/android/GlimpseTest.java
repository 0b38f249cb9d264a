package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/** A word selected in a topic, looked up in another channel's index (its QLU resource): that topic's glimpse. */
@RunWith(RobolectricTestRunner.class)
public class GlimpseTest {
    static final String CK = "ICU-KEY-10";
    static final String DRUGS = "ICU Drugs";
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Content.addKey(phone.server, CK);
        // In catind, parent -1 marks a top node and the fifth column is the topic code, 0 for a
        // folder.
        Content.addChannel(phone.server, CK, 701, DRUGS, db -> {
            db.execSQL("INSERT INTO catind VALUES (1, -1, 1, 'Drugs', 0, 0, 1, 1)");
            db.execSQL("INSERT INTO catind VALUES (2, 1, 1, 'Antibiotic therapy', 201, 0, 1, 1)");
            db.execSQL("INSERT INTO catind VALUES (3, 1, 2, 'Vasopressors', 200, 0, 1, 1)");
            Content.topic(db, 200, "Vasopressors", "<body><h1>Vasopressors</h1><p>Vasopressors raise the blood pressure.</p></body>");
            Content.topic(db, 201, "Antibiotic therapy", "<body><h1>Antibiotic therapy</h1><p>Start within the hour.</p></body>");
        });
        // The QLU resource is tied to the channel by its name. Glimpses are looked up in it.
        Content.addResource(phone.server, CK, 1002, "QLU", DRUGS, "1".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() throws InterruptedException {
        phone.close();
    }

    /** a long press on the page's text: the web view selects a word and starts its action mode */
    static ActionMode selectText(WebView web) {
        // Floating, as a long press on selected text starts it. The callback's answers play no
        // part in the test.
        return web.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        }, ActionMode.TYPE_FLOATING);
    }

    /** the page's script answers the app's request with an alert */
    static void pageAlerts(WebView web, String message) {
        // The JsResult ignores the confirm. Only the message matters to the app.
        shadowOf(web).getWebChromeClient().onJsAlert(web, "ap:", message, new JsResult(result -> { }));
    }

    /** a long press on this word of the page: the page's script hands the selection to the app; the action mode */
    private ActionMode select(WebView web, String word) throws InterruptedException {
        ActionMode mode = selectText(web);
        // Starting the selection makes the app ask the page's script for the selection, which is
        // answered by an alert with the 'ubglimpse:' prefix.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("alert('ubglimpse:'"));
        // The text runs past the word, and length marks how much of it is selected: 12 of
        // "vasopressors and on".
        pageAlerts(web, "ubglimpse:{\"text\":\"" + word + " and on\",\"length\":" + word.length() + "}");
        phone.settle();
        return mode;
    }

    /** the glimpse dialog the Glimpse item of the selection's menu shows */
    private android.view.View glimpse(ActionMode mode) throws InterruptedException {
        assertTrue("found: the menu offers it", mode.getMenu().findItem(R.id.action_glimpse).isVisible());
        mode.getMenu().performIdentifierAction(R.id.action_glimpse, 0);
        phone.settle();
        return Phone.dialog().getWindow().getDecorView();
    }

    private android.view.View glimpseOfVasopressors(WebView web) throws InterruptedException {
        android.view.View glimpse = glimpse(select(web, "vasopressors"));
        // The dialog's first text is the glimpsed topic's title.
        assertTrue(Phone.texts(glimpse).startsWith("Vasopressors\n"));
        assertTrue(Phone.page(glimpse).contains("<h1>Vasopressors</h1><p>Vasopressors raise the blood pressure.</p>"));
        return glimpse;
    }

    @Test
    public void phoneShowsTheGlimpseOfASelectedWordAndOpensItsTopic() throws Exception {
        Activity main = phone.signedIn(CK);
        phone.press(main.getWindow().getDecorView(), Content.CHANNEL);
        Activity index = phone.next(main);
        phone.press(index.getWindow().getDecorView(), "Septic shock");
        Activity topic = phone.next(index);
        phone.settle();
        android.view.View glimpse = glimpseOfVasopressors(Phone.find(topic.getWindow().getDecorView(), WebView.class));

        // The dialog's view button opens the glimpsed topic as a screen of its own.
        phone.press(glimpse.findViewById(R.id.view_record_b));
        Activity other = phone.next(topic);
        assertEquals(RecordActivity.class, other.getClass());
        phone.settle();
        assertTrue(Phone.page(other.getWindow().getDecorView()).contains("Vasopressors raise the blood pressure."));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletShowsTheGlimpseOfASelectedWord() throws Exception {
        Activity main = phone.signedIn(CK);
        phone.press(main.getWindow().getDecorView(), Content.CHANNEL);
        Activity split = phone.next(main);
        phone.press(split.getWindow().getDecorView(), "Septic shock");
        glimpseOfVasopressors(Phone.find(split.findViewById(R.id.record_layout), WebView.class));
    }

    @Test
    public void theStemOfAWordIsLookedUpAndAWordNoIndexHasOffersNoGlimpse() throws Exception {
        Activity main = phone.signedIn(CK);
        phone.press(main.getWindow().getDecorView(), Content.CHANNEL);
        Activity index = phone.next(main);
        phone.press(index.getWindow().getDecorView(), "Sepsis");
        Activity topic = phone.next(index);
        phone.settle();
        WebView web = Phone.find(topic.getWindow().getDecorView(), WebView.class);
        // "antibiotics." is no entry; its stem "antibiot" begins one
        android.view.View found = glimpse(select(web, "antibiotics."));
        assertTrue(Phone.texts(found).startsWith("Antibiotic therapy\n"));
        Phone.dialog().dismiss();
        phone.settle();
        // When nothing is found, the Glimpse item stays in the menu but is hidden.
        assertTrue(!select(web, "dysregulated").getMenu().findItem(R.id.action_glimpse).isVisible());
    }
}
