/*
 * Backs a list view with records kept in insertion order. The urls list fixes row order and the
 * recs map holds each record under its URL, so add and remove update both together. getItem
 * resolves a position to a URL and then to its record. The subclass-visible curSelectedItem marks
 * the highlighted row, with -1 meaning none.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class RecordListModel extends ListModel
{
    /**
     * Keyed by Record.getUrl(); its entries are expected to match the urls list one to one.
     */
    private HashMap<String, Record> recs = new HashMap<String, Record>();
    private LinkedList<String> urls = new LinkedList<String>();
    private Activity activity;
    /**
     * Row index drawn with the selected background; -1 matches no row.
     */
    protected int curSelectedItem = -1;
    
    public RecordListModel(Activity activity)
    {
        this.activity = activity;
    }
    
    /**
     * Replaces the whole content with every record the database returns, in the order returned.
     */
    public void setRecs(RecordDB r)
    {                            
        ArrayList<Record> list = r.getAllRecords(activity, null);
        
        urls.clear();
        recs.clear();
        
        for(Record rec : list)
        {
            String url = rec.getUrl();            
            urls.add(url);            
            recs.put(url, rec);
        }        
    }
        
    /**
     * Appends to the current content without clearing it or checking for duplicates. Each element
     * must be a Record, or the cast throws ClassCastException.
     */
    public void setRecs(ArrayList<Parcelable> ps)
    {
        for(Parcelable p : ps)
        {
            Record rec = (Record)p;
            String url = rec.getUrl();            
            urls.add(url);            
            recs.put(url, rec);
        }        
    }
 
    @Override
    public int getCount()
    {
        return urls.size();
    }

    @Override
    public Object getItem(int position)
    {
    	// Any failure, such as a position outside the list making LinkedList.get throw, is logged
    	// and turns into null, so callers must handle a null result.
    	Object o = null;
    	try {
    		o = recs.get(urls.get(position));
    	} catch (Exception e) {
    		Log.i ("ub", "RecordListModel:getItem() exception: "+e.toString());
    	}
        
        return o;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Record thisRec = (Record)getItem(position);
                
        RelativeLayout rl = getRelativeLayout(activity, convertView, 
                R.layout.record_list_item_rl);        
                
        ImageView iv = (ImageView)rl.findViewById(R.id.record_list_item_iv);
        TextView tv = (TextView)rl.findViewById(R.id.record_list_item_tv);
        
        RelativeLayout rlv = (RelativeLayout)rl.findViewById(R.id.record_list_item_rl);
        
        // The background is set on every call because rows are recycled and would otherwise keep a
        // previous row's highlight.
        rlv.setBackgroundResource((position == curSelectedItem)?     
        		R.drawable.list_selector_selected_grad : 
        		R.drawable.list_selector_normal_grad);
        
        // A record whose getIsMedlineSearchRec is true shows a fixed icon and label instead of its
        // category icon and title.
        if (thisRec instanceof IndexRecord && ((IndexRecord) thisRec).getIsMedlineSearchRec()) {
        	iv.setImageResource(R.drawable.ic_prime_foru_search);
        	tv.setText(R.string.search_in_prime_text);
        } else { 
	        CatImageCache cic = CatImageCache.getCatImageCache();
	        cic.getCatIcon(activity, thisRec.getCategory(activity), iv, false);
	        tv.setText(thisRec.getTitle(activity));
        }        
                
        return rl;
    }
    
    public void setCurSelectedItem(int i) {
    	curSelectedItem = i;
    }
    
    /**
     * Rejects null, and rejects any record that isSameAs reports equal to one already listed. The
     * check scans every entry, so its cost grows with the list length. Accepted records go to the
     * end.
     */
    public boolean addRecord(Record r)
    {
    	if (r == null) return false;
        for(String url : urls)
        {
            Record thisRec = recs.get(url);            
            if(thisRec.isSameAs(r)) return false;
        }        
        String url = r.getUrl();        
        urls.add(url);
        recs.put(url, r);        
        return true;
    }
        
    public boolean remove(Record r)
    {                
        int index = 0;
        for(String url : urls)
        {
            Record thisRec = recs.get(url);
            // Returning as soon as the match is removed stops the for-each loop before it touches
            // the modified list again. The URL removed from urls doubles as the key for dropping
            // the map entry.
            if (r.isSameAs(thisRec)) {               
                recs.remove(urls.remove(index));                   
                return true;
            }      
            index++;
        }                
        return false;
    }
    
    /**
     * Returns false instead of throwing when i is outside the list.
     */
    protected boolean removeAt(int i)
    {
        try {
            recs.remove(urls.remove(i));
        }
        catch (IndexOutOfBoundsException e)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Clears both collections but leaves curSelectedItem as it was.
     */
    protected void removeAll()
    {
        urls.clear();
        recs.clear();
    }
    
    public Context getContext() {
    	return activity;
    }
    /**
     * Logs each record's title and time in list order.
     */
    public void printRecs()
    {                
        for(String url: urls)
        {
            Record thisRec = recs.get(url);
            Log.i ("jjj", "rec: "+thisRec.getTitle(activity)+", "+thisRec.getTime());                          
        }
    }
    @Override
	public long getItemId(int position) {
    	return position;
    }  
}
