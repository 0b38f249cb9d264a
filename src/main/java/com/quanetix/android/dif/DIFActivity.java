package com.quanetix.android.dif;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.record.IndexRecord;

/**
 * The drug interactions (DIF) channel: a DIFView (select drugs, then interactions and effects);
 * on tablets the results (DIFResultsTablet) are shown beside the drugs.
 */
public class DIFActivity extends UBActivity implements SelectedDrugsFragment.SelDrugSelectedListener,
		InteractionNameFragment.InteractionSelectedListener, InteractionSignificanceFragment.InteractionSelectedListener,
		InteractionListAdapter.InteractionsChangedListener {

	/**
	 * Stays null when the intent has no extras; the title then falls back to dif_category_name.
	 */
	private DrugInteractionsCategory category = null;
	private DIFView df = null;
	private DIFResultsTablet drt = null;
	/**
	 * Kept up to date by the banner handler on phones and by onInteractionsChanged.
	 */
	private int numInteractions = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
			category = (DrugInteractionsCategory) extras.getParcelable(IntentExtraField.dif_category.name());

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		df = new DIFView(this, category);
		// Tablets show the drugs and the results side by side: width 0 with weights 1 and 2 gives
		// the drugs a third of the width and the results two thirds.
		if (getTabMode()) {
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(df, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			drt = new DIFResultsTablet(this, category, df);
			ll.addView(drt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
			setContentView(ll);
		} else
			setContentView(df);

		updateActionBar(DIFView.DRUGS_VIEW_DISPLAY);
	}

	/** Action bar title for the view shown by the DIFView flipper (DIFView.*_VIEW_DISPLAY) */
	public void updateActionBar(int displayedChild) {
		ActionBar actionBar = getSupportActionBar();
		switch (displayedChild) {
			case DIFView.INTERACTIONS_VIEW_DISPLAY:
				actionBar.setTitle(R.string.interactions);
				break;
			case DIFView.EFFECTS_VIEW_DISPLAY:
				actionBar.setTitle(R.string.dif_effects_found);
				break;
			default:
				// Also used for DRUGS_VIEW_DISPLAY and any unknown value.
				actionBar.setTitle(category != null && category.getName() != null ? category.getName() : getString(R.string.dif_category_name));
		}
	}

	/** Drug, generic and class names are stored with HTML entities; this gives the text to show */
	public static String drugReplaces(String name) {
		if (name == null)
			return null;
		// From API 24 fromHtml takes flags; FROM_HTML_MODE_LEGACY gives the same text as the older
		// one-argument form, e.g. "&amp;" becomes "&".
		if (Build.VERSION.SDK_INT >= 24)
			return Html.fromHtml(name, Html.FROM_HTML_MODE_LEGACY).toString();
		return Html.fromHtml(name).toString();
	}

	/** code of the channel's about record (its default record), shown on tablets until drugs are selected */
	public String getAboutCode() {
		IndexRecord about = IndexRecord.getDefaultRecordForCategory(this, category);
		// "0" when the category has no default record.
		return about == null ? "0" : "" + about.getId();
	}

	/** number of interactions found for the selected drugs at the last refresh */
	public int getNumInteractions() {
		return numInteractions;
	}

	// back steps through the flipper before leaving
	private boolean goBack() {
		// True only when the flipper stepped back; the title then follows the child now shown.
		if (df.canGoBack()) {
			df.goBack();
			updateActionBar(df.getDisplayedChild());
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the flipper first; only at its first view does the default handling
		// run.
		if (keyCode == KeyEvent.KEYCODE_BACK && goBack())
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up acts like back, but finishes the activity itself when there is nothing to step back
		// to.
		if (item.getItemId() == android.R.id.home) {
			if (!goBack())
				finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// the selection changed (in either drugs tab)
	@Override
	public void onSelDrugSelected(int position) {
		df.refreshBothDrugLists();
		df.updateSelectedNumber();
		// On tablets the results pane refreshes itself; on phones the interaction count is fetched
		// and comes back through bannerDataHandler.
		if (drt != null)
			drt.refreshInteractions();
		else
			DIFDB.getBannerData(bannerDataHandler, this);
	}

	/**
	 * Made on the main thread with the activity, so handleMessage runs there and may update views.
	 */
	private Handler bannerDataHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// A message without the key gives 0 interactions.
			numInteractions = msg.getData().getInt(DIFDrugsView.DrugKeys.INTERACTIONS_SIZE.name());
			df.updateBanner(category, numInteractions);
			return true;
		}
	});

	// the interactions of a single selected drug
	@Override
	public void onSingleDrugSelected(Drug drug) {
		if (drt != null)
			drt.showSingleInteractions(drug);
		else
			df.showSingleInteractions(drug);
	}

	@Override
	public void onInteractionsChanged(int numInteractions, int numDrugs) {
		this.numInteractions = numInteractions;
		if (drt != null)
			drt.updateEffectsDupesBanner(null, numInteractions, numDrugs);
		else
			df.updateBanner(category, numInteractions);
	}

	// back from a monograph: -1 when its "home" button was used
	@Override
	public void onInteractionSelected(int button) {
		// -1 goes home; any other value only refreshes the drug lists and the selected count.
		if (button == -1)
			goHome(this);
		else {
			df.refreshBothDrugLists();
			df.updateSelectedNumber();
		}
	}
}
