/*
 * Sets up a given WebView to show a page and routes its link events into the app. The constructor
 * makes the view transparent with JavaScript and DOM storage on, builds a map from
 * RecordViewClient callback types to handlers, and installs a RecordViewClient subclass that
 * receives that map. Record links open IndexAndRecActivity, web links go to UBUrl.webLaunch, image
 * links open ImageActivity, and, when a progress layout is given, the end of loading hides it.
 * Load errors swap the WebView for the no-data text. getLanguage separately turns the country_code
 * string resource into a language tag.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.ImageActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.UBUrl;

import java.util.HashMap;

public class AppInfoView {


    public AppInfoView(final UBActivity activity, final WebView wv, final TextView noDataTV, final RelativeLayout progRL, String tophitURL) {
        wv.setBackgroundColor(Color.argb(0, 0, 0, 0));//make transparent
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 17) {//next call needs API 17
            wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        wv.setVerticalScrollBarEnabled(false);
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        HashMap<RecordViewClient.CallbackType, Handler> callbacks = new HashMap<>();
        // Each Handler is bound to the looper of the thread running this constructor, so these
        // callbacks run on that thread. Returning false lets the Handler's own handleMessage run
        // as well.
        callbacks.put(RecordViewClient.CallbackType.new_rec, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A null record is ignored; an IndexRecord is marked as a transmissions record
                // before it is passed on in the intent.
                Record record = (Record) msg.obj;
                if (record != null) {
                    if (record instanceof IndexRecord) {
                        ((IndexRecord) record).setIsTransmissionsRec(true);
                    }
                    Intent intent = new Intent(activity, IndexAndRecActivity.class);
                    intent.putExtra(UBActivity.IntentExtraField.record.name(), record);
                    activity.startActivityForResult(intent, 0);
                }
                return false;
            }
        })
        );
        callbacks.put(RecordViewClient.CallbackType.navigation, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Bundle data = msg.getData();
                String webLink = data.getString(RecordView.BundleKey.WEB_LINK.name());
                String internalWebLink = data.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
                // When both links are present, the external webLink wins. Web and image handling
                // are independent, so one message can do both.
                if (webLink != null || internalWebLink != null) {
                    UBUrl.webLaunch(webLink == null? internalWebLink : webLink, activity, null);
                }
                String[] imageLinkInfo = data.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
                if (imageLinkInfo != null) {//we have image info
                    Intent intent = new Intent();
                    intent.setClass(activity, ImageActivity.class);
                    intent.putExtra(UBActivity.IntentExtraField.image_link_info.name(), imageLinkInfo);
                    activity.startActivity(intent);
                }
                return false;
            }
        })
        );
        // Without a progress layout, no loading_finished handler is registered.
        if (progRL != null) {
            callbacks.put(RecordViewClient.CallbackType.loading_finished, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    progRL.setVisibility(View.GONE);
                    return false;
                }
            })
            );
        }

        Log.i("jjj", "AppInfoView: " + tophitURL);
        WebViewClient wvc = new RecordViewClient(activity, callbacks) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // app: URLs are checked first. If the IndexRecord built from the URL has no
                // category, a toast is shown and true is returned so the WebView loads nothing;
                // otherwise the parent client decides.
                if (url.startsWith("app:")) {
                    IndexRecord irec = new IndexRecord(new RecordUrl(url), null);
                    if (irec.getCategory(activity) == null) {
                        String message = "The content channel for this topic could not be found.";
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                wv.setVisibility(View.GONE);
                noDataTV.setVisibility(View.VISIBLE);
            }
        };
        wv.setWebViewClient(wvc);
        // Visibility is reset before loading, so a view that showed the no-data text earlier
        // starts out visible again.
        wv.setVisibility(View.VISIBLE);
        noDataTV.setVisibility(View.GONE);
        wv.loadUrl(tophitURL);

    }

    /**
     * Returns a language tag for the country_code resource: "uk" becomes "en-GB", "zh" becomes
     * "zh-Hans", and "fr" or any other value is returned unchanged.
     */
    public static String getLanguage(Context context) {
        String language = context.getString(R.string.country_code);
        if (language.equals("uk")) {
            language = "en-GB";
        } else if(language.equals("fr")) {
            language = "fr";
        } else if(language.equals("zh")) {
            language = "zh-Hans";
        }
        return language;
    }

}
