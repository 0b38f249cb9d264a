/*
 * Records deleted notes so the deletion can be synced. addNote inserts the note's ID and the
 * current time into UNNOTE_TABLE of notes.db, then starts a SyncNotes run. One shared instance is
 * handed out by getNotesDeletedDB, which keeps the context from its first call.
 */
package com.quanetix.android.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.sync.DeletedDB;
import com.quanetix.android.sync.SyncNotes;

public class NotesDeletedDB extends DeletedDB {

	private static NotesDeletedDB instance = null;

	private static final String DBNAME = "notes.db";
	private static final String TABLE_NAME = "UNNOTE_TABLE";
	
	private NotesDeletedDB(Context context) {
		super(context);
		this.context = context;

	}
	/**
	 * Not synchronized; the first caller's context is kept for every later sync call.
	 */
	public static NotesDeletedDB getNotesDeletedDB(Context context) {
		if (instance == null) {
			instance = new NotesDeletedDB(context);
		}
		return instance;
	}
	protected Context context;
	@Override
	public String getDBName() {
		return DBNAME;
	}
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	public void addNote(Note note) {
		if(note == null) {
			return;
		}
		
		String id = note.getID(true);
		SQLiteDatabase db = openOrCreateDB();
		// If the database cannot be opened, the deletion is not recorded and no sync starts.
		if (db == null) {
			return;
		}

		long timeNowInMillis = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		// Each row pairs the note ID with the deletion time in epoch milliseconds.
		values.put("id", id);
		values.put("time", timeNowInMillis);		
		
		db.insert(getTableName(), null, values);
		db.close();
		SyncNotes sn = SyncNotes.getSyncNotes(context);
		sn.sync(false, null);
	}

}
