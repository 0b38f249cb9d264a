package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import com.quanetix.android.savables.FavoritesOnlyFilterFragment;
import com.quanetix.android.savables.FavoritesOnlyFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Server;

import java.io.File;
import java.nio.file.Files;

/** Favorites from the topic view, their tags, pins and filters, the saved-items lists and the sync with the server. */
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
    public void tearDown() throws InterruptedException {
        phone.close();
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

    /** the favorites list of a saved-items screen, as shown */
    private static String favoritesShown(Activity screen) {
        return Phone.texts(screen.findViewById(R.id.recycler_favorites));
    }

    /** the row of the favorites list that shows this title */
    private static View row(Activity screen, String title) {
        View v = Phone.withText(screen.findViewById(R.id.recycler_favorites), title);
        while (!(v.getParent() instanceof RecyclerView))
            v = (View) v.getParent();
        return v;
    }

    /** favorites a topic with its star, and tags it in the tag dialog if a tag is given */
    private void favorite(String title, String tag) throws Exception {
        Activity record = topic(title);
        Phone.tap(record.findViewById(R.id.favorite_b));
        if (tag != null) {
            Phone.tap(record.findViewById(R.id.tag_b));
            AlertDialog tags = (AlertDialog) Phone.dialog();
            Phone.find(tags.getWindow().getDecorView(), EditText.class).setText(tag);
            Phone.tap(tags.getButton(DialogInterface.BUTTON_POSITIVE));
        }
    }

    private static String shownTopic(Activity record) {
        return shadowOf(Phone.find(record.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aFavoriteMadeInTheTopicIsListedWithItsTagAndOpensItsTopic() throws Exception {
        favorite("Sepsis", "bundle");

        Activity favorites = phone.open(main, "Favorites");
        assertEquals(SavedItemActivity.class, favorites.getClass());
        assertTrue(phone.waitFor(() -> favoritesShown(favorites).equals("Sepsis\nPocket ICU Topics\n#bundle\n")));

        Activity opened = phone.open(favorites, "Sepsis");
        assertEquals(RecordActivity.class, opened.getClass());
        assertTrue(shownTopic(opened).contains("<h1>Sepsis</h1>"));
    }

    @Test
    public void aPinnedFavoriteComesFirstAndTheFiltersShowPinsOrOneTag() throws Exception {
        favorite("Sepsis", "bundle");
        favorite("Shock", null);
        Activity favorites = phone.open(main, "Favorites");
        assertTrue(phone.waitFor(() -> favoritesShown(favorites).startsWith("Shock")));

        // swiping a favorite shows its pin button
        Phone.tap(row(favorites, "Sepsis").findViewById(R.id.pin_behind_button_iv));
        assertEquals("PINS\nSepsis\nPocket ICU Topics\n#bundle #pin\nBY DATE\nShock\nPocket ICU Topics\n", favoritesShown(favorites));

        Phone.tap(favorites.findViewById(R.id.filter_favorites_b));
        Phone.click(favorites.getWindow().getDecorView(), "bundle");
        assertEquals("Sepsis\nPocket ICU Topics\n#bundle #pin\n", favoritesShown(favorites));
        assertEquals("#bundle", ((TextView) favorites.findViewById(R.id.filter_favorites_by_tv)).getText().toString());

        Phone.tap(favorites.findViewById(R.id.filter_favorites_b));
        Phone.click(favorites.getWindow().getDecorView(), favorites.getString(R.string.filter_only_pins));
        assertEquals("Sepsis\nPocket ICU Topics\n#bundle #pin\n", favoritesShown(favorites));

        Phone.tap(favorites.findViewById(R.id.filter_favorites_b));
        Phone.click(favorites.getWindow().getDecorView(), favorites.getString(R.string.all_favs_by_date));
        assertEquals("PINS\nSepsis\nPocket ICU Topics\n#bundle #pin\nBY DATE\nShock\nPocket ICU Topics\n", favoritesShown(favorites));
    }

    @Test
    public void withNoTagsTheFilterListStillChecksTheFilterInUse() throws Exception {
        favorite("Sepsis", null);
        Activity favorites = phone.open(main, "Favorites");
        assertTrue(phone.waitFor(() -> favoritesShown(favorites).equals("Sepsis\nPocket ICU Topics\n")));
        String inUse = ((TextView) favorites.findViewById(R.id.filter_favorites_by_tv)).getText().toString();
        Phone.tap(favorites.findViewById(R.id.filter_favorites_b));
        TextView row = (TextView) Phone.withText(((FragmentActivity) favorites).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FavoritesOnlyFilterFragment).findFirst().get().getView(), inUse);
        assertTrue(inUse + " is checked", row.getCompoundDrawables()[2] != null);
    }

    /** a sync of the key's favorites by another install (its own device id), as its app sends it; gives the answer */
    private String otherInstallSyncs(String... favsAndUnfavs) throws Exception {
        String[] form = { "cmd", "favapi", "clid", "other-tablet", "ck", CK, "subcmd", "sync" };
        String[] all = java.util.Arrays.copyOf(form, form.length + favsAndUnfavs.length);
        System.arraycopy(favsAndUnfavs, 0, all, form.length, favsAndUnfavs.length);
        return phone.post(Server.SERVLET, all);
    }

    @Test
    public void favoritesAndUnfavoritesTravelBetweenInstallsThroughTheServer() throws Exception {
        // a favorite tagged in the topic: listing the favorites syncs it, tag and all
        favorite("Sepsis", "bundle");
        phone.open(main, "Favorites");
        assertTrue(phone.waitFor(() -> serverFavorite("FTD-700-101").contains("[\"bundle\"]")));
        // another install of the key gets it at its first sync, tag and all
        JSONObject first = new JSONObject(otherInstallSyncs("initial", "true")).getJSONObject("favorites_sync");
        assertEquals(1, first.getJSONObject("favorites").getJSONArray("favorite").length());
        JSONObject sepsis = first.getJSONObject("favorites").getJSONArray("favorite").getJSONObject(0);
        assertEquals("Sepsis", sepsis.getString("title"));
        assertEquals(101, sepsis.getInt("code"));
        assertEquals("bundle", sepsis.getJSONObject("tags").getJSONArray("tag").getString(0));

        // the other install favorites Shock and removes Sepsis: this one follows when it lists its favorites
        otherInstallSyncs("fav", "FTD-700-100|2026-01-02 08:00:00|Shock|", "unfav", "FTD-700-101|2026-01-02 08:00:01|Sepsis|bundle");
        Activity favorites = phone.open(main, "Favorites");
        assertTrue(phone.waitFor(() -> favoritesShown(favorites).equals("Shock\nPocket ICU Topics\n")));

        // this install removes Shock with the topic's star: the other install is told at its next sync
        Phone.tap(topic("Shock").findViewById(R.id.favorite_b));
        assertTrue(phone.waitFor(() -> serverFavorite("FTD-700-100").isEmpty()));
        JSONObject next = new JSONObject(otherInstallSyncs()).getJSONObject("favorites_sync");
        assertEquals(0, next.getJSONObject("favorites").getJSONArray("favorite").length());
        assertEquals("FTD-700-100", next.getJSONObject("unfavorites").getJSONArray("favorite").getJSONObject(0).getString("id"));
    }

    @Test
    public void anotherInstallsTaggedFavoriteKeepsItsDateAndIsNotSentBack() throws Exception {
        favorite("Sepsis", null);
        assertTrue(phone.waitFor(() -> !serverFavorite("FTD-700-101").isEmpty()));
        otherInstallSyncs("fav", "FTD-700-100|2026-03-01 08:00:00|Shock|pressors");
        String shock = serverFavorite("FTD-700-100");
        Activity favorites = phone.open(main, "Favorites");
        // by date: this install's Sepsis of today, then the other install's Shock of March
        assertTrue(phone.waitFor(() -> favoritesShown(favorites).equals("Sepsis\nPocket ICU Topics\nShock\nPocket ICU Topics\n#pressors\n")));
        // this install's next sync does not send it back as its own change
        favorite("Septic shock", null);
        assertTrue(phone.waitFor(() -> !serverFavorite("FTD-700-102").isEmpty()));
        assertEquals(shock, serverFavorite("FTD-700-100"));
    }

    @Test
    public void aChangeMadeWhileASyncIsUnderWayGoesWithTheNextSync() throws Exception {
        favorite("Sepsis", null);
        assertTrue(phone.waitFor(() -> !serverFavorite("FTD-700-101").isEmpty()));
        Activity favorites;
        synchronized (phone.server) { // the server is slow to answer: the sync that listing the favorites starts waits for it
            favorites = phone.open(main, "Favorites");
            Thread.sleep(300);
            Phone.tap(row(favorites, "Sepsis").findViewById(R.id.pin_behind_button_iv));
        }
        phone.settle();
        phone.open(main, "Favorites");
        assertTrue("the pin made during the first sync reaches the server",
                phone.waitFor(() -> serverFavorite("FTD-700-101").contains("[\"pin\"]")));
    }

    @Test
    public void aRefreshTheServerRefusesLeavesAFullSyncThatBringsTheFavoritesBack() throws Exception {
        favorite("Sepsis", null);
        assertTrue(phone.waitFor(() -> !serverFavorite("FTD-700-101").isEmpty()));
        Activity favorites = phone.open(main, "Favorites");
        assertTrue(phone.waitFor(() -> favoritesShown(favorites).equals("Sepsis\nPocket ICU Topics\n")));
        phone.settle();
        File profile = new File(phone.server.data(), "keys/" + CK + "/profile.json"), away = new File(profile.getPath() + ".away");
        assertTrue(profile.renameTo(away)); // the server refuses the pull to refresh, which empties the list first
        ((FavoritesOnlyFragment) ((FragmentActivity) favorites).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FavoritesOnlyFragment).findFirst().get()).onRefresh();
        phone.settle();
        assertTrue(away.renameTo(profile));

        Activity again = phone.open(main, "Favorites");
        assertTrue(phone.waitFor(() -> favoritesShown(again).equals("Sepsis\nPocket ICU Topics\n")));
    }

    @Test
    public void anUnfavoriteTheServerRefusesIsSentAgainAtTheNextSync() throws Exception {
        favorite("Sepsis", null);
        assertTrue(phone.waitFor(() -> !serverFavorite("FTD-700-101").isEmpty()));
        File profile = new File(phone.server.data(), "keys/" + CK + "/profile.json"), away = new File(profile.getPath() + ".away");
        assertTrue(profile.renameTo(away)); // for a while the server does not know the key, and refuses its syncs
        Phone.tap(topic("Sepsis").findViewById(R.id.favorite_b));
        phone.settle();
        assertTrue(away.renameTo(profile));
        assertTrue("still on the server", !serverFavorite("FTD-700-101").isEmpty());

        Activity favorites = phone.open(main, "Favorites");
        assertTrue(phone.waitFor(() -> serverFavorite("FTD-700-101").isEmpty()));
        assertEquals("", favoritesShown(favorites));
    }
}
