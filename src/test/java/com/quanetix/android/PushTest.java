package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quanetix.android.fcm.MyFirebaseMessagingService;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.PropsLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A push message becomes a notification; its tap goes through NotifActivity (sync, For You, custom URI). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String CK = "ICU-PUSH";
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

    /** Firebase delivers a message to the app's messaging service: the extras are its data */
    private void push(String... data) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        // The arguments come as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2)
            message.putExtra(data[i], data[i + 1]);
        // startCommand with flags 0 and start id 1 delivers the message as one start of the
        // service.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private Notification notification() {
        // The app posts its notifications under id 12; null until one is posted.
        return shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12);
    }

    /** the user taps the notification: the screen it starts, started as Android would */
    private Activity tap(Notification notification) throws Exception {
        // Robolectric records the activity the pending intent starts instead of running it; it is
        // built from that intent and brought to resumed.
        notification.contentIntent.send();
        Intent started = shadowOf(phone.app).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void aPushedTopicLinkBecomesANotificationThatOpensTheTopic() throws Exception {
        phone.signIn(CK);
        // Signing in registers the key for push; the server logs the registration it received.
        String registration = new String(Files.readAllBytes(new File(phone.server.data(), "received/gcmnotificationregistration.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(registration, registration.contains("\"ck\":\"" + CK + "\"") && registration.contains("\"subcmd\":\"register\""));

        // A CUSTOM_URI push carries a viewdb link to topic 101; the notification shows msg.
        push("action", "CUSTOM_URI", "msg", "Sepsis: new antibiotic timing", "custom-uri", "viewdb://catcode?id=101");
        assertEquals("Sepsis: new antibiotic timing", text(notification()));
        Activity notif = tap(notification());
        assertEquals(NotifActivity.class, notif.getClass());
        Activity record = phone.next(notif);
        assertEquals(RecordActivity.class, record.getClass());
        assertEquals("Sepsis", ((Record) record.getIntent().getParcelableExtra("record")).getTitle(record));
    }

    @Test
    public void aSyncPushSyncsTheContentWhenItsNotificationIsTapped() throws Exception {
        phone.signIn(CK);
        // The channel is added after sign-in, so only the sync started by the push can list it.
        Content.channel(Content.addChannel(phone.server, CK, 701, "ICU Drugs"));
        push("action", "SYNC", "msg", "New content is ready");
        Activity notif = tap(notification());
        Activity main = phone.next(notif);
        assertEquals(MainActivity.class, main.getClass());
        assertTrue("new channel listed", phone.waitFor(() -> Phone.texts(main.getWindow().getDecorView()).contains("ICU Drugs")));
    }

    @Test
    public void aForYouPushLeavesTheFeedToOpenAndStartsTheApp() throws Exception {
        phone.signIn(CK);
        // A FORU push takes its text from "message", not "msg".
        push("action", "FORU", "message", "3 new citations for you");
        assertEquals("3 new citations for you", text(notification()));
        Activity notif = tap(notification());
        // The app keeps a flag so that the main screen opens the For You feed.
        assertTrue(PropsLoader.getProperties(phone.app).getOpenForuFeed());
        assertEquals(MainActivity.class, phone.next(notif).getClass());
    }

    @Test
    public void anAccountPushUpdatesTheAccountAndShowsTheRestOfTheMessage() throws Exception {
        phone.signIn(CK);
        // The new account details wait on the server for the app to fetch them when the push
        // arrives.
        Phone.write(new File(phone.server.data(), "keys/" + CK + "/account.json"), "{\"email\":\"head.nurse@icu.example\",\"username\":\"nurse\"}".getBytes(StandardCharsets.UTF_8));
        // The action is a prefix of msg; the notification shows the text after it.
        push("msg", "ACCOUNT_INFO_CHANGEDYour e-mail address changed");
        assertEquals("Your e-mail address changed", text(notification()));
        assertTrue(phone.waitFor(() -> "head.nurse@icu.example".equals(PropsLoader.getProperties(phone.app).getProperty(PropsLoader.Property.acct_info_email, ""))));
    }

    @Test
    public void anOldClientPushBecomesANotificationThatOpensTheApp() throws Exception {
        phone.signIn(CK);
        Intent message = new Intent().putExtra("msg", "Pocket ICU was updated").putExtra("action", "NONE");
        // The older service takes plain extras, without the Firebase action.
        Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);
        // This service may post its notification later, so it is awaited.
        assertTrue(phone.waitFor(() -> notification() != null));
        assertEquals("Pocket ICU was updated", text(notification()));
        Activity notif = tap(notification());
        assertEquals(MainActivity.class, phone.next(notif).getClass());
    }
}
