/*
 * DrugListAdapter supplies list rows for drugs, in one of two modes. In search mode, each row
 * shows the drug name and a check mark that is visible only when DIFSelectedDB reports the drug as
 * selected. In selected mode, each row always shows the check mark and the name plus all generics,
 * and tapping the category icon sends that drug to the given Handler. In tab mode the tapped row
 * is highlighted. The highlighted row is tracked in a static position that all adapter instances
 * share.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.images.CatIcon;

import java.util.ArrayList;

public class DrugListAdapter extends BaseAdapter {
    
    private Activity activity;
    private ArrayList<Drug> drugItems;
    private Handler drugListHandler;
    private DIFSelectedDB selectedDB = new DIFSelectedDB();
    private boolean selectedTab = false;
    private CatIcon catIcon;
    private Drawable bd;

    /**
     * Minus one means no row is highlighted. Because curSinglePos is static, a highlight set by
     * one adapter is seen by every adapter.
     */
    public static int CUR_SINGLE_NONE = -1;
    public static int curSinglePos = CUR_SINGLE_NONE;
    
    public enum RefreshType{All, SELECTED};
    
    public DrugListAdapter(Activity a, ArrayList<Drug> d, Handler drugListHandler, boolean selected) {
    	this.activity = a;
        this.drugItems = d;
        this.drugListHandler = drugListHandler;
        // The shared instance replaces the DIFSelectedDB created in the field initializer.
        selectedDB = DIFSelectedDB.getInstance(a);
        this.selectedTab = selected;
        
    	// The category drawable is built once here and reused for the icon on every selected-mode
    	// row.
    	catIcon = new CatIcon(a, a.getString(R.string.dif_category_name), -1, false);
    	bd = catIcon.getBd();
    }
    
    public int getCount() {
        return drugItems.size();
    }

    
    public long getItemId(int pos) {
        return pos;
    }

    public Object getItem(int pos) {
        return drugItems.get(pos);
    }

    public View getView(final int pos, View convertView, final ViewGroup parent) {
        
        final Drug drug = drugItems.get(pos);
        
        LayoutInflater inflater = (LayoutInflater) activity
		        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, so no background or visibility state carries over
        // from a recycled view.
        convertView = inflater.inflate(R.layout.drug_list_item_rl_new, null);
        
        final LinearLayout drug_ll  = (LinearLayout) convertView.findViewById(R.id.drug_ll);
        
        final TextView drug_tv = (TextView) convertView.findViewById(R.id.drug_tv);
        ImageView cat_iv = (ImageView) convertView.findViewById(R.id.cat_iv);
        ImageView selected_iv = (ImageView) convertView.findViewById(R.id.selected_iv);
        
        // INVISIBLE rather than GONE keeps the check mark's space, so names stay aligned whether
        // or not a drug is selected.
        if(!selectedTab){
        	if(selectedDB.isSelected(drug)){
        		selected_iv.setVisibility(View.VISIBLE);
        		selected_iv.setImageResource(R.drawable.dif_checked);
        	}else{
        		selected_iv.setVisibility(View.INVISIBLE);
        	}
        }
        
        final int position = pos;
        
        if(selectedTab){
        	
        	selected_iv.setVisibility(View.VISIBLE);
        	selected_iv.setImageResource(R.drawable.dif_checked);
        	
        	drug_tv.setText(DIFActivity.drugReplaces(drug.getName()) + " " + selectedDB.getAllGenerics(drug));
        	
        	// The stored position is compared with the row being built, so the highlight comes
        	// back whenever the list is redrawn in tab mode.
        	if(curSinglePos == position){
        		if(UBActivity.getTabMode()){
        			 drug_ll.setBackgroundColor(ContextCompat.getColor(activity, R.color.dif_single_selection));
        		}
        	}
            
            cat_iv.setImageDrawable(this.bd);
            cat_iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The handler receives the Drug itself in msg.obj.
					Message msg = new Message();
	            	msg.obj = drug;
	            	drugListHandler.sendMessage(msg);
					
	            	// If another row was highlighted, redrawing the list re-inflates every row
	            	// without its background, which clears the old highlight before the tapped row
	            	// is colored.
	            	if(curSinglePos != CUR_SINGLE_NONE){
	            		if(UBActivity.getTabMode()){
	            			 DrugListAdapter.this.notifyDataSetChanged();
	            		}
	            	}
	            	
	            	curSinglePos = position;
	            	
	            	if(curSinglePos == position){
	            		if(UBActivity.getTabMode()){
	            			 drug_ll.setBackgroundColor(ContextCompat.getColor(activity, R.color.dif_single_selection));
	            		}
	            	}
				}
			});
              
        }else{
        	drug_tv.setText(drug.getName());
        }
        
        return convertView;
    }
    
    /**
     * Refreshes the list; SELECTED reloads the selected drugs first.
     * @param type
     */
    public void refresh(RefreshType type){
    	// SELECTED reloads the list from the database; All keeps the current list and only redraws
    	// it.
    	if(type == RefreshType.SELECTED){
    		drugItems = selectedDB.getSelectedDrugs(activity);
    	}
    	
        this.notifyDataSetChanged();
        this.notifyDataSetInvalidated();
    }
    
    /**
     * Sets the drug items shown by the list.
     */
    public void setDrugItems(ArrayList<Drug> items){
    	// Assigning the list does not notify, so the rows change only after refresh or a data-set
    	// notification.
    	this.drugItems = items;
    }
    
    public ArrayList<Drug> getDrugItems(){
    	return drugItems;
    }
}
