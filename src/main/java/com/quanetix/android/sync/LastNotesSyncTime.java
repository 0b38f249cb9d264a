/*
 * Keeps the last notes sync time through LastSyncTime in LASTSYNC_TABLE of notes.db, with one
 * instance shared by all callers.
 */
package com.quanetix.android.sync;

import android.content.Context;

public class LastNotesSyncTime extends LastSyncTime {
	
	private static LastNotesSyncTime instance;
	private static final String DBNAME = "notes.db";
	private static final String TABLE_NAME = "LASTSYNC_TABLE";
	protected Context context;
	
	private LastNotesSyncTime(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Only the first call constructs; after that the stored instance is returned and the new
	 * Context goes unused.
	 */
	public static LastNotesSyncTime getLastNotesSyncTime(Context context){
		if(instance==null){
			instance = new LastNotesSyncTime(context);
		}
		return instance;
	}
	
	@Override
	protected String getDBName() {
		return DBNAME;
	}
	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

}
