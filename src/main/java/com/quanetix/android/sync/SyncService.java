/*
 * Runs the full update as a bound Android service driven by Messenger messages. A client's
 * MSG_REGISTER_CLIENT carries profile and account data in its bundle and starts one background
 * thread. That thread syncs resources, then categories, favorites, notes when the notes resource
 * exists, and profile features, reporting progress through the shared SyncStatus to the client's
 * replyTo messenger. When the thread ends, it posts a result code to a handler on the message
 * thread; that handler stops the service, clears threadStarted and unregisters the client with
 * that code. MSG_REQUEST_CANCEL only sets a flag, which the thread checks at its end.
 */
package com.quanetix.android.sync;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBActivity.IntentExtraField;
import com.quanetix.android.flashcards.SyncGrasp;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.SyncServiceConnection.BundleValues;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service{

	public static final String TAG = "UB_SyncService";
	public static final String BASE_URL_DB_APPEND = "syncdb";
	public static final String BASE_URL_APPEND = "cogniq";
	public static final String BASE_URL_USERPASS_LOGIN_APPEND = "login/ub?";
	
	public static final int NOTIFICATION_ID = 12;

	/**
	 * Results reach the client as ordinals in arg1 of MSG_UNREGISTER_CLIENT: fine 0,
	 * set_request_cancel 1, fail_null_profile 2, fail_cant_create_file 3, resource_syncing_failed
	 * 4. Reordering the constants changes the numbers clients see.
	 */
	public enum SyncResult {
		fine, set_request_cancel, fail_null_profile, fail_cant_create_file, resource_syncing_failed,
		}

	/**
	 * Message codes are shared with SyncServiceConnection, which sends them to the service, and
	 * with SyncStatus, which sends them to the client; MSG_UNREGISTER_CLIENT travels both ways.
	 */
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_SET_SYNC_TEXT = 3;
	public static final int MSG_SET_NUM_PHASES = 4;
	public static final int MSG_ADVANCE_PHASE = 5;
	public static final int MSG_SET_PHASE = 6;
	public static final int MSG_SET_PROGRESS_IN_PHASE = 7;
	public static final int MSG_REQUEST_CANCEL = 8;
	public static final int MSG_FAIL = 9;
	private SyncStatus syncStatus;
	/**
	 * True while a sync thread runs; a later register then only attaches the new client and
	 * replays the current status.
	 */
	private boolean threadStarted;
	private String baseUrl;
	private String customerKey;
	private String bundleProfileString;
	private String dataDir;
	private String creatorId;
	private String partnerId;
	private boolean isTabletMode;
	private CatsSyncDB catsSyncDB;

	@Override
	public void onCreate() {
		super.onCreate();
		syncStatus = new SyncStatus();
		threadStarted = false;
		baseUrl = null;
		customerKey = null;
		bundleProfileString = null;
		dataDir = null;
		creatorId = null;
		partnerId = null;
		isTabletMode = false;
		catsSyncDB = null;

		final PropsLoader props = PropsLoader.getProperties(this);
		// One-shot flag: it is removed and saved before the notification is built, so only the
		// service start that sees it runs in the foreground. If startForeground throws
		// SecurityException, the service carries on in the background.
		final boolean startForeground = props.getProperty(Property.start_update_in_foreground, "false").equals("true");

		// clear the one-shot property and persist it to disk
		if(startForeground) {
			props.remove(Property.start_update_in_foreground);
			props.save(this);

			try{
				Notification notificationObj = UBActivity.createNotif(this, R.drawable.img_notification_sync,
						this.getString(R.string.app_name) + " " + this.getString(R.string.update),
						this.getString(R.string.app_name) + " " + this.getString(R.string.updating),
						IntentExtraField.sync_notification.name(), true);

				// run in the foreground while updating
				final int ANY_RANDOM_NON_ZERO_INTEGER = 13;// just needs to be non-zero and different between forground and background notifications
				this.startForeground(ANY_RANDOM_NON_ZERO_INTEGER, notificationObj);
			}
			catch(SecurityException se){
				Log.e(TAG, "onCreate startForeground, se: " + se.toString());
			}
		}
	}

	/**
	 * Runs on the thread that created mMessenger; the account fields read by the sync thread are
	 * all set here before that thread starts.
	 */
	class IncomingHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			Log.i("jjj", "msg.what: " + msg.what);

			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				Log.i("jjj", "MSG_REGISTER_CLIENT");
				// The client is attached first, so even a repeat register receives the current
				// phases, text and progress.
				syncStatus.setClient(msg.replyTo);
				Bundle bundle = msg.getData();
				Log.i("jjj", "threadStarted: " + threadStarted);

				if (!threadStarted) {
					bundleProfileString = bundle.getString(BundleValues.PROFILE_STRING.name());

					if(bundleProfileString != null){
						String localCustKey = bundle.getString(BundleValues.CUSTOMER_KEY.name());

						// A missing customer key keeps the previous value.
						if (localCustKey != null) {
							customerKey = localCustKey;
							syncStatus.setCustomerKey(customerKey);
						}

						dataDir = bundle.getString(BundleValues.DATA_DIR.name());
						creatorId = bundle.getString(BundleValues.CREATOR_ID.name());
						partnerId = bundle.getString(BundleValues.PARTNER_ID.name());
						isTabletMode = bundle.getBoolean(BundleValues.TABLET_MODE.name());
						catsSyncDB = new CatsSyncDB(SyncService.this, dataDir, creatorId, getPackageName());

						// If the category database cannot be opened, the service stops and the
						// client is unregistered with fail_cant_create_file.
						if(!catsSyncDB.getIsOK()) {
							Log.i("jjj", "catsSyncDB is not ok");
							stopSelf();
							threadStarted = false;
							syncStatus.removeClient(SyncResult.fail_cant_create_file);
						}
						else {
							Profile.setCatsAndJournals(SyncService.this, bundleProfileString, catsSyncDB);

							syncStatus.setNumPhases(1);
							syncStatus.setText(getString(R.string.initializing));

							// A missing base URL leaves baseUrl as it was, which is null on a
							// fresh service.
							String bundleBaseUrl = bundle.getString(BundleValues.BASE_URL.name());
							if (bundleBaseUrl != null) {
								baseUrl = bundleBaseUrl;
							}

							threadStarted = true;
							// This Handler is created on the message thread, so the completion
							// callback runs there too and threadStarted changes only on that
							// thread. An arg1 of -1 maps to null, and removeClient turns null into
							// set_request_cancel if cancel was asked, else ordinal 0. For example,
							// arg1 4 gives resource_syncing_failed.
							startSyncThread(new Handler(new Callback() {
								@Override
								public boolean handleMessage(Message msg) {
									SyncResult r = (msg.arg1 == -1) ? null: SyncResult.values()[msg.arg1];
									stopSelf();
									threadStarted = false;
									syncStatus.removeClient(r);
									return false;
								}
							}));
						}
					} // profile string != null
					else{
						// Without a profile string, the client is unregistered with
						// fail_null_profile and no thread starts.
						syncStatus.removeClient(SyncResult.fail_null_profile);
					}
				}
				break;
			case MSG_UNREGISTER_CLIENT:
				syncStatus.removeClient();
				break;
			case MSG_REQUEST_CANCEL:
				syncStatus.setCancelRequested();
				Log.i("jjj", "SyncService: cancel requested");
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Posts the finished-update notification under NOTIFICATION_ID.
	 */
	private void doneNotification(String updatedResourceNames) {
		UBActivity.sendNotif(this, NOTIFICATION_ID, R.drawable.img_notification_done_syncing,
				getString(R.string.app_name) + " " + getString(R.string.update),
				getString(R.string.app_name) + " " + getString(R.string.is_done_updating),
				null, true);
	}


	/**
	 * Each stage runs only when the one before succeeded: resources, then the category load, then
	 * favorites, notes and features. Only a resource failure sets a result code. A category
	 * failure sets the "(2)" incomplete text and reports -1.
	 */
	private void startSyncThread(final Handler postThreadHandler) {
		final ContextWrapper context = this;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Log.i("sync", "sync service thread started");
				//reset Properties singleton on the service thread
				PropsLoader.resetInstance();
				syncStatus.setText(getString(R.string.initializing) + "1/5");
				syncStatus.setText(getString(R.string.initializing) + "2/5");
				ResSyncDB syncDB = new ResSyncDB(context, dataDir, baseUrl, customerKey, creatorId, partnerId, isTabletMode);
				syncStatus.setText(getString(R.string.initializing) + "3/5");
				boolean resSyncRet = syncDB.syncResources(syncStatus, bundleProfileString);
				SyncResult resultCode = null;
				String resultStr = null;

				// this is a synchronous call
				if(resSyncRet) {
					boolean catRet = catsSyncDB.load(syncStatus, baseUrl, customerKey);

					if(catRet){
						Log.i("jjj", "syncing resources and cats sync is done");

						SyncFavorites syncFav = SyncFavorites.getSyncFavorites(context);
						syncFav.sync(true, null);

						// only sync notes if the notes resource is present
						ResourceDB resourceDB = ResourceDB.getResourceDB(context);
						boolean allowOldNotes = resourceDB.getResourceByType(context, UBActivity.ResourceType.NTS.name()) != null;

						if(allowOldNotes){
							NotesDB notesDB = NotesDB.getInstance(context);
							notesDB.syncOrCreateAndSync(context, null);
						}

						syncFeatures(context, baseUrl, customerKey, creatorId, bundleProfileString);
					}
					else{
						resultStr = getString(R.string.update_incomplete) + " (2)";
					}
				}
				else {
					resultCode = SyncResult.resource_syncing_failed;
				}

				// Cancel is checked only here, after every stage has run, and its text replaces
				// any earlier result text.
				if(syncStatus.getCancelRequested()) {
					resultStr = getString(R.string.update_canceled);
				}

				// make the progress bar fill up and defer to the handler, the sync is complete
				syncStatus.setProg(100, 100);// sendMessageToClient

				if(resultStr != null) {
					// does sendMessageToClient
					syncStatus.setText(resultStr);
				}

				// arg1 carries the result ordinal, or -1 when no code was set.
				if(postThreadHandler != null) {
					Message m = new Message();
					m.arg1 = (resultCode == null) ? -1 : resultCode.ordinal();
					postThreadHandler.sendMessage(m);
				}
			}
		});

		thread.start();
	}

	/**
	 * Only the "grasp" feature, matched in any case, is acted on, and only when an FCD resource
	 * exists. Its version and screenname must both be present; otherwise JSONException ends the
	 * loop and later features are skipped. Non-empty values are stored in both PropsLoader and the
	 * default shared preferences before SyncGrasp runs, and empty values leave the stored ones
	 * unchanged.
	 */
	private void syncFeatures(Context context, String baseUrl, String customerKey, String creatorId, String profileJson) {
		if (Profile.isValidJSONObject(profileJson)) {
			try {
				JSONObject jsonObj = new JSONObject(profileJson);
				JSONObject featuresObject = jsonObj.optJSONObject("features");

				if (featuresObject != null) {
					Iterator<String> iteratorFeatures = featuresObject.keys();
					while (iteratorFeatures.hasNext()) {
						String currentFeature = iteratorFeatures.next();
						JSONObject featureObj = featuresObject.getJSONObject(currentFeature);
						if (currentFeature.equalsIgnoreCase("grasp")) {
							String version = featureObj.getString("version");
							String screenname = featureObj.getString("screenname");

							// check for FCD resource
                            ResourceDB resourceDB = ResourceDB.getResourceDB(context);
							boolean graspEnabled = resourceDB.getResourceByType(context, "FCD") != null;

							if (graspEnabled) {
								if(!screenname.isEmpty()) {
									PropsLoader.getProperties(context).setGraspScreenName(screenname, context);
									final Editor graspSettings = PreferenceManager.getDefaultSharedPreferences(context).edit();
									graspSettings.putString(context.getString(R.string.pref_grasp_screenname_key), screenname);
									graspSettings.apply();
								}

								if(!version.isEmpty()) {
									PropsLoader.getProperties(context).setGraspVersion(version, context);
									final Editor graspSettings = PreferenceManager.getDefaultSharedPreferences(context).edit();
									graspSettings.putString(context.getString(R.string.pref_grasp_version_key), version);
									graspSettings.apply();
								}

								SyncGrasp syncGrasp = SyncGrasp.getInstance(context);
								syncGrasp.sync(false, null);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every bound client shares this one messenger and handler, and so one SyncStatus holding a
	 * single client.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("jjj", "onBind");
		return mMessenger.getBinder();
	}
}
