package com.quanetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.UpdateService;
import com.quanetix.android.utility.PropsLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stub.Server;

/** The phone around the app under Robolectric, with the server stand-in: what the host and the user do. */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Server server;
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();
    private final Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();

    /** singletons the app keeps in static fields of their own type; they live as long as its process */
    private static final String[] SINGLETONS = { "dif.DIFDB", "dif.DIFSelectedDB", "exams.ServerPolling", "flashcards.SyncGrasp",
            "flashcards.CardBox", "flashcards.GraspDatabaseHelper" };

    public Phone() throws Exception {
        freshProcess();
        server = new Server(Files.createTempDirectory("server").toFile());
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

    /**
     * the app starts in a new process, as after an install: the singletons an earlier test left in the app's classes
     * (static fields holding an instance of their own class) are dropped
     */
    private static void freshProcess() throws Exception {
        for (int i = 0; i < 100 && appThreadsRunning(); i++)
            Thread.sleep(50);
        Path classes = Paths.get(Phone.class.getClassLoader().getResource("com/quanetix/android/MainActivity.class").toURI()).getParent().getParent().getParent().getParent();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = classes.relativize(f).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                Class<?> c = Class.forName(name, false, Phone.class.getClassLoader());
                for (Field field : c.getDeclaredFields())
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == c) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
            }
        }
    }

    /** switches the phone off: lets the app's own threads (uploads, retries) end, then stops the server stand-in */
    public void close() throws InterruptedException {
        // the app starts its work as plain, unnamed threads
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !threadsBefore.contains(t) && t.isAlive()
                && !t.isDaemon() && t.getName().startsWith("Thread-")), 20);
        server.stop();
    }

    private static boolean appThreadsRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            if (t.getKey() != Thread.currentThread())
                for (StackTraceElement e : t.getValue())
                    if (e.getClassName().startsWith("com.quanetix.android.") && !e.getClassName().equals(Phone.class.getName()))
                        return true;
        return false;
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
        return started(Robolectric.buildActivity(MainActivity.class, launcher).setup());
    }

    /**
     * a fresh install signed in with the key on the onboarding page (as the page's script does) and synced: the
     * sync screen's result handed back to the main screen, which is returned once the key's channels are downloaded
     */
    public Activity signIn(String ck) throws Exception {
        Activity main = launch();
        Activity sync = next(main);
        screens.get(main).pause().stop(); // the sign-in screen covers the main screen
        if (!waitFor(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("apponboard")))
            throw new AssertionError("no sign-in page");
        WebView page = find(dialog().getWindow().getDecorView(), WebView.class);
        ((OnBoardingWebView) shadowOf(page).getJavascriptInterface("appInterface")).accountSignin("{\"status\":1,\"customer_key\":\"" + ck + "\"}");
        if (!waitFor(() -> shadowOf(sync).peekNextStartedActivity() != null))
            throw new AssertionError("sign-in did not go on to the sync");
        Activity syncing = next(sync);
        if (!waitFor(syncing::isFinishing))
            throw new AssertionError("sync did not finish");
        screens.get(main).restart();
        shadowOf(main).receiveResult(syncing.getIntent(), shadowOf(syncing).getResultCode(), shadowOf(syncing).getResultIntent());
        screens.get(main).resume();
        File[] channels = new File(server.data(), "keys/" + ck + "/channels").listFiles();
        for (File channel : channels == null ? new File[0] : channels)
            if (!waitFor(() -> new File(UBActivity.getDataDir(app) + channel.getName()).exists()))
                throw new AssertionError("channel " + channel.getName() + " not downloaded");
        if (!waitFor(() -> !PropsLoader.getProperties(app).getSyncKeysum().isEmpty()
                && new File(UBActivity.getLoadingDir(UBActivity.getDataDir(app))).list().length == 0))
            throw new AssertionError("the update did not finish");
        settle();
        return main;
    }

    /** taps the innermost clickable view (or list item) that shows the text; false if none does */
    public static boolean tap(View root, String text) {
        if (root.getVisibility() != View.VISIBLE || !texts(root).contains(text))
            return false;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View child = ((ViewGroup) root).getChildAt(i);
                if (root instanceof AdapterView && child.getVisibility() == View.VISIBLE && texts(child).contains(text)) {
                    AdapterView<?> list = (AdapterView<?>) root;
                    return list.performItemClick(child, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(list.getFirstVisiblePosition() + i));
                }
                if (tap(child, text))
                    return true;
            }
        return root.isClickable() && root.performClick();
    }

    /** clicks the view showing this text (or the nearest clickable one around it) */
    public static void click(View root, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View v = withText(root, text);
        if (v == null)
            throw new AssertionError("no \"" + text + "\" on screen:\n" + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView))
            v = (View) v.getParent();
        if (v.getParent() instanceof android.widget.AdapterView) {
            // a list row is tapped: the finger goes down and up on the list, which clicks the row
            View list = (View) v.getParent();
            float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
            long t = android.os.SystemClock.uptimeMillis();
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
            // the press shows for a moment before the list clicks the row
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        } else
            tap(v);
    }

    /** taps a view, and lets what the tap posts run */
    public static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** clicks the view showing this text and gives back the screen that the click started */
    public Activity open(Activity from, String text) throws Exception {
        click(from.getWindow().getDecorView(), text);
        return next(from);
    }

    /** the shown view described (content description) so */
    public static View described(View root, String description) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (description.contentEquals(String.valueOf(root.getContentDescription())))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = described(((ViewGroup) root).getChildAt(i), description);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** the shown view whose text is this one */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** taps (touches down and up at its middle) the first view that shows the text: a list row, a button... */
    public static void touch(View root, String text) {
        View v = showing(root, text);
        if (v == null)
            throw new AssertionError("nothing shows \"" + text + "\"");
        touch(v);
    }

    /**
     * taps the view: touches down and up at its middle. A list row gets the touch through the window, as the list
     * sees it; anything else that takes clicks (the view or the nearest ancestor that does) gets it directly.
     */
    public static void touch(View v) {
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
    public static TextView showing(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = showing(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** signed in and synced (as signIn), then the app started again: its main screen */
    public Activity signedIn(String ck) throws Exception {
        signIn(ck);
        Activity again = launch();
        settle();
        return again;
    }

    /**
     * A finger's tap on the shown view with this text (a list row, a button): a touch down and up at its middle,
     * through its window, then the looper runs.
     */
    public void press(View root, String text) throws InterruptedException {
        View view = withText(root, text);
        if (view == null)
            throw new AssertionError("nothing shows " + text + " in\n" + texts(root));
        press(view);
    }

    /** a finger's tap on the view */
    public void press(View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** a finger's drag on a list's fast-scroll bar at its right edge, from the top to this fraction of its height */
    public void dragFastScroll(ListView list, float fraction) throws InterruptedException {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() - 4, y0 = at[1] + 4, y1 = at[1] + list.getHeight() * fraction;
        long t = SystemClock.uptimeMillis();
        View window = list.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // a finger rests before it drags
        for (int i = 1; i <= 10; i++) { // a frame is drawn between moves
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, y1, 0));
        settle();
    }

    /** runs the main looper (and lets the app's threads run) until the condition holds */
    public boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // up to 60 s of real time: the app's threads are slow on a loaded machine
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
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

    /** the screen goes to the background (another app for a while) and comes back */
    public void leaveAndComeBack(Activity screen) {
        screens.get(screen).pause().stop().restart().resume();
    }

    /** the screen the given one started, started as Android would */
    public Activity next(Activity from) throws Exception {
        for (int i = 0; i < 40 && shadowOf(from).peekNextStartedActivity() == null; i++) { // a few seconds, e.g. past a splash
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            return null;
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return started(Robolectric.buildActivity(cls, next).setup());
    }

    private Activity started(ActivityController<? extends Activity> screen) {
        screens.put(screen.get(), screen);
        return screen.get();
    }

    /**
     * taps what shows the text until the screen starts another one (a list the app is still refreshing may lose a
     * tap), and follows to that screen
     */
    public Activity follow(Activity from, String text) throws Exception {
        for (int i = 0; i < 5 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            if (waitFor(() -> showing(from.getWindow().getDecorView(), text) != null))
                touch(from.getWindow().getDecorView(), text);
            settle();
        }
        return next(from);
    }

    /** hands a finished screen's result back to the one that started it */
    public void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(shadowOf(to).peekNextStartedActivityForResult() == null ? new Intent()
                : shadowOf(to).getNextStartedActivityForResult().intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** what another device sends the stand-in: a form post (name, value, name, value...) to the path; gives the answer */
    public String post(String path, String... nameValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2)
            form.append(i == 0 ? "" : "&").append(nameValues[i]).append('=')
                    .append(java.net.URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes("UTF-8"));
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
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

    /** a file's text, empty when there is none */
    public static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** the HTML the app last gave the first web view in the tree (as loadDataWithBaseURL), or "" */
    public static String page(View root) {
        WebView web = find(root, WebView.class);
        return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** the view's nearest parent of this type */
    public static <T extends View> T parent(View view, Class<T> type) {
        for (Object p = view.getParent(); p != null; p = ((android.view.ViewParent) p).getParent())
            if (type.isInstance(p))
                return type.cast(p);
        return null;
    }

    public static void write(File f, byte[] bytes) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }
}
