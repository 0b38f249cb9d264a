/*
 * Feeds a two-tab pager: significance at position 0 and drug name at position 1, titled from
 * string resources. The adapter creates one fragment of each kind up front and hands them out in
 * getItem. Because the FragmentManager may return a fragment it already holds instead,
 * instantiateItem swaps the stored references for the fragments actually shown. refreshAll,
 * refreshWithSingle and scrollToTop then forward to both stored fragments, so both must have their
 * views created before these calls.
 */
package com.quanetix.android.dif;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentPagerAdapter;

import com.quanetix.android.R;

import java.util.ArrayList;

public class InteractionsFragmentPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Its size sets the page count, so adding a title adds a page.
	 */
	private ArrayList<String> tabTitles = new ArrayList<String>();
	private final int INTERACTION_SIGNIFICANCE = 0;
	private final int INTERACTION_DRUG_NAME = 1;
	private InteractionSignificanceFragment interactionSignificanceFragment;
	private InteractionNameFragment interactionNameFragment;
	
	public InteractionsFragmentPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		interactionSignificanceFragment = new InteractionSignificanceFragment();
		interactionNameFragment = new InteractionNameFragment();
		tabTitles.add(context.getString(R.string.dif_interactions_significance));
		tabTitles.add(context.getString(R.string.dif_interactions_drug_name));
	}

	@Override
	public int getCount() {
		return tabTitles.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		SpannableStringBuilder sb = new SpannableStringBuilder(tabTitles.get(position));
		return sb;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment;
		switch (position) {
			case INTERACTION_SIGNIFICANCE:
				fragment = interactionSignificanceFragment;
				break;
				
			case INTERACTION_DRUG_NAME:
				fragment = interactionNameFragment;
				break;
				
			// Any position other than 0 or 1 falls back to the significance fragment.
			default:
				fragment = interactionSignificanceFragment;
				break;
		}
		return fragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object item = super.instantiateItem(container, position);
		// The instanceof checks keep a stored reference unchanged if the returned item is of
		// another type.
		if (position == INTERACTION_SIGNIFICANCE && item instanceof InteractionSignificanceFragment) {
			interactionSignificanceFragment = (InteractionSignificanceFragment) item;
		} else if (position == INTERACTION_DRUG_NAME && item instanceof InteractionNameFragment) {
			interactionNameFragment = (InteractionNameFragment) item;
		}
		return item;
	}

	public void refreshAll() {
		interactionSignificanceFragment.refresh();
		interactionNameFragment.refresh();
	}

	public void refreshWithSingle(Drug drug, Handler handler, Handler sortingDoneHandler) {
		// Both fragments get the same sortingDoneHandler, so one call sends it two messages, one
		// from each fragment once its list is loaded.
		interactionSignificanceFragment.refreshWithSingle(drug, handler, sortingDoneHandler);
		interactionNameFragment.refreshWithSingle(drug, handler, sortingDoneHandler);
	}
	
	public void scrollToTop() {
		interactionSignificanceFragment.scrollToTop();
		interactionNameFragment.scrollToTop();
	}
}
