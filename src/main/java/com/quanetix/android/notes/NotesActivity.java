/*
 * Hosts the notes screen in one of two modes chosen from intent extras: a grid of the notes
 * attached to one record, or a blank note editor. In list mode the adapter gets the
 * refreshNotesListView handler, so the grid's column count is recomputed after the adapter deletes
 * a note. When the last note goes, the adapter finishes this activity. finish reports
 * NOTES_LIST_REQUEST_CODE as the result and hides the soft keyboard. The static
 * getNotesPopupDialogHandler builds a delete-confirmation handler for notes shown in a
 * FavsAndHistoryView.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.view.FavsAndHistoryView;

public class NotesActivity extends UBActivity {

	private NotesListView nlv;
	private boolean notesList = false;
	private boolean notesEdit = false;
	public static final int NOTES_LIST_REQUEST_CODE = 7;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		// Outside tab mode the screen is locked to portrait.
		if (!UBActivity.getTabMode()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			// Only the presence of each key matters, not its value. With no extras at all both
			// flags stay false and no content view is set.
			notesList = (extras.get(IntentExtraField.notes_list.name()) != null);
			notesEdit = (extras.get(IntentExtraField.notes_edit.name()) != null);
		}

		// List mode wins when both keys are present.
		if(notesList)
		{
			// notes_record must be present and stored as a String holding an integer, otherwise
			// the cast or parseInt throws.
			int code = Integer.parseInt((String) extras.get(IntentExtraField.notes_record.name()));
			NotesDB notesDB = new NotesDB(NotesActivity.this);
			NotesListAdapter nla = new NotesListAdapter(NotesActivity.this,
					notesDB.getNotesListByCode(code), refreshNotesListView);
			// NotesListView also calls setContentView on itself; nlv is kept so the refresh
			// handler can reach the grid.
			setContentView(nlv = new NotesListView(this, this, nla));

		}
		else if(notesEdit)
		{
			// Editor mode opens a new Note with position -1 and a Handler that nothing else holds.
			setContentView(new NotesView(this, new Handler(), new Note(), -1, true));
		}

	}

	@Override
	public void onStart() {

		super.onStart();
		UBAndroid app = ((UBAndroid)this.getApplication());
		app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.notes_view, null, "displayed", getClass().getSimpleName(), "");

	}
	
	/**
	 * Created as a field initializer, so it exists before onCreate passes it to the adapter. It
	 * only runs after a deletion, by which time nlv has been assigned.
	 */
	Handler refreshNotesListView = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) 
		{
			nlv.setColumns();
			return true;
		}
		
	});

	@Override
	public void finish()
	{
		// The request-code constant is sent as the result code.
		setResult(NOTES_LIST_REQUEST_CODE);

		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard using the root view's window token before the window goes away.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);

		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the menu has no items beyond the home
		// button.
		return true;
	}

	private void setupActionBar() {
		getSupportActionBar().setIcon(R.drawable.notes_category_icon);
		getSupportActionBar().setTitle(R.string.notes_category_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Expects msg.obj to be a Note; a null obj shows nothing. Choosing yes removes the note
	 * through a new NotesDB and asks fahfv to reload its notes, while no just dismisses. Returns
	 * false in every case, so the message is reported as unhandled.
	 */
	public static Handler getNotesPopupDialogHandler(final Activity activity, final FavsAndHistoryView fahfv, final Handler h)
	{
		return new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(android.os.Message msg) {

				final Note note = (Note) msg.obj;
				if(note != null) {
					android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(activity);
					adb.setMessage(activity.getString(R.string.remove_note_msg_1) + note.getTitle() + activity.getString(R.string.remove_note_msg_2_default));
					adb.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(note != null) {
								(new NotesDB(activity)).removeNote(note);
								fahfv.refreshNotes();
							}
						}

					});
					adb.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
											int which) {

							dialog.dismiss();
						}
					});

					adb.create().show();
				}

				return false;
			}

		});
	}

}
