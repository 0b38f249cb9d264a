/*
 * Counts usage events in a private SQLite database and uploads them on demand. Each increment call
 * opens the database (creating both tables if needed), looks up a row by its key columns, then
 * either rewrites that row with its count raised by one or inserts a new row with count 1, and
 * closes the database. send opens the database once, reads every row of each table, joins the rows
 * into a '|'-separated string of comma-separated fields, posts it as a form value, and empties the
 * table when the post result is null, empty or starts with "OK". The record-code upload always
 * carries one extra trailing entry holding the search count.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;

import java.net.UnknownHostException;
import java.util.ArrayList;

public class Statistics 
{
	private static final String TAG = "UB_Stats";
	private static final String DBNAME = "stats.db";
	
	private static final String MEDIA_COUNT_TABLE_NAME = "MEDIA_TABLE";
	private static final String REC_CODE_COUNT_TABLE_NAME = "REC_CODE_TABLE";
	
	public static enum MediaType {image, audio, video, pdf, dxf, dwg};

	/**
	 * Constant names double as SQL column names, and their order matches the CREATE TABLE column
	 * order, which incrementMediaStat relies on when it reads cursor columns by position 0 to 5.
	 */
	private enum MediaColumn {
		catCode, //int
		catVer, //int
		recCode, //int
		mediaType, //string
		fileName, 
		count //int
	}
	
	/**
	 * Constant names are the SQL column names; the order matches the table, so incrementRecCount
	 * can read positions 0, 1 and 2 directly.
	 */
	private enum RecCodeColumn {
		catCode, //int
		recCode, //int
		recCount //int
	}
	
	/**
	 * In-memory copy of one media row; incrementCount changes only this object, and
	 * storeMCEntryInDB writes the new count back.
	 */
	private class MediaCount {
		int catCode;
		int catVer;
		int recCode;
		String mediaType;
		String fileName;
		int count;
		MediaCount(int catCode, int catVer, int recCode, String mediaType, String fileName, int count) {
			this.catCode=catCode;
			this.catVer=catVer;
			this.recCode=recCode;
			this.mediaType=mediaType;
			this.fileName=fileName;
			this.count=count;
		}
		void incrementCount() {count++;}
		public String toString() { return "[" + catCode + "," + catVer + "," + recCode + "," + mediaType + "," + fileName + "," + count + "]"; }
	}
		
	
	/**
	 * In-memory copy of one record-code row, written back through storeRCCEntryInDB after
	 * incrementCount.
	 */
	private class RecCodeCount {
		int catCode;
		int recCode;
		int recCount;
		RecCodeCount(int catCode, int recCode, int recCount) {
			this.catCode=catCode;
			this.recCode=recCode;
			this.recCount=recCount;
		}
		void incrementCount() {recCount++;}
	}	
	
	

	
	/*
	 * roles of actions:
	 * open or create database
	 * store media or recCode stats
	 * incrementCount
	 * 
	 * send stats
	 */
	
	
	
	private static SQLiteDatabase openOrCreateDB(Context context) 
	{
		SQLiteDatabase db = null;	
		// Any failure to open is swallowed and the method returns null.
		try { db = context.openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null); } catch (Exception e) {}
		
		if (db != null) {
			try {
				// IF NOT EXISTS lets this run on every open without failing once the tables exist.
				String create_rec_table_cmd = "CREATE TABLE IF NOT EXISTS " + REC_CODE_COUNT_TABLE_NAME + " (" + RecCodeColumn.catCode.name() + " INTEGER, " + RecCodeColumn.recCode.name() + " INTEGER, " + RecCodeColumn.recCount.name() + " INTEGER)";
				db.execSQL(create_rec_table_cmd);
				
				String create_media_table_cmd = "CREATE TABLE IF NOT EXISTS " + MEDIA_COUNT_TABLE_NAME + " (" + MediaColumn.catCode.name() + " INTEGER, " + MediaColumn.catVer.name() + " INTEGER, " + MediaColumn.recCode.name() + " INTEGER, " + MediaColumn.mediaType.name() + " STRING, " + MediaColumn.fileName.name() + " STRING, " + MediaColumn.count.name() + " INTEGER)";
				db.execSQL(create_media_table_cmd);
			} catch (Exception e) { Log.i("ub", e.toString());}
		}
		
		return db;
	}
	
	/**
	 * With update true only recCount is written, onto rows matching catCode and recCode; with
	 * update false a full new row is inserted. A null object or a catCode of 0 writes nothing, so
	 * rows with catCode 0 are never stored here.
	 */
	private void storeRCCEntryInDB(SQLiteDatabase db, RecCodeCount recCodeCount, boolean update) 
	{
		ContentValues values = new ContentValues();
		
		if (recCodeCount != null && recCodeCount.catCode != 0) {
			if (update) {
				values.put(RecCodeColumn.recCount.name(), recCodeCount.recCount);
				// Both key values are ints, so they are concatenated straight into the selection
				// without quoting.
				String updateStr = RecCodeColumn.catCode.name() + "=" + recCodeCount.catCode + " AND " + RecCodeColumn.recCode.name() + "=" + recCodeCount.recCode;
				db.update(REC_CODE_COUNT_TABLE_NAME, values, updateStr, null);
			} else {
				values.put(RecCodeColumn.catCode.name(), recCodeCount.catCode);
				values.put(RecCodeColumn.recCode.name(), recCodeCount.recCode);
				values.put(RecCodeColumn.recCount.name(), recCodeCount.recCount);
				db.insert(REC_CODE_COUNT_TABLE_NAME, null, values);
			}
		}
		
		
	}
	
	/**
	 * Same rule as storeRCCEntryInDB: update rewrites only the count on rows matching all five key
	 * columns, otherwise a full row is inserted; null or catCode 0 writes nothing.
	 */
	private void storeMCEntryInDB(SQLiteDatabase db, MediaCount mediaCount, boolean update) 
	{
		ContentValues values = new ContentValues();
		
		if (mediaCount != null && mediaCount.catCode != 0) {
			Log.i("UB_Stats", "storing MediaCount: " + mediaCount.toString() + ", update: " + update);
			if (update) {
				values.put(MediaColumn.count.name(), mediaCount.count);
				String updateStr = MediaColumn.catCode.name() + "=" + mediaCount.catCode + " AND " + MediaColumn.catVer.name() + "=" + mediaCount.catVer + " AND " + MediaColumn.recCode.name() + "=" + mediaCount.recCode + " AND " + MediaColumn.mediaType.name() + "=? AND " + MediaColumn.fileName.name() + "=?";
				// The two string keys are passed as selection arguments for the ? placeholders;
				// String.valueOf turns a null into the text "null".
				db.update(MEDIA_COUNT_TABLE_NAME, values, updateStr, new String[] {String.valueOf(mediaCount.mediaType), String.valueOf(mediaCount.fileName)});
			} else {
				values.put(MediaColumn.catCode.name(), mediaCount.catCode);
				values.put(MediaColumn.catVer.name(), mediaCount.catVer);
				values.put(MediaColumn.recCode.name(), mediaCount.recCode);
				values.put(MediaColumn.mediaType.name(), mediaCount.mediaType);
				values.put(MediaColumn.fileName.name(), mediaCount.fileName);
				values.put(MediaColumn.count.name(), mediaCount.count);
				db.insert(MEDIA_COUNT_TABLE_NAME, null, values);
			}
		}
		
		
	}
	
	/************************ RecCount Stats **************************************************************************/
	
	public void incrementRecCount(Context context, String catName, int recCode) 
	{
		// Resolves the category name to its code through CategoriesDB, then uses the code-based
		// overload.
		CategoriesDB cOb = CategoriesDB.getCategoriesDB(context);
		int catCode = cOb.getCatCode(catName);
		incrementRecCount(context, catCode, recCode);
	}
	
	public void incrementRecCount(Context context, int catCode, int recCode) 
	{
		SQLiteDatabase openDB = openOrCreateDB(context);
		
		/*
		 * query again to see if entery already exists for RecCodeCount
		 */
		String query = RecCodeColumn.catCode.name() + "=" + catCode + " AND " + RecCodeColumn.recCode.name() + "=" + recCode;
		// Selecting "*" returns columns in table order, so positions 0, 1 and 2 below are catCode,
		// recCode and recCount. Example: no row for catCode 5, recCode 12 inserts (5,12,1); the
		// next call reads 1 and writes 2.
		Cursor c = openDB.query(REC_CODE_COUNT_TABLE_NAME, new String[] {"*"}, query, null, null, null, null);
			
		if (c.getCount() > 0) {
			c.moveToFirst();
			RecCodeCount recCodeObj;
			int _catCode = c.getInt(0);
			int _recCode = c.getInt(1);
			int _recCount = c.getInt(2);
			recCodeObj = new RecCodeCount(_catCode, _recCode, _recCount);
			// The cursor is closed before the write so no read is still open during the update.
			c.close();
			recCodeObj.incrementCount();
			storeRCCEntryInDB(openDB, recCodeObj, true);
		} else { //doesn't exist, create new RecCodeCount
			c.close();
			RecCodeCount recCodeObj;
			recCodeObj = new RecCodeCount(catCode, recCode, 1);
			storeRCCEntryInDB(openDB, recCodeObj, false);
		}  
			
		openDB.close();
		
	}
	

	/**
	 * Produces one "catCode,recCode,recCount" string per row with a nonzero catCode, then always
	 * appends "10000,0,searchCount", even when openDB is null or the table is empty. Example: one
	 * row (5,12,3) and searchCount 7 give ["5,12,3", "10000,0,7"].
	 */
	private static ArrayList<String> getAllRecCodeCountStrings(SQLiteDatabase openDB, int searchCount) 
	{
		ArrayList<String> stringsArray = new ArrayList<String>();
		
		if (openDB != null) {
			
			String query = null;
			Cursor c = null;
			
			try {
				
				query = null; //querying whole table, no selection statement
				c = openDB.query(REC_CODE_COUNT_TABLE_NAME, new String[] {"*"}, query, null, null, null, null);
				c.moveToFirst();
				
				// On an empty table getCount is 0 and the loop is skipped; otherwise it ends when
				// moveToNext reports no further row.
				while (c.getCount() > 0) {
					String rawStr = "";
					
					int _catCode = c.getInt(c.getColumnIndex(RecCodeColumn.catCode.name()));
					
					if (_catCode != 0) {
					
						int _recCode = c.getInt(c.getColumnIndex(RecCodeColumn.recCode.name()));
						int _recCount = c.getInt(c.getColumnIndex(RecCodeColumn.recCount.name()));
					
						rawStr += _catCode + ",";
						rawStr += _recCode + ",";
						rawStr += _recCount;
						stringsArray.add(rawStr);
						
					}
					
					if (c.moveToNext() == false) {
						break;
					}
				}
			} 
			finally {
				if (c != null)
					c.close();
			}
			
		}
		
		String rawStr = 10000 + "," + 0 + "," + searchCount;
		stringsArray.add(rawStr);
		
		return (stringsArray);
	}
	
	/**
	 * Joins entries with '|' between them and none at the end; ["5,12,3", "10000,0,7"] becomes
	 * "5,12,3|10000,0,7", and an empty list gives "".
	 */
	private static String getUrlRecCountString(ArrayList<String> strs) 
	{
		
		int arraySize = strs.size();
		String joined = "";
		
		for (int i=0; i< arraySize; ++i) {
			joined += strs.get(i);
			if (i < arraySize - 1) joined += "|";
		}
		
		return joined;
	}
	
	
	
	
	
	/**************************************** MEDIA - these media stats methods deal with MediaCount objects **************************************************************************/
	
	public void incrementMediaStat(Context context, int catCode, int catVer, int recCode, String mediaType, String fname) 
	{
		// Same read-modify-write as incrementRecCount, but a row is matched on all five key
		// columns, so a different file name or media type for the same record starts its own count
		// at 1.
		SQLiteDatabase openDB = openOrCreateDB(context);
		
		/*
		 * query again to see if entery already exists for MediaCount
		 */
		String query = MediaColumn.catCode.name() + "=" + catCode + " AND " + MediaColumn.catVer.name() + "=" + catVer + " AND " + MediaColumn.recCode.name() + "=" + recCode + " AND " + MediaColumn.mediaType.name() + "=? AND " + MediaColumn.fileName.name() + "=?";
		// mediaType and fname are bound to the two ? placeholders; "*" keeps columns in table
		// order for the positional reads below.
		Cursor c = openDB.query(MEDIA_COUNT_TABLE_NAME, new String[] {"*"}, query, new String[] {String.valueOf(mediaType), String.valueOf(fname)}, null, null, null);
			
		if (c.getCount() > 0) {
			c.moveToFirst();
			MediaCount mediaCountObj;
			int _catCode = c.getInt(0);
			int _catVer = c.getInt(1);
			int _recCode = c.getInt(2);
			String _mediaType = c.getString(3);
			String _fname = c.getString(4);
			int _count = c.getInt(5);
			mediaCountObj = new MediaCount(_catCode, _catVer, _recCode, _mediaType, _fname, _count);
			c.close();
			mediaCountObj.incrementCount();
			storeMCEntryInDB(openDB, mediaCountObj, true);
		} else { //doesn't exist, create new MediaCount
			c.close();
			MediaCount mediaCountObj;
			mediaCountObj = new MediaCount(catCode, catVer, recCode, mediaType, fname, 1);
			storeMCEntryInDB(openDB, mediaCountObj, false);
		}  
			
		openDB.close();
		
	}
	
	
	
	/************************** media methods *****************************************************************************/
	
	private static ArrayList<String> getAllMediaCountStrings(SQLiteDatabase openDB) 
	{
		// One string per row with a nonzero catCode, fields in the order
		// catCode,catVer,recCode,mediaType,fileName,count; unlike the record-code list there is no
		// trailing entry, so an empty table yields an empty list.
		ArrayList<String> stringsArray = new ArrayList<String>();
		
		if (openDB != null) {
			
			String query = null;
			Cursor c = null;
			
			try {
				
				query = null; //querying whole table, no selection statement
				c = openDB.query(MEDIA_COUNT_TABLE_NAME, new String[] {"*"}, query, null, null, null, null);
				c.moveToFirst();
				
				while (c.getCount() > 0) {
					String rawStr = "";
					
					int _catCode = c.getInt(c.getColumnIndex(MediaColumn.catCode.name()));
					
					if (_catCode != 0) {
						int _catVer = c.getInt(c.getColumnIndex(MediaColumn.catVer.name()));
						int _recCode = c.getInt(c.getColumnIndex(MediaColumn.recCode.name()));
						String _mediaType = c.getString(c.getColumnIndex(MediaColumn.mediaType.name()));
						String _fname = c.getString(c.getColumnIndex(MediaColumn.fileName.name()));
						int _count = c.getInt(c.getColumnIndex(MediaColumn.count.name()));
					
						rawStr += _catCode + ",";
						rawStr += _catVer + ",";
						rawStr += _recCode + ",";
						rawStr += _mediaType + ",";
						rawStr += _fname + ",";
						rawStr += _count;
						stringsArray.add(rawStr);
						
					}
										
					if (c.moveToNext() == false) {
						break;
					}
					
				}
			} 
			finally {
				if (c != null)
					c.close();
			}
			
		}

		return (stringsArray);
	}
	
	/**
	 * Same '|' join as getUrlRecCountString; two rows become "a|b" and an empty list becomes "".
	 */
	private static String getUrlMediaCountString(ArrayList<String> strs) 
	{
		
		int arraySize = strs.size();
		String joined = "";
		
		for (int i=0; i< arraySize; ++i) {
			joined += strs.get(i);
			if (i < arraySize - 1) joined += "|";
		}
		
		return joined;
	}
			
	
	
	
	
	/************************************ Rec Stats **************************************************************************/
	
	private void sendRecCountStats(Context context, SQLiteDatabase openDB, String baseUrl, String customerKey, String creatorId, String partnerId, int searchCount) 
	{
		String recCountString = null;
		// The payload always holds at least the search-count entry, so this request is made even
		// when no record codes were counted.
		recCountString = getUrlRecCountString(getAllRecCodeCountStrings(openDB, searchCount));
		
		Log.i("jjj", "stats sending recCountString: " + recCountString);
		
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		// baseUrl is concatenated with the path without adding a separator.
		String url = baseUrl + "cogniq/update/srs";
		
		HttpConn.addNV(names, values, "id", customerKey);
		HttpConn.addNV(names, values, "pl", UBActivity.getPlatform(context));
		HttpConn.addNV(names, values, "ver", "5.2");
		HttpConn.addNV(names, values, "pv", UBActivity.getBuildString(context));
		HttpConn.addNV(names, values, "pr", creatorId);
		HttpConn.addNV(names, values, "co", recCountString);
				
		String devID = UBActivity.getDeviceID(context);
		String platform = UBActivity.getPlatform(context);
		String result = null; 
		try {
			// An UnknownHostException leaves result null.
			result = HttpConn.httpPost(url, names, values, true, customerKey, devID, platform, creatorId, partnerId);
		} catch (UnknownHostException ex) {
			// no network service
		}
		// A null result, including the one left by an unknown host, also clears the table, so
		// those counts are not kept for a later send.
		if (result == null || result.equals("") || result.startsWith("OK")) {
			openDB.delete(REC_CODE_COUNT_TABLE_NAME, null, null);
		}
		
	}
	
	
	private void sendMediaCountStats(Context context, SQLiteDatabase openDB, String baseUrl, String customerKey, String creatorId, String partnerId)
	{
		// Media counts are built without any search-count entry, so an empty table sends an empty
		// "co" value.
		ArrayList<String> mediaCountStrings = getAllMediaCountStrings(openDB);
		String mediaCountUrlString = getUrlMediaCountString(mediaCountStrings);
		
		Log.i("jjj", "stats sending mediaCountString: " + mediaCountUrlString);
				
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		String url = baseUrl + "cogniq/update/ms";
		
		HttpConn.addNV(names, values, "id", customerKey);
		HttpConn.addNV(names, values, "pl", UBActivity.getPlatform(context));
		HttpConn.addNV(names, values, "ver", "1");
		HttpConn.addNV(names, values, "pv", UBActivity.getBuildString(context));
		HttpConn.addNV(names, values, "pr", creatorId);
		HttpConn.addNV(names, values, "co", mediaCountUrlString);
				
		String devID = UBActivity.getDeviceID(context);
		String platform = UBActivity.getPlatform(context);
		String result = null; 
		try {
			result = HttpConn.httpPost(url, names, values, true, customerKey, devID, platform, creatorId, partnerId);
		} catch (UnknownHostException ex) {
			// no network service
		}
		// Same clearing rule as the record-code upload: null, empty or "OK"-prefixed results
		// delete every media row.
		if (result == null || result.equals("") || result.startsWith("OK")) {
			openDB.delete(MEDIA_COUNT_TABLE_NAME, null, null);
		}
		
		
	}
	
	
	/**
	 * Opens the database once for both uploads and always closes it. A SQLiteException is
	 * swallowed; if it comes from the record-code upload, the media upload is skipped for this
	 * call.
	 */
	public void send(Context context, String baseUrl, String customerKey, String creatorId, String partnerId, int searchCount)
	{
		SQLiteDatabase openDB = openOrCreateDB(context);
		
		if (openDB != null) {
			
			try {
				// send log results...
				sendRecCountStats(context, openDB, baseUrl, customerKey, creatorId, partnerId, searchCount);
				sendMediaCountStats(context, openDB, baseUrl, customerKey, creatorId, partnerId);
				
			} catch (SQLiteException e) {}
			finally {
				openDB.close();
			}
		}
	
	}

}
