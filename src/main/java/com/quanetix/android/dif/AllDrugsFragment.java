package com.quanetix.android.dif;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;

/**
 * The "all drugs" tab of the DIF: every drug of the DIF database, narrowed by the find field;
 * a tap selects or unselects a drug. The activity is told as for the selected drugs tab.
 */
public class AllDrugsFragment extends Fragment {

	private DIFDB difDB;
	private DIFSelectedDB selectedDB;
	private EditText findDrugsET;
	private DrugListAdapter drugListAdapter = null;
	/**
	 * Set in onAttach, which runs before onCreateView, so the click listener can call it without a
	 * null check.
	 */
	public SelectedDrugsFragment.SelDrugSelectedListener mCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewgroup, Bundle bundle) {
		final Activity activity = getActivity();
		difDB = DIFDB.getInstance(activity);
		selectedDB = DIFSelectedDB.getInstance(activity);
		RelativeLayout drugsRL = (RelativeLayout) inflater.inflate(R.layout.drugs_list_group, null);

		// only the find field and the list of this layout are used here
		drugsRL.findViewById(R.id.category_iv).setVisibility(View.GONE);
		drugsRL.findViewById(R.id.drugs_list_button_layout).setVisibility(View.GONE);

		// The adapter starts with every drug; the find field later swaps its items.
		drugListAdapter = new DrugListAdapter(activity, difDB.getAllDrugs(activity), null, false);
		ListView allDrugsLV = (ListView) drugsRL.findViewById(R.id.drugs_list_view);
		allDrugsLV.setDividerHeight(3);
		allDrugsLV.setAdapter(drugListAdapter);
		allDrugsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
				// A tap toggles the drug: a selected one is removed from the selected db, any
				// other is added through the DIF db by name.
				Drug drug = (Drug) drugListAdapter.getItem(pos);
				if (selectedDB.isSelected(drug))
					selectedDB.removeDrug(drug);
				else
					difDB.addToSelectedDrugsByName(drug);
				mCallback.onSelDrugSelected(pos);   // the activity refreshes both lists
			}
		});

		findDrugsET = (EditText) drugsRL.findViewById(R.id.jump_to_edit_text);
		findDrugsET.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			public void afterTextChanged(Editable s) {
				// The term is trimmed, so an empty or blank field shows the whole list again
				// instead of searching.
				String searchTerm = s.toString().trim();
				drugListAdapter.setDrugItems(searchTerm.length() > 0 ? difDB.searchDrugs(searchTerm) : difDB.getAllDrugs(getActivity()));
				drugListAdapter.refresh(DrugListAdapter.RefreshType.All);
			}
		});

		return drugsRL;
	}

	/**
	 * May be called before the view is created; then there is no adapter and nothing happens.
	 */
	public void refresh() {
		if (drugListAdapter != null)
			drugListAdapter.refresh(DrugListAdapter.RefreshType.All);
	}

	public void clearAndResetFindDrugsList() {
		if (findDrugsET != null)
			findDrugsET.setText(""); // the text watcher puts back the whole list
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host activity without the listener fails here, at attach, with a message naming it,
		// rather than on the first tap.
		try {
			mCallback = (SelectedDrugsFragment.SelDrugSelectedListener) activity;
		} catch (Exception e) {
			throw new RuntimeException(activity.toString() + " must implement SelDrugSelectedListener");
		}
	}

}
