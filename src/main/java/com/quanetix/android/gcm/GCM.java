package com.quanetix.android.gcm;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.quanetix.android.GCMIntentService;
import com.quanetix.android.UBActivity;
import com.quanetix.android.fcm.MyFirebaseMessagingService;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.PropsLoader;

import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * The old GCM client's side of the app's server (gcmnotificationregistration): registers and unregisters this
 * device's GCM registration id.
 * Its live twin is fcm/MyFirebaseMessagingService.
 */
public class GCM {
	private static final String TAG = "GCM";
	private static final String GCM_SERVLET_NAME = "gcmnotificationregistration";

	/** the handler told of push actions (msg.what = action ordinal, msg.obj = action); no screen of this app sets one */
	private static Handler registeredHandler = null;

	/** called on the GCM service's worker thread */
	public static void registerWithServer(Context context, String regId) {
		// The result is recorded with GCMRegistrar, so its on-server flag matches what the server
		// call returned.
		boolean registered = MyFirebaseMessagingService.registerWithServerOld(context, regId);
		GCMRegistrar.setRegisteredOnServer(context, registered);
	}

	/** called on the GCM service's worker thread */
	public static void unregisterWithServer(Context context, String regId) {
		Log.i(TAG, "unregistering device (regId = " + regId + ")");
		PropsLoader pl = PropsLoader.getProperties(context);
		String ck = pl.getCustomerKey();
		String devID = UBActivity.getDeviceID(context);
		String url = pl.getBaseUrl(context) + UBActivity.getMainServletName() + "/" + GCM_SERVLET_NAME;

		ArrayList<String> vars = new ArrayList<String>();
		ArrayList<String> vals = new ArrayList<String>();
		HttpConn.addNV(vars, vals, "subcmd", "unregister");
		HttpConn.addNV(vars, vals, "ck", ck);
		HttpConn.addNV(vars, vals, "appID", context.getPackageName());
		HttpConn.addNV(vars, vals, "devID", devID);
		HttpConn.addNV(vars, vals, "registrationID", regId);
		// An unknown host is only logged; the flag below is cleared even then.
		try {
			HttpConn.httpPost(url, vars, vals, true, ck, devID, UBActivity.getPlatform(context),
					PropsLoader.getCreatorId(context), UBActivity.getPartnerId(context));
		} catch (UnknownHostException e) {
			Log.e(TAG, "unregister: " + e.toString());
		}
		// Always cleared, whatever the server call did.
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	public static void sendMessageThroughRegisteredHandler(GCMIntentService.NotificationAction action) {
		// Read once into a local, so the null check and the send use the same handler even if the
		// field changes in between.
		Handler h = registeredHandler;
		if (h != null) {
			Message msg = h.obtainMessage(action.ordinal(), action);
			h.sendMessage(msg);
		}
	}
}
