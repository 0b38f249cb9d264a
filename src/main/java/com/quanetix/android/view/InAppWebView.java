/*
 * Builds an in-app browser panel. The constructor inflates a layout with an optional toolbar and
 * sets up a WebView with JavaScript on and no caching. It starts the load and installs a page
 * client that sends tapped links to email, phone, citation, custom-scheme or PDF handlers before
 * the WebView loads whatever is left. Pages call back through the methods exposed as appInterface,
 * which can close the panel through the dismiss handler, go back in history, log analytics events
 * or set the toolbar title. Sign-out requests are obeyed only while the current page's host
 * matches the starting URL's host, a flag refreshed on every page start.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.NotifActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.UBUrl;

import java.lang.annotation.Annotation;
import java.text.ParseException;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// webview wrapper
public class InAppWebView implements JavascriptInterface {
    public static final String TAG = "ub_inappwebview";
    /**
     * Optional observer set through setLinkHandler. It receives the URLs of links no special
     * handler consumed, and the header strings of requests that carry X-Requested-With. While it
     * is null, nothing is reported.
     */
    private Handler linkHandler = null;

    private boolean useAppBar = false;
    private Activity activity;
    private RelativeLayout rl;
    private WebView wv;
    /**
     * Receives an empty message with what 0 whenever the panel should close. If it is null, close
     * requests do nothing and callDismiss returns false.
     */
    private Handler dismissHandler;
    /**
     * Host of the initial URL. It is null when the URL is null or has no host, and onPageStarted
     * compares each new page's host against it.
     */
    private String startHost;
    /**
     * Marked volatile because onPageStarted writes it on the UI thread, while the JavaScript
     * bridge methods that read it run on the WebView's bridge thread.
     */
    private volatile boolean onStartHost = true; // the page showing comes from the host the view was opened on

    public InAppWebView(Activity a, String url, Handler dismissHandler, boolean useAppBar, String title, boolean showBack, boolean showDone, String doneText) {
        activity = a;
        rl = (RelativeLayout) a.getLayoutInflater().inflate(R.layout.web_rl, null);
        this.dismissHandler = dismissHandler;
        this.useAppBar = useAppBar;

        RelativeLayout toolbarRl = (RelativeLayout) rl.findViewById(R.id.toolbar_rl);
        if (useAppBar) {
            toolbarRl.setVisibility(View.VISIBLE);
            TextView toolbarTv = (TextView) rl.findViewById(R.id.toolbar_tv);
            if (title != null)
                toolbarTv.setText(title);

            FrameLayout backFl = (FrameLayout) rl.findViewById(R.id.back_fl);
            if (showBack) {
                backFl.setVisibility(View.VISIBLE);
                backFl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Back first walks the WebView history, and closes the panel only when no
                        // earlier page remains.
                        if (!navigateBack())
                            callDismiss();
                    }
                });
            } else
                backFl.setVisibility(View.GONE);

            Button doneB = (Button) rl.findViewById(R.id.done_b);
            if (showDone) {
                doneB.setVisibility(View.VISIBLE);
                doneB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callDismiss();
                    }
                });
                // A null or empty doneText keeps the button's label from the layout.
                if (doneText != null && !doneText.isEmpty())
                    doneB.setText(doneText);
            } else
                doneB.setVisibility(View.GONE);
        }
        else
            toolbarRl.setVisibility(View.GONE);

        final RelativeLayout pbrl = (RelativeLayout) rl.findViewById(R.id.progress_wheel_rl);

        // The progress wheel stays up until a page finishes, and onPageStarted shows it again for
        // each later navigation.
        pbrl.setVisibility(View.VISIBLE);

        wv = (WebView) rl.findViewById(R.id.wv);
		// Clearing the cache here and using LOAD_NO_CACHE below makes every load go to the
		// network.
		wv.clearCache(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        // Sets whether the WebView whether to enable access to file data
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // A text zoom of 100 keeps page text at its own size whatever the system font scale is.
        wv.getSettings().setTextZoom(100);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        startHost = url != null ? Uri.parse(url).getHost() : null;
        HttpConn.loadUrlWithHeaders(a, wv, url);

        // Exposes this object to page scripts as window.appInterface, and only the methods
        // annotated with JavascriptInterface can be called from the page.
        wv.addJavascriptInterface(this, "appInterface");

        // The WebView stays hidden until the first onPageFinished shows it, so the progress wheel
        // appears instead of a blank page.
        wv.setVisibility(View.GONE);

        class InAppWVC extends WebViewClient {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "in app webview onPageFinished: " + url);
                pbrl.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                // After every page finishes, runs a script that passes document.title back into
                // getDocumentTitle, which updates the toolbar.
                view.loadUrl("javascript:appInterface.getDocumentTitle(document.title);");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(TAG, "in app webview onPageStarted: " + url);
                // Recomputed on each page start. TextUtils.equals treats two nulls as equal, so a
                // hostless URL counts as on-host when startHost is also null.
                onStartHost = TextUtils.equals(Uri.parse(url).getHost(), startHost);
                pbrl.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // With no activity, returning true cancels every navigation.
                if (activity == null)
                    return true;

                String url = request.getUrl().toString();
                Log.i(TAG, "in app webview shouldOverrideUrlLoading: " + url);

                // Intent-style URLs that RecordViewClient accepts consume the navigation here.
                if (RecordViewClient.checkIntentUrl(view, url)) {
                    return true;
                }

                Bundle bundle = new Bundle();
                // hitTest fills the bundle. A result of 1 with a MAILTO address opens email, and
                // one with a PHONE number opens the dialer. A result of 1 with neither key falls
                // through to the checks below.
                int hittest = RecordViewClient.hitTest (activity, view, url, bundle, false, false);
                if (hittest == 1) {
                    String addr = bundle.getString(RecordView.BundleKey.MAILTO.name());
                    if (addr != null) {
                        UBActivity.emailLaunch (addr, activity);
                        return true;
                    } else {
                        String num = bundle.getString(RecordView.BundleKey.PHONE.name());
                        if (num != null) {
                            UBActivity.phoneLaunch (num, activity);
                            return true;
                        }
                    }
                }

                final MedlineCategory category = new MedlineCategory(activity);
                if (category.getMedlineEnabled()) {
                    if (url.startsWith("viewdb://medline")) {
                        // The callback runs after handleViewdbMedlineLink has filled the bundle.
                        // It parses MEDLINE_LINK into a Citation and opens it, and a
                        // ParseException only prints the trace. The navigation itself returns true
                        // at once, before the callback.
                        MedlCitationFrag.handleViewdbMedlineLink(activity, url, category, bundle, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // params have been set, launch medline
                                String lnk = bundle.getString(RecordView.BundleKey.MEDLINE_LINK.name());
                                if (lnk != null) {
                                    try {
                                        Citation cit = new Citation(lnk);
                                        UBActivity.openMedlineActivity(activity, category, cit);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                return false;
                            }
                        }));
                        return true;
                    }
                }

                // A non-null intent from handleCustomUri starts with request code 0. If
                // "exitwebview=true" appears anywhere in the URL, the host activity is also
                // finished.
                Intent intent = NotifActivity.handleCustomUri(url, activity.getApplicationContext(), null, -1);
                if (intent != null) {
                    activity.startActivityForResult(intent, 0);
                    if (url.contains("exitwebview=true"))
                        activity.finish();
                    return true;
                }
                else if (UBUrl.launchIfPDF(activity, url, false))
                    return true;

                // Links that reach this point are reported to linkHandler. Default handling then
                // returns false, so the WebView loads them itself.
                if (linkHandler != null) {
                    Message m = new Message();
                    m.obj = url;
                    linkHandler.sendMessage(m);
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Called for every resource request on a background thread. The message posted
                // below is handled on linkHandler's own looper.
                String headers = getRequestHeaders(request);
                Log.i(TAG, "in app webview shouldInterceptRequest: " + headers);

                // The match runs on the flattened string, so it also fires when X-Requested-With
                // appears inside a header value.
                if (linkHandler != null && headers.contains("X-Requested-With")) {
                    Message m = new Message();
                    m.obj = headers;
                    linkHandler.sendMessage(m);
                }
                return super.shouldInterceptRequest(view, request);
            }
        }
        // Give application the ability to specify a view client stream, error etc, urls open in app
        wv.setWebViewClient(new InAppWVC());

        class InAppWebChromeClient extends WebChromeClient
        {
            /**
             * Fullscreen video state: the view currently shown over the decor view, its callback,
             * and the UI visibility and orientation saved for restoring later.
             */
            private View customView;
            private WebChromeClient.CustomViewCallback customViewCallback;
            private int originalSystemUiVisibility;
            private int originalOrientation;

            @Override
            public Bitmap getDefaultVideoPoster()
            {
                // A poster bitmap is returned only while a fullscreen view is showing; otherwise
                // null lets the WebView use its default.
                if (customView == null)
                    return null;

                return BitmapFactory.decodeResource(activity.getResources(), 2130837573);
            }

            /**
             * Removes the fullscreen view, restores the saved visibility and orientation, then
             * tells the WebView the view is gone and drops the callback.
             */
            @Override
            public void onHideCustomView()
            {
                ((FrameLayout)activity.getWindow().getDecorView()).removeView(this.customView);
                this.customView = null;
                activity.getWindow().getDecorView().setSystemUiVisibility(this.originalSystemUiVisibility);
                activity.setRequestedOrientation(this.originalOrientation);
                this.customViewCallback.onCustomViewHidden();
                this.customViewCallback = null;
            }

            @Override
            public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback)
            {
                // A second show request while one is already showing hides the current view and
                // ignores the new one.
                if (this.customView != null)
                {
                    onHideCustomView();
                    return;
                }
                this.customView = paramView;
                // Saved before any change so onHideCustomView can put them back.
                this.originalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                this.originalOrientation = activity.getRequestedOrientation();
                this.customViewCallback = paramCustomViewCallback;
                ((FrameLayout)activity.getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(-1, -1));
                // Applies a fixed set of system UI visibility flags while fullscreen; hiding
                // restores the value saved above.
                activity.getWindow().getDecorView().setSystemUiVisibility(3846);
            }
        }

        wv.setWebChromeClient(new InAppWebChromeClient());

        wv.requestFocus(View.FOCUS_DOWN);
        // On each press or release the WebView takes focus back if it lost it. Returning false
        // leaves the touch to the WebView's own handling.
        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    // void accountSetupSkipped ()
    @JavascriptInterface
    public void accountSetupSkipped() {
        Log.i(TAG, "accountSetupSkipped");
        // Closing only sends a message, so the actual dismissal happens on the dismiss handler's
        // thread and not on the bridge thread.
        callDismiss();
    }

    // void accountUpdateSkipped ()
    @JavascriptInterface
    public void accountUpdateSkipped() {
        Log.i(TAG, "accountUpdateSkipped");
        callDismiss();
    }

	// void signOut ()
    @JavascriptInterface
    public void signOut() {
        Log.i(TAG, "signOut");
        // Ignored unless the current page came from the starting host.
        if (onStartHost)
            signOutAndRestart();
    }

    // void signOut (String json)
    @JavascriptInterface
    public void signOut(String json) {
        Log.i(TAG, "signOut, json: " + json);
        // The json argument is only logged, and the guard is the same as in the no-argument form.
        if (onStartHost)
            signOutAndRestart();
    }

    // void browserAction (String action)
    @JavascriptInterface
    public void browserAction(String action) {
        Log.i(TAG, "browserAction, command: " + action);
        // "back" is posted to the WebView's UI thread and calls goBack without checking history.
        // Any other action, including null, closes the panel.
        if (action != null && action.equals("back"))
            wv.post(new Runnable() {
                public void run() {
                    goBack();
                }
            });
        else
            callDismiss();
    }

    // void browserAction ()
    @JavascriptInterface
    public void browserAction() {
        Log.i(TAG, "browserAction");
        callDismiss();
    }

    // void logStatsEvent (String json)
    @JavascriptInterface
    public void logStatsEvent(String json) {
        Log.i(TAG, "logStatsEvent: " + json);
        // The analytics screen name is the host activity's simple class name.
        if (activity != null)
            logStatsFBEvent(activity, UBAndroid.AnalyticsView.in_app_webview, activity.getClass().getSimpleName(), json);
    }

    @JavascriptInterface
    public void getDocumentTitle(final String title) {
        Log.i(TAG, "getDocumentTitle: " + title);
        // Without the app bar the title is ignored. setText is posted because this runs on the
        // bridge thread, not the UI thread.
        if (useAppBar) {
            final TextView toolbarTv = (TextView) rl.findViewById(R.id.toolbar_tv);
            if (title != null)
                toolbarTv.post(new Runnable() {
                    public void run() {
                        toolbarTv.setText(title);
                    }
                });
        }
    }

    /**
     * optString returns "" for a missing name, so the branch depends on params.
     * {"name":"open","params":{"id":1}} logs a custom event "open", {"name":"open"} logs the raw
     * JSON under "json", and invalid JSON only logs an error.
     */
    public static void logStatsFBEvent(Activity a, UBAndroid.AnalyticsView av, String screenName, String json) {
        UBAndroid ubApp = (UBAndroid) a.getApplication();
        try {
            JSONObject json1 = new JSONObject(json);
            String name = json1.optString("name");
            JSONObject params = json1.optJSONObject("params");
            if (name != null && params != null)
                ubApp.logFirebaseAnalyticsCustomEvent(av.name(), name, params.toString(), screenName, "");
            else
                ubApp.logFirebaseAnalyticsEvent(av, "json", json, screenName, "");
        }
        catch (JSONException e) {
            Log.e(TAG, "OnBoardingWebView.logStatsEvent, e: " + e.toString());
        }
    }

    private void signOutAndRestart() {
        // clear content and restart
        UBActivity.deleteContentAndRestart (null, activity, false, true);
    }

    /**
     * Returns whether a dismiss handler existed to notify.
     */
    private boolean callDismiss() {
        if (dismissHandler != null) {
            dismissHandler.sendEmptyMessage(0);
            return true;
        } else
            return false;
    }

    public RelativeLayout getView() {
        return rl;
    }

    public WebView getWebView() {
        // Looks the WebView up again in the layout; it is the same view held in wv.
        return (WebView) rl.findViewById(R.id.wv);
    }

    public void setLinkHandler(Handler handler) {
        linkHandler = handler;
    }

    public static String getRequestHeaders(WebResourceRequest request) {
        Map<String,String> headers = request.getRequestHeaders();
        String headerStr = "";
        for (String key : (Set<String>) headers.keySet())
            headerStr += "[" + key + "=" + headers.get(key) + "]" ;
        return headerStr;
    }

    /**
     * Returns true only if the WebView moved back one history entry. The toolbar back button
     * closes the panel on false.
     */
    public boolean navigateBack() {
        if (canGoBack()) {
            goBack();
            return true;
        }
        else
            return false;
    }

    private boolean canGoBack() {
        return (wv != null && wv.canGoBack());
    }

    private void goBack() {
        wv.goBack();
    }

    /**
     * Required because the class implements the JavascriptInterface annotation type.
     */
    @Override
    public Class<? extends Annotation> annotationType() {
        return null;
    }
}
