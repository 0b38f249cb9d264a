/*
 * Shows the drug interaction list grouped by significance and opens the record for a tapped entry.
 * onCreateView builds the views and calls refresh, which gives a new InteractionListAdapter the
 * Sort.SIGNIFICANCE order and postThreadUIHandler through refreshThreaded. A message to that
 * handler shows the list, reads the summary record code from the drug interactions category
 * properties and wires taps so header rows open that summary record and other rows open their own
 * record. Rows with severity "N" are not opened. Results of the record activity go to the host
 * through mCallback, which onAttach sets.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.utility.PropsLoader;

public class InteractionSignificanceFragment extends Fragment {
	/**
	 * Log tag used when the summary code cannot be parsed.
	 */
	private final String TAG = "IntSignificanceFragment";
	public interface InteractionSelectedListener {
		public void onInteractionSelected(int button);
	}

	private ProgressBar progressBar;
	private RelativeLayout significanceRL;
	private ListView significanceLV;
	public InteractionSelectedListener mCallback;
	private InteractionListAdapter interactionListAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewgroup, Bundle bundle) {
		getActivity();

		significanceRL = (RelativeLayout) inflater.inflate(
				R.layout.interactions_significance_fragment, null);
		progressBar = (ProgressBar) significanceRL.findViewById(R.id.pb);
		significanceLV = (ListView) significanceRL.findViewById(R.id.interactions_lv);
		significanceLV.setDivider(getResources().getDrawable(R.drawable.list_divider));
		significanceLV.setDividerHeight(3);
		significanceLV.requestFocus();

		refresh();

		return significanceRL;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (InteractionSelectedListener) activity;
		} catch (Exception e) {
			// Any failure of the cast above is rethrown with the activity's name.
			throw new RuntimeException(activity.toString() + " must implement InteractionSelectedListener");
		}
	}
	
	private final Handler postThreadUIHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// progressBar is checked for null here and in refresh before use.
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			significanceLV.setVisibility(View.VISIBLE);
			Activity activity = getActivity();
			// A message that arrives after the fragment has left its activity returns before the
			// adapter is attached.
			if (activity == null) {
				return false;
			}
			// Looked up once per message; the click listener below uses this captured string for
			// every header tap.
			String interactionsCode = CategoriesDB.getCategoriesDB(activity).getCategory(activity, DrugInteractionsCategory.CATCODE).getProperty(activity, PropsLoader.Property.interactionskey.name());
			significanceLV.setAdapter(interactionListAdapter);
			significanceLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
					DrugInteractionItem drugInteractionItem = (DrugInteractionItem) interactionListAdapter.getItem(pos);
					boolean summaryRecord = false;
					int code = -1;
					// Header rows use the category's summary code instead of their own code.
					if (drugInteractionItem.getType() == DrugInteractionItem.Type.SIG_HEADER_ITEM) {
						try {
							// Worked case: a value of "123" gives code 123 and marks the summary
							// record; a non-numeric value is logged and leaves code at -1 with
							// summaryRecord false.
							code = Integer.parseInt(interactionsCode);
							summaryRecord = true;
						}
						catch(NumberFormatException e) {
							Log.e(TAG, "InteractionSignificanceFragment.onItemClick() -> " + e.getMessage());
						}
					}
					else {
						code = drugInteractionItem.getCode();
					}
					// The summary record is always linked; other items with no interaction ("N") are not.
					if (summaryRecord || !drugInteractionItem.getSeverity().equalsIgnoreCase("N")) {
						IndexRecord ir = null;
						// -1 means no usable code, so nothing is opened; for example, a header
						// whose summary code failed to parse and whose severity is not "N" reaches
						// this check and stops here.
						if (code != -1) {
							ir = new IndexRecord(new RecordUrl(code, 0), null);
						}
						if (ir != null) {
							Intent i = new Intent();
							// Tab mode opens IndexAndRecActivity, otherwise RecordActivity; the
							// activity captured when the message was handled is used.
							i.setClass(activity, (UBActivity.getTabMode()) ? IndexAndRecActivity.class : RecordActivity.class);
							i.putExtra(UBActivity.IntentExtraField.record.name(), ir);
							startActivityForResult(i, 0);
						}
					}
				}
			});
			// Returning false lets Handler.handleMessage also run after this callback.
			return false;
		}
	});
	
	/**
	 * Accepts and discards every message the adapter sends.
	 */
	private Handler drugListHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			return true;
		}
	});
	
	public void refresh() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		significanceLV.setVisibility(View.GONE);
		View warningLL = significanceRL.findViewById(R.id.warning_banner_ll);
		warningLL.setVisibility(View.GONE);
		// Each refresh drops the previous adapter; the list keeps showing the old one until
		// postThreadUIHandler attaches the new one.
		interactionListAdapter = new InteractionListAdapter(getActivity(), drugListHandler);
		interactionListAdapter.refreshThreaded(InteractionListAdapter.Sort.SIGNIFICANCE, postThreadUIHandler);
	}

	/**
	 * Shows the warning banner but, unlike refresh, does not hide the list or show the progress
	 * bar.
	 */
	public void refreshWithSingle(Drug singleDrug, Handler handler, Handler sortingDoneHandler) {
		View warningLL = significanceRL.findViewById(R.id.warning_banner_ll);
		warningLL.setVisibility(View.VISIBLE);
		interactionListAdapter = new InteractionListAdapter(getActivity(), drugListHandler);
		interactionListAdapter.refreshWithSingleThreaded(singleDrug, InteractionListAdapter.Sort.SIGNIFICANCE, handler, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				postThreadUIHandler.sendEmptyMessage(0); // the list shows the single drug's interactions, as after refresh()
				// The result is whether the message reached sortingDoneHandler's queue.
				return sortingDoneHandler.sendEmptyMessage(0);
			}
		}));
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		// No intent and no extras both lead to onInteractionSelected(0).
		Bundle extras = ((data!=null) ? data.getExtras() : null);
		if (extras != null) {
			if (extras.getString(UBActivity.IntentExtraField.go_home.name()) != null) {
				// "Home" button was pushed.  If in tab mode, do nothing.
				if (! UBActivity.getTabMode()) {
					mCallback.onInteractionSelected(-1);
				}
			}
		}
		else {
			mCallback.onInteractionSelected(0);
		}
		super.onActivityResult(reqCode, resultCode, data);
	}

	public void scrollToTop() {
		// significanceLV is set only in onCreateView, so this must not be called before the view
		// exists.
		significanceLV.setSelectionAfterHeaderView();
	}
}
