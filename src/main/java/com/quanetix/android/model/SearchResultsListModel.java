/*
 * Backs a list of search results, each row showing a category icon, a title and a snippet.
 * setResults replaces the displayed results and stores the search text. getView highlights the
 * first case-insensitive occurrence of that text in each snippet with a yellow background.
 * Category icons are looked up through the CategoriesDB obtained once in the constructor.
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
import com.quanetix.android.search.SearchResult;

import java.util.ArrayList;

public class SearchResultsListModel extends ListModel
{
    /**
     * Owned by this model; setResults copies the caller's elements into it rather than keeping the
     * caller's list.
     */
    private ArrayList<SearchResult> results = new ArrayList<SearchResult>();
    private String searchText = null;
    private Activity activity;
    private CategoriesDB catsDB;

    public SearchResultsListModel(Activity activity)
    {
       this.activity = activity;
       this.catsDB = CategoriesDB.getCategoriesDB(activity);
       
    }

    @Override
    public int getCount()
    {
        return results.size();
    }

    @Override
    public Object getItem(int position)
    {    	    	    		    	
    	// Positions past the end are logged and yield null instead of throwing.
    	if (position >= results.size()) {
    		Log.e("ub","SearchResultsListModel.getItem out of bounds, results.size: "+results.size()+" position: "+position);
    		return null;
    	} else {
    		return results.get(position);
    	}
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SearchResult thisRec = (SearchResult)getItem(position);

        RelativeLayout rl = getRelativeLayout(activity, convertView,
                R.layout.search_result_list_item_rl);

        ImageView recordListItemArrow = (ImageView)rl.findViewById(R.id.record_list_item_iv_arrow);
        ImageView backRecordListItemArrow = (ImageView)rl.findViewById(R.id.record_list_item_iv_back_arrow);
        ImageView iv = (ImageView)rl.findViewById(R.id.record_list_item_iv);
        // Set on every call, so a recycled row always ends up with both arrows hidden and the icon
        // shown.
        recordListItemArrow.setVisibility(View.GONE);
        backRecordListItemArrow.setVisibility(View.GONE);
        iv.setVisibility(View.VISIBLE);

        TextView tv = (TextView)rl.findViewById(R.id.title_tv);
        TextView snippetTv = (TextView)rl.findViewById(R.id.parent_name_tv);
        CatImageCache cic = CatImageCache.getCatImageCache();
        cic.getCatIcon(activity, catsDB.getCategory(activity, thisRec.getCatCode()), iv, false);
       
        String title = null; 
        String snippet = null;
        title = thisRec.getTitle();
        snippet = thisRec.getSnippet();              
        tv.setText(title);
        snippetTv.setVisibility(View.VISIBLE);
        
        if (snippet != null && searchText != null) {
        	// The match is found on lowercased copies. For snippet "Acute asthma care" and search
        	// text "Asthma", index is 6 and the span covers characters 6 up to 12, the word
        	// asthma.
        	int index = snippet.toLowerCase().indexOf(searchText.toLowerCase());
        	if (index >= 0)  {
        		Spannable spannable = Spannable.Factory.getInstance().newSpannable(snippet);        	
        		BackgroundColorSpan bcs = new BackgroundColorSpan (Color.YELLOW);
        		spannable.setSpan(bcs, index, index+searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        		snippetTv.setText (spannable, TextView.BufferType.SPANNABLE);
        		// Returns here so the plain setText below does not replace the highlighted text.
        		return rl;
        	}
        }
        
        // Reached when there is no snippet, no search text or no match. A null snippet leaves the
        // view empty.
        snippetTv.setText(snippet);
        return rl;
    }    

    public void setResults(ArrayList<SearchResult> results, String searchText) {
        this.results.clear();
        this.results.addAll(results);
        // An empty search text is treated as none, so no highlighting is attempted; otherwise
        // indexOf("") would match at 0.
        if (searchText != null && searchText.length() == 0) {
        	searchText = null;
        }
        this.searchText = searchText;
    } 
    @Override
	public long getItemId(int position) {
    	return position;
    }  
}
