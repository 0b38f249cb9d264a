/*
 * Keeps the last grasp sync time through LastSyncTime, naming grasp_db as its database file and
 * LASTSYNC_TABLE as its table.
 */
package com.quanetix.android.sync;

import android.content.Context;

public class LastGraspSyncTime extends LastSyncTime {
	
	private static LastGraspSyncTime instance;
	private static final String DBNAME = "grasp_db";
	private static final String TABLE_NAME = "LASTSYNC_TABLE";
	protected Context context;
	
	private LastGraspSyncTime(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Built lazily on the first call; every later call returns that object and ignores the Context
	 * it is passed.
	 */
	public static LastGraspSyncTime getLastGraspSyncTime(Context context){
		if(instance==null){
			instance = new LastGraspSyncTime(context);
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
