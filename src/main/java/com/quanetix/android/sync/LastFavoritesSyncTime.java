/*
 * Supplies the file and table names under which LastSyncTime keeps the time of the last favorites
 * sync, through one shared instance.
 */
package com.quanetix.android.sync;

import android.content.Context;

public class LastFavoritesSyncTime extends LastSyncTime {
	
	private static LastFavoritesSyncTime instance;
	private static final String DBNAME = "favorites.db";
	private static final String TABLE_NAME = "LASTSYNC_TABLE";
	protected Context context;
	
	private LastFavoritesSyncTime(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Creates the instance on the first call only, so later calls get the same object and their
	 * Context argument is ignored.
	 */
	public static LastFavoritesSyncTime getLastFavoritesSyncTime(Context context){
		if(instance==null){
			instance = new LastFavoritesSyncTime(context);
		}
		return instance;
	}
	
	@Override
	public String getDBName() {
		return DBNAME;
	}
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

}
