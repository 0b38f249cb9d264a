/*
 * Wraps one ListView, inflated from a layout with fast scrolling and a light grey background.
 * displayTOC fills it with the article adapter that the given Journal builds from the inflater and
 * the item handler.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.quanetix.android.R;
import com.quanetix.android.record.Journal;

public class JournalTOCView {
	private ListView lv;
	
	public JournalTOCView(Activity activity)
	{
		lv = (ListView) activity.getLayoutInflater ().inflate(R.layout.lv, null);
		lv.setFastScrollEnabled(true);
		lv.setBackgroundColor(Color.rgb(237, 237, 237));
	}
	
	public ListView getListView()
	{
		return lv;
	}
	
	public void displayTOC(LayoutInflater li, Handler articleItemHandler, Journal j)
	{
        // Each call replaces the adapter, so the list always shows the most recently passed
        // journal.
        lv.setAdapter(j.getArticleAdapter(li, articleItemHandler));
	}
}
