/*
 * Models a content category backed by a SQLite file whose name comes from the CategoriesDB record
 * for catCode. Public accessors initialize lazily: while loadResult is not_loaded they call
 * initialize, which runs initSQL. initSQL probes the file's tables to set the sqlstyle and
 * examsCat flags, then fills mask from a resource record. Every query opens the file read-only and
 * closes cursor and database in a finally block. Exams are built from the ts, tq and tp tables and
 * cached per test id, and a Parcel carries catCode after the superclass fields.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.Question;
import com.quanetix.android.record.Journal;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SectionLevelStyle;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ContentCategory extends Category {
	
	public static final int CALCULATORS_CAT_CODE = 384;
	
	/**
	 * Key used to look up this category's SQLiteRec in CategoriesDB; it stays 0 after the
	 * protected no-argument constructor until a subclass sets it.
	 */
	protected int catCode = 0;
	private static final String CAT_PREFIX = "z_";
	private static final String INDEX_PREFIX = "i_";
	/**
	 * Set by initSQL to the data dir joined directly to the record's file name; it stays null when
	 * no record exists, and the SQL helpers open this path.
	 */
	private String sqlDBPath = null;
	/**
	 * Becomes true only when the file has a ct table and the rid and len properties lead to a
	 * mask; otherwise it is false.
	 */
	private boolean sqlstyle = false;
	/**
	 * True when the file has a ts table, which is what getExam relies on.
	 */
	private boolean examsCat = false;
	/**
	 * Cache of exams by test id, filled by loadExam; nothing in this class removes entries, so
	 * each exam is read from the database at most once per instance.
	 */
	private HashMap<Integer,Exam> examCache = new HashMap<Integer,Exam>();
	/**
	 * Allocated with len bytes before the resource is fetched, so a fetch that throws leaves a
	 * zero-filled array here.
	 */
	private byte[] mask = null;
	
	public static final Parcelable.Creator<ContentCategory> CREATOR
	= new Parcelable.Creator<ContentCategory>() {
		public ContentCategory createFromParcel(Parcel in) {
			return new ContentCategory(in);
		}

		public ContentCategory[] newArray(int size) {
			return new ContentCategory[size];
		}
	};

	
	/**
	 * Reads catCode after the superclass fields, in the same order writeToParcel writes them.
	 */
	public ContentCategory(Parcel in) {
		super(in);
		catCode = in.readInt();
	}
	
	protected ContentCategory() { }
	
	public ContentCategory(String name, int version, int catCode, int metaId) {
		super(name, version, metaId);
		
		this.catCode = catCode;
		
	}
	
	public int getCatCode() {
		return catCode;
	}
	
	/**
	 * Joins the code and version with a caret, so catCode 12 at version 3 gives "12^3".
	 */
	public String getIdentifier() {
		return catCode + "^" + getVersion();
	}
	
	/**
	 * A null context marks a permanent load_failure. When the file is not SQL-style the state
	 * returns to not_loaded, so every later accessor call repeats initSQL.
	 */
	protected void initialize(Context iCtx) {
		
		if (iCtx != null) {
			
			initSQL(iCtx);
			
			if (sqlstyle) {
				loadResult = LoadResult.load_success;
			}
			else {
				loadResult = LoadResult.not_loaded;
			}
			
			
		}
		else {
			
			loadResult = LoadResult.load_failure;
			
		}
		
		
	}
	
	/**
	 * Opens a DatabaseFile in dataDir whose name is built by getDBNAME from this category's name
	 * and the given path.
	 */
	protected DatabaseFile initializeDBFile(String path, String dataDir, String secondaryDataDir) {
		
		DatabaseFile dbf = new DatabaseFile(dataDir, path);
		
		dbf.open(ContentCategory.getDBNAME(name, path), path, true, true);
		
		return dbf;

	}

	
	/**
	 * Both table probes must run before the property reads below, because getProperty(String)
	 * returns null unless sqlstyle is already true.
	 */
	protected void initSQL(Context iCtx) {
		
		String basePath = UBActivity.getDataDir(iCtx);
		SQLiteRec srec = CategoriesDB.getCategoriesDB(iCtx).getSQLiteRec(catCode);
		
		if (srec != null) {
			
			SQLiteDatabase sdb = null;
			Cursor csr = null;
			
			try {
				sqlDBPath = basePath + srec.getDBName();
				
				sdb = SQLiteDatabase
				.openDatabase(sqlDBPath, null,
						SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				
				if (sdb == null) {
					
					return;
					
				}
				
				// A row in sqlite_master with type table and name ct is what marks the file as
				// SQL-style.
				csr = sdb.query("sqlite_master", new String[] { "name" }, "type='table' AND name='ct'", null, null, null, null);
				
				csr.moveToFirst();
				if (csr.getCount() > 0) sqlstyle = true;
				csr.close();
				
				csr = sdb.query("sqlite_master", new String[] { "name" }, "type='table' AND name='ts'", null, null, null, null);
				
				csr.moveToFirst();
				if (csr.getCount() > 0) examsCat = true;
			}
			catch (SQLiteCantOpenDatabaseException scode) {
				Log.e("jjj", "scode: " + scode);
			}
			catch (SQLiteException sql) {
				Log.e("jjj", "sql: " + sql);
			}
			finally {
				if (csr != null) csr.close();
				if (sdb != null) sdb.close();
			}
		}
		else {
			sqlstyle = false;
		}
		
		if (sqlstyle) {
			
			// A missing property makes parseInt throw NumberFormatException, which turns sqlstyle
			// back off.
			String rids = getProperty("rid");
			String lens = getProperty("len");
			
			int rid = 0;
			
			try {
				
				rid = Integer.parseInt(rids);
				int len = Integer.parseInt(lens);
				mask = new byte[len];
				
				byte[] maskrec = ResourceDB.getResourceDB(iCtx).getResourceByID(iCtx, rid).getBlob();
				// Copies at most len bytes; with len 16 and a 10-byte blob, the last 6 bytes stay
				// zero.
				System.arraycopy(maskrec, 0, mask, 0, Math.min(len, maskrec.length));
				
			}
			catch (NullPointerException npe) {
				sqlstyle = false;
				
				Log.e("ub", "ContentCategory.initSQL, " + npe + ", rid: " + rid);
			}
			catch (NumberFormatException nfe) {
				sqlstyle = false;

				Log.e("ub", "ContentCategory.initSQL, " + nfe + ", rids: " + rids + ", lens: " + lens);
			}
			
		}
		
	}
	
	public byte[] getMask() {
		return mask;
	}
	
	/**
	 * After initializing, returns null on load failure or for SQL-style files, and the fixed text
	 * "no title" otherwise.
	 */
	public String getTitleFromRecordId(Context iCtx, int recordId) {
	
		if (loadResult == LoadResult.not_loaded) initialize(iCtx);
		if (loadResult == LoadResult.load_failure) return null;
		
		if (sqlstyle) {
			return null;
		}
		
		return "no title";
		
	}
	
	/**
	 * Membership is answered only for SQL-style files; every other state gives false.
	 */
	public boolean contains(Context iCtx, int recordId) {
		if (loadResult == LoadResult.not_loaded) initialize(iCtx);
		if (loadResult == LoadResult.load_failure) return false;
		
		if (sqlstyle) {
			return sqlcontains(recordId);
		}
		
		return false;
	}
	
	public DatabaseRec getDBRec(Context iCtx, int recordId) {
		
		if (loadResult == LoadResult.not_loaded) initialize(iCtx);
		if (loadResult == LoadResult.load_failure) return null;
		
		return null;
		
	}
	
	public boolean getJournals(Context iCtx, List<Journal> jrns) {
		
		if (loadResult == LoadResult.not_loaded) initialize(iCtx);
		if (loadResult == LoadResult.load_failure) return false;
		
		return false;
		
	}
	
	/**
	 * Logs and returns false on load failure; otherwise reports the flag set by initSQL.
	 */
	public boolean getIsSQLStyle(Context iCtx) {
		
		if (loadResult == LoadResult.not_loaded) initialize(iCtx);
		if (loadResult == LoadResult.load_failure) {
			Log.i("ub", "load fail");
			return false;
		}
		
		return sqlstyle;
		
	}
	
	public String getSQLStyleDBPath(Context iCtx) {
		
		if (loadResult == LoadResult.not_loaded) initialize(iCtx);
		if (loadResult == LoadResult.load_failure) return null;
		
		return sqlDBPath;
		
	}
	
	/**
	 * Opens the file for each call and looks for a ct row whose name equals the record id as text;
	 * any SQLiteException yields false.
	 */
	private boolean sqlcontains(int recordId) {
		
		boolean contains = false;
		
		Cursor csr = null;
		SQLiteDatabase sdb = null;
		
		try {

			sdb = SQLiteDatabase.openDatabase(sqlDBPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			csr = sdb.query("ct", new String[] { "*" }, "name='" + recordId + "'", null, null, null, null);
			
			csr.moveToFirst();
			int rowcount = csr.getCount();

			if (rowcount > 0) contains = true;

			
		}
		catch (SQLiteException sql) {
			
		}
		finally {
			if (csr != null) csr.close();
			if (sdb != null) sdb.close();
		}
		
		return contains;
		
	}

	/**
	 * Static check that needs no instance. It passes only if the file exists and its sqlite_master
	 * table has at least one row; open or query errors leave the result false.
	 */
	public static boolean getIsDBOK(Context iCtx, String basePath, int catCode) {
		boolean isOK = false;
		
		SQLiteRec srec = CategoriesDB.getCategoriesDB(iCtx).getSQLiteRec(catCode);
		
		if (srec != null) {
			String dbPath = basePath + srec.getDBName();
			
			SQLiteDatabase sdb = null;
			Cursor csr = null;
			
			try {
				
				File f = new File(dbPath);
				
				if (f.exists()) {
					
					sdb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					
					csr = sdb.query("sqlite_master", new String[] { "*" }, null, null, null, null, null);
					
					csr.moveToFirst();
					int count = csr.getCount();
					
					if (count > 0) {
						isOK = true;
					}
					
					
				}
				
			}
			catch (SQLiteCantOpenDatabaseException scode) {
				Log.e("jjj", "ContentCategory.getProperty() " + scode.toString() + " sqlDBPath: " + dbPath);
			}
			catch (SQLiteException sql) {
			}
			catch (IllegalStateException ise) {
				
			}
			finally {
				if (csr != null) csr.close();
				if (sdb != null) sdb.close();
			}
			
		}
		
		return isOK;
		
	}

	
	/**
	 * Runs lazy initialization first, then gives null on load failure.
	 */
	public String getProperty(Context iCtx, String propName) {
		
		if (loadResult == LoadResult.not_loaded) initialize(iCtx);
		if (loadResult == LoadResult.load_failure) return null;
		
		return getProperty(propName);
		
	}
	
	/**
	 * Returns the value column of the matching pt row; it returns null when the file is not
	 * SQL-style, when no row matches, or on a SQLite error.
	 */
	private String getProperty(String propName) {

		String retvalue = null;
		
		
		if (sqlstyle) {
			
			Cursor csr = null;
			SQLiteDatabase sdb = null;
			
			try {
				
				sdb = SQLiteDatabase.openDatabase(sqlDBPath, null,
						SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				
				csr = sdb.query("pt", new String[] { "*" }, "name=?", new String[] { String.valueOf(propName) }, null, null, null);
				
				csr.moveToFirst();
				
				int rowcount = csr.getCount();
				
				if (rowcount > 0) {
					
					retvalue = csr.getString(csr.getColumnIndexOrThrow("value"));
					
				}
				
			}
			catch (SQLiteException sql) { }
			finally {
				if (csr != null) csr.close();
				if (sdb != null) sdb.close();
			}

			
		}
		
		return retvalue;
		
	}
	
	public byte[] getPropertyBytes(Context iCtx, String propName) {
		return getPropertyBytes(iCtx, catCode, propName);
	}
	
	/**
	 * Two-step lookup: the pt property's value is used as the name of a dt row, whose data blob is
	 * returned. For example, if property x has value img1, the blob comes from dt where name is
	 * img1. It returns null if either row is absent.
	 */
	public static byte[] getPropertyBytes(Context iCtx, int catCode, String propName) {
		
		String value = getProperty(iCtx, catCode, propName);
		
		Log.i("jjj","ContentCategory.getPropertyBytes(), catCode: " + catCode + ", name: " + propName + ", value: " + (value == null ? "is null" : value));
		
		byte[] retvalue = null;
		
		if (value != null) {
			
			String basePath = UBActivity.getDataDir(iCtx);

			PropsLoader.getCreatorId(iCtx);
			SQLiteRec srec = CategoriesDB.getCategoriesDB(iCtx).getSQLiteRec(catCode);
			
			Log.i("jjj","ContentCategory.getPropertyBytes(), catCode: " + catCode + ", name: " + propName +
				", value: " + value + ", srec: " +  (srec == null ? "is null" : srec.toString()));

			
			if (srec != null) {

				Cursor csr = null;
				SQLiteDatabase sdb = null;
				
				try {
					
					sdb = SQLiteDatabase.openDatabase(basePath + srec.getDBName(), null,
							SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					
					csr = sdb.query("dt", new String[] { "*" }, "name=?", new String[] { value }, null, null, null);
					
					csr.moveToFirst();
					
					int rowcount = csr.getCount();
					
					Log.i("jjj", "ContentCategory.getPropertyBytes(), dt table cursor count: " + rowcount + ", value: " + value);
					
					if (rowcount > 0) {
						
						retvalue = csr.getBlob(csr.getColumnIndexOrThrow("data"));
						
					}
					
				}
				catch (SQLiteException sql) { }
				finally {
					if (csr != null) csr.close();
					if (sdb != null) sdb.close();
				}

				
			}
		}
		
		return retvalue;
		
	}
	
	/**
	 * Unlike the instance version, this reads pt without requiring the sqlstyle flag. It only
	 * requires that the record and the file exist.
	 */
	public static String getProperty(Context iCtx, int catCode, String propName) {

		String retvalue = null;
		
		String basePath = UBActivity.getDataDir(iCtx);
		
		SQLiteRec srec = CategoriesDB.getCategoriesDB(iCtx).getSQLiteRec(catCode);
		
		if (srec != null) {
			
			String dbPath = basePath + srec.getDBName();
			
			Cursor csr = null;
			SQLiteDatabase sdb = null;
			
			try {
				
				File f = new File(dbPath);
				
				if (f.exists()) {
					
					sdb = SQLiteDatabase.openDatabase(dbPath, null,
							SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					
					csr = sdb.query("pt", new String[] { "*" }, "name=?", new String[] { String.valueOf(propName) }, null, null, null);
					
					csr.moveToFirst();
					
					int rowcount = csr.getCount();
					
					if (rowcount > 0) {
						
						retvalue = csr.getString(csr.getColumnIndexOrThrow("value"));
						
					}
					
					
				}
				
			}
			catch (SQLiteCantOpenDatabaseException scode) {
				Log.e("jjj", "ContentCategory.getProperty() " + scode.toString() + " sqlDBPath: " + dbPath);
			}
			catch (SQLiteException sql) {
			}
			catch (IllegalStateException ise) {
				
			}
			finally {
				if (csr != null) csr.close();
				if (sdb != null) sdb.close();
			}
			
		}

		return retvalue;
		
	}
	
	/**
	 * Does not check load_failure; in that state examsCat keeps its earlier value, which is false
	 * on a first call.
	 */
	public boolean getIsExamsCat(Context iCtx) {
		
		if (loadResult == LoadResult.not_loaded) initialize(iCtx);
		return examsCat;
		
	}
	
	/**
	 * The exam is read from sqlDBPath.
	 */
	public Exam getExam(Context iCtx, int testID) {
		
		if (loadResult == LoadResult.not_loaded) initialize(iCtx);
		
		return loadExam(testID);
		
	}
	
	/**
	 * Builds the exam from its ts row. It then adds the tq questions in q_order order and applies
	 * the randomize setting from tp.
	 */
	private Exam loadExam(int testID) {
		
		Exam exam = null;
		
		if (examCache.containsKey(testID)) {
			
			exam = examCache.get(testID);
			
		}
		else {
			
			Cursor csr = null;
			SQLiteDatabase sdb = null;
			
			try {
			
			sdb = SQLiteDatabase.openDatabase(sqlDBPath, null,
					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			
			csr = sdb.query("ts", new String[] { "*" }, Exam.TSDBCol.id.name() + "=" + testID, null, null, null, null);
			
			csr.moveToFirst();
			int rowcount = csr.getCount();
			
			if (rowcount > 0) {
				
				exam = new Exam(csr, catCode, getVersion());
				
				csr.close();
				
				csr = sdb.query("tq", new String[] { "*" }, Question.TQDBCol.test_id.name() + "=" + testID, null, null, null,
						Question.TQDBCol.q_order.name());
				
				csr.moveToFirst();
				
				int qcount = csr.getCount();
				
				// The loop moves by count rather than by checking moveToNext, so it adds exactly
				// qcount questions.
				for (int i = 0; i < qcount; i++) {
					
					exam.addQuestion(new Question(csr, this));
					csr.moveToNext();
					
				}
				
				csr.close();
				
				csr = sdb.query("tp", new String[] { "*" }, "test_id=" + testID + " and name='randomize'", null, null, null, null);
				
				csr.moveToFirst();
				
				boolean random = false;
				
				if (csr.getCount() > 0) {
					
					// Only the exact, case-sensitive text "true" turns randomizing on; a missing
					// row leaves it off.
					random = csr.getString(csr.getColumnIndexOrThrow("value")).equals("true") ? true : false;
					
				}
				
				exam.setRandomize(random);
				
				csr.close();
				
				// Only found exams are cached, so a test id with no ts row returns null and is
				// queried again on the next call.
				examCache.put(testID, exam);
				
			}
			
			}
			catch (SQLiteException sql) {
				Log.e("jjj", "ContentCategory loadExam(): " + sql.toString());
			}
			finally {
				if (csr != null) csr.close();
				if (sdb != null) sdb.close();
			}
			
		}
		
		return exam;
		
	}
	

	
	/**
	 * Truncates the name to 24 characters, adds the z_ prefix, then an underscore and the suffix,
	 * so "abc" with "x1" gives "z_abc_x1".
	 */
	public static String getDBNAME(String catName, String secondUniq) {
		
		String dbName = catName.length() > 24 ? catName.substring(0, 24) : catName;
		dbName = CAT_PREFIX + dbName;
		
		dbName += "_";
		dbName += secondUniq;
		
		return dbName;
		
	}
	
	public String toString() { return super.toString() + "(" + catCode + ")"; }
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Must write catCode after the superclass fields so that the Parcel constructor reads them
	 * back in the same order.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(catCode);
	}

	
	// One style per section index level, levels 0 to 3
	public HashMap<Integer, SectionLevelStyle> sectionLevelStyleMap = new HashMap<Integer, SectionLevelStyle>();
	
	/**
	 * Fills keys 0 to 3 with styles set for their level; calling it again replaces the existing
	 * entries.
	 */
	public void initSectionsIndexLevelStyles() {
		for (int i = 0; i < 4; i++) {
			SectionLevelStyle sls = new SectionLevelStyle();
			sls.setBackgroundColorForLevel(i);
			sls.setFontColorForLevel(i);
			sectionLevelStyleMap.put(i, sls);
		}
	}
	
	/**
	 * Uses the lazily initialized property read, so the fts property counts only for SQL-style
	 * files, compared ignoring case.
	 */
	public boolean getIsFTSCategory(Context ctx) {
		boolean isFTS = false;
		String isFTSS = getProperty(ctx, "fts");
		Log.i("fts", "FTSL: " + isFTSS);
		if (isFTSS != null) {
			isFTS = isFTSS.equalsIgnoreCase("true") ? true : false;
		}
		return isFTS;
	}
	
	@Override
	public boolean getIsClickable() {
		return true;
	}

}
