/*
 * Queues KeepRec strings in a one-column table of a private SQLite database. Later it sends all of
 * them in one request URL and clears the table when the reply is accepted. storeEntryInDB and send
 * each open the database themselves and close it when done. The table is created on each open if
 * it does not already exist.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetix.android.utility.PalmHelper;

public class KeepDB {

    private static final String DBNAME = "keep.db";
    private static final String TABLE_NAME = "KEEP_TABLE";
    private static final String CREATE_COLUMNS = "(command TEXT NOT NULL);";
  
    public void storeEntryInDB(Context con, Object obj, boolean replaceOldEntry) {
    	
        ContentValues cv = new ContentValues();
        // obj must be a KeepRec; any other type throws ClassCastException here.
        cv.put("command", ((KeepRec)obj).getRec());
        
        SQLiteDatabase mDatabase = openOrCreateDB(con);
    	mDatabase.insert(TABLE_NAME, null, cv);
        mDatabase.close();
    }

    /**
     * Returns null if the database cannot be opened. A failure to create the table is only logged,
     * and the database is still returned.
     */
    private SQLiteDatabase openOrCreateDB(Context con) {
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = con.openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
        } catch (Exception ioe) {
        }

        if (mDatabase != null)
            try {
                mDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + CREATE_COLUMNS);
            } catch (Exception e) {
                Log.i("ub", e.toString());
            }
        return mDatabase;
    }
    
    /**
     * Returns null when there is no database or the table is empty.
     */
    private String makeSendURL(SQLiteDatabase mDatabase, String server, String p, String userid) {
    	if (mDatabase == null)
    		return null;
    	
    	String url = null;
		
    	try {
			Cursor cursor = mDatabase.query(TABLE_NAME,
			        new String[] { "command" }, null, null, null, null, null);	
			
			if (cursor.getCount() <= 0) {
				cursor.close();
				return(null);
			}
			
			// The URL has the form
			// <server>cogniq/update/keep?p=<p>&count=<n>&id=<userid>&keep=<rec1>|<rec2>|, with a
			// '|' after every record. Records are appended as stored because KeepRec has already
			// escaped them for a query string.
			url = server + "cogniq";
			url += "/update/keep?p=";
			url += p;
			url += "&count=";
			url += cursor.getCount();
			url += "&id=";
			url += userid;
			url += "&keep=";

			cursor.moveToFirst();
			for(int i=0;i<cursor.getCount();i++) {
				url += cursor.getString(0);
				url += "|";
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
			  Log.i("ub", e.toString());
		}
    	return(url);
    }
    
    public void send(ContextWrapper con, String o, String u, String p) {
    	SQLiteDatabase mDatabase = openOrCreateDB(con);
    	// Arguments are passed in a different order: o is the server and u is the user id.
    	String url = makeSendURL(mDatabase, o, p, u);
    	
    	if (url != null) {
    		Log.i("ub", "keep URL = " + url);
    		String r = HttpConn.readUrlToString(url, false, false, null, null, null, null, null);
    		// A reply that is null, empty or starts with "OK" (case-sensitive) deletes every
    		// queued row. Any other reply keeps the rows for the next send.
    		if (r == null || r.compareToIgnoreCase("") == 0 || r.startsWith("OK"))
    			mDatabase.delete(TABLE_NAME, null, null);
    	}
    	mDatabase.close();
    }    
}
