/*
 * Pushes local note additions and deletions to the notes API and applies the server's returned
 * notes and deletions to the local database. A shared instance comes from getSyncNotes and is
 * cleared by resetInstance. sync starts a background thread that, when a customer key is
 * configured, calls syncUnthreaded under a class-wide lock. syncUnthreaded gathers changes since
 * the last recorded sync time as name/value lists, syncNotes posts them and parses the reply, and
 * unnotes then notes apply the server's changes. The last sync time only advances when the server
 * reports status 1.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesDeletedDB;
import com.quanetix.android.utility.PropsLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyncNotes  {
	private static final String TAG = "SyncNotes";
	private static final String DEFAULT_BASE_URL_APPEND = UBActivity.getMainServletName();
	private static final String API_NOTES = "notesapi";
	private static final String CMD_NOTE = "note";
	private static final String CMD_UNNOTE = "unnote";

	private Context context;
	private NotesDB notesDB;
	private NotesDeletedDB notesDeletedDB;
	private LastNotesSyncTime lastNotesSyncTime;
	private String baseUrl;
	private Handler citationTitleHandler = null;
	private SimpleDateFormat dateFormat;
	private String clientID;
	/**
	 * Created lazily by getSyncNotes; resetInstance sets it back to null so the next call builds a
	 * new object.
	 */
	private static SyncNotes instance;

	public static SyncNotes getSyncNotes(Context context) {
		if (instance == null) {
			instance = new SyncNotes(context);
		}

		return instance;
	}

	public SyncNotes(Context context) {
		this.context = context;
		notesDB = new NotesDB(context);
		notesDeletedDB = NotesDeletedDB.getNotesDeletedDB(context);
		lastNotesSyncTime = LastNotesSyncTime.getLastNotesSyncTime(context);
		PropsLoader propsLoader = PropsLoader.getProperties(context);
		baseUrl = propsLoader.getBaseUrl(context);
		// Requests go to the configured base URL with the main servlet name appended directly,
		// with no separator added here.
		baseUrl += SyncNotes.DEFAULT_BASE_URL_APPEND;

		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String deviceID = UBActivity.getDeviceID(context);
		// Stays empty if URL encoding of the device ID fails, so the clid parameter is then sent
		// empty.
		clientID = "";

		try {
			clientID = URLEncoder.encode(deviceID, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.i(TAG, e.getMessage());
		}
	}

	/**
	 * Returns at once because the work runs on a new thread. After that thread ends,
	 * postThreadHandler gets an empty message 0, including when no sync ran because the customer
	 * key was missing or empty.
	 */
	public void sync(final boolean initialSync, final Handler postThreadHandler) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				String customerKey = PropsLoader.getProperties(context).getCustomerKey();
				Log.i(TAG, "Syncing notes, customer key set: " + (customerKey != null && customerKey.length() > 0));
				if(customerKey != null && customerKey.length() > 0) {
					SyncStatus syncStatus = new SyncStatus();
					synchronized (SyncNotes.class) { // an instance made after resetInstance() waits for the old one's sync
						syncUnthreaded(syncStatus, initialSync, customerKey);
					}
				}
				
				if (postThreadHandler != null) {
					postThreadHandler.sendEmptyMessage(0);
				}
			}
		});

		t.start();
	}
	
	public synchronized void syncUnthreaded(SyncStatus syncStatus, boolean initialSync, String customerKey) {
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		// Zero means no sync has succeeded yet, or a forced initial sync failed and reset it.
		long lastSync = lastNotesSyncTime.getLastSync();

		// a first sync is always requested as initial, but local notes are only cleared when forced
		boolean requestInitial = lastSync == 0L || initialSync;
		
		if (initialSync) {
			NotesDB.getInstance(context).removeAll();
		}

		// Taken before local changes are read. For example, with lastSync 1000 and modTime 5000, a
		// successful sync stores 5000, and the next sync queries from 5000.
		long modTime = System.currentTimeMillis();
		
		ArrayList<String> unNotes = notesDeletedDB.getRecordsAfterDate(lastSync);

		// Each locally deleted note adds an unnote pair. keys and values are parallel lists, so
		// index i of one matches index i of the other.
		for (int i = 0; i < unNotes.size(); i++) {
			HttpConn.addNV(keys, values, CMD_UNNOTE, unNotes.get(i));
		}

		ArrayList<Note> notes = notesDB.getNotesByDate(lastSync);

		for (Note note: notes) {
			HttpConn.addNV(keys, values, CMD_NOTE, note.getID());
		}

		int status = syncNotes(keys, values, requestInitial, customerKey);
		
		if (status == 1) {
			// Local deletion records are dropped only after the server accepts the sync. On
			// failure they stay and are sent again next time.
			notesDeletedDB.removeAll();
			lastNotesSyncTime.setLastSync(modTime);
			Log.i(TAG, "Synced Notes Success");
		}
		else {
			Log.i(TAG, "Synced Notes FAILURE!!!");
			// Resetting to 0 makes the next run request an initial sync again, since the local
			// notes were already removed above.
			if (initialSync)
				lastNotesSyncTime.setLastSync(0);
		}
	}

	private int syncNotes(ArrayList<String> keys, ArrayList<String> values,
										boolean syncInitial, String customerKey) {
		// Stays 0 unless the reply is non-empty JSON with a status field, and only a value of 1
		// counts as success.
		int status = 0;
		HttpConn.addNV(keys, values, "cmd", API_NOTES);
		HttpConn.addNV(keys, values, "clid", clientID);
		HttpConn.addNV(keys, values, "ck", customerKey);
		HttpConn.addNV(keys, values, "subcmd", "sync");
		HttpConn.addNV(keys, values, "v", "2");

		if(syncInitial){
			HttpConn.addNV(keys, values, "initial", "true");
		}

		Log.i(TAG,"syncNotess base url: " + baseUrl);
		Log.i(TAG,"syncNotes parameters:");

		for(int i=0; i<keys.size(); i++) {
			// The customer key value is masked as *** in the log, while every other parameter is
			// logged as sent.
			Log.i(TAG," " + keys.get(i) + " = " + ("ck".equals(keys.get(i)) ? "***" : values.get(i)));
		}

		Log.i(TAG,"syncNotes URL: " + baseUrl);

		try {
			String jsonString = HttpConn.httpPost(baseUrl, keys, values, true, customerKey, UBActivity.getDeviceID(context), 
					UBActivity.getPlatform(context), PropsLoader.getCreatorId(context), UBActivity.getPartnerId(context));
			Log.i(TAG,"syncNotes JSON: " + jsonString);

			if (!jsonString.equals("")) {
				JSONObject jsonObj = new JSONObject(jsonString);

				if (jsonObj.has("status")) {
					status = jsonObj.getInt("status");
				}

				if (status == 1) {
					if (jsonObj.has("notes_sync") && !jsonObj.isNull("notes_sync")) {
						JSONObject notesSyncObj = jsonObj.getJSONObject("notes_sync");
						unnotes(notesSyncObj);
						notes(notesSyncObj);
					}
				}
			}
		}
		catch(JSONException e) {
			e.printStackTrace();
			status = 0; // changes not all applied: not a success
		}
		catch (UnknownHostException e) {
			// status is still 0 here, because it is only set after a reply has been parsed.
			e.printStackTrace();
		}

		return status;
	}

	private void unnotes(JSONObject jsonObj) throws JSONException {
		if(jsonObj.has("unnotes")) {
			JSONObject unnotesObj = jsonObj.getJSONObject("unnotes");
			Note next;
			JSONArray narray = new JSONArray();
			// The note field may hold a single object or an array, and both end up in narray; any
			// other type leaves narray empty. A missing field throws JSONException, which makes
			// the whole sync count as failed.
			Object obj = unnotesObj.get("note");
			JSONObject nobj1;

			if (obj instanceof JSONObject) {
				nobj1 = (JSONObject) obj;
				narray.put(nobj1);
			}
			else if (obj instanceof JSONArray) {
				narray = (JSONArray)obj;
			}

			JSONTokener tokener = new JSONTokener(unnotesObj.toString());

			for(int i=0; i<narray.length(); i++) {
				JSONObject nobj = narray.getJSONObject(i);
				try {
					// An entry that fails to parse is logged and skipped, and the remaining
					// entries are still applied.
					next = Note.toNote(nobj);
				}
				catch(ParseException e) {
					Log.i(TAG, "Notes: " + e.getMessage());
					next = null;
				}

				if(next != null) {
					notesDB.removeServerNote(next);
				}
			}
		}
	}


	private void notes(JSONObject jsonObj) throws JSONException {
		Note next;

		if(jsonObj.has("notes")) {
			JSONObject notesObj = jsonObj.getJSONObject("notes");
			JSONArray narray = new JSONArray();
			Object obj = notesObj.get("note");

			if(obj instanceof JSONObject) {
				narray.put(obj);
			}
			else if (obj instanceof JSONArray) {
				narray = (JSONArray)obj;
			}

			for(int i=0; i<narray.length(); i++) {
				JSONObject nobj = narray.getJSONObject(i);
				// Read before conversion, so an entry without a type throws JSONException and the
				// sync ends with status 0.
				String type = nobj.getString("type");
				try {
					next = Note.toNote(nobj);
				}
				catch(ParseException e) {
					Log.i(TAG, "Error with server note: " + e.getMessage());
					next = null;
				}

				if(next != null) {
					// Notes already present are updated in place rather than added a second time.
					if(!notesDB.containsNote(next)) {
						notesDB.addNote(next, true);
					}
					else {
						notesDB.updateServerNote(next);
					}

					// update title if this is a citation note
					if (type.equals("MLU") || type.equals("MLC") || type.equals("MLS")
											|| type.equals("MBN")) {
						
						notesDB.updateNoteTitleForCitation(next.getCode(), next.getDBID());
					}
				}
			}
		}
	}

	public static void resetInstance() {
		instance = null;
	}
}
