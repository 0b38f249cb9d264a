/*
 * Keeps the user's notes in one SQLite table inside the app's private data directory. Each public
 * call opens its own connection through openOrCreateDB, which also creates the table if it is
 * missing, and closes that connection before returning. Local edits (addNote, updateNote) stamp
 * the current time and then start a SyncNotes sync. The server-side paths (updateServerNote,
 * removeServerNote, and addNote with fromSync) find rows by content fields rather than by id and
 * start no sync. Reads turn rows into Note objects through getDBCursorEntry, fill in blank titles
 * from CategoriesDB, and drop notes whose category cannot be resolved. Filter lists combine a
 * colour profile kept as a user setting with one filter per category that has notes.
 */
package com.quanetix.android.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.MedlineCitationActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.alerts.AppSkillsManager;
import com.quanetix.android.alerts.UBAppSkill;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.UBUserSetting;
import com.quanetix.android.sync.UBUserSettingsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no open database between calls, so the only state that lasts between calls is the context
 * and the noteItems cache.
 */
public class NotesDB {
	/**
	 * Appended directly to the private data directory path with no separator added, both when
	 * opening the file and when deleting it.
	 */
	private static final String DBNAME = "notes.db";
	private static final String TABLE_NAME = "NOTES_TABLE";
	public static String getTableName() { return TABLE_NAME; }
	/**
	 * Each constant's name() is used as the SQL column name. Renaming a constant renames the
	 * column in every query. The table is only created when it is missing, so an existing file
	 * would keep the old column.
	 */
	public enum Columns {id, type, catcode, code, startLocation, length, color, time, note, title, screenName};
	/**
	 * SQLite's built-in schema table. isNotesDBUpToDate reads it to see whether any table exists.
	 */
	private static final String MASTER_TABLE_NAME = "sqlite_master";
	public String getDBName() { return DBNAME; }
	private static final String TAG = "NotesDB";
	/**
	 * Result of the last full getAllNotes read. No write method here resets it, so a read that
	 * reflects later inserts, updates or deletes must pass refresh as true.
	 */
	private ArrayList<Note> noteItems = null;
	private Context context;

	
	/**
	 * Lazily created shared instance. Only the context passed on the first getInstance call is
	 * kept, and later contexts are ignored.
	 */
	private static NotesDB instance;
	public static NotesDB getInstance(Context context) {
		if(instance == null) { instance = new NotesDB(context); }
		return instance;
	}
	/**
	 * Also public, so code can build separate instances, each with its own noteItems cache.
	 */
	public NotesDB(Context context) {
		this.context = context;
	}
	
	
	
	/**
	 * Returns null when the file cannot be opened, and every caller checks for that and returns
	 * its empty or default result. The caller owns the returned connection and must close it.
	 */
	private SQLiteDatabase openOrCreateDB() {
		SQLiteDatabase db = null;
		try {
			// CREATE_IF_NECESSARY makes a missing file on first use; NO_LOCALIZED_COLLATORS skips
			// setting up the Android locale collator. Any exception here is swallowed and leaves
			// db null.
			db = SQLiteDatabase.openDatabase(UBActivity.getAppPrivateDataDir(context) + DBNAME, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch(Exception e) { }
		if(db != null) {
			try {
					// Runs on every open. IF NOT EXISTS makes it a no-op once the table is there.
					// A failure is only logged and the connection is still returned.
					db.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + " (" +
					           Columns.id.name() + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
							   Columns.type.name() + " TEXT," +
					           Columns.catcode.name() + " INTEGER, " +
							   Columns.code.name() + " INTEGER, " + 
							   Columns.startLocation.name() + " TEXT, " +
							   Columns.length.name() + " INTEGER, " +
							   Columns.note.name() + " TEXT NOT NULL, " +
							   Columns.color.name() + " TEXT NOT NULL, " +
					           Columns.time.name() + " LONG, " +
							   Columns.title.name() + " TEXT NOT NULL, " +
					           Columns.screenName.name() + " TEXT NOT NULL);");

			} catch (Exception e){
				Log.i("ub", e.toString());
			}
		}
		return db;
	}

	public void deleteDataBase() {
		try {
			String dbPath = UBActivity.getAppPrivateDataDir(context)+DBNAME;
			// Context.deleteDatabase is given the same full path that openOrCreateDB opens.
			// Failures are only logged.
			context.deleteDatabase(dbPath);
		}
		catch(Exception e) {
			Log.i(TAG, e.getMessage());
		}
	}

	public int addNote(Note note) {
		// Local add: the row gets the current time and a sync is started afterwards.
		return addNote(note, false);
	}

	// when fromSync is set, the note keeps its own time instead of the current time
	public int addNote(Note note, boolean fromSync) {
		// Both a null note and an unavailable database give -1, the same value returned when no
		// row id can be found.
		if(note == null)
			return -1;
		SQLiteDatabase db = openOrCreateDB();
		if(db == null)
			return -1;
		ContentValues values = new ContentValues();
		// A synced note keeps the server's time so later time-ordered reads place it where the
		// server had it. A local add is stamped now.
		values.put(Columns.time.name(), fromSync ? note.getTime() : System.currentTimeMillis());
		// Stored by enum name. getDBCursorEntry maps it back with valueOf and falls back to FTD
		// for an unknown name.
		values.put(Columns.type.name(), note.getType().name());
		values.put(Columns.catcode.name(), note.getCatcode());
		values.put(Columns.code.name(), note.getCode());  
		values.put(Columns.startLocation.name(), note.getStartLocation());
		values.put(Columns.length.name(), note.getLength());
		Note.ColorInfo colorInfo = note.getColorInfo();
		values.put(Columns.color.name(), colorInfo.getColorRGB());
		values.put(Columns.note.name(), note.getNote());
		values.put(Columns.title.name(), note.getTitle());
		values.put(Columns.screenName.name(), note.getScreenName());

		int dbId = -1;
		// The row id returned by insert is not used. The id is read back by the following query
		// instead.
		db.insert(getTableName(), null, values);

		// Finds the row by the five-field key type, catcode, code, startLocation and length.
		// updateServerNote and containsNote use the same key. The query has no ordering, so if
		// several rows share the key, the id of whichever row SQLite yields first is returned.
		Cursor cursor = db.query(
				getTableName(), 
				new String[] { Columns.id.name() }, 
				Columns.type.name() + " = ? AND " + Columns.catcode.name() + " = ? AND " + Columns.code.name() + " = ? AND " + Columns.startLocation.name() + " = ? AND " + Columns.length.name() + " = ?",
				new String[] { note.getType().name(), note.getCatcode()+"", note.getCode()+"", note.getStartLocation(), note.getLength()+"" },
				null, 
				null, 
				null);

		// dbId stays -1 when no row matches, for example when the insert was rejected by a NOT
		// NULL column.
		if (cursor.moveToNext()) dbId = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.id.name()));
		if(cursor != null) cursor.close();

		// Closed before the sync and skill calls, so those calls never run while this connection
		// is open.
		db.close();
		// The caller's Note gets the id, or -1, in place as well as through the return value.
		note.setDBId(dbId);
		
		//Sync newly added note to server if not part of sync operation
		if (!fromSync)
			SyncNotes.getSyncNotes(context).sync(false, null);

		//Update App Skills
		if (!AppSkillsManager.isSkillCompleted(context, UBAppSkill.SkillType.notes.name()))
			AppSkillsManager.recordSkill(context, UBAppSkill.SkillType.notes.name());

		return dbId;
	}
	
	/**
	 * Updates only note, color, type and time, by row id. The catcode, code, startLocation, length
	 * and title stay unchanged. The fresh time makes getNotesByDate treat the note as recently
	 * changed.
	 */
	public void updateNote(Note note) {
		if(note == null)
			return;
		SQLiteDatabase db = openOrCreateDB();
		if(db == null)
			return;
		int dbId = note.getDBID();
		ContentValues values = new ContentValues();
		values.put(Columns.note.name(), note.getNote());
		Note.ColorInfo colorInfo = note.getColorInfo();
		values.put(Columns.color.name(), colorInfo.getColorRGB());
		values.put(Columns.type.name(), note.getType().name());
		values.put(Columns.time.name(), System.currentTimeMillis());
		db.update(
				getTableName(), 
				values, 
				Columns.id.name() + "=" + dbId, 
				null);

		db.close();

		//Sync updated note to server
		SyncNotes.getSyncNotes(context).sync(false, null);
	}
	
	/**
	 * Server-side update: it matches by the five-field key instead of the local id, so it works
	 * for a note that has no local id. It writes the server's time rather than now, updates every
	 * row sharing the key, and starts no sync.
	 */
	public void updateServerNote(Note note) {
		if(note == null)
			return;
		SQLiteDatabase db = openOrCreateDB();
		if(db == null)
			return;
		ContentValues values = new ContentValues();
		values.put(Columns.note.name(), note.getNote());
		Note.ColorInfo colorInfo = note.getColorInfo();
		values.put(Columns.color.name(), colorInfo.getColorRGB());
		values.put(Columns.time.name(), note.getTime());

		try {
				db.update(
					getTableName(), 
					values, 
					Columns.type.name() + "=? AND " + Columns.catcode.name() + "=? AND " +
					Columns.code.name() + "=? AND " + Columns.startLocation.name() + "=? AND " + Columns.length.name() + "=?", 
					new String[] { note.getType().name(), note.getCatcode()+"", note.getCode()+"", note.getStartLocation(), note.getLength()+"" });
		} catch (SQLException e) { 
			Log.e("NotesDB", e.getMessage()); 
		} finally {
			// Closing in finally releases the connection even when the update throws.
			db.close();
		}
	}

	/**
	 * Local delete by row id. The removed note is then handed to NotesDeletedDB even when the
	 * delete matched nothing or threw, because the SQLException is only logged.
	 */
	public void removeNote(Note removeNote) {
		SQLiteDatabase db = openOrCreateDB();
		if(db == null)
			return;
		try {
			db.delete(
					getTableName(), 
					Columns.id.name() + "= ?", 
					new String[] { removeNote.getDBID()+"" });
		} catch (SQLException e) { Log.e("NotesDB", e.getMessage()); }
		db.close();	
		// Runs after this connection is closed, so the two stores are never open from this method
		// at the same time.
		NotesDeletedDB.getNotesDeletedDB(context).addNote(removeNote);
	}
	
	/**
	 * Matches on startLocation, catcode, code and length but not on type. For example, an MBN note
	 * and an FTD note at the same location and length in the same record are both removed. It
	 * records nothing in NotesDeletedDB and starts no sync.
	 */
	public void removeServerNote(Note removeNote) {
		SQLiteDatabase db = openOrCreateDB();
		if(db != null) {
			try {
				db.delete(
						getTableName(), 
						Columns.startLocation.name() + "=? AND " + Columns.catcode.name() + "=? AND " + Columns.code.name() + "=? AND " + Columns.length.name() + "=?", 
						new String[] { removeNote.getStartLocation(), removeNote.getCatcode()+"", removeNote.getCode()+"", removeNote.getLength()+"" });
			} catch (SQLException e) { Log.e("NotesDB", e.getMessage()); }
			db.close();
		}
	}
	
	public void removeAll() {
		SQLiteDatabase db = openOrCreateDB();
		if(db != null) {
			try {
				// A null WHERE clause deletes every row but keeps the table. The noteItems cache
				// is left as it was.
				db.delete(getTableName(), null, null);
			} catch (SQLException e) { Log.e("NotesDB", e.getMessage()); }
			db.close();
		}
	}

	/**
	 * Returns the notes whose time is at or after afterTime, newest first. The bound is inclusive:
	 * afterTime 1000 includes a note stamped exactly 1000.
	 */
	public ArrayList<Note> getNotesByDate(long afterTime) {
		ArrayList<Note> items = new ArrayList<Note>();
		SQLiteDatabase db = openOrCreateDB();
		if(db == null)
			return items;
		try {
			Cursor cursor = db.query(getTableName(), 
					new String[] 
							{ 
							Columns.id.name(), 
							Columns.type.name(),
							Columns.catcode.name(), Columns.code.name(), Columns.startLocation.name(), Columns.length.name(), 
							Columns.color.name(), Columns.time.name(), Columns.note.name(), Columns.title.name(), Columns.screenName.name() 
							}, 
							Columns.time.name() + " >= ?", 
							new String[] { afterTime+"" }, 
							null, null, 
							Columns.time.name() + " DESC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Note dbEntry = getDBCursorEntry(cursor);
					if(dbEntry != null)
						items.add(dbEntry);
				}
				cursor.close();
			}
		} catch (SQLException e) { Log.e("ub", "Exception on query" + e); }
		db.close();
		return items;
	}

	/**
	 * Same row selection as getNotesListByCode: every note whose record code matches, whatever its
	 * catcode. Each note is converted with Note.toJSON. An empty array comes back if the database
	 * cannot be opened.
	 */
	public JSONArray getNotesByCode(Context context, int code) {
		SQLiteDatabase db = openOrCreateDB();
		JSONArray jsonArr = new JSONArray();
		if(db == null)
			return jsonArr;
		ArrayList<Note> entries = new ArrayList<Note>();
		try {
			Cursor cursor = db.query(
					getTableName(), 
					new String[] 
							{ 
							Columns.id.name(), 
							Columns.type.name(),
							Columns.catcode.name(), Columns.code.name(), Columns.startLocation.name(), Columns.length.name(), 
							Columns.color.name(), Columns.note.name(), Columns.time.name(), Columns.title.name(), Columns.screenName.name() },
							Columns.code.name() + " = ?",
							new String[] { code + "" }, 
							null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Note dbEntry = getDBCursorEntry(cursor);
					if(dbEntry != null)
						entries.add(dbEntry);
				}
				cursor.close();
			}
			for(Note note : entries) jsonArr.put(note.toJSON());
		} catch (SQLException e) { Log.e("ub", "Exception on query" + e.toString()); }
		finally { db.close(); }
		return jsonArr;
	}
	/**
	 * Returns Note objects for every row with this record code, in no defined order.
	 */
	public ArrayList<Note> getNotesListByCode(int code) {
		SQLiteDatabase db = openOrCreateDB();
		ArrayList<Note> items = new ArrayList<Note>();
		if(db == null)
			return items;
		try {
			Cursor cursor = db.query(
					getTableName(), 
					new String[] 
							{ 
							Columns.id.name(), 
							Columns.type.name(),
							Columns.catcode.name(), Columns.code.name(), Columns.startLocation.name(), Columns.length.name(), 
							Columns.color.name(), Columns.note.name(), Columns.time.name(), Columns.title.name(), Columns.screenName.name() },
							Columns.code.name() + " = ?",
							new String[] { code + "" }, 
							null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Note dbEntry = getDBCursorEntry(cursor);
					if(dbEntry != null)
						items.add(dbEntry);
				}
				cursor.close();
			}
		} catch (SQLException e) { Log.e("ub", "Exception on query" + e.toString()); }
		db.close();
		return items;
	}
	
	/**
	 * Returns null when the database cannot be opened, when no row has this id, or when the query
	 * throws.
	 */
	public Note getNoteById(int id) {
		SQLiteDatabase db = openOrCreateDB();
		Note note = null;
		if(db == null)
			return null;
		try {
			Cursor cursor = db.query(
					getTableName(), 
					new String[] 
							{ 
							Columns.id.name(), 
							Columns.type.name(),
							Columns.catcode.name(), Columns.code.name(), Columns.startLocation.name(), Columns.length.name(), 
							Columns.color.name(), Columns.note.name(), Columns.time.name(), Columns.title.name(), Columns.screenName.name() },
							"id = ?",
							new String[] { id + "" }, 
							null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					note = getDBCursorEntry(cursor);
				}
				cursor.close();
			}
		} catch (SQLException e) { Log.e("ub", "Exception on query" + e.toString()); }
		db.close();
		return note;
	}

	
	/**
	 * Looks up every column by name, so any projection that includes all eleven columns works,
	 * including "*". A missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
	 * Every path returns a new Note.
	 */
	private static Note getDBCursorEntry(Cursor cursor) {
		int id = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.id.name()));
		String type = cursor.getString(cursor.getColumnIndexOrThrow(Columns.type.name()));
		Note.Type noteType = Note.Type.FTD;
		// valueOf throws for an unknown or null type string. Either case is caught and logged, and
		// the note keeps FTD.
		try { noteType = Note.Type.valueOf(type); } catch(Exception e) { Log.e("NOTES", "Invalid string to Enum Type: + " + e.getMessage()); }
		int catcode = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.catcode.name()));
		int recCode = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.code.name()));
		int length = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.length.name()));
		String startLocation = cursor.getString(cursor.getColumnIndexOrThrow(Columns.startLocation.name()));
		String colorRGB = cursor.getString(cursor.getColumnIndexOrThrow(Columns.color.name()));
		long time = cursor.getLong(cursor.getColumnIndexOrThrow(Columns.time.name()));
		String note = cursor.getString(cursor.getColumnIndexOrThrow(Columns.note.name()));
		String title = cursor.getString(cursor.getColumnIndexOrThrow(Columns.title.name()));
		String screenName = cursor.getString(cursor.getColumnIndexOrThrow(Columns.screenName.name()));
		return new Note(id, noteType, catcode, recCode, length, startLocation, colorRGB, null, null, time, note, title, screenName);
	}
	/**
	 * True when at least one row shares the note's five-field key (type, catcode, code,
	 * startLocation, length). The loop only sets the flag, so how many rows match does not matter.
	 */
	public boolean containsNote(Note testNote) {
		SQLiteDatabase db = openOrCreateDB();
		boolean ret = false;
		if(db == null)
			return ret;
		try {
			String type = testNote.getType().name();
			String catcode = testNote.getCatcode() + "";
			int recordcode = testNote.getCode();
			String location = testNote.getStartLocation();
			int length = testNote.getLength();
			Cursor cursor = db.query(
					getTableName(), 
					new String[] { "*" }, 
					Columns.type.name() + " = ? AND " +
					Columns.catcode.name() + " = ? AND " + 
					Columns.code.name() + " = ? AND " + 
					Columns.startLocation.name() + " = ? AND " + 
					Columns.length.name() + " = ?", 
					new String[] { type, catcode , recordcode + "", location, length + "" }, 
					null, null, null);
			while (cursor.moveToNext()) {
				ret = true;
			}
			cursor.close();
		} catch (SQLException e) { Log.e("ub", "Exception on query" + e.toString()); } finally { db.close(); }
		return ret;
	}

	/**
	 * With refresh false and a cached list present, the same list instance is returned, so changes
	 * a caller makes to it also change the cache. Otherwise all rows are read newest first. A note
	 * is kept only if its title can be resolved and its category is found, or if its catcode is
	 * MedlineCitationActivity.CATCODE.
	 */
	public ArrayList<Note> getAllNotes(Context context, boolean refresh) {
		ArrayList<Note> entries = null;
		if(!refresh && noteItems != null) {
			return noteItems;
		} else {
			entries = new ArrayList<Note>();
		}
		
		SQLiteDatabase db = openOrCreateDB();
		CategoriesDB catdb = CategoriesDB.getCategoriesDB(context);
		if(db == null) {
			// This early return leaves noteItems unchanged, so a later non-refresh call may still
			// get the previous list.
			return entries;
		}
		try {
			Cursor cursor = db.query(getTableName(), new String[] { "*" }, null, null, null, null, Columns.time + " DESC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Note dbEntry = getDBCursorEntry(cursor);
					if(dbEntry != null) {
						// A stored empty title is filled from CategoriesDB by catcode and record
						// code. A note whose title still cannot be found is left out and logged.
						if(dbEntry.getTitle().equalsIgnoreCase("")){
							final String _title = catdb.getTitleByRecordCode(context, dbEntry.getCatcode(), dbEntry.getCode());
							if(_title == null){
								Log.e("NotesDB", "Syncing notes, title blank for note: "+dbEntry.getDBID()+", catcode: "+dbEntry.getCatcode()+", code: "+dbEntry.getCode());
								continue;
							}
							dbEntry.setTitle(_title);
							// Writes the looked-up title back through a second connection while
							// this cursor is open, so later reads no longer need the lookup.
							updateNoteTitle(dbEntry);
						}
						
						int catcode = dbEntry.getCatcode();
						// Both the category's own SQLite file must exist and getCategory must
						// return a category. Either failure hides the note unless its catcode is
						// the Medline one.
						boolean catCodeExists = CategoriesDB.getCatSQLiteDBExists(context, catcode);
						
						// 364 is the Medline category
						if( (catCodeExists && CategoriesDB.getCategoriesDB(context).getCategory(context, catcode) != null) || catcode == MedlineCitationActivity.CATCODE) {
							entries.add(dbEntry);
						}

					}
				}
				cursor.close();
			}
		} catch (SQLException e) {
			Log.e("ub", "Exception on query" + e.toString());
		}
		db.close();
		// The cache is replaced even when the query threw part way, so it can hold a partial list.
		noteItems = entries;
		return entries;
	}

	
	/**
	 * Runs one query chosen by filter type, then passes the rows through
	 * collectFilteredNoteEntries. The result is not cached.
	 */
	public ArrayList<Note> getFilteredNotes(Context context, NoteFilter filter) {
		ArrayList<Note> entries = new ArrayList<Note>();
		SQLiteDatabase db = openOrCreateDB();
		if(db == null) {
			return entries;
		}
		try {
			Cursor cursor = null;
			
			// The filter value is turned into a ColorInfo and matched against the stored RGB both
			// as given and upper-cased, since stored hex strings may use either case. The blue
			// filter also takes in every MBN-type note, whatever colour it has.
			if(filter.getType() == NoteFilter.Type.COLOR) {
				Note.ColorInfo colorInfo = new Note.ColorInfo(filter.getValue(), null, null);
				String rgb = colorInfo.getColorRGB();
				if(colorInfo.getColorEnum() == Note.ColorEnum.blue) {
					cursor = db.query(getTableName(), 
							new String[] { "*" }, 
							Columns.color.name() + " = ? OR " + Columns.color.name() + " = ? OR " + Columns.type.name() + " = ?", 
							new String[] { rgb, rgb.toUpperCase(), Note.Type.MBN.name()}, 
							null, null, 
							Columns.time + " DESC");
				} else {
					cursor = db.query(getTableName(), 
						new String[] { "*" }, 
						Columns.color.name() + " = ? OR " + Columns.color.name() + " = ?", 
						new String[] { rgb, rgb.toUpperCase() }, 
						null, null, 
						Columns.time + " DESC");
				}
			} else if(filter.getType() == NoteFilter.Type.ALL && filter.getValue().equalsIgnoreCase("My Blue Notes")) {
				cursor = db.query(getTableName(), 
						new String[] { "*" }, 
						Columns.type.name() + " = ?", 
						new String[] { Note.Type.MBN.name() }, 
						null, null, 
						Columns.time + " DESC");
			} else if(filter.getType() == NoteFilter.Type.CAT) {
				// The value must be a catcode in string form, which is how getCatFilters builds
				// CAT filters.
				cursor = db.query(getTableName(), 
						new String[] { "*" }, 
						Columns.catcode.name() + " = ?", 
						new String[] { filter.getValue() }, 
						null, null, 
						Columns.time + " DESC");
			} else if(filter.getType() == NoteFilter.Type.ORDER_BY_CAT) {
				// Returns all notes ordered only by ascending catcode. Order within one category
				// is not defined.
				cursor = db.query(getTableName(), 
						new String[] { "*" }, 
						null, null, 
						null, null, 
						Columns.catcode.name() + " ASC");
			} else {
				// Any other filter, including ALL with value "all", returns all notes newest
				// first.
				cursor = db.query(getTableName(), 
						new String[] { "*" }, 
						null, null, 
						null, null, 
						Columns.time + " DESC");
			}
			if (cursor != null) {
				collectFilteredNoteEntries(cursor, entries);
				cursor.close();
			}
		} catch (SQLException e) {
			Log.e("ub", "Exception on query" + e.toString());
		}
		db.close();
		return entries;
	}

	/**
	 * Same keep rules as getAllNotes, except that it does not check whether the category's SQLite
	 * file exists and it does not log notes skipped for a missing title.
	 */
	private void collectFilteredNoteEntries(Cursor cursor, ArrayList<Note> notesList) {
		CategoriesDB catdb = CategoriesDB.getCategoriesDB(context);
		while (cursor.moveToNext()) {
			Note dbEntry = getDBCursorEntry(cursor);
			if (dbEntry != null) {
				if(dbEntry.getTitle().equalsIgnoreCase("")){
					final String _title = catdb.getTitleByRecordCode(context, dbEntry.getCatcode(), dbEntry.getCode());
					if(_title == null){
						continue;
					}
					dbEntry.setTitle(_title);
					updateNoteTitle(dbEntry);
				}
				// The category lookup runs again for each row. A note is added only if its
				// category is found or its catcode is the Medline one.
				if(CategoriesDB.getCategoriesDB(context).getCategory(context, dbEntry.getCatcode()) != null || dbEntry.getCatcode() == MedlineCitationActivity.CATCODE) {
					notesList.add(dbEntry);
				}
			}
		}
	}
	
	/**
	 * Counts every row, including notes that getAllNotes would hide, so the result can be larger
	 * than activeNotesSize. Returns 0 when the database is unavailable or the query throws.
	 */
	public int size() {
		int notesSize = 0;
		try {
			SQLiteDatabase db = openOrCreateDB();
			if(db == null) {
				return 0;
			}
			String query = "SELECT COUNT(*) AS size FROM " + getTableName();
			String[] selArgs = new String[] { };
			Cursor qryResult = db.rawQuery(query, selArgs);
			if (qryResult.moveToFirst()) notesSize = qryResult.getInt(qryResult.getColumnIndexOrThrow("size"));
			qryResult.close();
			db.close();
		} catch (SQLiteException e) { Log.i("ub",e.getMessage()); }
		return notesSize;
	}

	public int activeNotesSize(Context context) {
		// Reuses the cached list when one exists, so the count can reflect an earlier read. It
		// counts only notes whose category resolves.
		return getAllNotes(context, false).size();
	}


	public void updateNoteTitle(Note testNote) {
		// Skips a note with a null title, because writing null into the NOT NULL title column
		// would fail.
		if(testNote == null || testNote.getTitle() == null) return;
		SQLiteDatabase db = openOrCreateDB();
		if(db == null)
			return;
		ContentValues values = new ContentValues();
		values.put(Columns.title.name(), testNote.getTitle());
		db.update(
				getTableName(), 
				values, 
				Columns.id.name() + "=" + testNote.getDBID(), 
				null);
		db.close();
	}
	/**
	 * The citation title is fetched for the pmid before the database is opened. When no title
	 * comes back, nothing is written. dbId is the local row id to update.
	 */
	public void updateNoteTitleForCitation(int pmid, int dbId){
		MedlineCategory medlinecat = new MedlineCategory(context);
		String title = RecordViewClient.getCitationTitleUnthreaded(context, medlinecat, pmid+"");
		if(title == null) return;
		SQLiteDatabase db = openOrCreateDB();
		if(db == null)
			return;
		ContentValues values = new ContentValues();
		values.put(Columns.title.name(), title);
		db.update(
				getTableName(), 
				values, 
				Columns.id.name() + "=" + dbId, 
				null);
		db.close();
	}

	
	
	/**
	 * Builds the filters in this order: All, the colour filters in ColorEnum order, the Edit
	 * Colors entry, then the category-order entry and one filter per category that has notes.
	 */
	public ArrayList<NoteFilter> getAllFilters(Context context) {
		NoteFilter filter;
		ArrayList<NoteFilter> filters = new ArrayList<NoteFilter>();
		final String all = context.getString(R.string.all_notes); 
		filter = new NoteFilter(NoteFilter.Type.ALL, all, "all");
		filters.add(filter);
		
		ArrayList<Integer> activeCatCodes = new ArrayList<Integer>();
		// getAllCatCodes fills activeCatCodes as an out parameter and also returns the same codes
		// as a comma-separated string.
		String commaCatCodes = CategoriesDB.getCategoriesDB(this.context).getAllCatCodes(activeCatCodes);
		// The Medline catcode is appended so its notes can get a category filter even though it is
		// not among the codes returned above.
		activeCatCodes.add(MedlineCitationActivity.CATCODE);
		String restrictedCats = (commaCatCodes != null && commaCatCodes.length() > 0) ? commaCatCodes + "," + MedlineCitationActivity.CATCODE : MedlineCitationActivity.CATCODE+"";
		

		//populate colors for this user, based on USER SETTINGS:
		JSONObject colorProfile = null;
		// The colour profile is a JSON user setting. When it is absent, a default is built, saved
		// and synced. When it fails to parse, colorProfile stays null, no colour filters are
		// added, and the Edit Colors entry still is.
		final String colorProfileString = UBUserSettingsDB.getInstance(context).getValue(UBUserSetting.UserSettingType.config, "NOTES_COLOR_PROFILE");
		if(colorProfileString != null){
			try { colorProfile = new JSONObject(colorProfileString); } catch (JSONException e) { Log.e("NOTES", "could not set color filter names from NOTES_COLOR_PROFILE setting: "+e); }
		} else {
			colorProfile = createColorProfileUserSetting(context);
		}
		ArrayList<NoteFilter> colorFilters = new ArrayList<NoteFilter>();
		if(colorProfile != null){
			colorFilters = getColorFiltersFromUserSettingJSON(colorProfile);
		}
		
		ArrayList<NoteFilter> orderedColors = orderColorFilters(colorFilters);
		filters.addAll(orderedColors);
		
		//add "Edit Colors" option
		filters.add(new NoteFilter(NoteFilter.Type.EDIT_COLOR_NAMES, "", ""));
		
		filters.addAll(getCatFilters(context, activeCatCodes));
		
		
		return filters;
	}
	
	/**
	 * Orders the filters by the declaration order of Note.ColorEnum. Each enum constant takes the
	 * first filter whose value matches its name, ignoring case, so duplicates and unmatched values
	 * are dropped. The value is rewritten to the enum name: a filter with value BLUE becomes a
	 * COLOR filter with value blue and the same title.
	 */
	private static ArrayList<NoteFilter> orderColorFilters(ArrayList<NoteFilter> colorFilters){
		ArrayList<NoteFilter> newList = new ArrayList<NoteFilter>();
		
		Note.ColorEnum[] colorEnums = Note.ColorEnum.values();
		for(Note.ColorEnum ce : colorEnums){
			final String name = ce.name();
			for(NoteFilter filter : colorFilters){
				if(filter.getValue().equalsIgnoreCase(name)){
					final String title = filter.getTitle();
					newList.add(new NoteFilter(NoteFilter.Type.COLOR, title, name));
					break;
				}
			}
		}
		return newList;
	}
	
	/**
	 * Same ordering applied to map keys. It skips the unspecified constant, and keys matching no
	 * enum name are left out.
	 */
	public static ArrayList<JSONObject> orderColorJSONObjects(HashMap<String, JSONObject> map){
		ArrayList<JSONObject> newList = new ArrayList<JSONObject>();
		final Set<String> keys = map.keySet();
		
		Note.ColorEnum[] colorEnums = Note.ColorEnum.values();
		for(Note.ColorEnum ce : colorEnums){
			if(ce == Note.ColorEnum.unspecified) continue;
			final String name = ce.name();
			for(String key : keys){
				if(key.equalsIgnoreCase(name)){
					newList.add(map.get(key));
					break;
				}
			}
		}
		return newList;
	}
	
	/**
	 * Builds the default profile keyed by each upper-cased colour title, with the upper-cased hex
	 * and the title in each entry. The key later becomes the filter value, so a default colour
	 * survives orderColorFilters only when its upper-cased title equals an enum name, as a title
	 * of Blue giving BLUE does. Any JSONException returns null and saves nothing.
	 */
	private JSONObject createColorProfileUserSetting(Context con){
		JSONObject colorProfile = new JSONObject();
		
		ArrayList<Note.ColorInfo> colors = Note.createColorInfoListForProfile();
		
		for(Note.ColorInfo colorInfo : colors){
			try {
				final String colorTitle = colorInfo.getColorTitle();
				JSONObject colorObject = new JSONObject();
				colorObject.put("colorHex", colorInfo.getColorRGB().toUpperCase());
				colorObject.put("colorTitle", colorInfo.getColorTitle());
				// JSONObject.put replaces an existing key, so two colours whose titles differ only
				// in case leave just the later one.
				colorProfile.put(colorTitle.toUpperCase(), colorObject);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		final String colorProfileString = colorProfile.toString();
		
		UBUserSetting colorProfileUserSetting = new UBUserSetting(UBUserSetting.UserSettingType.config.ordinal(), "NOTES_COLOR_PROFILE", colorProfileString);
		
		// The setting is stored as marked for later syncing, and userSettingSync is then called
		// right away to push it.
		UBUserSettingsDB.getInstance(con).addUserSetting(colorProfileUserSetting, UBUserSettingsDB.SettingChangeProtocol.mark_for_syncing_later);
		
		//send the new profile to the server
		UBUserSettingsDB.getInstance(con).userSettingSync(con, null);
		
		return colorProfile;
	}
	
	/**
	 * Makes one COLOR filter per profile key, using the key as the value and colorTitle as the
	 * title. Entries that are not objects or have an empty title are skipped. The order of names()
	 * is not defined, which is why orderColorFilters sorts the result afterwards.
	 */
	private ArrayList<NoteFilter> getColorFiltersFromUserSettingJSON(JSONObject colorProfileJSON){
		ArrayList<NoteFilter> colorFilters = new ArrayList<NoteFilter>();
		
		if(colorProfileJSON == null)
			return colorFilters;
		
		
		JSONArray colorNames = colorProfileJSON.names();
		
		if(colorNames == null)
			return colorFilters;
		
		
		
		for(int i=0; i < colorNames.length(); i++ ){
			final String colorName = colorNames.optString(i, "");
			if(colorName.isEmpty()) continue;
			final JSONObject colorObject = colorProfileJSON.optJSONObject(colorName);
			
			if(colorObject == null) continue;
			
			String colorTitle = colorObject.optString("colorTitle", "");
			
			if(colorTitle.length() > 0){
				colorFilters.add(new NoteFilter(NoteFilter.Type.COLOR, colorTitle, colorName));
			}
			
		}
		
		
		return colorFilters;
	}
	
	/**
	 * Builds colour filters from the colours actually stored. restrictedCats goes verbatim into an
	 * IN clause, so it must be a comma-separated list of catcodes, and null removes the
	 * restriction.
	 */
	public ArrayList<NoteFilter> getColorFilters(Context context, String restrictedCats) {
		ArrayList<NoteFilter> filters = new ArrayList<NoteFilter>();
		SQLiteDatabase db = openOrCreateDB();
		if(db == null)
			return filters;
		try {
			Cursor cursor;
			Log.i("NotesDB", "getAllFilters, getting all color filters, commaCatCodes: "+restrictedCats);
			cursor = db.query(
					getTableName(), 
					new String[] { "DISTINCT " + Columns.color.name() }, 
					restrictedCats == null ? null : Columns.catcode.name() + " IN ("+restrictedCats+")", 
					null, null, null, null);
			
			Set<String> colorSet = new HashSet<>();

			boolean foundBlue = false;
			while (cursor.moveToNext()) {
				String color = cursor.getString(cursor.getColumnIndexOrThrow(Columns.color.name()));
				if(color == null)
					continue;
				// Lower-casing before the set check merges case variants of the same hex string
				// into one filter.
				color = color.toLowerCase();
				
				if(colorSet.contains(color)){
					continue;
				}
				colorSet.add(color);
				
				Note.ColorInfo colorInfo = new Note.ColorInfo(color, null, null);
				Note.ColorEnum colorEnum = colorInfo.getColorEnum();
				
				// Unspecified and orange colours get no filter. The title is the enum name with
				// its first letter capitalised, for example blue gives Blue.
				if(colorEnum != Note.ColorEnum.unspecified && colorEnum != Note.ColorEnum.orange) {
					color = colorEnum.name();
					color = color.substring(0, 1).toUpperCase() + color.substring(1); 
					filters.add(new NoteFilter(NoteFilter.Type.COLOR, color, colorEnum.name()));
					if(colorEnum == Note.ColorEnum.blue) {
						foundBlue = true; 
					}
				}
			}
			cursor.close();
			// no blue color found, so check for blue notes by type
			if(!foundBlue) {
				// Used only to test existence: moveToFirst succeeds when at least one MBN-type
				// note lies in the allowed categories, and a Blue filter is then added.
				cursor = db.query(
						getTableName(), 
						new String[] { "DISTINCT " + Columns.screenName.name() }, 
						Columns.type.name() + "=?" + (restrictedCats == null ? "" : " AND " + Columns.catcode.name() + " IN ("+restrictedCats+")"), 
						new String[] { Note.Type.MBN.name() }, 
						null, null, null);
				if (cursor.moveToFirst()) {
					Note.ColorEnum color = Note.ColorEnum.blue;
					String colorTitle = color.name();
					colorTitle = colorTitle.substring(0, 1).toUpperCase() + colorTitle.substring(1);
					filters.add(new NoteFilter(NoteFilter.Type.COLOR, colorTitle, color.name()));
				}
				cursor.close();
			}
		} catch (SQLException e) { Log.e("NotesDB", "Exception on query" + e.toString()); }
		db.close();
		return filters;
	}
	
	/**
	 * Adds a category-order entry first when any codes exist, then a CAT filter for each active
	 * catcode that has at least one note. It runs one query per catcode.
	 */
	private ArrayList<NoteFilter> getCatFilters(Context context, ArrayList<Integer> activeCatCodes) {
		ArrayList<NoteFilter> filters = new ArrayList<NoteFilter>();
		SQLiteDatabase db = openOrCreateDB();
		if(db == null) {
			return filters;
		}
		
		CategoriesDB catdb = CategoriesDB.getCategoriesDB(context);

		String catOrder = context.getString(R.string.resource);
		// "ORDER_BY_CAT" will cause it to attempt to order filtered pull by category code.
		if(activeCatCodes.size()>0) filters.add(new NoteFilter(NoteFilter.Type.ORDER_BY_CAT, catOrder, NoteFilter.Type.ALL.name().toLowerCase()));
		for(Integer catcode : activeCatCodes) {
			Cursor cursor = db.query(
					getTableName(), 
					new String[] { Columns.catcode.name() }, 
					Columns.catcode.name() + "=" + catcode + " LIMIT 1",  //limit 1 in case for some reason a category has multiple records.
					null, null, null, null);
			if(cursor.getCount() > 0) {
				// The Medline catcode takes its name from MedlineCategory. Any other code takes
				// its name from CategoriesDB.
				final String catName = catcode == MedlineCitationActivity.CATCODE ? new MedlineCategory(context).getName() : catdb.getCatName(catcode);
				filters.add(new NoteFilter(NoteFilter.Type.CAT, catName, catcode+""));
			}
			cursor.close(); 
		}
		db.close();
		return filters;
	}

	
	
	
	
	
	
	
	
	
	
/**************************************************************
 * DATABASE VALIDATION and SYNC APIS
 ***************************************************************/ 

	public boolean isNotesDBUpToDate() {
		//Assume invalid at first
		boolean ret = false;

		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDB();
			if (db == null)	return false;
			// Succeeds as soon as sqlite_master lists any table, which openOrCreateDB's CREATE
			// TABLE ensures whenever it works. The stored sql text itself is not compared.
			String query = "SELECT sql FROM " + MASTER_TABLE_NAME + " WHERE type='table'";
			String[] selArgs = new String[] { };
			cursor = db.rawQuery(query, selArgs);
			if (cursor.moveToFirst())
				ret = true;
		} catch (SQLiteException e) {
			Log.i(TAG,e.getMessage());
		} finally {
			// Both the cursor and the connection are released on every path, including an early
			// failure.
			if(cursor != null) cursor.close();
			if (db != null) db.close();
		}

		return ret;
	}
	
	/**
	 * When the check fails, because the database could not be opened or has no table, the file is
	 * deleted and reopened so the table is created again. A full sync is then started with the
	 * given handler.
	 */
	public void syncOrCreateAndSync(Context context, Handler guiHandler) {
		boolean validStructure = isNotesDBUpToDate();
		if(!validStructure) {
			deleteDataBase();
			// The connection returned here is used only for its table-creation side effect.
			openOrCreateDB();
		}
		SyncNotes sync = SyncNotes.getSyncNotes(context);
		sync.sync(true, guiHandler);
	}

	
}
