// Stand-in for the old GCM client library (com.google.android.gcm, gcm.jar), which no registry here serves and whose
// service Google shut down. Only the members that GCMIntentService and gcm/GCM call.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/** This device's GCM registration, kept in the app's preferences. */
public final class GCMRegistrar {
    private static final String PREFS = "com.google.android.gcm";

    private GCMRegistrar() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean("onServer", flag).apply();
    }

    public static boolean isRegisteredOnServer(Context context) {
        // This flag never expires here, unlike in the GCM library, where it lapses after a set
        // time.
        return prefs(context).getBoolean("onServer", false);
    }
}
