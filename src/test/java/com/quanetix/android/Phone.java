package com.quanetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.flashcards.GraspDatabaseHelper;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.search.SearchHistoryDB;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.UBGroupSettingsDB;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.sync.UpdateService;
import com.quanetix.android.utility.PropsLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stub.Server;

/** The phone around the app under Robolectric, with the server stand-in: what the host and the user do. */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Server server;
    private final Set<Thread> threadsBefore;

    public Phone() throws Exception {
        // a new phone starts the app's process afresh: no singleton of an earlier test's app (its folders, its server) survives
        PropsLoader.resetInstance();
        ResourceDB.resetInstance();
        CategoriesDB.resetInstance();
        SyncFavorites.resetInstance();
        SyncNotes.resetInstance();
        ForuProfile.resetInstance();
        BadgePropsLoader.resetInstance();
        UBUserSettingsDB.resetInstance();
        UBGroupSettingsDB.resetInstance();
        UBAlertsDB.resetInstance();
        SearchHistoryDB.resetInstance();
        GraspDatabaseHelper.resetInstance();
        Billing.resetInstance();
        server = new Server(Files.createTempDirectory("server").toFile());
        threadsBefore = Thread.getAllStackTraces().keySet();
        // the phone's store holds no purchase until a test puts one there
        BillingClient.removePurchases();
        // the phone has free storage (Robolectric's file system reports none until told)
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
        pointAtServer();
        // bound services are the host's part: connect each binding to a running service; as on Android,
        // unbinding does not report the service as disconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        for (Class<? extends android.app.Service> service : new Class[] { SyncService.class, UpdateService.class })
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service),
                    Robolectric.buildService(service).create().get().onBind(new Intent(app, service)));
    }

    /** switches the phone off: lets the app's own threads (uploads, retries) end, then stops the server stand-in */
    public void close() throws InterruptedException {
        // the app starts its work as plain, unnamed threads
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !threadsBefore.contains(t) && t.isAlive()
                && !t.isDaemon() && t.getName().startsWith("Thread-")), 200);
        server.stop();
    }

    /** the setting that points the app's server at this machine */
    public void pointAtServer() {
        PropsLoader props = PropsLoader.getProperties(app);
        props.setProperty("base_url", server.url());
        props.save(app);
    }

    /** starts the app as the launcher does */
    public Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** runs the main looper (and lets the app's threads run) until the condition holds */
    public boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 400);
    }

    private boolean waitFor(BooleanSupplier condition, int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    public void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }

    /** the screen the given one started (waiting a few seconds for it, e.g. past a splash screen), started as Android would */
    public Activity next(Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 40);
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            return null;
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** hands a finished screen's result back to the one that started it */
    public void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(shadowOf(to).peekNextStartedActivityForResult() == null ? new Intent()
                : shadowOf(to).getNextStartedActivityForResult().intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** the display's frames for a second: the screen is drawn as time passes, so that its animations (a drawer sliding open...) run */
    public static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(new Canvas(bitmap));
        }
    }

    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** the texts (and web pages) shown in a view tree */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        texts(view, sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof WebView)
            sb.append("[web page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append("]\n");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), sb);
    }

    /** taps the shown text: the nearest clickable view around it (in a list, its row) gets the click */
    public static boolean tap(View root, String text) {
        View view = withText(root, text);
        while (view != null && !view.hasOnClickListeners()) {
            if (view.getParent() instanceof AdapterView) {
                // a list row: a finger's down and up on it, which the list turns into an item click
                View list = (View) view.getParent();
                float x = view.getLeft() + view.getWidth() / 2f, y = view.getTop() + view.getHeight() / 2f;
                long t = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                return true;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null)
            return false;
        view.performClick();
        return true;
    }

    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    public static void write(File f, byte[] bytes) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }
}
