/*
 * Drives the sync screen. It binds to the sync service and turns the service's phase and progress
 * messages into one 0 to 100 progress value and a status text. It also hosts a web view that loads
 * sync pages and lets page scripts call back into the app. Service messages arrive on a handler
 * tied to the binding thread's looper, update shared fields, and post a single runnable that
 * copies those fields onto the widgets. When the service asks the client to unregister, the view
 * unbinds and, if a sync was in progress, forwards the result code to the caller's handler.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.SyncServiceConnection;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.UBUrl;

import java.lang.annotation.Annotation;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncView implements JavascriptInterface {

    public enum Result{NULL, INCOMPLETE, SUCCESS, FAIL_GENERIC, FAIL_NO_CONNECTION}

    private boolean isSyncing = false;
    private WebView syncWV = null;
    private TextView phaseTextView;
    private String curPhaseText = null;
    private ProgressBar progressBar = null;
    /**
     * Overall progress across all phases, held between 0 and MAX_PROG by correctProg.
     */
    private float curProg = 0;
    public final static float MAX_PROG = 100;
    /**
     * numPhases starts at 1 so progress can be computed before the service sends a count; curPhase
     * is zero-based.
     */
    private int numPhases = 1, curPhase = 0;
    private TextView contentTextView;
    private String curContentText = null;
    /**
     * This handler is bound to the thread that creates the view, so uiRunnable touches widgets on
     * that thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * The runnable reads the fields only when it runs, so several posts before it runs show just
     * the newest values. Widgets that are null are skipped.
     */
    public Runnable uiRunnable = new Runnable() {
        public void run() {
            if (phaseTextView != null)
                phaseTextView.setText(curPhaseText);
            if (progressBar != null)
                progressBar.setProgress((int) curProg);
            if (contentTextView != null)
                contentTextView.setText(curContentText);
        }
    };
    /**
     * Relays service messages to the messenger built in bindToSyncService. It stays null until
     * that method runs, which unbind checks.
     */
    private SyncServiceConnection ssc = null;
    private Handler contInstallHandler;

    /**
     * isSyncing is set before binding so the unregister message can tell that a sync was started.
     * Binding with flags 0 does not create the service, so this connects only to a service started
     * elsewhere.
     */
    public void bindToSyncService(final Context context, Profile profile, String baseUrl, final Handler postThreadHandler) {
        // the following messenger is wrapped up in a server connection that relays messages
        // back through to this class to be processed.
        Messenger uiMessenger = new Messenger(new Handler(Looper.myLooper()) {
            @Override
            /**
             * Handle UI messages sent from the SyncService class
             */
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SyncService.MSG_SET_NUM_PHASES: // set number of phases
                        numPhases = msg.arg1;
                        break;
                    case SyncService.MSG_ADVANCE_PHASE: // next phase
                        curPhase++;
                        // The clamp keeps extra advance messages from pushing progress past the
                        // final phase. Each phase change resets in-phase progress to zero.
                        if (curPhase >= numPhases)
                            curPhase = numPhases - 1; // clamp to the last phase
                        setProg(0, 1);
                        break;
                    case SyncService.MSG_SET_PHASE: // set phase
                        curPhase = msg.arg1;
                        // Example: with 4 phases, MSG_SET_PHASE with arg1 7 is clamped to phase 3.
                        if (curPhase >= numPhases)
                            curPhase = numPhases - 1; // clamp to the last phase
                        setProg(0, 1);
                        break;
                    case SyncService.MSG_SET_PROGRESS_IN_PHASE: // set progress
                        setProg(msg.arg1, msg.arg2);
                        break;
                    case SyncService.MSG_SET_SYNC_TEXT: // set display text
                        Bundle bun = msg.getData();
                        // An update is posted only when a bundle arrives; a bundle without the
                        // text key reposts the current text.
                        if (bun != null) {
                            String s = bun.getString(SyncServiceConnection.BundleValues.SYNC_DISPLAY_TEXT.name());
                            if (s != null)
                                curPhaseText = s;
                            uiHandler.post(uiRunnable);
                        }
                        break;
                    case SyncService.MSG_UNREGISTER_CLIENT: // unregister client
                        // Unbinds through the phase text view's context, so that view must have
                        // been supplied at construction.
                        unbind(phaseTextView.getContext());
                        Logr.i("UB_SyncActivity", "SyncView MSG_UNREGISTER_CLIENT, isSyncing: " + isSyncing + ", pth: "
                                + (postThreadHandler == null ? "null" : "not null"));
                        // The result is forwarded at most once per bind, since isSyncing is
                        // cleared after this; a repeated unregister message sends nothing.
                        if (isSyncing && postThreadHandler != null) {
                            Message m = new Message();
                            m.arg1 = msg.arg1; // sync result
                            postThreadHandler.sendMessage(m);
                        }
                        isSyncing = false;
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        });
        isSyncing = true;
        ssc = new SyncServiceConnection(uiMessenger, profile, UBActivity.getDataDir(context), baseUrl);
        context.bindService(new Intent(context, SyncService.class), ssc, 0);
    }


    /**
     * Scale curPhase to the number of phases in this sync so it works with any viewable percentage
     */
    private void setProg(int prog, int max) {
        // Each phase owns an equal share of 100. With 4 phases, phase 2 at progress 30 of 60 gives
        // 2*25 + 25*30/60 = 62.5.
        float phasePercent = 100 / (float) numPhases;
        if (max == 0)
            max = 1; // make sure no divide by zero..
        curProg = correctProg((curPhase * phasePercent) + (phasePercent * prog / max));
        uiHandler.post(uiRunnable);
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that is not bound, such as on
     * a second call; that exception is logged and dropped here.
     */
    public void unbind(Context context) {
        if (ssc != null)
            try {
                context.unbindService(ssc);
            } catch (IllegalArgumentException e) {
                Log.i("ub", "SyncView.unbind(): " + e);
            }
    }

    public boolean getIsSyncing() {
        return isSyncing;
    }

    /**
     * Writes straight to the phase text view without updating curPhaseText, so the next uiRunnable
     * run replaces this text.
     */
    public void setText(String ss) {
        phaseTextView.setText(ss);
    }

    /**
     * The progress bar may be null because uiRunnable checks it; inCH receives the messages sent
     * by contInstall.
     */
    public SyncView(TextView tv, ProgressBar pb, Handler inCH) {
        phaseTextView = tv;
        progressBar = pb;
        contInstallHandler = inCH;
    }

    /**
     * The web view is configured once per SyncView, with JavaScript and file access enabled and
     * this object exposed to page scripts. On every call, clearCache(false) empties the in-memory
     * cache but leaves disk files.
     */
    private void initWebView(final UBActivity activity) {
        if (syncWV == null) {
            syncWV = (WebView) activity.findViewById(R.id.sync_wv);
            WebSettings ws = syncWV.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setAllowFileAccess(true);
            // exposes contInstall() to page scripts as 'appInterface'
            syncWV.addJavascriptInterface(this, "appInterface");
            class SyncWVC extends WebViewClient {

                /**
                 * Routes each navigation. complete: URLs close the activity, intent URLs go to
                 * RecordViewClient, and hitTest sorts the rest. Returning true stops the web
                 * view's own navigation, so branches that want a page shown call loadUrl
                 * themselves.
                 */
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest wrr) {
                    String url = wrr.getUrl().toString();
                    if (url.startsWith("complete:")) {
                        Log.i("jjj", "complete url intercepted");
                        activity.finish();
                        return true;
                    }
                    if (RecordViewClient.checkIntentUrl(view, url))
                        return true;
                    Bundle bundle = new Bundle();
                    int i = RecordViewClient.hitTest(activity, view, url, bundle, false, false);
                    // For a link, the first key found decides the action, in this order: external
                    // browser, this web view, email, then phone. A link with none of these keys is
                    // dropped.
                    if (i == 1) { // link
                        String uriString = bundle.getString(RecordView.BundleKey.WEB_LINK.name());
                        if (uriString != null) {
                            UBUrl.webLaunch(uriString, activity, null);
                            return true;
                        }
                        uriString = bundle.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
                        if (uriString != null) {
                            view.loadUrl(url);
                            return true;
                        }
                        uriString = bundle.getString(RecordView.BundleKey.MAILTO.name());
                        if (uriString != null) {
                            UBActivity.emailLaunch(uriString, activity);
                            return true;
                        }
                        uriString = bundle.getString(RecordView.BundleKey.PHONE.name());
                        if (uriString != null) {
                            UBActivity.phoneLaunch(uriString, activity);
                            return true;
                        }
                    } else if (i == 0){ // not handled, load in this webview
                        view.loadUrl(url);
                    }
                    return true;
                }

                /**
                 * Hides the progress wheel once the page has loaded.
                 */
                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.i("UB_Sync", "SignView onPageFinished, url: " + url);
                    RelativeLayout progress = (RelativeLayout) activity
                            .findViewById(R.id.progress_wheel_rl);
                    progress.setVisibility(View.GONE);
                    super.onPageFinished(view, url);
                    return;
                }
            }

            syncWV.setWebViewClient(new SyncWVC());
        }
        syncWV.clearCache(false);
    }

    /**
     * The progress wheel is shown before loading; SyncWVC.onPageFinished hides it again.
     */
    public void setWebViewUrl(UBActivity activity, String url) {
        initWebView(activity);
        RelativeLayout progress =
                (RelativeLayout) activity.findViewById(R.id.progress_wheel_rl);
        progress.setVisibility(View.VISIBLE);
        syncWV.loadUrl(url);
    }

    /**
     * Load the default install page.
     */
    public void loadWebViewDefaultHTML(UBActivity activity) {
        loadWebViewHTML(activity, "install.html");
    }

    /**
     * Load a sync page from the installed assets
     */
    private void loadWebViewHTML(UBActivity activity, String fileName) {
        initWebView(activity);
        syncWV.loadUrl("file:///android_asset/" + fileName);
    }

    /**
     * If possible, go back in the webview history.
     */
    public boolean goBackInWebView() {
        // Returns false when there is no web view yet or no history, leaving the caller to handle
        // back itself.
        if (syncWV != null && syncWV.canGoBack())
            syncWV.goBack();
        else
            return false;
        return true;
    }

    /**
     * Called from page script with a JSON message; passes its customer key
     * (or null) on to the cont install handler.
     */
    @JavascriptInterface
    public void contInstall(String msg) {
        Log.i("UB_SyncView", "contInstall, msg: " + (msg == null ? "is null" : msg));
        // A null message, unparsable JSON, or JSON without customer_key all leave custKey null;
        // getString throws JSONException for a missing key. A message is sent to the handler in
        // every case.
        String custKey = null;
        if (msg != null) {
            try {
                JSONObject json = new JSONObject(msg);
                custKey = json.getString("customer_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Message m = new Message();
        m.obj = custKey;
        // JavaScript interface methods run on a web view background thread, so the message hands
        // the key over to the handler's own thread.
        contInstallHandler.sendMessage(m);
    }

    /**
     * Values above 99 snap to 100, so small rounding losses in the last phase still fill the bar.
     * For example, 99.5 becomes 100 and negative values become 0.
     */
    private float correctProg(float prog) {
        if (prog > MAX_PROG - 1)
            return MAX_PROG;
        else if (prog < 0)
            return 0;
        return prog;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return null;
    }

}
