// Stand-in for the old GCM client library (com.google.android.gcm, gcm.jar), which no registry here serves and whose
// service Google shut down. Only the members that GCMIntentService and gcm/GCM call.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each intent it is started with to one callback: extra "registration_id" registers, "unregistered"
 * unregisters, "error" reports an error, "deleted_messages" (a count) reports dropped messages; any other intent
 * is a message.
 */
public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        // Routing here goes by the extras alone, whereas the GCM library first routes by the
        // intent's action (registration or message).
        if (intent.hasExtra("registration_id")) {
            onRegistered(context, intent.getStringExtra("registration_id"));
        } else if (intent.hasExtra("unregistered")) {
            onUnregistered(context, intent.getStringExtra("unregistered"));
        } else if (intent.hasExtra("error")) {
            if (!onRecoverableError(context, intent.getStringExtra("error"))) onError(context, intent.getStringExtra("error"));
        } else if (intent.hasExtra("deleted_messages")) {
            onDeletedMessages(context, intent.getIntExtra("deleted_messages", 0));
        } else {
            onMessage(context, intent);
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected void onDeletedMessages(Context context, int total) {
    }

    public abstract void onError(Context context, String errorId);

    /** Whether the error is worth retrying; an error that is not ends in onError. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return false;
    }
}
