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
import com.quanetix.android.alerts.AppSkillsManager;
import com.quanetix.android.alerts.UBAppSkill;
import com.quanetix.android.utility.PropsLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

// UBUserSettingsDB manages the db that records user settings.
//      The DB should exactly reflect the db in the server.
//      Additions and deletions to the settings db are first done locally, followed by updating of the remote server.
//
//      UBUserSettingsDB employs a 2-phase update mechanism.
//      User settings can be added or deleted locally without first upating the server.
//      If a setting is recorded locally, but is not yet recorded in the server, the calling app can mark this setting
//      as "to send". The data about this setting is recorded in a different table, called settings-to-send.
//      At a later stage, the app can ask UBUserSettingsDB to take the settings from the settings-to-send table,
//      and send them to the server. If this process is successful, UBUserSettingsDB will clear the settings-to-send table.
//
//          Example: user adds a setting in the app. The setting is localy added to the db. App tells
//              UBUserSettingsDB that it needs to sync this addition with the server. UBUserSettingsDB asks the server to add
//              this setting to the list of server user settings. On succes UBUserSettingsDB erases this addition from its
//              settings-to-send table.
public class UBUserSettingsDB extends SQLiteOpenHelper {
    private static final String DB_NAME = "uset.db";
    private static final int DB_VERSION = 1;
    private final String deviceId;

    // DB: server key table
    // DB: user setting table
    // DB: user setting to send - used for saving changes to user setting, and thn sending them to the server
    private enum UserSettingsTable {
        db_props,
        user_settings,
        user_settings_to_send
    }

    public enum SettingChangeProtocol {
        dont_sync,   // caller does not want to keep track of changes that need to be sent to the server
        mark_for_syncing_later   // tells UBUserSettingsDB that the caller wants to sync setting changes with the server
    }

    private final static String COL_KEY = "key";
    private final static String COL_SYNC_TIME = "last_sync_time";

    private final static String COL_NAME = "name";
    private final static String COL_TYPE = "type";
    private final static String COL_VALUE = "value";
    private final static String COL_ACTION = "action";
    private final static String COL_TIMESTAMP = "utc_ts";


    public static class SyncInfo {
        public String baseurl = null;
        public String customerKey = null;
        public String platform = null;
        public String creatorId = null;
        public String partnerId = null;
        public String buildVer = null;

        private List<UBUserSetting> userSettingsToAdd = null;
        private List<UBUserSetting> userSettingsToDel = null;
        private SyncAction syncAction = null;

        public List<UBUserSetting> getUserSettingsToAdd() { return userSettingsToAdd; }
        public List<UBUserSetting> getUserSettingsToDel() { return userSettingsToDel; }
        public SyncAction getSyncAction() { return syncAction; }
    }

    protected enum SyncAction {
        add,
        del,
        first_time,
        key
    }

    private static UBUserSettingsDB instance = null;
    public static synchronized UBUserSettingsDB getInstance(Context context) {
        if (instance == null) {
            // Use the application context, which will ensure that you 
            // don't accidentally leak an Activity's context.
            instance = new UBUserSettingsDB(context.getApplicationContext());
        }
        return instance;
    }

    private UBUserSettingsDB(Context context) {
        // The database file is placed under the app's private data directory rather than the
        // default database location.
        super(context, UBActivity.getAppPrivateDataDir(context) + DB_NAME, null, DB_VERSION);
        this.deviceId = UBActivity.getDeviceID(context);
    }

    public static SyncInfo createSyncInfo(Context context) {
        SyncInfo si = new SyncInfo();
        PropsLoader props = PropsLoader.getProperties(context);
        si.baseurl = props.getBaseUrl(context);
        si.customerKey = props.getCustomerKey();
        si.platform = UBActivity.getPlatform(context);
        si.creatorId = PropsLoader.getCreatorId(context);
        si.partnerId = UBActivity.getPartnerId(context);
        si.buildVer = UBActivity.getBuildString(context);
        return si;
    }

    /**
     * Copies only the connection fields. The action and both lists start null, for the caller and
     * syncUserSetting to fill.
     */
    public static SyncInfo createSyncInfo(SyncInfo si) {
        SyncInfo newSi = new SyncInfo();
        newSi.baseurl = si.baseurl;
        newSi.customerKey = si.customerKey;
        newSi.platform = si.platform;
        newSi.creatorId = si.creatorId;
        newSi.partnerId = si.partnerId;
        newSi.buildVer = si.buildVer;
        return newSi;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    // executed when uset.db was not found.
    @Override
    public void onCreate(SQLiteDatabase db) {
        String createPropsDB = String.format("CREATE TABLE %s (%s TEXT, %s INTEGER)",
                UserSettingsTable.db_props.name(), COL_KEY, COL_SYNC_TIME);

        // UNIQUE (type, name) keeps one value per setting; updateOrInsert relies on this pair in
        // its where clauses.
        String createUserSettingsDB = String.format("CREATE TABLE %s (%s INTEGER, %s TEXT, %s TEXT, UNIQUE (%s, %s))",
                UserSettingsTable.user_settings.name(), COL_TYPE, COL_NAME, COL_VALUE, COL_TYPE, COL_NAME);

        // Shares the (type, name) key with user_settings, so each setting has at most one pending
        // action.
        String createSetToSendDB = String.format("CREATE TABLE %s (%s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, UNIQUE (%s, %s))",
                UserSettingsTable.user_settings_to_send.name(), COL_TYPE, COL_NAME, COL_VALUE, COL_ACTION, COL_TIMESTAMP, COL_TYPE, COL_NAME);

        db.execSQL(createPropsDB);
        db.execSQL(createUserSettingsDB);
        db.execSQL(createSetToSendDB);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Any version change drops all three tables, pending to-send rows included, and recreates
        // them empty.
        if (oldV != newV) {
            db.execSQL("DROP TABLE IF EXISTS " + UserSettingsTable.db_props.name());
            db.execSQL("DROP TABLE IF EXISTS " + UserSettingsTable.user_settings.name());
            db.execSQL("DROP TABLE IF EXISTS " + UserSettingsTable.user_settings_to_send.name());
            onCreate(db);
        }
    }

    // quotes a value for use as a string literal in a where clause
    private static String quoteSql(String value) {
        // A null value becomes the quoted text 'null', so it matches only rows holding that
        // four-letter text, never rows whose column is SQL NULL.
        return value == null ? "'null'" : DatabaseUtils.sqlEscapeString(value);
    }

    //----------------------------------------- USER SETTINGS KEY --------------------------------

    private boolean setUserSettingsKey(String key) {
        boolean success = true;
        SQLiteDatabase pdb = null;
        try {
            pdb = this.getWritableDatabase();
            pdb.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put(COL_KEY, key);
            // An empty where updates every db_props row, so the key and the sync time share one
            // row. Whichever is written first inserts that row with the other column NULL.
            updateOrInsert(pdb, UserSettingsTable.db_props.name(), cv, "");
            try {
                pdb.setTransactionSuccessful();
            }
            catch(IllegalStateException isex) {}

        } catch (Exception ex) {
            success = false;
            Log.e(TAGG, "error while trying to insert or update key: " + key + ", " + ex.toString());
        }
        finally {
            if (pdb != null) {
                try {
                    pdb.endTransaction();
                    pdb.close();
                }
                catch(IllegalStateException isex) {}
            }
        }
        return success;
    }

    private String getUserSettingsKey() {
        Cursor cursor = null;
        // Returns empty text when there is no row or the read fails, and null when the row exists
        // but its key column is NULL.
        String key = "";
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(String.format("SELECT %s FROM %s", COL_KEY, UserSettingsTable.db_props.name()), null);
            if (cursor != null && cursor.moveToFirst()) {
                key = cursor.getString(cursor.getColumnIndex(COL_KEY));
            }
        } catch (Exception e) {
            Log.d(TAGG, "error while trying to get db userSettings key, " + e.toString());
        }
        finally { if (cursor != null) cursor.close(); }
        return key;
    }

    //----------------------------------------- SYNC TIME --------------------------------------

    // returns success or not
    private boolean setLastSyncTime(long syncTime) {
        boolean success = true;
        SQLiteDatabase pdb = null;
        try {
            pdb = this.getWritableDatabase();
            pdb.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put(COL_SYNC_TIME, syncTime);
            // Shares the single db_props row with the key; see setUserSettingsKey.
            updateOrInsert(pdb, UserSettingsTable.db_props.name(), cv, "");
            try {
                pdb.setTransactionSuccessful();
            }
            catch(IllegalStateException isex) {}

        } catch (Exception ex) {
            success = false;
            Log.e(TAGG, "error while trying to insert or update sync time: " + syncTime + ", " + ex.toString());
        }
        finally {
            if (pdb != null) {
                try {
                    pdb.endTransaction();
                    pdb.close();
                }
                catch(IllegalStateException isex) {}
            }
        }
        return success;
    }

    // returns -1 if time not set
    private long getLastSyncTime() {
        Cursor cursor = null;
        long syncTime = -1;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(String.format("SELECT %s FROM %s", COL_SYNC_TIME, UserSettingsTable.db_props.name()), null);
            if (cursor != null && cursor.moveToFirst()) {
                syncTime = cursor.getLong(cursor.getColumnIndex(COL_SYNC_TIME));
            }

        } catch (Exception e) {
            Log.d(TAGG, "error while trying to get db last sync time, " + e.toString());
        }
        finally { if (cursor != null) cursor.close(); }
        return syncTime;
    }

    //---------------------------------------- USER SETTING -------------------------------

    // returns success or not
    public boolean addUserSetting(UBUserSetting us, SettingChangeProtocol changeProtocol) throws IllegalArgumentException {
        boolean success = true;
        SQLiteDatabase pdb = null;
    try {
        pdb = this.getWritableDatabase();
        pdb.beginTransaction();
        ContentValues cv = new ContentValues();
        int type = us.getType();
        String name = us.getName();
        cv.put(COL_TYPE, type);
        cv.put(COL_NAME, name);
        cv.put(COL_VALUE, us.getValue());
        String where = String.format("%s=%d AND %s=%s", COL_TYPE, type, COL_NAME, quoteSql(name));
        updateOrInsert(pdb, UserSettingsTable.user_settings.name(), cv, where);

        if (changeProtocol == SettingChangeProtocol.mark_for_syncing_later) {
            // Reuses the values just written to user_settings, so the to-send row carries the
            // value as well. A pending del for the same setting is overwritten and becomes add.
            cv.put(COL_ACTION, SyncAction.add.name());
            cv.put(COL_TIMESTAMP, getUTCTime());
            updateOrInsert(pdb, UserSettingsTable.user_settings_to_send.name(), cv, where);
        }
        try {
            pdb.setTransactionSuccessful();
        }
        catch(IllegalStateException isex) {}
    } catch (Exception ex) {
        success = false;
        Log.e(TAGG, "error while trying to insert userSetting: " + us + ", " + ex.toString());
    }
    finally {
        if (pdb != null) {
            try {
                pdb.endTransaction();
                pdb.close();
            }
            catch(IllegalStateException isex) {}
        }
    }
        return success;
    }

    /**
     * With a null or empty where clause, both the existence check and the update cover the whole
     * table. Callers pass that only for db_props, so that table holds a single row once one
     * exists. The other callers select on type and name, the UNIQUE pair, so at most one row is
     * updated and an insert happens only for a new pair.
     */
    private void updateOrInsert(SQLiteDatabase db, String tableName, ContentValues cv, String whereClause)
            throws SQLException {
        boolean rowExists = false;
        Cursor cursor = db.rawQuery(
                String.format("SELECT * FROM %s%s", tableName,
                        ((whereClause != null && whereClause.length() != 0) ? " WHERE " + whereClause : "")), null);
        if (cursor == null) {
            rowExists = false;
        } else {
            try {
                cursor.moveToFirst();
                rowExists = (cursor.getCount() > 0);
            } finally {
                cursor.close();
            }
        }
        if (rowExists) {
            db.update(tableName, cv, whereClause, null);
        }
        else {
            db.insertOrThrow(tableName, null, cv);
        }
    }

    /**
     * If the private overload fails, it never marks the transaction, so endTransaction rolls back
     * any partial delete before false is returned.
     */
    public boolean deleteUserSetting(UBUserSetting us, SettingChangeProtocol changeProtocol) throws IllegalArgumentException {
        SQLiteDatabase pdb = null;
        try {
            pdb = this.getWritableDatabase();
            pdb.beginTransaction();
            return deleteUserSetting(pdb, us, changeProtocol);
        }
        finally {
            if (pdb != null) {
                try {
                    pdb.endTransaction();
                    pdb.close();
                }
                catch(IllegalStateException isex) {}
            }
        }
    }

    public void deleteMultipleUserSettings(List<UBUserSetting> usList, SettingChangeProtocol changeProtocol) {
        SQLiteDatabase pdb = null;
        try {
            pdb = this.getWritableDatabase();
            pdb.beginTransaction();
            for (UBUserSetting us : usList) {
                // each deletion runs in a nested transaction; if one fails, the whole batch is rolled back
                boolean deleted = false;
                pdb.beginTransaction();
                try {
                    // The private deleteUserSetting marks this nested transaction successful
                    // itself, so only a failed deletion leaves it unmarked.
                    deleted = deleteUserSetting(pdb, us, changeProtocol);
                }
                finally {
                    pdb.endTransaction();
                }
                if (!deleted) {
                    Log.e(TAGG, "failed to delete userSetting: " + us + ", no settings deleted");
                    break;
                }
            }
            // Still called after a failed deletion; any rollback comes from the unmarked nested
            // transaction. An empty list commits an empty transaction.
            pdb.setTransactionSuccessful();
        }
        finally {
            if (pdb != null) {
                try {
                    pdb.endTransaction();
                    pdb.close();
                }
                catch(IllegalStateException isex) {}
            }
        }
    }

    // returns success or not
    private boolean deleteUserSetting(SQLiteDatabase pdb, UBUserSetting us, SettingChangeProtocol changeProtocol) {
        // Runs inside the caller's transaction and marks it successful itself, so callers only end
        // it. Because the result is returned from finally, every exception or error ends as false
        // and none reaches the caller.
        boolean success = true;
        try {
            int type = us.getType();
            String name = us.getName();
            String where = String.format("%s=%d AND %s=%s", COL_TYPE, type, COL_NAME, quoteSql(name));
            pdb.delete(UserSettingsTable.user_settings.name(), where, null);

            if (changeProtocol == SettingChangeProtocol.mark_for_syncing_later) {
                ContentValues cv = new ContentValues();
                cv.put(COL_TYPE, type);
                cv.put(COL_NAME, name);
                cv.put(COL_VALUE, us.getValue());
                cv.put(COL_ACTION, SyncAction.del.name());
                cv.put(COL_TIMESTAMP, getUTCTime());
                // The to-send table holds one row per type and name, so a pending add for this
                // setting is overwritten with del; the latest change wins.
                updateOrInsert(pdb, UserSettingsTable.user_settings_to_send.name(), cv, where);
            }
            try {
                pdb.setTransactionSuccessful();
            }
            catch(IllegalStateException isex) {}
        } catch (SQLiteException ex) {
            success = false;
            Log.d(TAGG, "error while trying to delete userSetting: " + us + ", " + ex.toString());
        } catch (Throwable t) {
            success = false;
        }
        finally {
            return success;
        }
    }

    // returns empty list on error or if no rows matched the conditions.
    public List<UBUserSetting> getSettingsOfTypeAndName(int type, String name) {

        List<UBUserSetting> settings = new ArrayList<UBUserSetting>();
        Cursor cursor = null;
        String where = "";
        // A type of -1 drops the type condition and a null name drops the name condition; with
        // both, every setting is returned.
        if (type != -1 && name != null) {
            where = String.format(" WHERE %s=%d AND %s=%s", COL_TYPE, type, COL_NAME, quoteSql(name));
        }
        else if (type != -1) {
            where = String.format(" WHERE %s=%d", COL_TYPE, type);
        }
        else if (name != null) {
            where = String.format(" WHERE %s=%s", COL_NAME, quoteSql(name));
        }
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(String.format("SELECT * FROM %s%s", UserSettingsTable.user_settings.name(), where), null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int uType = cursor.getInt(cursor.getColumnIndexOrThrow(COL_TYPE));
                    String uName = cursor.getString(cursor.getColumnIndexOrThrow(COL_NAME));
                    String uVal = cursor.getString(cursor.getColumnIndexOrThrow(COL_VALUE));
                    UBUserSetting us = new UBUserSetting(uType, uName, uVal);
                    settings.add(us);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Log.d(TAGG, "error while trying to get db userSettings, type: " + type + ", " + e.toString());
        }
        finally { if (cursor != null) cursor.close(); }
        return settings;
    }

    private List<UBUserSetting> getSettingsToSend(SyncAction action) {
        List<UBUserSetting> settings = new ArrayList<UBUserSetting>();
        Cursor cursor = null;
        String where = "";
        // A null action applies no filter and returns every pending row.
        if (action != null) {
            where = String.format(" WHERE %s='%s'", COL_ACTION, action.name());
        }
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(String.format("SELECT * FROM %s%s", UserSettingsTable.user_settings_to_send, where), null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int uType = cursor.getInt(cursor.getColumnIndex(COL_TYPE));
                    String uName = cursor.getString(cursor.getColumnIndex(COL_NAME));
                    String uVal = cursor.getString(cursor.getColumnIndex(COL_VALUE));
                    String uAct = cursor.getString(cursor.getColumnIndex(COL_ACTION));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(COL_TIMESTAMP));
                    // The action column holds SyncAction names. Stored text that matches no
                    // constant makes valueOf throw, which ends the read and returns only the rows
                    // collected before it.
                    UBUserSetting us = new UBUserSetting(uType, uName, uVal, SyncAction.valueOf(uAct), timestamp);
                    settings.add(us);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Log.d(TAGG, "error while trying to get db userSettings to send, action: " +
                    ((action == null) ? "null" : action.name()) + ", " + e.toString());
        }
        finally { if (cursor != null) cursor.close(); }
        return settings;
    }

    // returns null if no such name/type exist. Or the first value if the db has multiple values for this name/type.
    // use getSettingsOfTypeAndName to get all settings matching type/name
    public String getValue(UBUserSetting.UserSettingType type, String name) {
        String value = null;

        if ((name == null)) {
            throw new IllegalArgumentException("type must be > -1 and name must be non null, type:" + type + ", name:" + name );
        }

        // Stored type integers are UserSettingType ordinals, so reordering or inserting constants
        // in that enum changes which stored rows each type reads.
        List<UBUserSetting> uss = getSettingsOfTypeAndName(type.ordinal(), name);
        if (uss.size() > 0) {
            value = uss.get(0).getValue();
        }
        return value;
    }

    // clears the user settings table, and optionally the to-send table.
    // returns success or not
    public boolean deleteTable(boolean alsoDeleteToSendTable) {

        SQLiteDatabase pdb = null;
        boolean success = true;
        try {
            pdb = this.getWritableDatabase();
            pdb.beginTransaction();
            String where = null;
            pdb.delete(UserSettingsTable.user_settings.name(), where, null);
            if (alsoDeleteToSendTable) {
                pdb.delete(UserSettingsTable.user_settings_to_send.name(), where, null);
            }
            try {
                pdb.setTransactionSuccessful();
            }
            catch(IllegalStateException isex) {}
        } catch (SQLiteException ex) {
            success = false;
            Log.d(TAGG, "error while trying to delete table: " + ex.toString());
        }
        finally {
            if (pdb != null) {
                try {
                    pdb.endTransaction();
                    pdb.close();
                }
                catch(IllegalStateException isex) {}
            }
        }
        return success;
    }

    // returns success or not
    private boolean deleteToSendTable() {
        SQLiteDatabase pdb = null;
        boolean success = true;
        try {
            pdb = this.getWritableDatabase();
            pdb.beginTransaction();
            String where = null;
            pdb.delete(UserSettingsTable.user_settings_to_send.name(), where, null);
            try {
                pdb.setTransactionSuccessful();
            }
            catch(IllegalStateException isex) {}
        } catch (SQLiteException ex) {
            success = false;
            Log.d(TAGG, "error while trying to delete to-send table: " + ex.toString());
        }
        finally {
            if (pdb != null) {
                try {
                    pdb.endTransaction();
                    pdb.close();
                }
                catch(IllegalStateException isex) {}
            }
        }
        return success;
    }

    //---------------------------------------- SYNC ---------------------------------------

    // before calling UBUserSettingSync to sync the user settings to the server, we need to build a list of all
    // the user setting from the db (ie any new or deleted user settings). Hence we first retieve all un-synced
    // user data from the db, and then send the sync info on to UBUserSettingSync.
    // The order of operation is:
    // 1. we read all the to add list and to del list from this db.
    // 2. we decide what our sync action will be: key, add, del, first time
    // 3. we then send the sync request to UBUserSettingSync
    // 4. if we get back that sync was successful, we then go and delete the to-add and to-del entries.
    // 5. we call back whoever called UBUserSettingsDB, to inform that they can go ahead and refresh.
    private void syncUserSetting(final SyncInfo si, final Handler callerHandler, final int[] whatToRefresh) {

        // The lists are read before the action is chosen, because the choice depends on whether
        // either list is empty.
        si.userSettingsToAdd = getSettingsToSend(SyncAction.add);
        si.userSettingsToDel = getSettingsToSend(SyncAction.del);

        Log.i(TAGG, "syncUserSetting, si action: " + si.syncAction);
        Log.i(TAGG, "syncUserSetting, userSettingsToAdd: " + si.userSettingsToAdd.size());
        for (UBUserSetting us2a : si.userSettingsToAdd) {
            Log.i(TAGG, " - " + us2a);
        }
        Log.i(TAGG, "syncUserSetting, userSettingsToDel: " + si.userSettingsToDel.size());
        for (UBUserSetting us2d : si.userSettingsToDel) {
            Log.i(TAGG, " - " + us2d);
        }

        boolean hasSettingsToAdd = (si.userSettingsToAdd.size() > 0);
        boolean hasSettingsToDel = (si.userSettingsToDel.size() > 0);

        // pending changes take precedence over the requested action:
        //      add not empty -> use action add, and ignore del list
        //      del not empty and add empty -> use action del
        //      both empty -> keep the requested action
        final SyncAction originalSyncAction = si.syncAction;
        if (hasSettingsToAdd) {
            si.syncAction = SyncAction.add;
            Log.i(TAGG, "syncUserSetting, changed 1 si.syncAction: " + si.syncAction);
        }
        else if (hasSettingsToDel) {
            si.syncAction = SyncAction.del;
            Log.i(TAGG, "syncUserSetting, changed 2 si.syncAction: " + si.syncAction);
        }

        // new Handler(Callback) binds to the calling thread's Looper, so this method must run on a
        // thread that has one; the callback and any follow-up sync run on that thread.
        UBUserSettingSync.getUBUserSettingSync().sync(si, deviceId, new Handler(new Handler.Callback() {
            public synchronized boolean handleMessage(Message msg) {
                boolean refreshSent = false;
                if (msg != null) {
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        UBUserSettingSync.InfoFromServer ifs = bundle.getParcelable("infofromserver");
                        if (ifs != null) {
                            // received data from server
                            Log.i(TAGG, "sync callback, ifs: " + ifs);
                            Log.i(TAGG, " syncAction: " + si.syncAction);
                            Log.i(TAGG, " originalSyncAction: " + originalSyncAction);
                            // whatToRefresh starts as {1,1}. Index 0 is cleared whenever the
                            // server answers with data. Index 1 is cleared only on first_time and
                            // add/del, where local settings may have changed; the key path leaves
                            // it at 1.
                            switch(si.syncAction) {
                                case first_time:
                                    // we rebuild the db.
                                    setUserSettingsKey(ifs.getUserSyncKey());
                                    rewriteDB(ifs.getUserSettings());
                                    setLastSyncTime(System.currentTimeMillis());
                                    setValInArray(whatToRefresh, 1, 0);
                                    break;

                                case key:
                                    // we compare keys. If they differ, we rebuild our db.
                                    String dbKey = getUserSettingsKey();
                                    String syKey = ifs.getUserSyncKey();
                                    Log.i(TAGG, " dbKey: " + dbKey);
                                    Log.i(TAGG, " syKey: " + syKey);
                                    // An empty dbKey (no key row) differs from any non-empty
                                    // server key, so it triggers a rebuild too; a null dbKey never
                                    // does.
                                    if ((dbKey != null) && (!dbKey.equals(syKey))) {
                                        // The follow-up first_time sync sends its own message to
                                        // callerHandler, so refreshSent keeps this callback from
                                        // sending a second one.
                                        SyncInfo newSi = createSyncInfo(si);
                                        newSi.syncAction = SyncAction.first_time;
                                        syncUserSetting(newSi, callerHandler, whatToRefresh);
                                        refreshSent = true;
                                    }
                                    break;

                                case add:
                                case del:
                                    // the server has the pending changes, so we clear the to-send table.
                                    setValInArray(whatToRefresh, 1, 0);
                                    // Clears every pending row, del rows included, whether the
                                    // action just sent was add or del.
                                    deleteToSendTable();

                                    // if the pending changes replaced a key or first_time request,
                                    //   fire off that request now.
                                    if ((originalSyncAction != null) &&
                                            ((originalSyncAction != SyncAction.add) && (originalSyncAction != SyncAction.del))) {

                                        // createSyncInfo copies only the connection fields. The
                                        // follow-up call reads the to-send table again, which was
                                        // just cleared, so it runs with empty lists and keeps
                                        // originalSyncAction instead of being turned into add or
                                        // del.
                                        SyncInfo newSi = createSyncInfo(si);
                                        newSi.syncAction = originalSyncAction;
                                        syncUserSetting(newSi, callerHandler, whatToRefresh);
                                        refreshSent = true;
                                    }
                                    break;
                            }
                            // the server responded, so clear the first flag.
                            setValInArray(whatToRefresh, 0, 0);
                        }
                        else {
                            // user setting sync responded with invalid response - we should just exit.
                            Log.e(TAGG, "sync callback, ifs is null");
                        }
                    }
                    else {
                        // user setting sync failed to sync user setting
                        if (msg.obj != null) {
                            String errMsg = (String)msg.obj;
                            Log.e(TAGG, "sync callback, failed to sync user setting, error: " + errMsg);
                        }
                        else {
                            Log.e(TAGG, "sync callback, msg.obj is null");
                        }
                    }
                }
                else {
                    // invalid response - we should just exit.
                    Log.e(TAGG, "sync callback, msg is null");
                }

                // Also sent after a failed or invalid response, so the caller hears back once per
                // chain unless a follow-up sync took over. If whatToRefresh is not of length 2,
                // both args stay 0.
                if ((!refreshSent) && (callerHandler != null)) {
                    // no further request was fired, so we tell caller to refresh.

                    Message outMsg = new Message();
                    if ((whatToRefresh != null) && (whatToRefresh.length == 2)) {
                        outMsg.arg1 = whatToRefresh[0];
                        outMsg.arg2 = whatToRefresh[1];
                    }
                    callerHandler.sendMessage(outMsg);
                }
                return false;
            };
        }));
    }

    private void setValInArray(int[] whatToRefresh, int index, int val) {
        // Indexes past the end are ignored, and so is a null array.
        if ((whatToRefresh != null) && (index < whatToRefresh.length)) {
            whatToRefresh[index] = val;
        }
    }

    // replaces the local user settings with the list received from the server
    private void rewriteDB(List<String> userSettingsStrings) {
        // Pending local changes are discarded along with the settings. Each addUserSetting runs in
        // its own transaction, so a failure midway leaves a partial table; entries that fail to
        // parse are logged and skipped.
        deleteTable(true);
        Log.i(TAGG, "rewriteDB, userSettingsStrings len: " + userSettingsStrings.size());
        for (String s : userSettingsStrings) {
            try {
                JSONObject obj = new JSONObject(s);
                UBUserSetting us = new UBUserSetting(obj);
                Log.i(TAGG, " " + us);
                addUserSetting(us, SettingChangeProtocol.dont_sync);
            } catch (JSONException jsex) {
                Log.e(TAGG, "rewriteDB, json exception, settingJSON: " + s + " error: " + jsex.toString());
            }
        }
    }

    //---------------------------------------- PUBLIC -------------------------------
    public void userSettingSync(Context context, Handler callerHandler) {
        // we record that the app install skill was done.
        if (!AppSkillsManager.isSkillCompleted(context, UBAppSkill.SkillType.appinstall.name())) {
            AppSkillsManager.recordSkill(context, UBAppSkill.SkillType.appinstall.name());
        }
        SyncInfo si = createSyncInfo(context);
        String usk = getUserSettingsKey(); // user settings key from last sync
        // Passed through the sync chain and handed back to callerHandler as arg1 and arg2.
        int[] whatToRefresh = new int[] {1,1};
        // With no stored key, the sync downloads the full settings list; otherwise it only
        // compares keys with the server.
        if ((usk == null) || (usk.length() == 0)) {
            si.syncAction = SyncAction.first_time;
        }
        else {
            si.syncAction = SyncAction.key;
        }
        syncUserSetting(si, callerHandler, whatToRefresh);
    }

    /**
     * Drops only the static reference; the next getInstance builds a new helper.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Formats the current instant as UTC wall-clock text, then parses that text in the default
     * time zone. The result is epoch millis shifted by the local offset and cut to whole seconds.
     * Example: at 12:00:00.750 UTC on a device in UTC+2, the text "12:00:00" is read as 12:00
     * local, which is 10:00 UTC, so the value is two hours below the true epoch time.
     */
    public static long getUTCTime() {
        SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatLocal.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = new Date();
        SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dd = null;
        try {
            dd = dateFormatUTC.parse(dateFormatLocal.format(d));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dd.getTime();
    }

    private final static String TAGG = "UB_UserSetting";
}
