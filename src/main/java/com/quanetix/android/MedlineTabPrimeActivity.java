/*
 * Opens a tablet split-view screen that starts a server sync on creation and then sets up its
 * layout and wires this activity's handlers into the search container. A message posted to a
 * handler on the creating thread defers layout setup until after onCreate returns; that step also
 * opens the Foru feed once if a notification asked for it. Bottom-tab messages clear any Foru
 * fragment and redraw it for the Foru tab, and browse-button messages push a saved-items list.
 * Saved-item callbacks pass their work to SavedItemActivity helpers, and pull-to-refresh syncs
 * favorites or notes, with isRefreshing shared between the request and its completion handler.
 */
package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.medline.MedlResultsFrag;
import com.quanetix.android.medline.MedlSearchContainer;
import com.quanetix.android.savables.FavoritesOnlyFragment;
import com.quanetix.android.savables.NotesOnlyFragment;
import com.quanetix.android.savables.OnSavedItemClickListener;
import com.quanetix.android.savables.SavedItem;
import com.quanetix.android.savables.SavedItemFragmentListener;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.PropsLoader;

public class MedlineTabPrimeActivity extends MedlineTabActivity implements SavedItemFragmentListener, OnSavedItemClickListener {

    /**
     * Fragment-manager tags: FORU_FRAG_TAG is how the bottom-tab handler finds and removes the
     * feed fragment it pushed earlier.
     */
    protected static final String BROWSE_RECENT_TAG = "BROWSE_RECENT_TAG";
    protected static final String BROWSE_FAVORITES_TAG = "BROWSE_FAVORITES_TAG";
    protected static final String BROWSE_NOTES_TAG = "BROWSE_NOTES_TAG";
    private static final String FORU_FRAG_TAG = "FORU_FRAG_TAG";

    /**
     * True from the moment a favorites or notes sync is requested until its completion handler
     * runs, so repeated pulls do not start overlapping syncs.
     */
    protected boolean isRefreshing = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MedlineActivity.contactServerAndSync(this);

        // Set up the layout and the search container's handlers.
        Handler handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                // The handler is bound to the looper of the thread that ran onCreate, so this
                // layout setup runs on a later pass of that loop, after onCreate has returned.
                setContentView(R.layout.medl_tablet_prime_split_view_ll);
                initMedlTabActivity(false);
                if (msc != null) {
                    msc.setBottomTabButtonHandler(bottomTabButtonHandler);
                    msc.setBrowseButtonHandler(browseButtonHandler);
                }
                // If we're supposed to show the Foru feed, do so.
                PropsLoader props = PropsLoader.getProperties(MedlineTabPrimeActivity.this);
                if (props.getOpenForuFeed()) {
                    Log.i("jjjforu", "MedlineTabPrimeActivity onResume");
                    // The flag is cleared before the tab is tapped, so the feed opens only once
                    // per notification and not on every later creation.
                    props.setOpenForuFeed(false, MedlineTabPrimeActivity.this);
                    tapForuTab();
                }
                return false;
            }
        });
        handler.sendEmptyMessage(0);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_info);
        // super must have built a menu containing action_info, because the result of findItem is
        // used without a null check.
        item.setVisible(false);
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set before delegating so the rest of the activity can tell it is resuming from another
        // screen; if MedlineActivity.activityResult returns true, the result counts as handled and
        // super is skipped.
        comingBack = true;
        if (MedlineActivity.activityResult(this, msc, data))
            return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    private Handler bottomTabButtonHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            // Remove any existing Foru feed fragment.
            FragmentManager fm = getSupportFragmentManager();
            // Any existing feed fragment is removed on every tab message, so switching away from
            // the Foru tab clears it and returning draws a new one.
            Fragment fragment = fm.findFragmentByTag(FORU_FRAG_TAG);
            if (fragment != null) {
                try {
                    fm.beginTransaction().remove(fragment).commit();
                } catch (IllegalStateException e) {
                    // commit throws IllegalStateException once state has been saved; the error is
                    // only logged and the old fragment stays.
                    Log.e("jjj", "bottomTabButtonHandler in medline tab Prime activity: " + e.toString());
                }
            }

            // Draw Foru feed in Prime right view.
            if (msg.what == MedlSearchContainer.PrimeTab.foru.ordinal()) {
                String feedUrl = ForuCategory.getFeedUrl(MedlineTabPrimeActivity.this, mc);
                pushResultsFrag(null, feedUrl, "For You",
                        MedlResultsFrag.CitListType.foru_feed.ordinal(), FORU_FRAG_TAG);
            }

            // Hide/show search view as needed.
            invalidateOptionsMenu();

            return false;
        }
    });

    private Handler browseButtonHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            // msg.what is used as an index into BrowseButton.values(), so it must be a valid
            // ordinal or the lookup throws.
            MedlSearchContainer.BrowseButton bb = MedlSearchContainer.BrowseButton.values()[msg.what];
            pushBrowseButtonSavedItemsFrag(bb);

            return false;
        }
    });

    ////////////////////////////
    // Handlers for saved/recent items
    @Override
    public void onSavedItemClick(SavedItem savedItem) {
        SavedItemActivity.savedItemClick(this, savedItem, resultListItemClickHandler);
    }
    @Override
    public void onSavedItemLongClick(SavedItem savedItem) {
        FragmentManager fm = getSupportFragmentManager();
        // Only the top of the fragTags stack is checked, and long-click actions run only when that
        // fragment is a favorites or notes list.
        Fragment frag = fm.findFragmentByTag(fragTags.peek());
        if (frag != null && (frag instanceof FavoritesOnlyFragment || frag instanceof NotesOnlyFragment))
            SavedItemActivity.savedItemLongClick(this, savedItem, frag);
    }
    @Override
    public void onSavedItemDelete(SavedItem savedItem) {
    }
    @Override
    public void onSavedItemTag(SavedItem savedItem) {
    }
    @Override
    public void onSavedItemPin(SavedItem savedItem) {
    }
    @Override
    public void onFilterClick() {
        // Passes the current filter state and the right-hand container id so the filter UI opens
        // in the right pane.
        SavedItemActivity.filterClick(this, siType, activeFavsFilter, activeFavsTag, activeNoteFilter, R.id.right_view_rl);
    }
    @Override
    public void onSearched(String str) {
        // Searching reaches only the favorites list and does nothing while favsFrag is null.
        if (favsFrag != null)
            favsFrag.setSearchString(str);
    }
    @Override
    public void onRefreshed() {
        Log.i("UB_SyncFavs", "SavedItemActivity, onRefresh()");
        // Recent items have nothing to sync.
        if (siType == SavedItemActivity.SavedItemType.recent)
            return;

        if (!isRefreshing) {
            switch(siType) {
                case favorites:
                    SyncFavorites syncFavs = SyncFavorites.getSyncFavorites(MedlineTabPrimeActivity.this);
                    // The completion handler is bound to the calling thread's looper; it reloads
                    // the list, stops the spinner and clears isRefreshing.
                    syncFavs.sync(true, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            favsFrag.update(true);
                            if (swipeLayout != null)
                                swipeLayout.setRefreshing(false);
                            isRefreshing = false;
                            return false;
                        }
                    }));
                    break;

                case notes:
                    SyncNotes syncNotes = SyncNotes.getSyncNotes(MedlineTabPrimeActivity.this);
                    syncNotes.sync(true, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            notesFrag.update(true);
                            if (swipeLayout != null)
                                swipeLayout.setRefreshing(false);
                            isRefreshing = false;
                            return false;
                        }
                    }));
                    break;
            }
        }
        // Set after the switch, so it stays true until the completion handler clears it, even when
        // a refresh was skipped.
        isRefreshing = true;
    }

}
