package com.quanetix.android.model;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.resource.DrugInteraction;

import java.util.HashSet;
import java.util.Vector;

/**
 * List model backed by a Vector that holds the drug interaction entries on top
 * and the user selected drugs after them.
 */
public class DrugsListModel extends ListModel{
	Vector<IndexEntry> list;
	Activity activity;
	protected int selectionsLocInList; // location in list where the user selected drugs are located
	IndexListModel indexListModel;
	private String intHeaderPrefix, selDrugsHeaderPrefix;
	public static final int BG_COLOR = 0xffe0e0e0;

	int numInteractions;

	/**
	 * True means don't check for interactions.
	 */
	boolean dontCheckInteractions = false;
	
	/**
	 * Convenience constructor.
	 * @param cat The drugs category.
	 */
	public DrugsListModel(Activity activity, DrugInteractionsCategory cat) {
		init(activity, cat);
	}
	
	/**
	 * Constructor.
	 * @param cat The drugs category.
	 * @param dontCheckInteractions True means don't check for interactions.
	 */
	public DrugsListModel (Activity activity, DrugInteractionsCategory cat, boolean dontCheckInteractions) {
		this.dontCheckInteractions = dontCheckInteractions;
		init(activity, cat);
	}
	
	private void init(Activity activity, DrugInteractionsCategory cat) {
		intHeaderPrefix = activity.getString(R.string.significance);
		selDrugsHeaderPrefix = activity.getString(R.string.selected_drugs);
		
		this.activity = activity;
		list = new Vector<IndexEntry>();
		selectionsLocInList = 0;
		indexListModel = new IndexListModel(activity, cat);
		
		checkInteractions();
	}
	
	/**
	 * This method runs the interactions based on the currently selected drugs.  It populates the list with IndexEntry
	 * items for the interactions first - these are not clickable items.  Afterwards the selected drugs are added.
	 */
	private void checkInteractions() {
		// Skipping here leaves the list untouched, so a model built with this flag keeps an empty
		// list with no headers.
		if(dontCheckInteractions == true) return;
		numInteractions = 0;
		Vector<DrugInteraction> interactions = null;
		int numIntsInDrugInteractions = 0;
		
		// get interactions with currently selected drugs and create index entries with header information:
		// if interaction level changes fill in the header information
		Vector<IndexEntry> selDrugs = getDrugs();
		if(selDrugs != null){
			// Entries that IndexEntry's equality treats as the same are checked once, but the list
			// keeps every copy.
			interactions = indexListModel.runInteractionsNoHTML(new HashSet<IndexEntry>(selDrugs));
		
			if(interactions != null) {
				numIntsInDrugInteractions = interactions.size(); 
				numInteractions = interactions.size();
			}
		}
		Log.i("ub","num interactions:" + numInteractions);
		list.removeAllElements();

		String intTextSing = activity.getString(R.string.interaction);
		String intTextPlural = activity.getString(R.string.interactions);
		String foundText = activity.getString(R.string.found);
		
		// add interactions header
		IndexEntry headerIE = new IndexEntry("");
		// For example, 1 gives "1 interaction found" and 3 gives "3 interactions found" in the
		// current string resources.
		headerIE.setName(numInteractions + " " + (numInteractions == 1 ? intTextSing : intTextPlural) + " " + foundText);
		headerIE.setIsInteractionsHeader(true);
		list.add(headerIE);
		
		// Starting at 0 means the first interaction gets a significance header unless its level is
		// 0. A new header is added each time the level differs from the previous entry, so a level
		// that is not contiguous gets more than one header.
		int lastLevel = 0;
		if(interactions != null) {
			for(int i=0; i < numIntsInDrugInteractions; ++i){
				DrugInteraction drugInt = interactions.get(i);
				if(lastLevel != drugInt.getSignif()){
					lastLevel = drugInt.getSignif();
					
					IndexEntry intEntry = new IndexEntry("");
					intEntry.setName(intHeaderPrefix);
					intEntry.setLevel(lastLevel);
					intEntry.setIsSignificanceHeader(true);
					list.add(intEntry);
				}

				IndexEntry iEntry = new IndexEntry(drugInt.getDrugAName() + " + " + drugInt.getDrugBName(), drugInt.getCode(), 0, 0, null);
				iEntry.setIsInteraction(true);
				list.add(iEntry);
			}
		}
		// add selected drugs header
		IndexEntry headerIE2 = new IndexEntry("");
		headerIE2.setName(selDrugsHeaderPrefix);
		// This header is flagged as an interactions header, not a selected-drugs header, so
		// getView draws it through the first branch.
		headerIE2.setIsInteractionsHeader(true);
		list.add(headerIE2);
		
		// selected drugs start right after headerIE2
		selectionsLocInList = list.size();
		
		if(selDrugs != null){
				list.addAll(selDrugs);
		}
		
		notifyDataSetInvalidated();
	}
	
	public int getNumInteractions() { return numInteractions; }
		
	/**
	 * Adds the given drug to the selected drugs, or removes it if it is already selected.
	 */
	public void addOrRemoveDrug(IndexEntry ie) { 
		// Matching is by toString text, and only among the selected drugs.
		for(int i=selectionsLocInList; i < list.size(); ++i){
			IndexEntry drugInList = list.get(i);
			if(drugInList.toString().compareTo(ie.toString()) == 0){
				// i is a list position, not a drug index.
				removeDrug(i); // remove it
				return;
			}
		}
		// The drug is inserted before the existing selections, and the rebuild keeps that order.
		list.add(selectionsLocInList, ie);
		checkInteractions();
	}
    
	public void addDrugs(Vector<IndexEntry> drugs) { list.addAll(drugs); checkInteractions(); }
    
	public void removeDrug(int index){
		list.remove(index);
		checkInteractions();
	}
    
	/**
	 * Items are unchecked at each drug's getIndexPosition, so that must be a position in the given
	 * ListView. Clearing everything is fine because the rebuild recreates the headers.
	 */
	public void removeAllDrugs(ListView listView){
		if(listView != null) {
			for(int i=selectionsLocInList; i < list.size(); ++i){
				IndexEntry drugInList = list.get(i);
				listView.setItemChecked(drugInList.getIndexPosition(), false);
			}
		}
		list.removeAllElements();
		checkInteractions();
	}
	
	/**
	 * Returns the number of user selected drugs.
	 */
	public int getNumDrugs(){ return list.size() - selectionsLocInList; }
    
	/**
	 * Returns the drug at the given index.
	 * @param index zero-based index, not counting the interaction entries at the top of the list
	 */
	public IndexEntry getDrug(int index) { return list.get(selectionsLocInList+index); }

	/**
	 * Returns the vector of user selected drugs.
	 */
	public Vector<IndexEntry> getDrugs(){
		// An empty list only occurs before the first rebuild or when checks are off. Otherwise at
		// least the two headers are present.
		if(list.size() == 0) return null;
		Vector<IndexEntry> selections = new Vector<IndexEntry>(list.subList(selectionsLocInList, list.size()));
		return selections;
	}
	
	public Vector<Integer> getDrugIndexVector() {
		return getDrugIndexVector(-1);
	}
	
	/**
	 * Returns the index positions of the user selected drugs.
	 * @param exceptIndex The index to omit, or -1 to omit none.
	 */
	public Vector<Integer> getDrugIndexVector(int exceptIndex){
		Vector<Integer> selections = new Vector<Integer>();
		int numDrugs = getNumDrugs();
		for(int i=0; i < numDrugs; ++i){
			if(exceptIndex != -1 && exceptIndex == i) continue;
			int indexL = getDrug(i).getIndexPosition();
			selections.add(indexL);
		}
		return selections;
	} 

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Headers are disabled. Interaction rows are not excluded here.
	 */
	@Override
	public boolean isEnabled(int pos) {
		final IndexEntry ie = list.get(pos);
		return !ie.getIsInteractionsHeader() && !ie.getIsSignificanceHeader() && !ie.getIsSelectedDrugsHeader();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View cv, ViewGroup parent) {
		View v = cv;

		v = getRelativeLayout(activity, v, R.layout.drug_list_item_rl);
		
		RelativeLayout intHeaderRL = (RelativeLayout) v.findViewById(R.id.interactions_header_rl);
		RelativeLayout sigHeaderRL = (RelativeLayout) v.findViewById(R.id.drug_list_significance_header_rl);
		RelativeLayout interactionRL = (RelativeLayout) v.findViewById(R.id.drug_list_interaction_rl);
		RelativeLayout selDrugsHeaderRL = (RelativeLayout) v.findViewById(R.id.selected_drugs_header_rl);
		RelativeLayout itemRL = (RelativeLayout) v.findViewById(R.id.drug_list_item_rl);
				
		IndexEntry ie = list.get(pos); 

		if(ie.getIsInteractionsHeader()) {
			intHeaderRL.setVisibility(View.VISIBLE);
			sigHeaderRL.setVisibility(View.GONE);
			interactionRL.setVisibility(View.GONE);
			selDrugsHeaderRL.setVisibility(View.GONE);
			itemRL.setVisibility(View.GONE);
			
			TextView textView = (TextView) intHeaderRL.findViewById(R.id.drug_list_main_header_tv);
			textView.setText(ie.getName());
		}else if(ie.getIsSignificanceHeader()){
			intHeaderRL.setVisibility(View.GONE);
			sigHeaderRL.setVisibility(View.VISIBLE);
			interactionRL.setVisibility(View.GONE);
			selDrugsHeaderRL.setVisibility(View.GONE);
			itemRL.setVisibility(View.GONE);
			
			ImageView iv = (ImageView) sigHeaderRL.findViewById(R.id.drug_list_significance_iv);
			int resId = getSignificanceImage(ie.getLevel());
			iv.setImageResource(resId);			
		}else if(pos < selectionsLocInList){
			intHeaderRL.setVisibility(View.GONE);
			sigHeaderRL.setVisibility(View.GONE);
			interactionRL.setVisibility(View.VISIBLE);
			selDrugsHeaderRL.setVisibility(View.GONE);
			itemRL.setVisibility(View.GONE);
			
			TextView tv = (TextView) interactionRL.findViewById(R.id.drug_list_interaction_tv);
			tv.setText(ie.getName());
		}else if(ie.getIsSelectedDrugsHeader()){
			intHeaderRL.setVisibility(View.GONE);
			sigHeaderRL.setVisibility(View.GONE);
			interactionRL.setVisibility(View.GONE);
			selDrugsHeaderRL.setVisibility(View.VISIBLE);
			itemRL.setVisibility(View.GONE);
		}else{
			intHeaderRL.setVisibility(View.GONE);
			sigHeaderRL.setVisibility(View.GONE);
			interactionRL.setVisibility(View.GONE);
			selDrugsHeaderRL.setVisibility(View.GONE);
			itemRL.setVisibility(View.VISIBLE);

			TextView tv = (TextView) itemRL.findViewById(R.id.drug_list_item_tv);
			tv.setText(ie.getName());
		}

		return v;
		
	}
	
	/**
	 * Levels outside 1 to 4, including 0 and negatives, use the level 5 image.
	 */
	private int getSignificanceImage(int level){
		switch(level){
		case 1:
			return R.drawable.significance1;
		case 2:
			return R.drawable.significance2;
		case 3:
			return R.drawable.significance3;
		case 4:
			return R.drawable.significance4;
		case 5: default:
			return R.drawable.significance5;
		}
	}
}
