/*
 * DuplicatesListAdapter shows one row per DuplicateDrugsItem. The row has a bold line naming the
 * shared generic, and below it the selected drugs that DIFSelectedDB returns for that item's drug
 * id. refresh replaces the item list with DIFSelectedDB.getDuplicates, either for all selected
 * drugs or for one drug, and then redraws the list.
 */
package com.quanetix.android.dif;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.ArrayList;

public class DuplicatesListAdapter extends BaseAdapter {
    
    private UBActivity activity;
    private ArrayList<DuplicateDrugsItem> duplicateDrugsItems;
    private Handler listsDoneLoadingHandler;
    private DIFSelectedDB selectedDB;
    
    public DuplicatesListAdapter(UBActivity a, ArrayList<DuplicateDrugsItem> indi, Handler listsDone) {
    	this.activity = a;
        this.duplicateDrugsItems = indi;
        this.listsDoneLoadingHandler = listsDone;
        selectedDB = DIFSelectedDB.getInstance(a);
    }
    
    public int getCount() {
        return duplicateDrugsItems.size();
    }

    
    public long getItemId(int pos) {
        return pos;
    }

    public Object getItem(int pos) {
        return duplicateDrugsItems.get(pos);
    }

    public View getView(int pos, View convertView, final ViewGroup parent) {
        
        DuplicateDrugsItem dr = duplicateDrugsItems.get(pos);
        
        String generic = dr.getGenericName();
        String drugs = "";
        // The drug names are looked up from the database each time a row is built, not cached in
        // the item.
        ArrayList<Drug> drugsList = selectedDB.getSelectedDrugsById(dr.getDrugId());
        
        // Each name is followed by a newline, so three drugs give three lines ending with a
        // newline.
        for(Drug item : drugsList){
        	drugs += DIFActivity.drugReplaces(item.getName()) + "\n";
        }
        
        LayoutInflater inflater = (LayoutInflater) activity
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh layout is inflated for each row.
        convertView = inflater.inflate(R.layout.duplicates_list_item_rl, null);
        
        final TextView generic_tv = (TextView) convertView.findViewById(R.id.generic_tv);
        final TextView drugs_tv = (TextView) convertView.findViewById(R.id.drugs_tv);
        
        generic_tv.setTypeface(null, Typeface.BOLD);
        generic_tv.setText(activity.getString(R.string.dif_all_contain) + " " + DIFActivity.drugReplaces(generic));
        drugs_tv.setText(drugs);
        
        return convertView;
    }
    
  /**
   * Reloads the duplicates list, for all selected drugs or for the given drug.
   */
    public void refresh(Drug drugs){
    	
    	DIFSelectedDB instance = DIFSelectedDB.getInstance(activity);
        ArrayList<String> drugIdList =new ArrayList<String>();
    	
    	// Passing null asks for duplicates across all selected drugs; passing a Drug uses that
    	// drug.
    	if(drugs == null){
    		instance.getSelectedDrugCodes(activity);
    	}else{
    		for(Integer s : drugs.getDrugs().keySet()){
        		drugIdList.add(s + "");
        	}
    	}
    	
        // The new list replaces the old one before both notifications redraw the rows.
        duplicateDrugsItems = instance.getDuplicates(drugs == null ? null : drugs);
        
        this.notifyDataSetChanged();
        this.notifyDataSetInvalidated();
    }
}
