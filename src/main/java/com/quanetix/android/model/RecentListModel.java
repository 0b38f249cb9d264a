/*
 * Keeps a back/forward navigation history of records on top of RecordListModel, using the
 * inherited curSelectedItem as the cursor.
 */
package com.quanetix.android.model;

import android.app.Activity;

import com.quanetix.android.record.Record;

public class RecentListModel extends RecordListModel
{
    public RecentListModel(Activity activity)
    {
        super(activity);
    }
    
    /**
     * Adding drops every entry after the cursor: with A, B, C and the cursor on A, adding D leaves
     * A, D with the cursor on D. If the base class rejects r as a duplicate, the cursor still
     * moves to the last entry.
     */
    @Override
    public boolean addRecord(Record r)
    {
        // Remove records after the current position
        while (curSelectedItem < getCount()-1) {
            removeAt(curSelectedItem+1);
        }        
        
        boolean b = super.addRecord(r);
        
        curSelectedItem = getCount()-1;
        
        return b;
    }
    
    public boolean canGoBack()
    {        
        return curSelectedItem > 0;
    }
    
    /**
     * At the first entry, getItem(-1) yields null, so null is returned and the cursor stays put.
     * Use canGoBack to check beforehand.
     */
    public Record moveBack()
    {        
    	Record r = (Record)this.getItem(curSelectedItem-1);    	
        if (r != null) curSelectedItem--;
        return r;
    }
    
    public boolean canGoForward()
    {        
        return curSelectedItem < getCount()-1;
    }
    
    /**
     * Past the last entry, getItem yields null and the cursor is unchanged.
     */
    public Record moveForward()
    {
    	Record r = (Record)this.getItem(curSelectedItem+1);    	
        if (r != null) curSelectedItem++;
        return r;
    }
    
    /**
     * -1 is accepted and means no entry is selected; any other out-of-range value is ignored.
     */
    public void setPosition(int pos)
    {        
        if(pos < -1 || pos >= getCount()) return;        
        curSelectedItem = pos;
    }
    
    public int getCurPosition()
    {
        return curSelectedItem;
    }
}
