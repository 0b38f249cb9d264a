package com.quanetix.android.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.util.ArrayList;

/*
 * Stores the ids of items deleted on this device,
 * together with the time they were deleted.
 */

public abstract class DeletedDB {

	private Context context;
	
	public DeletedDB(Context context) {
		this.context = context;
		
	}
	
	/**
	 * Erases all records from the table
	 */
	public void removeAll() {
		SQLiteDatabase db = openOrCreateDB();
        
        if (db != null) {
        	// A null where clause deletes every row.
        	db.delete(getTableName(), null, null);
        	db.close();
		}
	}
	
	public void removeRecord(String id) {
		SQLiteDatabase db = openOrCreateDB();        
	    if (db != null) {
	    	db.delete(this.getTableName(), "id=?", new String[] {id});
	    	db.close();
		}
	}
	
	// opens the database in the app's data directory and creates the table if needed
	protected SQLiteDatabase openOrCreateDB() {
		SQLiteDatabase db = null;

		try {
			// If the open fails, the exception is logged and null is returned. Every caller treats
			// null as having nothing to do.
			db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(context) + this.getDBName(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		if(db != null){
			try{
				// The table is created on every open, so subclasses never need a separate setup
				// step.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + this.getTableName() + "(time LONG, id STRING);");
			}catch(Exception e){
				Log.i("ub", e.toString());
			}
		}

		return db;
	}
	
	/**
	 * 
	 * @param time in milliseconds to return ids for
	 * @return ArrayList of ids deleted at or after the given time, newest first
	 */
	public ArrayList<String> getRecordsAfterDate(long time){
		
		ArrayList<String> results = new ArrayList<String>();
		
		SQLiteDatabase m_db = this.openOrCreateDB();
		
		if (m_db == null){
			return results;
		}
		
		Cursor c;
		
		try {
			// The time is bound as text. SQLite's numeric column affinity converts it back to a
			// number for the comparison.
			c = m_db.query(getTableName(), new String[] {"id"}, "time >= ?", new String[] {"" + time}, null, null, "time DESC");
			while(c.moveToNext()) {  
				results.add(c.getString(c.getColumnIndexOrThrow("id")));
				
			}
			c.close();
		}
		catch(SQLException e) {
			Log.e("ub", "Exception on query" + e.toString());
		}
		// The database is closed even when the query fails, but a cursor opened before the
		// exception is not closed.
		m_db.close();
		
		return results;
	}
	
	public int size()
	{
		int ret=0;
		
    	try{
    	
	    		SQLiteDatabase m_db = openOrCreateDB();
	    		if (m_db == null){
	    			return 0;
	    		}
	    		
    			String[] args =  {};
    			Cursor c  = m_db.rawQuery("SELECT count(*) as size from " + this.getTableName(), args);

	        	// count(*) always yields one row, so this check holds whenever the query runs.
	        	if(c.getCount() == 1){
	        		c.moveToFirst();
	        		ret = c.getInt(c.getColumnIndex("size"));
	        	}//if
	        	c.close();
	        	
	        	m_db.close();
    	}catch(SQLiteException e){
    		Log.i("ub", e.getMessage());
    	}
		
        return ret;
	}

	protected abstract String getTableName();
	protected abstract String getDBName();
}
