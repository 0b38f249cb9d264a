package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.utility.PropsLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** First start, sign-in through the onboarding page's bridge, content sync, the channel list. */
@RunWith(RobolectricTestRunner.class)
public class SignInSyncTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    /** signs in with the key on the onboarding page, as the page's script does; answers the sync screen that follows */
    private Activity signIn(Activity main, String ck) throws Exception {
        Activity sync = phone.next(main);
        assertEquals(SyncActivity.class, sync.getClass());
        // The onboarding page shows in a dialog whose texts include the page's address. Wait until
        // it is up.
        assertTrue(phone.waitFor(() -> Phone.dialog() != null && Phone.texts(Phone.dialog().getWindow().getDecorView()).contains("apponboard")));
        WebView page = Phone.find(Phone.dialog().getWindow().getDecorView(), WebView.class);
        // The page's script reaches the app through the bridge under this name.
        OnBoardingWebView bridge = (OnBoardingWebView) shadowOf(page).getJavascriptInterface("appInterface");
        // The message a successful sign-in posts: status 1 and the key.
        bridge.accountSignin("{\"status\":1,\"customer_key\":\"" + ck + "\"}");
        // Sync starts the next screen only once its work is done, so wait for it.
        assertTrue(phone.waitFor(() -> shadowOf(sync).peekNextStartedActivity() != null));
        return phone.next(sync);
    }

    @Test
    public void freshInstallGoesToSignIn() throws Exception {
        Activity main = phone.launch();
        Activity sync = phone.next(main);
        assertEquals(SyncActivity.class, sync.getClass());
        assertTrue(phone.waitFor(() -> Phone.dialog() != null && Phone.texts(Phone.dialog().getWindow().getDecorView()).contains(phone.server.url() + "unbound/apponboard")));
    }

    @Test
    public void signInSyncsTheChannelAndTheNextStartListsIt() throws Exception {
        Content.addKey(phone.server, "ICU-KEY-1");
        Activity main = phone.launch();
        Activity sync = signIn(main, "ICU-KEY-1");
        assertTrue("sync finished", phone.waitFor(sync::isFinishing));
        // Robolectric does not pass results between activities by itself. Main downloads the
        // channel only after it gets sync's result.
        shadowOf(main).receiveResult(sync.getIntent(), shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
        // The channel's file is named after Content.CAT, in the app's data folder.
        File channel = new File(UBActivity.getDataDir(phone.app) + Content.CAT + ".db");
        assertTrue("channel downloaded", phone.waitFor(channel::exists));
        // a phone with one channel lists the channel's top index nodes
        assertTrue("channel listed", phone.waitFor(() -> Phone.texts(main.getWindow().getDecorView()).contains(Content.TOP_NODE)));
        // A kept keysum lets later starts skip sign-in; an empty one sends the next start there.
        assertTrue("keysum kept", phone.waitFor(() -> !PropsLoader.getProperties(phone.app).getSyncKeysum().isEmpty()));

        Activity again = phone.launch();
        phone.settle();
        // Main starts nothing over itself, so there is no sign-in screen.
        assertNull("licence check passes", shadowOf(again).getNextStartedActivity());
        assertTrue(Phone.texts(again.getWindow().getDecorView()).contains(Content.TOP_NODE));
    }

    @Test
    public void aKeyTheServerNoLongerKnowsGoesToSignInAtTheNextStartButANetworkFailureKeepsIt() throws Exception {
        Content.addKey(phone.server, "ICU-KEY-1");
        phone.signIn("ICU-KEY-1");
        String keysum = PropsLoader.getProperties(phone.app).getSyncKeysum();
        // no server answers: the keysum stays, and so does the licence
        PropsLoader props = PropsLoader.getProperties(phone.app);
        // Nothing is expected to answer on port 1 of this machine. The launch fails at the network
        // rather than hearing a refusal.
        props.setProperty("base_url", "http://127.0.0.1:1/");
        props.save(phone.app);
        Activity offline = phone.launch();
        phone.settle();
        assertEquals(keysum, PropsLoader.getProperties(phone.app).getSyncKeysum());
        assertNull(shadowOf(offline).getNextStartedActivity());

        // the server no longer knows the key: its refusal clears the keysum, and the next start goes to sign-in
        phone.pointAtServer();
        assertTrue(new File(phone.server.data(), "keys/ICU-KEY-1/profile.json").delete());
        phone.launch();
        // This launch meets the refusal and clears the keysum; only the start after it goes to
        // sign-in.
        assertTrue(phone.waitFor(() -> PropsLoader.getProperties(phone.app).getSyncKeysum().isEmpty()));
        assertEquals(SyncActivity.class, phone.next(phone.launch()).getClass());
    }

    @Test
    public void aKeyTheServerDoesNotKnowEndsInTheBadKeyMessage() throws Exception {
        Activity main = phone.launch();
        Activity sync = signIn(main, "NO-SUCH-KEY");
        String badKey = sync.getString(R.string.error_bad_key_msg);
        assertTrue(phone.waitFor(() -> Phone.texts(sync.getWindow().getDecorView()).contains(badKey)));
        // The sync screen stays open with the message rather than finishing.
        assertFalse(sync.isFinishing());
    }
}
