/*
 * Wraps a WebView inflated from a layout, loads a URL in it and sends link and buy events from
 * RecordViewClient to one navigation Handler. The handler loads web links when a connection exists
 * and launches Google Play for buy actions. It shows an error dialog for known store failures, and
 * closing that dialog finishes the activity. canGoBack and goBack pass back-navigation through to
 * the WebView.
 */
package com.quanetix.android.dif;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.view.RecordView;

import java.util.HashMap;

public class PreviewWebView {

	private HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<RecordViewClient.CallbackType, Handler>();
	private RelativeLayout rl;
	private UBActivity activity;
	private WebView wv;
	
	public boolean canGoBack() {
		
		return wv.canGoBack();
	}
	
	public void goBack() {
		
		wv.goBack();
	}
	
	public RelativeLayout getView() {
		
		return rl;
	}
	
	public PreviewWebView(UBActivity activity, String url) {

		this.activity = activity;

		rl = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.catalog_rl, null);

		// navigation handler
		handlers.put(RecordViewClient.CallbackType.navigation, navigationHandler);

		wv = (WebView)rl.findViewById(R.id.wv);

		wv.loadUrl(url);
		
		wv.getSettings().setJavaScriptEnabled(true);
		
		wv.getSettings().setDomStorageEnabled(true);
		// RecordViewClient receives the handler map, so the navigation callback is the only one
		// registered.
		wv.setWebViewClient(new RecordViewClient(activity, handlers));
	}
	
	private Handler navigationHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			Bundle bundle = msg.getData();
			String webLink = bundle.getString(RecordView.BundleKey.WEB_LINK.name());
			String internalWebLink = bundle.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
			if (webLink != null || internalWebLink != null) {
				// A connection type of -1 shows the no-connection dialog instead of loading either
				// link.
				if (UBActivity.getConnectionType(activity) == -1) {

					activity.showDialog(UBActivity.DialogType.no_connection.ordinal());

				} else {

					// If both links are present, both are loaded in turn, so the internal link is
					// the one left showing.
					if (webLink != null)
						wv.loadUrl(webLink);

					if (internalWebLink != null) {
						
						wv.loadUrl(internalWebLink);
					}
				}
			}

			// Handled apart from the links, so a message can carry a link and a buy action
			// together.
			InAppAction buyAction = bundle.getParcelable(RecordView.BundleKey.BUY_ACTION.name());

			if (buyAction != null) {

				Log.i("jjj", "iaa prod id: " + buyAction.getProductId());
				String gType = Billing.getGoogleTypeFromCache(buyAction.getProductId());
				// An empty string from the cache leaves the action's Google type unchanged.
				if (!gType.equals("")) {

					buyAction.setGoogleType(gType);
				}

				Billing.launchGooglePlay(activity, buyAction, new Handler(new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {

						int resultCode = msg.arg1;

						Log.i("UB_BILLING", "resultCode = " + resultCode);

						String errorMsg = null;

						// Only result codes 1, 2 and 3 build an error message; any other code
						// shows no dialog.
						if (resultCode == 1) {

							errorMsg = activity.getString(R.string.store_launch_fail) + " " + activity.getString(R.string.store_launch_fail_reason_1);

						} else if (resultCode == 2) {

							errorMsg = activity.getString(R.string.store_launch_fail) + " " + activity.getString(R.string.store_launch_fail_reason_2);

						} else if (resultCode == 3) {

							errorMsg = activity.getString(R.string.store_launch_fail) + " " + activity.getString(R.string.store_launch_fail_reason_3);
						}

						if (errorMsg != null) {

							Handler errorDialogHandler = new Handler(new Handler.Callback() {

								@Override
								public boolean handleMessage(Message msg) {

									// Closing the error dialog ends the hosting activity.
									activity.finish();

									return false;
								}
							});

							UBActivity.showMessageDialog(activity, errorMsg, errorDialogHandler);
						}

						return false;
					}
				}));
			}

			return false;
		}
	});

}
