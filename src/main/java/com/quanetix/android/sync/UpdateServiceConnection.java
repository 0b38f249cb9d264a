/*
 * Client-side ServiceConnection for UpdateService. Once bound, it sends MSG_REGISTER_CLIENT with
 * the customer key, creator id, data dir and base URL in a bundle, and sets replyTo to the view's
 * Messenger so progress comes back to it. It then pushes the current activity state. On disconnect
 * it sends MSG_UNREGISTER_CLIENT.
 */
package com.quanetix.android.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.quanetix.android.MainActivity;

public class UpdateServiceConnection implements ServiceConnection {
	private Messenger messengerToService = null;	
	private Messenger messengerToView;
	private String custKey;
	private String baseUrl;
	private String dataDir;
	private String creatorId;
	
	/**
	 * Enum names serve as bundle keys on both the sending and receiving sides, so renaming a
	 * constant changes the key.
	 */
	public static enum BundleValues {		
		NULL, CUSTOMER_KEY, CREATOR_ID, DATA_DIR, BASE_URL, UPDATE_DECKS, CAT_CODE_BACK
	};
	
	public UpdateServiceConnection(Messenger messenger, String custKey, String creatorId, String dataDir,String baseUrl) {
		
		messengerToView = messenger;
		this.custKey = custKey;
		this.creatorId = creatorId;
		this.dataDir = dataDir;
		this.baseUrl = baseUrl;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {

		messengerToService = new Messenger(service);

		try {
			Message msg = Message.obtain(null,
					UpdateService.MSG_REGISTER_CLIENT);
			Bundle b = new Bundle();
			
			b.putString(BundleValues.CUSTOMER_KEY.name(), custKey);
			b.putString(BundleValues.CREATOR_ID.name(), creatorId);
			b.putString(BundleValues.DATA_DIR.name(), dataDir);
			b.putString(BundleValues.BASE_URL.name(), baseUrl);
			
			
			msg.setData(b);
			// The service stores replyTo as its progress client.
			msg.replyTo = messengerToView;
			messengerToService.send(msg);
			
			// Sent right after registration so the service learns the activity state read from
			// MainActivity.activityIsActive.
			setActivityIsActive(MainActivity.activityIsActive);
			
		} catch (RemoteException e) {

		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		try {
			Message msg = Message.obtain(null,
					UpdateService.MSG_UNREGISTER_CLIENT);
			messengerToService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void setActivityIsActive(boolean activityIsActive) {
		
		// messengerToService stays null until onServiceConnected, so calls made before binding are
		// silently dropped.
		if (messengerToService!=null) {
			
			try {
				
				Message msg = Message.obtain(null,
						UpdateService.MSG_ACTIVITY_IS_ACTIVE);		
							
				msg.arg1 = (activityIsActive==true)?1:0;
				
				messengerToService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

}
