/*
 * A FrameLayout that lists the journals of a category through JournalListModel. Tapping a journal
 * sends a message to journalItemHandler that carries the title in obj and the journal id in arg1.
 * It also looks up the category's "UAL" resource record; when one exists, it builds a URL from it
 * by putting the customer key into the "%id%" placeholder. It then wraps that URL in a click
 * listener that checks for a connection and starts WebActivity with the category and URL as
 * extras. The static updateJournalsFromWeb finishes the calling activity with result code 1 and a
 * sync_start extra, leaving the sync itself to whoever handles that result.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.model.JournalListModel;
import com.quanetix.android.record.Journal;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

public class JournalsView extends FrameLayout {
	
	public JournalsView(final Activity activity, final JournalCategory category, final Handler journalItemHandler,
			View.OnClickListener clearListener) 
	{
		super(activity);
		
		LinearLayout indexNodeLayout = (LinearLayout) activity
	    .getLayoutInflater().inflate(R.layout.index_node_layout, null);
	
		ListView indexNodeListView = (ListView)indexNodeLayout.findViewById(R.id.index_node_lv);
		
		final JournalListModel jlm = new JournalListModel(activity, category);
		
        indexNodeListView.setAdapter(jlm);
        indexNodeListView.
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
      	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      	    	Journal j = (Journal) jlm.getItem(position);
      	    	
	        	Message m = new Message();
	        	m.obj = j.getTitle(activity);
	        	// arg1 carries the numeric journal id, so the receiver gets both the display title
	        	// and the id in one message.
	        	m.arg1 = j.id;
	            journalItemHandler.sendMessage(m);
  	    	}
	    });		
        
        ResourceRec r = ResourceDB.getResourceDB(activity).getResourceByExtra(activity, category.getName(), "UAL");
        // When the lookup finds no record, no URL or listener is built.
        if(r != null)
        {
        	String s = r.getBlobAsString();
        	// Every "%id%" in the stored text is replaced with the customer key from the loaded
        	// properties.
        	final String ualUrl = s.replace("%id%", PropsLoader.getProperties(activity).getCustomerKey());
        	// opens the UAL page; this listener is not attached to any view
        	new OnClickListener() {

        		@Override
        		public void onClick(View arg0) {
        			// -1: no connection
        			if(UBActivity.getConnectionType(activity) == -1)
        			{
        				UBActivity.getNoConnectionDialog(activity).show();
        				return;
        			}
        			
        	        Intent intent = new Intent();
        	        // The category is passed along with the URL, and startActivityForResult uses
        	        // request code 0.
        	        intent.putExtra(UBActivity.IntentExtraField.category.name(), category);
        	        intent.putExtra(UBActivity.IntentExtraField.url.name(), ualUrl);
        	        intent.setClass(activity, WebActivity.class);
        	        activity.startActivityForResult(intent, 0);
        	      }};
        }
		
		addView(indexNodeLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
		                ViewGroup.LayoutParams.FILL_PARENT));
		
		updateCatIconAndTitle(activity);
	}
	
	public static void updateJournalsFromWeb(Activity activity)
	{
		// With no connection (-1), the method does nothing and the activity stays open.
		if(UBActivity.getConnectionType(activity) != -1)
		{
	  	      Intent i = new Intent();
	  	      // The extra's value is the same as its key, so the receiver only needs to check that
	  	      // the key is present.
	  	      i.putExtra(UBActivity.IntentExtraField.sync_start.name(),
	  	    		  UBActivity.IntentExtraField.sync_start.name());
	  	      activity.setResult(1,i);
	  	      activity.finish();
		}
	}
	
	public void updateCatIconAndTitle(Activity activity)
	{
	}
}
