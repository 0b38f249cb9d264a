package com.quanetix.android.view;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.HashMap;

// the full-size favorites / history / notes lists (the tablet index panel); FavsAndHistoryMiniView is the small one
public class FavsAndHistoryFullView extends FavsAndHistoryView {

	// child of mainView that FavsAndHistoryView adds for the notes filters
	private static final int NOTES_FILTER_CHILD = 3;

	public FavsAndHistoryFullView(UBActivity activity, RelativeLayout rl, HashMap<CallbackType, Handler> handlers,
			ViewAllClickType clickType) {
		super(activity, rl, handlers, R.drawable.bg_favs_history_header, -1, -1, clickType, false);
	}

	public void initialize(UBActivity activity, ViewAllClickType initToWhichView) {
		// The two-argument form is a full initialization (refreshUIOnly false).
		initialize(activity, initToWhichView, false);
	}

	@Override
	public void initialize(final UBActivity activity, ViewAllClickType initToWhichView, boolean refreshUIOnly) {
		// The superclass builds the three lists first. The button setup below must follow it so
		// that this is the state that stays.
		super.initialize(activity, initToWhichView, refreshUIOnly);

		// favorites: no buttons
		favsRL.findViewById(R.id.top_buttons_rl).setVisibility(View.GONE);
		favsRL.findViewById(R.id.bottom_buttons_rl).setVisibility(View.GONE);

		// notes: the filter button opens the filter list, which switches back to the filtered notes
		notesRL.findViewById(R.id.bottom_buttons_rl).setVisibility(View.GONE);
		notesRL.findViewById(R.id.filter_favorites_b).setVisibility(View.GONE);
		RelativeLayout notesButtons = (RelativeLayout) notesRL.findViewById(R.id.top_buttons_rl);
		// The filter buttons are only shown when there are notes to filter.
		notesButtons.setVisibility(notesDBLM != null && notesDBLM.getCount() > 0 ? View.VISIBLE : View.GONE);
		Button filterNotesB = (Button) notesButtons.findViewById(R.id.filter_notes_b);
		filterNotesB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mainView.setDisplayedChild(NOTES_FILTER_CHILD);
			}
		});

		// history: the clear button empties it
		historyRL.findViewById(R.id.top_buttons_rl).setVisibility(View.GONE);
		historyRL.findViewById(R.id.bottom_buttons_rl).setVisibility(View.VISIBLE);
		final Button clearB = (Button) historyRL.findViewById(R.id.clear_recents_b);
		// The clear button is disabled on an empty history.
		clearB.setEnabled(historyMedlineDB.size() > 0);
		clearB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				historyMedlineDB.removeAll();
				// Redraws with the history list shown, now empty.
				initialize(activity, ViewAllClickType.history, true);
				Toast.makeText(activity, activity.getString(R.string.clear_recents_msg), Toast.LENGTH_SHORT).show();
			}
		});
	}
}
