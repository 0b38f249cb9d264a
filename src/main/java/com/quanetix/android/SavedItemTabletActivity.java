/*
 * Hosts the tablet screen for saved items, with a pager of saved-item lists on the left and a
 * detail fragment on the right. onCreate builds one SavedItemLists for the requested type and
 * inflates the record layout once. initActivity then builds the layout for the current
 * orientation, both at creation and on every configuration change, and moves those same two pieces
 * into the new containers. Clicking an item collapses the left panel in portrait and shows a
 * RecordFrag, MedlResultsFrag or MedlCitationFrag on the right, or starts ExamActivity. The
 * fragment and its class name are kept so the up button and the action-mode callbacks can route to
 * it.
 */
package com.quanetix.android;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.MedlResultsFrag;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.notes.Note;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordFrag;
import com.quanetix.android.savables.DataChangedListener;
import com.quanetix.android.savables.OnSavedItemClickListener;
import com.quanetix.android.savables.SavedItem;
import com.quanetix.android.savables.SavedItemFragmentListener;
import com.quanetix.android.savables.SavedItemLists;

/**
 * The activity is the listener for the list fragments and for data changes, so most list events
 * arrive here and are passed on to savedItemLists.
 */
public class SavedItemTabletActivity extends UBActivity implements SavedItemFragmentListener, OnSavedItemClickListener, DataChangedListener {
    /**
     * Created once in onCreate and kept across every layout rebuild, so list state survives
     * orientation changes.
     */
    private SavedItemLists savedItemLists = null;
    /**
     * Container for the pager in the current layout; initActivity reassigns it each time it
     * inflates a layout.
     */
    private FrameLayout vpfl = null;
    /**
     * True only while the left panel is slid off-screen in portrait; initActivity resets it
     * because a fresh layout starts expanded.
     */
    private boolean vpflCollapsed = false;
    /**
     * Set only by setUpFragOnTheRight, and read by the up button and the action-mode handlers.
     */
    private Fragment fragOnTheRight = null;

    /**
     * Inflated once with no parent and re-parented into each new record_layout_fl.
     */
    private RelativeLayout recordLayoutRL = null;
    private FrameLayout recordLayoutFL = null;
    /**
     * Class name of fragOnTheRight, also used as its fragment tag; it is compared with class names
     * before fragOnTheRight is cast.
     */
    private String fragOnRightClassName = null;
    /**
     * Action mode being handled for the right fragment; non-null blocks handling of further modes
     * until onActionModeFinished clears it.
     */
    private ActionMode curActionMode = null;


    /**
     * Selects which fragment setUpFragOnTheRight creates.
     */
    private enum CurFragType {rf, mrf, mcf}  // rf=record frag, mrf=medline results frag, mcf=medline citation frag


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0);
        actionBar.setTitle(getResources().getString(R.string.app_title));


        // The launching intent must carry extras; a missing SAVED_ITEM_TYPE_ARG value falls back
        // to favorites.
        SavedItemActivity.SavedItemType savedItemType = (SavedItemActivity.SavedItemType) getIntent().getExtras().get("SAVED_ITEM_TYPE_ARG");
        if (savedItemType == null)
            savedItemType = SavedItemActivity.SavedItemType.favorites;

        savedItemLists = new SavedItemLists(this, false);
        savedItemLists.setCurItem(savedItemType);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent so initActivity can add it to whichever container the current
        // layout supplies.
        recordLayoutRL = (RelativeLayout) inflater.inflate(R.layout.record_layout_rl, null);

        initActivity();


    }


    /**
     * Chooses the landscape or portrait layout, then reattaches the existing pager and record
     * layout to the new views. The panel is marked expanded and the up indicator cleared to match.
     */
    private void initActivity() {
        int orientation = getResources().getConfiguration().orientation;
        Log.i("FAVS_NEW", "initActivity orientation: " + orientation);


        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            setContentView(R.layout.saved_item_tab_land_rl);
        else
            setContentView(R.layout.saved_item_tab_rl);


        // Clears the container from the previous layout before the pager is attached to the new
        // one.
        if (vpfl != null)
            vpfl.removeAllViews();

        //set up a ViewPager to display the saved item lists
        vpfl = (FrameLayout) findViewById(R.id.saved_item_frag_fl);
        savedItemLists.addViewPagerToContainer(vpfl);

        getSupportActionBar().setHomeAsUpIndicator(null);
        vpflCollapsed = false;

        //set onTouch listener for the right shadow so they can collapse the main panel
        FrameLayout favs_frag_right_shadow = (FrameLayout) findViewById(R.id.favs_frag_right_shadow);
        if (favs_frag_right_shadow != null) {
            // Touching the shadow collapses the left panel, which has no effect in landscape.
            // Returning false leaves the touch unconsumed.
            favs_frag_right_shadow.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    collapseLeftFrag();
                    return false;
                }
            });
        }

        // recordLayoutRL must leave its old parent before addView below, since a View with a
        // parent makes addView throw IllegalStateException.
        if (recordLayoutFL != null) {
            recordLayoutFL.removeAllViews();
        }

        recordLayoutFL = (FrameLayout) findViewById(R.id.record_layout_fl);

        recordLayoutFL.addView(recordLayoutRL);

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the views for the new orientation while keeping savedItemLists, recordLayoutRL
        // and the right fragment fields.
        initActivity();
    }


    @Override
    public void onStart() {
        super.onStart();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first lets the lists step back; default handling runs only when goBack reports
            // it did nothing.
            boolean didGoBack = savedItemLists.goBack();
            if (didGoBack)
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // This screen hides search and shows the home button from the shared main menu.
        searchItem.setVisible(false);
        MenuItem homeButtonMI = menu.findItem(R.id.home_button);
        homeButtonMI.setVisible(true);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up button acts in priority order: close an open filter fragment; otherwise refresh a
        // RecordFrag that is showing its find UI; otherwise expand a collapsed left panel;
        // otherwise go home.
        if (itemId == android.R.id.home) {
            if (getSupportFragmentManager().findFragmentByTag(savedItemLists.getFilterFragmentClassName()) != null)
                savedItemLists.removeFilterFragment();
            else {
                // The class-name check guards the cast to RecordFrag.
                if (fragOnRightClassName != null && fragOnRightClassName.equals(RecordFrag.class.getName()) && ((RecordFrag) fragOnTheRight).getShowingFind())
                    ((RecordFrag) fragOnTheRight).refreshActionBar();
                else {
                    if (getVPFLIsCollapsed())
                        expandLeftFrag();
                    else
                        goHome(this);
                }
            }
        } else if (itemId == R.id.home_button) {
            goHome(this);
        }
        // Reached for every item, including ones handled above.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Slides the panel left by its own width, so a width of 400 gives translationX -400. Portrait
     * only.
     */
    private void collapseLeftFrag() {
        if (!isLandscape(this) && !vpflCollapsed) {
            animateLeftFrag(-(vpfl.getWidth()));
            vpflCollapsed = true;
        }
    }


    private void expandLeftFrag() {
        if (!isLandscape(this) && vpflCollapsed) {
            animateLeftFrag(0);
            vpflCollapsed = false;
        }
    }


    /**
     * Landscape always reports expanded, whatever the flag holds.
     */
    private boolean getVPFLIsCollapsed() {
        return !isLandscape(this) && vpflCollapsed;
    }


    /**
     * Animates translationX over 300 ms, then sends a message delayed by the same 300 ms to swap
     * the up indicator. A negative target shows the toggle drawable and 0 removes it. The Handler
     * binds to the calling thread's looper, here the main thread.
     */
    private void animateLeftFrag(float targetVal) {
        View favsFragCont = findViewById(R.id.favorites_fragment_container);
        ObjectAnimator animation = ObjectAnimator.ofFloat(favsFragCont, "translationX", targetVal);
        animation.setDuration(300);
        animation.start();

        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                ActionBar actionBar = getSupportActionBar();
                if (targetVal < 0)
                    actionBar.setHomeAsUpIndicator(R.drawable.action_bar_toggle);
                else
                    actionBar.setHomeAsUpIndicator(null);
                return false;
            }
        }).sendEmptyMessageDelayed(0, 300);

    }


    // -------------------------------------------------------------------------------------
    // OnSavedItemClickListener's
    // -------------------------------------------------------------------------------------
    @Override
    public void onSavedItemClick(final SavedItem item) {
        // Every click first collapses the left panel in portrait so the detail fragment gets the
        // width.
        collapseLeftFrag();

        SavedItem clickedItem = item;
        // A note is turned into a FavMedRecord anchored "note-" plus its DB id, so DBID 12 gives
        // "note-12"; it then follows the favorites path.
        if (clickedItem instanceof Note) { //if it's a note create a fake fav med rec
            Note clickedNote = (Note) item;
            FavMedRecord fmr = clickedNote.toFavMedRec(this);
            fmr.setAnchor("note-" + clickedNote.getDBID());
            clickedItem = fmr;
        }

        if (clickedItem instanceof FavMedRecord) {
            FavMedRecord fmr = (FavMedRecord) clickedItem;
            // A Medline savable takes precedence over a record. SearchData opens the results
            // fragment, with a feed URL when the profile returns one. Any other savable opens the
            // citation view.
            if (fmr.getMedlineSavable() != null) {
                MedlineDBSavable dbSav = fmr.getMedlineSavable();
                if (dbSav instanceof SearchData) {
                    Bundle args = new Bundle();
                    args.putParcelable("medlCat", new MedlineCategory(this));
                    args.putParcelable("searchData", dbSav);
                    args.putBoolean("savedItemTabletAct", true);

                    String feedUrl = ForuProfile.getInstance(this).getSavedSearchFeedUrl(this, (SearchData) dbSav);
                    if (feedUrl != null)
                        args.putString("feedUrl", feedUrl);


                    setUpFragOnTheRight(CurFragType.mrf, args);
                } else {
                    Bundle args = new Bundle();
                    args.putParcelable("medlCat", new MedlineCategory(this));
                    args.putParcelable("citation", dbSav);
                    args.putInt("uiModeOrd", MedlCitationFrag.UIMode.citation_view.ordinal());
                    args.putBoolean("savedItemTabletAct", true);

                    setUpFragOnTheRight(CurFragType.mcf, args);
                }
            } else if (fmr.getRecord() != null) {
                Record rec = fmr.getRecord();
                if (rec != null) {
                    // record type 2 opens in the exam screen
                    if (getTabMode() && rec.getType(this) == 2) {
                        Intent intent = new Intent();
                        intent.setClass(this, ExamActivity.class);
                        intent.putExtra(IntentExtraField.record.name(), fmr.getRecord());
                        startActivityForResult(intent, 0);
                    } else {
                        Bundle args = new Bundle();
                        args.putParcelable("record", rec);
                        setUpFragOnTheRight(CurFragType.rf, args);
                    }
                }
            }
        }
    }


    @Override
    public void onSavedItemLongClick(final SavedItem actItem) {

        // Notes have their own long-click handling inside SavedItemLists.
        if (actItem instanceof Note) {
            savedItemLists.longClickNotes(this, actItem);
            return;
        }

        // Any non-Note item is cast to FavMedRecord; a null item or one without a savable does
        // nothing.
        final FavMedRecord fmr = (FavMedRecord) actItem;
        if (fmr == null || fmr.getSavable() == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        FavoritesDB favDB = FavoritesDB.getInstance(this);
        // Pin state is a "pin" tag on the savable, and it decides whether the first option reads
        // unpin or pin.
        final boolean isPinned = favDB.getTagsForSavable(fmr.getSavable()).contains("pin");
        final String[] options = {(isPinned ? getString(R.string.unpin_favorite) : getString(R.string.pin_favorite)), getString(R.string.tag_favorite), getString(R.string.remove_favorite)};

        // The chosen index, 0 to 2, matches the option order and the fixed indexes used by
        // onSavedItemPin, onSavedItemTag and onSavedItemDelete.
        builder.setItems(options,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savedItemLists.doFavListItemOption(SavedItemTabletActivity.this, which, fmr, isPinned);
                    }
                });

        builder.create().show();
    }


    @Override
    public void onSavedItemPin(SavedItem actItem) {
        if (actItem instanceof Note)
            return;

        FavMedRecord fmr = (FavMedRecord) actItem;
        if (fmr == null || fmr.getSavable() == null)
            return;

        FavoritesDB favDB = FavoritesDB.getInstance(this);
        boolean isPinned = favDB.getTagsForSavable(fmr.getSavable()).contains("pin");
        // Option 0 toggles pinning according to the pin state read just above.
        savedItemLists.doFavListItemOption(this, 0, fmr, isPinned);
    }


    @Override
    public void onSavedItemTag(SavedItem actItem) {
        if (actItem instanceof Note)
            return;
        FavMedRecord fmr = (FavMedRecord) actItem;
        if (fmr == null || fmr.getSavable() == null)
            return;
        // Option 1 is tagging; the pin flag is passed as false here and for delete.
        savedItemLists.doFavListItemOption(this, 1, fmr, false);
    }


    @Override
    public void onSavedItemDelete(SavedItem actItem) {
        if (actItem instanceof Note)
            return;
        FavMedRecord fmr = (FavMedRecord) actItem;
        if (fmr == null || fmr.getSavable() == null)
            return;
        savedItemLists.doFavListItemOption(this, 2, fmr, false);
    }


    @Override
    public void notifyFavoritesChanged() {
        savedItemLists.notifyFavoritesChanged();
    }


    @Override
    public void notifyNotesChanged() {
        savedItemLists.notifyNotesChanged();
    }


    /**
     * Creates a new fragment on each call, then replaces whatever occupies R.id.record_layout,
     * tagging it with its class name so it can be found again.
     */
    private void setUpFragOnTheRight(CurFragType curFragType, Bundle args) {

        switch (curFragType) {
            case rf:
                fragOnTheRight = RecordFrag.newInstance();
                fragOnRightClassName = RecordFrag.class.getName();
                break;
            case mrf:
                fragOnTheRight = new MedlResultsFrag();
                fragOnRightClassName = MedlResultsFrag.class.getName();
                break;
            case mcf:
                fragOnTheRight = new MedlCitationFrag();
                fragOnRightClassName = MedlCitationFrag.class.getName();
                break;
        }

        if (fragOnTheRight != null) {
            fragOnTheRight.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.record_layout, fragOnTheRight, fragOnRightClassName).commit();
        }
    }


    // -------------------------------------------------------------------------------------
    // methods for handling action modes started from the fragment on the right
    // -------------------------------------------------------------------------------------
    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Only the first mode while none is active is routed to the right fragment. A RecordFrag
        // supplies its own mode, and a citation uses RecordActivity's shared helper.
        if (curActionMode == null && fragOnRightClassName != null) {
            if (fragOnRightClassName.equals(RecordFrag.class.getName()))
                curActionMode = ((RecordFrag) fragOnTheRight).actionModeStarted(this, mode);
            else if (fragOnRightClassName.equals(MedlCitationFrag.class.getName())) {
                curActionMode = RecordActivity.actionModeStarted(this, mode, false);
                if (curActionMode != null)
                    curActionMode.invalidateContentRect();
            }
        }
        super.onActionModeStarted(mode);
    }


    /**
     * The item is forwarded to the right fragment, then the action mode is finished 50 ms later
     * from a main-thread Handler.
     */
    public void onContextualMenuItemClicked(MenuItem item) {
        if (fragOnTheRight != null) {
            if (fragOnTheRight instanceof MedlCitationFrag)
                ((MedlCitationFrag) fragOnTheRight).onContextualMenuItemClicked(item);
            else if (fragOnTheRight instanceof RecordFrag)
                ((RecordFrag) fragOnTheRight).onContextualMenuItemClicked(item);
        }

        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (curActionMode != null)
                    curActionMode.finish();
                return false;
            }
        }).sendEmptyMessageDelayed(0, 50);
    }


    @Override
    public void onActionModeFinished(ActionMode mode) {
        // Clearing this lets the next onActionModeStarted be routed again.
        curActionMode = null;
        super.onActionModeFinished(mode);
    }


    public void refreshRecents() {
        savedItemLists.refreshRecents();
    }


    /**
     * These listener callbacks pass straight through to savedItemLists.
     */
    @Override
    public void onFilterClick() {
        savedItemLists.onFilterClick();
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
    public void handleFilterSelection(Object selection, String filterFragClassName) {
        savedItemLists.handleFilterSelection(selection, filterFragClassName);
    }
}
