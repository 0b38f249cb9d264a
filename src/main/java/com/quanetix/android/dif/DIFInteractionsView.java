/*
 * Builds the interactions panel: a progress overlay, a tabbed ViewPager of interaction lists, and
 * two banners, one for the interaction count and one for effect and duplicate counts. Banner data
 * arrives from DIFDB as Handler messages that carry the counts in a Bundle. Each handler looks up
 * the banner views again, then sets their text, their visibility and a click listener that
 * switches to the effects/duplicates view. In tab mode that switch goes through the
 * DIFResultsTablet flipper; otherwise it goes through DIFView plus an action bar update.
 * interactionsTV is assigned only inside the banner updates, so tabletBannerClear and
 * refreshInteractionBanner rely on one of those having run first.
 */
package com.quanetix.android.dif;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quanetix.android.R;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.DrugInteractionsCategory;

public class DIFInteractionsView extends LinearLayout{
	private DIFActivity activity = null;
	private LinearLayout interactionsView;
	private RelativeLayout progressBarHolder;
	private FrameLayout interactionsBannerLL;
	private FrameLayout effectsBannerLL;

	private TextView interactionsTV;
	private DIFView df;
	private DIFResultsTablet drt;
	public InteractionsFragmentPagerAdapter intFragmentPagerAdapter;
	
	/**
	 * Passed to the adapter during a single-drug refresh, and msg.what carries the interaction
	 * count: 1 produces the singular string, and 5 produces "5 " followed by the plural string.
	 */
	Handler refreshInteractionBanner = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == -1) //special code, ignore
				return true;

			if (msg.what == 1)
				interactionsTV.setText(msg.what + " "+activity.getString(R.string.dif_interaction_found));
			else
				interactionsTV.setText(msg.what + " "+activity.getString(R.string.dif_interactions_found));
			return true;
		}
	});
	
	public DIFInteractionsView(final DIFActivity dif, DIFView df, DIFResultsTablet drt) {
		super(dif);
		activity = dif;
		this.df = df;
		this.drt = drt;
		// Inflated without a parent and attached to this layout at the end of the constructor,
		// filling it with MATCH_PARENT on both axes.
		interactionsView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.dif_interactions_ll, null);
		progressBarHolder = (RelativeLayout)interactionsView.findViewById(R.id.progressBarHolder);

		intFragmentPagerAdapter = new InteractionsFragmentPagerAdapter(dif.getFragmentManager(), activity);
		ViewPager viewPager = (ViewPager) interactionsView.findViewById(R.id.viewpager2);
        viewPager.setAdapter(intFragmentPagerAdapter);
		
		TabLayout tabLayout = (TabLayout) interactionsView.findViewById(R.id.sliding_tabs2);
		tabLayout.setupWithViewPager(viewPager);
		// Every page change scrolls the adapter's lists back to the top.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) { }
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageSelected(int position) {
				intFragmentPagerAdapter.scrollToTop();
			}
		});
		
		// Only tab mode requests banner data during construction; in other modes the banners are
		// filled later by the refresh and update methods.
		if (DIFActivity.getTabMode()) 
			updateBanner();
		
		addView(interactionsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	
	}
	
	/**
	 * Fetches the interaction, effect and duplicate counts from DIFDB and fills both banners
	 * inside the callback. Unlike the public overload, its click listener logs no analytics event.
	 */
	private void updateBanner() {
		final DIFActivity difActivity = activity;
		DIFDB.getBannerData(new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				Bundle b = msg.getData();
				// Bundle.getInt returns 0 for a missing key, so an absent count reads as zero and
				// can leave the effects banner hidden.
				Integer interactionsSize = b.getInt(DIFDrugsView.DrugKeys.INTERACTIONS_SIZE.name());
				Integer effectsSize = b.getInt(DIFDrugsView.DrugKeys.EFFECTS_SIZE.name());
				Integer dupesSize = b.getInt(DIFDrugsView.DrugKeys.DUPES_SIZE.name());
				interactionsBannerLL = (FrameLayout)interactionsView.findViewById(R.id.interactions_banner_ll);
				effectsBannerLL = (FrameLayout)interactionsView.findViewById(R.id.effects_banner_ll);
				interactionsTV = (TextView) interactionsBannerLL.findViewById(R.id.interactions_banner_tv);
				TextView effectsTV = (TextView) effectsBannerLL.findViewById(R.id.effects_banner_tv);
				
				interactionsTV.setText(interactionsSize + " "+activity.getString((interactionsSize == 1 ? R.string.dif_interaction_found : R.string.dif_interactions_found)));
				if (effectsSize > 0 || dupesSize > 0) {
					effectsBannerLL.setVisibility(View.VISIBLE);
					// With 2 effects and 1 duplicate the text becomes "2 <effects string> / 1
					// <duplicate string> found"; with 0 effects and 3 duplicates the separator is
					// dropped and only the duplicates part appears.
					String displayStr = effectsSize > 0 ? effectsSize+" "+activity.getString((effectsSize == 1 ? R.string.dif_effect_found : R.string.dif_effects_found)) : "";
					if (dupesSize > 0)
						displayStr += (effectsSize > 0 ? " / ":"") + dupesSize+" "+activity.getString((dupesSize == 1 ? R.string.dif_duplicate_found : R.string.dif_duplicates_found));
					effectsTV.setText(displayStr + " found");
					effectsBannerLL.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tab mode is checked when the banner is clicked, not when the
							// listener is created.
							if (DIFActivity.getTabMode()) 
								drt.setDisplayedChild(1); // effects/duplicates view
							else {
								df.showNext();
								difActivity.updateActionBar(DIFView.EFFECTS_VIEW_DISPLAY);
							}
							
						}
					});
				}
				else { //no effects or duplicates, so hide it
					effectsBannerLL.setVisibility(View.GONE);
				}
				interactionsBannerLL.setVisibility(View.VISIBLE);
				return true;
			}
		}), activity);

	}

	/**
	 * Does the same banner fill as the private updateBanner, but synchronously, from a message the
	 * caller already holds; its click listener also logs the effects-view analytics event.
	 */
	public void updateBanner(DrugInteractionsCategory dic, Message msg) {
		Bundle b = msg.getData();
		Integer interactionsSize = b.getInt(DIFDrugsView.DrugKeys.INTERACTIONS_SIZE.name());
		Integer effectsSize = b.getInt(DIFDrugsView.DrugKeys.EFFECTS_SIZE.name());
		Integer dupesSize = b.getInt(DIFDrugsView.DrugKeys.DUPES_SIZE.name());
		final DIFActivity difActivity = activity;
		interactionsBannerLL = (FrameLayout)interactionsView.findViewById(R.id.interactions_banner_ll);
		effectsBannerLL = (FrameLayout)interactionsView.findViewById(R.id.effects_banner_ll);
		interactionsTV = (TextView) interactionsBannerLL.findViewById(R.id.interactions_banner_tv);
		TextView effectsTV = (TextView) effectsBannerLL.findViewById(R.id.effects_banner_tv);
		
		interactionsTV.setText(interactionsSize + " "+activity.getString((interactionsSize == 1 ? R.string.dif_interaction_found : R.string.dif_interactions_found)));
		if (effectsSize > 0 || dupesSize > 0) {
			effectsBannerLL.setVisibility(View.VISIBLE);
			String displayStr = effectsSize > 0 ? effectsSize+" "+activity.getString((effectsSize == 1 ? R.string.dif_effect_found : R.string.dif_effects_found)) : "";
			if (dupesSize > 0)
				displayStr += (effectsSize > 0 ? " / ":"") + dupesSize+" "+activity.getString((dupesSize == 1 ? R.string.dif_duplicate_found : R.string.dif_duplicates_found));
			effectsTV.setText(displayStr + " found");
			effectsBannerLL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DIFDrugsView.logFBEvent(activity, DIFInteractionsView.this, UBAndroid.AnalyticsView.drugeffects_view);
					if (DIFActivity.getTabMode()) 
						drt.setDisplayedChild(1); // effects/duplicates view
					else {
						df.showNext();
						difActivity.updateActionBar(DIFView.EFFECTS_VIEW_DISPLAY);

					}
				}
			});
		}
		else { //no effects or duplicates, so hide it
			effectsBannerLL.setVisibility(View.GONE);
		}
		interactionsBannerLL.setVisibility(View.VISIBLE);
	}

	/**
	 * Outside tab mode, the effects banner is refreshed for no particular drug and with -1, so the
	 * interaction count text stays as it is.
	 */
	public void refreshInteractionsList() {
		intFragmentPagerAdapter.refreshAll();
		if (!DIFActivity.getTabMode())
			updateEffectsDupesBanner(null, -1);
	}
	public void setDIFResultsTablet(DIFResultsTablet drt) {
		this.drt = drt;
	}
	/**
	 * The adapter reports the single drug's interaction count through refreshInteractionBanner and
	 * is also handed h; the effects banner is then fetched for the same drug.
	 */
	public void refreshInteractionsListWithSingle(Drug d, Handler h) {
		intFragmentPagerAdapter.refreshWithSingle(d, refreshInteractionBanner, h);
		updateEffectsDupesBanner(d, -1);
	}
	
	/**
	 * Resets the banners to zero without querying DIFDB; interactionsTV must already have been
	 * assigned by an earlier banner update.
	 */
	public void tabletBannerClear() {
		effectsBannerLL = (FrameLayout)interactionsView.findViewById(R.id.effects_banner_ll);
		effectsBannerLL.setVisibility(View.GONE);
		interactionsTV.setText("0 "+activity.getString(R.string.dif_interactions_found));

	}
	
	public void updateInteractionBannerNum(final int ni) {
		updateEffectsDupesBanner(null, ni);
	}
	
	/**
	 * ni is the interaction count to display, or -1 to keep the current text; drug is forwarded to
	 * DIFDB unchanged and may be null, as the callers in this class pass it.
	 */
	public void updateEffectsDupesBanner(Drug drug, final int ni) {
		DIFDB.getEffectsDupesData(activity, drug, new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				Bundle b = msg.getData();
				Integer effectsSize = b.getInt(DIFDrugsView.DrugKeys.EFFECTS_SIZE.name());
				Integer dupesSize = b.getInt(DIFDrugsView.DrugKeys.DUPES_SIZE.name());
				interactionsBannerLL = (FrameLayout)interactionsView.findViewById(R.id.interactions_banner_ll);
				effectsBannerLL = (FrameLayout)interactionsView.findViewById(R.id.effects_banner_ll);
				interactionsTV = (TextView) interactionsBannerLL.findViewById(R.id.interactions_banner_tv);
				TextView effectsTV = (TextView) effectsBannerLL.findViewById(R.id.effects_banner_tv);
				if (ni == 1)
					interactionsTV.setText(ni + " "+activity.getString(R.string.dif_interaction_found));
				else if (ni != -1) //-1 leaves the interactions count unchanged
					interactionsTV.setText(ni + " "+activity.getString(R.string.dif_interactions_found));
				
				// Returns before any click listener is set, so a listener from an earlier update
				// stays on the hidden banner.
				if (effectsSize <= 0 && dupesSize <= 0) {
					effectsBannerLL.setVisibility(View.GONE);
					return true;
				}
				
				effectsBannerLL.setVisibility(View.VISIBLE);
				String displayStr = "";
				if (effectsSize > 0) 
					displayStr += effectsSize+" "+activity.getString((effectsSize == 1 ? R.string.dif_effect_found : R.string.dif_effects_found));
				if (dupesSize > 0)
					displayStr += (effectsSize > 0 ? " / ":"") + dupesSize+" "+activity.getString((dupesSize == 1 ? R.string.dif_duplicate_found : R.string.dif_duplicates_found));
				effectsTV.setText(displayStr + " found");
				effectsBannerLL.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						DIFDrugsView.logFBEvent(activity, DIFInteractionsView.this, UBAndroid.AnalyticsView.drugeffects_view);
						if (DIFActivity.getTabMode()) {
							drt.setDisplayedChild(1); // effects/duplicates view
							// Posting the refresh queues it behind the child switch on the UI
							// thread, so the effects view updates after it is displayed.
							drt.post(new Runnable() {
								@Override
								public void run() {
									drt.refreshEffectsDupes();
								}
							});
						}
						else {
							df.showNext();
							activity.updateActionBar(DIFView.EFFECTS_VIEW_DISPLAY);
							df.post(new Runnable() {
								@Override
								public void run() {
									df.refreshEffectsDupes();
								}
							});
						}
					}
				});
				
				return true;
			}
		}));
		
	}
	
	/**
	 * Shows the overlay inside the panel; it stays visible until hideLoading is called.
	 */
	public void showLoading() {
		progressBarHolder.setVisibility(View.VISIBLE);
	}
	public void hideLoading() {
		progressBarHolder.setVisibility(View.GONE);
	}

	public void scrollToTop() {
		intFragmentPagerAdapter.scrollToTop();
	}


}
