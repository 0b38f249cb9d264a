package com.quanetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.UpdateService;
import com.quanetix.android.utility.PropsLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Enumeration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stub.Server;

/** The phone around the app under Robolectric, with the server stand-in: what the host and the user do. */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Server server;

    public Phone() throws Exception {
        freshProcess();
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

    /**
     * Each test is a new start of the app's process, but Robolectric keeps the app's classes (and their static
     * fields) from one test to the next: the previous test's app threads are let finish, then the app's singletons
     * (a static field holding an instance of its own class) are emptied, as in a new process.
     */
    private static void freshProcess() throws Exception {
        for (int i = 0; i < 100 && appThreadsRunning(); i++)
            Thread.sleep(50);
        ClassLoader loader = Phone.class.getClassLoader();
        for (Enumeration<URL> dirs = loader.getResources("com/quanetix/android"); dirs.hasMoreElements(); ) {
            URL dir = dirs.nextElement();
            if (!dir.getProtocol().equals("file"))
                continue;
            Path pkg = new File(dir.toURI()).toPath(), root = pkg.getParent().getParent().getParent();
            try (Stream<Path> files = Files.walk(pkg)) {
                for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".class"))::iterator) {
                    try {
                        Class<?> cls = Class.forName(root.relativize(f).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", ""), false, loader);
                        for (Field field : cls.getDeclaredFields())
                            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == cls) {
                                field.setAccessible(true);
                                field.set(null, null);
                            }
                    } catch (Throwable e) {
                        // a class that cannot load here holds no singleton of the app
                    }
                }
            }
        }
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
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * Starts the app and signs in with the key on the onboarding page, as the page's script does; lets the sync run
     * and hands its result back to the main screen; once the key's channels are downloaded, starts the app again: its
     * main screen, signed in and synced.
     */
    public Activity signedIn(String ck) throws Exception {
        Activity main = launch();
        Activity signIn = next(main);
        if (!waitFor(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("apponboard")))
            throw new AssertionError("no sign-in page");
        WebView page = find(dialog().getWindow().getDecorView(), WebView.class);
        ((OnBoardingWebView) shadowOf(page).getJavascriptInterface("appInterface")).accountSignin("{\"status\":1,\"customer_key\":\"" + ck + "\"}");
        if (!waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null))
            throw new AssertionError("no sync after sign-in");
        Activity sync = next(signIn);
        if (!waitFor(sync::isFinishing))
            throw new AssertionError("sync did not finish");
        shadowOf(main).receiveResult(sync.getIntent(), shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
        CategoriesDB cats = CategoriesDB.getCategoriesDB(app);
        if (!waitFor(() -> cats.getNumCats() > 0 && cats.areAllCatsDownloaded()))
            throw new AssertionError("channels not downloaded");
        // the next start of the app
        Activity again = launch();
        settle();
        return again;
    }

    /**
     * A finger's tap on the shown view with this text (a list row, a button): a touch down and up at its middle,
     * through its window, then the looper runs.
     */
    public void tap(View root, String text) throws InterruptedException {
        View view = findText(root, text);
        if (view == null)
            throw new AssertionError("nothing shows " + text + " in\n" + texts(root));
        tap(view);
    }

    /** a finger's tap on the view */
    public void tap(View view) throws InterruptedException {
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

    /** the shown TextView whose text is this one */
    public static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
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
