package com.quanetix.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quanetix.android.R;

import java.util.ArrayList;

// The note editor: the note's text and colour, with Cancel / Delete / Save.
// Messages to the handler (obj = the note, arg1 = the index given): what 0 = cancelled, 1 = save, 2 = delete.
public class NotesView extends LinearLayout {

	/**
	 * The what values of the handler's messages. The handler relies on these numbers.
	 */
	private static final int CANCEL = 0;
	private static final int SAVE = 1;
	private static final int DELETE = 2;

	private Activity activity;
	private Handler notesHandler;
	private Note note;
	private int index;
	private EditText noteET;
	private Note.ColorEnum color;				// the colour picked, null while the note keeps its own
	private ArrayList<Button> colorButtons = new ArrayList<Button>();
	/**
	 * In the same order as colorButtons. showSelectedColor matches them by index.
	 */
	private ArrayList<Note.ColorInfo> colors = Note.createColorInfoListForProfile();
	private Dialog dialog = null;

	// editing: the note exists already, so it can also be deleted
	public NotesView(Activity activity, Handler notesHandler, Note note, int index, boolean editing) {
		super(activity);
		this.activity = activity;
		this.notesHandler = notesHandler;
		this.note = note;
		this.index = index;
		setOrientation(VERTICAL);
		// 10 dp in pixels.
		int pad = (int) (10 * activity.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);

		// colours
		LinearLayout colorsLL = new LinearLayout(activity);
		colorsLL.setOrientation(HORIZONTAL);
		for (int i = 0; i < colors.size(); i++) {
			final Note.ColorInfo ci = colors.get(i);
			Button b = new Button(activity);
			b.setBackgroundColor(ci.getColorInt());
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					color = ci.getColorEnum();
					showSelectedColor(color);
				}
			});
			colorButtons.add(b);
			// Width 0 with weight 1: the colour buttons share the row equally.
			colorsLL.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		addView(colorsLL, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Runs before noteET exists, so only the check marks are set here. The background is set
		// just below.
		showSelectedColor(note.getColorInfo().getColorEnum());

		// text
		noteET = new EditText(activity);
		noteET.setMinLines(4);
		noteET.setText(note.getNote());
		noteET.setBackgroundColor(note.getColorInfo().getColorInt());
		addView(noteET, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// buttons
		LinearLayout buttonsLL = new LinearLayout(activity);
		buttonsLL.setOrientation(HORIZONTAL);
		Button cancelB = new Button(activity);
		cancelB.setText(R.string.cancel);
		cancelB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send(CANCEL);
			}
		});
		buttonsLL.addView(cancelB, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		// Delete is offered only when editing an existing editable note. Save is offered for any
		// editable note.
		if (note.isEditable()) {
			if (editing) {
				Button deleteB = new Button(activity);
				deleteB.setText(R.string.notes_delete);
				deleteB.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						confirmDelete();
					}
				});
				buttonsLL.addView(deleteB, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			Button saveB = new Button(activity);
			saveB.setText(R.string.ub_save);
			saveB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Text and colour go into the note only on Save. Cancel and Delete leave the
					// Note object as it was.
					note.setNote(noteET.getText().toString());
					if (color != null) {
						note.getColorInfo().setColorEnum(color);
					}
					send(SAVE);
				}
			});
			buttonsLL.addView(saveB, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		else {
			// notes that are not the user's (Note.isEditable) are only shown
			noteET.setEnabled(false);
			for (Button b : colorButtons) {
				b.setEnabled(false);
			}
		}
		addView(buttonsLL, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void showSelectedColor(Note.ColorEnum selected) {
		for (int i = 0; i < colors.size(); i++) {
			Note.ColorInfo ci = colors.get(i);
			colorButtons.get(i).setText(ci.getColorEnum() == selected ? "\u2713" : "");
			colorButtons.get(i).setContentDescription(ci.getColorTitle());
			// noteET is still null during the call from the constructor.
			if (ci.getColorEnum() == selected && noteET != null) {
				noteET.setBackgroundColor(ci.getColorInt());
			}
		}
	}

	private void confirmDelete() {
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setMessage(R.string.notes_delete_confirmation);
		adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				send(DELETE);
			}
		});
		// No only closes the confirmation. The editor stays open.
		adb.setNegativeButton(R.string.no, null);
		adb.show();
	}

	// tells the handler, then closes the dialog
	private void send(int what) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = note;
		msg.arg1 = index;
		notesHandler.sendMessage(msg);
		closeNotesDialog();
	}

	public void showNotesDialog(NotesView notesView) {
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(notesView);
		// Touching outside or pressing Back cancels, which is reported as CANCEL.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				send(CANCEL);
			}
		});
		dialog.show();
	}

	public void closeNotesDialog() {
		// The check guards a close before showNotesDialog, or after the dialog is gone.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
