package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.quanetix.android.record.Record;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J6: index search, full-text search, suggestions and search history, from the main screen's search. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    static final String CK = "ICU-KEY-6";
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Content.addKey(phone.server, CK);
    }

    @After
    public void tearDown() {
        phone.server.stop();
    }

    /** types into the search field as the keyboard does, then lets the search run */
    private void type(Activity search, String text) throws InterruptedException {
        EditText field = search.findViewById(R.id.search_et);
        field.setText(text);
        phone.settle();
    }

    private static String shown(Activity activity) {
        return Phone.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void phoneSearchesTheIndexAndTheFullTextAndOpensAResult() throws Exception {
        Activity main = phone.signedIn(CK);
        phone.tap(main.getWindow().getDecorView(), "Search");
        Activity search = phone.next(main);
        assertEquals(SearchActivity.class, search.getClass());
        // the index: entries that start with the text, then those with a word that does, then those holding it
        type(search, "shock");
        assertTrue(shown(search), shown(search).endsWith("shock\nShock\nSeptic shock\n"));
        type(search, "psis");
        assertTrue(shown(search), shown(search).endsWith("psis\nSepsis\n"));

        // the full text: typing suggests words of the documents; a suggestion searches
        phone.tap(search.findViewById(R.id.fulltextTab));
        type(search, "vaso");
        assertTrue(shown(search), shown(search).endsWith("vaso\nvasopressors\n"));
        phone.tap(search.getWindow().getDecorView(), "vasopressors");
        assertTrue(shown(search), shown(search).endsWith("Septic shock\nSeptic shock needs vasopressors after fluid\n"));
        // the keyboard's search key: ranked results with their snippets
        type(search, "sepsis");
        ((EditText) search.findViewById(R.id.search_et)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        phone.settle();
        assertTrue(shown(search), shown(search).endsWith("Sepsis\nSepsis Sepsis is a dysregulated host\nShock\nof low tissue perfusion. See Sepsis .\n"));

        phone.tap(search.getWindow().getDecorView(), "Sepsis");
        Activity topic = phone.next(search);
        assertEquals(RecordActivity.class, topic.getClass());
        phone.settle();
        assertTrue(Phone.page(topic.getWindow().getDecorView()).contains("Sepsis is a dysregulated host response"));

        // the search screen again, its field empty: the search just made is in its history
        phone.tap(main.getWindow().getDecorView(), "Search");
        Activity again = phone.next(main);
        assertEquals("sepsis\n", Phone.texts(again.findViewById(R.id.search_history_lv)));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletSearchesInADialogAndOpensAResultBesideTheIndex() throws Exception {
        Activity main = phone.signedIn(CK);
        phone.tap(main.getWindow().getDecorView(), "Search");
        android.view.View dialog = Phone.dialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.search_et)).setText("septic");
        phone.settle();
        phone.tap(dialog, "Septic shock");
        Activity split = phone.next(main);
        assertEquals(IndexAndRecActivity.class, split.getClass());
        phone.settle();
        assertTrue(Phone.page(split.getWindow().getDecorView()).contains("Septic shock needs vasopressors"));
    }
}
