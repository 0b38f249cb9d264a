package com.quanetix.android.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.SyncActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.sync.HttpConn;

import java.util.HashMap;

// the purchase catalog page shown by CentralsSignIn; its buy links (iap://, relatedproduct...) start the Google Play purchase
public class CatalogWebView {
    public static final String TAG = "ub-bil";

    private HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<RecordViewClient.CallbackType, Handler>();
    private SyncActivity activity;
    private RelativeLayout rl;
    private WebView wv;
    private Handler postBillingHandler;
    private Handler backOutHandler;

    // postBillingHandler: called once a purchase has been processed; backOutHandler: leaves the catalog
    public CatalogWebView(SyncActivity activity, String url, Handler postBillingHandler, Handler backOutHandler) {
        this.activity = activity;
        this.postBillingHandler = postBillingHandler;
        this.backOutHandler = backOutHandler;

        rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.catalog_rl, null);

        // The field initializers have already run when the constructor body starts, so
        // navigationHandler is not null here.
        handlers.put(RecordViewClient.CallbackType.navigation, navigationHandler);

        wv = (WebView) rl.findViewById(R.id.wv);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        // The page reaches this object as window.appInterface, and it can only call the
        // @JavascriptInterface methods. There are two browserAction overloads, so the page may
        // call it with or without an argument.
        wv.addJavascriptInterface(this, "appInterface");
        wv.setWebViewClient(new RecordViewClient(activity, handlers));

        Log.i(TAG, "CatalogWebView url: " + url);
        HttpConn.loadUrlWithHeaders(activity, wv, url);
    }

    public boolean canGoBack() {
        return wv.canGoBack();
    }

    public void goBack() {
        wv.goBack();
    }

    public RelativeLayout getView() {
        return rl;
    }

    // the page's own back / close button
    @JavascriptInterface
    public void browserAction(String action) {
        // Called from JavaScript on a WebView thread. backOut only sends a message, so the
        // handler's work runs on its own thread.
        Log.i(TAG, "CatalogWebView browserAction: " + action);
        backOut();
    }

    @JavascriptInterface
    public void browserAction() {
        Log.i(TAG, "CatalogWebView browserAction");
        backOut();
    }

    private void backOut() {
        if (backOutHandler != null)
            backOutHandler.sendEmptyMessage(0);
    }

    private Handler navigationHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            // links to other pages stay in the catalog
            String webLink = bundle.getString(RecordView.BundleKey.WEB_LINK.name());
            String internalWebLink = bundle.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
            // If both links are set, the second load replaces the first.
            if (webLink != null)
                HttpConn.loadUrlWithHeaders(activity, wv, webLink);
            if (internalWebLink != null)
                HttpConn.loadUrlWithHeaders(activity, wv, internalWebLink);

            InAppAction buyAction = bundle.getParcelable(RecordView.BundleKey.BUY_ACTION.name());
            if (buyAction != null) {
                // the product id may come from the buy link: take its store type from the in-app store list
                String invType = Billing.getGoogleTypeFromCache(buyAction.getProductId());
                // An empty result means the product is not in the cache; the buy action then keeps
                // the type it came with.
                if (!invType.equals(""))
                    buyAction.setGoogleType(InAppAction.getInvTypeFromUBType(invType));

                Log.i(TAG, "CatalogWebView buy: " + buyAction.toString());
                Billing.getInstance().launchGooglePlay(activity, buyAction, billingResultHandler, postBillingHandler, backOutHandler);
            }
            return false;
        }
    });

    // the result of starting the Play purchase flow
    private Handler billingResultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int resultCode = msg.arg1;
            Log.i(TAG, "CatalogWebView launchGooglePlay resultCode: " + resultCode);

            String errorMsg = null;
            // Only these three result codes show a dialog; any other code, success included, is
            // silent. Closing the dialog goes through backOutHandler and leaves the catalog.
            if (resultCode == Billing.BILLING_RESPONSE_RESULT_USER_CANCELED)
                errorMsg = activity.getString(R.string.store_launch_fail) + " " + activity.getString(R.string.store_launch_fail_reason_1);
            else if (resultCode == Billing.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE)
                errorMsg = activity.getString(R.string.store_launch_fail) + " " + activity.getString(R.string.store_launch_fail_reason_2);
            else if (resultCode == Billing.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE)
                errorMsg = activity.getString(R.string.store_launch_fail) + " " + activity.getString(R.string.store_launch_fail_reason_3);

            if (errorMsg != null)
                UBActivity.showMessageDialog(activity, errorMsg, backOutHandler, null);
            return false;
        }
    });
}
