/*
 * Supplies the rows of a notes-only saved-items list, built from notes read through NotesDB and
 * narrowed by a NoteFilter. Setting a filter or asking for a refresh re-queries the notes, drops
 * notes whose record no longer exists, wraps each remaining note in a NoteAdapterItem and redraws
 * the list. The view holder fills each row from its note and category, and taps and long presses
 * are passed to the listener given through setOnNoteItemClickListener.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetix.android.MedlineCitationActivity;
import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;

import java.util.ArrayList;
import java.util.Comparator;

public class NotesOnlyAdapter extends SavedItemAdapter {
    private Activity act;
    private NoteFilter noteFilter;
    /**
     * Notes from the last query; pruned in place by removeNotesOfAbsentRecords, so its size
     * already excludes notes of missing records.
     */
    private ArrayList<Note> noteItems;
    private ArrayList<NoteAdapterItem> noteAdapterItems;
    private FavoritesFilterRecyclerAdapter.FilterType filterType;

    /**
     * Must be set before the user taps a row, since the click handlers call it without a null
     * check.
     */
    private OnSavedItemClickListener clickListener;
    public void setOnNoteItemClickListener(OnSavedItemClickListener listener) {
        clickListener = listener;
    }

    public NotesOnlyAdapter(Activity act) {
        this.act = act;
        noteAdapterItems = new ArrayList<>();
        // This all-notes list is replaced at once by setFilterType below, so the list shown is
        // always the filtered query.
        noteItems = NotesDB.getInstance(act).getAllNotes(act, true);
        setFilterType(new NoteFilter(act.getString(R.string.all_notes)));
    }

    public void setFilterType(NoteFilter noteFilter) {
        // Without an activity the filter is not stored and nothing is queried.
        if (act == null) {
            return;
        }
        this.noteFilter = noteFilter;
        noteItems = NotesDB.getInstance(act).getFilteredNotes(act, noteFilter);
        updateNoteAdapterItems(act, false);
    }

    public NoteFilter getNoteFilter() {
        return noteFilter;
    }

    public void updateNoteAdapterItems(Context context, boolean refreshFromDB) {
        // Rows are rebuilt from scratch on every call, so no stale wrapper survives a change of
        // filter.
        noteAdapterItems.clear();
        NotesDB notesDB = NotesDB.getInstance(context);

        // With refreshFromDB false the notes already held are reused, only pruned and rewrapped;
        // with true they are queried again, all notes when no filter is set.
        if (refreshFromDB) {
            if (noteFilter == null) {
                noteItems = notesDB.getAllNotes(context, true);
            }
            else {
                noteItems = notesDB.getFilteredNotes(context, noteFilter);
            }
        }
        Log.i("jjjnotes", "refreshFromDB: " + refreshFromDB + ", noteItems size: " + noteItems.size());
        removeNotesOfAbsentRecords(context, noteItems);
        for (Note note : noteItems) {
            noteAdapterItems.add(new NoteAdapterItem(note));
        }
        notifyDataSetChanged();
    }

    public static void removeNotesOfAbsentRecords(Context context, ArrayList<Note> notes) {
        CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(context);
        ArrayList<Note> notesToRemove = new ArrayList<>();
        // Medline citation notes are kept without a lookup; every other note is kept only if its
        // category and record code still resolve to a category.
        for (Note note : notes) {
            if (note.getCatcode() == MedlineCitationActivity.CATCODE) {
                continue;
            }
            if (categoriesDB.getCatWithRecCode(context, note.getCatcode(), note.getCode(), null) == null) {
                notesToRemove.add(note);
            }
        }
        Log.i("jjjnotes", "notesToRemove: " + notesToRemove.size());
        // Removal happens after the loop because removing from the list while iterating it with
        // for-each would throw.
        for (Note note : notesToRemove) {
            notes.remove(note);
        }
    }

    private NoteAdapterItem getItem(int pos) {
        return noteAdapterItems.get(pos);
    }

    @Override
    public NotesOnlyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.note_list_item_rl, parent, false);
        return new NotesOnlyViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return noteAdapterItems.size();
    }

    @Override
    public int getUnfilteredItemCount() {
        return noteItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so there is one view type.
        return 0;
    }

    @Override
    public void onBindViewHolder(SavedItemViewHolder viewHolder, int position) {
        NoteAdapterItem noteAdapterItem = getItem(position);
        viewHolder.updateUI(noteAdapterItem, position);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Note note = noteAdapterItem.note;
                if (note != null) {
                    // The note's string form marks it as clicked in this session before the
                    // listener is told.
                    setClickedOnThisSession(note.toString());
                    clickListener.onSavedItemClick(note);
                }
            }
        });
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Note note = noteAdapterItem.note;
                if (note != null) {
                    clickListener.onSavedItemLongClick(note);
                }
                // Returning true consumes the long press so the click handler is not run as well.
                return true;
            }
        });
    }

    public static void setListItemIcon(Activity act, Note note, NotesOnlyViewHolder viewHolder) {
    }

    public class NotesOnlyViewHolder extends SavedItemViewHolder {
        public NotesOnlyViewHolder(View view) {
            super(view);
        }

        @Override
        public void updateUI(Object listItem, int position) {
            // Rows that are not note items are left unchanged.
            if (!(listItem instanceof NoteAdapterItem))
                return;
            Note note = ((NoteAdapterItem)listItem).note;
            ContentCategory category = null;
            // Medline notes get a Medline category with the notes-citation icon; other notes look
            // up their category by code for the icon.
            if (note.getCatcode() == MedlineCitationActivity.CATCODE) {
                category = new MedlineCategory(act);
                ((MedlineCategory)category).setIconType(MedlineCategory.IconType.notes_citation);
            }
            else {
                category = CategoriesDB.getCategoriesDB(act).getCategory(act, note.getCatcode());
            }

            ImageView categoryIconIV = (ImageView) itemView.findViewById(R.id.icon_iv);
            TextView titleTV = (TextView) itemView.findViewById(R.id.title_tv);
            TextView locationTV = (TextView) itemView.findViewById(R.id.content_tv);
            TextView noteTV = (TextView) itemView.findViewById(R.id.note_tv);
            titleTV.setText(note.getTitle());
            // Notes shorter than 50 show only the first getLength characters of the start
            // location; a length of 20 shows 20 characters, while 50 or more shows it whole.
            locationTV.setText(note.getLength() < 50 ? note.getStartLocation().substring(0, note.getLength())
                    : note.getStartLocation());
            String noteText = note.getNote();
            // The note text view is hidden when the note has no text, so highlight-only notes take
            // less space.
            noteTV.setVisibility(noteText == null || noteText.length() == 0 ? View.GONE : View.VISIBLE);
            noteTV.setText(noteText);

            CatImageCache.getCatImageCache().getCatIcon(act, category, categoryIconIV, false);
            // The location text is backed with the note's own color.
            locationTV.setBackgroundColor(note.getColorInfo().getColorInt());
        }

        @Override
        public void setSelected(boolean selected) {

        }

        @Override
        public ViewGroup getClickableRL() {
            return null;
        }

    }
    static class NoteAdapterItem {
        public NoteAdapterItem(Note note) {
            this.note = note;
        }

        Note note;

        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (!(o instanceof NoteAdapterItem)) return false;
            NoteAdapterItem p = (NoteAdapterItem) o;
            // Two items are equal when their notes are equal, so comparisons follow Note.equals.
            return note.equals(p.note);
        }
    }

    // Orders notes by date
    private Comparator<Note> noteDateComparator = new Comparator<Note>()
    {
        @Override
        public int compare(Note note, Note note2)
        {
            // Order and direction come entirely from Note.compareDateTo.
            return note.compareDateTo(note2);
        }
    };
}
