/*
 * Mirrors an in-memory record list into a RecordDB. The list is loaded from the database on
 * construction and by refreshFromDB. Each add, remove or clear is repeated in the database, and
 * add and remove do so only after the in-memory list has accepted the change.
 */
package com.quanetix.android.model;

import android.app.Activity;

import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordDB;

public class RecordDBListModel extends RecordListModel
{
    private RecordDB db;
    public RecordDBListModel(Activity activity, RecordDB r)
    {
        super(activity);
        this.db = r;
        setRecs(r);
    }
    @Override
    public boolean addRecord(Record r)
    {        
        // The time is set before the duplicate check, so a rejected duplicate still gets its
        // stored time updated to now below.
        r.setTime(System.currentTimeMillis());
        boolean b = super.addRecord(r);
        
        if(b)
        {
            db.addSavable(r, true);
        }
        else if(!b && r != null)
        {
            db.updateSavableTime(r, r.getTime());
        }
        
        return b;
    }
    public void rotateHistory()
    {
        db.rotateHistory();
    }
    @Override
    public boolean remove(Record r)
    {
        // The database and its tag arrays are changed only if the record was found in the
        // in-memory list.
        boolean b = super.remove(r);
        if(b)
        {
            db.removeSavable(r);
            
            // Make sure that we remove it from all tag arrays.
            db.removeRecFromAllTags(r);
        }
        return b;
    }
    @Override
    public void removeAll()
    {
        super.removeAll();
        db.removeAll();
    }
    public boolean containsRecord(Record r)
    {
        // Checks the database by the record's id rather than the in-memory list.
        return db.containsRecordCode(r.id);
    }
    
    public void refreshFromDB() {
    	setRecs(db);
    }
}
