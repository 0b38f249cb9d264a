/*
 * Supplies the pages and tab titles for a pager of saved-item screens: favorites, notes and
 * recents. The constructor decides which tabs exist and in which order. Every later call maps a
 * position back to its tab kind by comparing the stored title with the string resources. Fragments
 * made by getItem are remembered, so refresh can re-initialize those that exist.
 */
package com.quanetix.android.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.savables.FavoritesFragment;
import com.quanetix.android.savables.NotesFragment;
import com.quanetix.android.savables.RecentsFragment;

import java.util.ArrayList;

public class SavablesFragmentPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Titles in display order. Favorites appears only in tab mode, notes only when the notes
	 * resource exists, and recents always, so there are one to three tabs.
	 */
	private ArrayList<String> tabTitles = new ArrayList<String>();
	
	/**
	 * Set when getItem creates the page and null until then; refresh skips any that are still
	 * null.
	 */
	private FavoritesFragment favoritesFragment = null;
	private NotesFragment notesFragment = null;
	private RecentsFragment recentsFragment = null;
	
	private UBActivity activity;
	
	public SavablesFragmentPagerAdapter(FragmentManager fm, UBActivity activity) {
		super(fm);
		
		if (UBActivity.getTabMode()) {
			tabTitles.add(activity.getString(R.string.favorites));
		}
		
		if (UBActivity.hasNotesResource(activity)) {
			tabTitles.add(activity.getString(R.string.notes_category_title));
		}
		
		tabTitles.add(activity.getString(R.string.recent)); 
		
		this.activity = activity;
	}
	
    @Override
    public int getCount() {
		return tabTitles.size();
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
    	// The icon span set below covers the first of the two spaces; the second space keeps the
    	// icon apart from the title.
    	SpannableStringBuilder ssb = new SpannableStringBuilder("  " + tabTitles.get(position)); // first space is replaced by the icon
        
    	Drawable headerIcon = getHeaderIcon(position);
        // The cast requires each header icon to be a bitmap drawable. The dimension values are
        // truncated to whole pixels for scaling.
        Bitmap bitmap = ((BitmapDrawable)headerIcon).getBitmap();
        // now resize to proper size
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) activity.getResources().getDimension(R.dimen.savable_icon_width), (int) activity.getResources().getDimension(R.dimen.savable_icon_height), false);
        ImageSpan imageSpan = new ImageSpan(bitmap, ImageSpan.ALIGN_BASELINE);
        // The span covers only index 0, the first space.
        ssb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	
		return ssb;
    }
    
    @Override
    public Fragment getItem(int position) {
    	// Each call creates a new fragment and replaces the remembered one for that kind.
    	switch (getTabKind(position)) {
    	case 0:
    		return (favoritesFragment = new FavoritesFragment());
    	case 1:    		
			return (notesFragment = new NotesFragment());
    	case 2:    		
			return (recentsFragment = new RecentsFragment());
    	}
    	
    	return new FavoritesFragment();
    }
    
    /**
     * Kinds are 0 favorites, 1 notes and 2 recents. Any title matching neither the favorites nor
     * the notes string counts as recents, so the three titles must be distinct strings.
     */
    private int getTabKind(int position) {
    	String title = tabTitles.get(position);
    	if (title.equals(activity.getString(R.string.favorites))) {
    		return 0;
    	}
    	if (title.equals(activity.getString(R.string.notes_category_title))) {
    		return 1;
    	}
    	return 2;
    }
    
    private Drawable getHeaderIcon(int position) {
    	switch (getTabKind(position)) {
    	case 0:
    		return activity.getResources().getDrawable(R.drawable.btn_favorite_normal_on);
    	case 1:		
			return activity.getResources().getDrawable(R.drawable.btn_notes_normal);
    	case 2:
    		return activity.getResources().getDrawable(R.drawable.btn_recents_normal);
    	}
    	
    	return activity.getResources().getDrawable(R.drawable.btn_favorite_normal_on);
    }
    
	public void refresh() {		
		// The Handler binds to the calling thread's looper, so this must be called from a thread
		// with a looper. The callback runs on that thread for each message delivered to the
		// handler.
		UBActivity.initForu(new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (favoritesFragment != null) {
					favoritesFragment.initialize(null, true);
				}
				
				if (notesFragment != null) {
					notesFragment.initialize(null, true);
				}
				
				
				if (recentsFragment != null) {
					// Recents is re-initialized with false as the second argument, unlike the
					// other two.
					recentsFragment.initialize(null, false);
				}
				
				// Returning false lets the Handler also run its own handleMessage after this
				// callback.
				return false;
			}			
		}),this.activity);
	}
	
}
