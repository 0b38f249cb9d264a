/*
 * Wraps one saved item, either a `Record` or a `MedlineDBSavable`, so favourites and history lists
 * can hold both kinds. Each constructor takes a snapshot of the title and time and sets exactly
 * one of the two references. Most accessors check `rec` first, then `medSave`, and return null
 * when neither is set. `compareTo` orders by title, while `compareDateTo` orders newest first.
 */
package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.savables.SavedItem;

import java.sql.Date;

/***
 * Class contains a record or a medline object that is saved in some way or another.
 */
public class FavMedRecord extends SavedItem implements Comparable<FavMedRecord>
{
    /**
     * Set only by the `Record` constructor; whenever it is non-null it takes precedence over
     * `medSave`.
     */
    Record rec = null;
    MedlineDBSavable medSave = null;
    private String title;
    private int updatedCount = 0;
    /**
     * A snapshot from construction: `setTime` writes to the wrapped object, but this field does
     * not change, so `getTime` still returns the old value.
     */
    long time;
    
    public FavMedRecord (Context c, MedlineDBSavable m)
    {
        title = m.getDisplayString();
        time = m.getSaveDate();
        medSave = m;
    }
    
    public FavMedRecord (Context c, Record r)
    {
        title = r.getTitle(c);
        time = r.getTime();
        rec = r;
    }
    
    public CharSequence getDisplayString() 
    {
        return title;
    }


    public String getTitle()
    {
        // A null title becomes "", so `compareTo` works on items without a title.
        return title != null ? title.trim() : "";
    }
    
    public long getTime()
    {
        return time;
    }

    /***
     * Compares two records by their lowercased titles.
     */
    public int compareTo(FavMedRecord another) 
    {
        // Case-insensitive by lowercasing, so "apple" sorts before "Banana" even though 'B' < 'a'
        // in plain comparison.
        return getTitle().toLowerCase().compareTo(another.getTitle().toLowerCase());
    }

    /**
     * Compares `another` against this, so the order is reversed and newer items come first: with
     * this = 100 and another = 200, the result is positive and this sorts after.
     */
    public int compareDateTo(FavMedRecord another) 
    {
        Date date = new Date(this.getTime());
        Date secondDate = new Date(another.getTime());
        return secondDate.compareTo(date);
    }
    
    public void setTime(long time) {
        if(rec != null) rec.setTime(time);
        else if(medSave != null) medSave.setSaveDate(time);
    } 
    
    public Record getRecord()
    {
        return rec;
    }
    
    public void setAnchor(String anchor)
    {
        if(rec != null)
            rec.setAnchor(anchor);
        else
        {
            // Only a `Citation` takes an anchor; other MEDLINE savables, such as saved searches,
            // ignore it.
            if(medSave != null && medSave instanceof Citation)
                ((Citation)medSave).setAnchor(anchor);
        }
    }
    
    public MedlineDBSavable getMedlineSavable()
    {
        return medSave;
    }

    public void setUpdatedCount(int count) {
        this.updatedCount = count;
    }

    public int getUpdatedCount() {
        return updatedCount;
    }

    /**
     * Reads the live title from the wrapped object, unlike `getTitle()`, which returns the trimmed
     * snapshot.
     */
    public String getTitle(Context c) {
        if(rec != null) return rec.getTitle(c);
        else if(medSave != null) return medSave.getDisplayString();
        return null;
    }

    /**
     * Every MEDLINE item gets a new `MedlineCategory` on each call.
     */
    public Category getCategory(Context c) {
        if(rec != null) return rec.getCategory(c);
        else if(medSave != null) return new MedlineCategory(c);
        return null;
    }
    
    @Override
    public String toString()
    {
        String string = null;
        if(rec != null)
            string = "rec: " + rec.id + ", " + rec.getCatCode() + ", " + rec.title;
        else if(medSave != null)
            string = "medSave: " + medSave.getKeyString();
        else
            string = super.toString();
        return string;
    }

    public SavableContract.SavableType getSavableType() {
        if(rec != null)
            return rec.getSavableType();
        else if(medSave != null)
            return medSave.getSavableType();
        return null;
    }
    
    /**
     * Returns whichever wrapped object is set, so callers can reach the shared `Savable` interface
     * without checking which kind is held.
     */
    public Savable getSavable() {
        if(rec != null)
            return rec;
        else if(medSave != null)
            return medSave;
        return null;
    }
}
