package com.quanetix.android.sync;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.FunctionCallInterceptor;
import com.quanetix.android.view.RecordView;

/**
 * Sign-in page whose login-related pages are hidden while their form data and HTML are handed to
 * the FunctionCallInterceptor.
 */
public class SignInWebView extends AuthWebView {
    private FunctionCallInterceptor fci;

    public SignInWebView(Activity activity, String url,
                         final Handler dismissHandler, int rcd, String functionCallInterceptorInterfaceName, boolean addBackButton) {
        super(activity, url);
        fci = new FunctionCallInterceptor(dismissHandler, rcd, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A message from the interceptor carries a new URL string, and init reloads the
                // view with it.
                init(activity, (String)msg.obj);
                return false;
            }
        }));

        // The scripts in onPageFinished call window.DATAOUT, so they reach the interceptor only
        // when this name is "DATAOUT".
        wv.addJavascriptInterface(fci, functionCallInterceptorInterfaceName);

        ImageView backButton = (ImageView) rl.findViewById(R.id.back_button_iv);
        if (addBackButton) {
            backButton.setVisibility(View.VISIBLE);

            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissHandler.sendEmptyMessage(0);
                }

            });
        } else {
            backButton.setVisibility(View.GONE);
        }

        Log.i("Ub_SignInWV", "SignInWebView calling init, url: " + url);
        // Loading happens after the interface is added, so the first page can already call it.
        init(activity, url);
    }

    private void init(Activity activity, String url) {
        HttpConn.loadUrlWithHeaders(activity, wv, url);
        // Taken from the URL of the current init call. With a null URL, no link is sent to an
        // outside app.
        final String trustedHost = url == null ? null : Uri.parse(url).getHost();

        // Configure the client to use when opening URLs
        class InAppWVC extends WebViewClient {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            public void onPageFinished(WebView view, String url) {
                Log.i("Ub_SignInWV", "SignInWebView onPageFinished, url: " + url);

                String domain = UBActivity.getMainServletName();
                if (url.endsWith("jop") || url.contains("login-api") || url.contains(domain + "/account-update")
                        || url.contains(domain + "/account-signin-api") || url.contains(domain + "/account-create-api")
                        || url.contains(domain + "/account-ticket-api")) {
                    // A second consecutive finish of the same URL only shows the view and resets
                    // prevUrl. The scripts therefore run once per pair: A, A, A runs them, shows
                    // the view, then runs them again.
                    if (url.equals(prevUrl)) {
                        prevUrl = null;
                        view.setVisibility(View.VISIBLE);
                        return;
                    }
                    prevUrl = url;

                    //Set the login action url
                    fci.setActionUrl(url);

                    //call login api and then call html api
                    String javascript = "window.DATAOUT.processFormData(decodeURIComponent($(\"form\").serialize()));";
                    view.loadUrl("javascript:" + javascript);

                    javascript = "window.DATAOUT.processHTML(document.getElementsByTagName('html')[0].innerHTML);";
                    view.loadUrl("javascript:" + javascript);
                    // The page stays hidden while the interceptor processes it.
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }

            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Log.i("Ub_SignInWV", "SignInWebView shouldOverrideUrlLoading, url: " + url);

                if (RecordViewClient.checkIntentUrl(view, url))
                    return true;

                Bundle emailbundle = new Bundle();
                int hit = RecordViewClient.hitTest(activity, view, url,
                        emailbundle, false, false);
                // Only a hit that yields a mailto or phone value is handled here. Otherwise
                // routing falls through to the host check.
                if (hit == 1) {
                    String mailto = emailbundle.getString(RecordView.BundleKey.MAILTO
                            .name());
                    if (mailto != null) {
                        UBActivity.emailLaunch(mailto, activity);
                        return true;
                    }
                    String phone = emailbundle.getString(RecordView.BundleKey.PHONE
                            .name());
                    if (phone != null) {
                        UBActivity.phoneLaunch(phone, activity);
                        return true;
                    }
                }

                // Links followed to other hosts open outside the sign-in view
                String host = request.getUrl().getHost();
                // Only user-initiated navigation to a different host (compared without case)
                // leaves for another app. Redirects stay in the view.
                if (request.hasGesture() && host != null && trustedHost != null
                        && !host.equalsIgnoreCase(trustedHost)) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

        }

        wv.setWebViewClient(new InAppWVC());
        wv.requestFocus(View.FOCUS_DOWN);
        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // Gives the WebView focus on touch. Returning false still lets it handle
                        // the event itself.
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }
}
