/*
 * Wraps a remote deck service: each public operation starts its own worker thread, posts form
 * fields to the service URL, parses the JSON reply with org.json and Gson, writes the result into
 * the local deck database or settings, and reports back to the caller through an Android Handler
 * message. Replies that carry sync data go through processSubscriptions, processCounts,
 * processScreenname, processGraspCategories and processGraspCourses, which replace or merge local
 * rows. The grasp_updating property is the shared state. Deck-changing calls set it to "true"
 * before posting and clear and save it in a finally block. syncUnthreaded is synchronized, so full
 * syncs run one at a time on the single instance.
 */
package com.quanetix.android.flashcards;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.flashcards.Models.GraspCourse;
import com.quanetix.android.flashcards.SyncDataModels.GraspDecksSyncSubsDataModel;
import com.quanetix.android.flashcards.SyncDataModels.GraspSyncDataModel;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.GsonPostProcessingEnabler;
import com.quanetix.android.utility.PropsLoader;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One process-wide instance; every caller shares the same context and service URL.
 */
public class SyncGrasp {

	public final static String DEFAULT_BASE_URL_APPEND = "apis/graspdecksapi";

	private static final String TAG = "GRASP_NEW";

	/**
	 * Created lazily by getInstance on first use.
	 */
	private static SyncGrasp instance;
	
	/**
	 * The context passed on the first getInstance call is the one kept for all property, database
	 * and device-ID lookups.
	 */
	private Context context;
	
	/**
	 * Computed once in the constructor, so the running instance keeps using the URL it was built
	 * with.
	 */
	private String baseUrl;
	
	/**
	 * Later calls ignore their context argument and return the existing instance.
	 */
	public static SyncGrasp getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new SyncGrasp(context);
		}
		
		return instance;
	}

	private SyncGrasp(Context context)
	{
		this.context = context;
		// Plain string concatenation with no separator added; a base ending in a slash gives base
		// followed by apis/graspdecksapi.
		baseUrl = PropsLoader.getProperties(context).getBaseUrl(context) + DEFAULT_BASE_URL_APPEND;
	}
	
	
	/**
	 * Fetches one question by code and page. The handler gets msg.obj as the text. It is null when
	 * the body was empty or JSON parsing failed, and an empty string when "data" has no "question"
	 * key.
	 */
	public void getQuestionText(final int code, final String page, final Handler postThreadHandler)
	{
		new Thread(new Runnable() { public void run()
		{
			String customerKey = PropsLoader.getProperties(context).getCustomerKey();
			// With no customer key nothing is posted and the handler is never messaged.
			if(customerKey == null || customerKey.length() <= 0){ return; }
			
			String jsonString;
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> valuesArray = new ArrayList<String>();
			String questionText=null;
			
			// Field names and values are built as two parallel lists that httpPost sends together;
			// every request below starts with a subcmd field naming the operation.
			HttpConn.addNV(names, valuesArray, "subcmd", "get-question");
			HttpConn.addNV(names, valuesArray, "ck", customerKey);
			HttpConn.addNV(names, valuesArray, "code", "" + code);
			HttpConn.addNV(names, valuesArray, "page", page);

			try
			{
				// Besides the form fields, each request carries the customer key, device ID,
				// platform, creator ID and partner ID.
				jsonString = HttpConn.httpPost(baseUrl, names, valuesArray, true, customerKey, 
						UBActivity.getDeviceID(context), UBActivity.getPlatform(context),
						PropsLoader.getCreatorId(context), UBActivity.getPartnerId(context));
				Log.i(TAG, "Get Question JSON: "+jsonString);
				
				// An empty reply counts as no answer, so questionText stays null.
				if(!jsonString.equals(""))
				{
					JSONObject jObject = new JSONObject(jsonString);
					// getJSONObject throws JSONException when "data" is absent; the catch below
					// leaves the text null and the handler still runs.
					JSONObject dataObject = jObject.getJSONObject("data");

					questionText = dataObject.optString("question");
				} 
			} 
			catch (JSONException e) { e.printStackTrace(); }
			catch (UnknownHostException e) {	e.printStackTrace(); }
			
			// Handler messages are delivered on the handler's own looper thread, so callers can
			// touch UI from there.
			if(postThreadHandler != null)
			{
				Message msg = new Message();
				msg.obj = questionText;
				postThreadHandler.sendMessage(msg);
			}
			
		} }).start();
		
	}
	
	
	/**
	 * On success the handler gets what 1 and the returned screen name, or null when the server
	 * returned an empty one. Otherwise it gets what 0 with the server message, or an empty string
	 * after a network or JSON failure or an empty reply.
	 */
	public void createProfile(final String screenName, final Handler postThreadHandler)
	{
		new Thread(new Runnable() { public void run()
		{
			boolean success = false;
			String message = "";
			String screenNameResult = null;

			String customerKey = PropsLoader.getProperties(context).getCustomerKey();
			if(customerKey == null || customerKey.length() <= 0){ return; }
			
			// A null or empty name is rejected before any request, and no handler message is sent.
			if(screenName == null || screenName.isEmpty()) { return; }

			String jsonString;
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> valuesArray = new ArrayList<String>();
			
			HttpConn.addNV(names, valuesArray, "subcmd", "create-profile");
			HttpConn.addNV(names, valuesArray, "ck", customerKey);
			HttpConn.addNV(names, valuesArray, "clid", UBActivity.getDeviceID(context));
			HttpConn.addNV(names, valuesArray, "screenName", screenName);

			try
			{
				jsonString = HttpConn.httpPost(baseUrl, names, valuesArray, true, customerKey, 
						UBActivity.getDeviceID(context), UBActivity.getPlatform(context), 
						PropsLoader.getCreatorId(context), UBActivity.getPartnerId(context));
				Log.i(TAG, "Create Profile: "+jsonString);
				
				if(!jsonString.equals(""))
				{
					JSONObject jObject = new JSONObject(jsonString);
					// getBoolean throws if "success" is missing, which leaves success false and
					// message empty.
					success = jObject.getBoolean("success");

					if(success){
						JSONObject data = jObject.getJSONObject("data");
						String sn = data.optString("screenname");
						if(!sn.isEmpty()){
							// The name is stored locally before the handler hears about it.
							processScreenname(sn);
							screenNameResult = sn;
						}
					} else {
						message = jObject.getString("message");
					}
				} 
			} 
			catch (JSONException e) { e.printStackTrace(); }
			catch (UnknownHostException e) {	e.printStackTrace(); }
			
			if(postThreadHandler != null)
			{
				Message msg = new Message();
				msg.what = (success ? 1 : 0);
				msg.obj = success ? screenNameResult : message;
				postThreadHandler.sendMessage(msg);
			}
			
		} }).start();
	}
	
	
	/**
	 * Reads the flag with "false" as default and writes only when it is not already "true";
	 * nothing is saved here.
	 */
	public static void setGraspUpdatingIfNotAlready(Context context){
		String isGraspUpdating = PropsLoader.getProperties(context).getProperty(PropsLoader.Property.grasp_updating, "false");
		if(!isGraspUpdating.equals("true")){
			Log.i(TAG, "SETTING PROPERTY TRUE");
			PropsLoader.getProperties(context).setProperty(PropsLoader.Property.grasp_updating, "true");
		}
	}
	
	
	/**
	 * Clears the flag unconditionally, then persists the settings.
	 */
	public static void setGraspNotUpdating(Context context){
		Log.i(TAG, "SETTING PROPERTY FALSE");
		PropsLoader.getProperties(context).setProperty(PropsLoader.Property.grasp_updating, "false");
		// a save during the update wrote "true": saved again, settings read back from the file (as after a sign-in) don't keep it
		PropsLoader.getProperties(context).save(context);
	}
	
	
	/**
	 * Creates a deck on the server, applies the returned subscription sync without wiping local
	 * data, and reports the new deck key (what 1) or the server message (what 0).
	 */
	public void createDeck(final String newDeckTitle, final String newDeckDescription, final GraspCourse newDeckCourse, final Handler postThreadHandler)
	{
		new Thread(new Runnable() { public void run()
		{
			setGraspUpdatingIfNotAlready(context);

			String deckKey = null;
			boolean success = false;
			String message = "";
			
			String customerKey = PropsLoader.getProperties(context).getCustomerKey();
			if(customerKey == null || customerKey.length() <= 0){ return; }
			
			String jsonString;
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> valuesArray = new ArrayList<String>();

			HttpConn.addNV(names, valuesArray, "subcmd", "create-deck");
			HttpConn.addNV(names, valuesArray, "ck", customerKey);
			HttpConn.addNV(names, valuesArray, "clid", UBActivity.getDeviceID(context));
			HttpConn.addNV(names, valuesArray, "title", newDeckTitle);
			HttpConn.addNV(names, valuesArray, "description", newDeckDescription);
			// A course with id 12 sends "12"; with no course the field is "0".
			HttpConn.addNV(names, valuesArray, "courseId", "" + (newDeckCourse == null ? 0 : newDeckCourse.getId()));

			try
			{
				jsonString = HttpConn.httpPost(baseUrl, names, valuesArray, true, customerKey, 
						UBActivity.getDeviceID(context), UBActivity.getPlatform(context),
						PropsLoader.getCreatorId(context), UBActivity.getPartnerId(context));
				Log.i(TAG, "Create Deck: "+jsonString);

				if(!jsonString.equals(""))
				{
					JSONObject jObject = new JSONObject(jsonString);
					success = jObject.getBoolean("success");
					if(success){
						JSONObject dataObject = jObject.getJSONObject("data");
						String deckSyncJSON = dataObject.optString("sync");
						// If "sync" is absent, optString yields "", Gson returns null for empty
						// input, and processSubscriptions with initial false returns without
						// changes.
						GraspDecksSyncSubsDataModel deckSync = new GsonBuilder().registerTypeAdapterFactory(new GsonPostProcessingEnabler()).create().fromJson(deckSyncJSON, GraspDecksSyncSubsDataModel.class);
						processSubscriptions(deckSync, false);

						JSONObject deckObject = dataObject.getJSONObject("deck");
						if(deckObject != null)
							deckKey = deckObject.getString("deckKey");
					} else {
						message = jObject.getString("message");
					}
				} 
			} 
			catch (JSONException e) { e.printStackTrace(); }
			catch (UnknownHostException e) {	e.printStackTrace(); }
			finally{
				// The finally block runs before the handler message below, so the flag is already
				// false when the caller is notified.
				setGraspNotUpdating(context);
			}
			

			if(postThreadHandler != null)
			{
				Message msg = new Message();
				msg.what = (success ? 1 : 0);
				msg.obj = success ? deckKey : message;
				postThreadHandler.sendMessage(msg);
			}
			
		} }).start();
	}
	
	
	/**
	 * deck must be non-null because its key is read for the dk field; on success msg.obj is null,
	 * on failure it is the server message.
	 */
	public void createQuestion(final int catcode, final int code, final String page, final String question, final String note, final Deck deck, final Handler postThreadHandler)
	{
		new Thread(new Runnable() { public void run()
		{
			setGraspUpdatingIfNotAlready(context);

			boolean success = false;
			String message = "";
			
			String customerKey = PropsLoader.getProperties(context).getCustomerKey();
			if(customerKey == null || customerKey.length() <= 0){ return; }
			
			String jsonString;
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> valuesArray = new ArrayList<String>();
			
			HttpConn.addNV(names, valuesArray, "subcmd", "add-card");
			HttpConn.addNV(names, valuesArray, "ck", customerKey);
			HttpConn.addNV(names, valuesArray, "clid", UBActivity.getDeviceID(context));
			HttpConn.addNV(names, valuesArray, "dk", deck.getDeckKey());
			HttpConn.addNV(names, valuesArray, "catcode", "" + catcode);
			HttpConn.addNV(names, valuesArray, "code", "" + code);
			HttpConn.addNV(names, valuesArray, "page", page);
			HttpConn.addNV(names, valuesArray, "question", question);
			// The note field is sent only when it has text; otherwise the request omits it
			// entirely.
			if(note != null && !note.isEmpty())
				HttpConn.addNV(names, valuesArray, "note", note);

			try
			{
				jsonString = HttpConn.httpPost(baseUrl, names, valuesArray, true, customerKey, 
						UBActivity.getDeviceID(context), UBActivity.getPlatform(context),
						PropsLoader.getCreatorId(context), UBActivity.getPartnerId(context));
				Log.i(TAG, "Create Card: "+jsonString);
				
				if(!jsonString.equals(""))
				{
					JSONObject jObject = new JSONObject(jsonString);
					success = jObject.getBoolean("success");
					if(success){
						JSONObject dataObject = jObject.getJSONObject("data");
						String deckSyncJSON = dataObject.optString("sync");
						GraspDecksSyncSubsDataModel deckSync = new GsonBuilder().registerTypeAdapterFactory(new GsonPostProcessingEnabler()).create().fromJson(deckSyncJSON, GraspDecksSyncSubsDataModel.class);
						// The reply's sync block is merged, not treated as initial, so existing
						// local decks are kept.
						processSubscriptions(deckSync, false);
					} else {
						message = jObject.getString("message");
					}
				} 
			} 
			catch (JSONException e) { e.printStackTrace(); }
			catch (UnknownHostException e) {	e.printStackTrace(); }
			finally{
				setGraspNotUpdating(context);
			}
			
			if(postThreadHandler != null)
			{
				Message msg = new Message();
				msg.what = (success ? 1 : 0);
				msg.obj = success ? null : message;
				postThreadHandler.sendMessage(msg);
			}
			
		} }).start();
	}
	

	/**
	 * Sends addsub or remsub for one deck key and merges the returned subscription sync.
	 */
	public void subscribeToggle(final boolean subscribeToggle, final String deckKey, final Handler postThreadHandler)
	{
		new Thread(new Runnable() { public void run()
		{
			setGraspUpdatingIfNotAlready(context);

			int success = 0;

			String customerKey = PropsLoader.getProperties(context).getCustomerKey();
			if(customerKey == null || customerKey.length() <= 0){ return; }
			
			String jsonString;
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> valuesArray = new ArrayList<String>();
			
			HttpConn.addNV(names, valuesArray, "subcmd", (subscribeToggle ? "addsub" : "remsub"));
			HttpConn.addNV(names, valuesArray, "ck", customerKey);
			HttpConn.addNV(names, valuesArray, "clid", UBActivity.getDeviceID(context));
			HttpConn.addNV(names, valuesArray, "dk", deckKey);

			try
			{
				jsonString = HttpConn.httpPost(baseUrl, names, valuesArray, true, customerKey, 
						UBActivity.getDeviceID(context), UBActivity.getPlatform(context),
						PropsLoader.getCreatorId(context), UBActivity.getPartnerId(context));
				Log.i(TAG, "SubscribeToggle JSON: "+jsonString);

				if(!jsonString.equals(""))
				{
					JSONObject jObject = new JSONObject(jsonString);
					JSONObject dataObject = jObject.getJSONObject("data");

					String deckSyncJSON = dataObject.optString("sync");
					GraspDecksSyncSubsDataModel deckSync = new GsonBuilder().registerTypeAdapterFactory(new GsonPostProcessingEnabler()).create().fromJson(deckSyncJSON, GraspDecksSyncSubsDataModel.class);
					processSubscriptions(deckSync, false);

					// No "success" field is read here: any non-empty reply with a data object
					// counts as success once its sync is applied.
					success = 1;
				} 
			} 
			catch (JSONException e) { e.printStackTrace(); }
			catch (UnknownHostException e) {	e.printStackTrace(); }
			finally{
				setGraspNotUpdating(context);
			}
			
			if(postThreadHandler != null)
			{
				// The result travels as msg.what, 1 or 0, with no object.
				postThreadHandler.sendEmptyMessage(success);
			}
			
		} }).start();
	}
	
	
	/**
	 * Likes or unlikes a deck. It does not touch the grasp_updating flag. The local deck and
	 * counts change only when the reply's success is true.
	 */
	public void likeToggle(final boolean likeToggle, final String deckKey, final Handler postThreadHandler)
	{
		new Thread(new Runnable() { public void run()
		{
			int success = 0;

			String customerKey = PropsLoader.getProperties(context).getCustomerKey();
			if(customerKey == null || customerKey.length() <= 0){ return; }
			
			String jsonString;
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> valuesArray = new ArrayList<String>();
			
			HttpConn.addNV(names, valuesArray, "subcmd", (likeToggle ? "likedeck" : "unlikedeck"));
			HttpConn.addNV(names, valuesArray, "ck", customerKey);
			HttpConn.addNV(names, valuesArray, "clid", UBActivity.getDeviceID(context));
			HttpConn.addNV(names, valuesArray, "dk", deckKey);

			try
			{
				jsonString = HttpConn.httpPost(baseUrl, names, valuesArray, true, customerKey,
						UBActivity.getDeviceID(context), UBActivity.getPlatform(context),
						PropsLoader.getCreatorId(context), UBActivity.getPartnerId(context));
				Log.i(TAG, "LikeToggle JSON: "+jsonString);

				if(!jsonString.equals(""))
				{
					JSONObject jObject = new JSONObject(jsonString);
					

					String data = jObject.optString("data");
					// Parsed before the success check; a missing "data" gives "" and therefore a
					// null model, which skips the counts update.
					GraspSyncDataModel tempSync = new GsonBuilder().registerTypeAdapterFactory(new GsonPostProcessingEnabler()).create().fromJson(data, GraspSyncDataModel.class);
					if(jObject.optBoolean("success"))
					{
						// A deck not held locally is skipped, but counts from the reply are still
						// stored.
						Deck deck = GraspDatabaseHelper.getInstance(context).getDeck(deckKey);
						if(deck != null)
						{
							deck.setUserLikes(likeToggle);
							GraspDatabaseHelper.getInstance(context).addOrUpdateDeck(deck);
						}
						if(tempSync != null)
							processCounts(tempSync.getCounts());
						success = 1;
					}
				} 
			} 
			catch (JSONException e) { e.printStackTrace(); }
			catch (UnknownHostException e) {	e.printStackTrace(); }
			
			if(postThreadHandler != null)
			{
				postThreadHandler.sendEmptyMessage(success);
			}
			
		} }).start();
	}
	
	
	/**
	 * The handler always gets what 0, whether the sync ran, failed or was skipped for lack of a
	 * customer key.
	 */
	public void sync(final boolean forceInitial, final Handler postThreadHandler)
	{
		new Thread(new Runnable() { public void run()
		{
			String customerKey = PropsLoader.getProperties(context).getCustomerKey();
			if(customerKey != null && customerKey.length() > 0)
			{
				syncUnthreaded(customerKey, forceInitial);
			}
			
			if(postThreadHandler != null)
			{
				postThreadHandler.sendEmptyMessage(0);
			}
			
		} }).start();
	}
	
	
	/**
	 * synchronized on the instance, so two sync threads run one after the other; the other
	 * operations here do not take this lock.
	 */
	private synchronized void syncUnthreaded(String customerKey, boolean forceInitial)
	{
		String jsonString;
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> valuesArray = new ArrayList<String>();
		
		boolean initial = false;
		
		long lastSync = GraspDatabaseHelper.getInstance(context).getLastSync();
		
		setGraspUpdatingIfNotAlready(context);

		// For example, lastSync 0 with forceInitial false still makes this an initsubs request; a
		// nonzero lastSync with forceInitial false sends syncsubs.
		if(lastSync == 0 || forceInitial){	initial = true;	}
		Log.i(TAG, "SYNCING GRASP");
		Log.i(TAG, "ForceInitial: "+forceInitial);
		Log.i(TAG, "LastSync: "+lastSync);
		Log.i(TAG, "Initial: "+initial);
		if(initial)
			HttpConn.addNV(names, valuesArray, "subcmd", "initsubs");
		else
			HttpConn.addNV(names, valuesArray, "subcmd", "syncsubs");
		HttpConn.addNV(names, valuesArray, "ck", customerKey);
		HttpConn.addNV(names, valuesArray, "clid", UBActivity.getDeviceID(context));

		try
		{
			jsonString = HttpConn.httpPost(baseUrl, names, valuesArray, true, customerKey,
					UBActivity.getDeviceID(context), UBActivity.getPlatform(context),
					PropsLoader.getCreatorId(context), UBActivity.getPartnerId(context));
			Log.i(TAG, "syncgrasp JSON: "+jsonString);

			if(!jsonString.equals(""))
			{
				JSONObject jObject = new JSONObject(jsonString);
				String data = jObject.optString("data");
				GraspSyncDataModel tempSync = new GsonBuilder().registerTypeAdapterFactory(new GsonPostProcessingEnabler()).create().fromJson(data, GraspSyncDataModel.class);
				
				
				// Returning here skips the last-sync update, so the next run uses the same
				// lastSync; the finally block still clears the flag.
				if(tempSync == null) { Log.i(TAG, "Sync Grasp FAILURE!!!"); return; }

				// Process Subscriptions
				GraspDecksSyncSubsDataModel deckSync = tempSync.getSync();
				// With initial true, local decks are deleted (except progress) before the
				// subscribed decks are written back.
				processSubscriptions(deckSync, initial);
				
				
				// Store Counts
				processCounts(tempSync.getCounts());

				// Screen Name
				processScreenname(tempSync.getScreenname());

				// Categories
				processGraspCategories(tempSync.getGraspCategories());

				// Courses
				processGraspCourses(tempSync.getGraspCoursesSortable());
				
				
				// Store Last Sync Time
				long currentTime = System.currentTimeMillis();
				// Written only after every process step has finished, so a failure partway leaves
				// the previous sync time in place.
				GraspDatabaseHelper.getInstance(context).setLastSync(currentTime);
				
				Log.i(TAG, "Sync Grasp Success");

			} 
		} 
		catch (JSONException e) { e.printStackTrace(); Log.i(TAG, "Sync Grasp FAILURE!!!");}
		catch (UnknownHostException e) {	e.printStackTrace(); Log.i(TAG, "Sync Grasp FAILURE!!!");}
		finally{
			setGraspNotUpdating(context);
		}
	}
	
	/**
	 * Null or empty names are ignored; a real name goes both into the properties and into default
	 * shared preferences under the screen-name preference key.
	 */
	private void processScreenname(String screenName){
		if(screenName != null && !screenName.isEmpty()){
			PropsLoader.getProperties(context).setGraspScreenName(screenName, context);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor spe = sp.edit();
			spe.putString(context.getString(R.string.pref_grasp_screenname_key), screenName);
			spe.apply();
		}
	}
	
	
	/**
	 * A null list is ignored; each entry overwrites the like and subscription counts for its deck
	 * key.
	 */
	public void processCounts(List<GraspSyncDataModel.GraspSyncCountsDataModel> countsList)
	{
		if(countsList != null)
		{
			for(GraspSyncDataModel.GraspSyncCountsDataModel count : countsList)
			{
				String deckKey = count.getDeckKey();
				int likes = count.getLikes();
				int subscriptions = count.getSubs();
				GraspDatabaseHelper.getInstance(context).setCounts(deckKey, likes, subscriptions);
			}
		}
	}
	
	
	/**
	 * The order matters. An initial call first deletes local decks except progress. Subscribed
	 * decks are then added or updated and unsubscribed ones removed. Finally, for an initial call,
	 * card boxes are reset for deck IDs that no longer have a deck.
	 */
	public void processSubscriptions(GraspDecksSyncSubsDataModel subscriptionModel, boolean initial)
	{
		if(initial)
		{
			// This runs before the null check, so an initial call with a null model still clears
			// local decks.
			GraspDatabaseHelper.getInstance(context).deleteAllExceptProgress();
		}

		if(subscriptionModel == null){ return; }
		
		List<GraspDecksSyncSubsDataModel.UserDeckSubscription> unsubs = subscriptionModel.getUnsubsList();
		List<GraspDecksSyncSubsDataModel.UserDeckSubscription> subs = subscriptionModel.getSubsList();

		if(subs != null)
		{
			for(GraspDecksSyncSubsDataModel.UserDeckSubscription sub : subs)
			{
				GraspDatabaseHelper.getInstance(context).addOrUpdateDeck(sub.getDeck());
			}
		}

		if(unsubs != null)
		{
			for(GraspDecksSyncSubsDataModel.UserDeckSubscription unsub : unsubs)
			{
				unsub.getDeckId();
				
				String deckKey = unsub.getDeckKey();
				// Unsubscribe entries for decks not stored locally are skipped.
				Deck unSubbedDeck = GraspDatabaseHelper.getInstance(context).getDeck(deckKey);
				if(unSubbedDeck != null)
				{
					GraspDatabaseHelper.getInstance(context).removeDeck(unSubbedDeck);
				}
			}
		}
		
		
		if(initial)
		{
			List<Integer> foundCardboxDecks = GraspDatabaseHelper.getInstance(context).getAllCardboxDeckIds();
			List<Integer> foundDecks = GraspDatabaseHelper.getInstance(context).getAllDecksIds();
			// removeAll leaves only card-box deck IDs without a deck; for example, card-box IDs 3,
			// 5, 8 and deck IDs 3, 8 leave 5, whose card box is reset.
			foundCardboxDecks.removeAll(foundDecks);
			for(Integer deckId : foundCardboxDecks)
			{
				GraspDatabaseHelper.getInstance(context).resetDeckCardbox(deckId);
			}
		}
	}
	
	
	/**
	 * A null list keeps the current categories; any non-null list, even an empty one, replaces
	 * them all.
	 */
	public void processGraspCategories(List<Integer> categoryCodes)
	{
		if(categoryCodes == null) { return; }

		GraspDatabaseHelper.getInstance(context).clearGraspCategories();
		for(Integer code : categoryCodes)
		{
			GraspDatabaseHelper.getInstance(context).addGraspCategory(code);
		}
	}
	
	
	/**
	 * Same replace rule as categories; each course is stored with its id, name and sort order.
	 */
	public void processGraspCourses(List<GraspCourse> graspCourses)
	{
		if(graspCourses == null) { return; }

		GraspDatabaseHelper.getInstance(context).clearGraspCourses();
		for(GraspCourse course : graspCourses)
		{
			GraspDatabaseHelper.getInstance(context).addGraspCourse(course.getId(), course.getCourseName(), course.getSortOrder());
		}
	}
	
	
	public String getScreenName()
	{
		return null;
	}
	
}
