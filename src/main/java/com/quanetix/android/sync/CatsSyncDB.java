/*
 * Keeps a SQLite index file, cats.db with cats and cat_info tables, in step with the categories
 * named in a downloaded profile. The two addCategoryFromProfile overloads fill catsToSync by name;
 * updateCheck compares that map with the cats rows, deleting stored categories the profile lacks
 * and dropping up-to-date ones from the map; load updates each remaining SyncCat, writes its rows
 * and empties the map. Each method after the constructor opens and closes its own connection.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class CatsSyncDB 
{
	private String packageName;
	private String dataDir = null;
	private File dbFile = null;
	private boolean isOK = false;
	private Context context = null;
	private String creatorId = null;
	
	private HashMap<String, SyncCat> catsToSync = new HashMap<String, SyncCat>();
	
	public CatsSyncDB(Context cxt, String catDataDir, String creatorId, String packageName)
	{
		context = cxt;
		dataDir = catDataDir;
		Log.i("sync", "cats db directory: " + dataDir);
		this.creatorId = creatorId;
		this.packageName = packageName;
		// isOK stays true when the directory already exists and otherwise takes the result of
		// mkdirs.
		isOK = true;
		File dir = new File(dataDir);
		
		if (!dir.exists())
		{
			isOK = dir.mkdirs();
		}
		
		if (isOK)
		{
			// The name is appended with no separator, so catDataDir must end with one for the file
			// to sit inside that directory.
			dbFile = new File(dataDir + "cats.db");
			
			SQLiteDatabase sqldb = null;
			
			try
			{
				sqldb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
			}
			catch(SQLiteException ex)
			{
				// An open failure is only logged; isOK stays true and the tables are not created.
				Log.e("jjj", "CatsSyncDB init<>: " + ex.toString());
			}
			
			if (sqldb != null)
			{
				CategoriesDB.createTables(sqldb);			
				sqldb.close();
			}
		}
	}
	
	public boolean getIsOK()
	{
		return isOK;
	}

	private SQLiteDatabase getSQLDB()
	{
		SQLiteDatabase sqldb = null;
		
		try
		{
			// Opens the existing file read-write without the create flag; a SQLiteException yields
			// null, which both callers check.
			sqldb = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		}
		catch(SQLiteException ex)
		{
			sqldb = null;
		}
		
		return sqldb;		
	}
	
	// columns should be String["*"] to get everything
	private Cursor query(SQLiteDatabase db, String[] columns, String whereClause)
	{
		Cursor cursor = null;
		
		try
		{
			// No selection args are passed, so whereClause is used as literal SQL and null selects
			// every row; a null-pointer or SQLite error returns a null cursor.
			cursor = db.query("cats", columns, whereClause, null, null, null, null);
		}
		catch(java.lang.NullPointerException ex)
		{
			Log.e("ub", "DB query " + ex.toString());
		}
		catch(android.database.sqlite.SQLiteException ex)
		{
			Log.i("ub", "DB query " + ex.toString());
		}
		
		return cursor;
	}
	
	public int getNumCatsForUpdating()
	{
		return catsToSync.size();
	}

	// when a new category is found while reading an updated profile
	public void addCategoryFromProfile(JournalDB jrn)
	{
		String catName = jrn.getCategory();

		// Journals are grouped by category name; the first journal seen for a name creates its
		// SyncCat.
		if (catsToSync.containsKey(catName))
		{
			SyncCat cat = catsToSync.get(catName);
			cat.addJournal(jrn);
		}
		else
		{
			SyncCat cat = new SyncCat(catName, packageName, dataDir, creatorId);
			cat.addJournal(jrn);
			catsToSync.put(catName, cat);
		}
	}
	
	// from profile
	// when we haven't yet added journals to the sync category
	public void addCategoryFromProfile(String catName, int version, int catCode, int metaID)
	{
		// An existing entry is kept as is, so if journals for this name were added first, the
		// version, catCode and metaID passed here are dropped.
		if (!catsToSync.containsKey(catName))
		{
			catsToSync.put(catName, new SyncCat(catName, version, catCode, metaID, packageName, dataDir, creatorId));
		}
	}

	public void updateCheck()
	{
		boolean debugLog = true;
		Collection<SyncCat> catCol = catsToSync.values();
		
		if (debugLog)
		{
			Log.i("sync", "Categories in profile: " + catCol.size());
			for (SyncCat cat : catCol)
			{
				Log.i("sync", " " + cat.toString());
			}			
		}

		// Delete from memory and disk if needed.
		try
		{
			SQLiteDatabase sqldb = getSQLDB();
		
			if (sqldb != null)
			{
				String[] columns = { "*" };

				Cursor cursor = query(sqldb, columns, null);

				cursor.moveToFirst();
				int numCats = cursor.getCount();	
				Vector<SyncCat> catsToDelete = new Vector<SyncCat>();
				
				for (int i = 0; i < numCats; i++)
				{
					// Each cats row is rebuilt as a SyncCat from its stored values for comparison
					// with the profile entry of the same name.
					String catName = cursor.getString(cursor.getColumnIndexOrThrow(CategoriesDB.ColumnNameCats.name.name()));
					int version = cursor.getInt(cursor.getColumnIndexOrThrow(CategoriesDB.ColumnNameCats.version.name()));
					int catCode = cursor.getInt(cursor.getColumnIndexOrThrow(CategoriesDB.ColumnNameCats.catcode.name()));
					int metaID = cursor.getInt(cursor.getColumnIndexOrThrow(CategoriesDB.ColumnNameCats.metaid.name()));
					
					SyncCat cat = new SyncCat(catName, version, catCode, metaID, packageName, dataDir, creatorId);
					SyncCat catInProfile = catsToSync.get(catName);

					// A stored category whose name is absent from the profile is queued for
					// deletion, which runs only after the cursor is closed.
					if (catInProfile == null)
					{
						catsToDelete.add(cat);
						Log.i("jjj", "adding cat to delete: " + catCode);
					}
					else
					{
						// With metaID 0 the decision is left to the profile entry's updateCheck
						// against the stored version; a false result takes it off the sync list.
						if (metaID == 0)
						{
							if (!catInProfile.updateCheck(cat.getVersion()))
							{
								catsToSync.remove(catName);
							}
						}
						else if ((cat.getVersion() == catInProfile.getVersion()) && cat.databaseFileIsOK())
						{
							// Otherwise it is skipped when versions match and its database file
							// checks out: stored 3 against profile 3 is removed here, while
							// profile 4 stays to be loaded.
							catsToSync.remove(catName);
						}
					}

					cursor.moveToNext();
				}
			
				cursor.close();
				
				for (SyncCat cat : catsToDelete)
				{
					String catName = cat.getName();
					int catCode = cat.getCatCode();
					// delete row from cats table
					sqldb.delete("cats", CategoriesDB.ColumnNameCats.name.name() + "=?", new String[] { catName });
					// delete row from cat_info table
					String whereClause = CategoriesDB.ColumnNameCatInfo.catcode.name() + "=" + catCode;
					// cat_info rows are matched by the integer catCode, while cats rows are
					// matched by name.
					sqldb.execSQL("DELETE FROM cat_info WHERE " + whereClause);
					// delete disk files if necessary
					if (cat.getMetaID() == 0)
					{
						// Only categories with metaID 0 have their disk files removed through
						// removeAll; the .db files below go for every deleted category.
						cat.removeAll();
					}
					// delete .db files
					SyncCat.deleteDBFile(dataDir, creatorId, catName);
					
					String dbFileName = dataDir + File.separatorChar + catCode + ".db";
					
					File delFile = new File(dbFileName);
					
					if (delFile.exists())
					{
						delFile.delete();
					}
				}
				
				sqldb.close();
			}
		}
		catch(SQLiteException ex)
		{
			// A database error stops the check; entries not yet compared stay in catsToSync and
			// will be loaded.
			Log.i("jjj", "DB query " + ex.toString());
		}

		if (debugLog)
		{
			catCol = catsToSync.values();
			Log.i("sync", "Categories to update: " + catCol.size());
			for (SyncCat cat : catCol)
			{
				Log.i("sync", " " + cat.toString());
			}			
		}
	}

	/**
	 * Returns false as soon as one SyncCat.update fails, leaving later categories unwritten; the
	 * map is cleared afterwards whether or not all succeeded.
	 */
	public boolean load(SyncStatus status, String siteURL, String customerKey)
	{
		boolean ok = true;
		Log.i("sync", "cat db load, num cats to load: " + catsToSync.size());
		Iterator<String> itCatName = catsToSync.keySet().iterator();
		
		SQLiteDatabase sqldb = null;

		try
		{
			sqldb = getSQLDB();
				
			while (itCatName.hasNext())
			{
				String catName = itCatName.next();
				SyncCat cat = catsToSync.get(catName);
			
				if (!cat.update(creatorId, status, siteURL, customerKey))
				{
					ok = false;
					break;
				}
				
				// If the database could not be opened, categories are still updated but no rows
				// are written.
				if (sqldb != null)
				{
					int metaID = cat.getMetaID();
					int version = cat.getVersion();
					int catCode = cat.getCatCode();
					boolean catRowMissing = false;
					
					// re-do categories database row for category
					String whereClause = CategoriesDB.ColumnNameCats.catcode.name() + "=" + catCode;
				
					String[] columns = new String[1];
					columns[0] = "*";
					
					Cursor cursor = query(sqldb, columns, whereClause);
	
					cursor.moveToFirst();
					catRowMissing = (cursor.getCount() == 0) ? true : false;
					cursor.close();
					
					if (catRowMissing)
					{
						ContentValues values = new ContentValues();
						values.put(CategoriesDB.ColumnNameCats.name.name(), catName);
						values.put(CategoriesDB.ColumnNameCats.version.name(), Integer.valueOf(version));
						values.put(CategoriesDB.ColumnNameCats.catcode.name(), Integer.valueOf(catCode));
						values.put(CategoriesDB.ColumnNameCats.metaid.name(), Integer.valueOf(cat.getMetaID()));
						
						// A nonzero version gives index; version 0 gives journals only when metaID
						// is also 0, so version 0 with metaID 5 is still index.
						Category.CatType catType = (version != 0) ? Category.CatType.index : ((metaID == 0) ? Category.CatType.journals : Category.CatType.index);
						int intCatType = catType.ordinal();
						values.put(CategoriesDB.ColumnNameCats.cattype.name(), Integer.valueOf(intCatType));
						sqldb.insert("cats", null, values);
					}
	
					// refresh rows in cat_info for category
					whereClause = CategoriesDB.ColumnNameCatInfo.catcode.name() + "=" + catCode;
					
					Cursor infoCursor = CategoriesDB.query(sqldb, "cat_info", new String[] {"*"}, whereClause);
					
					ContentValues values = new ContentValues();
					
					infoCursor.moveToFirst();
					boolean infoRowExists = false;
					if (infoCursor.getCount() > 0)
					{
						infoRowExists = true;
						// An existing cat_info row only gets its live version, live name and
						// status refreshed; current_version keeps its value.
						values.put(CategoriesDB.ColumnNameCatInfo.live_version.name(), Integer.valueOf(version));
						values.put(CategoriesDB.ColumnNameCatInfo.status.name(), Integer.valueOf(0));
						values.put(CategoriesDB.ColumnNameCatInfo.live_name.name(), catName);
						sqldb.update("cat_info", values, whereClause, null);
					}

					infoCursor.close();
					
					if (!infoRowExists)
					{
						String identifier = cat.getIdentifier();
						
						values = new ContentValues();
						values.put(CategoriesDB.ColumnNameCatInfo.catcode.name(), Integer.valueOf(catCode));
						values.put(CategoriesDB.ColumnNameCatInfo.identifier.name(), identifier);
						values.put(CategoriesDB.ColumnNameCatInfo.live_version.name(), Integer.valueOf(version));						
						// A new row starts with current_version -1 while live_version takes the
						// synced version.
						values.put(CategoriesDB.ColumnNameCatInfo.current_version.name(), Integer.valueOf(-1));						
						values.put(CategoriesDB.ColumnNameCatInfo.live_name.name(), catName);
						values.put(CategoriesDB.ColumnNameCatInfo.current_name.name(), catName);
						values.put(CategoriesDB.ColumnNameCatInfo.new_version_exists.name(), "");			
						values.put(CategoriesDB.ColumnNameCatInfo.show_new_version_exists.name(), "");							
						values.put(CategoriesDB.ColumnNameCatInfo.status.name(), Integer.valueOf(0));
						sqldb.insert("cat_info", null, values);						
					}
				}
			}
		}
		finally
		{
			if (sqldb != null)
			{
				sqldb.close();
			}
		}
		
		catsToSync.clear();
		
		return ok;
	}
}
