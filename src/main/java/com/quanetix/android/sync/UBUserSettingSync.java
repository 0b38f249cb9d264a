/*
 * Posts a user's pending setting additions and deletions, or a single sync action, to the server
 * on a background thread, and reports the outcome to a caller-supplied Handler. sync starts the
 * thread; syncUnthreaded builds the URL and the POST parameters, calls HttpConn.httpPost, and
 * turns the JSON reply into an InfoFromServer via handleData. On success the message carries that
 * object in its data bundle under "infofromserver"; on the two caught exceptions it carries the
 * exception text in obj instead. Because syncUnthreaded is synchronized on the single shared
 * instance, overlapping sync calls post one at a time.
 */
package com.quanetix.android.sync;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// this code syncs the users settings to the server

public class UBUserSettingSync {


	// === singleton
	private static UBUserSettingSync instance = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static UBUserSettingSync getUBUserSettingSync() {
		if (instance != null) {
			return instance;
		} else {
			instance = new UBUserSettingSync();
			return instance;
		}
	}

	private UBUserSettingSync() {}
	// ============


	// Sends a message to postThreadHandler when done
	public void sync(final UBUserSettingsDB.SyncInfo syncInfo, final String deviceId, final Handler postThreadHandler) {

		// run the sync on its own thread so the caller is not blocked
		new Thread(new Runnable() {

			@Override
			public void run() {

				// A null or empty customer key skips the network call entirely.
				if (syncInfo.customerKey!=null && syncInfo.customerKey.length()>0) {

					syncUnthreaded(syncInfo, postThreadHandler, deviceId);
				} else {

					// no customer key to post; simulate a successful sync without actually doing anything
					postThreadHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Runs on the worker thread started by sync; the lock on the singleton keeps two posts from
	 * interleaving.
	 */
	private synchronized void syncUnthreaded(UBUserSettingsDB.SyncInfo syncInfo,Handler postThreadHandler,String deviceId) {
		
		

		List<UBUserSetting> settingsToAdd = syncInfo.getUserSettingsToAdd();
		List<UBUserSetting> settingsToDel = syncInfo.getUserSettingsToDel();
		UBUserSettingsDB.SyncAction sa = syncInfo.getSyncAction();

		boolean isAdding = settingsToAdd.size()>0;
		boolean isDeleting = settingsToDel.size()>0;
		// Any pending add or delete makes this a subscription post, which takes precedence over
		// the stored sync action when the URL is chosen.
		boolean isSubscribing = isAdding || isDeleting;

		String syncUrlStr = getSyncUrlStringWithAction(syncInfo, isSubscribing, sa);
		
		// paramNames and paramValues are parallel lists, so index i pairs a name with its value.
		// The order is all adds, then all deletes, then one utcts per setting in that same order.
		// For example, 2 adds and 1 delete give add, add, del, utcts, utcts, utcts, where the k-th
		// utcts belongs to the k-th setting parameter.
		ArrayList<String> paramNames = new ArrayList<String>();
		ArrayList<String> paramValues = new ArrayList<String>();
		
		List<Long> paramUTCTS = new ArrayList<Long>();

		for (UBUserSetting setting : settingsToAdd) {
			
			paramNames.add(UBUserSettingsDB.SyncAction.add.name());
			paramValues.add(setting.toPostParamStr(true));
			paramUTCTS.add(setting.getUtcTS());
			Log.i("UB_UserSetting","syncUnthreaded, sync added param: " + UBUserSettingsDB.SyncAction.add.name() + "=" + setting.toPostParamStr(true));

		}
		for (UBUserSetting setting : settingsToDel) {

			paramNames.add(UBUserSettingsDB.SyncAction.del.name());
			paramValues.add(setting.toPostParamStr(false));

			paramUTCTS.add(setting.getUtcTS());
			Log.i("UB_UserSetting","sync added param: " + UBUserSettingsDB.SyncAction.del.name() + "=" + setting.toPostParamStr(false));
		}

		for (Long utcTS:paramUTCTS) {
			paramNames.add("utcts");
			paramValues.add("" + utcTS);
			Log.i("UB_UserSetting","sync added param: utcts=" + utcTS);
		}

		// The message is sent in finally, so the handler is notified whether the post succeeds or
		// throws.
		Message m = new Message();
		try {
			
			Log.i("UB_UserSetting","sync urlStr: " + syncUrlStr);
			String resultJSON = HttpConn.httpPost(syncUrlStr,paramNames,paramValues,true,
					syncInfo.customerKey, deviceId, syncInfo.platform, syncInfo.creatorId, syncInfo.partnerId);
			// handleData returns null for a null, empty or unparsable reply, so the bundled value
			// can be null even on a completed post.
			InfoFromServer infoFromServer = handleData(resultJSON);
	
			Bundle b = new Bundle();
			b.putParcelable("infofromserver",infoFromServer);
			m.setData(b);
		} catch (IllegalArgumentException e) {
			m.obj = e.toString();
		} catch (UnknownHostException e) {
			m.obj = e.toString();
		} finally {

			postThreadHandler.sendMessage(m);
		}
	}

	/**
	 * The URL is baseurl + main servlet name + "/sush/" + an action segment. Subscribing gives
	 * "sub?"; first_time gives "new?"; any other action gives its enum name plus "?". With no
	 * subscription and a null action nothing is appended, and the URL ends at "/sush/" before
	 * appendUnboundParams adds its parameters.
	 */
	private String getSyncUrlStringWithAction(UBUserSettingsDB.SyncInfo syncInfo, boolean isSubscribing, UBUserSettingsDB.SyncAction sa) {
		String sushUrlStr = syncInfo.baseurl + UBActivity.getMainServletName() + "/sush/";

		if (isSubscribing) {
			sushUrlStr += "sub?";
		} else if (sa!=null) {
			if (sa==UBUserSettingsDB.SyncAction.first_time) {
				
				// a new emulator or device is creating settings
				sushUrlStr+="new?";
			} else {
				sushUrlStr+=sa.name() +"?";
			}
		}

		String urlStr = UBActivity.appendUnboundParams(sushUrlStr, syncInfo.platform, syncInfo.creatorId, syncInfo.buildVer, syncInfo.customerKey);
		return urlStr;
	}


	// parses JSON and creates InfoFromServer object based on this info
	//  if there was a problem, will return null
	//  JSON shape: { "key": <key>, "result": "true" [, "settings": [ {...}, ... ]] }

	private InfoFromServer handleData(String resultJSON) {
		// A JSONException is printed and leaves infoFromServer null, just like a null or empty
		// input.
		List<String> userSettingJSONStringsFromServer = new ArrayList<String>();
		InfoFromServer infoFromServer = null;

		if (resultJSON!=null) {
			try {
				if (resultJSON.length() > 0) {
					JSONObject parentJObj = new JSONObject(resultJSON);
					// optString gives "" for a missing key or result, so a reply without "result"
					// ends up with result false.
					String userSyncKey = parentJObj.optString("key");
					String resultStr = parentJObj.optString("result");
					JSONArray resultsJArr = parentJObj.optJSONArray("settings");

					// If "settings" is missing or empty, the list stays empty rather than null.
					if (resultsJArr!=null) {

						int numResults = resultsJArr.length();
						if (numResults>0) {
							for (int i=0; i<numResults; i++) {
								JSONObject resultJObj = resultsJArr.optJSONObject(i);
								userSettingJSONStringsFromServer.add(resultJObj.toString());
							}
						}
					}

					infoFromServer = new InfoFromServer(userSyncKey, resultStr, userSettingJSONStringsFromServer);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return infoFromServer;
	}


	/**
	 * Carries the parsed reply from the worker thread to the handler, inside a Bundle, as a
	 * Parcelable.
	 */
	public static class InfoFromServer implements Parcelable {

		// was the sync done at the server and successful with no error;
		// to determine validity of user setting JSON check for null
		boolean result = false;
		List<String> userSettingJSONStrings = new ArrayList<String>();
		
		String userSyncKey = null;


		protected InfoFromServer(String userSyncKey, String result, List<String> userSettingJSONStrings) {
			
			this.userSyncKey = userSyncKey;
			// Only the exact string "true" counts as success; "True", "1" or null all give false.
			this.result = result!=null && result.equals("true");
			this.userSettingJSONStrings =  userSettingJSONStrings;
		}

		public List<String> getUserSettings() {
			return userSettingJSONStrings;
		}



		public String getUserSyncKey() {
			return userSyncKey;
		}




		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public String toString() {

			// Joins the setting strings with commas and drops the trailing one, so ["{a}","{b}"]
			// becomes "{a},{b}".
			String resultsStr = "";

			for (String resultStr : userSettingJSONStrings) {
				resultsStr += resultStr + ",";
			}

			if (resultsStr.length() > 0) {
				resultsStr = resultsStr.substring(0,resultsStr.length()-1);
			}

			return String.format("[key:%s, result:%s, jsonStrs:(%s)]", 
					(userSyncKey==null)?"null":userSyncKey, 
							result, resultsStr);
		}


		@Override
		public void writeToParcel(Parcel out, int arg1) {

			// write settings, then key
			out.writeStringList(userSettingJSONStrings);
			// The write order, list then key, must match the read order in the Parcel constructor
			// below.
			out.writeString(userSyncKey);			
		}
		protected InfoFromServer(Parcel in) {

			userSettingJSONStrings  = new ArrayList<String>();
			in.readStringList(userSettingJSONStrings);
			userSyncKey = in.readString();
		}

		/**
		 * Android's Parcelable contract uses this to rebuild instances on the receiving side.
		 */
		public static final Parcelable.Creator<InfoFromServer> CREATOR = new Creator<InfoFromServer>() {

			@Override
			public InfoFromServer createFromParcel(Parcel in) {
				return new InfoFromServer(in);
			}

			@Override
			public InfoFromServer[] newArray(int size) {
				return new InfoFromServer[size];
			}
		};

	}

}
