/*
 * Shows the drug interaction list sorted by name and opens the record for a tapped entry.
 * onCreateView builds the views and calls refresh, which hides the list, shows the progress bar
 * and gives a new InteractionListAdapter the Sort.NAME order and postThreadUIHandler through
 * refreshThreaded. A message to that handler swaps the progress bar for the list, attaches the
 * current adapter and wires item taps to start a record activity. onActivityResult turns that
 * activity's result into a button code for the host activity, which onAttach stores in mCallback.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;

public class InteractionNameFragment extends Fragment {
	/**
	 * The host activity must implement this; onAttach throws if it does not.
	 */
	public interface InteractionSelectedListener {
		public void onInteractionSelected(int button);
	}

	private ProgressBar progressBar;
	private RelativeLayout significanceRL;
	private ListView nameLV;
	/**
	 * Null until onAttach runs; both onActivityResult branches call it without a check.
	 */
	public InteractionSelectedListener mCallback;
	/**
	 * Replaced by each refresh and refreshWithSingle; the handler and the click listener read the
	 * field when they run, so they use the most recent adapter.
	 */
	private InteractionListAdapter interactionListAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewgroup,
			Bundle bundle) {

		significanceRL = (RelativeLayout) inflater.inflate(
				R.layout.interactions_significance_fragment, null);

		progressBar = (ProgressBar) significanceRL.findViewById(R.id.pb);
		nameLV = (ListView) significanceRL.findViewById(R.id.interactions_lv);
		nameLV.setDivider(getResources().getDrawable(R.drawable.list_divider));
		nameLV.setDividerHeight(3);
		nameLV.requestFocus();

		// Must follow the view lookups above, because refresh uses progressBar, nameLV and
		// significanceRL and would throw NullPointerException if they were unset.
		refresh();

		return significanceRL;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity that does not implement the interface fails the cast, and the exception is
		// rethrown naming that activity.
		try {
			mCallback = (InteractionSelectedListener) activity;
		} catch (Exception e) {
			throw new RuntimeException(activity.toString()
					+ " must implement InteractionSelectedListener");
		}
	}

	/**
	 * Created with the looper of the thread that constructs the fragment; its callback changes
	 * views, so that thread must be the UI thread.
	 */
	private final Handler postThreadUIHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			progressBar.setVisibility(View.GONE);
			nameLV.setVisibility(View.VISIBLE);
			nameLV.setAdapter(interactionListAdapter);
			nameLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
					DrugInteractionItem drugInteractionItem = (DrugInteractionItem) interactionListAdapter.getItem(pos);
					int code = drugInteractionItem.getCode();
					IndexRecord ir = new IndexRecord(new RecordUrl(code, 0), null);
					Intent i = new Intent();
					// Tab mode opens IndexAndRecActivity, otherwise RecordActivity.
					i.setClass(getActivity(), (UBActivity.getTabMode()) ? IndexAndRecActivity.class : RecordActivity.class);
					i.putExtra(UBActivity.IntentExtraField.record.name(), ir);
					// Request code 0; the result comes back through onActivityResult below.
					startActivityForResult(i, 0);
				}
			});
			// Returning false lets Handler.handleMessage run after the callback as well.
			return false;
		}
	});

	/**
	 * Consumes every message from the adapter and does nothing with it.
	 */
	private Handler drugListHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			return true;
		}
	});

	public void refresh() {
		progressBar.setVisibility(View.VISIBLE);
		nameLV.setVisibility(View.GONE);
		View warningLL = significanceRL.findViewById(R.id.warning_banner_ll);
		warningLL.setVisibility(View.GONE);
		interactionListAdapter = new InteractionListAdapter(getActivity(), drugListHandler);
		interactionListAdapter.refreshThreaded(InteractionListAdapter.Sort.NAME, postThreadUIHandler);
	}

	/**
	 * Unlike refresh, this leaves the progress bar and the list visibility unchanged and shows the
	 * warning banner instead.
	 */
	public void refreshWithSingle(Drug singleDrug, Handler handler, Handler sortingDoneHandler) {
		View warningLL = significanceRL.findViewById(R.id.warning_banner_ll);
		warningLL.setVisibility(View.VISIBLE);
		interactionListAdapter = new InteractionListAdapter(getActivity(), drugListHandler);
		interactionListAdapter.refreshWithSingleThreaded(singleDrug, InteractionListAdapter.Sort.NAME, handler, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				postThreadUIHandler.sendEmptyMessage(0); // the list shows the single drug's interactions, as after refresh()
				// Returns whether the message was queued on sortingDoneHandler.
				return sortingDoneHandler.sendEmptyMessage(0);
			}
		}));
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		// A null intent is treated like one with no extras and falls to the else branch.
		Bundle extras = ((data!=null) ? data.getExtras() : null);
		// Worked cases: no extras gives onInteractionSelected(0); a go_home extra outside tab mode
		// gives -1; any other extras give no callback.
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
		// Needs onCreateView to have run first, since nameLV is set only there.
		nameLV.setSelectionAfterHeaderView();
	}
}
