/*
 * Robolectric tests of notes made on selected topic text: setUp lists an NTS resource in the base
 * key's profile and signs in, so every test starts on the main screen with the channel downloaded.
 * noteOnSelection plays both sides of the selection handshake: it starts the page's action mode
 * and taps Note, checks the javascript: URL the app loads, and answers with the alert the page
 * script would raise, then fills in the editor. The tests then follow each note into the topic's
 * notes screen, the main notes list with its colour filter, and the server's notes.json, which
 * serverNote reads by note key. Two tests drive sync from the server side, one by posting notes as
 * another install.
 */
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

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanetix.android.savables.NotesOnlyFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Server;

import java.io.File;
import java.nio.file.Files;

/** Notes on selected text in a topic, with their colours; listed per topic and in the notes list; synced. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    private static final String CK = "ICU-KEY-1";
    private Phone phone;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Content.addKey(phone.server, CK);
        // Id 1002 is also Content.PRIME_ID, and addResource replaces an entry with the same id, so
        // this key cannot have both.
        Content.addResource(phone.server, CK, 1002, "NTS", "Notes", new byte[] { 1 }); // notes are on for the key
        main = phone.signIn(CK);
    }

    @After
    public void tearDown() throws InterruptedException {
        phone.close();
    }

    private Activity topic(String title) throws Exception {
        // The top index node is opened first, then the topic row within it.
        return phone.open(phone.open(main, Content.TOP_NODE), title);
    }

    /**
     * selects text in the topic (the page's selection starts the action mode), taps "Note"; the page answers with the
     * selection, as notes.js does; then writes the note in the editor, picks the colour and saves
     */
    private void noteOnSelection(Activity topic, String selected, String text, String colour) {
        WebView page = Phone.find(topic.getWindow().getDecorView(), WebView.class);
        // Starting a floating action mode on the page lets the app add its own items to the mode's
        // menu; the callback itself adds nothing.
        ActionMode mode = page.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode m) { }
        }, ActionMode.TYPE_FLOATING);
        mode.getMenu().performIdentifierAction(R.id.action_note, 0);
        // The app asks the page for the selection by loading a javascript: URL whose alert text
        // starts with "ubnote:".
        assertEquals("javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))", shadowOf(page).getLastLoadedUrl());
        // The answer is the same prefix followed by JSON holding the text and its length; the
        // JsResult callback ignores whatever the app does with it.
        shadowOf(page).getWebChromeClient().onJsAlert(page, page.getUrl(),
                "ubnote:{\"text\":\"" + selected + "\",\"length\":" + selected.length() + "}", new JsResult(r -> { }));
        View editor = Phone.dialog().getWindow().getDecorView();
        Phone.find(editor, EditText.class).setText(text);
        // The colour swatches are found by content description, as they have no text.
        Phone.tap(Phone.described(editor, colour));
        Phone.click(editor, topic.getString(R.string.ub_save));
    }

    private static String notesShown(Activity screen) {
        return Phone.texts(screen.findViewById(R.id.recycler_notes));
    }

    /** a note as the stand-in keeps it for the key ("" if it has none there) */
    private String serverNote(String key) {
        // Any failure (no notes.json yet, no notes object, no such key) gives "", which the tests
        // use to mean "not on the server".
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
        // The key joins the catcode 700, the topic code 101, the selected text and its length:
        // "early antibiotics" is 17 characters. The colour is stored in lower case.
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
        // The result is ignored here; the assertion that follows reports what the list shows if it
        // never matched.
        phone.waitFor(() -> notesShown(notes).equals("Sepsis\nearly antibiotics\nWithin the first hour\n"));
        assertEquals("Sepsis\nearly antibiotics\nWithin the first hour\n", notesShown(notes));
        Activity opened = phone.open(notes, "Within the first hour");
        assertEquals(RecordActivity.class, opened.getClass());
        assertTrue(shadowOf(Phone.find(opened.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data.contains("<h1>Sepsis</h1>"));
    }

    @Test
    public void theColourFiltersShowTheNotesOfOneColour() throws Exception {
        noteOnSelection(topic("Sepsis"), "early antibiotics", "Within the first hour", "Green");
        noteOnSelection(topic("Shock"), "low tissue perfusion", "Check lactate", "Red");
        Activity notes = phone.open(main, "Notes");
        // The Shock note, made second, is listed above the Sepsis one.
        assertEquals("Shock\nlow tissue perfusion\nCheck lactate\nSepsis\nearly antibiotics\nWithin the first hour\n", notesShown(notes));
        Phone.tap(notes.findViewById(R.id.filter_notes_b));
        Phone.click(notes.getWindow().getDecorView(), "Green");
        assertEquals("Sepsis\nearly antibiotics\nWithin the first hour\n", notesShown(notes));
        Phone.tap(notes.findViewById(R.id.filter_notes_b));
        Phone.click(notes.getWindow().getDecorView(), "Red");
        assertEquals("Shock\nlow tissue perfusion\nCheck lactate\n", notesShown(notes));
        Phone.tap(notes.findViewById(R.id.filter_notes_b));
        Phone.click(notes.getWindow().getDecorView(), "Blue");
        // No note is blue, so the list shows no text at all.
        assertEquals("", notesShown(notes));
    }

    @Test
    public void aNoteEditedOrDeletedInTheTopicsNotesChangesOnTheServerToo() throws Exception {
        Activity sepsis = topic("Sepsis");
        noteOnSelection(sepsis, "early antibiotics", "Within the first hour", "Green");
        String key = "700^101^early antibiotics^17";
        assertTrue(phone.waitFor(() -> !serverNote(key).isEmpty()));
        Phone.tap(sepsis.findViewById(R.id.notes_b));
        Activity topicNotes = phone.next(sepsis);

        // The edit button opens the same editor dialog that noteOnSelection fills in.
        Phone.tap(topicNotes.findViewById(R.id.bt_notes_edit));
        View editor = Phone.dialog().getWindow().getDecorView();
        Phone.find(editor, EditText.class).setText("Within 1 h of recognition");
        Phone.tap(Phone.described(editor, "Purple"));
        Phone.click(editor, topicNotes.getString(R.string.ub_save));
        assertTrue(Phone.texts(topicNotes.getWindow().getDecorView()).contains("Within 1 h of recognition"));
        assertTrue(phone.waitFor(() -> serverNote(key).contains("\"note\":\"Within 1 h of recognition\"")
                && serverNote(key).contains("\"highlightColor\":\"purple\"")));

        Phone.tap(topicNotes.findViewById(R.id.bt_notes_delete));
        // Deletion waits for the confirming button of the alert.
        Phone.tap(((android.app.AlertDialog) Phone.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        // Deleting the topic's last note closes its notes screen.
        assertTrue("no notes left: the list closes", topicNotes.isFinishing());
        assertTrue(phone.waitFor(() -> serverNote(key).isEmpty()));
        Activity notes = phone.open(main, "Notes");
        assertEquals("", notesShown(notes));
    }

    @Test
    public void aPullToRefreshLeftBeforeItsSyncEndsStopsNoLaterOne() throws Exception {
        Activity notes = phone.open(main, "Notes");
        phone.settle();
        FragmentManager fm = ((FragmentActivity) notes).getSupportFragmentManager();
        NotesOnlyFragment list = (NotesOnlyFragment) fm.getFragments().stream().filter(f -> f instanceof NotesOnlyFragment).findFirst().get();
        // A refresh is started, then the fragment is detached before the sync can answer.
        list.onRefresh();
        fm.beginTransaction().detach(list).commitNow(); // the list is left before the sync answers
        phone.settle();
        fm.beginTransaction().attach(list).commitNow();
        phone.settle();
        SwipeRefreshLayout pulled = list.getView().findViewById(R.id.notes_swipe_refresh_layout);
        // After reattaching, a second refresh has to turn the spinner off, even though the first
        // sync's answer arrived while the fragment was detached.
        pulled.setRefreshing(true);
        list.onRefresh();
        assertTrue("the spinner stops", phone.waitFor(() -> !pulled.isRefreshing()));
    }

    @Test
    public void notesMadeEditedOrDeletedOnAnotherInstallFollowHere() throws Exception {
        // Fields split by '^': FTD, catcode 700, topic 100, the selected text, its length (20 for
        // "low tissue perfusion"), the colour and the note, with the time after '|'.
        String note = "FTD^700^100^low tissue perfusion^20^red^Check lactate|2026-01-02 08:00:00";
        // Posted as another client id, so on its next sync the app receives this note as a change
        // from elsewhere.
        phone.post(Server.SERVLET, "cmd", "notesapi", "subcmd", "sync", "v", "2", "ck", CK, "clid", "other-tablet", "note", note);
        Activity notes = phone.open(main, "Notes");
        assertTrue(phone.waitFor(() -> notesShown(notes).equals("Shock\nlow tissue perfusion\nCheck lactate\n")));
        Phone.tap(notes.findViewById(R.id.filter_notes_b));
        Phone.click(notes.getWindow().getDecorView(), "Red");
        assertEquals("Shock\nlow tissue perfusion\nCheck lactate\n", notesShown(notes));

        // edited there: the note here takes the new text and colour
        phone.post(Server.SERVLET, "cmd", "notesapi", "subcmd", "sync", "v", "2", "ck", CK, "clid", "other-tablet",
                "note", "FTD^700^100^low tissue perfusion^20^yellow^Lactate every 2 h|2026-01-02 09:00:00");
        // The notes screen is opened again so the list reloads after the sync.
        Activity edited = phone.open(main, "Notes");
        assertTrue(phone.waitFor(() -> notesShown(edited).equals("Shock\nlow tissue perfusion\nLactate every 2 h\n")));
        Phone.tap(edited.findViewById(R.id.filter_notes_b));
        Phone.click(edited.getWindow().getDecorView(), "Yellow");
        assertEquals("Shock\nlow tissue perfusion\nLactate every 2 h\n", notesShown(edited));

        // "unnote" with the original line removes the note, and the app's list then empties.
        phone.post(Server.SERVLET, "cmd", "notesapi", "subcmd", "sync", "v", "2", "ck", CK, "clid", "other-tablet", "unnote", note);
        Activity again = phone.open(main, "Notes");
        assertTrue(phone.waitFor(() -> notesShown(again).isEmpty()));
    }
}
