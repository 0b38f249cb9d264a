/*
 * Shows the history list inside a favorites/history layout, with the top buttons hidden and a
 * bottom button that clears the history. onCreateView inflates the layout and calls initialize
 * with recreateData false, which builds a HistoryMedlineDBListModel over the HistoryDB singleton
 * and attaches it to the ListView. Later calls with recreateData true reuse that model and only
 * invalidate it, so the first call must come first. Each initialize pass recomputes the
 * empty-state panel and the clear button's enabled state from the history size, then logs a
 * display event.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.HistoryMedlineDBListModel;
import com.quanetix.android.record.Record;
import com.quanetix.android.view.FavsAndHistoryView;

public class RecentsFragment extends Fragment implements Savable {
    
	private RelativeLayout recentsRL;
	private HistoryMedlineDBListModel historyDBLM = null;
	private HistoryDB historyMedlineDB;
	private Button clearRecentsB = null;
	private UBActivity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Kept in a field because initialize and the clear button's listener read strings from it
		// after onCreateView returns; a host that is not a UBActivity makes this cast throw
		// ClassCastException.
		activity = (UBActivity)getActivity();
		
		recentsRL = (RelativeLayout)inflater.inflate(R.layout.favs_history_body_rl, null);
		RelativeLayout topButtonsRL = (RelativeLayout)recentsRL.findViewById(R.id.top_buttons_rl);
		topButtonsRL.setVisibility(View.GONE);
		RelativeLayout listRL = (RelativeLayout)recentsRL.findViewById(R.id.list_rl);
		
		// recreateData must be false on this first call because historyDBLM is still null here.
		initialize(FavsAndHistoryView.ViewAllClickType.favorites, false);
		return recentsRL;
		
	}
	
	@Override
	public void initialize(FavsAndHistoryView.ViewAllClickType vact, boolean recreateData) {
		String noHistoryHeading = activity.getString(R.string.no_history_heading);
		String noHistoryBody = activity.getString(R.string.no_history_body);
		
		LinearLayout noContentLl = (LinearLayout)recentsRL.findViewById(R.id.no_content_ll);
		TextView noContentHeadingTv = (TextView)recentsRL.findViewById(R.id.no_content_heading_tv);
		TextView noContentBodyTv = (TextView)recentsRL.findViewById(R.id.no_content_body_tv);
		
		historyMedlineDB = HistoryDB.getInstance(activity);
		// The empty-state panel shows only when the history is empty: a size of 0 gives VISIBLE
		// and a size of 3 gives GONE.
		noContentLl.setVisibility(
				(historyMedlineDB.size() > 0) ? View.GONE : View.VISIBLE);
		noContentHeadingTv.setText(Html.fromHtml(noHistoryHeading).toString());
		noContentBodyTv.setText(Html.fromHtml(noHistoryBody).toString());
		
		// On a refresh the existing list model is invalidated so the ListView re-reads it;
		// otherwise a new model is built and attached.
		if(recreateData) {
			historyDBLM.notifyDataSetInvalidated();
		} else {
			ListView recordsLv = (ListView)recentsRL.findViewById(R.id.records_lv);
			historyDBLM = new HistoryMedlineDBListModel(activity, historyMedlineDB);
			setUpListView(activity, recordsLv, historyDBLM);
		}

		// Runs on every pass, so the button's enabled state follows the current history size, and
		// each call replaces the previous click listener.
		setupClearRecentsButton();
		
		UBAndroid ubAndroid = (UBAndroid)getActivity().getApplication();
		ubAndroid.logFirebaseAnalyticsEvent(
				UBAndroid.AnalyticsView.recents_view, null, 
				"displayed", this.getClass().getSimpleName(), "");
	}
	private void setUpListView(final Activity activity, ListView lv, 
			final HistoryMedlineDBListModel listModel) {
		final boolean isTab = UBActivity.getTabMode();
		lv.setAdapter(listModel);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FavMedRecord item = (FavMedRecord)listModel.getItem(position);
				Record record = item.getRecord();
				MedlineDBSavable m = item.getMedlineSavable();
				// A row carrying a Record opens a record screen. The Medline savable is used only
				// when the row has no Record, and a row with neither does nothing.
				if(record != null) {
					// isTab is read once when the list is set up. When it is true, record type 2
					// opens ExamActivity and any other type opens IndexAndRecActivity; otherwise
					// RecordActivity is always used.
					if(isTab) {
						Intent intent = new Intent();
						intent.setClass(activity, 
								(record.getType(activity) == 2) ? ExamActivity.class : IndexAndRecActivity.class);
						intent.putExtra(UBActivity.IntentExtraField.record.name(), record);
						activity.startActivityForResult(intent, 0);
					} else {
						Intent intent = new Intent();
						intent.setClass(activity, RecordActivity.class);
						intent.putExtra(UBActivity.IntentExtraField.record.name(), record);
						activity.startActivityForResult(intent, 0);
					}
				} else if(m != null) {
					UBActivity.openMedlineActivity(activity, new MedlineCategory(activity), m);
				}			
			}			
		});
	}	
	private void setupClearRecentsButton() {
		RelativeLayout bottomButtonsRL = (RelativeLayout)recentsRL.findViewById(R.id.bottom_buttons_rl);
		bottomButtonsRL.setVisibility(View.VISIBLE);
		clearRecentsB = (Button)bottomButtonsRL.findViewById(R.id.clear_recents_b);
		clearRecentsB.setEnabled(historyMedlineDB.size() > 0 );
		clearRecentsB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
            	// Clears the history through the list model, then re-runs initialize with
            	// recreateData true. That shows the empty panel again, disables the button for the
            	// now empty history and invalidates the list.
            	historyDBLM.removeAll();
            	initialize(FavsAndHistoryView.ViewAllClickType.history, true);
            	Toast.makeText(activity, activity.getString(R.string.clear_recents_msg), Toast.LENGTH_SHORT).show();
            	historyDBLM.notifyDataSetInvalidated();
			}
    	});
    	
	}

	@Override
	public void save() {		
	}

}
