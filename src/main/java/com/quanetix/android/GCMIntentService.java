/*
 * Handles push messages from the GCM library: registration changes are passed on to the app's
 * server through GCM, and each incoming message is parsed in doMessage into optional text and a
 * NotificationAction. The action decides the side effect, either a favourites sync followed by a
 * broadcast to the registered handler, or an account info refresh. Any non-empty text is then
 * shown as a notification. testMessage feeds a built Intent through the same doMessage path.
 */
package com.quanetix.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.quanetix.android.gcm.GCM;
import com.quanetix.android.sync.SyncFavorites;

public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String TAG = "GCMIntentService";
		
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

    @Override
    protected void onRegistered(Context context, String regId) {
    	
        Log.i(TAG, "Device registered: regId = " + regId);
        GCM.registerWithServer(context, regId);
    }
    
    @Override
    protected void onUnregistered(Context context, String regId) {
    	
        Log.i(TAG, "Device unregistered");
        // The server is told to unregister only if the device is still recorded as registered
        // there; otherwise the callback is just logged.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
        	GCM.unregisterWithServer(context, regId);
        } else {
            Log.i(TAG, "Ignoring unregister callback");
        }
    }
    
    @Override
    protected void onMessage(Context context, Intent intent) {

    	doMessage(context, intent);
    }

    private static void doMessage(Context context, Intent intent) {
    	
    	Log.i(TAG, "Received message");
    	String msg = null;
    	// Stays NONE when the Intent, its extras or the action key is missing, so no side effect
    	// runs.
    	NotificationAction action = NotificationAction.NONE;
    	if (intent != null) {
    		Bundle extras = intent.getExtras();
    		if (extras != null) {
    			if (extras.containsKey(BundleKey.msg.name())) {
	    			Log.i(TAG, "got msg");
	    			msg = extras.getString(BundleKey.msg.name());
    			}
    			
    			if (extras.containsKey(BundleKey.action.name())) {
	    			Log.i(TAG, "got action");
	    			
	    			// guard against an action value that isn't a known NotificationAction
	    			try {
	    				// An unknown name throws IllegalArgumentException, which is logged, and
	    				// the action stays NONE.
	    				action = NotificationAction.valueOf(extras.getString(BundleKey.action.name()));
	    			} catch (IllegalArgumentException e) {
	    				Log.e(TAG, e.getMessage());
	    			}
    			}
    			
    			// check if message is account info
    			String accountInfoStr = NotificationAction.ACCOUNT_INFO_CHANGED.name();
    			// A text prefix overrides any action extra. For example, "ACCOUNT_INFO_CHANGEDPlan
    			// updated" becomes the text "Plan updated" with action ACCOUNT_INFO_CHANGED. Text
    			// equal to the bare prefix becomes empty, so no notification is shown.
    			if (msg != null && msg.startsWith(accountInfoStr)) {
    				msg = msg.substring(accountInfoStr.length());
    				action = NotificationAction.ACCOUNT_INFO_CHANGED;
    			}
    		}
    	}
    	
    	Log.i(TAG, "msg: " + msg + ", action: " + action.name());
    	
    	// SYNC and NONE have no side effect here; only the two actions below do.
    	if (action == NotificationAction.SYNC_FAVS) {
    		SyncFavorites sFavs = SyncFavorites.getSyncFavorites(context);
    		sFavs.sync(false, null);
    		GCM.sendMessageThroughRegisteredHandler(NotificationAction.SYNC_FAVS);
    	} else if (action == NotificationAction.ACCOUNT_INFO_CHANGED) {
    		UBActivity.updateAccountInfo(context, null);
    	}
    	
    	// The notification comes after the action's side effect and only for non-empty text, so an
    	// action-only push stays silent.
    	if (msg != null && msg.length() > 0) {
    		generateNotification(context, msg, action);
    	}
    }
    
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
    }
    
    @Override
    public void onError(Context context, String errorId) {
    	
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
    	
        Log.i(TAG, "Received recoverable error: " + errorId);
        // The superclass's return value is passed back unchanged, so it decides whether the
        // library retries.
        return super.onRecoverableError(context, errorId);
    }
    
    public static enum NotificationAction {
    	NONE,
    	SYNC,
    	SYNC_FAVS,
    	ACCOUNT_INFO_CHANGED,
    }

    private static enum BundleKey {
    	msg,
    	action,
    }
    
    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String message, NotificationAction action) {
    	
		UBActivity.sendNotif(context, 12, R.drawable.ic_launcher, context.getString(R.string.app_name), message, null, true);
    }
    
    public static void testMessage(Context context, String msg, NotificationAction action) {
    	
    	// Uses the same extra keys as doMessage reads. action must be non-null because its name()
    	// is stored.
    	Intent testIntent = new Intent();
    	testIntent.putExtra(BundleKey.msg.name(), msg);
    	testIntent.putExtra(BundleKey.action.name(), action.name());
    	doMessage(context, testIntent);
    }
}
