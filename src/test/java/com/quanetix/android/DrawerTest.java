/*
 * Robolectric tests of the home screen's navigation drawer, each on a new Phone whose server holds
 * the base key's content and which signs in before acting. One test follows "Your Account" into
 * its web dialog, calls the page's script bridge from a separate thread, and checks that sign-out
 * only works from the account page, clears the key and channel file, and restarts the app into
 * sync. Another taps each row and reads back either the URL loaded in the dialog or the intent
 * sent outside the app. The last drags a channel in the reorder list, saves, waits for the
 * server's user settings and relaunches to check the order.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.InAppWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/** The home screen's navigation drawer, its items and the account page. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * A new Phone per test, so each test gets its own server folder and freshly reset app
     * singletons.
     */
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Content.addKey(phone.server, "ICU-KEY-1");
    }

    @After
    public void tearDown() throws Exception {
        // close waits for the app's own threads before stopping the server, so uploads started by
        // a test can finish.
        phone.close();
    }

    /** the drawer's toggle in the action bar opens the drawer; returns the drawer's list */
    private static View openDrawer(Activity main) {
        // Clicking the home menu item is what the toolbar toggle does; frames then draws until the
        // drawer's slide finishes, which isDrawerOpen needs.
        assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
        Phone.frames(main);
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        return main.findViewById(R.id.left_drawer);
    }

    /** the page in the newest web dialog */
    private static WebView page() {
        return Phone.find(Phone.dialog().getWindow().getDecorView(), WebView.class);
    }

    @Test
    public void yourAccountOpensTheAccountPageWhoseSignOutDeletesTheContent() throws Exception {
        Activity main = phone.signIn("ICU-KEY-1");
        View drawer = openDrawer(main);
        // Phone.texts lists the rows' texts in order, one per line, so this checks both the set of
        // rows and their order.
        assertEquals("Update Content\nReorder Channels\nYour Account\nGet Support\nGive Feedback\nRate this App\nView All Unbound Apps\nLearn About Us\n", Phone.texts(drawer));

        assertTrue(Phone.tap(drawer, "Your Account"));
        Phone.frames(main);
        // The drawer closes when a row is tapped, before the dialog's page is shown.
        assertFalse("drawer closed", ((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        // Only the start of the URL, up to the ck parameter, is checked; what follows the '&' is
        // not.
        assertTrue(shadowOf(page()).getLastLoadedUrl().startsWith(phone.server.url() + "unbound/account?ck=ICU-KEY-1&"));

        InAppWebView bridge = (InAppWebView) shadowOf(page()).getJavascriptInterface("appInterface");
        // the page's title, handed over from the page's script thread, goes into the bar
        Throwable[] thrown = new Throwable[1];
        // The bridge is called from a plain thread as a page script would be; an exception there
        // would not fail the test, so it is captured and checked after join, and settle lets the
        // UI work the call posts run.
        Thread script = new Thread(() -> { try { bridge.getDocumentTitle("Your Account"); } catch (Throwable t) { thrown[0] = t; } });
        script.start();
        script.join();
        phone.settle();
        assertNull(thrown[0]);
        assertEquals("Your Account", ((TextView) Phone.dialog().findViewById(R.id.toolbar_tv)).getText().toString());
        // a page of another site that a link led to can't sign out; the account page, back again, can
        shadowOf(page()).getWebViewClient().onPageStarted(page(), "https://elsewhere.example/page", null);
        bridge.signOut();
        phone.settle();
        assertEquals("ICU-KEY-1", PropsLoader.getProperties(phone.app).getCustomerKey());
        // Reporting the account URL again makes the account page current, which lets signOut act.
        shadowOf(page()).getWebViewClient().onPageStarted(page(), shadowOf(page()).getLastLoadedUrl(), null);
        // the account page's sign-out button
        bridge.signOut();
        phone.settle();
        assertTrue(PropsLoader.getProperties(phone.app).getCustomerKey().isEmpty());
        // Sign-out deletes the base channel's database from the app's data folder.
        assertFalse(new File(UBActivity.getDataDir(phone.app) + Content.CAT + ".db").exists());
        assertTrue(main.isFinishing());
        // the app starts again, signed out
        Activity restarted = phone.next(main);
        assertEquals(MainActivity.class, restarted.getClass());
        assertEquals(SyncActivity.class, phone.next(restarted).getClass());
    }

    /** taps a drawer row; returns the page of the web dialog it opened, or else the screen it started outside the app */
    private String tapRow(Activity main, String row) throws Exception {
        // Each call opens the drawer again, since tapping a row closes it.
        Phone.tap(openDrawer(main), row);
        Phone.frames(main);
        Intent outside = shadowOf(main).getNextStartedActivity();
        // A chooser (Give Feedback) is read as the first address in its wrapped intent, and any
        // other outside intent (Rate this App) as its data URI.
        if (outside != null)
            return outside.getAction().equals(Intent.ACTION_CHOOSER) ? outside.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]
                    : outside.getDataString();
        String url = shadowOf(page()).getLastLoadedUrl();
        // Dismissed so that dialog() on the next row returns that row's own dialog instead of this
        // one.
        Phone.dialog().dismiss();
        return url;
    }

    @Test
    public void theDrawersItemsOpenTheirPagesAndApps() throws Exception {
        Activity main = phone.signIn("ICU-KEY-1");
        String unbound = phone.server.url() + "unbound/";
        assertTrue(tapRow(main, "Get Support").startsWith(unbound + "support?ck=ICU-KEY-1&"));
        assertEquals("support@medapp.example", tapRow(main, "Give Feedback"));
        assertEquals("market://details?id=" + phone.app.getPackageName(), tapRow(main, "Rate this App"));
        assertTrue(tapRow(main, "View All Unbound Apps").startsWith(unbound + "apps?ck=ICU-KEY-1&"));
        assertTrue(tapRow(main, "Learn About Us").startsWith(unbound + "about?ck=ICU-KEY-1&"));

        // the profile now has the PRIME channel: updating the content brings it to the home screen
        Content.addResource(phone.server, "ICU-KEY-1", Content.PRIME_ID, "MLC", "PRIME PubMed Search", new byte[] { 1 });
        Phone.tap(openDrawer(main), "Update Content");
        assertTrue(phone.waitFor(() -> Phone.texts(main.findViewById(R.id.cats_rv)).contains("PRIME PubMed Search")));
    }

    /** a finger's long press on the row, then a drag up to the other row's top edge, and up */
    private static void drag(Activity screen, View row, View to) {
        int[] from = new int[2], at = new int[2];
        row.getLocationInWindow(from);
        to.getLocationInWindow(at);
        // Coordinates are in the window, because the events go to the root view; the finger ends
        // at the target row's top edge.
        float x = from[0] + row.getWidth() / 2f, y0 = from[1] + row.getHeight() / 2f, y1 = at[1];
        View window = row.getRootView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // A one-second hold is longer than a long press needs, so the row is picked up before it
        // moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // held long enough to pick the row up
        for (int i = 1; i <= 10; i++) {
            // Ten equal steps, each followed by drawn frames; with a 200-pixel gap the finger
            // moves 20 pixels per step.
            window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
            Phone.frames(screen);
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y1, 0));
        Phone.frames(screen);
    }

    @Test
    public void aChannelMovedInTheReorderListAndSavedKeepsItsPlace() throws Exception {
        // A second channel, 701, whose index holds a single root row, so it can be listed and
        // moved.
        Content.addChannel(phone.server, "ICU-KEY-1", 701, "Night Shift ICU", db -> db.execSQL("INSERT INTO catind VALUES (1, -1, 1, 'Rounds', 0, 0, 1, 1)"));
        Activity main = phone.signIn("ICU-KEY-1");
        Phone.tap(openDrawer(main), "Reorder Channels");
        Phone.frames(main);
        View list = main.findViewById(R.id.cats_reorderable_rv);
        assertEquals(View.VISIBLE, list.getVisibility());
        String before = Phone.texts(list);
        // The added channel starts above the base channel, so after the drag the order must be
        // reversed.
        assertTrue(before, before.contains("Night Shift ICU") && before.indexOf("Night Shift ICU") < before.indexOf(Content.CHANNEL));
        drag(main, Phone.withText(list, Content.CHANNEL), Phone.withText(list, "Night Shift ICU"));
        Phone.tap(main.findViewById(R.id.save_changes_button));
        assertEquals(View.GONE, main.findViewById(R.id.reorder_buttons_rl).getVisibility());
        // Saving sends the order to the server, which stores it in the key's user-settings.json
        // under RESOURCE_ORDER_PROFILE.
        assertTrue(phone.waitFor(() -> Phone.read(new File(phone.server.data(), "keys/ICU-KEY-1/user-settings.json")).contains("RESOURCE_ORDER_PROFILE")));

        // A fresh launch has to read back the saved order for the base channel to be shown first.
        Activity again = phone.launch();
        phone.settle();
        String shown = Phone.texts(again.findViewById(R.id.cats_rv));
        assertTrue(shown, shown.contains(Content.CHANNEL) && shown.indexOf(Content.CHANNEL) < shown.indexOf("Night Shift ICU"));
    }
}
