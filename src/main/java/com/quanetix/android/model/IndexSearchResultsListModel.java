/*
 * Adapts index search results to list rows: setResults replaces the held entries and the search
 * text, and getCount, getItem and getView then read from that list. Each row shows a back arrow
 * when the entry's id is -1; otherwise it shows an icon, plus a forward arrow for subindex
 * entries. The icon is the entry's own bundle image when one exists and loads, else the category
 * icon from the shared cache. The first case-insensitive match of the search text in the entry
 * name is drawn on a yellow background.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.resource.ResourceBundle;

import java.util.ArrayList;

public class IndexSearchResultsListModel extends ListModel
{
	private Activity activity;
	private CategoriesDB catsDB;
	private ArrayList<IndexEntry> results = new ArrayList<IndexEntry>();
	private String searchText = null;
	
	//
	//	Constructor
	//
	public IndexSearchResultsListModel(Activity activity)
	{
		this.activity = activity;
		catsDB = CategoriesDB.getCategoriesDB(activity);
	}
	
	@Override
	public int getCount()
	{
		return results.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Only the upper bound is checked; a position at or past the result count logs an error
		// and returns null rather than throwing.
		if (position >= results.size())
		{
			Log.e("ub", "SearchResultsListModel.getItem out of bounds, results.size: " + results.size() + " position: " + position);
			return null;
		}
		
		return results.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		//
		//	get the index entry for this row
		//
	    IndexEntry ie = (IndexEntry) getItem(position);
			
	    //
		//	create / initialize listItem RL from XML
		//
	    RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.search_result_list_item_rl);
		ImageView iv = (ImageView) rl.findViewById(R.id.record_list_item_iv_arrow);
		ImageView backIv = (ImageView) rl.findViewById(R.id.record_list_item_iv_back_arrow);

		
	    //
		//	set the icons
		//
	    ImageView iv0 = (ImageView) rl.findViewById(R.id.record_list_item_iv);

		
		// An id of -1 marks a back row, which shows only the back arrow with no icon or forward
		// arrow.
		if( ie.getId() == -1 )
		{
			backIv.setVisibility( View.VISIBLE );
			iv.setVisibility( View.GONE );
			iv0.setVisibility( View.GONE );
		}
		else
		{
			if( ie.isSubindex() )
			{
				backIv.setVisibility( View.GONE );
				iv.setVisibility( View.VISIBLE );
				iv0.setVisibility( View.VISIBLE );
			}
			else
			{
				backIv.setVisibility( View.GONE );
				iv.setVisibility( View.GONE );
				iv0.setVisibility( View.VISIBLE );
			}
		}
		
		
		//
		//  populate the text view
		//
		TextView nameTv = (TextView) rl.findViewById(R.id.title_tv);
		TextView parentNameTv = (TextView) rl.findViewById(R.id.parent_name_tv);
		
		// See if there is an image *for this particular search entry*; if
		// not, just use the category's menu icon.
		//
		boolean usedAbbrevImage = false;
		ContentImage catImage = null;
		
		// Bundle 0 is used; if createImage returns null or setImageView reports failure,
		// usedAbbrevImage stays false and the category icon below fills iv0 instead.
		if (ie.hasImageName())
		{
			ResourceBundle resBundle;
			int bundleRefId = 0;
			resBundle = ResourceBundle.getResourceBundle(activity, bundleRefId);
			catImage = resBundle.createImage(activity, "cat", "" + ie.getCatCode(), ie.getImageName(), null);
			
			if( catImage != null )
			{
				usedAbbrevImage = catImage.setImageView( iv0 );
			}
		}
		
		if( !usedAbbrevImage )
		{
			CatImageCache.getCatImageCache().getCatIcon(activity, catsDB.getCategory( activity, ie.getCatCode() ), iv0, false);
		}
		
		String nameString = ie.getName();
		
		
		int index;
		// Both strings are lowercased, so matching ignores case, and only the first occurrence is
		// marked; e.g. name "Aspirin" with search "PIR" gives index 2, so the span covers 2 to 5,
		// the letters "pir".
		if( searchText != null  && (index = nameString.toLowerCase().indexOf( searchText.toLowerCase() ) ) >= 0 )
		{
			Spannable highlighted = Spannable.Factory.getInstance().newSpannable( nameString );
	        highlighted.setSpan (new BackgroundColorSpan(Color.YELLOW), index, index + searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			nameTv.setText( highlighted, TextView.BufferType.SPANNABLE );
		}
		else
			nameTv.setText( nameString );
		
		Log.i( "jjj", "position: " + position + ", " + nameString );
		
		String parentName = ie.getParentName();
		// The parent name is hidden when null, so a recycled row never keeps the previous row's
		// parent text.
		if (parentName != null)
		{
			parentNameTv.setVisibility(View.VISIBLE);
			parentNameTv.setText(parentName);
		}
		else
		{
			parentNameTv.setVisibility(View.GONE);
		}

		return rl;
	}
	
	/**
	 * The entries are copied into this adapter's own list, so later changes to the caller's list
	 * do not change the rows.
	 */
	public void setResults( ArrayList<IndexEntry> newResults, String search )
	{
		results.clear();
		results.addAll( newResults );
		
		// An empty search string is stored as null, so no highlight is tried; a null search stays
		// null.
		if( search != null && search.length() == 0 )
			searchText = null;
		else
			searchText = search;
	}
}
