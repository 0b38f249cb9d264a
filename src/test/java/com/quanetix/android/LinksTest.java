package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.quanetix.android.category.Category;
import com.quanetix.android.fcm.MyFirebaseMessagingService;
import com.quanetix.android.record.Record;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** HTTPS app links and viewdb:// custom URIs open their topic, index or deck. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private static final String CK = "ICU-LINKS";
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Content.addKey(phone.server, CK);
    }

    @After
    public void tearDown() throws InterruptedException {
        phone.close();
    }

    /** the system hands an https link of the app's site to the app's link handler; returns what it started */
    private Intent openAppLink(String url) {
        // The handler is run through its lifecycle. What it starts is read through the
        // application's shadow.
        Robolectric.buildActivity(AppLinkHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        return shadowOf(phone.app).getNextStartedActivity();
    }

    /** a notification with a custom URI is tapped: NotifActivity gets the URI; returns the screen it started */
    private Intent openCustomUri(String uri) {
        Intent tap = new Intent(phone.app, NotifActivity.class).setAction(MyFirebaseMessagingService.NotificationAction.CUSTOM_URI.name())
                .putExtra(UBActivity.IntentExtraField.custom_uri.name(), uri);
        Activity notif = Robolectric.buildActivity(NotifActivity.class, tap).setup().get();
        // NotifActivity starts the target screen itself. The intent it started is returned
        // unlaunched.
        return shadowOf(notif).getNextStartedActivity();
    }

    private Activity start(Intent intent) throws Exception {
        // Builds the screen named by the intent's component, with that intent, so the test checks
        // what it actually opens.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void anAppLinkToATopicOpensTheTopic() throws Exception {
        phone.signIn(CK);
        // The trailing 101 in the link is the topic code, which is Sepsis in the channel.
        Activity record = start(openAppLink("https://www.medapp.example/view/pocket-icu/101"));
        assertEquals(RecordActivity.class, record.getClass());
        assertEquals("Sepsis", ((Record) record.getIntent().getParcelableExtra("record")).getTitle(record));
    }

    @Test
    public void aCustomUriOpensAChannelsIndexAtItsNode() throws Exception {
        phone.signIn(CK);
        Activity index = start(openCustomUri("viewdb://catcode?cc=700&idx=1"));
        assertEquals(IndexActivity.class, index.getClass());
        // idx=1 in the URI arrives as index_node 0.
        assertEquals(0, index.getIntent().getIntExtra("index_node", -1));
        // The index fills after it starts, hence the wait.
        assertTrue(phone.waitFor(() -> Phone.texts(index.getWindow().getDecorView()).contains("Septic shock")));
    }

    @Test
    public void anAppLinkToATopicNoChannelHasGoesToTheBrowser() throws Exception {
        phone.signIn(CK);
        Intent browser = openAppLink("https://www.medapp.example/view/pocket-icu/999");
        // No channel has topic 999, so the link is handed to a browser through a selector with the
        // browser category, full URL kept.
        assertEquals(Intent.CATEGORY_APP_BROWSER, browser.getSelector().getCategories().iterator().next());
        assertEquals("https://www.medapp.example/view/pocket-icu/999", browser.getDataString());
    }

    @Test
    public void aCustomUriCarriesItsSearchOrAnchorToTheTopic() throws Exception {
        phone.signIn(CK);
        // A fragment starting q= becomes a search. Any other fragment becomes an anchor, and never
        // both.
        Intent searched = openCustomUri("viewdb://catcode?id=100#q=perfusion");
        assertEquals("perfusion", searched.getStringExtra("link_search"));
        Intent anchored = openCustomUri("viewdb://catcode?id=100#treatment");
        assertEquals("treatment", anchored.getStringExtra("link_anchor"));
        assertEquals(null, anchored.getStringExtra("link_search"));
        // id=100 resolves to the topic Shock.
        assertEquals("Shock", ((Record) anchored.getParcelableExtra("record")).getTitle(phone.app));
    }

    @Test
    public void deckLinksOpenTheDeckInGrasp() throws Exception {
        // The GraSP deck resource is added before sign-in, so the key has it when the links are
        // opened.
        Content.addResource(phone.server, CK, 1201, "FCD", "GraSP", "decks".getBytes(StandardCharsets.UTF_8));
        phone.signIn(CK);
        for (Intent deck : new Intent[] { openAppLink("https://www.medapp.example/grasp/deck?deck=SEPSIS-1"), openCustomUri("viewdb://grasp?deck=SEPSIS-1") }) {
            assertEquals(GraspDecksActivity.class.getName(), deck.getComponent().getClassName());
            assertEquals("SEPSIS-1", deck.getStringExtra("grasp_deck_key"));
            assertEquals("GraSP", ((Category) deck.getParcelableExtra("category")).getName());
        }
    }
}
