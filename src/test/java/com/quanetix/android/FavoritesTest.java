package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

/** J7: favorites from the topic view, their tags, pins and filters, the saved-items lists and the sync with the server. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private static final String CK = "ICU-KEY-1";
    private Phone phone;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Content.addKey(phone.server, CK);
        main = phone.signIn(CK);
    }

    @After
    public void tearDown() {
        phone.server.stop();
    }

    private Activity topic(String title) throws Exception {
        return phone.open(phone.open(main, Content.TOP_NODE), title);
    }

    /** a favorite as the stand-in keeps it for the key ("" if it has none) */
    private String serverFavorite(String key) {
        try {
            File f = new File(phone.server.data(), "keys/" + CK + "/favorites.json");
            return new JSONObject(new String(Files.readAllBytes(f.toPath()))).getJSONObject("favorites").getJSONObject(key).toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String shownTopic(Activity record) {
        return shadowOf(Phone.find(record.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aFavoriteMadeInTheTopicIsListedWithItsTagAndOpensItsTopic() throws Exception {
        Activity sepsis = topic("Sepsis");
        sepsis.findViewById(R.id.favorite_b).performClick();
        sepsis.findViewById(R.id.tag_b).performClick();
        AlertDialog tags = (AlertDialog) Phone.dialog();
        Phone.find(tags.getWindow().getDecorView(), EditText.class).setText("bundle");
        tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity favorites = phone.open(main, "Favorites");
        assertEquals(SavedItemActivity.class, favorites.getClass());
        assertTrue(phone.waitFor(() -> Phone.texts(favorites.getWindow().getDecorView()).contains("Sepsis\nPocket ICU Topics\n#bundle")));
        assertTrue("sent to the server with its tag", phone.waitFor(() -> serverFavorite("FTD-700-101").contains("[\"bundle\"]")));

        Activity opened = phone.open(favorites, "Sepsis");
        assertEquals(RecordActivity.class, opened.getClass());
        assertTrue(shownTopic(opened).contains("<h1>Sepsis</h1>"));
    }
}
