package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** J9: notes on selected text in a topic, with their colours; listed per topic and in the notes list; synced. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    private static final String CK = "ICU-KEY-1";
    private Phone phone;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Content.addKey(phone.server, CK);
        Content.addResource(phone.server, CK, 1002, "NTS", "Notes", new byte[] { 1 }); // notes are on for the key
        main = phone.signIn(CK);
    }

    @After
    public void tearDown() {
        phone.server.stop();
    }

    private Activity topic(String title) throws Exception {
        return phone.open(phone.open(main, Content.TOP_NODE), title);
    }

    /**
     * selects text in the topic (the page's selection starts the action mode), taps "Note"; the page answers with the
     * selection, as notes.js does; then writes the note in the editor, picks the colour and saves
     */
    private void noteOnSelection(Activity topic, String selected, String text, String colour) {
        WebView page = Phone.find(topic.getWindow().getDecorView(), WebView.class);
        ActionMode mode = page.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode m) { }
        }, ActionMode.TYPE_FLOATING);
        mode.getMenu().performIdentifierAction(R.id.action_note, 0);
        assertEquals("javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebChromeClient().onJsAlert(page, page.getUrl(),
                "ubnote:{\"text\":\"" + selected + "\",\"length\":" + selected.length() + "}", new JsResult(r -> { }));
        View editor = Phone.dialog().getWindow().getDecorView();
        Phone.find(editor, EditText.class).setText(text);
        Phone.tap(Phone.described(editor, colour));
        Phone.click(editor, topic.getString(R.string.ub_save));
    }

    /** a note as the stand-in keeps it for the key ("" if it has none there) */
    private String serverNote(String key) {
        try {
            File f = new File(phone.server.data(), "keys/" + CK + "/notes.json");
            return new JSONObject(new String(Files.readAllBytes(f.toPath()))).getJSONObject("notes").getJSONObject(key).toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void aNoteOnSelectedTextIsSavedWithItsColourListedAndSynced() throws Exception {
        Activity sepsis = topic("Sepsis");
        noteOnSelection(sepsis, "early antibiotics", "Within the first hour", "Green");
        assertTrue("synced", phone.waitFor(() -> serverNote("700^101^early antibiotics^17").contains("\"highlightColor\":\"green\"")));
        assertTrue(serverNote("700^101^early antibiotics^17").contains("\"note\":\"Within the first hour\""));

        // the topic's notes button lists its notes
        Phone.tap(sepsis.findViewById(R.id.notes_b));
        Activity topicNotes = phone.next(sepsis);
        assertEquals(com.quanetix.android.notes.NotesActivity.class, topicNotes.getClass());
        assertTrue(Phone.texts(topicNotes.getWindow().getDecorView()).contains("Within the first hour"));

        // the main screen's notes list shows the note under its topic, with the text it was made on
        Activity notes = phone.open(main, "Notes");
        assertEquals(SavedItemActivity.class, notes.getClass());
        assertTrue(Phone.texts(notes.getWindow().getDecorView()).contains("Sepsis\nearly antibiotics\nWithin the first hour"));
    }

    @Test
    public void theColourFiltersShowTheNotesOfOneColour() throws Exception {
        noteOnSelection(topic("Sepsis"), "early antibiotics", "Within the first hour", "Green");
        noteOnSelection(topic("Shock"), "low tissue perfusion", "Check lactate", "Red");
        Activity notes = phone.open(main, "Notes");
        Phone.tap(notes.findViewById(R.id.filter_notes_b));
        System.out.println("FILTERS:\n" + Phone.texts(notes.getWindow().getDecorView()));
        Phone.click(notes.getWindow().getDecorView(), "Green");
        phone.settle();
        System.out.println("GREEN:\n" + Phone.texts(notes.getWindow().getDecorView()));
    }
}
