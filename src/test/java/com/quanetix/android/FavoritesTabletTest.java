package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.Server;

/** On a tablet: the main screen's saved-items pager and the saved-items screen list the key's favorites. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class FavoritesTabletTest {
    private Phone tablet;

    @Before
    public void setUp() throws Exception {
        tablet = new Phone();
        Content.addKey(tablet.server, "ICU-KEY-1");
    }

    @After
    public void tearDown() throws InterruptedException {
        tablet.close();
    }

    @Test
    public void favoritesMadeOnAnotherInstallAreListedAndOpenTheirTopicBesideTheList() throws Exception {
        // Each fav value is id|date|title|tags. It is posted before sign-in, so this install's
        // first sync brings both favorites in.
        tablet.post(Server.SERVLET, "cmd", "favapi", "subcmd", "sync", "ck", "ICU-KEY-1", "clid", "other-phone", "initial", "true",
                "fav", "FTD-700-102|2026-01-02 10:00:00|Septic shock|pressors", "fav", "FTD-700-100|2026-01-01 10:00:00|Shock|");
        Activity main = tablet.signIn("ICU-KEY-1");
        // Newest first, so Septic shock, dated a day later, comes before Shock. A favorite with no
        // tags has no tag line.
        String listed = "Septic shock\nPocket ICU Topics\n#pressors\nShock\nPocket ICU Topics\n";
        assertTrue(tablet.waitFor(() -> Phone.texts(main.findViewById(R.id.recycler_favorites)).equals(listed)));

        Phone.tap(main.findViewById(R.id.view_all_button_iv));
        Activity saved = tablet.next(main);
        assertEquals(SavedItemTabletActivity.class, saved.getClass());
        assertEquals(listed, Phone.texts(saved.findViewById(R.id.recycler_favorites)));
        Phone.click(saved.findViewById(R.id.recycler_favorites), "Septic shock");
        // Lets the topic load in the panel beside the list before its web view is read.
        tablet.settle();
        WebView topic = Phone.find(saved.findViewById(R.id.record_layout_fl), WebView.class);
        assertTrue(shadowOf(topic).getLastLoadDataWithBaseURL().data.contains("<h1>Septic shock</h1>"));
    }
}
