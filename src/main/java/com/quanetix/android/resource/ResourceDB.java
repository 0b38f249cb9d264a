/*
 * Keeps resource records in one SQLite table inside the app data directory, and hands out one
 * shared ResourceDB per database file through getResourceDB, which rebuilds the instance when the
 * file is gone or its path has changed. The constructor only creates the directory and the table.
 * Every lookup opens the database read-write through getSQLDB, runs one query through the query
 * helper, turns each cursor row into a ResourceRec with createResRec, and closes the cursor and
 * the database in a finally block. Blob columns go through ResourceRec.setBlob with the customer
 * key read from PropsLoader, and getResourcesListModel wraps header-only records in a list
 * adapter.
 */
package com.quanetix.android.resource;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 *
 * stores resource records (header meta-data and blob data) within an SQLITE db,
 * so that entries holding a given item can be found by type, extra or id.
 */
public class ResourceDB {
    // todo move into constants

    public static final String DB_NAME          = "res.db";
    /**
     * Table name used by the CREATE statement, every query and both deletes.
     */
    public static final String DB_TABLE_NAME    = "resources";

	/**
	 * Cached instance returned by getResourceDB; cleared by resetInstance, or when the db file is
	 * missing or its path differs.
	 */
	private static ResourceDB instance = null;

    // columnn names of DB table
    public enum ColumnName { id, type, version, extra, blob, dbname, filepos, blobsize };

    /**
     * Stays null when the data directory cannot be created, which makes getSQLDB return null and
     * every lookup come back empty.
     */
    private File dbFile = null;

    // call this to use the DB: grabs an instance of the DB using default name
    public static ResourceDB getResourceDB(Context context)
    {
        // The file path is built by plain concatenation with DB_NAME, so the directory string has
        // to end with a separator for res.db to land inside it.
        String dataDir = UBActivity.getDataDir(context);

        File dbFile = new File(dataDir+ResourceDB.DB_NAME);

        // if db file was deleted, reset instance, so it will be regenerated
        if (!dbFile.exists())
            ResourceDB.instance = null;

        // if we're using a different db file, reset instance, so it will be regenerated
        if (ResourceDB.instance != null)
        {
            File instanceFile = instance.getDBFile();

            // Comparing absolute paths catches a change of data directory; an instance whose
            // dbFile is null (directory creation failed) is also dropped, so creation is tried
            // again.
            if (   instanceFile == null || !instanceFile.getAbsolutePath().equals(dbFile.getAbsolutePath()))
                ResourceDB.instance = null;
        }

        // The only place a new instance is built; its constructor creates the table only when the
        // file is missing.
        if (ResourceDB.instance == null)
            ResourceDB.instance = new ResourceDB(dataDir);

	    return ResourceDB.instance;
	}

    // force database to be reinitialized next time getResourceDB is called
    public static void resetInstance()
    {
        // Leaves the file alone; the next getResourceDB builds a new instance, which creates the
        // table only if the file no longer exists.
        ResourceDB.instance = null;
    }

    // general call to getting DB instance
    private ResourceDB(String targetDir)
    {
        File dirFile = new File(targetDir);

        boolean success = true;

        // If mkdirs fails, dbFile stays null and this instance can open nothing until it is
        // replaced.
        if (!dirFile.exists())
            success = dirFile.mkdirs();

        // create and open the database
        if (success)
        {
            this.dbFile = new File(targetDir+ResourceDB.DB_NAME);

            // Table creation runs only for a new file; an existing file is used as it is, and its
            // columns are never checked.
            if (!this.dbFile.exists())
            {
                SQLiteDatabase sqlDB = null;

                try
                {
                    sqlDB = SQLiteDatabase.openOrCreateDatabase(this.dbFile, null);

                    if (sqlDB != null)
                    {
                        String query = "CREATE TABLE IF NOT EXISTS  "+ResourceDB.DB_TABLE_NAME + " ("+
                                        ColumnName.id.name()+" INTEGER, "+
                                        ColumnName.type.name()+" STRING, "+
                                        ColumnName.version.name()+" INTEGER, "+
                                        ColumnName.extra.name()+" STRING, "+
                                        ColumnName.blob.name()+" BLOB, "+
                                        ColumnName.dbname.name()+" STRING, "+
                                        ColumnName.filepos.name()+" INTEGER, "+
                                        ColumnName.blobsize.name()+" INTEGER"+
                                        ")";

                        // IF NOT EXISTS makes this a no-op when the file already holds the table.
                        sqlDB.execSQL(query);
                    }
                }
                catch (SQLiteException e)
                {
                    // A failed create is only logged; dbFile is still set, so later opens may fail
                    // or find no table, and each such query returns null.
                    Log.e("jjj", "ResourceDB.<init>, SQLiteException: "+e.toString());
                }
                finally
                {
                    // The handle is closed at once; every lookup later opens its own handle
                    // through getSQLDB.
                    if (sqlDB != null)
                        sqlDB.close();

                    // todo if sqlDB is in an invalid state, blow it up?
                }
            }
        }
    }

    // call this to get an open SQLite DB file; it performs the open call
    private SQLiteDatabase getSQLDB()
    {
        if (this.dbFile == null)
            return null;

        SQLiteDatabase sqlDB = null;

        try
        {
            // Opens a fresh read-write handle on each call, and the caller owns it and must close
            // it; OPEN_READWRITE does not create the file, so a deleted file logs the error and
            // yields null.
            sqlDB = SQLiteDatabase.openDatabase(this.dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
        catch (SQLiteException e)
        {
            Log.e("ub", "ResourceDB.getSQLDB, "+e);
        }

        return sqlDB;
    }

    /**
     * Queries the resources table with no grouping or ordering, so row order is whatever SQLite
     * returns. Returns null when the query throws, and every caller checks for that before using
     * the cursor.
     */
    private Cursor query(SQLiteDatabase sqlDB, String []columns, String selection, String []selectionArgs)
    {
        Cursor cur = null;

        try
        {
            cur = sqlDB.query(
                DB_TABLE_NAME,		    // table name
                columns,                // table columns to return (null for all)
                selection,		        // selection (null for all)
                selectionArgs,          // selection args
                null,                   // group-by clause
                null,		            // having clause
                null		            // order-by (null for default)
            );
        }
        catch (NullPointerException e)
        {
            Log.e("ub", "DB query "+e.toString());
        }
        catch (SQLiteException e)
        {
        }

        return cur;
    }

    // returns ResourceRec created from db rec pointed at by cursor, including blob data
    private ResourceRec createResRec(Context context, Cursor cur)
    {
        // Convenience overload that always reads and decodes the blob column.
        return createResRec(context, cur, true);
    }

    // returns ResourceRec created from db rec pointed at by cursor, blob data optional
    private ResourceRec createResRec(Context context, Cursor cur, boolean includeBlob)
    {
        // Each column is found by name, so the cursor must have been queried with all columns;
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing one.
        int id = cur.getInt(cur.getColumnIndexOrThrow(ColumnName.id.name()));
        String type = cur.getString(cur.getColumnIndexOrThrow(ColumnName.type.name()));
        int version = cur.getInt(cur.getColumnIndexOrThrow(ColumnName.version.name()));
        String extra = cur.getString(cur.getColumnIndexOrThrow(ColumnName.extra.name()));
        String dbname = cur.getString(cur.getColumnIndexOrThrow(ColumnName.dbname.name()));
        int filepos = cur.getInt(cur.getColumnIndexOrThrow(ColumnName.filepos.name()));
        int blobsize = cur.getInt(cur.getColumnIndexOrThrow(ColumnName.blobsize.name()));

        // id and version are read as ints and stored back as strings, e.g. id 20001 becomes
        // "20001".
        ResourceRec rec = new ResourceRec(""+id, type, ""+version, extra, dbname, filepos, blobsize);

        // When false the blob is neither read nor decrypted, and the record keeps only header
        // fields, position and size.
        if (includeBlob)
        {
            // todo give ResourceDB the decryption key?
            String key = PropsLoader.getProperties(context).getCustomerKey();

            // setBlob copies the bytes and decrypts them when the id falls in its special range;
            // the key is read from properties again for every row.
            rec.setBlob(context, cur.getBlob(cur.getColumnIndexOrThrow(ColumnName.blob.name())), key);
        }

        return rec;
    }

    public File getDBFile()
    {
        return this.dbFile;
    }


    // return all resources in db with given type
    public void getResourcesByType(Context context, String type, ArrayList<ResourceRec> out, boolean includeBlob)
    {
        // Appends to out without clearing it; out is left as it was when the database cannot be
        // opened or the query fails.
        SQLiteDatabase sqlDB = getSQLDB();

        if (sqlDB != null)
        {
            Cursor cur = null;

            try
            {
                // String.valueOf turns a null type into the text "null", so a null type matches
                // rows typed "null" rather than SQL NULL.
                cur = query(sqlDB, new String[] {"*"},
                            ColumnName.type.name()+"=?", new String[] {String.valueOf(type)});

                if (cur != null)
                {
                    // moveToFirst comes before the loop so rows 0 to count-1 are read in order; on
                    // an empty result count is 0 and the loop body never runs.
                    cur.moveToFirst();

                    int count = cur.getCount();

                    for (int i = 0; i < count; i++)
                    {
                        out.add(createResRec(context, cur, includeBlob));
                        cur.moveToNext();
                    }
                }
            }
            finally
            {
                if (cur != null)
                    cur.close();

                // Closing here in finally keeps each call self-contained; the ResourceRec objects
                // already in out keep their data after the close.
                sqlDB.close();
            }
        }
    }

    // return all resources in db with given type and extra
    // returns true if any were found
    public boolean getResourcesByTypeExtra(Context context, String type, String extra,
                                            ArrayList<ResourceRec> out)
    {
        SQLiteDatabase sqlDB = getSQLDB();
        boolean okay = false;

        if (sqlDB != null)
        {
            Cursor cur = null;

            try
            {
                // With extra null only type is matched, e.g. type "X" gives "type=?" with one
                // argument; otherwise "type=? AND extra=?" with two.
                String selection = ColumnName.type.name()+"=?"+
                                    ((extra == null) ? "" : (" AND "+ColumnName.extra.name()+"=?"));
                String[] selectionArgs = (extra == null) ? new String[] {String.valueOf(type)}
                                                         : new String[] {String.valueOf(type), extra};

                cur = query(sqlDB, new String[] {"*"}, selection, selectionArgs);

                if (cur != null)
                {
                    cur.moveToFirst();

                    int count = cur.getCount();
                    // okay is set from the row count even when out is null, so callers can test
                    // for existence without building records.
                    okay = (count > 0);

                    if (out != null)
                    {
                        for (int i = 0; i < count; i++)
                        {
                            // Uses the blob-loading overload, so every matching blob is read and,
                            // in the special id range, decrypted.
                            out.add(createResRec(context, cur));
                            cur.moveToNext();
                        }
                    }
                }
            }
            finally
            {
                if (cur != null)
                    cur.close();

                sqlDB.close();
            }
        }

        return okay;
    }

    // return ids of all resources in db with given type and extra
    // returns true if any were found
    public boolean getResIdsByTypeExtra(String type, String extra, ArrayList<Integer> out)
    {
        SQLiteDatabase sqlDB = getSQLDB();
        boolean okay = false;

        if (sqlDB != null)
        {
            Cursor cur = null;

            try
            {
                String selection = ColumnName.type.name()+"=?"+
                                    ((extra == null) ? "" : (" AND "+ColumnName.extra.name()+"=?"));
                String[] selectionArgs = (extra == null) ? new String[] {String.valueOf(type)}
                                                         : new String[] {String.valueOf(type), extra};

                // Only the id column is fetched, so no blob data is read for this lookup.
                cur = query(sqlDB, new String[] {ColumnName.id.name()}, selection, selectionArgs);

                if (cur != null)
                {
                    cur.moveToFirst();

                    int count = cur.getCount();
                    okay = (count > 0);

                    if (out != null)
                    {
                        for (int i = 0; i < count; i++)
                        {
                            out.add(cur.getInt(cur.getColumnIndexOrThrow(ColumnName.id.name())));
                            cur.moveToNext();
                        }
                    }
                }
            }
            finally
            {
                if (cur != null)
                    cur.close();

                sqlDB.close();
            }
        }

        return okay;
    }

    // returns first resource in db with given type
    public ResourceRec getResourceByType(Context context, String type)
    {
        ResourceRec resRec = null;

        SQLiteDatabase sqlDB = getSQLDB();

        if (sqlDB != null)
        {
            Cursor cur = null;

            try
            {
                cur = query(sqlDB, new String[] {"*"},
                            ColumnName.type.name()+"=?", new String[] {String.valueOf(type)});

                if (cur != null)
                {
                    cur.moveToFirst();

                    // Only the first row in SQLite's default order is converted; any further
                    // matches are ignored.
                    if (cur.getCount() > 0)
                        resRec = createResRec(context, cur);
                }
            }
            finally
            {
                if (cur != null)
                    cur.close();

                sqlDB.close();
            }
        }

        return resRec;
    }

    // return first resource in db with given extra (and optional type)
    public ResourceRec getResourceByExtra(Context context, String extra, String type)
    {
        // A null extra returns null without opening the database, so hasResourceByExtraType
        // reports false for it.
        if (extra == null)
            return null;

        ResourceRec resRec = null;

        SQLiteDatabase sqlDB = getSQLDB();

        if (sqlDB != null)
        {
            Cursor cur = null;

            try
            {
                // Arguments are bound in the order extra then type, matching the selection string.
                String selection = ColumnName.extra.name()+"=?"+
                                    ((type == null) ? "" : (" AND "+ColumnName.type.name()+"=?"));
                String[] selectionArgs = (type == null) ? new String[] {extra}
                                                        : new String[] {extra, type};

                cur = query(sqlDB, new String[] {"*"}, selection, selectionArgs);

                if (cur != null)
                {
                    cur.moveToFirst();

                    if (cur.getCount() > 0)
                        resRec = createResRec(context, cur);
                }
            }
            finally
            {
                if (cur != null)
                    cur.close();

                sqlDB.close();
            }
        }

        return resRec;
    }

    // returns true if theres any resource in db with given extra (and optional type)
    public boolean hasResourceByExtraType(Context context, String extra, String type)
    {
        // Existence is tested by building the full first record, blob and decryption included.
        return (getResourceByExtra(context, extra, type) != null);
    }

    // returns resource in db with given id
    public ResourceRec getResourceByID(Context context, int id)
    {
        ResourceRec resRec = null;

        SQLiteDatabase sqlDB = getSQLDB();

        if (sqlDB != null)
        {
            Cursor cur = null;

            try
            {
                // The int id is written straight into the SQL; as an int it can only form a
                // numeric literal such as "id=42", so no argument array is needed.
                cur = query(sqlDB, new String[] {"*"}, ColumnName.id.name()+"="+id, null);

                if (cur != null)
                {
                    cur.moveToFirst();

                    if (cur.getCount() > 0)
                        resRec = createResRec(context, cur);
                }
            }
            finally
            {
                if (cur != null)
                    cur.close();

                sqlDB.close();
            }
        }

        return resRec;
    }

    // return list of resources, loaded into a listmodel for displaying in resource browser
    public BaseAdapter getResourcesListModel(final Context context)
    {
        // Filled once here and captured by the adapter, so the list shows a snapshot and does not
        // follow later changes to the table.
        final Vector rrs = new Vector();

        SQLiteDatabase sqlDB = getSQLDB();

        if (sqlDB != null)
        {
            Cursor cur = null;

            try
            {
                cur = query(sqlDB, new String[] {"*"}, null, null);

                if (cur != null)
                {
                    cur.moveToFirst();

                    int count = cur.getCount();

                    for (int i = 0; i < count; i++)
                    {
                        // Blobs are skipped because a row only shows header fields.
                        rrs.add(createResRec(context, cur, false));
                        cur.moveToNext();
                    }
                }
            }
            finally
            {
                if (cur != null)
                    cur.close();

                sqlDB.close();
            }
        }

        return new BaseAdapter()
        {
            public View getView(int position, View view, ViewGroup parent)
            {
                // A recycled view is reused as is; a new row gets black 14sp text with 5 pixels of
                // padding on each side.
                if (view == null)
                {
                    TextView textView = new TextView(context);
                    view = textView;
                    textView.setTextColor(0xFF000000);
                    textView.setTextSize(14);
                    textView.setPadding(5, 5, 5, 5);
                }

                // get the data for this row of list
                String str = (String) getItem(position);

                // set the data on the view to be displayed
                ((TextView)view).setText(str);

                return view;
            }

            public Object getItem(int position)
            {
                ResourceRec rr = (ResourceRec)rrs.get(position);
                // Row text is id|type|version|extra, e.g. 12|TXT|1|intro; getIDasInt throws
                // NumberFormatException if the stored id is not numeric.
                return (rr.getIDasInt()+"|"+rr.getType()+"|"+rr.getVer()+"|"+rr.getExtra());
            }

            public int getCount()
            {
                return rrs.size();
            }

            // android implementation: use position as id
            public long getItemId(int position)
            {
                // Positions double as ids, so ids are unique only within this snapshot.
                return position;
            }
        };
    }

    // removes all encrypted resources from db
    private String removeEncryptedResources()
    {
        // Deletes rows whose id lies strictly between 20000 and 30000, the range setBlob decrypts,
        // then rows of type TST. Returns an empty string on success or when the database cannot be
        // opened, otherwise the exception text.
        SQLiteDatabase sqlDB = getSQLDB();

        if (sqlDB != null)
        {
            try
            {
                String col = ColumnName.id.name();
                sqlDB.delete(DB_TABLE_NAME, col+">20000 AND "+col+"<30000", null);
                sqlDB.delete(DB_TABLE_NAME, ColumnName.type.name()+"=\""+"TST"+"\"", null);
            }
            catch (Exception e)
            {
                return "removeEncryptedResources(), exception: "+e.toString();
            }
            finally
            {
                if (sqlDB != null)
                    sqlDB.close();
            }
        }

        return "";
    }
}
