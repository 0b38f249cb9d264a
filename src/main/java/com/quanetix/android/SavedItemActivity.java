package com.quanetix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.savables.DataChangedListener;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter;
import com.quanetix.android.savables.FavoritesOnlyFilterFragment;
import com.quanetix.android.savables.NotesOnlyFilterFragment;
import com.quanetix.android.savables.OnSavedItemClickListener;
import com.quanetix.android.savables.SavedItem;
import com.quanetix.android.savables.SavedItemFragmentListener;
import com.quanetix.android.savables.SavedItemLists;
import com.quanetix.android.savables.Updatable;

import java.util.ArrayList;

/**
 * Phone screen of the saved items: the favorites / notes / recents pager of SavedItemLists.
 * Its statics are shared with the other screens that list saved items (MainActivity, MedlineTabPrimeActivity).
 */
public class SavedItemActivity extends UBActivity implements SavedItemFragmentListener, OnSavedItemClickListener, DataChangedListener {

    // in the order of the pages of SavedItemLists when notes are enabled (setCurItem uses the ordinal)
    public enum SavedItemType {favorites, notes, recent}

    private SavedItemLists savedItemLists = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0);
        actionBar.setTitle(getResources().getString(R.string.app_title));

        SavedItemType savedItemType = null;
        Bundle extras = getIntent().getExtras();
        // The extra must hold a SavedItemType; any other type makes the cast throw a
        // ClassCastException.
        if (extras != null)
            savedItemType = (SavedItemType) extras.get("SAVED_ITEM_TYPE_ARG");
        // Without an extra the screen opens on the favorites.
        if (savedItemType == null)
            savedItemType = SavedItemType.favorites;

        // the filter fragments of SavedItemLists are added on top of the pager in favorites_fragment_container
        FrameLayout fl = new FrameLayout(this);
        // This id is the container that filterClick adds the filter panel to, so it must stay the
        // same.
        fl.setId(R.id.favorites_fragment_container);
        setContentView(fl);

        savedItemLists = new SavedItemLists(this, false);
        savedItemLists.addViewPagerToContainer(fl);
        savedItemLists.setCurItem(savedItemType);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // goBack returns false when the lists have nothing of their own to close; back then
        // finishes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && savedItemLists.goBack())
            return true;
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!savedItemLists.goBack())
                finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    // -------------------------------------------------------------------------------------
    // OnSavedItemClickListener's
    // -------------------------------------------------------------------------------------
    @Override
    public void onSavedItemClick(SavedItem item) {
        savedItemClick(this, item, null);
    }


    @Override
    public void onSavedItemLongClick(SavedItem item) {
        if (item instanceof Note) {
            savedItemLists.longClickNotes(this, item);
            return;
        }
        // Anything that is not a Note is taken to be a FavMedRecord, and another type throws a
        // ClassCastException. A null item passes the cast as null and is stopped below.
        final FavMedRecord fmr = (FavMedRecord) item;
        if (fmr == null || fmr.getSavable() == null)
            return;
        showFavoriteOptions(this, fmr, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // arg1 is the chosen option (0 pin, 1 tag, 2 remove); arg2 is 1 when the favorite
                // was pinned.
                savedItemLists.doFavListItemOption(SavedItemActivity.this, msg.arg1, fmr, msg.arg2 == 1);
                return false;
            }
        }));
    }


    @Override
    public void onSavedItemPin(SavedItem item) {
        if (item instanceof Note)
            return;
        FavMedRecord fmr = (FavMedRecord) item;
        if (fmr == null || fmr.getSavable() == null)
            return;
        // The pin state is read when the pin button is tapped, so the option toggles the current
        // state.
        boolean isPinned = FavoritesDB.getInstance(this).getTagsForSavable(fmr.getSavable()).contains("pin");
        savedItemLists.doFavListItemOption(this, 0, fmr, isPinned);
    }


    @Override
    public void onSavedItemTag(SavedItem item) {
        if (item instanceof Note)
            return;
        FavMedRecord fmr = (FavMedRecord) item;
        if (fmr == null || fmr.getSavable() == null)
            return;
        savedItemLists.doFavListItemOption(this, 1, fmr, false);
    }


    @Override
    public void onSavedItemDelete(SavedItem item) {
        if (item instanceof Note)
            return;
        FavMedRecord fmr = (FavMedRecord) item;
        if (fmr == null || fmr.getSavable() == null)
            return;
        savedItemLists.doFavListItemOption(this, 2, fmr, false);
    }


    // -------------------------------------------------------------------------------------
    // SavedItemFragmentListener's and DataChangedListener's
    // -------------------------------------------------------------------------------------
    @Override
    public void onFilterClick() {
        savedItemLists.onFilterClick();
    }


    @Override
    public void handleFilterSelection(Object selection, String filterTag) {
        savedItemLists.handleFilterSelection(selection, filterTag);
    }


    @Override
    public void onSearched(String text) {
        savedItemLists.onSearched(text);
    }


    @Override
    public void onRefreshed() {
        savedItemLists.onRefreshed();
    }


    @Override
    public void notifyFavoritesChanged() {
        savedItemLists.notifyFavoritesChanged();
    }


    @Override
    public void notifyNotesChanged() {
        savedItemLists.notifyNotesChanged();
    }


    // -------------------------------------------------------------------------------------
    // shared by the screens that list saved items
    // -------------------------------------------------------------------------------------

    /**
     * Opens a saved item: a record in the record viewer (type 2 in the exam screen), a PRIME search or citation
     * in PRIME. A screen that shows PRIME itself passes medlineHandler: it gets the search or citation as msg.obj
     * (arg1 = MedlCitationFrag.UIMode ordinal).
     */
    public static void savedItemClick(UBActivity activity, SavedItem item, Handler medlineHandler) {
        SavedItem clickedItem = item;
        // A note opens at its own anchor, e.g. the note with id 12 at "note-12".
        if (clickedItem instanceof Note) { // a note opens its record (or citation) at the note
            Note note = (Note) item;
            FavMedRecord fmr = note.toFavMedRec(activity);
            fmr.setAnchor("note-" + note.getDBID());
            clickedItem = fmr;
        }
        // Items of any other kind do nothing.
        if (!(clickedItem instanceof FavMedRecord))
            return;

        FavMedRecord fmr = (FavMedRecord) clickedItem;
        // A PRIME item wins over a record: the record is only opened when there is no PRIME
        // savable.
        MedlineDBSavable dbSav = fmr.getMedlineSavable();
        if (dbSav != null) {
            if (medlineHandler != null) {
                Message msg = new Message();
                msg.obj = dbSav;
                // arg1 is citation_view for searches too; the receiving screen tells them apart by
                // the class of msg.obj.
                msg.arg1 = MedlCitationFrag.UIMode.citation_view.ordinal();
                medlineHandler.sendMessage(msg);
            } else if (dbSav instanceof SearchData)
                openMedlineActivity(activity, new MedlineCategory(activity), dbSav);
            else
                openMedlineActivity(activity, new MedlineCategory(activity), dbSav, false, false, null, MedlCitationFrag.UIMode.citation_view, null);
        } else if (fmr.getRecord() != null) {
            Record rec = fmr.getRecord();
            Intent intent = new Intent();
            // A record of type 2 is an exam and opens in the exam screen.
            if (rec.getType(activity) == 2)
                intent.setClass(activity, ExamActivity.class);
            else
                intent.setClass(activity, getTabMode() ? IndexAndRecActivity.class : RecordActivity.class);
            intent.putExtra(IntentExtraField.record.name(), rec);
            activity.startActivityForResult(intent, 0);
        }
    }


    /**
     * Long click on a saved item of a list fragment (FavoritesOnlyFragment or NotesOnlyFragment):
     * a note can be deleted, a favorite pinned, tagged or removed; the fragment is updated afterwards.
     */
    public static void savedItemLongClick(final UBActivity activity, SavedItem item, final Fragment frag) {
        // frag must implement Updatable; otherwise this cast throws a ClassCastException.
        final Updatable list = (Updatable) frag;
        if (item instanceof Note) {
            final Note note = (Note) item;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.remove_note_msg_1) + note.getTitle() + activity.getString(R.string.remove_note_msg_2_default));
            builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new NotesDB(activity).removeNote(note);
                    list.update(true);
                }
            });
            builder.setNegativeButton(activity.getString(R.string.no), null);
            builder.create().show();
            return;
        }

        final FavMedRecord fmr = (FavMedRecord) item;
        if (fmr == null || fmr.getSavable() == null)
            return;
        showFavoriteOptions(activity, fmr, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                com.quanetix.android.record.Savable savable = fmr.getSavable();
                FavoritesDB favDB = FavoritesDB.getInstance(activity);
                switch (msg.arg1) {
                    case 0: // pin / unpin
                        ArrayList<String> pinArr = new ArrayList<String>();
                        pinArr.add("pin");
                        // arg2 is the pin state when the dialog opened, so the same option pins or
                        // unpins.
                        if (msg.arg2 == 1)
                            favDB.removeRecFromSpecificTags(savable, pinArr, true);
                        else
                            favDB.addTagsToDB(savable, pinArr, true);
                        list.update(false);
                        break;
                    case 1: // tags
                        new TagDialogView(activity, fmr).show(activity, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                list.update(false);
                                return false;
                            }
                        }));
                        break;
                    case 2: // remove
                        // Removing a favorite also takes it out of every tag, the pin tag
                        // included.
                        favDB.removeSavable(savable);
                        favDB.removeRecFromAllTags(savable);
                        list.update(false);
                        break;
                }
                return false;
            }
        }));
    }


    // the pin / tag / remove dialog of a favorite; optionHandler gets the option as arg1 and arg2 = 1 if it is pinned
    private static void showFavoriteOptions(UBActivity activity, FavMedRecord fmr, final Handler optionHandler) {
        // The pin state is read when the dialog is built; both the first option's text and arg2
        // come from it.
        final boolean isPinned = FavoritesDB.getInstance(activity).getTagsForSavable(fmr.getSavable()).contains("pin");
        final String[] options = {activity.getString(isPinned ? R.string.unpin_favorite : R.string.pin_favorite),
                activity.getString(R.string.tag_favorite), activity.getString(R.string.remove_favorite)};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message msg = new Message();
                // which is the option's index in the array above: 0 pin/unpin, 1 tag, 2 remove.
                msg.arg1 = which;
                msg.arg2 = isPinned ? 1 : 0;
                optionHandler.sendMessage(msg);
            }
        });
        builder.create().show();
    }


    /** Slides the filter panel of the current list (favorites or notes) into containerId */
    public static void filterClick(UBActivity activity, SavedItemType type, FavoritesFilterRecyclerAdapter.FilterType favsFilter,
                                   String favsTag, NoteFilter noteFilter, int containerId) {
        String tag = getFilterFragmentClassName(type);
        // The recents have no filter (null tag). A panel that is already shown is not added a
        // second time.
        if (tag == null || activity.getSupportFragmentManager().findFragmentByTag(tag) != null)
            return;

        Fragment filterFrag = type == SavedItemType.notes ? NotesOnlyFilterFragment.newInstance(noteFilter)
                : FavoritesOnlyFilterFragment.newInstance(favsFilter, favsTag);
        // The same slide animations are used for the pop, and the back stack entry lets back close
        // the panel.
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slideupinfast, R.anim.slidedownoutfast,
                        R.anim.slideupinfast, R.anim.slidedownoutfast)
                .add(containerId, filterFrag, tag)
                .addToBackStack(tag)
                .commit();
    }


    /** the tag (class name) of the filter fragment of a list; null for the recents, which have no filter */
    public static String getFilterFragmentClassName(SavedItemType type) {
        switch (type) {
            case favorites:
                return FavoritesOnlyFilterFragment.class.getName();
            case notes:
                return NotesOnlyFilterFragment.class.getName();
        }
        // Reached only for the recents.
        return null;
    }


    /**
     * Returns a handler that, when it gets a message, asks whether to clear the recent items and, if so,
     * clears them and notifies postClearHandler. cancelHandler (may be null) is notified on cancel.
     */
    public static Handler getClearHistoryDialogHandler(final UBActivity activity, final Handler cancelHandler, final Handler postClearHandler) {
        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                showMessageDialogCancelAndOption(activity, activity.getString(R.string.clear_recents_confirm_msg),
                        activity.getString(R.string.yes), null, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // Every recent item is removed, not only the ones listed.
                                HistoryDB.getInstance(activity).removeAll();
                                Toast.makeText(activity, activity.getString(R.string.clear_recents_msg), Toast.LENGTH_SHORT).show();
                                if (postClearHandler != null)
                                    postClearHandler.sendEmptyMessage(0);
                                return false;
                            }
                        }), cancelHandler);
                return false;
            }
        });
    }
}
