/*
 * Runs a two-page pager: page 0 lists all drugs and page 1 lists the selected drugs. Both tab
 * titles are read from string resources once, in the constructor. The page 1 title is rebuilt on
 * every call so it shows the current count from DIFSelectedDB. instantiateItem replaces the stored
 * fragments with the ones the pager actually returns, so the refresh and clear methods reach the
 * fragments on screen rather than the instances created when the fields were set up.
 */
package com.quanetix.android.dif;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentPagerAdapter;

import com.quanetix.android.R;

import java.util.ArrayList;

public class DIFFragmentPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The size of this list fixes the page count at two, and its order must match positions 0
		 * and 1 in getItem and getPageTitle.
		 */
		private ArrayList<String> tabTitles = new ArrayList<String>();
		private AllDrugsFragment allDrugsFragment = new AllDrugsFragment();
		private SelectedDrugsFragment selectedDrugsFragment = new SelectedDrugsFragment();
		private Context context = null;

		public DIFFragmentPagerAdapter(FragmentManager fm, Context c) {
			super(fm);
			tabTitles.add(c.getString(R.string.dif_all_drugs));
			tabTitles.add(c.getString(R.string.dif_selected_drugs));
			context = c;
		}
		
		@Override
		public int getCount() {
			return tabTitles.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			SpannableStringBuilder ssb = null;
			if (position == 1) {
				// the selected drugs tab shows the number of selected drugs
				DIFSelectedDB sdb = DIFSelectedDB.getInstance(context);
				int num = sdb.size();
				// With zero selected drugs the title is left bare; with 3 selected it becomes the
				// title plus " 3".
				String numStr = num > 0 ? " "+num: "";
				ssb = new SpannableStringBuilder(tabTitles.get(position) + numStr);
			}
			else {
				ssb = new SpannableStringBuilder("  "+tabTitles.get(position));
			}
			return ssb;
		}
		
		@Override 
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
				case 0:
					fragment = allDrugsFragment;
					break;
				case 1:
					fragment = selectedDrugsFragment;
					break;
				// Any position other than 0 or 1 falls back to the all-drugs fragment, so this
				// never returns null.
				default:
					fragment = allDrugsFragment;
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass can return a fragment that the FragmentManager already holds instead
			// of calling getItem. The fields are repointed to that fragment so later refresh calls
			// reach the attached instance.
			Object item = super.instantiateItem(container, position);
			if (position == 0 && item instanceof AllDrugsFragment) {
				allDrugsFragment = (AllDrugsFragment) item;
			} else if (position == 1 && item instanceof SelectedDrugsFragment) {
				selectedDrugsFragment = (SelectedDrugsFragment) item;
			}
			return item;
		}
		public void refreshSelected( ) {
			selectedDrugsFragment.refresh();
		}
		public void refreshAll( ) {
			allDrugsFragment.refresh();
		}
		public void clearAndResetFindDrugsList() {
			allDrugsFragment.clearAndResetFindDrugsList();
		}
	}
