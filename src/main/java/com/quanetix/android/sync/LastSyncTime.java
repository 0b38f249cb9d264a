/*
 * Stores a single sync timestamp in a one-column SQLite table, with subclasses choosing the
 * database file and table name. Each public method opens the database, creating file and table if
 * needed, does its work, and closes it again.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetix.android.UBActivity;

public abstract class LastSyncTime {

	private final String TAG = "LastSyncTime";
	private Context context;
	
	protected abstract String getTableName();
	
	protected abstract String getDBName();

	public LastSyncTime(Context context) {
		this.context = context;
	}
	
	public void removeAll() {
		SQLiteDatabase db = openOrCreateDB();
		if(db!=null){
			db.delete(getTableName(), null, null);
			db.close();
		}
	}
	
	/**
	 * The path is the app data directory with the file name appended directly. Returns null if
	 * opening fails, which every caller checks; a failed table creation is only logged.
	 */
	protected SQLiteDatabase openOrCreateDB() {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(UBActivity.getAppPrivateDataDir(context) + getDBName(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS );
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (db!=null){
			String create = "CREATE TABLE IF NOT EXISTS " + getTableName() + "(time LONG);";
			try {
				db.execSQL(create);
			} catch (Exception e) {
				Log.i("ub", e.toString());
			}
		}
		return db;
	}

	/**
	 * Deleting all rows before the insert leaves one row in the table, so getLastSync reads back
	 * this value.
	 */
	public void setLastSync(final long time) {
		removeAll();
		SQLiteDatabase db = openOrCreateDB();		
		if (db == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("time", time);
		db.insert(getTableName(), null, values);
		db.close();
	}
	
	/**
	 * Returns 0 if the database cannot be opened or holds no rows. The loop keeps the last row of
	 * a descending sort, so with rows 300 and 100 it returns 100.
	 */
	public long getLastSync() {
		SQLiteDatabase db = openOrCreateDB();		
		if (db == null) {
			return 0;
		}
		long lastSync = 0;
		Cursor cursor = db.query(getTableName(), new String[] { "time"}, null, null, null, null, "time DESC");
		while (cursor.moveToNext()) {
			lastSync = cursor.getLong(cursor.getColumnIndex("time"));
		}
		cursor.close();
		db.close();
		return lastSync;
	}
}
