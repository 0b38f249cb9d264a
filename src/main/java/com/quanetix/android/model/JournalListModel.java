/*
 * Adapts a journal category's journals to list rows, with a banner fixed at position 0 and journal
 * i shown at position i + 1. The constructor fills the journals vector once from the category;
 * getCount adds one row for the banner and getItem shifts back by one. The banner picks a tablet
 * or portrait-phone image by mode and orientation, and setCurSelectedJournal chooses which row
 * gets the selected background.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.record.Journal;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public class JournalListModel extends ListModel
{
	private Vector<Journal> journals = new Vector<Journal>();
	private JournalCategory category;
	private Activity activity;
	/**
	 * Holds a list position, not a journal index; -1 matches no row, so nothing is drawn as
	 * selected.
	 */
	private int curSelectedJournal = -1;
	
	
	//
	//	Constructor
	//
	public JournalListModel(Activity activity, JournalCategory category)
	{
		this.activity = activity;
		this.category = category;
		category.getJournals( activity, journals);
	}

	
	@Override
	public int getCount()
	{
		// One extra row for the banner: 3 journals give 4 rows.
		return journals.size() + 1;
	}

	
	@Override
	public Object getItem(int position)
	{
		// Position 1 maps to journal 0; callers must pass positions of 1 or more, as getView does
		// by handling position 0 itself.
		return journals.get(position-1);
	}

	
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	
	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		//
		//	create / initialize listItem RL from XML
		//
		RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.index_node_list_item_rl);
		LinearLayout tl = (LinearLayout) rl.findViewById(R.id.list_item_ll);
		LinearLayout bannerLl = (LinearLayout) rl.findViewById(R.id.banner_ll);
		
		// if position == 0 set the banner with right image by orientation 
		if (position == 0) {
			tl.setVisibility(View.GONE);
			bannerLl.setVisibility(View.VISIBLE);
			setJournalsBanner(rl);
		} else {
			Journal journal = (Journal) getItem(position);
			
			// Both visibilities and the background are set on every bind because a recycled view
			// may come from the banner row or from the selected row.
			tl.setVisibility(View.VISIBLE);
			bannerLl.setVisibility(View.GONE);
			//
			//	set background based on whether this item is selected
			//
			tl.setBackgroundResource( curSelectedJournal == position ? R.drawable.list_selector_selected_grad : R.drawable.list_selector_normal_grad );
			
			//
			//	set index entry text
			//
			TextView nameTv = (TextView) tl.findViewById(R.id.index_list_item_tv);
			String nameStr = journal.getTitle( activity );
			nameTv.setText( nameStr );
			
			//
			// set image for the index node
			//
			ImageView iv = (ImageView) tl.findViewById(R.id.index_list_item_iv);
			iv.setImageResource( R.drawable.index_file );
		}
		
		return rl;
	}
	
	private void setJournalsBanner(ViewGroup parent) {
		FrameLayout phoneFl = (FrameLayout) parent.findViewById(R.id.banner_phone_port_fl);
		FrameLayout tabFl = (FrameLayout) parent.findViewById(R.id.banner_tab_fl);
		ImageView view = null;
		
		// Tablet mode shows the tablet frame; a landscape phone hides both frames, so view stays
		// null and no image is set; a portrait phone shows the phone frame.
		if (UBActivity.getTabMode()) {
			if (phoneFl != null) {
				phoneFl.setVisibility(View.GONE);
			}
			
			if (tabFl != null) {
				tabFl.setVisibility(View.VISIBLE);
			}
			view = (ImageView) tabFl.findViewById(R.id.tab_iv);
		} else if (UBActivity.isLandscape(activity)) {
			if (tabFl != null) {
				tabFl.setVisibility(View.GONE);
			}
			
			if (phoneFl != null) {
				phoneFl.setVisibility(View.GONE);
			}
		} else {
			if (tabFl != null) {
				tabFl.setVisibility(View.GONE);
			}
			
			if (phoneFl != null) {
				phoneFl.setVisibility(View.VISIBLE);
			}
			view = (ImageView) phoneFl.findViewById(R.id.phone_port_iv);
		}
		
		if (view != null) {
			// Only the "banner1242" property is read; when it is absent the ImageView keeps
			// whatever drawable it already had.
			byte[] bytes = category.getPropertyBytes(activity, "banner1242");
			if (bytes != null) {
				view.setImageDrawable(new BitmapDrawable(activity.getResources(), new ByteArrayInputStream(bytes)));
			}
		}
	}
	
	public void setCurSelectedJournal( int position )
	{
		// Expects a list position, so journal index i is passed as i + 1 to match the position
		// compared in getView.
		curSelectedJournal = position;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false; // first is banner - so it is not enabled
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Position 0 is the banner, so it cannot be clicked.
		return position > 0 ? true : false;
	}
}
