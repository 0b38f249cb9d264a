/*
 * Shows one Medline citation in a MedlCitationFrag placed in a frame container, passing it the
 * citation, category and UI mode from the intent extras. When the activity is recreated, the
 * fragment restored by the fragment manager is reused instead of adding a second one. Notes-list
 * results are forwarded to the fragment. Only one contextual action mode is tracked at a time, and
 * it is finished shortly after a contextual item is handled.
 */
package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.notes.NotesActivity;

public class MedlineCitationActivity extends AppCompatActivity {
	
	public static final int CATCODE = 364;
	
	/**
	 * Built eagerly and used when nothing is restored. It is replaced by the restored instance
	 * when one exists, so callers always reach the fragment in the container.
	 */
	MedlCitationFrag mcf = new MedlCitationFrag();
	MedlineCategory mc = null;

	/**
	 * The action mode currently open, or null when none is. It makes onActionModeStarted handle
	 * only the first mode.
	 */
	private ActionMode curActionMode = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_container_fl);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			mc = (MedlineCategory) bundle.getParcelable
					(UBActivity.IntentExtraField.category.name());
			Citation cit = (Citation) bundle.getParcelable(UBActivity.IntentExtraField
					.medline_citation.name());
			// getInt yields 0 when the mode extra is absent.
			int mode = bundle.getInt(UBActivity.IntentExtraField.mode.name());
			Bundle mcfBun = new Bundle();
			mcfBun.putParcelable("citation", cit);
			mcfBun.putParcelable("medlCat", mc);
			mcfBun.putInt("uiModeOrd", mode);
			// After recreation the fragment manager has already restored the fragment in R.id.fl.
			// Adding mcf again would stack a duplicate.
			if (savedInstanceState != null && getSupportFragmentManager()
					.findFragmentById(R.id.fl) instanceof MedlCitationFrag) {
				mcf = (MedlCitationFrag) getSupportFragmentManager().findFragmentById(R.id.fl);
			} else {
				mcf.setArguments(mcfBun);
				getSupportFragmentManager().beginTransaction().
						add(R.id.fl, mcf).commit();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the widget-tap check in onResume, so the stored widget ID does not outlive
		// this screen.
		UBActivity.makeSureWidgetIDIsCleared(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		UBActivity.checkIfAlertWidgetTap(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i)	{
		// Only a return from the notes list refreshes the citation's notes. Other results go
		// straight to the superclass.
		if(requestCode == NotesActivity.NOTES_LIST_REQUEST_CODE)
			mcf.updateNotes();
	    super.onActivityResult(requestCode, resultCode, i );
	}
	
	@Override
	public void onActionModeStarted(ActionMode mode) {
		if (curActionMode == null) {
			// If RecordActivity returns null, curActionMode stays null and the next started mode
			// is tried again.
			curActionMode = RecordActivity.actionModeStarted(this, mode, false);
			if (curActionMode != null) curActionMode.invalidateContentRect();
		}
		super.onActionModeStarted(mode);
	}

	public void onContextualMenuItemClicked(MenuItem item) {
		mcf.onContextualMenuItemClicked(item);
		// The fragment handles the item first. The mode is finished 50 ms later on the main looper
		// rather than in the same call.
		new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (curActionMode != null) curActionMode.finish();
				return false;
			}
		}).sendEmptyMessageDelayed(0, 50);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		// Clearing the field lets the next action mode be picked up by onActionModeStarted.
		curActionMode = null;
		super.onActionModeFinished(mode);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
       	// The shared Medline menu is used with its info item hidden.
       	inflater.inflate(R.menu.medl_menu, menu);
        MenuItem infoItem = menu.findItem(R.id.action_info);
       	infoItem.setVisible(false);
        return true;
    }

	
}
