/*
 * Client side of the sync service link. On connect it sends MSG_REGISTER_CLIENT, whose bundle
 * carries the profile's account fields, the profile JSON, the data directory and the base URL. The
 * view's messenger is set as replyTo, so status messages go straight to the view. requestCancel
 * and disconnect send the cancel and unregister codes.
 */
package com.quanetix.android.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class SyncServiceConnection implements ServiceConnection {

	/**
	 * Keys are used through name() as bundle keys; SyncService reads the account and path keys,
	 * and SyncStatus uses SYNC_DISPLAY_TEXT for status text.
	 */
	public enum BundleValues{
		NULL, CUSTOMER_KEY, CREATOR_ID, PARTNER_ID,TABLET_MODE,
		PROFILE_STRING, DATA_DIR, BASE_URL,
		SYNC_DISPLAY_TEXT;
	}

	private Messenger messengerToView;
	private Messenger messengerToService;
	private Profile profile;
	private String dataDir;
	private String baseUrl;

	public SyncServiceConnection(
			Messenger messengerToView, Profile profile, String dataDir, String baseUrl) {
		messengerToService = null;
		this.messengerToView = messengerToView;
		this.profile = profile;
		this.dataDir = dataDir;
		this.baseUrl = baseUrl;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		messengerToService = new Messenger(service);

		try {
			Message msg = Message.obtain(null, SyncService.MSG_REGISTER_CLIENT);
			Bundle b = new Bundle();

			// With no profile the message has no data, so the service finds no profile string and
			// replies with fail_null_profile.
			if(profile != null){
				b.putString(BundleValues.CUSTOMER_KEY.name(), profile.getCustomerKey());
				b.putString(BundleValues.CREATOR_ID.name(), profile.getCreatorId());
				b.putString(BundleValues.PARTNER_ID.name(), profile.getPartnerId());
				b.putBoolean(BundleValues.TABLET_MODE.name(), profile.getTabletMode());
				b.putString(BundleValues.PROFILE_STRING.name(), profile.getProfileString());
				b.putString(BundleValues.DATA_DIR.name(), dataDir);
				b.putString(BundleValues.BASE_URL.name(), baseUrl);
				msg.setData(b);
			}

			// replyTo is set even when no data is attached, so the view still receives the failure
			// reply.
			msg.replyTo = messengerToView;
			messengerToService.send(msg);
		} catch (RemoteException e) {
			// In this case the service has crashed before we could even do anything with it
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
		try {
			Message msg = Message.obtain(null, SyncService.MSG_UNREGISTER_CLIENT);
			messengerToService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void requestCancel() {
		// Does nothing before the service connects, and send failures are ignored.
		if (messengerToService != null) {
			try {
				Message msg = Message.obtain(null, SyncService.MSG_REQUEST_CANCEL);
				msg.replyTo = messengerToView;
				messengerToService.send(msg);
			} catch (RemoteException e) {
			}
		}
	}
}
