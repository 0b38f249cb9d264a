/*
 * Adapts a list of Note objects for a grid in one of two layouts: a large one with edit and delete
 * buttons, or a small one with category icon, quoted text and note. Edits and deletions started
 * from a row come back through notesHandler, which saves changes to NotesDB and drops deleted
 * notes from both the list and the database. After a deletion the owner's refreshNotesListView
 * handler is pinged, and if no notes remain the activity is finished. filterNotes and refresh
 * replace the list from NotesDB, and every list load passes through
 * NotesOnlyAdapter.removeNotesOfAbsentRecords first.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetix.android.MedlineCitationActivity;
import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.savables.NotesOnlyAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotesListAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<Note> noteItems;
	
	private ListType listType = ListType.NOTES_LIST_LARGE;// default

	private Handler refreshNotesListView;

    /**
     * The list reference is kept, not copied, and is passed to removeNotesOfAbsentRecords before
     * anything is shown. listType is always large here, and only setListType changes it.
     */
    public NotesListAdapter(Activity activity, ArrayList<Note> noteItems, Handler refreshNotesListView) {
        this.activity = activity;
        this.noteItems = noteItems;
        this.listType = ListType.NOTES_LIST_LARGE;
		this.refreshNotesListView = refreshNotesListView;
        NotesOnlyAdapter.removeNotesOfAbsentRecords(activity, noteItems);
    }

    @Override
    public int getCount() {
        return noteItems.size();
    }

    @Override
    public Object getItem(int position) {
        return noteItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      
		Log.i("jjjsync","NotesListAdapter.getView(), position: " + position);

		View v = null;
		
		// Any other ListType falls back to the large layout.
		switch (listType) {
		case NOTES_LIST_LARGE:
			v = getViewLarge(activity, position, convertView, parent);
			break;
		case NOTES_LIST_SMALL:
			v = getViewSmall(position, convertView, parent);
			break;
		default:
			v = getViewLarge(activity, position, convertView, parent);
			break;
		}
		
		return v;

	}
	
	/**
	 * Click listeners capture position, so they act on whatever note sits at that index when
	 * clicked.
	 */
	public View getViewLarge(final Activity activity, final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.note_item_large_rl, null);
        TextView noteTV = (TextView) convertView.findViewById(R.id.note_tv);

		ImageButton editButton = (ImageButton) convertView.findViewById(R.id.bt_notes_edit);
		ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.bt_notes_delete);

		// Tapping the note text and tapping edit both open the same NotesView dialog wired to
		// notesHandler, with the row's index so the dialog can refer back to it.
		View.OnClickListener noteTVClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				NotesView nv = new NotesView(activity, notesHandler, noteItems.get(position), position, true);				
				nv.showNotesDialog(nv);
			}
		};

		noteTV.setOnClickListener(noteTVClickListener);

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NotesView nv = new NotesView(activity, notesHandler, noteItems.get(position), position, true);
				nv.showNotesDialog(nv);
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The dialog cannot be cancelled, so the user must answer yes or no; only yes
				// deletes.
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.notes_delete_confirmation).setCancelable(false).setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deleteNote(position);
							}
						});
				builder.setNegativeButton("No", null).show();

			}
		});

		// Non-editable notes show no edit or delete button, though tapping the text still opens
		// the dialog.
		if (!noteItems.get(position).isEditable()) {
			deleteButton.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
		}

        // This is the same view as noteTV, since both use R.id.note_tv; the note text is drawn on
        // the note's own color.
        TextView colorTV = (TextView) convertView.findViewById(R.id.note_tv);
        colorTV.setBackgroundColor(noteItems.get(position).getColorInfo().getColorInt());
        colorTV.setText(noteItems.get(position).getNote());
        return convertView;
    }

	/**
	 * The Note is fetched before removeNote drops it from the list, because the database call
	 * needs the object. The order is list, then database, then adapter notifications. When the
	 * list becomes empty, for example after deleting the only note, the hosting activity finishes.
	 */
	private void deleteNote(int position) {

		NotesDB notesDB = new NotesDB(activity);
		Note note = noteItems.get(position);
		removeNote(position);
		notesDB.removeNote(note);
		notifyDataSetChanged();
		notifyDataSetInvalidated();

		if (refreshNotesListView != null) {
			// Lets the owner recompute its layout, such as the grid's column count.
			refreshNotesListView.sendEmptyMessage(0);
		}

		if (getCount() == 0 && activity != null) {
			activity.finish();
		}

	}

	// what: 0 = no action, 1 = note updated, 2 = delete note at arg1
	private Handler notesHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			NotesDB notesDB = NotesDB.getInstance(activity);
			final Note note = (Note) msg.obj;

			switch (msg.what) {
				case 0:
					break;
				case 1:
					// For what 1, msg.obj must be a Note. A saved note becomes type MBN when its
					// color is blue and FTD otherwise, before the update is written.
					if (note.getColorInfo().getColorEnum() == Note.ColorEnum.blue) {
						note.setType(Note.Type.MBN);
					}
					else {
						note.setType(Note.Type.FTD);
					}
					notesDB.updateNote(note);
					notifyDataSetChanged();
					break;
				case 2:
					// arg1 carries the row index; -1 means the note is not in this list.
					int idx = msg.arg1;
					if (idx != -1) {
						deleteNote(idx);
					}

					break;
				default:
					// Unknown what codes are left unhandled.
					return false;
			}
			return true;
		}
	});

    /**
     * Notes with MedlineCitationActivity.CATCODE get a MedlineCategory with the citation icon.
     * Others look up their category in CategoriesDB, and CatImageCache loads that category's icon
     * into the row.
     */
    public View getViewSmall(int position, View convertView,
            ViewGroup parent) {
    	Note note = noteItems.get(position);
    	
    	//get category
    	ContentCategory cc = null;
    	if(note.getCatcode() == MedlineCitationActivity.CATCODE)
    	{
    		cc = new MedlineCategory(activity); 
    		((MedlineCategory)cc).setIconType(MedlineCategory.IconType.notes_citation);
    	}
    	else
    	{
    		CategoriesDB cdb = CategoriesDB.getCategoriesDB(activity);
        	cc = cdb.getCategory(activity, note.getCatcode());
    	}
    	
    	LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        convertView = inflater.inflate(R.layout.note_item_small_fl, null);
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon_iv);
        icon.setVisibility(View.VISIBLE);
        
        TextView titleTV = (TextView) convertView.findViewById(R.id.title_tv);
        titleTV.setText(note.getTitle());
        
        TextView contentTV = (TextView) convertView.findViewById(R.id.content_tv);
        // When getLength() is under 50, the start location is cut to that many characters: length
        // 20 shows the first 20. Otherwise the whole start location is shown. A start location
        // shorter than getLength() throws StringIndexOutOfBoundsException.
        contentTV.setText(
        		(
        		(note.getLength() < 50) ? 
        				(note.getStartLocation().substring(0, note.getLength())) : 
        					(note.getStartLocation())
        		));
        
        TextView noteTV = (TextView) convertView.findViewById(R.id.note_tv);
        noteTV.setText(note.getNote());

        CatImageCache cic = CatImageCache.getCatImageCache();
        cic.getCatIcon(activity, cc, icon, false);

        contentTV.setBackgroundColor(note.getColorInfo().getColorInt());
        return convertView;
    }
    
    /**
     * Changes only the list; callers must notify the adapter themselves.
     */
    public void removeNote(int idx)
    {
    	noteItems.remove(idx);
    }
    
    /**
     * Appends without notifying the adapter.
     */
    public void addNote(Note note)
    {
    	noteItems.add(note);
    }
    
	/**
	 * Takes effect at the next getView; no redraw is requested here.
	 */
	public void setListType(ListType listType) {
		this.listType = listType;
		
	}

	public static enum ListType {
		NOTES_LIST_LARGE, NOTES_LIST_SMALL
	}

    /**
     * Replaces the list with NotesDB's result for the filter, prunes it as the constructor does,
     * then redraws.
     */
    public void filterNotes(NoteFilter noteFilter) {
        NotesDB db = NotesDB.getInstance(activity);
        this.noteItems = db.getFilteredNotes(activity, noteFilter);
        NotesOnlyAdapter.removeNotesOfAbsentRecords(activity, noteItems);
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    public void refresh() {
        NotesDB db = NotesDB.getInstance(activity);
        // Reloads every note rather than reapplying the last filter.
        this.noteItems = db.getAllNotes(activity, true);
        NotesOnlyAdapter.removeNotesOfAbsentRecords(activity, noteItems);
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    public void sort() {
        // Orders notes by ascending getTime. Collections.sort is stable, so notes with equal times
        // keep their relative order. Nothing is redrawn until the caller notifies the adapter.
        Collections.sort(noteItems, new Comparator<Note>(){
            @Override
            public int compare(final Note object1, final Note object2) {
                if (object1.getTime() > object2.getTime()) {
                    return 1;
                }
                if (object1.getTime() < object2.getTime()) {
                    return -1;
                }
                return 0;
            }
        });
    }
}
