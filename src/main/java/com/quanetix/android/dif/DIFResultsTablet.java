/*
 * Flips between four tablet result views at fixed indexes: the interactions and effects views
 * shared from DIFView, an About page in a WebView, and an empty-state layout. It registers itself
 * with the interactions view so that banner clicks can flip to child 1. The starting child depends
 * on whether DIFSelectedDB holds any drugs. The other methods forward refresh requests to the two
 * shared views and choose between the interactions view and the empty state.
 */
package com.quanetix.android.dif;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;

public class DIFResultsTablet extends ViewFlipper {
	/**
	 * These indexes must match the order of the addView calls in the constructor.
	 */
	private final int INTERACTIONS_VIEW_INDEX = 0;
	private final int EFFECTS_DUPES_VIEW_INDEX = 1;
	private final int ABOUT_VIEW_INDEX = 2;
	private final int EMPTY_INTERACTIONS_VIEW_INDEX = 3;

	private DIFActivity activity = null;
	private DIFInteractionsView interactionsView;
	private DIFEffectsView effectsView;
	private RelativeLayout emptyInteractionsView;
	private DIFSelectedDB selectedDB;

	/**
	 * Receives the completion signal of a single-drug refresh: it removes the progress overlay and
	 * brings the interactions view to the front.
	 */
	private Handler postShowSingleHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			interactionsView.hideLoading();
			setDisplayedChild(INTERACTIONS_VIEW_INDEX);
			return true;
		}
	});

	public DIFResultsTablet(DIFActivity dif, DrugInteractionsCategory dic, DIFView df) {
		super(dif);
		activity = dif;
		selectedDB = DIFSelectedDB.getInstance(activity);
		dif.getLayoutInflater().inflate(R.layout.dif_results_ll_tab, null);
		// The interactions and effects views are the same instances DIFView holds, so they are
		// added here rather than created.
		interactionsView = df.getInteractionsView();
		interactionsView.setDIFResultsTablet(this);

		effectsView = df.getEffectsView(); 
		emptyInteractionsView = (RelativeLayout) dif.getLayoutInflater().inflate(R.layout.dif_empty_interactions_tab_ll, null );
		addView(interactionsView,new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(effectsView,new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(getAboutView(),new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(emptyInteractionsView,new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		if (selectedDB.size() > 0) //drugs selected, so show the interactions view
			this.setDisplayedChild(INTERACTIONS_VIEW_INDEX);
		else
			this.setDisplayedChild(ABOUT_VIEW_INDEX);
	}

	public void refreshInteractions() {
		
		DIFDrugsView.logFBEvent(activity, this, UBAndroid.AnalyticsView.druginteractions_view);
		interactionsView.refreshInteractionsList();
		effectsView.refreshEffectsDupes();
	}
	public void tabletBannerClear() {
		interactionsView.tabletBannerClear();
	}
	public void refreshEffectsDupes() {
		effectsView.refreshEffectsDupes();

	}
	/**
	 * numInteractions is forwarded as the banner count, where -1 leaves the text unchanged; the
	 * banner is only updated when the interactions view is chosen.
	 */
	public void updateEffectsDupesBanner(Drug d, int numInteractions, int numDrugs) {
		if (shouldShowEmptyInteractionsView(numDrugs))
			this.setDisplayedChild(EMPTY_INTERACTIONS_VIEW_INDEX);
		else {
			this.setDisplayedChild(INTERACTIONS_VIEW_INDEX);
			interactionsView.updateEffectsDupesBanner(d, numInteractions);
		}
	}


	public void showSingleInteractions(Drug d) {
		DIFDrugsView.logFBEvent(activity, this, UBAndroid.AnalyticsView.druginteractions_view);
		interactionsView.showLoading();
		// The effects view is refreshed for the drug before the interactions list, whose
		// completion ends the loading state through postShowSingleHandler.
		effectsView.refreshEffectsDupesSingle(d);
		interactionsView.refreshInteractionsListWithSingle(d, postShowSingleHandler);
	}

	/**
	 * The About code must parse as an int, or Integer.parseInt throws NumberFormatException. The
	 * HTML built by IndexRecord is loaded with a null base URL and UTF-8 encoding.
	 */
	private WebView getAboutView() {
		String code = activity.getAboutCode();
		RecordUrl r = new RecordUrl(Integer.parseInt(code),0);
		IndexRecord i = new IndexRecord(r,null);
		i.init(activity);

		WebView aboutView = new WebView(activity);
		aboutView.getSettings().setJavaScriptEnabled(true);
		aboutView.getSettings().setDomStorageEnabled(true);
		aboutView.getSettings().setAllowFileAccess(true);
		
		String htmlText = i.getHTML(); 
		aboutView.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
		return aboutView;

	}

	/**
	 * Shows the empty view only when there are no effects, no duplicates and no interactions, and
	 * at most one drug. For example, 1 drug with all counts at 0 gives true, while 2 drugs give
	 * false even with all counts at 0.
	 */
	private boolean shouldShowEmptyInteractionsView(int numDrugs) {
		boolean showView = true;

		showView = effectsView.getEffectsSize() > 0 ? false : showView;
		showView = effectsView.getDuplicateSize() > 0 ? false : showView;
		showView = activity.getNumInteractions() > 0 ? false : showView;
		showView = numDrugs > 1 ? false : showView;

		return showView;
	}
}
