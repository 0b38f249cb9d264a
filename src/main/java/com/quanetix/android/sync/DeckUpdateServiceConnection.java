/*
 * Connects a view to the update service through Messenger objects. When the service binds, the
 * binder is wrapped and a register-client message is sent carrying a bundle that asks for a deck
 * update with the base URL, data directory, customer key and creator ID, with replies routed to
 * the view's messenger. Disconnection sends an unregister message, and requestCancel sends message
 * code 8 once a connection exists.
 */
package com.quanetix.android.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DeckUpdateServiceConnection implements ServiceConnection {

	private String baseUrl;
	private String dataDir;
	private String customerKey;
	private String creatorId;
	/**
	 * Stays null until onServiceConnected runs, so requestCancel does nothing before the service
	 * binds.
	 */
	private Messenger messengerToService = null, messengerToView;
	
	
	/**
	 * @param messengerFromView messenger of the view, set as replyTo on the messages sent to the service
	 */
	public DeckUpdateServiceConnection(Messenger messengerFromView, String baseUrl, String dataDir, String customerKey, String creatorId) {
		this.messengerToView = messengerFromView;
		this.baseUrl=baseUrl;
		this.dataDir=dataDir;
		this.customerKey=customerKey;
		this.creatorId=creatorId;
	}

	@Override
	public void onServiceConnected(ComponentName cn, IBinder ibinder) {
		messengerToService = new Messenger(ibinder);

		try {
			Log.i("ub", "deck update osc");
			
			Message message = Message.obtain(null, UpdateService.MSG_REGISTER_CLIENT);
			Bundle values = new Bundle();
			values.putString(UpdateServiceConnection.BundleValues.UPDATE_DECKS.name(), UpdateServiceConnection.BundleValues.UPDATE_DECKS.name());
			values.putString(UpdateServiceConnection.BundleValues.BASE_URL.name(), baseUrl);
			values.putString(UpdateServiceConnection.BundleValues.DATA_DIR.name(), dataDir);
			values.putString(UpdateServiceConnection.BundleValues.CUSTOMER_KEY.name(), customerKey);
			values.putString(UpdateServiceConnection.BundleValues.CREATOR_ID.name(), creatorId);
			message.setData(values);
			// Setting replyTo lets the service answer the view directly, not this connection.
			message.replyTo=messengerToView;
			
			
			messengerToService.send(message);
			
		} catch (RemoteException e) {
			Log.e("ub", "deck update osc: "+e);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		try {
			Message msg = Message.obtain(null, UpdateService.MSG_UNREGISTER_CLIENT);

			messengerToService.send(msg);

		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns silently when not yet connected or when the send throws.
	 */
	public void requestCancel() {
		if (messengerToService != null) {
			try	{
				Message msgCancelRequest = Message.obtain(null, 8);
				msgCancelRequest.replyTo = messengerToView;
				messengerToService.send(msgCancelRequest);
			}
			catch (RemoteException re) { }
		}
	}

}
