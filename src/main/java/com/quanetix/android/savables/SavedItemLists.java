/*
 * Builds a tabbed pager of saved-item lists (favorites, recents and, when the notes resource
 * exists, notes), and routes search, filter, delete and tag actions to the page fragments. Every
 * lookup turns a pager index into a tab type through getSavedItemType, so titles, pages, banners
 * and filter panels agree on which tab is which. Page fragments are recorded as the pager
 * instantiates them and stay null until then, so each action that reaches a page checks for null
 * first. Filter panels are added over the current tab, tagged and back-stacked by their class
 * name. handleFilterSelection stores the chosen filter, pushes it to the page and closes the
 * panel, and goBack reports whether a panel was closed.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quanetix.android.R;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

public class SavedItemLists {

    /**
     * Starts from the sticky favorites filter in the stored properties. It is handed to each new
     * favorites filter panel so the panel opens on the current choice, and it is replaced in
     * handleFilterSelection.
     */
    private FavoritesFilterRecyclerAdapter.FilterType activeFavsFilter;
    /**
     * Starts empty and is paired with activeFavsFilter. It is only set from the tag passed to
     * handleFilterSelection.
     */
    private String activeFavsTag;
    /**
     * Stays null until a note filter is chosen, and is passed as-is to
     * NotesOnlyFilterFragment.newInstance.
     */
    protected NoteFilter activeNoteFilter = null;
    private FragmentManager fragmentManager;
    /**
     * Set only in instantiateItem and null until the pager creates or restores that page. Every
     * cast of these fields is guarded by a null check.
     */
    private Fragment favsFrag, recentsFrag, notesFrag;
    /**
     * Read once in the constructor. It fixes the page count (3 with notes, 2 without) and the
     * index-to-type mapping for the life of this object.
     */
    private boolean notesEnabled;

    private ViewPager viewPager;
    private RelativeLayout vpRL;

    /**
     * @param isSearch - shows the top banner of this view and hides the banners of the page fragments.
     */
    public SavedItemLists(final UBActivity act, final boolean isSearch) {
        // Used for the filter panels; the pages themselves are managed by the pager adapter below.
        fragmentManager = act.getSupportFragmentManager();
        activeFavsFilter = PropsLoader.getProperties(act).getFavoritesStickyFilter();
        activeFavsTag = "";

        // top level view pager
        vpRL = (RelativeLayout) act.getLayoutInflater().inflate(R.layout.saved_lists_rl, null); // this is the view pager for the tabs (favs, recents, notes)
        final RelativeLayout topBannerRL = (RelativeLayout) vpRL.findViewById(R.id.top_banner_rl);
        // In search mode this banner is shown, and each page gets hideBanner=true in getItem, so
        // only one banner is visible at a time.
        topBannerRL.setVisibility(isSearch ? View.VISIBLE : View.GONE);
        viewPager = vpRL.findViewById(R.id.view_pager);
        notesEnabled = UBActivity.hasNotesResource(act);
        viewPager.setAdapter(new FragmentPagerAdapter(act.getSupportFragmentManager()) {
            @Override
            public CharSequence getPageTitle(int position) {
                SavedItemActivity.SavedItemType type = getSavedItemType(position, notesEnabled);
                switch (type) {
                    case recent:
                        return act.getString(R.string.recent);
                    case notes:
                        return act.getString(R.string.medl_notes);
                    default:
                        return act.getString(R.string.favorites);
                }
            } // getPageTitle

            @Override
            public int getCount() { return notesEnabled ? 3 : 2; }

            @Override
            public Fragment getItem(int position) {
                SavedItemActivity.SavedItemType type = getSavedItemType(position, notesEnabled);
                Fragment frag;
                switch (type) {
                    case recent:
                        frag = RecentsOnlyFragment.newInstance();
                        break;
                    case notes:
                        frag = NotesOnlyFragment.newInstance();
                        break;
                    default:
                        frag = FavoritesOnlyFragment.newInstance();
                        break;
                } // switch type

                Bundle bundle = new Bundle();
                // The page fragment reads this argument to hide its own banner when the shared top
                // banner is showing.
                bundle.putBoolean("hideBanner", isSearch);
                frag.setArguments(bundle);

                return frag;
            } // getItem

            // FragmentPagerAdapter calls getItem only when no fragment for that position already
            // exists in the FragmentManager; otherwise super returns the restored one. Capturing
            // the result here, not in getItem, keeps the fields pointing at the live fragments
            // after recreation.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment frag = (Fragment) super.instantiateItem(container, position);

                SavedItemActivity.SavedItemType type = getSavedItemType(position, notesEnabled);

                //keep track of this fragment.
                switch (type) {
                    case recent:
                        recentsFrag = frag;
                        break;
                    case notes:
                        notesFrag = frag;
                        break;
                    default:
                        favsFrag = frag;
                        break;
                }

                return frag;
            } // instantiateItem
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageSelected(int i) {
                // Keeps the shared banner in step with swipes and tab taps.
                setTopBannerTitleAndIcon(getSavedItemType(i, notesEnabled));
            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        }); // OnPageChangeListener
    } // SavedItemLists - constructor

    public void addViewPagerToContainer(ViewGroup container) {
        container.addView(vpRL);
    }

    /**
     * The enum ordinal is used directly as the page index. The banner is also set here because
     * ViewPager does not call onPageSelected when the requested page is already current.
     */
    public void setCurItem(SavedItemActivity.SavedItemType tab) {
        viewPager.setCurrentItem(tab.ordinal());
        setTopBannerTitleAndIcon(tab);
    }

    public SavedItemActivity.SavedItemType getCurVPItem() {
        return getSavedItemType(viewPager.getCurrentItem(), notesEnabled);
    }

    public void setTopBannerTitleAndIcon(SavedItemActivity.SavedItemType type) {
        final TextView titleTV = (TextView) vpRL.findViewById(R.id.saved_list_title_tv);
        final ImageView titleIV = (ImageView) vpRL.findViewById(R.id.saved_list_title_icon_iv);

        // If the inflated layout lacks either view, the banner is left unchanged.
        if (titleTV != null && titleIV != null) {
            switch (type) {
                case recent:
                    titleTV.setText(titleTV.getContext().getString(R.string.recent));
                    titleIV.setImageResource(R.drawable.ic_history);
                    break;
                case notes:
                    titleTV.setText(titleTV.getContext().getString(R.string.medl_notes));
                    titleIV.setImageResource(R.drawable.ic_notes);
                    break;
                default:
                    titleTV.setText(titleTV.getContext().getString(R.string.favorites));
                    titleIV.setImageResource(R.drawable.ic_favorites);
                    break;
            } // switch type
        } // if titleTV
    } // setTopBannerTitleAndIcon

    public void onSavedItemClick(SavedItem item) {}

    /**
     * Only the favorites and notes tabs have filter panels. On recents no case matches,
     * backStackTag stays null and nothing is committed.
     */
    public void onFilterClick() {
        SavedItemActivity.SavedItemType curType = getSavedItemType(viewPager.getCurrentItem(), notesEnabled);
        Fragment filterFrag = null;
        String backStackTag = null;
        switch (curType) {
            case notes:
                filterFrag = fragmentManager.findFragmentByTag(NotesOnlyFilterFragment.class.getName());
                // An existing panel found by tag leaves backStackTag null, so repeated taps never
                // stack a second panel of the same kind.
                if (filterFrag == null) {
                    filterFrag = NotesOnlyFilterFragment.newInstance(activeNoteFilter);
                    backStackTag = NotesOnlyFilterFragment.class.getName();
                }
                break;

            case favorites:
                filterFrag = fragmentManager.findFragmentByTag(FavoritesOnlyFilterFragment.class.getName()); // THis can simply return null if the fragment does not exist.
                if (filterFrag == null) {
                    filterFrag = FavoritesOnlyFilterFragment.newInstance(
                            activeFavsFilter, activeFavsTag);
                    backStackTag = FavoritesOnlyFilterFragment.class.getName();
                }
                break;
        }

        if (backStackTag != null) {
            // The panel is added over the container, not replacing it, and is pushed under the
            // same tag it is found by. That lets removeFilterFragment and goBack locate it and pop
            // it by name.
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slideupinfast, R.anim.slidedownoutfast,
                            R.anim.slideupinfast, R.anim.slidedownoutfast)
                    .add(R.id.favorites_fragment_container, filterFrag, backStackTag)
                    .addToBackStack(backStackTag)
                    .commit();
        }

    } // onFilterClick

    /**
     * Only the favorites page receives search text; the text is dropped if that page has not been
     * instantiated yet.
     */
    public void onSearched(String queryText) {
        if (favsFrag != null) {
            ((FavoritesOnlyFragment) favsFrag).setSearchString(queryText);
        }
    } // onSearched

    public void onRefreshed() {
    } //onRefreshed

    /**
     * Dispatches on the runtime type of filterObj; theTag is used only for favorites. If the
     * target page does not exist yet, nothing is stored and the panel stays open.
     */
    public void handleFilterSelection(Object filterObj, String theTag) {
        if (filterObj instanceof NoteFilter &&  notesFrag != null) {
            activeNoteFilter = (NoteFilter) filterObj;
            ((NotesOnlyFragment) notesFrag).setFilterType(activeNoteFilter);
            removeFilterFragment(); // the method knows which active fragment to remove.
        } else if (filterObj instanceof FavoritesFilterRecyclerAdapter.FilterType && favsFrag != null) {
            activeFavsFilter = (FavoritesFilterRecyclerAdapter.FilterType) filterObj;
            activeFavsTag = theTag;
            ((FavoritesOnlyFragment) favsFrag).setFilterType(activeFavsFilter, theTag);
            removeFilterFragment();
        }
    } // handleFilterSelection

    /**
     * returns true if we removed a filter panel
     */
    public boolean goBack() {
        // The panel to look for depends on the current tab. On recents the name is null and this
        // returns false, so the caller handles back itself.
        String backStackTag = getFilterFragmentClassName();
        if (backStackTag != null) {
            Fragment backStackFrag = fragmentManager.findFragmentByTag(backStackTag);
            // A fragment that is found but no longer added is not counted as an open panel.
            if (backStackFrag != null && backStackFrag.isAdded()) {
                removeFilterFragment();
                return true;
            }
        } // backStackTag != null
        return false;
    } // goBack

    /**
     * Closes the panel matching the current tab, if one is added. Otherwise it does nothing.
     */
    public void removeFilterFragment() {
        String name = getFilterFragmentClassName();
        Fragment f = fragmentManager.findFragmentByTag(name);

        if (f != null && f.isAdded()) {
            // The remove is committed with the same animations as the add. Popping the named entry
            // inclusively then discards the back-stack record created in onFilterClick, so a later
            // back press does not replay it.
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slideupinfast, R.anim.slidedownoutfast,
                            R.anim.slideupinfast, R.anim.slidedownoutfast)
                    .remove(f)
                    .commit();
            // remove this particular backStack transaction
            fragmentManager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    } // removeFilterFragment

    /**
     * Returns null on the recents tab, which callers treat as "no filter panel".
     */
    public String getFilterFragmentClassName() {
        String name = null;
        SavedItemActivity.SavedItemType curType = getSavedItemType(viewPager.getCurrentItem(), notesEnabled);
        switch (curType) {
            case favorites:
                name = FavoritesOnlyFilterFragment.class.getName();
                break;
            case notes:
                name = NotesOnlyFilterFragment.class.getName();
                break;
        }
        return name;
    } // getFilterFragmentClassName

    // With notes enabled the pager holds favorites, notes and recents (indexes 0, 1, 2);
    // without notes it holds favorites and recents (indexes 0, 1).
    public static SavedItemActivity.SavedItemType getSavedItemType(int currentVPItemIndex, boolean notesEnabled) {
        // Any index outside the mapping falls back to favorites. For example, with notes disabled,
        // index 1 gives recent and index 2 gives favorites.
        SavedItemActivity.SavedItemType type = SavedItemActivity.SavedItemType.favorites;

        if (notesEnabled) {
            switch (currentVPItemIndex) {
                case 1:
                    type = SavedItemActivity.SavedItemType.notes;
                    break;
                case 2:
                    type = SavedItemActivity.SavedItemType.recent;
                    break;
            }
        } else {
            if (currentVPItemIndex == 1) {
                type = SavedItemActivity.SavedItemType.recent;
            }
        } // notesEnabled else

        return type;
    } // getSavedItemType

    /**
     * The item is cast to Note. No dialog appears if the item is null or the notes page has not
     * been created. Confirming deletes the note and then reloads the notes page.
     */
    public void longClickNotes(final Activity activity, final SavedItem item) {
        final Note n = (Note) item;
        if (n != null && notesFrag != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // The message is assembled as a prefix string, the note title, then a suffix string.
            builder.setMessage(activity.getString(R.string.remove_note_msg_1)
                            + n.getTitle() + activity.getString(R.string.remove_note_msg_2_default));

            builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (activity != null && n != null) {
                        NotesDB db = new NotesDB(activity);
                        db.removeNote(n);
                        // this is how we Refresh, so the onRefresh in the Act is not used here now.
                        ((NotesOnlyFragment)notesFrag).update(true);
                    }
                } // onclick
            }); // listener

            builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                } // onClick
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    } // longClickNotes

    // option=0 means "pin" was selected, 1 opens the tag dialog, 2 removes the favorite.
    // replaceTags is only used with the pin option: true removes the pin tag, false adds it.
    public void doFavListItemOption(Activity activity, final int option, FavMedRecord rec, boolean replaceTags) {
        // The whole method is a no-op when the activity is null or the favorites page has not been
        // instantiated. Note that only the pin option checks savable for null.
        if (activity != null && favsFrag != null) {
            final FavoritesOnlyFragment frag = (FavoritesOnlyFragment) favsFrag;
            final com.quanetix.android.record.Savable savable = rec.getSavable();
            switch (option) {
                case 0:
                    if (savable != null) {
                        // Pinning is stored as a tag named "pin" in FavoritesDB. replaceTags picks
                        // between removing that tag and adding it.
                        ArrayList<String> pinArr = new ArrayList<String>();
                        pinArr.add("pin");
                        if (replaceTags)
                            FavoritesDB.getInstance(activity).removeRecFromSpecificTags(savable, pinArr, true);
                        else
                            FavoritesDB.getInstance(activity).addTagsToDB(savable, pinArr, true);
                        frag.update(false);
                    }
                    break;
                case 1:
                    // dialog
                    TagDialogView tagDialog = new TagDialogView(activity, rec);
                    // refresh the favorites list once the dialog is done
                    tagDialog.show(activity, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            FavoritesOnlyFragment curFavsFrag = (FavoritesOnlyFragment) favsFrag;
                            if (curFavsFrag != null) {
                                curFavsFrag.update(false);
                            }
                            return false;
                        }
                    }));
                    break;

                case 2:
                    // remove
                    FavoritesDB.getInstance(activity).removeSavable(savable);
                    FavoritesDB.getInstance(activity).removeRecFromAllTags(savable);
                    frag.update(false);
                    break;
            } // switch option
        }
    } // doFavListItemOption

    /**
     * Forwards a data-changed notice to the favorites list; ignored until that page exists.
     */
    public void notifyFavoritesChanged() {
        if (favsFrag != null)
            ((FavoritesOnlyFragment) favsFrag).notifyRecyclerViewDataChanged();
    } // notifyFavoritesChanged

    /**
     * Same as notifyFavoritesChanged, for the notes page.
     */
    public void notifyNotesChanged() {
        if (notesFrag != null)
            ((NotesOnlyFragment) notesFrag).notifyRecyclerViewDataChanged();
    } // notifyNotesChanged

    /**
     * Reloads the recents page with update(true), only once both the pager and the recents page
     * exist.
     */
    public void refreshRecents() {
        if (recentsFrag != null && viewPager != null) {
            ((RecentsOnlyFragment) recentsFrag).update(true);
        }
    } // refreshRecents


} // class SavedItemLists
