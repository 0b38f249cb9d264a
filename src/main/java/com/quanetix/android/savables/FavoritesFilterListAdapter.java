/*
 * Backs a plain list of favorites filter choices. The list starts with an all-favorites entry,
 * adds citation and search entries when MedlineCategory reports itself enabled, and ends with the
 * tag names. refresh rebuilds that list and records tagsStartAt, the index of the first tag.
 * getView uses tagsStartAt to prefix tags with '#', and sendFilterMessage uses it to turn a
 * selected position into a Handler message.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;

import java.util.ArrayList;

public class FavoritesFilterListAdapter 
extends BaseAdapter
{
	/**
	 * Index in favsFilters of the first tag: 3 when the citation and search entries are present,
	 * otherwise 1.
	 */
	private int tagsStartAt;
	private ArrayList<String> favsFilters;
	private LayoutInflater li;
	
	public FavoritesFilterListAdapter(UBActivity uba, ArrayList<String> tagsList) {
		li = (LayoutInflater) uba.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		refresh(uba, tagsList);
	}
	
	
	public void refresh(Activity a, ArrayList<String> tagsList) 
	{
		// A fresh list is built on every call, so entries from an earlier refresh never
		// accumulate.
		favsFilters = new ArrayList<String>();
		
		// Always add/continue to use the 'All Favorites' option
		favsFilters.add(getDisplayableName(a, null, null));
		
		MedlineCategory medCat = new MedlineCategory(a);
		if (medCat.getMedlineEnabled()) {
			// Insert two new filter types
			favsFilters.add(getDisplayableName(a, FilterType.citations_only, null));
			favsFilters.add(getDisplayableName(a, FilterType.searches_only, null));
			
			// Tags will start at index = 3
			tagsStartAt = 3;
		}else {
			// Tags will start at index = 1
			tagsStartAt = 1;
		}
		
		// Lastly, add all tags to the list...
		for (String tag : tagsList) favsFilters.add(tag);
		
		// Tells the attached list to redraw from the rebuilt entries.
		notifyDataSetChanged();
	}


	public int getCount() {
		return favsFilters.size();
	}

	public Object getItem(int position) {
		return favsFilters.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View v, ViewGroup p) {
		String item = (String) getItem(position);
		
		TextView tv = (TextView) v;
		// A recycled view is reused as-is, and only its text is reset.
		if(tv == null) {
			tv = (TextView) li.inflate(android.R.layout.simple_list_item_1, null);
		}

		// Positions from tagsStartAt onward are tags and get a '#' prefix; e.g. with tagsStartAt
		// 1, tag 'cardio' at position 1 shows as '#cardio'.
		String displayTag = (position >= tagsStartAt ? "#" : "");
		tv.setText(displayTag + item);
		return tv;
	}

	
	
	public enum FilterType {
		citations_only,
		searches_only
	}
	
	/**
	 * Translates a list position into a Handler message: arg1 -1 with obj null means all
	 * favorites, arg1 set to a FilterType ordinal means citations or searches, and obj set to the
	 * tag text means a tag filter.
	 */
	public void sendFilterMessage(Handler h, int position) 
	{
		String selection = (String) (getItem(position));
		
		if(selection != null) 
		{
			Message msg = new Message();
			msg.arg1 = -1;
			msg.obj = null;
			
			// With tagsStartAt 3, position 2 sends arg1 = 1 (searches_only), position 0 keeps the
			// defaults, and position 5 sends obj = the tag at index 5.
			if (tagsStartAt == 3) 
			{
				// Citations&Searches are available
				if (position > 2) {
					// An actual Tag
					msg.obj = selection;
					
				}else {
					// Citations, Searches, and All entries
					switch (position) {
						case 1:
							msg.arg1 = FilterType.citations_only.ordinal();
							break;
					
						case 2:
							msg.arg1 = FilterType.searches_only.ordinal();
							break;
					}
				}
			}
			else if (tagsStartAt == 1) 
			{
				// Only "All" is available for non-tags
				if (position > 0) {
					// An actual Tag
					msg.obj = selection;	
				}
			}
			
			h.sendMessage(msg);
		}
	}
	
	
	public static String getDisplayableName(Context context, FilterType filterType, String tagValue)
	{
		// A non-null tag wins and has every ' - ' removed, e.g. 'Lab - Notes' becomes 'LabNotes';
		// otherwise filterType picks a fixed label, and with both null the all-favorites string
		// resource is returned.
		if (tagValue != null) return tagValue.replaceAll(" - ", "");
		
		if (filterType != null) {
			switch (filterType) {
				case citations_only: return "All Citations";
				case searches_only: return "All Searches";
				default: break;
			}
		}
		return context.getString(R.string.all_favorites);
	}
}
