/*
 * Caches the section list of an index in a local SQLite database, so it is computed once per
 * category, index node and version. setSections is the entry point. SQLiteIndex instances fill the
 * list directly. Other indexes are looked up in SECTIONS_TABLE by a composite key and, on a miss,
 * are computed by the index and stored. Cached data is a comma-separated string that alternates a
 * section's html value and its integer.
 */
package com.quanetix.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexSection;
import com.quanetix.android.index.SQLiteIndex;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SectionsDBOpenHelper extends SQLiteOpenHelper
{
    private static final String SECTIONS_DB_NAME = "sections.db";
    private static final String SECTIONS_DB_TABLE_NAME = "SECTIONS_TABLE";
    /**
     * Schema version. onUpgrade does nothing, so raising it keeps the existing table as it is.
     */
    private static final int VERSION = 1;

    public SectionsDBOpenHelper(Context c, SQLiteDatabase.CursorFactory factory)
    {
        super(c, SECTIONS_DB_NAME, factory, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // setup section db here
        try
        {
            // IF NOT EXISTS lets this run against a database where the table is already present.
            // Any failure is only logged.
            db.execSQL("CREATE TABLE IF NOT EXISTS "+SECTIONS_DB_TABLE_NAME+" (" +
                    "indexRIDVerTab STRING PRIMARY KEY, " +                                  
                    "sectionData STRING)");
        }
        catch(Exception e)
        {
            Log.i("ub", e.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Nothing here
    }
    
    /**
     * Fills sections with exactly this call's result, since the list is cleared first.
     */
    public void setSections(Context c, ArrayList<IndexSection> sections, int catCode, int indexNode, int version, Index i)
    {    	
    	sections.clear();
    	
    	if (i instanceof SQLiteIndex) {    		
    		i.getSectionData(sections);
    		return;
    	}
    	
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null)
        {            
            // Composite cache key: catCode 12, indexNode 3 and version 2 give "12-3-2". A new
            // version therefore misses and is stored anew.
            String key = catCode+"-"+indexNode+"-"+version;
            
            String data = null;
            
            // check if we have an entry
            Cursor cursor = db.query(SECTIONS_DB_TABLE_NAME, 
                    new String[] {"indexRIDVerTab", "sectionData"},
                    "indexRIDVerTab=\""+key+"\"",
                    null, null, null, null);
                       
            if(cursor.getCount() > 0)
            {
                // we do have an entry, so just fill the section vector
                // using the string we got from db
            	cursor.moveToFirst();
                data = cursor.getString(1);             
                cursor.close();
                
                // Tokens come in pairs, an html value then its integer: "a.html,4,b.html,9" yields
                // two sections, (a.html, 4) and (b.html, 9). The stored string must have an even
                // number of tokens with numeric second tokens, or nextToken or the Integer parse
                // throws.
                StringTokenizer onLists = new StringTokenizer(data, ",");
                int index = 0;
                while(onLists.hasMoreTokens())
                {
                    String html = onLists.nextToken();
                    String integ = onLists.nextToken();
                    sections.add(index, new IndexSection(html, new Integer(integ).intValue()));
                    index++;
                }
            }            
            else
            {
                // database miss
                cursor.close();
            	// The index fills sections itself. The string it returns is stored as is and must
            	// be in the form parsed above for later hits.
            	data = i.getSectionData(sections);
                                
                // now store int db so if we have later queries, it's quicker                  
                ContentValues values = new ContentValues();
                values.put("indexRIDVerTab", key);
                values.put("sectionData", data);
                db.insert(SECTIONS_DB_TABLE_NAME, null, values);
            }                       
            // Closed after each call; getWritableDatabase reopens it on the next call.
            db.close();
        }
    }
}
