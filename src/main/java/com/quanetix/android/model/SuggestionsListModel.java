/*
 * Backs a list view of suggested search words: setResults copies a list of SuggestedWord into an
 * internal list, and getView draws each word in a row obtained through the inherited
 * getRelativeLayout. Clickable words get a search icon and a button that, once setEditText has
 * supplied a field, copies the word into that field and moves the cursor to its end. Non-clickable
 * words show a padding view instead of both icons.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.search.SuggestedWord;

import java.util.ArrayList;

/**
 * Holds a list of suggested words
 * for purposes of adding it in a custom view to a list view
 *
 */
public class SuggestionsListModel extends ListModel
{
    private Activity activity;
    private EditText editText;
    /**
     * Internal list refilled by setResults; it is never the caller's list object itself.
     */
    private ArrayList<SuggestedWord> results = new ArrayList<>();
    private String searchText = null;

    public SuggestionsListModel(Activity activity)
    {
        super();
        this.activity = activity;
        this.editText = null;
    }

    public int getCount()
    {
        return this.results.size();
    }

    public Object getItem(int index)
    {
        // An index at or past the end is logged and answered with null instead of an exception.
        if(index >= results.size())
        {
            Log.e("ub", "SearchResultsListModel.getItem out of bounds, results.size: " + results.size() + " position: " + index);
            return null;
        }
        return results.get(index);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        final SuggestedWord sw = (SuggestedWord) getItem(position);

        RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.suggestion_result_list_item_rl);

        ImageView imgSearch = (ImageView)rl.findViewById(R.id.record_list_item_iv_search);
        View paddingView = (View)rl.findViewById(R.id.padding_v);


        ImageView populateSearch = (ImageView)rl.findViewById(R.id.record_list_populate_search);

        // Every visibility is set in both branches because rows are recycled, and a row that was
        // clickable before would otherwise keep its icons.
        if(sw.isClickable())
        {
            imgSearch.setVisibility(View.VISIBLE);
            paddingView.setVisibility(View.GONE);

            populateSearch.setVisibility(View.VISIBLE);
            populateSearch.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) 
                {
                    // The field is read at tap time, not when the row is drawn, so setEditText may
                    // be called after the list is shown; with no field set the tap does nothing.
                    if(editText != null)
                    {
                        editText.setText(sw.getWord());
                        // Selecting at the text length puts the cursor right after the inserted
                        // word.
                        editText.setSelection(editText.getText().length());
                    }
                }
            });
        }
        else
        {
            imgSearch.setVisibility(View.GONE);
            paddingView.setVisibility(View.VISIBLE);

            populateSearch.setVisibility(View.GONE);
        }
        TextView suggestTV = (TextView)rl.findViewById(R.id.suggest_tv);
        suggestTV.setText(sw.getWord());

        return rl;
    }

    public void setEditText(EditText editText)
    {
        this.editText = editText;
    }

    public void setResults(ArrayList<SuggestedWord> swList)
    {
        // Clearing first makes the new list replace the old one rather than extend it; no change
        // notification is sent from here.
        results.clear();
        results.addAll(swList);
        // An empty searchText becomes null; any other value, null included, is kept.
        searchText = searchText != null && searchText.length() == 0 ? null : searchText;

    }

}
