/*
 * Receives Firebase Cloud Messaging messages, turns their "action" data field into a
 * NotificationAction, runs the matching side effect and posts a user notification. It also
 * registers the device's FCM token with the app server. Registration starts from the public
 * sendRegistrationToServer(Context). That method gathers device and customer values and asks
 * Firebase for the token asynchronously. The completion callback then starts a new thread that
 * runs the synchronized overload doing the HTTP post. registerWithServerOld and its helpers post
 * the same fields through their own HttpURLConnection, with a bounded retry loop.
 */
package com.quanetix.android.fcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.PropsLoader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	
	public static final String TAG = "ub-fcm";
	/**
	 * Constant names must match the "action" data value exactly, because getNotificationAction
	 * uses valueOf; any other value, or a missing one, becomes NONE.
	 */
	public static enum NotificationAction {NONE, SYNC, SYNC_FAVS, ACCOUNT_INFO_CHANGED, FORU, LAUNCH, SILENT_BADGE, CUSTOM_URI};
	/**
	 * Holds the action of the last message this instance handled; handleMessage reassigns it on
	 * every call.
	 */
	public NotificationAction action = NotificationAction.NONE;
	
	/**
	 * Used when a message carries neither "msg" nor "message", so the text is never null.
	 */
	private static final String DEFAULT_NOTIFICATION_MESSAGE = "An update is available";

	/**
	 * Last path segment of the registration endpoint, placed after the main servlet name.
	 */
	protected static final String GCM_SERVLET_NAME = "gcmnotificationregistration";
	

	
	/**
	 * Reads every registration field on the caller's thread, then starts the asynchronous token
	 * fetch and returns before anything is sent.
	 */
	public static void sendRegistrationToServer(final Context context) {
		final PropsLoader pl = PropsLoader.getProperties(context);
		sendRegistrationToServer(pl.getCustomerKey(), context.getPackageName(), UBActivity.getDeviceID(context), UBActivity.getPlatform(context), PropsLoader.getCreatorId(context), UBActivity.getPartnerId(context), pl.getBaseUrl(context));
		
	}
	
	/**
	 * On task failure only a warning is logged and no registration is attempted.
	 */
	private static void sendRegistrationToServer (final String ck,final String appID, final String devID, final String platform, final String creatorID, final String partnerID, final String baseUrl) {
		FirebaseMessaging.getInstance().getToken()
			.addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {
					if (!task.isSuccessful()) {
						Log.w(TAG, "Fetching FCM registration token failed", task.getException());
						return;
					}
					
					// Get the token
					final String token = task.getResult();
					Log.i(TAG, "Firebase Messaging got token; " + token);
					// register off the callback thread
					final Runnable r = new Runnable() {
						public void run() {
							// Passing token between devID and platform selects the eight-String
							// synchronized overload.
							sendRegistrationToServer(ck,appID,devID,token,platform,creatorID,partnerID,baseUrl);
						}
					};
					new Thread(r).start();
				}
			});
	}
	
	//when using firebase messaging, this is the equivalent of onRegistered
	@Override
	public void onNewToken(String token) {
		// Only logs the token; the server receives a token only through sendRegistrationToServer.
		Log.d(TAG, "Refreshed token: " + token);
	}
	
	/**
	 * Synchronized on the class, so concurrent registration threads post one at a time. The URL is
	 * plain concatenation: base "B" and servlet "S" give "BS/gcmnotificationregistration", so
	 * baseUrl must already end with its separator.
	 */
	private static synchronized void sendRegistrationToServer (String ck, String appID, String devID, String token, String platform, String creatorID, String partnerID, String baseUrl) {
		final String url = baseUrl + UBActivity.getMainServletName() + "/" + GCM_SERVLET_NAME;
				
		// vars and vals are parallel lists: each name in vars pairs with the value at the same
		// index in vals, so both must be extended in the same order.
		final ArrayList<String> vars = new ArrayList<String>();
		vars.add("subcmd");
		vars.add("ck");
		vars.add("appID");
		vars.add("devID");
		vars.add("registrationID");
		
		final ArrayList<String> vals = new ArrayList<String>();
		vals.add("register");
		vals.add(ck);
		vals.add(appID);
		vals.add(devID);
		vals.add(token);
		
		
		Log.i(TAG, "registering device (token = " + token + ")");
		Log.i(TAG, " ck: " + ck);
		Log.i(TAG, " devID: " + devID);
		Log.i(TAG, " registrationID: " + token);
		
		try {
			// If the host cannot be resolved, the trace is printed and execution still reaches the
			// final log line.
			HttpConn.httpPost(url, vars, vals, true, ck, devID, platform, creatorID, partnerID);
		} catch (final UnknownHostException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "server registered");
	}
	
	// [START receive_message]
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		final String from = remoteMessage.getFrom();
		
		// The text is read here only for logging; handleMessage reads the data again and applies
		// the fallbacks.
		final Map data = remoteMessage.getData();
		final String msg =(String) data.get("msg");
		
		Log.i(TAG, "From: " + from);
		Log.i(TAG, "Data: " + data);
		Log.i(TAG, "Text Message: " + msg);

		handleMessage(remoteMessage);
	}
	// [END receive_message]
	
	private void handleMessage(RemoteMessage remoteMessage) {
		final Map<String,String> data = remoteMessage.getData();
		
		// Fallback order is "msg", then "message", then the default.
		String msg = data.get("msg");
		if (msg == null) {
			msg = data.get("message");
			if (msg == null) 
				msg = DEFAULT_NOTIFICATION_MESSAGE;
		}
		
		//note: A function returning an Android context with application scope that can be kept in static members.
		final Context context = this.getApplicationContext();
		
		final RemoteMessage.Notification notification = remoteMessage.getNotification();
		Log.i("TTT", "message notif: " + notification);
		
		// A missing or unknown "action" yields NONE.
		action = getNotificationAction(remoteMessage.getData().get("action"));
		
		Log.i("TTT", "getting action: " + action);
		
		try {
			if (notification != null) {
				Log.i("TTT", "ub-fcm notif string: " + notification.toString());
			}
		} catch (final java.security.InvalidParameterException ipe) {
			Log.e(TAG, ipe.getMessage());
		}
		
		final String key = NotificationAction.ACCOUNT_INFO_CHANGED.name();
		// A text prefix overrides the action field. For example, "ACCOUNT_INFO_CHANGEDPlan
		// updated" becomes "Plan updated" with ACCOUNT_INFO_CHANGED. A text of exactly
		// "ACCOUNT_INFO_CHANGED" becomes empty, so no notification is shown.
		if (msg.startsWith(key)) {
			msg = msg.substring(key.length());
			action = NotificationAction.ACCOUNT_INFO_CHANGED;
		}
		
		// Side effects run before the notification step; NONE and CUSTOM_URI fall through to the
		// final log.
		if (action == NotificationAction.SYNC_FAVS) {
			SyncFavorites.getSyncFavorites(context).sync(false, null);
		}
		else if (action == NotificationAction.ACCOUNT_INFO_CHANGED) {
			UBActivity.updateAccountInfo(context, null);
		}
		else if (action == NotificationAction.FORU || action == NotificationAction.LAUNCH || action == NotificationAction.SYNC) {
			// nothing to do for these actions
		}
		else if (action == NotificationAction.SILENT_BADGE) {
			UBActivity.initForu(null, context);
		} else {
			Log.i("TTT", "action did not match any condition");
		}
			
		// SILENT_BADGE never shows a notification; other actions show one only when the text is
		// non-empty.
		if (action != NotificationAction.SILENT_BADGE) {
			if (msg != null && msg.length() > 0) {
				// show the message to the user; custom URI notifications need a URI
				if (action != NotificationAction.CUSTOM_URI) {
					// The action travels as its enum name, for example "SYNC_FAVS" or "NONE".
					generateNotification(context, msg, action.name());
				} else {
					final String customUri = data.get("custom-uri");
					if (customUri != null && !customUri.isEmpty()) {
						generateNotification(context, msg, action.name(), customUri);
					}
				}
			}
		}
	}
	
	private void generateNotification(Context context, String message, String action) {
		// Both overloads pass the same constant 12, the same drawable and the app name as title.
		UBActivity.sendNotif(context, 12, R.drawable.unbound_swoosh, context.getString(R.string.app_name), message, action, true);
	}
	private void generateNotification(Context context, String message, String action, String customUri) {
		UBActivity.sendNotif(context, 12, R.drawable.unbound_swoosh, context.getString(R.string.app_name), message, action, customUri, true);
	}

	
	/**
	 * A function that converts string to enum
	 */
	private NotificationAction getNotificationAction(String s) {
		try {
			// valueOf is case-sensitive and throws on null or unknown names; every exception maps
			// to NONE. For example, "sync_favs" gives NONE and "SYNC_FAVS" gives SYNC_FAVS.
			return NotificationAction.valueOf(s);
		} catch (Exception e) {
			Log.e(TAG, "MyFirebaseMessagingService.getNotificationAction()-> " + e.getMessage());
			return NotificationAction.NONE;
		}
	}
	
	
	/**
	 * Builds the same five fields in a HashMap, so their order in the posted body is not fixed.
	 */
	private static Map<String, String> getParamsForServerOld(Context context, PropsLoader pl, String token, String subcmd) {
		final Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("subcmd",			subcmd);
		paramsMap.put("ck", 			pl.getCustomerKey());
		paramsMap.put("appID", 			context.getPackageName());
		paramsMap.put("devID", 			UBActivity.getDeviceID(context));
		paramsMap.put("registrationID", token);
		
		return paramsMap;
	}
	
	
	/**
	 * Posts on the calling thread and blocks it while sleeping. Trace: attempt 1 fails, it sleeps
	 * 2500 ms and backoff becomes 5000; attempt 2 fails and the loop breaks without sleeping, so
	 * it returns false. It returns true on the first post answered with 200.
	 */
	public static boolean registerWithServerOld(Context context, String regId) {
		Log.i(TAG, "registering device (regId = " + regId + ")");
		
		final int MAX_ATTEMPTS = 2;
		long backoff = 2500;
		
		final PropsLoader pl = PropsLoader.getProperties(context);
		final String url = pl.getBaseUrl(context) + UBActivity.getMainServletName() + "/" + GCM_SERVLET_NAME;
		
		final Map<String, String> params = getParamsForServerOld(context, pl, regId, "register");
		
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d(TAG, "Attempt #" + i + " to register");
			
			try {
				postOld(url, params);
				Log.d(TAG, "server registered");
				return true;
			} catch (IOException e) {
				// Here we are simplifying and retrying on any error; in a real
				// application, it should retry only on unrecoverable errors
				// (like HTTP error code 503).
				Log.e(TAG, "Failed to register on attempt " + i, e);
				
				if (i == MAX_ATTEMPTS)
					break;
				
				try {
					Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Activity finished before we complete - exit.
					Log.d(TAG, "Thread interrupted: abort remaining retries!");
					// Restores the interrupt flag so callers further up can still see the
					// interruption.
					Thread.currentThread().interrupt();
					return false;
				}
				
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		
		//TODO: show some sort of error?
		Log.e(TAG, "Failed to register, MAX_ATTEMPTS: " + MAX_ATTEMPTS);
		return false;
	}
	
	/**
	 * A malformed URL raises IllegalArgumentException, not IOException, so that case escapes the
	 * retry loop in registerWithServerOld.
	 */
	private static void postOld(String endpoint, Map<String, String> params) throws IOException {
		final URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		
		StringBuilder bodyBuilder = new StringBuilder();
		final Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		
		while (iterator.hasNext()) {
			final Map.Entry<String, String> param = iterator.next();
			// Produces k1=v1&k2=v2; '&' is added only when another entry follows, so no separator
			// trails.
			bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		
		final String body = bodyBuilder.toString();
		Log.i(TAG, "Posting '" + body + "' to " + url);
		final byte[] bytes = body.getBytes();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Fixed-length streaming needs the exact byte count, which is why the body is encoded
			// before the connection opens.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// post the request
			final OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// handle the response
			final int status = conn.getResponseCode();
			// Any status other than 200, other 2xx codes included, is thrown as IOException and
			// retried by the caller.
			if (status != 200) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			// Runs on success, on a non-200 status and on an I/O failure alike.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	
	
}
