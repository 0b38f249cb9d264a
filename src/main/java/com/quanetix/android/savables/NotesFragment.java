/*
 * Shows the user's saved notes in a list, with a filter picker and tap/long-press actions, inside
 * a screen that can be saved. onCreateView inflates the layout, adds a hidden filter list and
 * starts a note sync. When the sync's handler receives a message, initialize builds the list
 * adapter, and later calls with reload true only re-filter or refresh that same adapter. The
 * fragment swaps between the filter list and the notes list by toggling visibility. Choosing a
 * filter arrives as a Message on notesFilterHandler, which filters the adapter and restores the
 * notes list.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesFilterListView;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.view.FavsAndHistoryView;

public class NotesFragment extends Fragment implements Savable {
    /**
     * Argument key checked in onCreate; any non-null Parcelable stored under it sets isMedl.
     */
    public static final String ARG_PARAM1 = "isMedl";
    private NotesDB notesDB;
    private boolean isMedl = false;

    private RelativeLayout notesRL;
    private LinearLayout noNotesContentLL;
    private ListView notesLV;
    private RelativeLayout topButtonsRL;
    /**
     * Created only by a non-reload initialize; the reload path, the filter handler and the delete
     * dialog all call it, so they depend on that first initialize having run.
     */
    private NotesListAdapter notesDBLM = null; // notes list manager db
    private Button filterNotesB = null;
    /**
     * Last filter chosen from the filter list; null until the user picks one, in which case a
     * reload refreshes without filtering.
     */
    private NoteFilter noteFilter = null;
    private Button filterFavoritesB = null;
    private NotesFilterListView notesFilterLV;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // isMedl is set only when both the argument bundle and the Parcelable under ARG_PARAM1
        // exist, and stays false otherwise.
        if (bundle != null)
            if (bundle.getParcelable(ARG_PARAM1) != null)
                isMedl = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        notesRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_rl, null);
        noNotesContentLL = notesRL.findViewById(R.id.no_notes_content_ll);
        topButtonsRL = notesRL.findViewById(R.id.top_buttons_rl);

        // The filter list reports the chosen filter through notesFilterHandler, so that handler
        // must exist before this view is created; it is a field initializer and so it does.
        notesFilterLV = new NotesFilterListView(getActivity(), notesFilterHandler);
        notesRL.addView(notesFilterLV);
        // Starts hidden; showNoteFilters makes it visible and updateFilterButton hides it again.
        notesFilterLV.setVisibility(View.GONE);

        SyncNotes syncNotes = SyncNotes.getSyncNotes(getContext());
        // The notes list is not built here but after the sync posts a message, so the adapter is
        // null until then.
        syncNotes.sync(false, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                initialize(FavsAndHistoryView.ViewAllClickType.favorites, false);
                return false;
            }
        }));
        return notesRL;
	}

    @Override
    public void initialize(FavsAndHistoryView.ViewAllClickType viewAllClickType, boolean reload) {
        final Activity activity = getActivity();
        // Returns without work when the fragment is detached or its view has not been created yet,
        // so early calls are ignored rather than failing.
        if (activity == null || notesRL == null)
            return;
        notesDB = new NotesDB(activity);
        // Must follow the NotesDB creation above, because setupNotesButton reads the active notes
        // count from notesDB.
        setupNotesButton();

        if (reload) {
            // A reload keeps the current adapter and reapplies the chosen filter, so the user's
            // filter survives edits such as a deletion.
            if (noteFilter != null) {
                notesDBLM.filterNotes(noteFilter);
            } else {
                notesDBLM.refresh();
            }
        }
        else {
            notesLV = (ListView) notesRL.findViewById(R.id.records_lv);
            notesDBLM = new NotesListAdapter(activity, notesDB.getAllNotes(activity, true), null);
            notesLV.setEmptyView(noNotesContentLL);
            notesDBLM.setListType(NotesListAdapter.ListType.NOTES_LIST_SMALL);
            // setEmptyView above means the list is replaced by the no-notes layout whenever the
            // adapter has no rows.
            setUpListView(activity, notesLV, notesDBLM);
        }
        UBAndroid myApp = ((UBAndroid) activity.getApplication());
        myApp.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.notes_view, null, "displayed",
                this.getClass().getSimpleName(), "");
    }

    @Override
    public void save() {
    }

    private void setUpListView(final Activity act, final ListView lv, final NotesListAdapter adapter) {
        final boolean isTab = UBActivity.getTabMode();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {

                // Positions come from the adapter, so each item is a Note that is converted to a
                // saved record to decide which screen opens.
                Note note = (Note) adapter.getItem(position);
                FavMedRecord favMedRecord = note.toFavMedRec(act);
                // The anchor names the note's place in the opened content; a note with DBID 42
                // gets "note-42".
                favMedRecord.setAnchor("note-" + note.getDBID());
                // A Medline citation is checked first and opens in citation view; only when there
                // is none is the plain record used.
                if (favMedRecord.getMedlineSavable() != null) {
                    MedlineCategory medlCat = new MedlineCategory(getContext());
                    UBActivity.openMedlineActivity(getActivity(), medlCat,
                            favMedRecord.getMedlineSavable(), false, false, null, MedlCitationFrag.UIMode.citation_view, null);
                } else if (favMedRecord.getRecord() != null) {
                    Record r = favMedRecord.getRecord();
                    Intent intent = new Intent();
                    intent.putExtra(UBActivity.IntentExtraField.record.name(), r);
                    // record type 2 opens in the exam screen
                    if (isTab) {
                        // On tablets records open in the combined index-and-record screen, on
                        // phones in the single record screen.
                        intent.setClass(act, r.getType(act) == 2 ? ExamActivity.class : IndexAndRecActivity.class);
                    } else {
                        intent.setClass(act, r.getType(act) == 2 ? ExamActivity.class : RecordActivity.class);
                    }
                    // Request code 0 is used for every record opened from this list.
                    act.startActivityForResult(intent, 0);
                }
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> listView, View itemView, int position, long id) {

                NotesListAdapter adap = (NotesListAdapter) listView.getAdapter();
                Note note = (Note) adap.getItem(position);
                notesDeleteDialog(note);
                // Returning true consumes the long press so a normal item click does not also
                // fire.
                return true;
            }

        });
    }

    private Handler notesFilterHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The message's obj must be a NoteFilter; it is stored so that later reloads reuse it.
            noteFilter = (NoteFilter) msg.obj;
            notesDBLM.filterNotes(noteFilter);
            updateFilterButton(noteFilter);
            return true;
        }
    });

    private void notesDeleteDialog(final Note note) {
        final Activity activity = getActivity();
        if (activity == null)
            return;
        if (note == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The prompt is built from two strings with the note title between them.
        builder.setMessage(activity.getString(R.string.remove_note_msg_1) + note.getTitle()
                + activity.getString(R.string.remove_note_msg_2_default));
        builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The fragment may have been detached while the dialog was open, so the activity
                // is fetched again at click time.
                FragmentActivity act = getActivity();
                if (act == null)
                    return;
                if (note != null) {
                    NotesDB db = new NotesDB(act);
                    db.removeNote(note);
                    notesDBLM.refresh();
                    // After deleting, the reload path reapplies any filter and setupNotesButton
                    // recounts active notes, hiding the filter button when none remain.
                    initialize(FavsAndHistoryView.ViewAllClickType.notes, true);
                }
            }
        });
        builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void updateFilterButton(NoteFilter noteFilter) {
        Activity activity = getActivity();
        if (activity == null)
            return;

        // Every " - " is removed from the filter title, so "Notes - Red" becomes "NotesRed" before
        // the arrow is added.
        String newFilterName = noteFilter.getTitle().replaceAll(" - ", "");
        filterNotesB.setText(newFilterName + "  ▼");
        // The button takes a color chosen for that filter, matching the filter list.
        filterNotesB.setBackgroundColor(NoteFilter.getFilterButtonColor(noteFilter, activity));
        // Undoes showNoteFilters: the filter list is hidden and the buttons and notes list return.
        notesFilterLV.setVisibility(View.GONE);
        topButtonsRL.setVisibility(View.VISIBLE);
        notesLV.setVisibility(View.VISIBLE);
    }

    private void setupNotesButton() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        if (notesRL == null)
            return;
        RelativeLayout root = notesRL;
        topButtonsRL = (RelativeLayout) root.findViewById(R.id.top_buttons_rl);
        filterNotesB = (Button) topButtonsRL.findViewById(R.id.filter_notes_b);
        filterFavoritesB = (Button) topButtonsRL.findViewById(R.id.filter_favorites_b);

        // Only the notes filter button is used here, so the favorites button is hidden and the
        // remaining one centered.
        filterFavoritesB.setVisibility(View.GONE);
        topButtonsRL.setGravity(Gravity.CENTER_HORIZONTAL);

        int activeNotesSize = notesDB.activeNotesSize(activity);
        // With zero (or a negative count of) active notes the whole button row is hidden, leaving
        // only the list or its empty view.
        if (activeNotesSize <= 0) {
            topButtonsRL.setVisibility(View.GONE);
        } else {
            topButtonsRL.setVisibility(View.VISIBLE);
        }
        filterNotesB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context context = getActivity();
                if (context == null) {
                    return;
                }
                showNoteFilters(context);
            }
        });
    }

    public void showNoteFilters(Context context) {
        // Replaces the notes list and buttons with the filter list until a filter is chosen.
        notesLV.setVisibility(View.GONE);
        topButtonsRL.setVisibility(View.GONE);
        notesFilterLV.setVisibility(View.VISIBLE);
    }

}
