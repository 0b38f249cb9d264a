/*
 * Logs which app the user shared to, for shares tagged with the GRASP source. It reads the
 * component chosen from the share chooser, turns its app label into a short lowercase name, and
 * sends a Firebase analytics event through UBAndroid. Nothing happens unless the application
 * context is UBAndroid.
 */
package com.quanetix.android.utility;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.quanetix.android.UBAndroid;

public class ApplicationSelectorReceiver extends BroadcastReceiver {
    private static final String TAG = "APPLICATION_SELECTOR_RECEIVE";

    public static final String EXTRA_SHARE_SOURCE = "SHARE";
    public static final String EXTRA_SHARE_SOURCE_GRASP_VALUE = "GRASP";
    public static final String EXTRA_GRASP_SHARE_ORIGIN = "EXTRA_GRASP_SHARE_ORIGIN";


    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (ctx.getApplicationContext() instanceof UBAndroid) {
            final UBAndroid application = (UBAndroid) ctx.getApplicationContext();

            // Only broadcasts with SHARE set to GRASP are logged; every other broadcast is
            // ignored.
            if(   intent.hasExtra(EXTRA_SHARE_SOURCE)
               && intent.getStringExtra(EXTRA_SHARE_SOURCE).equals(EXTRA_SHARE_SOURCE_GRASP_VALUE)  ) {
                String extra = intent.getStringExtra(EXTRA_GRASP_SHARE_ORIGIN);
                // An origin of "study" picks the study prefix; any other origin, or none, picks
                // the deckinfo prefix.
                String analyticsAction = (extra != null && extra.equals("study"))
                        ? "grasp-study-share-" : "grasp-deckinfo-share-";
                // Starts empty, so a missing or unresolvable component still logs an event whose
                // action ends in "share-".
                String chosenAppName = "";
                if(intent.hasExtra(Intent.EXTRA_CHOSEN_COMPONENT)) {
                    try {
                        // Any failure while looking up the label is swallowed, which leaves the
                        // name empty.
                        ComponentName chosenComponent = (ComponentName) intent.getExtras().get(Intent.EXTRA_CHOSEN_COMPONENT);
                        PackageManager pm = ctx.getPackageManager();
                        if (chosenComponent != null)
                            chosenAppName = (String) pm.getApplicationLabel(pm.getApplicationInfo(chosenComponent.getPackageName(), PackageManager.GET_META_DATA));
                    }
                    catch (Exception e) {}
                }
                // Lowercases the label and turns each run of whitespace into one underscore, so
                // "My Notes App" becomes "my_notes_app".
                chosenAppName = chosenAppName.toLowerCase().replaceAll("\\s+", "_");
                switch (chosenAppName) {
                    case "gmail":
                        chosenAppName = "email";
                        break;
                    case "messages":
                        chosenAppName = "sms";
                        break;
                    case "facebook":
                        chosenAppName = "fb";
                        break;
                    case "twitter":
                        chosenAppName = "twitter";
                        break;
                    default:
                        // any other app is logged under its normalized label
                        break;
                }

                // For example, origin "study" and app label "Messages" give the action
                // "grasp-study-share-share-sms".
                application.logFirebaseAnalyticsEvent(
                        UBAndroid.AnalyticsView.grasp, "action",
                        analyticsAction + "share-" + chosenAppName,
                        getClass().getSimpleName(), "");
            }
        }
    }
}
