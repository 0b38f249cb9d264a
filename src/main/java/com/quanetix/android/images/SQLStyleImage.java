package com.quanetix.android.images;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.SQLiteRec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An image of a SQL-style channel ("cat:<catCode>:<name>"): the "data" blob of the row of table "dt"
 * whose "name" is the image's name, extracted once into the temp images directory as <catCode>-<name>.
 */
public class SQLStyleImage extends ContentImage {

	private static final int SQL_SPAN = 1000000;	// bytes read per query, to stay under the cursor window size

	/**
	 * The file name comes from catSheetId and name, and an existing file is reused without reading
	 * anything. A catSheetId that is not a number, or a category without an SQLite record, leaves
	 * no file.
	 */
	public SQLStyleImage(Context context, String catSheetId, String name) {
		setFile(context, catSheetId, name);
		if (imageFile.exists())
			return;
		int catId;
		try {
			catId = Integer.parseInt(catSheetId);
		} catch (NumberFormatException e) {
			Log.e("ub", "SQLStyleImage: bad category " + catSheetId);
			return;
		}
		SQLiteRec rec = CategoriesDB.getCategoriesDB(context).getSQLiteRec(catId);
		if (rec == null)
			return;
		String dbPath = UBActivity.getDataDir(context) + rec.getDBName();
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			byte[] blob = readBlob(db, name);
			if (blob != null)
				writeFile(blob);
		} catch (SQLiteException e) {
			Log.e("ub", "SQLStyleImage " + name + ": " + e);
		} catch (IOException e) {
			Log.e("ub", "SQLStyleImage " + name + ": " + e);
		} finally {
			// Closed on every path: after a successful read, a failed one, or one that found no
			// row.
			if (db != null)
				db.close();
		}
	}

	/** An image whose bytes are already at hand (a category icon property) */
	public SQLStyleImage(Context context, String catSheetId, String name, byte[] data) {
		setFile(context, catSheetId, name);
		if (imageFile.exists())
			return;
		try {
			writeFile(data);
		} catch (IOException e) {
			Log.e("ub", "SQLStyleImage " + name + ": " + e);
		}
	}

	private void setFile(Context context, String catSheetId, String name) {
		// For example, catSheetId "12" and name "logo.png" give the file "12-logo.png".
		fileName = catSheetId + "-" + name;
		imageFile = new File(new File(UBActivity.getDataTempDir(context)), IMAGE_DIR_NAME + fileName);
		fileUri = Uri.fromFile(imageFile);
	}

	// the blob in slices of SQL_SPAN bytes; null if there is no such row
	private static byte[] readBlob(SQLiteDatabase db, String name) {
		String[] nameArgs = new String[] {name};
		Cursor c = db.query("dt", new String[] {"length(data)"}, "name=?", nameArgs, null, null, null);
		// -1 when no row has this name, so no file is written.
		int length = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		if (length < 0)
			return null;
		byte[] blob = new byte[length];
		for (int pos = 0; pos < length; ) {
			// substr counts from 1, hence pos + 1. A blob of 2,500,000 bytes takes three queries,
			// starting at 1, 1000001 and 2000001, and the last one returns 500,000 bytes.
			c = db.query("dt", new String[] {"substr(data, " + (pos + 1) + ", " + SQL_SPAN + ")"}, "name=?", nameArgs, null, null, null);
			c.moveToFirst();
			byte[] part = c.getBlob(0);
			c.close();
			System.arraycopy(part, 0, blob, pos, part.length);
			pos += part.length;
		}
		return blob;
	}

	private void writeFile(byte[] data) throws IOException {
		File imagesDirectory = imageFile.getParentFile();
		imagesDirectory.mkdirs();
		// An empty .nomedia file keeps the media scanner from listing these images.
		new File(imagesDirectory, ".nomedia").createNewFile();
		FileOutputStream fos = new FileOutputStream(imageFile);
		fos.write(data);
		fos.flush();
		fos.close();
	}
}
