/*
 * Extracts a named script blob for a category from that category's SQLite database and caches it
 * as a file under "js/" in the data directory. The constructor does the work: it parses the
 * category code, finds the database through CategoriesDB, and writes the "data" column of the
 * matching "dt" row only when no cached file exists yet. getFilePath then gives the cached path,
 * and deleteJSDir clears the entire cache.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.SQLiteRec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SQLStyleJS 
{
	private static final String JS_DIR_NAME = "js/";
	private File filesDir;
	private String fileName;
	
	/**
	 * Returns early, leaving filesDir null, when catCode is not an integer, parses to -1, or has
	 * no SQLiteRec. The cached file is named catCode-styleName; for example "12" and "main" give
	 * js/12-main.
	 */
	public SQLStyleJS(Context context, String catCode, 
			String styleName)
	{
		int catcode = -1;
		try
		{
			catcode = Integer.parseInt(catCode);
		}
		catch (NumberFormatException e)
		{
			Log.e("ub-sqlstylejs", e.toString());
		}
		if (catcode == -1)
			return;
		
		Log.i("ub-sqlstylejs", "sqlstylejs catcode: " + catcode);
		
		SQLiteDatabase database = null;
		Cursor cursor = null;
		
		String dataDir = UBActivity.getDataDir(context);
		CategoriesDB catsDB = CategoriesDB.getCategoriesDB(context); 
		SQLiteRec sqlRec = catsDB.getSQLiteRec(catcode);
		if (sqlRec == null)
			return;
		
		try
		{
			fileName = catCode + "-" + styleName;
			filesDir = new File(dataDir);	
			File javascriptFile = new File(filesDir, JS_DIR_NAME + fileName);

			if (!javascriptFile.exists())
			{
				String objectDBFullPath = dataDir + sqlRec.getDBName();
				if (new File(objectDBFullPath).exists())
				{
					database = SQLiteDatabase.openDatabase(objectDBFullPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS + SQLiteDatabase.OPEN_READONLY);

					if (database == null)
						return;
					
					cursor = database.query("dt", new String[] {"*"}, "name=?", new String[] {styleName}, null, null, null);
					cursor.moveToFirst();
					// If no row has this name, no file is written, yet getFilePath still returns
					// the path because filesDir and fileName are already set.
					if (cursor.getCount() > 0)
					{
						int dataCol = cursor.getColumnIndexOrThrow("data");						
						byte[] data = cursor.getBlob(dataCol);
						// Creates the js directory on first use, since FileOutputStream does not
						// create parent folders.
						new File(filesDir, JS_DIR_NAME).mkdirs();
						FileOutputStream fos = new FileOutputStream(javascriptFile);
						fos.write(data);
						fos.flush();
						fos.close();
					}
				}
			}
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
			if (database != null)
				database.close();
		}
	}	
	/**
	 * Splits on every colon, so "a:b:c" yields three parts and a string with no colon yields a
	 * single element.
	 */
	public static String[] processJSUrl(String javascriptUrl)
	{
		return javascriptUrl.split(":");		
	}
	/**
	 * Null only when the constructor returned before setting filesDir. A non-null path may still
	 * name a file that was never written.
	 */
	public String getFilePath() { return filesDir == null ? null : filesDir.getPath() + "/" + JS_DIR_NAME + fileName; }
	
	
	
	// delete the entire js cache dir
	public static void deleteJSDir(Context context)
	{
		UBActivity.deleteDir(new File(UBActivity.getDataDir(context), JS_DIR_NAME));
	}

}
