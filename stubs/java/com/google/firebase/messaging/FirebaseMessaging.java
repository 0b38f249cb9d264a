// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which no registry here serves.
// Only the members that fcm/MyFirebaseMessagingService and fcm/SilentBadge call. No Google server is behind it:
// a push message reaches the service as an Intent whose extras are the message (see FirebaseMessagingService).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** This install's registration token, made once per process. */
    public Task<String> getToken() {
        // The task is already complete, whereas Firebase's token task completes asynchronously and
        // can fail.
        return Tasks.forResult(token);
    }
}
