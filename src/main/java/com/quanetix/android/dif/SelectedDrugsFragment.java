/*
 * Lists the drugs stored in DIFSelectedDB and lets the user deselect or reselect them.
 * onCreateView loads the selected drugs into a DrugListAdapter and sets a row click listener. That
 * listener only attaches a click handler to the row's selected_iv image; the toggle happens when
 * the image is then clicked. The toggle updates the DB, and on removal also the adapter list, then
 * reports the row position to the host through mCallback. Messages from the adapter carry a Drug
 * and are forwarded to onSingleDrugSelected.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;

public class SelectedDrugsFragment extends Fragment {

	/**
	 * Implemented by the host activity; onAttach enforces this.
	 */
	public interface SelDrugSelectedListener {
		public void onSelDrugSelected(int position);
		public void onSingleDrugSelected(Drug drug);
	}
	
	private DIFSelectedDB selectedDB;
	private RelativeLayout drugsRL;
	private RelativeLayout progressBarHolder;
	private ListView selectedDrugsLV;
	public SelDrugSelectedListener mCallback;
	private DrugListAdapter drugListAdapter = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewgroup, Bundle bundle) {
		final Activity activity = getActivity();
		selectedDB = DIFSelectedDB.getInstance(activity);
		drugsRL = (RelativeLayout) inflater.inflate(R.layout.selected_drugs_fragment, null);

		progressBarHolder = (RelativeLayout) drugsRL.findViewById(R.id.dif_prog_bar_rl);
		// The adapter starts with the drugs selected at view creation; refresh reloads them later.
		drugListAdapter = new DrugListAdapter(activity, selectedDB.getSelectedDrugs(activity), drugListHandler, true);
		selectedDrugsLV = (ListView) drugsRL.findViewById(R.id.selected_drugs_lv);
		// The empty_selected_drugs view is shown in place of the list when the adapter has no
		// rows.
		selectedDrugsLV.setEmptyView(drugsRL.findViewById(R.id.empty_selected_drugs));
		selectedDrugsLV.setDividerHeight(3);
		selectedDrugsLV.requestFocus();
		selectedDrugsLV.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		selectedDrugsLV.setAdapter(drugListAdapter);
		selectedDrugsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
				// drug and pos are captured here, so the image handler acts on the row as it was
				// when it was tapped.
				final Drug drug = (Drug) drugListAdapter.getItem(pos);
				ImageView selectedImage = (ImageView) v.findViewById(R.id.selected_iv);
				selectedImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (selectedDB.isSelected(drug)) {
							selectedImage.setVisibility(View.INVISIBLE);
							// Resets the adapter's static single-drug position for all
							// DrugListAdapter instances, not just this one.
							DrugListAdapter.curSinglePos = DrugListAdapter.CUR_SINGLE_NONE;
							selectedDB.removeDrug(drug);
							drugListAdapter.getDrugItems().remove(pos);
							drugListAdapter.notifyDataSetChanged();
							mCallback.onSelDrugSelected(pos);
						}
						else {
							// Adding leaves the adapter list unchanged; only the DB and the host
							// are updated.
							selectedDB.addDrug(drug);
							mCallback.onSelDrugSelected(pos);
						}
					}
				});
			}
		});

		return drugsRL;
	}

	private Handler drugListHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// Expects message.obj to hold a Drug; any other object fails the cast.
			Drug drug = (Drug) message.obj;

			mCallback.onSingleDrugSelected(drug);

			return true;
		}
	});

	public void refresh() {
		// Before onCreateView the adapter is null, so the call does nothing.
		if (drugListAdapter != null) {
			drugListAdapter.refresh(DrugListAdapter.RefreshType.SELECTED);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (SelDrugSelectedListener) activity;
		} catch (Exception e) {
			// Any failure of the cast above is rethrown naming the activity.
			throw new RuntimeException(activity.toString() + " must implement SelDrugSelectedListener");
		}
	}

}
