/*
 * Receives messages from the Grasp web interface and turns them into calls on the owning
 * GraspDecksActivity. Each message carries a JSON string in obj with a type, an optional data
 * value and a home flag. Sync messages decode data with Gson into the sync model and hand its
 * subscriptions to SyncGrasp between marking Grasp as updating and not updating, then reload the
 * deck list. Other types open, share or study a deck, refresh the listing, log an analytics event
 * or just log the payload, and malformed JSON is printed and ignored.
 */
package com.quanetix.android.flashcards;

import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quanetix.android.GraspDecksActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.flashcards.SyncDataModels.GraspDecksSyncSubsDataModel;
import com.quanetix.android.flashcards.SyncDataModels.GraspSyncDataModel;
import com.quanetix.android.utility.GsonPostProcessingEnabler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles data sync and subscription management from the Grasp interface.
 */
public class GraspDataSyncAndInteract implements GraspApiMessageListener {

   public static String TAG = "GRASP_NEW";

   private GraspDecksActivity activity;

   public GraspDataSyncAndInteract(GraspDecksActivity activity) {
      this.activity = activity;
   }

   /**
    * Empty or null payloads are only logged. optString turns a nested object or a number under
    * data into its JSON text, so each handler receives a string and parses it again where needed.
    */
   @Override
   public void onGraspJavascriptMessage(Message msg) {
      String json = (String) msg.obj;
      int platform = msg.arg1;   // unused

      Log.i(TAG, "GraspDecksActivity Javascript Handler Incoming: " + (json != null && json.length() > 0 ? json : "empty or null json"));

      if (json != null && json.length() > 0) {
         try {
            JSONObject jObj = new JSONObject(json);
            String type = jObj.optString("type", "");
            String data = jObj.optString("data");
            boolean toHome = jObj.optBoolean("home", false);

            switch (type) {
               // sync passes on the home flag, while syncsubs always passes false.
               case "sync" :
                  handleSyncSubs(data, toHome);

                  break;
               case "syncsubs" :  // Subscription data to sync and store
                  handleSyncSubs(data);
                  break;

               case "refresh" : // Refresh the deck listing
                  handleRefreshSubs();
                  break;
               case "deckinfo" :
                  deckInfo(data);
                  break;
               case "share" :
                  shareDeck(data);
                  break;
               case "study" :
                  studyDeck(data);
                  break;
               case "firebase" :
                  // The whole message is passed on because event and param sit at the top level,
                  // beside type.
                  logStatsEvent(json);
                  break;
               case "info" :
                  Log.i(TAG, data);
                  break;
               default :   // Unknown call
                  Log.i(TAG, "JSON: " + json);
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }
   }


   private void shareDeck(String jsonString) {
      try {
         JSONObject jObj = new JSONObject(jsonString);
         String key = jObj.optString("deckKey", "");
         String name = jObj.optString("name");
         activity.shareExternalDeck(key, name);
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   /**
    * data must be a plain decimal deck id such as 42, since parseInt accepts no other form.
    */
   private void studyDeck(String deckIdString) {
      Log.i(TAG, "Study: " + deckIdString);
      int deckId = Integer.parseInt(deckIdString);
      activity.studyDeck(deckId);
   }

   private void deckInfo(String deckIdString) {
      Log.i(TAG, "Study: " + deckIdString);
      int deckId = Integer.parseInt(deckIdString);
      activity.deckInfo(deckId, true);

   }

   private void handleSyncSubs(String jsonString) {
      handleSyncSubs(jsonString, false);
   }

   /**
    * The updating flag is set before processing and cleared afterwards, and the decks are reset
    * only once the subscriptions are stored; the second resetDecks argument is false here, while
    * refresh passes true.
    */
   private void handleSyncSubs(String jsonString, boolean toHome) {
      SyncGrasp.setGraspUpdatingIfNotAlready(activity);

      Gson gson = new GsonBuilder().registerTypeAdapterFactory(new GsonPostProcessingEnabler()).create();
      GraspSyncDataModel subscriptionsData = gson.fromJson(jsonString, GraspSyncDataModel.class);

      GraspDecksSyncSubsDataModel sync = subscriptionsData.getSync();

      SyncGrasp.getInstance(activity).processSubscriptions(sync, false);
      SyncGrasp.setGraspNotUpdating(activity);

      activity.resetDecks(toHome, false);
   }

   private void handleRefreshSubs() {
      activity.resetDecks(true, true);
   }


   /**
    * Does nothing when the event is empty; an IllegalArgumentException from the analytics call is
    * logged rather than passed on.
    */
   private void logStatsEvent(String json) {
      try {
         // eg. {"event":"view","param":"MacbethDeck"}
         JSONObject jObj = new JSONObject(json);
         String event = jObj.optString("event", "");
         String param = jObj.optString("param", "");
         if (!event.isEmpty()) {
            try {
               ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsCustomEvent(event, "action", param, activity.getClass().getSimpleName(), "");
            } catch (IllegalArgumentException innerEx) {
               Log.e(TAG, "GraspDataSyncAndInteract.logStatsEvent,event: " + event + " e: " + innerEx.toString());
            }
         }
      } catch (JSONException e) {
         Log.e(TAG, "GraspDataSyncAndInteract.logStatsEvent, e: " + e.toString());
      }
   }
}
