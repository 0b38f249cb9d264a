/*
 * Keeps the category registry in an SQLite file named cats.db inside the app's data directory. The
 * file has two tables: cats, with one row per category (name, version, code, meta id, type), and
 * cat_info, which tracks each category's live and current versions and its download status.
 * getCategoriesDB hands out one shared instance, whose constructor reads every cats row into two
 * in-memory maps, one keyed by name and one by code; several lookups try these maps before going
 * to the file. Every database method opens its own read-write connection through getSQLDB and
 * closes it before returning. Each category's content lives in its own "<catCode>.db" file, which
 * moveFromLoadingDir moves from the loading directory into the data directory before marking its
 * cat_info status as 2.
 */
package com.quanetix.android.category;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.quanetix.android.UBActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.SQLiteRec;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Only getCategoriesDB creates instances, because the constructor is private. Each instance's maps
 * reflect the cats table as it was when that instance was built.
 */
public class CategoriesDB {
	private static final String TAG = "UB_CATS_DB";

    public static final String DB_TABLE_NAME_CATS = "cats";
    public static final String DB_TABLE_NAME_CATS_INFO = "cat_info";
    public static final String DB_NAME = "cats.db";
    
    /**
     * Each constant's name() is used as the SQL column name, both in createTables and in every
     * query, so renaming a constant renames the column and stops it matching database files that
     * already exist.
     */
    public enum ColumnNameCats {
		name, version, catcode, metaid, cattype
	}
	/**
	 * Works like ColumnNameCats but for cat_info. The methods below treat a status value of 2 as
	 * downloaded, or live.
	 */
	public enum ColumnNameCatInfo {
		catcode, identifier, live_version, current_version, live_name, 
		current_name, new_version_exists, show_new_version_exists, status
	}
    
	/**
	 * getCategoriesDB replaces this when the file is missing or its path has changed, and
	 * resetInstance clears it, so the next call rebuilds the caches from disk.
	 */
	private static CategoriesDB instance = null;
	/**
	 * Only the constructor fills this cache. If two rows share a name, the later row wins. Later
	 * writes to the tables (updates, deletes) do not change it.
	 */
	private HashMap<String, ContentCategory> cats = new HashMap<String, ContentCategory>();
	/**
	 * Maps a category code to its name, which is the key into cats. Lookups by code therefore go
	 * through both maps.
	 */
	private SparseArray<String> catCodeToNameMap = new SparseArray<String>();
	private File dbFile;
    /**
     * A null value means "not computed yet". getFTSCategories builds the list once from cats and
     * then reuses it.
     */
    private ArrayList<ContentCategory> ftsCategories;
	
	/**
	 * dataDir is joined to DB_NAME with no separator added, so it must already end with one.
	 */
	private CategoriesDB(Context context, String dataDir) {

    	File dir = new File(dataDir);
    	boolean success = false;
    	
    	// If the directory can't be created, dbFile stays null. getSQLDB then returns null, and
    	// every method falls back to its empty or default result.
    	if (!dir.exists()) {
        	success = dir.mkdirs();
    	} else {
    		success = true;
    	}
    		
    	if (success) {
    		dbFile = new File(dataDir + DB_NAME);
            // Tables are created only when the file is first made. An existing file is opened as
            // it stands.
            if (!dbFile.exists()) {
            	try {
	                SQLiteDatabase sqldb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
	                if (sqldb != null) {
	                	createTables(sqldb);
	                	sqldb.close();
	                }
            	} catch (SQLiteException se) {
            		Log.e("jjj", "CategoriesDB: " + se.toString());
            	}
            }
            
            // The creating connection above was already closed, so a new read-write connection is
            // opened here for the initial load.
            SQLiteDatabase sqldb = getSQLDB();
            Cursor cursor = null;
            
            if (sqldb != null) {
	            try {
					cursor = query(sqldb, DB_TABLE_NAME_CATS, new String[] {"*"}, null);
					// If query failed and returned null, this call throws NullPointerException,
					// which is caught below. The maps then stay empty.
					cursor.moveToFirst();
					int resCount = cursor.getCount();
		            for (int i=0; i<resCount; i++) {
		            	ContentCategory cat = getCategory(context, cursor);
		            	String catName = cat.getName();
		            	cats.put(catName, cat);
		            	catCodeToNameMap.put(cat.getCatCode(), catName);
		            	cursor.moveToNext();
		            }
	            } catch (NullPointerException npe) {
	            	Log.e("ub", "CategoriesDB<init>: " + npe);
	            } finally {
		            if (cursor != null) {
		            	cursor.close();
		            }
		           	// The close is in finally so the connection is released even when loading a
		           	// row throws.
		           	sqldb.close();
		        }
            }
    	}
    	
    	ftsCategories = null;
	}
	
	/**
	 * Throws away the cached instance when cats.db is missing, for example after deletion, or when
	 * the data directory resolves to a different path. The new instance then recreates the file
	 * and reloads both maps.
	 */
	public static CategoriesDB getCategoriesDB(Context context) {
		String dataDir = UBActivity.getDataDir(context);
		File dbFile = new File(dataDir + DB_NAME);
		if (!dbFile.exists()) {
			instance = null;
		}
		if (instance != null) {
			File instFile = instance.getDBFile();
			if (instFile == null || !instFile.getAbsolutePath().equals(dbFile.getAbsolutePath())) {
				instance = null;
			}
		}
		if (instance == null) {
			instance = new CategoriesDB(context, dataDir);
		}
        return instance;
	}
	
	/**
	 * Both statements use IF NOT EXISTS, so running this against a file that already has the
	 * tables changes nothing.
	 */
	public static void createTables(SQLiteDatabase sqldb) {
		// categories table
		sqldb.execSQL("CREATE TABLE IF NOT EXISTS " + " " + DB_TABLE_NAME_CATS + " (" +
		 										      ColumnNameCats.name.name() + " STRING, " +
		 											  ColumnNameCats.version.name() + " INTEGER, " +
		 											  ColumnNameCats.catcode.name() + " INTEGER, " +
		 											  ColumnNameCats.metaid.name() + " INTEGER, " +
		 											  ColumnNameCats.cattype.name() + " INTEGER);");
		
		// category update status table
		sqldb.execSQL("CREATE TABLE IF NOT EXISTS " + " " + DB_TABLE_NAME_CATS_INFO + " (" +
																ColumnNameCatInfo.catcode.name() + " INTEGER, " +
																ColumnNameCatInfo.identifier.name() + " STRING, " +
																ColumnNameCatInfo.live_version.name() + " INTEGER, " + 
																ColumnNameCatInfo.current_version.name() + " INTEGER, " +
																ColumnNameCatInfo.live_name.name() + " STRING, " +
																ColumnNameCatInfo.current_name.name() + " STRING, " + 
																ColumnNameCatInfo.new_version_exists.name() + " INTEGER, " + 
																ColumnNameCatInfo.show_new_version_exists.name() + " INTEGER, " + 
																ColumnNameCatInfo.status.name() + " INTEGER);");
	}

	/**
	 * Forces the next getCategoriesDB call to build a fresh instance and re-read the cats table.
	 */
	public static void resetInstance() {
		instance = null;
	}

	private File getDBFile() {
		return dbFile;
	}
	
	/**
	 * Returns null when there is no file path, the file doesn't exist, or opening fails. Each call
	 * opens a new connection, and the caller must close it.
	 */
	private SQLiteDatabase getSQLDB() {
		if (dbFile == null) {
			return null;
		}
		SQLiteDatabase db = null;
		try {
			if (dbFile.exists()) {
				db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			}
		} catch (SQLiteException se) {
			Log.e("jjj", se.toString());
		}
		return db;
	}
	
	/**
	 * Returns null instead of throwing when db is null or the SQL fails. Some callers check for
	 * null; others rely on catching the NullPointerException that follows.
	 */
	public static Cursor query(SQLiteDatabase db, String tableName, String[] columns, String whereClause) {
		try {
			return db.query(tableName, columns, whereClause, null, null, null, null);
		} catch (NullPointerException npe) {
			Log.e("ub", "DB query " + npe.toString());
		} catch (SQLiteException sqle) {
			Log.e("ub", "DB query " + sqle.toString());
		}
		return null;
	}
	
	// same as above, with bound arguments for the where clause
	private static Cursor query(SQLiteDatabase db, String tableName, String[] columns, String whereClause, String[] whereArgs) {
		try {
			// whereArgs are bound to the "?" placeholders, so names containing quotes need no
			// escaping.
			return db.query(tableName, columns, whereClause, whereArgs, null, null, null);
		} catch (NullPointerException npe) {
			Log.e("ub", "DB query " + npe.toString());
		} catch (SQLiteException sqle) {
			Log.e("ub", "DB query " + sqle.toString());
		}
		return null;
	}
	
	/**
	 * Tries an exact name match first. Only if that finds nothing does it scan every cats row and
	 * ask each category whether it contains catCode; the first row that answers yes wins. A null
	 * or empty name skips the first step, a code of zero or less skips the second, and null is
	 * returned when neither step matches.
	 */
	public ContentCategory find(Context context, int catCode, String catName) {
		Cursor cursor = null;
		
		if (catName != null && catName.length() > 0) {
			SQLiteDatabase sqldb = getSQLDB();
			if (sqldb != null) {
			    try {
			    	String columns[] = new String[] {"*"};
			    	String whereClause = ColumnNameCats.name.name() + "=?";
			    	cursor = query(sqldb, DB_TABLE_NAME_CATS, columns, whereClause, new String[] {catName});
					if  (cursor != null) {
						cursor.moveToFirst();
						if (cursor.getCount() > 0) {
							ContentCategory cat = getCategory(context, cursor);
							return cat;
						}
					}
				} finally {
		            if (cursor != null) {
		            	cursor.close();
		            }
		            if (sqldb != null) {
		            	sqldb.close();
		            }
				}
	        }
		}
		
		if (catCode > 0) {
			SQLiteDatabase sqldb = getSQLDB();
			if (sqldb != null) {
				cursor = query(sqldb, DB_TABLE_NAME_CATS, new String[] {"*"}, null);
				if  (cursor != null) {
			    	cursor.moveToFirst();
			    	int rowCount = cursor.getCount();
			    	for (int i=0; i<rowCount; i++) {
		        		ContentCategory cat = getCategory(context, cursor);
		        		if (cat.contains(context, catCode)) {
		        			// This block has no finally, so both resources are closed by hand
		        			// before the early return.
		        			cursor.close();
			            	sqldb.close();
		        			return cat;
		        		}
		        		cursor.moveToNext();
		        	}
			    	cursor.close();
				}
				sqldb.close();
			}
		}
		return null;
	}
	
	/**
	 * Resolves catName through the cached map only, so an unknown name gives an empty list.
	 * SQL-style categories are answered with one query against the category's own "ct" table.
	 * Other categories are asked for each code's title one by one.
	 */
	public ArrayList<IndexRecord> findIndexRecords(Context context, String catName, SparseIntArray recordCodes) {
		ArrayList<IndexRecord> recs = new ArrayList<IndexRecord>();
		
		SparseIntArray added = new SparseIntArray();
		int len = recordCodes.size();
		
		ContentCategory cat = cats.get(catName);

		if (cat != null) {
	        if (cat.getIsSQLStyle(context)) {
	        	String titleSql = "";
	    		// With codes {5, 9}, this builds "name='5' OR name='9' OR ".
	    		for (int i=0; i<len; i++) {
	    			int recCode = recordCodes.valueAt(i);
	    			if (added.get(recCode, -1) == -1) {
	    				titleSql += "name='" + recCode + "' OR ";
	    			}
	    		}
	    		if (titleSql.length() > 0) {
	    			// Removes the final four characters, " OR ", leaving "name='5' OR name='9'".
	    			titleSql = titleSql.substring(0, titleSql.length()-4);
	    			
	    			// open db
	    			SQLiteDatabase sqldb = null;
	    			try {
			        	sqldb = SQLiteDatabase.openDatabase(
			        			cat.getSQLStyleDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			        	String[] cols = { "*" };
			            Cursor colCursor = sqldb.query("ct", cols, titleSql, null, null, null, null);
			            if (colCursor.getCount() > 0) {
			            	colCursor.moveToFirst();
			            	int rowCount = colCursor.getCount();
					    	for (int i=0; i<rowCount; i++) {
					        	String recName = colCursor.getString(colCursor.getColumnIndexOrThrow("name"));
					        	String title = colCursor.getString(colCursor.getColumnIndexOrThrow("title"));
					        	// Record names are expected to be numeric. A non-numeric name
					        	// throws NumberFormatException, which this catch does not handle.
					        	int recordCode = Integer.parseInt(recName);
								added.put(recordCode, recordCode);
					    		
					    		recs.add(new IndexRecord(new RecordUrl(recName), cat, title, 0));
					    		
					    		colCursor.moveToNext();
					    	}
			            	colCursor.close();
			            }
			        } catch (SQLiteException se) {
			    		Log.e("ub", "CategoriesDB.findIndexRecords(): " + se);
			    	} finally {
				    	if (sqldb != null) {
				    		sqldb.close();
				    	}
			    	}
		        }
	        } else {
	        	// Here `added` prevents duplicates, so a code that appears twice in recordCodes
	        	// yields one record. Codes for which the category has no title are skipped.
	        	for (int i=0; i<len; i++) {
	        		int recCode = recordCodes.valueAt(i);
	        		if (added.get(recCode, -1) == -1) {
	        			String title = cat.getTitleFromRecordId(context, recCode);
	        			if (title != null) {
		        			added.put(recCode, recCode);
							recs.add(new IndexRecord(new RecordUrl(recCode), cat, title, 0));
	        			}
	        		}
	        	}
	        }
		}
		
		return recs;
	}
	
	
	
	/**
	 * Counts cats rows, optionally skipping any category that ResourceDB reports as having a
	 * resource of extra type "HID". Pass a null list to get only the count. If the query fails,
	 * the NullPointerException is caught and the count reached so far (0) is returned.
	 */
	public int collectListModelItems(Context context, ArrayList<Category> list, boolean filterHID) {
		int catCount = 0;
		SQLiteDatabase sqldb = getSQLDB();
		if (sqldb != null) {
			Cursor cursor = query(sqldb, DB_TABLE_NAME_CATS, new String[] {"*"}, null);
			try {
				cursor.moveToFirst();
				int rowCount = cursor.getCount();
				for (int i=0; i<rowCount; i++) {
					String catName = cursor.getString(cursor.getColumnIndexOrThrow(ColumnNameCats.name.name()));
					boolean doAdd = true;
					if (filterHID) {
						// This opens a ResourceDB lookup for each row while the cats cursor is
						// still open.
						if (ResourceDB.getResourceDB(context).hasResourceByExtraType(context, catName, "HID")) {
							doAdd = false;
						}
					}
					if (doAdd) {
						if (list != null) {
							list.add(getCategory(context, cursor));
						} 
	        			catCount++;
					}
	        		cursor.moveToNext();
	        	}
			} catch (NullPointerException npe) {
				Log.e("ub", "collectListModelItems: " + npe);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
	        sqldb.close();
		}
        return catCount;
	}
	

	/**
	 * Only items whose isSeachable() is true are added. Entries are keyed by category name, so an
	 * existing entry with the same name is replaced.
	 */
	public void collectCategorySearchItems(Context context, HashMap<String, CategorySearchItem> list, String creatorId) {
		SQLiteDatabase sqldb = getSQLDB();
		if (sqldb != null) {
			String columns[] = new String[] {ColumnNameCats.name.name(), ColumnNameCats.catcode.name()};
			Cursor cursor = query(sqldb, DB_TABLE_NAME_CATS, columns, null);
			try {
				cursor.moveToFirst();
				int rowCount = cursor.getCount();
				for (int i=0; i<rowCount; i++) {
					String catName = cursor.getString(cursor.getColumnIndexOrThrow(ColumnNameCats.name.name()));
					int catCode = cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));
					CategorySearchItem catSearchItem = new CategorySearchItem(context, catName, catCode, creatorId);
					if (catSearchItem.isSeachable()) {
						list.put(catName, catSearchItem);
					}
	        		cursor.moveToNext();
	        	}
				cursor.close();
			} catch (NullPointerException npe) {
				Log.e("ub", "collectCategorySearchItems: " + npe);
			}
	        sqldb.close();
		}
	}

	/**
	 * The integer code is written straight into the where clause. The first matching row's name is
	 * returned, or null when there is no match or no database.
	 */
	public String getCatName(int catCode) {
		String catName = null;
		SQLiteDatabase sqldb = getSQLDB();
		if (sqldb != null) {
			String columns[] = new String[] {ColumnNameCats.name.name()};
			String whereClause = ColumnNameCats.catcode.name() + "=" + catCode;
			Cursor cursor = CategoriesDB.query(sqldb, CategoriesDB.DB_TABLE_NAME_CATS, columns, whereClause);

			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					catName = cursor.getString(cursor.getColumnIndexOrThrow(ColumnNameCats.name.name()));
				}
				cursor.close();
			}
			sqldb.close();
		}
		return catName;
	}

	/**
	 * Returns null when catCode has no cats row or the database can't be opened.
	 */
	public SQLiteRec getSQLiteRec(int catCode) {
		SQLiteRec loadingRec = null;
		SQLiteDatabase sqldb = getSQLDB();
		if (sqldb != null) {
			String columns[] = new String[] {ColumnNameCats.version.name()};
			String whereClause = ColumnNameCats.catcode.name() + "=" + catCode;
			Cursor cursor = CategoriesDB.query(sqldb, CategoriesDB.DB_TABLE_NAME_CATS, columns, whereClause);

			if (cursor != null) {
				try {
					cursor.moveToFirst();
					if (cursor.getCount() > 0) {
		            	int version = cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNameCats.version.name()));
						// The uid joins the code, "0000" and the version as text. For example,
						// code 12 with version 3 gives "1200003".
						String uid = catCode + "0000" + version;
		            	loadingRec = new SQLiteRec(uid, "" + version, 
		            							   "cat", 
		            							   "" + catCode, "", -1);
					}
	            	cursor.close();
				} catch (SQLiteException se) {
					Log.e("jjj", se.toString());
				}
			}
			sqldb.close();
		}
		return loadingRec;
	}
	
	/**
	 * Builds the same kind of record as getSQLiteRec for every cats row. The list is empty when
	 * the database is unavailable.
	 */
	public ArrayList<SQLiteRec> getSQLiteRecs() {
		ArrayList<SQLiteRec> sqliteRecs = new ArrayList<SQLiteRec>();
		SQLiteDatabase sqldb = getSQLDB();
		if (sqldb != null) {
			String columns[] = new String[] {"*"};
			Cursor cursor = CategoriesDB.query(sqldb, CategoriesDB.DB_TABLE_NAME_CATS, columns, null);
			if (cursor != null) {
				try {
					cursor.moveToFirst();
					int resCount = cursor.getCount();
			        for (int i=0; i<resCount; i++) {
		            	int version = cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNameCats.version.name()));
		            	int catCode = cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));
						String uid = catCode + "0000" + version;
		            	SQLiteRec rec = new SQLiteRec(uid, "" + version, 
		            							      "cat", 
		            							      "" + catCode, "", -1);
			           	sqliteRecs.add(rec);
				    	cursor.moveToNext();
			        }
			        cursor.close();
	            } catch (SQLiteException se) {
	            	Log.e("jjj", se.toString());
	            }
	        }
            sqldb.close();
        }
		return sqliteRecs;
	}
	
	public ContentCategory getCategory(Context context, int catCode) {
		// A code of zero or less, or one not in the cache, always goes to the database. The
		// category built from that query is not added to the cache.
		if (catCode > 0 && catCodeToNameMap.indexOfKey(catCode) >= 0) {
			return cats.get(catCodeToNameMap.get(catCode));
		} else {
			SQLiteDatabase sqldb = getSQLDB();
			ContentCategory cat = null;
			if (sqldb != null) {
	            String catCodeWhere = ColumnNameCats.catcode.name() + "=" + catCode;
	            Cursor cursor = CategoriesDB.query(sqldb, CategoriesDB.DB_TABLE_NAME_CATS, new String[] {"*"}, catCodeWhere);
				if  (cursor != null) {
					cursor.moveToFirst();
					if (cursor.getCount() > 0) {
						// catCode is passed in so the row builder does not read the code column
						// again.
						cat = getCategory(context, cursor, catCode, null);
					}
					cursor.close();
				}
				sqldb.close();
			}
			return cat;
		}
	}
	
	/**
	 * Works like getCategory by code but looks up by name. A null name skips the cache, and
	 * String.valueOf turns it into the literal text "null" for the query.
	 */
	public ContentCategory getCategory(Context context, String catName) {
		if (catName != null && cats.containsKey(catName)) {
			return cats.get(catName);
		} else {
			SQLiteDatabase sqldb = getSQLDB();
			ContentCategory cat = null;
			if (sqldb != null) {
	            String nameWhere = ColumnNameCats.name.name() + "=?";
	            Cursor cursor = CategoriesDB.query(sqldb, CategoriesDB.DB_TABLE_NAME_CATS, new String[] {"*"}, nameWhere,
	            		new String[] {String.valueOf(catName)});
				if  (cursor != null) {
					cursor.moveToFirst();
					if (cursor.getCount() > 0) {
						cat = getCategory(context, cursor, 0, catName);
					}
					cursor.close();
				}
				sqldb.close();
			}
			return cat;
		}
	}
	
	/**
	 * Walks the HashMap's values, so the index follows HashMap iteration order, not table order.
	 * An index out of range returns null.
	 */
	public ContentCategory getCategoryByIndex(int indx) {
		ContentCategory cat = null;
		if (indx >= 0 && indx < cats.size()) {
			int i = 0;
			Collection<ContentCategory> vals = cats.values();
			Iterator<ContentCategory> iter = vals.iterator();
			while (iter.hasNext()) {
				cat = iter.next();
				if (i == indx) {
					break;
				}
				i++;
			}
		}
		return cat;
	}
	
	/**
	 * Tries each category code in cats-table order and stops at the first category whose own
	 * database holds recCode. That record's title is appended to catRecName.
	 */
	public ContentCategory getCategoryByRecCode(Context context, int recCode, StringBuilder catRecName) {
		SQLiteDatabase sqldb = getSQLDB();
		if (sqldb != null) {
			String columns[] = new String[] {ColumnNameCats.catcode.name()};
			Cursor catCursor = CategoriesDB.query(sqldb, CategoriesDB.DB_TABLE_NAME_CATS, columns, null);
			ContentCategory cat = null;
			if (catCursor != null) {
				catCursor.moveToFirst();
				int resCount = catCursor.getCount();
		        for (int i=0; i<resCount; i++) {
	            	int catCode = catCursor.getInt(catCursor.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));
		            cat = getCatWithRecCode(context, catCode, recCode, catRecName);
		            if (cat != null) {
		            	break;
		            }
		            catCursor.moveToNext();
		        }
		        catCursor.close();
	        }
			sqldb.close();
			return cat;
		}

		return null;
	}

	   /**
	    * Only answers for categories that are in the cache and are SQL-style. For those it looks
	    * up the "ct" row whose name equals recCode. openDatabase is called outside the try, so a
	    * failure to open is thrown to the caller.
	    */
	   public ContentCategory getCatWithRecCode(Context context, int catCode, int recCode, StringBuilder catRecName) {
			ContentCategory cat = cats.get(catCodeToNameMap.get(catCode));
			if (cat != null && cat.getIsSQLStyle(context)) {
				SQLiteDatabase sqldb = SQLiteDatabase.openDatabase(cat.getSQLStyleDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
				boolean hasRec = false;
			    Cursor cursor = null;
			    try {
			        cursor = sqldb.query("ct", new String[] {"title"},
			        		 			 "name=?", 
			        		 			 new String[] { "" + recCode }, 
			        		 			 null, null, null);
			        if (cursor != null) {
			            if (cursor.getCount() > 0) {
			            	hasRec = true;
			            	if (catRecName != null) {
			            		cursor.moveToFirst();
			            		String catRec = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			            		catRecName.append(catRec);
			            	}
				        }
			        }
			    } catch (SQLiteException se) {
					Log.e(TAG, "CategoriesDB.getCategoryByRecCode(): " + se);
				} finally {
			    	if (cursor != null) {
			    		cursor.close();
			    	}
			    	sqldb.close();
		        }
		        if (hasRec) {
		        	return cat;
		        }
			}
			return null;
		}

	   
	/**
	 * The result is computed once per instance from the cached categories. Because getCategoriesDB
	 * can replace the instance, the list is rebuilt after a reload.
	 */
	public ArrayList<ContentCategory> getFTSCategories(Context context) {
		Log.i("fts", "ftsCats: " + (ftsCategories == null ? "null" : ftsCategories.size()));
		if (ftsCategories == null) {
			ftsCategories = new ArrayList<ContentCategory>();
			Iterator<ContentCategory> iter = cats.values().iterator();
			while (iter.hasNext()) {
				ContentCategory cat = iter.next();
				Log.i("fts", "CAT Check:");
				if (cat.getIsFTSCategory(context)) {
					Log.i("fts", "FTS FOUND!");
					ftsCategories.add(cat);
				} else {
					Log.i("fts", "NOT FTS");
				}
			}
		}
		return ftsCategories;
	}

	/**
	 * The cursor must already sit on a row. Every column is read from that row.
	 */
	private ContentCategory getCategory(Context context, Cursor cursor) {
		return getCategory(context, cursor, 0, null);
	}
	
	/**
	 * A null resourceName or a resourceCode of zero or less means "take it from the row". Callers
	 * that already know one of these pass it in.
	 */
	private ContentCategory getCategory(Context context, Cursor cursor, int resourceCode, String resourceName) {
    	// category table
    	if (resourceName == null) {
			resourceName = cursor.getString(cursor.getColumnIndexOrThrow(ColumnNameCats.name.name()));
    	}
		int version = cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNameCats.version.name()));
		int metaId = cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNameCats.metaid.name()));
		if (resourceCode <= 0) {
			resourceCode = cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));
		}
		int catTypeCode = cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNameCats.cattype.name()));
		return (ContentCategory) Category.createCategory(context, resourceName, version, resourceCode, metaId, catTypeCode);
	}
	
	/**
	 * Returns 0 when the name has no row or the database is unavailable.
	 */
	public int getCatCode(String name) {
		 int catCode = 0;
		SQLiteDatabase sqldb = getSQLDB();
		if (sqldb != null) {
	    	String columns[] = new String[] {ColumnNameCats.catcode.name()};
	    	String whereClause = ColumnNameCats.name.name() + "=?";
	    	Cursor cursor = query(sqldb, DB_TABLE_NAME_CATS, columns, whereClause, new String[] {String.valueOf(name)});
			if  (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					catCode = cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));
				}
				cursor.close();
			}
			sqldb.close();
		}
		return catCode;
	}
	
	/**
	 * Sets version to -1 on the rows matching the category's name, and skips the write when the
	 * first row already holds -1. When getSQLDB returns null, the null cursor causes a
	 * NullPointerException, which is caught and logged.
	 */
	public void nullOutVersion(ContentCategory cat) {
		SQLiteDatabase sqldb = null;
    	Cursor versionCursor = null;
    	try {
    		sqldb = getSQLDB();
            String selection = ColumnNameCats.name.name() + "=?";
            String[] selectionArgs = new String[] {String.valueOf(cat.getName())};
		    String[] columns = new String[] {ColumnNameCats.version.name()};
            versionCursor = CategoriesDB.query(sqldb, CategoriesDB.DB_TABLE_NAME_CATS, columns, selection, selectionArgs);
            versionCursor.moveToFirst();
        	// An empty result still runs the update, which then matches no rows.
        	if (versionCursor.getCount()<=0 || versionCursor.getInt(versionCursor.getColumnIndexOrThrow(ColumnNameCats.version.name())) != -1) {
	    		ContentValues values = new ContentValues();
	    		values.put(ColumnNameCats.version.name(), -1);
        		sqldb.update(DB_TABLE_NAME_CATS, values, selection, selectionArgs);
        	}
		} catch (NullPointerException npe) {
			Log.i("ub", "nullOutVersion " + npe.toString());
		} catch (SQLiteException sqle) {
			Log.i("ub", "nullOutVersion " + sqle.toString());
		} finally {
            if (versionCursor != null) {
            	versionCursor.close();
            }
			if (sqldb != null) {
				sqldb.close();
			}
    	}
	}

	/**
	 * Uses the same lookup as getCatWithRecCode but returns the title instead. It returns null for
	 * an unknown or non-SQL-style category, or a missing record.
	 */
	public String getTitleByRecordCode(Context context, int catCode, int recordCode) {
		ContentCategory cat = cats.get(catCodeToNameMap.get(catCode));
		String title = null;
		if (cat != null && cat.getIsSQLStyle(context)) {
			SQLiteDatabase sqldb = SQLiteDatabase.openDatabase(cat.getSQLStyleDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		    Cursor cursor = null;
		    try {
		        cursor = sqldb.query("ct", new String[] {"title"},
		        		 			 "name=?", 
		        		 			 new String[] { "" + recordCode }, 
		        		 			 null, null, null);
		        if (cursor != null) {
		            if (cursor.getCount() > 0) {
		            	cursor.moveToFirst();
		            	title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		            	cursor.moveToNext();
	            		cursor.close();
			        }
		        }
		    } catch (SQLiteException se) {
				Log.e("ub", "CategoriesDB.findIndexRecords(): " + se);
			} finally {
		    	sqldb.close();
	        }
		}
		return title;
	}

	/**
	 * Returns the codes joined by commas and also adds them to catCodes when that list is
	 * non-null. For example, codes 3 and 7 give "3,7". With no rows the result is an empty string.
	 */
	public String getAllCatCodes(ArrayList<Integer> catCodes) {
		String catCodesString = ""; 
		SQLiteDatabase sqldb = getSQLDB();
		if (sqldb != null) {
			Cursor cursor = query(sqldb, DB_TABLE_NAME_CATS, new String[] {ColumnNameCats.catcode.name()}, null);
			if  (cursor != null) {
		    	cursor.moveToFirst();
		    	int rowCount = cursor.getCount();
		    	for (int i=0; i<rowCount; i++) {
		    		if (cursor.getCount()>0) {
			    		int catCode = cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));
		    			catCodesString += catCode + ",";
		    			if (catCodes != null) {
			        		catCodes.add(catCode);
		    			}
		    		}
		            cursor.moveToNext();
		    	}
		    	cursor.close();
			}
			sqldb.close();
		}
		if (catCodesString.length() > 0) {
			// Removes the trailing comma that the loop adds after every code.
			catCodesString = catCodesString.substring(0, catCodesString.length()-1);
		}
		return catCodesString;
	}
	
	/**
	 * Counts the cats rows. Returns 0 when the database or the query is unavailable.
	 */
	public int getNumCats() {
		SQLiteDatabase sqldb = null;
		Cursor cursor = null;
		int resCount = 0;
		try {
		    sqldb = getSQLDB();
		    if (sqldb != null) {
		    	String[] columns = new String[] {ColumnNameCats.catcode.name()};
		    	cursor = query(sqldb, DB_TABLE_NAME_CATS, columns, null);
				if (cursor != null) {
					cursor.moveToFirst();
					resCount = cursor.getCount();
				}
	    	}
		} catch (SQLException se) {
	        Log.e(TAG, "getNumCats(): " + se.toString());
	    } finally {
	    	if (cursor != null) {
	    		cursor.close();
	    	}
	    	if (sqldb != null) {
	    		sqldb.close();
	    	}
	    }
		return resCount;
	}

	/**
	 * Stops at the first cat_info row whose status is not 2. An empty cat_info table or an
	 * unavailable database also gives true.
	 */
	public boolean areAllCatsDownloaded() {
		boolean value = true;
		SQLiteDatabase sqldb = getSQLDB();
		if (sqldb != null) {
			String[] columns = new String[] {ColumnNameCatInfo.status.name()};
			Cursor cursor = CategoriesDB.query(sqldb, CategoriesDB.DB_TABLE_NAME_CATS_INFO, columns, null);
			if (cursor != null) {
	            cursor.moveToFirst();
				int resCount = cursor.getCount();
	            for (int i=0; i<resCount; i++) {
	            	int status = cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNameCatInfo.status.name()));
	            	if (status != 2) {
	            		value = false;
	            		break;
	            	} else {
	                	cursor.moveToNext();
	            	}
	            }
	            cursor.close();
	        }
			sqldb.close();
		}
		return value;
	}
	
	/**
	 * Clears status_download_done, then fills it and the returned code-to-status map from
	 * cat_info. The cats versions are loaded first so each cat_info row can be compared with them.
	 */
	public HashMap<Integer, Integer> getCatDownloadStatuses(HashMap<Integer, Boolean> status_download_done) {
		HashMap<Integer, Integer> catStatuses = new HashMap<Integer, Integer>();
		status_download_done.clear();
    	SQLiteDatabase sqldb = getSQLDB();
    	if (sqldb != null) {
    		HashMap<Integer, Integer> catVersions = new HashMap<Integer, Integer>();
    		
    		// versions from the cats table, compared below with cat_info's current_version
    		String[] columns = new String[] { ColumnNameCats.version.name(), ColumnNameCats.catcode.name()};
        	Cursor cursor = CategoriesDB.query(sqldb, CategoriesDB.DB_TABLE_NAME_CATS, columns, null);
        	if (cursor != null) {
	            cursor.moveToFirst();
	            int resCount = cursor.getCount();
	            for (int i=0; i<resCount; i++) {
	            	int version = cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNameCats.version.name()));
	            	int catCode = cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));
	            	catVersions.put(catCode, version);
	            	cursor.moveToNext();
	            }
	            cursor.close();
        	}
        	
        	columns = new String[] { ColumnNameCatInfo.catcode.name(), ColumnNameCatInfo.current_version.name(), ColumnNameCatInfo.status.name()};
        	cursor = CategoriesDB.query(sqldb, CategoriesDB.DB_TABLE_NAME_CATS_INFO, columns, null);
			if (cursor != null) {
	            cursor.moveToFirst();
				int resCount = cursor.getCount();
	            for (int i=0; i<resCount; i++) {
	            	int catCode = cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNameCatInfo.catcode.name()));
	            	int version = cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNameCatInfo.current_version.name()));
	            	int status = cursor.getInt(cursor.getColumnIndexOrThrow(ColumnNameCatInfo.status.name()));
	            	catStatuses.put(catCode, status);
	            	// Moving the cursor before the put is harmless because all three values are
	            	// already in locals. For example, status 1 with cats version 4 and
	            	// current_version 4 gives true, and status 1 with no cats row gives false.
	            	cursor.moveToNext();
	            	
	            	// done if live, or if the cats version equals current_version
	            	status_download_done.put(catCode, (status==2) || (catVersions.containsKey(catCode) && catVersions.get(catCode)==version));
	            }
	            cursor.close();
	        }
			sqldb.close();
		}
		return catStatuses;
	}
	
	/**
	 * catCode is text bound as a where argument. Any status is written to cat_info. Status 2 also
	 * promotes the live values to current and copies the name and version onto the matching cats
	 * row.
	 */
	public void updateCatInfoStatus(String catCode, int status) {
		SQLiteDatabase sqldb = getSQLDB();
		if (sqldb != null) {
			try {
				String whereClause = ColumnNameCatInfo.catcode.name() + "=?";
				String[] whereArgs = new String[] { catCode };
	    		ContentValues values = new ContentValues();
	    		values.put(ColumnNameCatInfo.status.name(), status);
	    		if (status == 2) {
	    			// copy the live version and name into the current ones
	    			String selection = ColumnNameCatInfo.catcode.name() + "=?";
	    			String[] columns = new String[] {ColumnNameCatInfo.live_version.name(), ColumnNameCatInfo.live_name.name()};
	    			String name = null;
	    			int version = -1;
	    			Cursor cursor = CategoriesDB.query(sqldb, CategoriesDB.DB_TABLE_NAME_CATS_INFO, columns, selection, whereArgs);
	    			if (cursor != null) {
	    				cursor.moveToFirst();
		    			// Columns are read by position in the order they were requested. A
		    			// matching cat_info row is expected here; with none, reading the cursor
		    			// throws.
		    			version = cursor.getInt(0);
		    			name = cursor.getString(1);
		    			cursor.close();
		    			
		    			// The identifier joins the code and version with "^". For example, code
		    			// "12" with version 5 gives "12^5".
		    			values.put(ColumnNameCatInfo.identifier.name(), catCode + "^" + version);
		    			values.put(ColumnNameCatInfo.current_version.name(), version);
		    			values.put(ColumnNameCatInfo.current_name.name(), name);
	    			}
	    			
	    			// now update the cat record
	    			if (name != null) {
		    			// The cats row is matched by the same catCode argument, so it is updated
		    			// only when a live name was read.
		    			selection = ColumnNameCats.catcode.name() + "=?";
		        		ContentValues values1 = new ContentValues();
		        		values1.put(ColumnNameCats.name.name(), name);
		        		values1.put(ColumnNameCats.version.name(), version);
		        		sqldb.update(DB_TABLE_NAME_CATS, values1, selection, whereArgs);
	    			}
	    		}
	    		// The cat_info row is updated last, both on the status 2 path and for every other
	    		// status.
	    		sqldb.update(DB_TABLE_NAME_CATS_INFO, values, whereClause, whereArgs);

			} catch (SQLiteException se) {
				Log.e("jjj", "CategoriesDB.updateCatInfoStatus(), se: " + se.toString());
			} finally {
	    		sqldb.close();
			}
		}
	}
	
	/**
	 * Reads the category's "type" property. Only "interactions", compared case-insensitively,
	 * changes the row: it stores that CatType ordinal, so reordering CatType changes what stored
	 * values mean. Any other value leaves cattype unchanged.
	 */
	private void updateCatTypeFromProperty(int catCode, Context context) {
    	SQLiteDatabase sqldb = getSQLDB();
    	Log.i("jjj", "updateCatTypeFromProperty(): " + catCode);
    	if (sqldb != null) {
			String type = ContentCategory.getProperty(context, catCode, "type");
			if (type != null && type.equalsIgnoreCase("interactions")) {
	    		ContentValues values = new ContentValues();
	    		values.put(ColumnNameCats.cattype.name(), Category.CatType.interactions.ordinal());
	    		String whereClause = ColumnNameCats.catcode.name() + "=" + catCode;
	    		sqldb.update(DB_TABLE_NAME_CATS, values, whereClause, null);
    		}
	        sqldb.close();
    	} else {
    		Log.i("jjjsync", "updateCatTypeFromProperty(), sqlDB is NULL");
    	}

	}
	
	/**
	 * Removes the code's rows from both tables. The in-memory maps are not touched.
	 */
	private void deleteCatInfoStatus(int catCode) {
    	SQLiteDatabase sqldb = getSQLDB();
    	if (sqldb != null) {
    		String whereClause1 = ColumnNameCats.catcode.name() + "=" + catCode;
    		int catsRowsAffected = sqldb.delete(DB_TABLE_NAME_CATS, whereClause1, null);
			String whereClause2 = ColumnNameCatInfo.catcode.name() + "=" + catCode;
    		int catInfoRowsAffected = sqldb.delete(DB_TABLE_NAME_CATS_INFO, whereClause2, null);
	        sqldb.close();
			Log.i(TAG, "deleteCatInfoStatus(): " + catCode + ", cats: " + catsRowsAffected + " rows affected, cat_info: " + catInfoRowsAffected + " rows affected");
    	} else {
    		Log.i(TAG, "updateCatTypeFromProperty(), sqlDB is NULL");
    	}

	}
	
	/**
	 * nameKey is the category code as text; a non-numeric key throws NumberFormatException. If the
	 * downloaded file passes getIsDBOK, it is renamed into the data directory, then its status is
	 * set to 2 and its type is refreshed. A failed check sets status 0. A failed rename leaves the
	 * status unchanged.
	 */
	public boolean moveFromLoadingDir(Context context, String nameKey) {
		boolean dbOK = false;
		String fileName = nameKey + ".db";
		String dataDir = UBActivity.getDataDir(context);
		String loadingDir = UBActivity.getLoadingDir(dataDir);

		if (ContentCategory.getIsDBOK(context, loadingDir, Integer.parseInt(nameKey))) {
			File fileInLoadingDirToMove = new File(loadingDir + fileName);
	    	Log.i("jjjsync", "moving fileName: " + fileInLoadingDirToMove.getAbsolutePath());
	    	if (fileInLoadingDirToMove.exists()) {
				File fileInDataDirToReplace = new File(dataDir + fileName);
		    	if (fileInLoadingDirToMove.renameTo(fileInDataDirToReplace)) {
		    		// The status update runs before the type update and after the rename succeeds,
		    		// so status 2 is only written once the file is in place.
		    		updateCatInfoStatus(nameKey, 2);
					updateCatTypeFromProperty(Integer.parseInt(nameKey), context);
			    	dbOK = true;
				} else {
			    	Log.e("jjjsync", "could not rename from file: " + fileInLoadingDirToMove.getAbsolutePath());
				}
	    	} else {
		    	Log.e("jjjsync", "could not rename from file: " + fileInLoadingDirToMove.getAbsolutePath() + " file doesn't exist");
			}
		} else {
	    	Log.e("jjjsync", "dowload not OK, nameKey: " + nameKey);
	    	updateCatInfoStatus(nameKey, 0);
		}
		
		return dbOK;
	}
	
	/**
	 * Checks only whether "<catCode>.db" exists in the data directory, not whether it opens.
	 */
	public static boolean getCatSQLiteDBExists(Context context, int catCode) {
		String fileName = catCode + ".db";
		String sqliteDBPath = UBActivity.getDataDir(context) + fileName;
		File f = new File(sqliteDBPath);
		return f.exists();
	}
	
	/**
	 * Calls getCategoriesDB, so it may create the shared instance. It opens each category's
	 * database file and returns true as soon as one has a table named "docs"; otherwise it returns
	 * false.
	 */
	public static boolean getHasFullText(Context context) {
		SQLiteDatabase sqldb = null;
		Cursor cursor = null;

		String path = UBActivity.getDataDir(context);
		CategoriesDB catsDB = CategoriesDB.getCategoriesDB(context);
		ArrayList<Integer> cats = new ArrayList<Integer>();
		catsDB.getAllCatCodes(cats);
		Iterator<Integer> iter = cats.iterator();
		while (iter.hasNext()) {
			int catCode = iter.next();
			SQLiteRec rec = catsDB.getSQLiteRec(catCode);
			if (rec != null) {
				String dbPath = path + rec.getDBName();
				File f = new File(dbPath);
				if (f.exists()) {
					try {
						sqldb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
						if (sqldb != null) {
							cursor = sqldb.query("sqlite_master", 
													   new String[] { "name" }, 
													   "type='table' AND name='docs'", 
													   null, 
													   null, null, null);
							if (cursor != null && cursor.getCount() > 0) {
								// The finally below still closes the cursor and connection before
								// this return.
								return true;
							}
						}
					} catch (SQLiteException se) {
				        Log.e("jjj", "CategoriesDB.getHasFullText(), se: " + se.toString());
				    } finally {
				    	if (cursor != null) {
				    		cursor.close();
				    	}
				    	if (sqldb != null) {
				    		sqldb.close();
				    	}
				    }
				}
			}
		}
		return false;
	}
	
	/**
	 * Deletes the category file from both the data and loading directories, then its table rows.
	 * The result reports whether the data-directory file existed; the outcome of delete() is not
	 * checked.
	 */
	public boolean deleteCatDB(Context context, int catCode) {
		String fileName = catCode + ".db";
		String dataDir = UBActivity.getDataDir(context);
		String loadingDir = UBActivity.getLoadingDir(dataDir);
		File fileInDataDirToDelete = new File(dataDir + fileName);
		File fileInLoadingDirToDelete = new File(loadingDir + fileName);
		boolean fileInDataDirWasDeleted = false;
		if (fileInDataDirToDelete.exists()) {
        	Log.i(TAG, "deleteCatDB(), deleting fileName: " + fileInDataDirToDelete.getAbsolutePath());
			fileInDataDirToDelete.delete();
			fileInDataDirWasDeleted = true;
		} else {
        	Log.i(TAG, "deleteCatDB(), " + fileInDataDirToDelete.getAbsolutePath() + " does not exist");
		}
		if (fileInLoadingDirToDelete.exists()) {
        	Log.i(TAG, "deleteCatDB(), deleting fileInLoadingDirToDelete: " + fileInLoadingDirToDelete.getAbsolutePath());
			fileInLoadingDirToDelete.delete();
		}
		
		
    	// remove the category's rows from the cats and cat_info tables
    	deleteCatInfoStatus(catCode);
    	return fileInDataDirWasDeleted;
	}
	
}
