/*
 * Keeps favourites in `FAVORITES_TABLE` of `favorites.db` as a process-wide singleton and holds
 * in-memory views of them. `refresh` reloads matching rows and sets an update count on each saved
 * search. It rebuilds three views: a list sorted newest first, a map from tag to records and a map
 * from record to "#tag" strings. Callers read these through getters after a refresh. Adding stamps
 * a missing time and, when persisted, starts a sync. Removing writes a tombstone to
 * `FavoritesDeletedDB` so the deletion can be synced.
 */
package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.savables.FavoritesFilterListAdapter;
import com.quanetix.android.sync.SyncFavorites;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 
 * This class handles storage of favorite entries.
 * 
 */
public class FavoritesDB extends RecordDB
{
    private static FavoritesDB instance; 
    
    private static final String DBNAME = "favorites.db";
    private static final String TABLE_NAME = "FAVORITES_TABLE";
    
    private ArrayList<FavMedRecord> list;
    private Map<String, List<FavMedRecord>> tagRecords;
    private Map<FavMedRecord, List<String>> recordTags;
    
    private FavoritesDB(Context context)
    {
        super(context, true);
        refresh();
    }
    
    /**
     * Singleton method.
     */
    public static FavoritesDB getInstance(Context context)
    {
        // The singleton keeps the application context, not the caller's, so it holds no activity.
        context = context.getApplicationContext(); // prevent leaking context.
        if(instance == null)
            instance = new FavoritesDB(context);
        return instance;
    }
    
    @Override
    public void rotateHistory() throws UnsupportedOperationException
    {
        // Favourites have no rotation; only history trims old rows.
        throw new UnsupportedOperationException();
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

    @Override
    public void addSavable(Savable s, boolean updateDB)
    {
        // An item with time 0 or less, such as one never saved before, gets the current time, so
        // it sorts as newest.
        if(s.getTime() <= 0)
            s.setTime(System.currentTimeMillis());
        
        super.addSavable(s, updateDB);
        // A sync runs only when the item was written to the database, not for an in-memory-only
        // add.
        if(updateDB)
            SyncFavorites.getSyncFavorites(context).sync(false, null);
    }

    @Override
    public void removeSavable(Savable s)
    {
        super.removeSavable(s);
        // Records the removal in the unfavorited table so the next sync can propagate it.
        FavoritesDeletedDB fDB = FavoritesDeletedDB.getFavoritesDeletedDB(context);
        fDB.addRecord(s);
    }
    
    public void refresh(FavoritesFilterListAdapter.FilterType ftype, String ftext) {
        // All three views are replaced, not cleared, so maps obtained from earlier getters keep
        // their old contents.
        list = new ArrayList<FavMedRecord>();
        recordTags = new HashMap<>();
        tagRecords = new HashMap<>();
        List <FavMedRecord> recs = super.getAllFavMedRecords(context, ftype, ftext);
        for(int i = 0; i < recs.size(); i++)
        {
            FavMedRecord rec = recs.get(i);
            if(rec.getSavableType() == SavableContract.SavableType.search) {
                String description = rec.getMedlineSavable().getParamsString();
                // Saved searches get the number of results counted for their parameter string.
                int count = ForuProfile.getInstance(context).getCountByDescription(description);
                rec.setUpdatedCount(count);
            }
            list.add(rec);

            List<String> tags = getTagsForSavable(rec.getSavable());
            List<String> recTags = new ArrayList<>();
            // The raw tag, such as "cardio", keys `tagRecords`, while the record's own list stores
            // "#cardio" for display.
            for(String tag : tags) {
                if (!tagRecords.containsKey(tag))
                    tagRecords.put(tag, new ArrayList<FavMedRecord>());
                tagRecords.get(tag).add(rec);
                recTags.add("#" + tag);
            }

            recordTags.put(rec, recTags);
        }

        // Newest first, through `compareDateTo`.
        Collections.sort(list, new Comparator<FavMedRecord>()
        {
            @Override
            public int compare(FavMedRecord lhs, FavMedRecord rhs)
            {
                return lhs.compareDateTo(rhs);
            }
        });
    }

    /**
     * Passes null for both filter arguments.
     */
    public void refresh() {
        this.refresh(null, null);
    }

    public Map<String, List<FavMedRecord>> getTagRecords() {
        return tagRecords;
    }

    public Map<FavMedRecord, List<String>> getRecordTags() {
        return recordTags;
    }

    @Override
    public int size()
    {
        // Counts the list from the last refresh, with its filter applied, rather than querying the
        // table.
        return list.size();
    }

    public ArrayList<FavMedRecord> getList() {
        return list;
    }
}
