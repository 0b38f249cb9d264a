/*
 * Logs unfavorited items in `UNFAVORITED_TABLE` of `favorites.db`, the same database file that
 * `FavoritesDB` uses. Each `addRecord` overload stamps the current time on the item and builds a
 * key with `SyncFavorites.createTumbler`. It then inserts an id/time row, closes the database and
 * starts a favourites sync. The `MedlineDBSavable` overload uses the save date instead of the
 * savable time.
 */
package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.sync.DeletedDB;
import com.quanetix.android.sync.SyncFavorites;

/***
 * Handles favorites deleted for sync, for {@link FavoritesDB}. 
 *
 */
public class FavoritesDeletedDB extends DeletedDB
{
    protected Context context;
    /**
     * Created with the first caller's context; later contexts are ignored.
     */
    private static FavoritesDeletedDB instance;
    private static final String DBNAME = "favorites.db";
    private static final String TABLE_NAME = "UNFAVORITED_TABLE";

    private FavoritesDeletedDB(Context c)
    {
        super(c);
        context = c;
    }
    
    public static FavoritesDeletedDB getFavoritesDeletedDB(Context context)
    {
        if(instance == null)
            instance = new FavoritesDeletedDB(context);
        return instance;
    }

    @Override
    public String getDBName()
    {
        return DBNAME;
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }
    
    public void addRecord(Savable r)
    {
        if(r == null) return;
        
        // Overwrites the caller's object time, so the tombstone carries the moment of removal.
        r.setTime(System.currentTimeMillis());
        SyncFavorites syncFav = SyncFavorites.getSyncFavorites(context);
        String key = syncFav.createTumbler(r);
        
        SQLiteDatabase db = this.openOrCreateDB();
        // If the database cannot be opened, nothing is stored and no sync starts.
        if(db == null)
            return;
        
        ContentValues cv = new ContentValues();
        cv.put("id", key);
        cv.put("time", r.getTime());
        db.insert(getTableName(), null, cv);
        // Closed before the sync so the sync does not run against this open handle.
        db.close();
        
        SyncFavorites.getSyncFavorites(context).sync(false, null);
    }

    /**
     * Chosen over the `Savable` overload only when the argument's static type is
     * `MedlineDBSavable`.
     */
    public void addRecord(MedlineDBSavable medSave) {
        if(medSave == null) return;

        medSave.setSaveDate(System.currentTimeMillis());
        SyncFavorites syncFav = SyncFavorites.getSyncFavorites(context);
        String key = syncFav.createTumbler(medSave);

        SQLiteDatabase db = this.openOrCreateDB();
        if(db == null)
            return;

        ContentValues cv = new ContentValues();
        cv.put("id", key);
        cv.put("time", medSave.getSaveDate());
        db.insert(getTableName(), null, cv);
        db.close();

        SyncFavorites.getSyncFavorites(context).sync(false, null);
    }
}
