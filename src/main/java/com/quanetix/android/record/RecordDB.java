package com.quanetix.android.record;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.record.SavableContract.SavableEntry;
import com.quanetix.android.record.SavableContract.SavableType;
import com.quanetix.android.savables.FavoritesFilterListAdapter;
import com.quanetix.android.savables.TagTable;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.PalmHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/***
 * 
 * Storage of savables (records, Medline citations and searches) in one table of a database in the data
 * directory, with the columns of {@link SavableContract}; subclasses name the database and the table.
 * A database that keeps tags (the favorites) holds the tables of {@link TagTable} too, keyed by the
 * savables' key strings.
 * 
 */
public abstract class RecordDB
{
    protected Context context;
    /**
     * Without tags, every tag method does nothing and returns an empty list or false.
     */
    private boolean hasTags;

    public RecordDB(Context context, boolean hasTags)
    {
        this.context = context;
        this.hasTags = hasTags;
    }

    public abstract String getDBName();

    public abstract String getTableName();

    public abstract void rotateHistory();

    public abstract int size();

    // opens the database in the data directory and creates the table if needed
    // (TEXT, not STRING: a STRING column has numeric affinity and would turn a section "2.10" into 2.1)
    protected SQLiteDatabase openOrCreateDB()
    {
        // Every call opens a new connection. The caller, or the TagTable call it is handed to,
        // must close it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(context) + getDBName(), null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + " ("
                + SavableEntry.COLUMN_NAME_KEYSTRING + " TEXT, "
                + SavableEntry.COLUMN_NAME_TIME + " INTEGER, "
                + SavableEntry.COLUMN_NAME_CATCODE + " INTEGER, "
                + SavableEntry.COLUMN_NAME_CODE + " INTEGER, "
                + SavableEntry.COLUMN_NAME_TOC + " INTEGER, "
                + SavableEntry.COLUMN_NAME_PAGE + " TEXT, "
                + SavableEntry.COLUMN_NAME_TITLE + " TEXT, "
                + SavableEntry.COLUMN_NAME_TYPE + " TEXT, "
                + SavableEntry.COLUMN_NAME_PARAMS + " TEXT, "
                + SavableEntry.COLUMN_NAME_FORMPAGE + " INTEGER);");
        return db;
    }

    // the tag tables live in the same database (TagTable creates them); every TagTable call closes the database it is given
    private TagTable openTagTable(SQLiteDatabase db)
    {
        return new TagTable(db);
    }

    /** "?,?,...,?" for an IN clause of len values; null when there are none */
    public static String makePlaceholders(int len)
    {
        return len < 1 ? null : PalmHelper.makePlaceholders(len);
    }

    /** The key a savable has in the tag tables: the key string of the record, or else of the Medline savable */
    public static String getRecParamsForTagTable(Record rec, MedlineDBSavable medSave)
    {
        // A record wins when both are given. With neither, the result is null.
        if (rec != null)
            return rec.getKeyString();
        if (medSave != null)
            return medSave.getKeyString();
        return null;
    }

    // ---------------------------------------------------------------- adding

    /** Stores the savable, in place of any row it already has; updateDB (push to the server) is for subclasses */
    public void addSavable(Savable s, boolean updateDB)
    {
        // true: a record that did not load is not stored
        ContentValues values = s.getAddContentValues(context, true);
        // No values: nothing is stored, and any existing row is left alone.
        if (values != null)
            insert(values, s);
    }

    /** Stores a record that came from the favorites sync, under the given title and category */
    public void addRecord(Record record, String title, int catCode)
    {
        ContentValues values = record.getAddContentValues(context, false, catCode);
        if (values != null)
        {
            // The title given replaces the one from the record's values.
            values.put(SavableEntry.COLUMN_NAME_TITLE, title);
            insert(values, record);
        }
    }

    private void insert(ContentValues values, Savable s)
    {
        SQLiteDatabase db = openOrCreateDB();
        // Deleted first, so storing a savable again replaces its row instead of adding a second
        // one.
        db.delete(getTableName(), s.getRemoveWhereClause(), s.getRemoveWhereArgs());
        db.insert(getTableName(), null, values);
        db.close();
    }

    public void updateSavableTime(Record r, long time)
    {
        updateTime(r, time);
    }

    private void updateTime(Savable s, long time)
    {
        // The savable's own time changes even when no row matches.
        s.setTime(time);
        ContentValues values = new ContentValues();
        values.put(SavableEntry.COLUMN_NAME_TIME, time);
        SQLiteDatabase db = openOrCreateDB();
        // Matched by the same where clause as removal. A savable with no row changes nothing.
        db.update(getTableName(), values, s.getRemoveWhereClause(), s.getRemoveWhereArgs());
        db.close();
    }

    // ---------------------------------------------------------------- removing

    public void removeSavable(Savable s)
    {
        SQLiteDatabase db = openOrCreateDB();
        db.delete(getTableName(), s.getRemoveWhereClause(), s.getRemoveWhereArgs());
        db.close();
    }

    public void removeTheseSavables(ArrayList<Savable> savables)
    {
        // Each removal opens and closes the database on its own.
        for (Savable s : savables)
            removeSavable(s);
    }

    public void removeRecord(FavMedRecord r)
    {
        removeSavable(r.getSavable());
    }

    /** Removes the rows of the record with this code (as the favorites sync reports it removed) */
    public void removeRecord(int code)
    {
        SQLiteDatabase db = openOrCreateDB();
        // Only rows of type record, so citations and searches are never matched by code.
        db.delete(getTableName(), SavableEntry.COLUMN_NAME_TYPE + "=? AND " + SavableEntry.COLUMN_NAME_CODE + "=?",
                new String[] {SavableType.record.name(), String.valueOf(code)});
        db.close();
    }

    /** Empties the table, and the tags with it */
    public void removeAll()
    {
        SQLiteDatabase db = openOrCreateDB();
        db.delete(getTableName(), null, null);
        // TagTable.removeAll closes db. Only the other branch closes it here, so it is never
        // closed twice.
        if (hasTags)
            openTagTable(db).removeAll(db);
        else
            db.close();
    }

    // ---------------------------------------------------------------- looking up

    public boolean containsSavable(Savable s)
    {
        return count(s.getRemoveWhereClause(), s.getRemoveWhereArgs()) > 0;
    }

    public boolean containsRecordCode(int code)
    {
        return count(SavableEntry.COLUMN_NAME_TYPE + "=? AND " + SavableEntry.COLUMN_NAME_CODE + "=?",
                new String[] {SavableType.record.name(), String.valueOf(code)}) > 0;
    }

    private int count(String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = openOrCreateDB();
        Cursor c = db.query(getTableName(), new String[] {"count(*)"}, selection, selectionArgs, null, null, null);
        // count(*) always gives one row. The 0 covers an empty cursor all the same.
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        db.close();
        return n;
    }

    /** The saved records (not the Medline savables), newest first; with a tag, only those that have it */
    public ArrayList<Record> getAllRecords(Activity activity, String tag)
    {
        ArrayList<Record> records = new ArrayList<Record>();
        // Records that fromCursor cannot rebuild are left out.
        for (FavMedRecord fmr : getFavMedRecords(activity, SavableType.record, tag, null, null))
            records.add(fmr.getRecord());
        return records;
    }

    public List<FavMedRecord> getAllFavMedRecords(Context context)
    {
        return getAllFavMedRecords(context, null, null);
    }

    /**
     * All savables, newest first, or only the citations or the searches (ftype),
     * or only those having the tag ftext
     */
    public List<FavMedRecord> getAllFavMedRecords(Context context, FavoritesFilterListAdapter.FilterType ftype, String ftext)
    {
        // Any other filter type means all types. ftext is used as a tag name.
        SavableType type = null;
        if (ftype == FavoritesFilterListAdapter.FilterType.citations_only)
            type = SavableType.citation;
        else if (ftype == FavoritesFilterListAdapter.FilterType.searches_only)
            type = SavableType.search;
        return getFavMedRecords(context, type, ftext, null, null);
    }

    /** The savables stored or changed at or after time (ms), newest first */
    public ArrayList<FavMedRecord> getFavMedRecordsByDate(Context context, long time)
    {
        // SQLite compares the bound string with the INTEGER column as a number, so 999 still
        // counts as less than 1000.
        return getFavMedRecords(context, null, null, SavableEntry.COLUMN_NAME_TIME + ">=?", String.valueOf(time));
    }

    /** The savable stored under this key string, or null */
    public FavMedRecord getFavMedRecord(String keyString)
    {
        ArrayList<FavMedRecord> list = getFavMedRecords(context, null, null, SavableEntry.COLUMN_NAME_KEYSTRING + "=?", keyString);
        // If several rows share the key, the newest wins.
        return list.isEmpty() ? null : list.get(0);
    }

    // rows of one type (or all), having a tag (or not), matching one more condition (or not)
    private ArrayList<FavMedRecord> getFavMedRecords(Context ctx, SavableType type, String tag, String where, String whereArg)
    {
        // The conditions are joined by AND, and args must stay in the order of their placeholders:
        // type, where, then the tag's keys.
        ArrayList<FavMedRecord> result = new ArrayList<FavMedRecord>();
        ArrayList<String> selection = new ArrayList<String>();
        ArrayList<String> args = new ArrayList<String>();
        if (type != null)
        {
            selection.add(SavableEntry.COLUMN_NAME_TYPE + "=?");
            args.add(type.name());
        }
        if (where != null)
        {
            selection.add(where);
            args.add(whereArg);
        }
        if (tag != null)
        {
            ArrayList<String> keys = new ArrayList<String>();
            // Without tags, keys stays empty, so any tag filter yields nothing.
            if (hasTags)
            {
                SQLiteDatabase tagDB = openOrCreateDB();
                // getRecsForTag closes tagDB.
                keys = openTagTable(tagDB).getRecsForTag(tagDB, tag);
            }
            // No keys: return before the query. This also avoids an IN clause with no values.
            if (keys.isEmpty())
                return result;
            selection.add(SavableEntry.COLUMN_NAME_KEYSTRING + " IN (" + makePlaceholders(keys.size()) + ")");
            args.addAll(keys);
        }

        SQLiteDatabase db = openOrCreateDB();
        Cursor c = db.query(getTableName(), SavableEntry.getAllColumnsArray(),
                selection.isEmpty() ? null : TextUtils.join(" AND ", selection),
                args.toArray(new String[args.size()]), null, null, SavableEntry.COLUMN_NAME_TIME + " DESC");
        while (c.moveToNext())
        {
            FavMedRecord fmr = fromCursor(ctx, c);
            // Rows that cannot be rebuilt are skipped, so the list can be shorter than the table.
            if (fmr != null)
                result.add(fmr);
        }
        c.close();
        db.close();
        return result;
    }

    private FavMedRecord fromCursor(Context ctx, Cursor c)
    {
        // The type column decides which of the other columns are read.
        String type = c.getString(c.getColumnIndexOrThrow(SavableEntry.COLUMN_NAME_TYPE));
        long time = c.getLong(c.getColumnIndexOrThrow(SavableEntry.COLUMN_NAME_TIME));
        String title = c.getString(c.getColumnIndexOrThrow(SavableEntry.COLUMN_NAME_TITLE));
        String params = c.getString(c.getColumnIndexOrThrow(SavableEntry.COLUMN_NAME_PARAMS));

        if (SavableType.record.name().equals(type))
        {
            int catCode = c.getInt(c.getColumnIndexOrThrow(SavableEntry.COLUMN_NAME_CATCODE));
            int code = c.getInt(c.getColumnIndexOrThrow(SavableEntry.COLUMN_NAME_CODE));
            int toc = c.getInt(c.getColumnIndexOrThrow(SavableEntry.COLUMN_NAME_TOC));
            String page = c.getString(c.getColumnIndexOrThrow(SavableEntry.COLUMN_NAME_PAGE));
            ContentCategory category = CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, catCode);
            Record r = Record.createRecord(Record.getRecordType(ctx, code, toc), new RecordUrl(code, toc, page), category, title, time);
            // A record that cannot be created drops the row.
            return r == null ? null : new FavMedRecord(ctx, r);
        }
        if (SavableType.citation.name().equals(type))
            return new FavMedRecord(ctx, new Citation(params, time));
        if (SavableType.search.name().equals(type))
        {
            try
            {
                int formPage = c.getInt(c.getColumnIndexOrThrow(SavableEntry.COLUMN_NAME_FORMPAGE));
                return new FavMedRecord(ctx, new SearchData(params, time, formPage, title));
            }
            catch (ParseException e)
            {
                // A saved search that does not parse is logged and dropped.
                Log.e("ub", "RecordDB: bad saved search " + params + ": " + e);
            }
        }
        // An unknown type is dropped as well.
        return null;
    }

    // ---------------------------------------------------------------- tags

    public ArrayList<String> getAllTags()
    {
        if (!hasTags)
            return new ArrayList<String>();
        SQLiteDatabase db = openOrCreateDB();
        // getAllTags closes db. The same holds for the TagTable calls below.
        return openTagTable(db).getAllTags(db);
    }

    public List<String> getTagsForSavable(Savable s)
    {
        if (!hasTags)
            return new ArrayList<String>();
        SQLiteDatabase db = openOrCreateDB();
        return openTagTable(db).getTagsForSavable(db, s.getKeyString());
    }

    public boolean getIsTagged(Savable s)
    {
        if (!hasTags)
            return false;
        SQLiteDatabase db = openOrCreateDB();
        return openTagTable(db).getIsTagged(db, s.getKeyString());
    }

    /**
     * Gives the savable the tags it does not have yet; with updateTime its row gets the current time
     * when that changes its tags, so that the next favorites sync (which sends the rows changed since
     * the last one, with their tags) sends them. Tags that the favorites sync brings from the server
     * (it applies them holding SyncFavorites' lock) give the row the savable's own date instead: they
     * are not this install's change, and are not sent back.
     */
    public void addTagsToDB(Savable s, ArrayList<String> tagNames, boolean updateTime)
    {
        if (!hasTags)
            return;
        // Works on a copy, so the caller's list is not changed. For example, tagNames [a, b] for a
        // savable that has b adds only a.
        ArrayList<String> newTags = new ArrayList<String>(tagNames);
        newTags.removeAll(getTagsForSavable(s));
        // Nothing new: no write, and the time stays, so the next sync does not send the row.
        if (newTags.isEmpty())
            return;
        SQLiteDatabase db = openOrCreateDB();
        // TagTable closes db before updateTime opens its own.
        openTagTable(db).addTagsToDB(db, s.getKeyString(), newTags);
        if (updateTime)
            updateTime(s, changeTime(s));
    }

    /** Takes these tags off the savable; updateTime as for addTagsToDB */
    public void removeRecFromSpecificTags(Savable s, ArrayList<String> tagNames, boolean updateTime)
    {
        if (!hasTags)
            return;
        ArrayList<String> oldTags = new ArrayList<String>(tagNames);
        // For example, tagNames [a, c] for a savable with [a, b] removes only a.
        oldTags.retainAll(getTagsForSavable(s));
        if (oldTags.isEmpty())
            return;
        SQLiteDatabase db = openOrCreateDB();
        openTagTable(db).removeRecFromSpecificTags(db, s.getKeyString(), oldTags);
        if (updateTime)
            updateTime(s, changeTime(s));
    }

    // the time a change of the savable's tags gets: now, or the date the favorites sync received it with
    private static long changeTime(Savable s)
    {
        // holdsLock is true only on the thread inside SyncFavorites' lock, that is, during the
        // sync's own changes.
        return Thread.holdsLock(SyncFavorites.class) ? s.getTime() : System.currentTimeMillis();
    }

    public void removeRecFromAllTags(Savable s)
    {
        removeRecFromAllTags(s.getKeyString());
    }

    /** Takes every tag off the savable with this key string */
    public void removeRecFromAllTags(String keyString)
    {
        if (!hasTags)
            return;
        SQLiteDatabase db = openOrCreateDB();
        // No time is updated here, so the next sync does not send this change by itself.
        openTagTable(db).removeRecFromAllTags(db, keyString);
    }
}
