/*
 * Reads per-package test flags from an SQLite file whose path is passed to the private
 * constructor. Each getter opens the database read-write, selects one column from params_table for
 * the row whose pn equals the package name captured at construction, reads the first row and
 * closes cursor and database before returning. When the file does not exist the getters return
 * false or null without querying. A string can also be written to a file under a relative sdcard
 * path, and the app name resource can be compared with a fixed test name.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

//
//Provides methods used for testing and debugging
//
public class Testing {

  private File dbFile = null;
  private String packageNameKey = null;
  public static final String BASE_DIR = "ubtesting";
  public static final String DB_NAME = "paramzz.db";
  public static final String DB_TABLE_NAME = "params_table";
  private static Testing instance = null;

  public enum TAGS {
    TTT,
  }
  
  public enum DBColumn {
    pn,  //package name
    use_fake_buy_button,
    bought_from_google,
    activated_key
  }

  /**
   * The database is opened here only to confirm it exists and opens, then closed at once; if it
   * does not, packageNameKey stays null and later queries compare pn with the text 'null'.
   */
  private Testing(Context ctx, String fileName) {
    dbFile = new File(fileName);
    SQLiteDatabase sqldb = getSQLDB();
    if (sqldb != null)
      try {
        packageNameKey = ctx.getPackageName();
      }
      finally {
        sqldb.close();
      }
  }

  /**
   * Returns null when no path was set or the file is missing; each caller owns the returned handle
   * and must close it.
   */
  private SQLiteDatabase getSQLDB() {
    if (dbFile == null || !dbFile.exists())
      return null;

    return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
  }

  /**
   * Passes whereClause as the raw selection with no arguments, grouping or ordering, and returns
   * null instead of throwing when the query fails with a NullPointerException or SQLiteException.
   */
  private Cursor query(SQLiteDatabase sqldb, String[] columns, String whereClause) {
    String selection = whereClause;

    try { 
      Cursor cursor = sqldb.query(DB_TABLE_NAME, columns, selection, null, null, null, null);
     return cursor;
    }
    catch (NullPointerException e) {
      Log.e("ub","DB query " + e.toString());
      return null;
    }
    catch (SQLiteException e) {
      Log.i("ub","DB query " + e.toString());
      return null;
    }
  }

  public boolean getUseFakeBuyButton() {
    final SQLiteDatabase sqldb = getSQLDB();
    if(sqldb == null){
      return false;
    }
    else {
      boolean useFakeBuyButton = false;

      Cursor cursor = null;
      try {
        cursor = query(sqldb, new String[] {DBColumn.use_fake_buy_button.name()}, DBColumn.pn.name()+"='"+packageNameKey+"'");
        if (cursor != null) {
          // Only the first matching row is read; the flag is true only when the stored text is
          // exactly "true", so "TRUE" or "1" read as false.
          cursor.moveToFirst();
          if (cursor.getCount() > 0) 
            useFakeBuyButton = cursor.getString(cursor.getColumnIndexOrThrow(DBColumn.use_fake_buy_button.name())).equals(String.valueOf(true));
        }
      } 
      finally {
        if (cursor != null) 
          cursor.close();
        sqldb.close();
      }
      return useFakeBuyButton;
    }
  }

  public boolean getBoughtFromGoogle() {
    final SQLiteDatabase sqldb = getSQLDB();
    if(sqldb == null){
      return false;
    }
    else {
      boolean boughtFromGoogle = false;

      Cursor cursor = null;
      try {
        cursor = query(sqldb, new String[] {DBColumn.bought_from_google.name()}, DBColumn.pn.name()+"='"+packageNameKey+"'");
        if (cursor != null) {
          cursor.moveToFirst();
          if (cursor.getCount() > 0) 
            boughtFromGoogle = cursor.getString(cursor.getColumnIndexOrThrow(DBColumn.bought_from_google.name())).equals(String.valueOf(true));
        }
      } 
      finally {
        if (cursor != null) 
          cursor.close();
        sqldb.close();
      }
      return boughtFromGoogle;
    }
  }

  public String getActivatedKey() {
    final SQLiteDatabase sqldb = getSQLDB();
    if(sqldb == null){
      return null;
    }
    else {
      String activatedKey = null;

      Cursor cursor = null;
      try {
        cursor = query(sqldb, new String[] {DBColumn.activated_key.name()}, DBColumn.pn.name()+"='"+packageNameKey+"'");
        if (cursor != null) {
          cursor.moveToFirst();
          if (cursor.getCount() > 0) 
            activatedKey = cursor.getString(cursor.getColumnIndexOrThrow(DBColumn.activated_key.name()));
        }
      } 
      finally {
        if (cursor != null) 
          cursor.close();
        sqldb.close();
      }

      return activatedKey;
    }
  }

  public void writeDataToFile(String filename, String string) {
    // The path has no leading slash, so it resolves against the process working directory;
    // createNewFile leaves an existing file, which the stream then overwrites, and I/O errors are
    // printed rather than thrown.
    File file = new File("sdcard/"+filename);
    FileOutputStream fos = null;

    try {
      file.createNewFile();
      fos = new FileOutputStream(file);
      fos.write(string.getBytes());
    } 
    catch (IOException e) {
      e.printStackTrace();
    }
    finally {
      try {
        if (fos != null) {
          fos.close();
        }
      } 
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public static boolean getIsTestingApp(Context ctx) {
    // Any app name other than this literal counts as not a testing build.
    return ctx.getString(R.string.app_name).equals("UBAndroid");
  }

}
