package com.quanetix.android.medline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.quanetix.android.R;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Savable;

import java.util.ArrayList;

/**
 * The tag picker of a favorite (record, citation or search): one check box per tag already in use, checked where the
 * favorite has that tag, and a field for new tags (several may be separated by commas).
 * On OK the favorite's tags in {@link FavoritesDB} are changed to match and the done handler is told.
 */
public class TagDialogView {
	private FavMedRecord rec;
	private ArrayList<String> recTags;
	private ArrayList<CheckBox> tagCBs = new ArrayList<CheckBox>();
	private EditText newTagET;
	private ScrollView sv;

	public TagDialogView(Activity a, FavMedRecord rec) {
		this.rec = rec;
		// A snapshot. saveTags compares the boxes against it, not against the database at OK time.
		recTags = getTagsForFavMedRec(a, rec);

		// 16 dp in pixels.
		int pad = (int) (16 * a.getResources().getDisplayMetrics().density);
		LinearLayout ll = new LinearLayout(a);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(pad, pad, pad, 0);

		newTagET = new EditText(a);
		newTagET.setSingleLine(true);
		newTagET.setInputType(InputType.TYPE_CLASS_TEXT);
		newTagET.setHint(R.string.tag_dialog_new_tag_hint);
		ll.addView(newTagET);

		ArrayList<String> allTags = FavoritesDB.getInstance(a).getAllTags();
		// With no tags yet, only the new-tag field is shown.
		if (allTags != null) {
			for (String tag : allTags) {
				CheckBox cb = new CheckBox(a);
				cb.setText(tag);
				cb.setChecked(recTags.contains(tag));
				tagCBs.add(cb);
				ll.addView(cb);
			}
		}

		sv = new ScrollView(a);
		sv.addView(ll);
	}

	/** the tags of this favorite as they are in the favorites db */
	public static ArrayList<String> getTagsForFavMedRec(Context context, FavMedRecord favMedRec) {
		// A copy, so the caller may change the list.
		return new ArrayList<String>(FavoritesDB.getInstance(context).getTagsForSavable(favMedRec.getSavable()));
	}

	public void show(final Activity a, final Handler doneHandler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(R.string.tag_favorite);
		builder.setView(sv);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Saved before the handler is told, so the handler sees the new tags.
				saveTags(a);
				dialog.dismiss();
				if (doneHandler != null)
					doneHandler.sendEmptyMessage(0);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void saveTags(Context context) {
		ArrayList<String> tagsToAdd = new ArrayList<String>();
		ArrayList<String> tagsToRemove = new ArrayList<String>();
		for (CheckBox cb : tagCBs) {
			String tag = cb.getText().toString();
			if (cb.isChecked() && !recTags.contains(tag))
				tagsToAdd.add(tag);
			else if (!cb.isChecked() && recTags.contains(tag))
				tagsToRemove.add(tag);
		}
		// For example, " #work, home ,," gives "work" and "home". Empty pieces are skipped.
		for (String newTag : newTagET.getText().toString().split(",")) {
			String tag = newTag.trim();
			if (tag.startsWith("#"))
				tag = tag.substring(1).trim();
			if (tag.length() == 0)
				continue;
			if (recTags.contains(tag))
				tagsToRemove.remove(tag); // typed in again: the favorite keeps it
			else if (!tagsToAdd.contains(tag))
				tagsToAdd.add(tag);
		}

		Savable savable = rec.getSavable();
		FavoritesDB favDB = FavoritesDB.getInstance(context);
		// Nothing changed means no database call and no new time. true makes a change stamp the
		// row so the next sync sends it.
		if (tagsToRemove.size() > 0)
			favDB.removeRecFromSpecificTags(savable, tagsToRemove, true);
		if (tagsToAdd.size() > 0)
			favDB.addTagsToDB(savable, tagsToAdd, true);
	}
}
