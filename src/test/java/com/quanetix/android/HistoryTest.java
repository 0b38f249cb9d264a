package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The topics viewed, listed newest first on the saved-items screen, opened from there and cleared. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private Phone phone;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Content.addKey(phone.server, "ICU-KEY-1");
        main = phone.signIn("ICU-KEY-1");
    }

    @After
    public void tearDown() throws InterruptedException {
        phone.close();
    }

    private Activity topic(String title) throws Exception {
        return phone.open(phone.open(main, Content.TOP_NODE), title);
    }

    private static String recentsShown(Activity screen) {
        return Phone.texts(screen.findViewById(R.id.recycler_recent));
    }

    @Test
    public void viewedTopicsAreListedNewestFirstOpenedAndCleared() throws Exception {
        // Opening a topic is what adds it to the history.
        topic("Sepsis");
        topic("Shock");
        Activity history = phone.open(main, "History");
        assertEquals(SavedItemActivity.class, history.getClass());
        // Shock was viewed last, so it comes first.
        assertEquals("Shock\nPocket ICU Topics\nSepsis\nPocket ICU Topics\n", recentsShown(history));

        Activity opened = phone.open(history, "Sepsis");
        assertEquals(RecordActivity.class, opened.getClass());
        assertTrue(shadowOf(Phone.find(opened.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data.contains("<h1>Sepsis</h1>"));

        Phone.tap(history.findViewById(R.id.clear_recents_b));
        // Clearing asks first. Confirming empties the list on the spot, without reopening the
        // screen.
        Phone.tap(((AlertDialog) Phone.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("", recentsShown(history));
    }

    @Test
    public void aTopicViewedAgainMovesToTheTopOnce() throws Exception {
        topic("Sepsis");
        topic("Shock");
        // Viewing Sepsis again moves it to the top and leaves no second entry.
        topic("Sepsis");
        assertEquals("Sepsis\nPocket ICU Topics\nShock\nPocket ICU Topics\n", recentsShown(phone.open(main, "History")));
    }
}
