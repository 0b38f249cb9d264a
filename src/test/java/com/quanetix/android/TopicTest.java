/*
 * Robolectric tests that drive the app through the Phone helper, from sign-in to a topic page.
 * They check what the web view shows, the sections list, following a link, history and going back,
 * on a phone and on a wide tablet layout. Each test starts from setUp, which registers a key with
 * the Phone's server and writes section headings into the channel database, and tearDown closes
 * the Phone after it. Tests that need more topics write them into the same channel database before
 * signing in, so the app finds them when the row is pressed.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.quanetix.android.record.HistoryDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** A topic, opened from the index on the main screen: its page, its sections, a link in it, history and recents. */
@RunWith(RobolectricTestRunner.class)
public class TopicTest {
    /**
     * Key that setUp adds to the server and that every test signs in with; signedIn(CK) relies on
     * that setUp step.
     */
    static final String CK = "ICU-KEY-5";
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Content.addKey(phone.server, CK);
        SQLiteDatabase db = Content.channelDb(phone.server, CK, Content.CAT);
        // Stores zlib-compressed heading JSON in the jheads column of record 100; its two titles
        // are what the sections dialog and the tablet's side list are checked for.
        db.execSQL("UPDATE ct SET jheads = ? WHERE name = '100'", new Object[] {
                Content.zlib("{\"h\":[{\"t\":\"Definition\",\"p\":\"1\"},{\"t\":\"Management\",\"p\":\"2\"}]}".getBytes(StandardCharsets.UTF_8)) });
        db.close();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Closes the Phone after each test, so every test starts from the fresh Phone that setUp
        // builds.
        phone.close();
    }

    /** a tap on a link in the page, as the web view hands it to the app */
    public static void followLink(WebView web, String url) {
        // Calls the client the app installed on the web view directly, so the app's own link
        // handling runs without a real page load. The request poses as a main-frame GET tapped by
        // the user, not a redirect, with no headers.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        });
    }

    @Test
    public void phoneShowsTheTopicItsSectionsAndFollowsItsLink() throws Exception {
        Activity main = phone.signedIn(CK);
        phone.press(main.getWindow().getDecorView(), Content.TOP_NODE);
        Activity index = phone.next(main);
        phone.press(index.getWindow().getDecorView(), "Shock");
        Activity topic = phone.next(index);
        assertEquals(RecordActivity.class, topic.getClass());
        phone.settle();
        WebView web = Phone.find(topic.getWindow().getDecorView(), WebView.class);
        // The base URL carries 100, the same code the history check later expects for Shock.
        assertEquals("ap:100-0", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h1>Shock</h1><p>Shock is a state of low tissue perfusion. See <a href=\"ubandroidlink:101\">Sepsis</a>"));

        // The sections button opens a dialog built from the headings written in setUp.
        phone.press(topic.findViewById(R.id.sections_b));
        String sections = Phone.texts(Phone.dialog().getWindow().getDecorView());
        assertTrue(sections, sections.contains("Definition") && sections.contains("Management"));
        Phone.dialog().dismiss();

        // offline: a link to another topic of the channel needs no network
        shadowOf((ConnectivityManager) topic.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Record 101 lives in the same channel, so this link should load with no active network.
        followLink(web, "ubandroidlink:101");
        phone.settle();
        assertTrue(Phone.page(topic.getWindow().getDecorView()).contains("Sepsis is a dysregulated host response"));
        HistoryDB history = HistoryDB.getInstance(phone.app);
        // History holds both the topic opened from the index and the one reached by the link.
        assertTrue(history.containsRecordCode(100) && history.containsRecordCode(101));
        // the recents of the screen: back goes to the topic before
        topic.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        phone.settle();
        assertTrue(Phone.page(topic.getWindow().getDecorView()).contains("Shock is a state"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletShowsTheTopicBesideItsSectionsAndFollowsItsLink() throws Exception {
        Activity main = phone.signedIn(CK);
        phone.press(main.getWindow().getDecorView(), Content.CHANNEL);
        Activity split = phone.next(main);
        phone.press(split.getWindow().getDecorView(), "Shock");
        String shown = Phone.texts(split.getWindow().getDecorView());
        // The two headings must appear in order, one per line, beside the page.
        assertTrue("its sections beside it: " + shown, shown.contains("Definition\nManagement"));
        String page = Phone.page(split.getWindow().getDecorView());
        assertTrue(page, page.contains("Shock is a state of low tissue perfusion. See <a href=\"ubandroidlink:101\">Sepsis</a>"));
        WebView web = Phone.find(split.getWindow().getDecorView(), WebView.class);
        followLink(web, "ubandroidlink:101");
        phone.settle();
        assertTrue(Phone.page(split.getWindow().getDecorView()).contains("Sepsis is a dysregulated host response"));
        HistoryDB history = HistoryDB.getInstance(phone.app);
        assertTrue(history.containsRecordCode(100) && history.containsRecordCode(101));
        // On the tablet, going back is a control labelled Back rather than the back key.
        phone.press(split.getWindow().getDecorView(), "Back");
        assertTrue(Phone.page(split.getWindow().getDecorView()).contains("Shock is a state"));

        // a link to a topic that no channel holds: a screen of its own that says so, as on a phone
        followLink(web, "ubandroidlink:999");
        Activity missing = phone.next(split);
        phone.settle();
        assertTrue(Phone.page(missing.getWindow().getDecorView()).contains("This content could not be loaded."));
    }

    @Test
    public void aTopicThatTakesAScriptFromAChannelNotOnTheDeviceStillShows() throws Exception {
        SQLiteDatabase db = Content.channelDb(phone.server, CK, Content.CAT);
        // The script source names channel 999, which is not on the device; the page must still
        // load.
        Content.topic(db, 104, "Drips", "<body><script src='js:999:drips.js'/><h1>Drips</h1></body>");
        // Adds a Drips row to the index that points at record 104, so the Topics node lists it.
        db.execSQL("INSERT INTO catind VALUES (7, 1, 4, 'Drips', 104, 0, 1, 1)");
        db.close();
        assertTrue(open(phone.signedIn(CK), "Drips").contains("<h1>Drips</h1>"));
    }

    /** opens the topic of this row of the Topics node, from the main screen: its page */
    private String open(Activity main, String row) throws Exception {
        // Shared path used by several tests: main screen, Topics node, the named row, then the
        // topic's page once the Phone has settled.
        phone.press(main.getWindow().getDecorView(), Content.TOP_NODE);
        Activity index = phone.next(main);
        phone.press(index.getWindow().getDecorView(), row);
        Activity topic = phone.next(index);
        phone.settle();
        return Phone.page(topic.getWindow().getDecorView());
    }

    @Test
    public void aTopicShorterThanTheMaskShowsAndAMissingOneShowsItsRangesMessageOrNoInfo() throws Exception {
        SQLiteDatabase db = Content.channelDb(phone.server, CK, Content.CAT);
        Content.topic(db, 104, "Tiny", "<p>Tiny</p>");
        db.execSQL("INSERT INTO catind VALUES (7, 1, 4, 'Tiny', 104, 0, 1, 1)");
        db.execSQL("INSERT INTO catind VALUES (8, 1, 5, 'Vasopressin', 106, 0, 1, 1)");
        db.execSQL("INSERT INTO catind VALUES (9, 1, 6, 'Vasopressin dosing', 300, 0, 1, 1)");
        db.close();
        // Precondition: the compressed Tiny body is shorter than Content.MASK, so this test covers
        // a topic shorter than the mask.
        assertTrue(Content.zlib("<p>Tiny</p>".getBytes(StandardCharsets.UTF_8)).length < Content.MASK.length);
        // Resource 1003 covers the range 300-399, so row 300 shows its message. Row 106 has no
        // topic and lies outside that range, so it gets the no-info page.
        Content.addResource(phone.server, CK, 1003, "LCC", "300-399", "<html><body>Subscribe to read this topic.</body></html>".getBytes(StandardCharsets.UTF_8));
        Activity main = phone.signedIn(CK);

        // The short topic must still render in full, through the closing html tag.
        assertTrue(open(main, "Tiny").contains("<p>Tiny</p></html>"));
        assertTrue(open(main, "Vasopressin dosing").contains("Subscribe to read this topic."));
        String noInfo = open(main, "Vasopressin");
        assertTrue(noInfo, noInfo.contains("This content could not be loaded."));
        // and the channel is to be downloaded again
        SQLiteDatabase cats = SQLiteDatabase.openDatabase(UBActivity.getDataDir(phone.app) + "cats.db", null, SQLiteDatabase.OPEN_READONLY);
        // A version of -1 in cats.db marks the channel to be downloaded again after the missing
        // topic.
        assertEquals(-1L, android.database.DatabaseUtils.longForQuery(cats, "SELECT version FROM cats WHERE catcode = " + Content.CAT, null));
        cats.close();
    }
}
