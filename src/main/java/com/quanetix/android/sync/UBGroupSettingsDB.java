/*
 * Keeps a local SQLite store of group settings and refreshes it from a server. groupSettingSync
 * picks a first-time or key-based sync from the stored key. syncGroupSetting then hands the
 * request to UBGroupSettingSync. In its callback it either replaces the whole settings table and
 * stores the new key and sync time, or, when the server key differs from the stored one, starts a
 * fresh first-time sync. Readers such as getSettingsOfTypeAndName and getSyncInterval query the
 * same table through the one helper from getInstance, and each writing method opens, ends and
 * closes its own transaction.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UBGroupSettingsDB extends SQLiteOpenHelper {
    private static final String DB_NAME = "gset.db";
    /**
     * Any change to this number makes SQLiteOpenHelper call onUpgrade, which drops both tables, so
     * the stored key and settings are lost and the next groupSettingSync runs as first_time.
     */
    private static final int DB_VERSION = 1;
    private static final String COL_KEY = "key";
    private static final String COL_SYNC_TIME = "last_sync_time";
    private static final String COL_TYPE = "type";
    private static final String COL_NAME = "name";
    private static final String COL_VALUE = "value";

    /**
     * Shared helper returned by getInstance; resetInstance clears it without closing it.
     */
    private static UBGroupSettingsDB instance = null;

    /*
     * the id that is used by the server to identify devices
     */
    private String deviceId;

    /**
     * Synchronized so concurrent first calls build only one helper; the application context is
     * kept instead of the caller's, so the singleton does not hold on to an Activity.
     */
    public static synchronized UBGroupSettingsDB getInstance(Context c) {
        if (instance == null) {
            instance = new UBGroupSettingsDB(c.getApplicationContext());
        }
        return instance;
    }

    private UBGroupSettingsDB(Context c) {
        // The helper is given the private data dir string joined directly to "gset.db", so that
        // string must end with a path separator for the file to land inside the dir.
        super(c, UBActivity.getAppPrivateDataDir(c) + DB_NAME, null, DB_VERSION);
        // Read once here and passed to every sync request made by syncGroupSetting.
        deviceId = UBActivity.getDeviceID(c);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Enable foreign key constraints
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // db_props is meant to hold a single row carrying both the group settings key and the last
        // sync time; updateOrInsert with an empty where clause keeps it that way by updating every
        // existing row instead of adding another.
        String query1 = String.format("CREATE TABLE %s (%s TEXT, %s INTEGER)", GroupSettingsTable.db_props.name(), COL_KEY, COL_SYNC_TIME);
        // Each (type, name) pair may appear once; addGroupSetting relies on that pair to find the
        // row to update.
        String query2 = String.format("CREATE TABLE %s (%s INTEGER, %s TEXT, %s TEXT, UNIQUE (%s, %s))", GroupSettingsTable.group_settings.name(), COL_TYPE, COL_NAME, COL_VALUE, COL_TYPE, COL_NAME);
        db.execSQL(query1);
        db.execSQL(query2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade discards all data instead of migrating, and recreating through onCreate keeps
        // the schema defined in one place.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + GroupSettingsTable.db_props.name());
            db.execSQL("DROP TABLE IF EXISTS " + GroupSettingsTable.group_settings.name());
            onCreate(db);
        }
    }

    public boolean clearGroupSettingsKey() {
        // An empty key makes getGroupSettingsKey return "", which groupSettingSync treats as no
        // key, so the next sync is a first_time sync that rebuilds the table.
        return setGroupSettingsKey("");
    }

    /**
     * Writes the key into the db_props row, creating the row when the table is empty; a row
     * created here has no sync time until setLastSyncTime runs. Returns true once the update or
     * insert ran, false when an exception was logged.
     */
    private boolean setGroupSettingsKey(String key) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put(COL_KEY, key);

            // update or insert
            updateOrInsert(db, GroupSettingsTable.db_props.name(), values, "");

            // Marking success is what lets endTransaction in the finally block commit; without it
            // the write is rolled back.
            try {
                db.setTransactionSuccessful();
            } catch (IllegalStateException e) {
            }
            // The finally block still runs after this return, so the transaction is ended and the
            // database closed before the caller sees true.
            return true;
        } catch (Exception e) {
            Log.e(UBUserSetting.TAG, "error while trying to insert or update key: " + key + ", " + e.toString());
        } finally {
            if (db != null)
                try {
                    db.endTransaction();
                    db.close();
                } catch (IllegalStateException ise) {
                }
        }
        return false;
    }

    private String getGroupSettingsKey() {
        // Stays "" when db_props has no row or the query fails, so callers cannot tell an error
        // from a missing key.
        String key = "";
        Cursor cursor = null;

        try {
            cursor = this.getReadableDatabase().rawQuery(String.format("SELECT %s FROM %s", COL_KEY, GroupSettingsTable.db_props.name()), null);
            if (cursor != null && cursor.moveToFirst()) {
                // A row created by setLastSyncTime alone yields a null key here; groupSettingSync
                // checks for null as well as empty.
                key = cursor.getString(cursor.getColumnIndex(COL_KEY));
            }
        } catch (Exception e) {
            Log.d(UBUserSetting.TAG, "error while trying to get db GroupSettings key, " + e.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return key;
    }

    /**
     * Same pattern as setGroupSettingsKey, but writes only the sync time column of the db_props
     * row, leaving the key untouched.
     */
    private boolean setLastSyncTime(long timeMillis) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(COL_SYNC_TIME, timeMillis);
            updateOrInsert(db, GroupSettingsTable.db_props.name(), values, "");

            try {
                db.setTransactionSuccessful();
            } catch (IllegalStateException ignore) {
            }
            return true;
        } catch (Exception e) {
            Log.e(UBUserSetting.TAG, "error while trying to insert or update sync time: " + timeMillis + ", " + e.toString());
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                    db.close();
                } catch (IllegalStateException ise) {
                }
            }
        }
        return false;
    }

    private long getLastSyncTime() {
        // -1 means no db_props row or a failed query.
        long t = -1;

        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(String.format("SELECT %s FROM %s", COL_SYNC_TIME, GroupSettingsTable.db_props.name()), null);
            if (cursor != null && cursor.moveToFirst()) {
                t = cursor.getLong(cursor.getColumnIndex(COL_SYNC_TIME));
            }
        } catch (Exception e) {
            Log.d(UBUserSetting.TAG, "error while trying to get db last sync time, " + e.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return t;
    }


    /**
     * Stores one setting, replacing the value of an existing row with the same type and name.
     * Returns false, after logging, on any exception.
     */
    private boolean addGroupSetting(UBUserSetting s) throws IllegalArgumentException {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();

            ContentValues values = new ContentValues();
            int type = s.getType();
            String name = s.getName();
            values.put(COL_TYPE, type);
            values.put(COL_NAME, name);
            values.put(COL_VALUE, s.getValue());

            // The name is quoted and escaped as an SQL literal; for type 3 and name a'b this gives
            // type=3 AND name='a''b'.
            String where = String.format(
                    "%s=%d AND %s=%s", COL_TYPE, type, COL_NAME, DatabaseUtils.sqlEscapeString(String.valueOf(name)));
            updateOrInsert(db, GroupSettingsTable.group_settings.name(), values, where);

            try {
                db.setTransactionSuccessful();
            } catch (IllegalStateException ignore) {
            }
            return true;
        } catch (Exception e) {
            Log.e(UBUserSetting.TAG, "error while trying to insert group setting: " + s + ", " + e.toString());
        } finally {
            if (db != null)
                try {
                    db.endTransaction();
                    db.close();
                } catch (IllegalStateException ise) {
                }
        }

        return false;
    }

    /**
     * Upserts by probing first: runs a SELECT with the given where clause, then updates the
     * matching rows or inserts a new one. It runs inside the caller's transaction, so the probe
     * and the write commit or roll back together. With an empty where clause the probe sees the
     * whole table, so any existing row leads to an update of every row.
     */
    private void updateOrInsert(SQLiteDatabase db, String tableName, ContentValues values, String whereClause) throws SQLException {
        // A null or empty clause adds no WHERE, giving for example "SELECT * FROM db_props".
        String query = String.format("SELECT * FROM %s%s", tableName, whereClause == null || whereClause.length() == 0 ? "" : " WHERE " + whereClause);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int rowCount = cursor.getCount();
            cursor.close();
            // A null cursor skips both branches, so nothing is written.
            if (rowCount > 0) {
                db.update(tableName, values, whereClause, null);
            } else {
                // insertOrThrow raises SQLException on a constraint failure, which the calling
                // method catches and logs.
                db.insertOrThrow(tableName, null, values);
            }
        }
    }

    /**
     * Counts rows of one type by loading them and reading the cursor's row count; returns 0 when
     * none match or the query fails.
     */
    public int getNumSettingsOfType(int type) {
        String where = String.format(" WHERE %s=%d", COL_TYPE, type);

        Cursor cursor = null;
        try {

            cursor = this.getReadableDatabase().rawQuery(String.format("SELECT * FROM %s%s", GroupSettingsTable.group_settings.name(), where), null);
            int ret = 0;
            if (cursor != null && cursor.moveToFirst()) {
                ret = cursor.getCount();
            }
            return ret;
        } catch (Exception e) {
            Log.d(UBUserSetting.TAG, "error while trying to get db groupSettings count, type: " + type + ", " + e.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    /**
     * Returns matching settings, with -1 for type and null for name each acting as a wildcard.
     * Settings built from rows get server id 0.
     */
    public List<UBUserSetting> getSettingsOfTypeAndName(int type, String name) {
        List<UBUserSetting> groupSettings = new ArrayList<UBUserSetting>();

        String where = "";

        // For type 3 and a null name the clause is " WHERE type=3"; with both wildcards it stays
        // empty and every row is returned.
        if (type != -1 && name != null) {
            where += String.format(" WHERE %s=%d AND %s=%s", COL_TYPE, type, COL_NAME, DatabaseUtils.sqlEscapeString(name));
        } else if (type != -1) {
            where += String.format(" WHERE %s=%d", COL_TYPE, type);
        } else if (name != null) {
            where += String.format(" WHERE %s=%s", COL_NAME, DatabaseUtils.sqlEscapeString(name));
        }

        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(String.format("SELECT * FROM %s%s", GroupSettingsTable.group_settings.name(), where), null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // getColumnIndexOrThrow raises on a missing column; the catch below logs it,
                    // and the list keeps any rows already read.
                    int t = cursor.getInt(cursor.getColumnIndexOrThrow(COL_TYPE));
                    String n = cursor.getString(cursor.getColumnIndexOrThrow(COL_NAME));
                    String v = cursor.getString(cursor.getColumnIndexOrThrow(COL_VALUE));
                    groupSettings.add(new UBUserSetting(t, n, v));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(UBUserSetting.TAG, "error while trying to get db groupSettings, type: " + type + ", " + e.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return groupSettings;
    }


    /**
     * Empties group_settings but keeps its schema and the db_props row, so the stored key and sync
     * time survive.
     */
    public boolean deleteTable() {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            // Only SQLiteException is caught below; any other exception from this delete reaches
            // the caller after finally has ended the transaction and closed the database.
            db.delete(GroupSettingsTable.group_settings.name(), null, null);

            try {
                db.setTransactionSuccessful();
            } catch (IllegalStateException ignore) {
            }
            return true;
        } catch (SQLiteException sqle) {
            Log.d(UBUserSetting.TAG, "error while trying to delete table: " + sqle.toString());
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                    db.close();
                } catch (IllegalStateException ise) {
                }
            }
        }
        return false;
    }




	/*
     * end of DB functions
	 * 
	 * 
	 * start sync server communication code
	 */

    public static class SyncInfo {
        /**
         * Request parameters for one sync; createSyncInfo fills them from app properties and
         * device info.
         */
        public String baseurl;
        public String customerKey;
        public String platform;
        public String creatorId;
        public String partnerId;
        public String buildVer;

        /**
         * Set per request by groupSettingSync or by the retry in syncGroupSetting; the copying
         * createSyncInfo leaves it null.
         */
        public SyncAction syncAction;

        public SyncInfo() {
            baseurl = null;
            customerKey = null;
            platform = null;
            creatorId = null;
            partnerId = null;
            buildVer = null;

            syncAction = null;
        }
    }

    /*
     * actions:
     * first_time -- initial sync
     * key -- routine sync
     */
    protected enum SyncAction {first_time, key}

    /**
     * Starts one sync and, through the callback, reports a single result message to handler. The
     * callback Handler is built with Handler(Callback), which binds to the calling thread's
     * Looper, so this must run on a thread that has one, and the callback runs on that thread.
     */
    private void syncGroupSetting(final SyncInfo info, final Handler handler, final int[] userSyncResults, final String profileDataDir) {
        UBGroupSettingSync.getUBGroupSettingSync().sync(info, deviceId, profileDataDir, new Handler(
                new Handler.Callback() {
                    @Override
                    public synchronized boolean handleMessage(Message msg) {

                        // rc is 0 for success and 1 for any failure.
                        int rc = 0;
                        // 0 when the settings were rewritten from the server, 1 otherwise
                        int keyRc = 1;
                        boolean postMsg = true;
                        if (msg != null) {
                            Bundle data = msg.getData();
                            if (data != null) {
                                UBGroupSettingSync.InfoFromServer ifs = data.getParcelable("infofromserver");
                                if (ifs != null) {
                                    Log.i(UBUserSetting.TAG, "sync callback, ifs: " + ifs.toString());
                                    Log.i(UBUserSetting.TAG, " syncAction: " + info.syncAction);
                                    // Any message carrying InfoFromServer counts as a server
                                    // reply; the branch taken depends on the action this request
                                    // was sent with.
                                    switch (info.syncAction) {
                                        // Full refresh: store the server's key, replace every
                                        // setting with the server's list, then stamp the current
                                        // time. Each step commits on its own, so a failure partway
                                        // leaves the earlier steps in place.
                                        case first_time:
                                            setGroupSettingsKey(ifs.getGroupSyncKey());
                                            rewriteDB(ifs.getGroupSettings());
                                            setLastSyncTime(System.currentTimeMillis());
                                            keyRc = 0;
                                            break;
                                        // Routine sync: if the server's key matches the stored
                                        // one, nothing is written and rc stays 0 with keyRc 1.
                                        case key:
                                            String dbKey = getGroupSettingsKey();
                                            String syKey = ifs.getGroupSyncKey();
                                            Log.i(UBUserSetting.TAG, " dbKey: " + dbKey);
                                            Log.i(UBUserSetting.TAG, " syKey: " + syKey);
                                            if (!dbKey.equals(syKey)) {
                                                rc = 1;
                                                // The copy carries every request field except the
                                                // action, which is then set to first_time; the
                                                // original info keeps its key action.
                                                SyncInfo ifCopy = createSyncInfo(info);
                                                ifCopy.syncAction = SyncAction.first_time;
                                                syncGroupSetting(ifCopy, handler, userSyncResults, profileDataDir);
                                                // No message is sent for this pass; the nested
                                                // first_time sync, which never reaches this branch,
                                                // sends the one result the caller receives.
                                                postMsg = false;
                                            }
                                            break;
                                    }
                                } else {
                                    // A reply without InfoFromServer is reported as a failure,
                                    // with arg2 still 1.
                                    rc = 1;
                                    Log.e(UBUserSetting.TAG, "sync callback, ifs is null");
                                }
                            } else {
                                if (msg.obj != null) {
                                    rc = 1;
                                    Log.e(UBUserSetting.TAG, "sync callback, failed to sync group setting, error: " + (String) msg.obj);
                                } else {
                                    rc = 1;
                                    Log.e(UBUserSetting.TAG, "sync callback, msg.obj is null");
                                }
                            }
                        } else {
                            rc = 1;
                            Log.e(UBUserSetting.TAG, "sync callback, msg is null");
                        }
                        // The result carries rc in arg1, keyRc in arg2 and the caller's
                        // userSyncResults array as obj, plus the server info when present; a
                        // first_time success gives arg1 0 and arg2 0.
                        if (postMsg && handler != null) {
                            Bundle data = msg.getData();
                            Message m = new Message();
                            m.arg1 = rc;
                            m.arg2 = keyRc;
                            m.obj = userSyncResults;

                            if (data != null) {
                                m.getData().putParcelable("infofromserver", data.getParcelable("infofromserver"));
                            }
                            handler.sendMessage(m);
                        }
                        // Returning false lets Handler dispatch go on to its own handleMessage,
                        // which this anonymous Handler does not override.
                        return false;
                    }
                }));
    }

    /**
     * Replaces all group settings with the server's list of JSON strings. The delete and each
     * insert run in separate transactions, so an error midway leaves a partly filled table.
     */
    private void rewriteDB(List<String> groupSettingStrings) {
        deleteTable();
        Log.i(UBUserSetting.TAG, "rewriteDB, groupSettingStrings len: " + groupSettingStrings.size());
        // A string that is not valid JSON is logged and skipped while the rest are still stored;
        // fields missing from valid JSON fall back to the optInt and optString defaults in
        // UBUserSetting, so type 0 and an empty name or value.
        for (String s : groupSettingStrings) {
            JSONObject json;
            try {
                json = new JSONObject(s);
                UBUserSetting gs = new UBUserSetting(json);
                Log.i(UBUserSetting.TAG, " " + gs.toString());
                // The boolean result is ignored; a failed insert only shows in the log.
                addGroupSetting(gs);
            } catch (JSONException je) {
                Log.e(UBUserSetting.TAG, "rewriteDB, json exception, settingJSON: " + s + " error: " + je.toString());
            }
        }
    }

    /**
     * Main method to initiate a synchronization of group settings with the server
     *
     * @param context
     * @param handler         a Handler that would handle the result of the sync after the sync has completed. The data returned into the handler will be parcelable as UBGroupSettingSync.InfoFromServer
     * @param userSyncResults an array passed back as the obj of the result message
     * @param groupDataDir    the data dir passed on to the sync
     */
    public void groupSettingSync(Context context, final Handler handler, final int[] userSyncResults, final String groupDataDir) {
        // Built fresh from app properties on every call.
        final SyncInfo info = createSyncInfo(context);

        String key = getGroupSettingsKey();
        // A null key from a key-less row, or "" after clearGroupSettingsKey or a read error, means
        // the table must be rebuilt, so the sync is first_time; otherwise the server's key decides
        // whether a rebuild follows.
        if (key == null || key.length() == 0) {
            info.syncAction = SyncAction.first_time;
            syncGroupSetting(info, handler, userSyncResults, groupDataDir);

        } else {
            info.syncAction = SyncAction.key;
            syncGroupSetting(info, handler, userSyncResults, groupDataDir);
        }
    }

    /**
     * Returns the smallest integer stored under the sync_interval type, never more than 12. For
     * values "6", "24" and "x" the result is 6: "x" is logged and skipped, and 24 loses to 6. With
     * no such settings it returns 12, and zero or negative values are returned as they are.
     */
    public int getSyncInterval() {
        int min = 12;

        // The type number is the ordinal of sync_interval, so reordering GroupSettingType changes
        // which stored rows are read.
        List<UBUserSetting> groupSettings = getSettingsOfTypeAndName(UBUserSetting.GroupSettingType.sync_interval.ordinal(), null);
        for (UBUserSetting groupSetting : groupSettings) {
            try {
                int n = Integer.parseInt(groupSetting.getValue());
                if (n < min)
                    min = n;
            } catch (NumberFormatException nfe) {
                Log.e(UBUserSetting.TAG, "getSyncInterval, nfe: " + nfe.toString());
            }
        }

        return min;
    }

    /**
     * Reads the PropsLoader and UBActivity values anew on each call; syncAction is left null for
     * the caller to set.
     */
    public static SyncInfo createSyncInfo(Context context) {
        SyncInfo info = new SyncInfo();
        PropsLoader props = PropsLoader.getProperties(context);
        info.baseurl = props.getBaseUrl(context);
        info.customerKey = props.getCustomerKey();
        info.platform = UBActivity.getPlatform(context);
        info.creatorId = PropsLoader.getCreatorId(context);
        info.partnerId = UBActivity.getPartnerId(context);
        info.buildVer = UBActivity.getBuildString(context);
        return info;
    }

    /**
     * Copies each field except syncAction, which stays null in the copy.
     */
    public static SyncInfo createSyncInfo(SyncInfo si) {
        SyncInfo info = new SyncInfo();
        info.baseurl = si.baseurl;
        info.customerKey = si.customerKey;
        info.platform = si.platform;
        info.creatorId = si.creatorId;
        info.partnerId = si.partnerId;
        info.buildVer = si.buildVer;
        return info;
    }

    /**
     * Drops the shared reference without closing it; the next getInstance builds a new helper.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Constant names double as SQL table names through name(), so renaming one points every query
     * at a table that installed databases lack, unless DB_VERSION changes and onUpgrade recreates
     * the tables.
     */
    private enum GroupSettingsTable {db_props, group_settings}
}
