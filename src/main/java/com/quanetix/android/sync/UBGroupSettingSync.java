/*
 * Fetches group settings from a server on a background thread, saves the alert images they point
 * to, and hands the parsed result to a caller's Handler. sync starts a thread that calls
 * syncUnthreaded, which builds the request URL, posts it with HttpConn and passes the reply text
 * to handleData. The result goes back as a Message whose Bundle holds an InfoFromServer under
 * "infofromserver", or whose obj holds the error text when the host is unknown. handleData deletes
 * and recreates the image directory under dataDir before writing image files named by their
 * setting's numeric name. The shared instance runs one sync at a time through the synchronized
 * syncUnthreaded.
 */
package com.quanetix.android.sync;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.alerts.UBAlert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UBGroupSettingSync  {

	/**
	 * Carries the server's sync key and each setting's JSON text to the Handler; writeToParcel
	 * writes the list then the key, and the Parcel constructor must read them back in that same
	 * order.
	 */
	public static class InfoFromServer implements Parcelable {   
		
	    List<String> groupSettingJSONStrings = new ArrayList<String>();
	    String groupSyncKey;
	    boolean result = false;
	    
	    
	    protected InfoFromServer(String groupSyncKey, String res, List<String> jsonstrs) {
	       this.groupSyncKey = groupSyncKey;
	       // Only the exact string "true" sets result, so null, "false" or "TRUE" all leave it
	       // false.
	       if (res != null && res.equals("true")) result = true;
	       this.groupSettingJSONStrings = jsonstrs;
	    }
	   
	    protected InfoFromServer(Parcel in) {

	       in.readStringList(groupSettingJSONStrings = new ArrayList<String>());
	       groupSyncKey = in.readString();
	    }

	    public List<String> getGroupSettings() { return groupSettingJSONStrings; }
	    public String getGroupSyncKey() { return groupSyncKey; }
	    
	    @Override
		public void writeToParcel(Parcel out, int flags) {
	    	out.writeStringList(groupSettingJSONStrings);
			out.writeString(groupSyncKey);
		}
	    @Override
		public String toString() {
	    	String s = "";
	    	// Joins the strings with commas and then trims the trailing one, so "{a}" and "{b}"
	    	// give "{a},{b}" and an empty list gives "".
	    	for (String jsonstr : groupSettingJSONStrings) s += jsonstr + ",";
	    	if (s.length() > 0) s = s.substring(0, s.length()-1);
	    	return String.format("[key:%s, result:%s, jsonStrs:(%s)]", (groupSyncKey == null ? "null" : groupSyncKey), result, s); 
	    }

	    public int describeContents() {
	         return 0;
	    }
	   
	    public static final Parcelable.Creator<InfoFromServer> CREATOR
	      = new Parcelable.Creator<InfoFromServer>() { 
	        public InfoFromServer createFromParcel(Parcel in) { 
	            return new InfoFromServer(in); 
	        } 

	        public InfoFromServer[] newArray(int size) { 
	            return new InfoFromServer[size]; 
	        } 
	    };
	}
	   
	public static final String ALERT_IMG_DIR = "a_img";


	private static UBGroupSettingSync instance;
	
	
	
	/**
	 * Lazily creates the shared instance on the first call and returns that same object
	 * afterwards.
	 */
	public static UBGroupSettingSync getUBGroupSettingSync() {
		if (instance == null) instance = new UBGroupSettingSync();
		return instance;
	}
	
	
	private UBGroupSettingSync() {
	}
	
	public void sync(final UBGroupSettingsDB.SyncInfo syncInfo, final String deviceId, final String dataDir, final Handler postThreadHandler) {
		
		// Runs the sync on a background thread; without a customer key the handler gets an empty message
		Thread alertSyncThread = new Thread(new Runnable(){
			public void run(){
				if (syncInfo.customerKey != null && syncInfo.customerKey.length() > 0) {
					syncUnthreaded (syncInfo, dataDir, postThreadHandler, deviceId);
				} else {
					postThreadHandler.sendEmptyMessage(0);
				}
			}   
		});
		alertSyncThread.start();
		
		
	}
	
	/**
	 * Synchronized on the shared instance, so a second sync waits until the first request and its
	 * image writes finish. The finally block sends the message even when the request throws, so
	 * the handler gets one message per call. The InfoFromServer in the Bundle is null when the
	 * reply was empty or could not be parsed.
	 */
	synchronized private void syncUnthreaded(UBGroupSettingsDB.SyncInfo syncInfo, String dataDir, Handler postThreadHandler, String deviceId) {
	
		String urlstr = getSyncUrlStringWithAction(syncInfo);
		
		Message msg = new Message();
		try {
			Log.i ("Ub_Alerts", "group settings syncing, url: " + urlstr);
			// Do the request and parse the result
			InfoFromServer alertsInfoFromServer = handleData(HttpConn.httpPost (urlstr,  new ArrayList<> (),  new ArrayList<> (), true, syncInfo.customerKey, deviceId, syncInfo.platform, syncInfo.creatorId, syncInfo.partnerId), dataDir);
			Bundle b = new Bundle();
			b.putParcelable("infofromserver", alertsInfoFromServer);
			msg.setData(b);
		} catch (UnknownHostException e) {
			msg.obj = e.toString();
		} finally {
			postThreadHandler.sendMessage(msg);
		}
		
	}

	
	/**
	 * With the first_time action the path ends in "/sgsh/new?". Any other action uses its enum
	 * constant's name in place of "new", and UBActivity then appends the platform, creator, build
	 * and customer parameters.
	 */
	private String getSyncUrlStringWithAction(UBGroupSettingsDB.SyncInfo syncInfo) {
		
		String urlstr = syncInfo.baseurl + UBActivity.getMainServletName() + "/sgsh/";

		if (syncInfo.syncAction == UBGroupSettingsDB.SyncAction.first_time) {
			urlstr = urlstr + "new" + "?";
		} else {
			urlstr = urlstr + syncInfo.syncAction.name()+ "?";
		}

		urlstr = UBActivity.appendUnboundParams(urlstr, syncInfo.platform, syncInfo.creatorId, syncInfo.buildVer, syncInfo.customerKey);
		
		return urlstr;
		
	}
	

	
	/**
	 * Returns null when the reply is null or empty, or when JSON parsing or an image write throws.
	 * Otherwise it returns the key, the result flag and every setting's JSON text in the order the
	 * server sent them.
	 */
	private InfoFromServer handleData(String s, String imgDirPath) {
		
		InfoFromServer infoFromServer = null;
		FileOutputStream fos = null; // stream of the most recently downloaded alert image
		
		if (s != null && s.length() > 0) {
			
			try {
				
				List<String> jsonSettingStrings = new ArrayList<String> ();
				// Parse the json string 
				JSONObject root = new JSONObject(s);
				String key = root.optString("key");
				String result = root.optString("result");
				JSONArray settings = root.optJSONArray("settings");
				
				String imageIDs = "";
				
				if (settings != null) {
				
					// imgDirPath is concatenated without a separator, so it must already end with
					// one. Old images are removed only when the reply contains a "settings" array.
					File imgdir = new File(imgDirPath + ALERT_IMG_DIR);
					if (imgdir.exists()) UBActivity.deleteDir(imgdir);
					
					imgdir.mkdir();
					
					for (int i=0; i < settings.length(); i++) {
						JSONObject settingJson = settings.optJSONObject(i);
						jsonSettingStrings.add(settingJson.toString());
						
						UBUserSetting setting = new UBUserSetting(settingJson);
						
						// Only alert-type settings are checked for an image. The setting name must
						// parse as an integer, which becomes the file name: name "42" writes
						// a_img/42, while a non-numeric name skips the image.
						if (setting.getType() == UBUserSetting.GroupSettingType.alert.ordinal()) {
							// see if there is an image to get for this one, if so, save it
							UBAlert alert = setting.createAlertFromValueJSON();
							if (alert == null) continue;
							String imgUrl = (String) alert.getField(UBAlert.Field.image_path);
							
							if (imgUrl != null && imgUrl.length() > 0) {
								int id = -1;
								try {
									id = Integer.parseInt(setting.getName());
								} catch (NumberFormatException e) {
								}
								
								if (id == -1) continue;
								
								fos = new FileOutputStream(imgDirPath  + ALERT_IMG_DIR + "/" + id);
		
								// imageIDs is used only for the log line and records just the
								// downloads that returned a positive count, such as "[3][7]".
								if (HttpConn.readBinaryUrlToFileOrArray(fos, null, imgUrl, null, -1, false, null, null, null, null, null) > 0) {
									imageIDs += "[" + id + "]";
								}
							}
							
							
						}
					}
					
				}
				
				Log.i ("Ub_Alerts", "group settings syncing, num group setting json strs: " + jsonSettingStrings.size() + ", num alert images: " + imageIDs);
				infoFromServer = new InfoFromServer(key, result, jsonSettingStrings );
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}  finally { 
				if (fos != null) {
					try {
						fos.flush();
						fos.close(); 
	                } catch (IOException e) { 
	                	e.printStackTrace();
	                }
				}
	         }
		}
		return infoFromServer;
	}
	


}
