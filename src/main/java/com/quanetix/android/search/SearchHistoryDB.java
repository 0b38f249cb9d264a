/*
 * Keeps a history of search terms in a single-table SQLite database under the app's private data
 * directory, reached through one shared helper from getInstance. addSearchTerm upserts the trimmed
 * term, so each term added here holds one row with its latest timestamp, and getSearchTerms lists
 * terms newest first. A version change drops and recreates the table, losing the history, and
 * deleteTableContents empties it inside a transaction.
 */
package com.quanetix.android.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class SearchHistoryDB extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;
	private static final String DB_NAME =  "search_history.db";
	private static SearchHistoryDB instance = null;

	/**
	 * Synchronized so concurrent first calls build only one helper; resetInstance drops it so the
	 * next call builds a new one.
	 */
	public static synchronized SearchHistoryDB getInstance(Context context) {
		// Use the application context, which will ensure that you
		// don't accidentally leak an Activity's context.
		if (instance == null) {
			instance = new SearchHistoryDB(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Constructor hidden because this is a singleton
	 * @param c The context of which to create the singleton instance with
	 */
	private SearchHistoryDB(Context c) {
		// The full path built from the private data directory is passed as the database name, so
		// the file lives there rather than in the default databases folder.
		super(c, UBActivity.getAppPrivateDataDir(c) + DB_NAME, null, DB_VERSION);
	}

	//enable foreign key support
	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		db.setForeignKeyConstraintsEnabled(true);
	}

	private enum Table {
		history 
	}
	private enum Field {
		search_term,
		timestamp
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//search history fields
		String sb = "";
		// Produces the column list search_term STRING, timestamp LONG; the table has no key or
		// unique constraint, so one row per term depends on updateOrInsert.
		sb += Field.search_term.name() 	+ " STRING, "	   + Field.timestamp + " LONG";	

		String createQuery = String.format("CREATE TABLE %s (%s)", Table.history.name(), sb);
		try {
			db.execSQL(createQuery);
		}catch(Exception e) {
			Log.e("ub_search", "error in onCreate of UBAlertsDB: " + e.toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any actual version change drops the history table and rebuilds it empty.
		if (oldVersion == newVersion)
			return;
		String dropTable = "DROP TABLE IF EXISTS " + Table.history.name();
		db.execSQL(dropTable);
		onCreate(db);
	}

	public boolean addSearchTerm(String searchTerm) throws IllegalArgumentException {
		SQLiteDatabase db = getWritableDatabase();
		boolean rv = false;
		// A null term throws at trim, is caught and returns false. The transaction is marked
		// successful only after updateOrInsert succeeds, so a thrown SQLException rolls back and
		// the method returns false.
		db.beginTransaction();
		try {
			searchTerm = searchTerm.trim();

			// The millisecond timestamp drives the newest-first order in getSearchTerms; re-adding
			// an existing term just refreshes its time.
			long ts = System.currentTimeMillis();
			ContentValues cv = new ContentValues();
			cv.put(Field.search_term.name(), searchTerm);
			cv.put(Field.timestamp.name(), ts);

			String where = Field.search_term.name() + "=?";
			updateOrInsert(db, Table.history.name(), cv, where, new String[] {searchTerm});

			try{
				db.setTransactionSuccessful();
			}catch(IllegalStateException e){
			}
			rv = true;
			Log.i("ub_search", "addSearchTerm, added: " + searchTerm);
		} catch(Exception e){
			Log.e("ub_search", "error while trying to insert or update search term: " + searchTerm + ", " + e.toString());
			rv = false;
		} finally {
			db.endTransaction();
			db.close();
		}
		return rv;
	}

	/**
	 * Counts rows matching where; any match updates them all with values, otherwise a new row is
	 * inserted and a failed insert throws SQLException to the caller. A null or empty where
	 * selects the whole table.
	 */
	private void updateOrInsert(SQLiteDatabase db, String table, ContentValues values, String where, String[] whereArgs) throws SQLException {
		String query = String.format("SELECT * FROM %s%s",
				table, (where != null && where.length() != 0) ? " WHERE " + where : "");
		Log.i("ub_search", "SearchHistoryDB, query: " + query);
		Cursor cursor = db.rawQuery(query, whereArgs);
		if (cursor != null) {
			cursor.moveToFirst();
			int count = cursor.getCount();
			cursor.close();
			if (count > 0) {
				db.update(table, values, where, whereArgs);
			} else {
				db.insertOrThrow(table, null, values);
			}
		}
	}


	public int getNumSearchTermsInDB() {
		int rval = 0;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String sb = "SELECT count(*) FROM " + Table.history.name();
			cursor = db.rawQuery(sb, null);
			// Yields 0 for an empty table or on any error.
			if (cursor != null && cursor.moveToFirst()) {
				rval = cursor.getInt(0);
			} 
		}catch(Exception e) {
			Log.e("ub_search", "error while trying to get search terms from db, " + e.toString());
			rval = 0;
		} finally{
			if(cursor != null)
				cursor.close();
		}
		return rval;
	}

	public List<String> getSearchTerms() {
		List<String> rval = new ArrayList<String>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String stats = "SELECT * FROM " + Table.history.name() + " ORDER BY " + Field.timestamp.name() + " DESC";
			cursor = db.rawQuery(stats, null);
			// Returns an empty list when the table is empty or the query fails.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String searchTerm = cursor.getString(cursor.getColumnIndex(Field.search_term.name()));
					rval.add(searchTerm);
				} while (cursor.moveToNext());
			}

		}catch(Exception e) {
			Log.e("ub_search", "error while trying to get search terms from db, " + e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return rval;
	}
	
	public boolean deleteTableContents(){
		SQLiteDatabase db = getWritableDatabase();
		boolean rv = false;
		db.beginTransaction();

		// Deleting with a null where clause removes every row but keeps the table.
		try {
			//clean up the tables
			db.delete(Table.history.name(), null, null);
			try {
				db.setTransactionSuccessful();
			}catch(IllegalStateException e){
			}
			rv = true;
		} catch (SQLiteException e) {
			Log.d("UB_UserSetting", "error while trying to delete table: " + e.toString());
			rv =  false;
		} finally{
			db.endTransaction();
			db.close();
		}
		return rv;
	}

	public static void resetInstance() {
		instance = null;
	}

}
