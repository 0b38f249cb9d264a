/*
 * Stores recently viewed items in `HISTORY_TABLE` of `history.db` for the history screens. It
 * keeps an in-memory list sorted newest first. The list is rebuilt by `refresh` on construction
 * and after every removal, clear or rotation, so `getList` and `size` reflect the table after each
 * change. `getInstance` builds a new instance on every call, so each call reloads from the
 * database.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.medline.ForuProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/***
 * 
 * This class handles storage of history entries for the History screens.
 * 
 */
public class HistoryDB extends RecordDB
{
	private ArrayList<FavMedRecord> list;
	
	private static final String DBNAME = "history.db";
    private static final String TABLE_NAME = "HISTORY_TABLE";
	
    public static HistoryDB instance;
    
    public static HistoryDB getInstance (Context context)
    {
    	// Replaces the static instance every time; earlier references keep their own lists.
    	instance = new HistoryDB(context);
    	return instance;
    }
    
	private HistoryDB(Context context)
	{
		super(context, false);
		refresh();
	}
	
	@Override
	public void rotateHistory()
	{
        // Deletes each row whose time is not among the 20 largest: with 25 distinct times the 5
        // oldest go, and rows sharing a kept time all stay.
        SQLiteDatabase db = this.openOrCreateDB();
        // This statement keeps the most recent 20.
        String query = "SELECT time FROM " + this.getTableName() + " ORDER BY time DESC limit 20";
        db.delete(this.getTableName(), "time NOT IN (" + query + ")", null);
        db.close();
        refresh();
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
	public void removeRecord(FavMedRecord r)
    {
    	// Rebuilds the list so it matches the table after the delete.
    	super.removeRecord(r);
    	refresh();
    }
	
	@Override
	public void removeAll()
	{
		super.removeAll();
		refresh();
	}

    public void refresh()
    {
        list = new ArrayList<FavMedRecord>();
        // Unlike favourites, history loads without a filter.
        List <FavMedRecord> recs = super.getAllFavMedRecords(context);
        for(int i = 0; i < recs.size(); i++)
        {
            FavMedRecord rec = recs.get(i);
            if(rec.getSavableType() == SavableContract.SavableType.search) {
                String description = rec.getMedlineSavable().getParamsString();
                int count = ForuProfile.getInstance(context).getCountByDescription(description);
                rec.setUpdatedCount(count);
            }
            list.add(rec);
        }

        Collections.sort(list, new Comparator<FavMedRecord>()
        {
            @Override
            public int compare(FavMedRecord lhs, FavMedRecord rhs)
            {
                return lhs.compareDateTo(rhs);
            }
        });
    }

    @Override
    public int size()
    {
        // The size of the list from the last refresh.
        return list.size();
    }

    public ArrayList<FavMedRecord> getList() {
        return list;
    }
}
