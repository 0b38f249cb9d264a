package com.quanetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quanetix.android.sync.OnBoardingWebView;

import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.UpdateService;
import com.quanetix.android.utility.PropsLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.Server;

/** The phone around the app under Robolectric, with the server stand-in: what the host and the user do. */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Server server;

    /** singletons the app keeps in static fields of their own type; they live as long as its process */
    private static final String[] SINGLETONS = { "dif.DIFDB", "dif.DIFSelectedDB", "exams.ServerPolling", "flashcards.SyncGrasp",
            "flashcards.CardBox", "flashcards.GraspDatabaseHelper" };

    public Phone() throws Exception {
        // each test's phone starts the app as a new process: without the singletons an earlier test's app left
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName("com.quanetix.android." + name);
            for (java.lang.reflect.Field f : c.getDeclaredFields())
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
        }
        server = new Server(Files.createTempDirectory("server").toFile());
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

    /**
     * Starts the app and signs in with the key on the onboarding page, as the page's script does; the sync that
     * follows runs and its result goes back to the main screen, which then downloads and lists the key's channels.
     */
    public Activity signedIn(String ck) throws Exception {
        Activity main = launch();
        Activity sync = next(main);
        if (!waitFor(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("apponboard")))
            throw new AssertionError("no sign-in page");
        WebView page = find(dialog().getWindow().getDecorView(), WebView.class);
        ((OnBoardingWebView) shadowOf(page).getJavascriptInterface("appInterface")).accountSignin("{\"status\":1,\"customer_key\":\"" + ck + "\"}");
        if (!waitFor(() -> shadowOf(sync).peekNextStartedActivity() != null))
            throw new AssertionError("sign-in did not go on to the sync");
        Activity syncing = next(sync);
        if (!waitFor(syncing::isFinishing))
            throw new AssertionError("sync did not finish");
        shadowOf(main).receiveResult(syncing.getIntent(), shadowOf(syncing).getResultCode(), shadowOf(syncing).getResultIntent());
        return main;
    }

    /** taps (touches down and up at its middle) the first view that shows the text: a list row, a button... */
    public static void tap(View root, String text) {
        View v = withText(root, text);
        if (v == null)
            throw new AssertionError("nothing shows \"" + text + "\"");
        tap(v);
    }

    /**
     * taps the view: touches down and up at its middle. A list row gets the touch through the window, as the list
     * sees it; anything else that takes clicks (the view or the nearest ancestor that does) gets it directly.
     */
    public static void tap(View v) {
        View target = v;
        while (!target.isClickable() && !(target.getParent() instanceof AdapterView) && target.getParent() instanceof View)
            target = (View) target.getParent();
        float x = target.getWidth() / 2f, y = target.getHeight() / 2f;
        if (target.getParent() instanceof AdapterView || !target.isClickable()) {
            int[] at = new int[2];
            target.getLocationInWindow(at);
            x += at[0];
            y += at[1];
            target = target.getRootView();
        }
        long now = android.os.SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the click the touch makes
    }

    /** taps the view twice in quick succession */
    public static void doubleTap(View v) {
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        for (long at : new long[] { 0, 120 }) {
            v.dispatchTouchEvent(MotionEvent.obtain(t + at, t + at, MotionEvent.ACTION_DOWN, x, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t + at, t + at + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** the first visible view whose text contains the given one */
    public static TextView withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** runs the main looper (and lets the app's threads run) until the condition holds */
    public boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** as waitFor, for work the app does on a timer of its own (real time): waits up to the given seconds */
    public boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end)
            if (waitFor(condition))
                return true;
        return false;
    }

    public void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }

    /** the screen the given one started, started as Android would */
    public Activity next(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            return null;
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /**
     * taps what shows the text until the screen starts another one (a list the app is still refreshing may lose a
     * tap), and follows to that screen
     */
    public Activity open(Activity from, String text) throws Exception {
        for (int i = 0; i < 5 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            if (waitFor(() -> withText(from.getWindow().getDecorView(), text) != null))
                tap(from.getWindow().getDecorView(), text);
            settle();
        }
        return next(from);
    }

    /** hands a finished screen's result back to the one that started it */
    public void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(shadowOf(to).peekNextStartedActivityForResult() == null ? new Intent()
                : shadowOf(to).getNextStartedActivityForResult().intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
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
