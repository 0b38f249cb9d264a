/*
 * Bound service that runs a database update on a background thread when a client registers, and
 * relays progress through a shared UpdateStatus. Clients bind, receive the Messenger for
 * IncomingHandler, and send MSG_REGISTER_CLIENT with connection values in a bundle. The first
 * registration stores those values and starts either a deck update or a full update; threadStarted
 * blocks further starts until the completion handler clears it. The full update polls UpdateStatus
 * until its worker count reaches zero, posts a done notification, and then its handler stops the
 * service. onCreate may promote the service to the foreground once, driven by a saved property.
 */
package com.quanetix.android.sync;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

public class UpdateService extends Service {
	
	public static final String BASE_URL_USERPASS_LOGIN_APPEND = "login/ub?";
	
	public static final String BASE_URL_APPEND = "cogniq";
	

	public static final String BASE_URL_DB_APPEND = "syncdb";
	
	public static final String TAG = "UB_UpdateService";
	/**
	 * The same id is used for the foreground notification and the done notification.
	 */
	public static final int NOTIFICATION_ID = 13;


	/** Command to the service to register a client, receiving callbacks
	 * from the service.  The Message's replyTo field must be a Messenger of
	 * the client where callbacks should be sent.
	 */
	public static final int MSG_REGISTER_CLIENT = 1;

	/** Command to the service to unregister a client */
	public static final int MSG_UNREGISTER_CLIENT = 2;

	/** Message to the client with database update progress */
	public static final int MSG_SET_PROGRESS = 3;
	
	/** Command to service to set whether activity is active */
	public static final int MSG_ACTIVITY_IS_ACTIVE = 4;

	public static final int MSG_FAIL = 5;
	private UpdateStatus updateStatus = new UpdateStatus();
	
	/**
	 * Set when an update starts and cleared only by that update's completion handler, so repeated
	 * registrations do not start a second run.
	 */
	private boolean threadStarted = false;
	private String baseUrl = null;
	private String customerKey = null;
	private String bundleProfileString = null;
	private String dataDir = null;
	private String creatorId = null;
	private boolean isTabletMode = false;

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		PropsLoader props = PropsLoader.getProperties(UpdateService.this);
		
		String startServiceInForeground = props.getProperty(PropsLoader.Property.start_update_in_foreground,"false");
		
		if (startServiceInForeground.equals("true")) {
			
			// The flag is removed and saved before going to the foreground, so only this creation
			// is affected; later creations stay in the background unless the property is set
			// again.
			props.remove(PropsLoader.Property.start_update_in_foreground);
			props.save(UpdateService.this);
			
			try {								
				
				startForeground(NOTIFICATION_ID,UBActivity.createNotif(this, 
					R.drawable.img_notification_sync, getString(R.string.app_name) + " " + getString(R.string.update), 
					getString(R.string.app_name) + " " + getString(R.string.updating), 
					UBActivity.IntentExtraField.sync_notification.name(), true) );
			} catch (SecurityException se) {
				// A refused foreground start is only logged, and the service keeps running in the
				// background.
				Log.e(TAG,"onCreate startForeground, se: " + se.toString());
			}
		}
	}
	
	
	/**
	 * Handler of incoming messages from clients.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			
			Log.i("UB_Sync","msg.what: " + msg.what);

			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				Log.i("UB_Sync","UpdateService MSG_REGISTER_CLIENT");
				// Each registration replaces the client, and setClient immediately resends the
				// last known progress to it.
				updateStatus.setClient(msg.replyTo);
				
				Bundle b = msg.getData();
				
				// if calling again with each bound activity, only fire the request 1 time here,
				//  and trust that the activity on the other side is updating the GUI:
				if (!threadStarted) {
					
					customerKey = b.getString(UpdateServiceConnection.BundleValues.CUSTOMER_KEY.name());
					creatorId = b.getString(UpdateServiceConnection.BundleValues.CREATOR_ID.name());
					dataDir = b.getString(UpdateServiceConnection.BundleValues.DATA_DIR.name());
					baseUrl = b.getString(UpdateServiceConnection.BundleValues.BASE_URL.name());
					threadStarted = true;

					
					// The mere presence of a non-null UPDATE_DECKS value chooses the deck update;
					// its content is not read.
					if (b.getString(UpdateServiceConnection.BundleValues.UPDATE_DECKS.name()) != null) {
						
						Log.i("UB_Sync","updating decks: " + baseUrl + ", " + customerKey);
						
						// These Handlers are created inside handleMessage, so their callbacks run
						// on the same looper as IncomingHandler, and threadStarted is reset on
						// that thread.
						startDeckUpdateThread(new Handler(new Handler.Callback() {
							
							@Override
							public boolean handleMessage(Message msg) {
								
								// Unlike the full update below, the deck path does not call
								// stopSelf, so the service stays alive after it finishes.
								threadStarted = false;
								updateStatus.removeClient();
								return false;
							}
						}));		
						
					} else {
						
						startUpdateThread(new Handler(new Handler.Callback() {
							
							@Override
							public boolean handleMessage(Message msg) {
								
								stopSelf();
								threadStarted = false;
								updateStatus.removeClient();
								
								return false;
							}
						}));
					}
				}
				
				break;
			case MSG_UNREGISTER_CLIENT:				
				updateStatus.removeClient();
				
				break;
			case MSG_ACTIVITY_IS_ACTIVE:
				// Only 1 means active; any other arg1 value is treated as inactive.
				boolean activityIsActive = msg.arg1==1;				
				updateStatus.setActivityIsActive(activityIsActive);
				
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * When binding to the service, we return an interface to our messenger
	 * for sending messages to the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.i("UB_Sync","onBind");
		return mMessenger.getBinder();
	}


	private void doneNotification() {

		UBActivity.sendNotif(this, NOTIFICATION_ID,
				R.drawable.img_notification_done_syncing, getString(R.string.app_name) + " " + getString(R.string.update), 
				getString(R.string.app_name) + " " + getString(R.string.is_done_updating),
				UBActivity.IntentExtraField.sync_notification.name(), true);
	}


	/**
	 * Passes no UpdateStatus to the syncer and signals completion as soon as syncSQLiteDBs
	 * returns, without waiting on any worker count.
	 */
	private void startDeckUpdateThread(final Handler postThreadHandler) {

		final UpdateService service = this;
		new Thread(new Runnable () {

			@Override
			public void run() {
				
				SQLiteUpdatingDB syncer = new SQLiteUpdatingDB(baseUrl,dataDir,customerKey,creatorId,service,null);
				syncer.syncSQLiteDBs();
				
				if (postThreadHandler!=null) {
					Message m = new Message();
					postThreadHandler.sendMessage(m);
				}
			}
			
		}).start();

	}


	private void startUpdateThread(final Handler postThreadHandler) {

		final UpdateService service = this;
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				
				Log.i("UB_Sync","update service thread started, custkey: " + customerKey);
				Log.i("UB_Sync"," baseUrl: " + baseUrl);
				Log.i("UB_Sync"," dataDir: " + dataDir);
				Log.i("UB_Sync"," creatorId: " + creatorId);

				SQLiteUpdatingDB syncer = new SQLiteUpdatingDB(baseUrl,dataDir,customerKey,creatorId,(ContextWrapper)service,updateStatus);
				syncer.syncSQLiteDBs();


				// Polls every 100 ms until updateStatus reports zero threads left. The count
				// starts at 0, so if nothing raises it the loop exits on the first check.
				while (true) {

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// An interrupt is only printed; the loop keeps polling.
						e.printStackTrace();
					}

					if (updateStatus.getAllThreadsDone()) {
						break;
					}
				}

				// let the user know that we're done
				doneNotification();

				if (postThreadHandler!=null) {
					Message m = new Message();		

					postThreadHandler.sendMessage(m);
				}
			}
		}).start();
	}
}
