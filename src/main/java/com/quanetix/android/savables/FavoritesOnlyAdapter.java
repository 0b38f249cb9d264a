/*
 * Builds the flat row list for a RecyclerView of saved favorites, mixing section-header rows with
 * favorite rows. refreshFromDB loads favorites, tag maps and pins from FavoritesDB, then drops
 * favorites whose record can no longer be found through CategoriesDB. Filter, tag and search
 * changes all go through setFilterType, which may save the filter as sticky and then calls
 * updateFavoriteAdapterItems to rebuild favoriteAdapterItems and notify the view. The nested view
 * holder shows each row as a header or an item, sets its icon, tags and divider, and passes row
 * taps and background button taps to the OnSavedItemClickListener. In tab mode the tapped row
 * stays highlighted, tracked by its adapter position.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.SavableContract.SavableType;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoritesOnlyAdapter extends SavedItemAdapter {

    private Activity act;
    private String searchString;
    /**
     * Read once at construction. When true, onBindViewHolder highlights the row at selectedItem
     * and moves that highlight on each tap.
     */
    private boolean areItemsSelectable = UBActivity.getTabMode();
    /**
     * The rows actually displayed, with headers interleaved among favorites. Adapter positions
     * index into this list, and updateFavoriteAdapterItems rebuilds it from scratch each time.
     */
    private ArrayList<FavoriteAdapterItem> favoriteAdapterItems;
    /**
     * Adapter position of the highlighted row, or -1 when no row is highlighted. It only changes
     * while areItemsSelectable is true, or through resetSelection.
     */
    private int selectedItem = -1;
    private FavoritesFilterRecyclerAdapter.FilterType filterType;
    /**
     * Used only by the TAGS filter. setFilterType resets it to empty for every other filter.
     */
    private String filterTag;
    /**
     * Maps each tag to its favorites. The "pin" entry supplies the pinned section and the PINS
     * filter.
     */
    private Map<String, List<FavMedRecord>> tagRecords;
    /**
     * Maps each favorite to the tag strings shown under its title. Looked up with the row's
     * FavMedRecord as the key.
     */
    private Map<FavMedRecord, List<String>> recordTags;
    /**
     * Every favorite left after removeFavsOfAbsentRecords. The ALL_DATE, ALL_NAME and default
     * branches sort this list in place, and getUnfilteredItemCount reports its size.
     */
    private ArrayList<FavMedRecord> favMedRecords;
    private OnSavedItemClickListener clickListener = null;

    /**
     * Restores the sticky filter before the first refreshFromDB, so the very first row list
     * already uses the saved filter. The profile listener is keyed by this class's name and only
     * rebinds the existing rows; it does not reload from the database.
     */
    public FavoritesOnlyAdapter(Activity activity) {
        PropsLoader props = PropsLoader.getProperties(activity);
        this.act = activity;
        this.favoriteAdapterItems = new ArrayList<>();
        this.filterType = props.getFavoritesStickyFilter();
        this.favMedRecords = new ArrayList<>();
        this.tagRecords = new HashMap<>();
        this.recordTags = new HashMap<>();
        this.searchString = "";
        this.filterTag = "";

        refreshFromDB();

        // A final local reference lets the anonymous listener call back into this adapter.
        final FavoritesOnlyAdapter medlineModelAdapter = this;
        ForuProfile.getInstance(activity).addListener(FavoritesOnlyAdapter.class.getName(), new ForuProfile.ForuProfileChangedListener() {
            @Override
            public void onForuProfileChanged(int newProfileID, int length) {
                medlineModelAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Order is defined entirely by FavMedRecord.compareDateTo.
     */
    private Comparator<FavMedRecord> fmrDateComparator = new Comparator<FavMedRecord>() {
        public int compare(FavMedRecord fmr1, FavMedRecord fmr2) {
            return fmr1.compareDateTo(fmr2);
        }
    };

    /**
     * Puts the search with the highest updated count first and breaks ties by date. For example,
     * counts 5 and 2 give 2 - 5 = -3, so the count-5 search sorts first. Any non-search favorite
     * makes it throw, so only lists already limited to searches may use it.
     */
    private Comparator<FavMedRecord> fmrSearchComparator = new Comparator<FavMedRecord>() {
        @Override
        public int compare(FavMedRecord fmr1, FavMedRecord fmr2) {
            if (fmr1.getSavableType() != SavableType.search || fmr2.getSavableType() != SavableType.search) {
                throw new IllegalArgumentException("Invalid FavMedRecord Savable for search comparator");
            }
            int updatedCount1 = fmr1.getUpdatedCount();
            int updatedCount2 = fmr2.getUpdatedCount();
            return updatedCount1 == updatedCount2 ? fmr1.compareDateTo(fmr2) : updatedCount2 - updatedCount1;
        }
    };

    /**
     * Orders favorites by category name. The result stays 0, and falls back to the records' own
     * compareTo, when either category or either name is null, as well as when the two names are
     * equal.
     */
    private Comparator<FavMedRecord> fmrNameComparator = new Comparator<FavMedRecord>() {
        public int compare(FavMedRecord w1, FavMedRecord w2) {
            int result = 0;
            Category c1 = w1.getCategory(act);
            Category c2 = w2.getCategory(act);
            if (c1 != null && c2 != null) {
                String s1 = c1.getName();
                String s2 = c2.getName();

                if (s1 != null && s2 != null) {
                    result = s1.compareTo(s2);
                }
            }
            return (result == 0) ? w1.compareTo(w2) : result; // If categories are the same, fall back to the records' own ordering
        }
    };

    private Comparator<FavMedRecord> fmrNameComparatorForPrimeStandalone = new Comparator<FavMedRecord>() {
        public int compare(FavMedRecord w1, FavMedRecord w2) {
            return w1.compareTo(w2);
        }
    };

    /**
     * Only one listener is held; a new call replaces the previous one. Null turns off row, delete,
     * tag and pin callbacks.
     */
    public void setOnFavoriteItemClickListener(OnSavedItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Fills the icon, badge and subtext for one row. A favorite that holds a Record shows its
     * category name and category icon. Otherwise a MedlineDBSavable shows either the search or the
     * citation icon and string. If both are null, the three views keep what they last showed.
     */
    private void setListItemIcon(Activity activity, FavMedRecord favMedRecord, FavoritesOnlyViewHolder holder) {
        Record record = favMedRecord.getRecord();
        MedlineDBSavable medlineDBSavable = favMedRecord.getMedlineSavable();
        ImageView iv = holder.itemView.findViewById(R.id.record_list_item_iv);
        TextView badge = holder.itemView.findViewById(R.id.badge_feed);
        TextView subtext = holder.itemView.findViewById(R.id.record_subtext);

        if (record != null) {

            // Record favorites never show the feed badge.
            badge.setVisibility(View.GONE);
            String catName = null;
            Category cat = record.getCategory(activity);
            if (cat != null) catName = cat.getName();
            // When the category or its name is missing, the subtext is hidden rather than left
            // empty.
            if (catName != null) {
                subtext.setVisibility(View.VISIBLE);
                subtext.setText(catName);
            } else {
                subtext.setVisibility(View.GONE);
            }

            // The icon is loaded through the shared CatImageCache directly into iv.
            CatImageCache.getCatImageCache().getCatIcon(activity, record.getCategory(activity), iv, false);
        } else if (medlineDBSavable != null) {

            subtext.setVisibility(View.VISIBLE);

            if (medlineDBSavable.getSavableType() == SavableType.search) {
                iv.setImageResource(R.drawable.medl_favs_search_icon);
                badge.setVisibility(View.GONE);

                // The updated-count badge is applied only until this favorite is tapped in the
                // current session. The key is the same toString value that the row click passes to
                // setClickedOnThisSession.
                if (!hasClickedOnThisSession(favMedRecord.toString())) {
                    BadgePropsLoader badgeProps = BadgePropsLoader.getProperties(activity);
                    // The badge was hidden just above. From here, applyBadgeSearchFeed receives
                    // the view together with the favorite's updated count.
                    badgeProps.applyBadgeSearchFeed(badge, favMedRecord.getUpdatedCount());
                }
                subtext.setText(R.string.medl_search_subtext);
            } else {
                badge.setVisibility(View.GONE);
                iv.setImageResource(R.drawable.medl_favs_citation_icon);
                subtext.setText(R.string.medl_citation_subtext);
            }
        }
    }

    /**
     * Wraps each favorite in a non-header row and keeps the input order. A null list yields an
     * empty list.
     */
    private static List<FavoriteAdapterItem> convertFavMedRecordsToFavAdapterItems(List<FavMedRecord> favMedRecords) {
        List<FavoriteAdapterItem> favoriteAdapterItems = new ArrayList<>();
        if(favMedRecords != null) {
            for(FavMedRecord favMedRecord : favMedRecords) {
                favoriteAdapterItems.add(new FavoriteAdapterItem(favMedRecord));
            }
        }
        return favoriteAdapterItems;
    }

    /**
     * Passes a null tag. Calling this with TAGS therefore leaves the current filter and tag
     * unchanged, although the rows are still rebuilt.
     */
    public void setFilterType(FavoritesFilterRecyclerAdapter.FilterType filterType) {
        this.setFilterType(filterType, null);
    }

    /**
     * A null or empty tag is ignored by the private overload, so the previous filter stays in
     * effect.
     */
    public void setFilterTag(String tag) {
        this.setFilterType(FavoritesFilterRecyclerAdapter.FilterType.TAGS, tag);
    }

    /**
     * TAGS takes effect only with a non-empty tag. Any other filter clears the tag, and any filter
     * other than ALL_DATE also clears the search, so a search survives only under ALL_DATE. The
     * filter is saved as sticky only when no search is active and it is one of the three ALL_
     * filters. Tag, type, pin and search views are therefore not restored by the constructor.
     */
    private void setFilterType(FavoritesFilterRecyclerAdapter.FilterType filterType, String tag) {
        if(filterType == FavoritesFilterRecyclerAdapter.FilterType.TAGS) {
            if(tag != null && !tag.isEmpty()) {
                this.filterType = filterType;
                this.filterTag = tag;
            }
        }
        else {
            this.filterType = filterType;
            this.filterTag = "";

            if(filterType != FavoritesFilterRecyclerAdapter.FilterType.ALL_DATE) {
                searchString = "";
            }
        }

        // Each path through this method, including an ignored TAGS request, reaches this check and
        // the rebuild below.
        if((searchString == null || searchString.isEmpty()) &&
                (this.filterType == FavoritesFilterRecyclerAdapter.FilterType.ALL_DATE || this.filterType == FavoritesFilterRecyclerAdapter.FilterType.ALL_GROUP || this.filterType == FavoritesFilterRecyclerAdapter.FilterType.ALL_NAME)) {
            PropsLoader props = PropsLoader.getProperties(act);
            props.setFavoritesStickyFilter(this.filterType, act);
        }

        updateFavoriteAdapterItems();
    }

    /**
     * The search string is trimmed and lower-cased once here, so matching only has to lower-case
     * titles. For example, "  Aspirin " becomes "aspirin", which matches the title "Low-dose
     * ASPIRIN therapy". A null argument throws a NullPointerException at trim. Switching to
     * ALL_DATE keeps the string, and a non-empty string blocks the sticky save.
     */
    public void setSearchString(String searchString) {
        this.searchString = searchString.trim().toLowerCase();
        setFilterType(FavoritesFilterRecyclerAdapter.FilterType.ALL_DATE);
    }

    /**
     * refresh runs first so that the following getList, getTagRecords and getRecordTags calls read
     * the refreshed data. Only favMedRecords is pruned of absent records; both tag maps are used
     * as FavoritesDB returns them.
     */
    public void refreshFromDB() {
        Log.i("SyncFavs", "favs and medline model db refreshing");

        FavoritesDB.getInstance(act).refresh();

        this.favMedRecords = FavoritesDB.getInstance(act).getList();
        FavoritesOnlyAdapter.removeFavsOfAbsentRecords(act, favMedRecords);
        tagRecords = FavoritesDB.getInstance(act).getTagRecords();
        this.recordTags = FavoritesDB.getInstance(act).getRecordTags();

        updateFavoriteAdapterItems();
    }

    /**
     * Changes the given list in place. Only favorites that hold a Record are checked; Medline
     * savables always stay. A record counts as absent when getCatWithRecCode finds nothing for its
     * category code and record id.
     */
    public static void removeFavsOfAbsentRecords(Context context, ArrayList<FavMedRecord> favs) {
        CategoriesDB db = CategoriesDB.getCategoriesDB(context);
        ArrayList<FavMedRecord> absentRecords = new ArrayList<>();
        for (FavMedRecord fmr : favs) {
            Record record = fmr.getRecord();
            if (record != null) {
                int catCode = record.getCatCode();
                int recCode = record.id;

                if (db.getCatWithRecCode(context, catCode, recCode, null) == null)
                    absentRecords.add(fmr);
            }
        }

        // Matches are collected first and removed in a second loop, because removing inside the
        // for-each above would throw ConcurrentModificationException. remove deletes the first
        // element that equals fmr.
        for (FavMedRecord fmr : absentRecords) {
            if (fmr.getRecord() != null) {
                favs.remove(fmr);
            }
        }
    }

    /**
     * Rebuilds every row from the current filter, search string and tag, then notifies the view.
     * The header objects are new on each call. ALL_GROUP produces typed sections; every other
     * filter goes through the switch.
     */
    private void updateFavoriteAdapterItems() {
        favoriteAdapterItems.clear();
        FavoriteAdapterItem searchHeader = new FavoriteAdapterItem(SavableType.search.getDisplayString());
        FavoriteAdapterItem citationHeader = new FavoriteAdapterItem(SavableType.citation.getDisplayString());
        FavoriteAdapterItem recordHeader = new FavoriteAdapterItem(SavableType.record.getDisplayString());
        FavoriteAdapterItem pinHeader = new FavoriteAdapterItem("PINS");
        FavoriteAdapterItem dateHeader = new FavoriteAdapterItem("BY DATE");

        // This sorts, in place, the list held under "pin" in tagRecords. The PINS branch, the pin
        // sections and getFavMedRecordsWithoutPinnedFavs all therefore see date order.
        List<FavMedRecord> pinRecords = this.tagRecords.get("pin");
        if(pinRecords != null) {
            Collections.sort(pinRecords, fmrDateComparator);
        }
        // This local variable shadows the field of the same name, so every name sort below uses
        // the comparator chosen here.
        Comparator<FavMedRecord> fmrNameComparator = UBActivity.isMedlApp(act) ? this.fmrNameComparatorForPrimeStandalone : this.fmrNameComparator;

        // Pins come first, then the unpinned favorites grouped as searches, citations and records,
        // in that fixed order. Each section gets a header only when it has favorites. For example,
        // 1 pin, 2 searches, 0 citations and 3 records give PINS, 1, SEARCH header, 2, RECORD
        // header, 3, which is 9 rows.
        if(this.filterType == FavoritesFilterRecyclerAdapter.FilterType.ALL_GROUP) {
            List<FavMedRecord> favMedRecords = this.getFavMedRecordsWithoutPinnedFavs(this.favMedRecords);

            if(pinRecords != null && pinRecords.size() > 0) {
                favoriteAdapterItems.add(pinHeader);
                favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(pinRecords));
            }

            // get on this map is not null-checked in the loop. Every favorite's savable type must
            // therefore be one of these three keys.
            Map<SavableType, List<FavMedRecord>> typeRecords = new HashMap<>();
            typeRecords.put(SavableType.record, new ArrayList<FavMedRecord>());
            typeRecords.put(SavableType.citation, new ArrayList<FavMedRecord>());
            typeRecords.put(SavableType.search, new ArrayList<FavMedRecord>());

            for(FavMedRecord favMedRecord : favMedRecords) {
                typeRecords.get(favMedRecord.getSavableType()).add(favMedRecord);
            }

            List<FavMedRecord> favSearches = typeRecords.get(SavableType.search);
            if(favSearches.size() > 0) {
                favoriteAdapterItems.add(searchHeader);
                Collections.sort(favSearches, fmrSearchComparator);
                for(FavMedRecord favSearch : favSearches) {
                    favoriteAdapterItems.add(new FavoriteAdapterItem(favSearch));
                }
            }
            List<FavMedRecord> favCitations = typeRecords.get(SavableType.citation);
            if(favCitations.size() > 0) {
                favoriteAdapterItems.add(citationHeader);
                // Citations use FavMedRecord's natural ordering.
                Collections.sort(favCitations);
                for(FavMedRecord favCitation : favCitations) {
                    favoriteAdapterItems.add(new FavoriteAdapterItem(favCitation));
                }
            }
            List<FavMedRecord> favRecords = typeRecords.get(SavableType.record);
            if(favRecords.size() > 0) {
                favoriteAdapterItems.add(recordHeader);
                Collections.sort(favRecords, fmrNameComparator);
                for(FavMedRecord favRecord : favRecords) {
                    favoriteAdapterItems.add(new FavoriteAdapterItem(favRecord));
                }
            }
        }
        else {
            switch (this.filterType) {
                // With a search, the result is a flat, header-less list of title matches that
                // includes pinned favorites. Without a search, pins come under PINS and the rest
                // under "BY DATE"; when there are no pins, all favorites appear with no header.
                case ALL_DATE:
                    Collections.sort(this.favMedRecords, fmrDateComparator);

                    if(!searchString.isEmpty()) {
                        for (FavMedRecord favMedRecord : favMedRecords) {
                            if (favMedRecord.getTitle().toLowerCase().contains(searchString)) {
                                favoriteAdapterItems.add(new FavoriteAdapterItem(favMedRecord));
                            }
                        }
                    }
                    else {
                        if(pinRecords != null && pinRecords.size() > 0) {
                            favoriteAdapterItems.add(pinHeader);
                            favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(pinRecords));

                            List<FavMedRecord> favMedItemRecords = this.getFavMedRecordsWithoutPinnedFavs(this.favMedRecords);
                            favoriteAdapterItems.add(dateHeader);
                            favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(favMedItemRecords));
                        } else {
                            favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(this.favMedRecords));
                        }
                    }

                    break;
                // Same row structure and header labels as ALL_DATE, ordered by the name comparator
                // chosen above instead of by date.
                case ALL_NAME:
                    Collections.sort(this.favMedRecords, fmrNameComparator);

                    if(!searchString.isEmpty()) {
                        for (FavMedRecord favMedRecord : favMedRecords) {
                            if (favMedRecord.getTitle().toLowerCase().contains(searchString)) {
                                favoriteAdapterItems.add(new FavoriteAdapterItem(favMedRecord));
                            }
                        }
                    }
                    else {
                        if(pinRecords != null && pinRecords.size() > 0) {
                            favoriteAdapterItems.add(pinHeader);
                            favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(pinRecords));

                            List<FavMedRecord> favMedItemRecords = this.getFavMedRecordsWithoutPinnedFavs(this.favMedRecords);
                            favoriteAdapterItems.add(dateHeader);
                            favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(favMedItemRecords));
                        } else {
                            favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(this.favMedRecords));
                        }
                    }

                    break;
                // This branch and the RECORDS and SEARCHES branches build filtered copies with no
                // headers. Pinned favorites appear in their sorted place rather than in a separate
                // section.
                case CITATIONS:
                    List<FavMedRecord> citations = new ArrayList<>();
                    for(FavMedRecord favMedRecord : this.favMedRecords) {
                        if(favMedRecord.getSavableType() == SavableType.citation) {
                            citations.add(favMedRecord);
                        }
                    }
                    Collections.sort(citations);

                    favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(citations));
                    break;
                case RECORDS:
                    List<FavMedRecord> records = new ArrayList<>();
                    for(FavMedRecord favMedRecord : this.favMedRecords) {
                        if(favMedRecord.getSavableType() == SavableType.record) {
                            records.add(favMedRecord);
                        }
                    }
                    Collections.sort(records, fmrNameComparator);

                    favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(records));
                    break;
                // Only search favorites reach fmrSearchComparator here, so it does not throw.
                case SEARCHES:
                    List<FavMedRecord> searches = new ArrayList<>();
                    for(FavMedRecord favMedRecord : this.favMedRecords) {
                        if(favMedRecord.getSavableType() == SavableType.search) {
                            searches.add(favMedRecord);
                        }
                    }
                    Collections.sort(searches, fmrSearchComparator);

                    favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(searches));
                    break;
                // The tag's list is copied, so sorting does not reorder the list stored in
                // tagRecords. An unknown or empty tag gives an empty row list.
                case TAGS:
                    ArrayList<FavMedRecord> favMedRecordsByTag = new ArrayList<>();
                    if(filterTag != null && !filterTag.isEmpty()) {
                        if(tagRecords.get(filterTag) != null) {
                            favMedRecordsByTag = new ArrayList<>(tagRecords.get(filterTag));
                        }
                    }
                    Collections.sort(favMedRecordsByTag, fmrDateComparator);

                    favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(favMedRecordsByTag));
                    break;
                // The pin list was already sorted by date above. No header is added.
                case PINS:
                    if(pinRecords != null) {
                        favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(pinRecords));
                    }
                    break;
                // Any other filter value shows all favorites by date with no headers.
                default:
                    Collections.sort(this.favMedRecords, fmrDateComparator);
                    favoriteAdapterItems.addAll(convertFavMedRecordsToFavAdapterItems(this.favMedRecords));
                    break;
            }
        }

        // The whole data set is reported as changed, because the row count and every position may
        // differ after a rebuild.
        notifyDataSetChanged();
    }

    /**
     * Works on a copy, so the caller's list keeps its pinned favorites. removeAll uses equals and
     * removes every occurrence of each pinned favorite.
     */
    private List<FavMedRecord> getFavMedRecordsWithoutPinnedFavs(List<FavMedRecord> favMedRecords) {
        List<FavMedRecord> favMedRecordsItems = new ArrayList<>(favMedRecords);
        List<FavMedRecord> pinRecords = this.tagRecords.get("pin");
        if(pinRecords != null) {
            favMedRecordsItems.removeAll(pinRecords);
        }

        return favMedRecordsItems;
    }

    /**
     * No bounds check. position must be at least 0 and below getItemCount.
     */
    public FavoriteAdapterItem getItem(int position) {
        return favoriteAdapterItems.get(position);
    }

    /**
     * Reads directly from FavoritesDB instead of from the tagRecords snapshot.
     */
    public ArrayList<String> getAllTags() {
        return FavoritesDB.getInstance(act).getAllTags();
    }

    /**
     * Headers and favorites use the same layout; updateUI decides which part is visible. viewType
     * is therefore not used here.
     */
    @Override
    public FavoritesOnlyViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.favorite_list_item_rl, viewGroup, false);

        return new FavoritesOnlyViewHolder(view);
    }

    /**
     * A new click listener is attached on every bind and captures this row's item and position. A
     * tap records the session click, which stops the search badge on later binds, then informs the
     * listener. For a header row favMedRecord is null, so only the highlight logic can run.
     */
    @Override
    public void onBindViewHolder(SavedItemViewHolder viewHolder, final int position) {

        final FavoriteAdapterItem favoriteAdapterItem = getItem(position);
        viewHolder.updateUI(favoriteAdapterItem, position);

        // When rows are not selectable, setSelected is never called, so the background is not
        // touched here.
        if(areItemsSelectable) {
            viewHolder.setSelected(selectedItem == position);
        }

        final ViewGroup clickableRL = viewHolder.getClickableRL();
        if(clickableRL != null) {
            clickableRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final FavMedRecord selectedFMR = favoriteAdapterItem.favMedRecord;
                    if (clickListener != null && selectedFMR != null) {
                        setClickedOnThisSession(selectedFMR.toString());
                        clickListener.onSavedItemClick(selectedFMR);
                    }

                    // The old and the new row are both notified so that both rebind. For example,
                    // with row 3 highlighted, tapping row 5 calls notifyItemChanged(3), sets
                    // selectedItem to 5, then calls notifyItemChanged(5).
                    if(areItemsSelectable && selectedItem != position) {
                        if (selectedItem > -1) {
                            notifyItemChanged(selectedItem);
                        }
                        selectedItem = position;
                        notifyItemChanged(selectedItem);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return favoriteAdapterItems.size();
    }

    /**
     * Counts favorites only: no headers, and neither the filter nor the search is applied.
     */
    @Override
    public int getUnfilteredItemCount() {
        return this.favMedRecords.size();
    }

    /**
     * Returns HEADER_VIEW_TYPE (0) for headers and FAVORITE_ITEM_VIEW_TYPE (1) for favorites.
     */
    @Override
    public int getItemViewType(int position) {
        return this.getItem(position).getItemViewType();
    }

    /**
     * The row is notified before selectedItem is cleared. The rebind happens later, sees -1 and
     * draws the row unhighlighted.
     */
    public void resetSelection() {
        this.notifyItemChanged(this.selectedItem);

        this.selectedItem = -1;
    }

    /**
     * A single display row, which is either a header carrying a title or a favorite carrying its
     * FavMedRecord. Which constructor is used decides the kind.
     */
    static class FavoriteAdapterItem {

        /**
         * These are the values that getItemViewType returns and that updateUI compares against
         * when placing dividers.
         */
        public static int HEADER_VIEW_TYPE = 0;
        public static int FAVORITE_ITEM_VIEW_TYPE = 1;

        public int getItemViewType() {
            return isHeader() ? HEADER_VIEW_TYPE : FAVORITE_ITEM_VIEW_TYPE;
        }

        boolean isHeader;
        String headerTitle;
        FavMedRecord favMedRecord;

        /**
         * The header constructor leaves favMedRecord null, which the click and bind code checks
         * for.
         */
        public FavoriteAdapterItem(String title) {
            isHeader = true;
            headerTitle = title;
        }

        public FavoriteAdapterItem(FavMedRecord favMedRecord) {
            isHeader = false;
            this.favMedRecord = favMedRecord;
        }

        public boolean isHeader() {
            return isHeader;
        }

        public static final int BOTTOM_DIVIDER_KEY = 0x00000000;

        /**
         * Headers match by title and favorite rows by FavMedRecord.equals. A header compared with
         * a favorite row returns false.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj == null) {
                return false;
            }
            if(!(obj instanceof FavoriteAdapterItem)) {
                return false;
            }

            FavoriteAdapterItem posComp = (FavoriteAdapterItem) obj;
            if(isHeader && !posComp.isHeader) {
                return false;
            }

            if(isHeader) {
                return headerTitle.equals(posComp.headerTitle);
            }
            else {
                return favMedRecord.equals(posComp.favMedRecord);
            }
        }
    }

    /**
     * One inflated layout holds both a header section and item content. Views are recycled, so
     * updateUI resets visibility, text and the divider tag on every bind.
     */
    public class FavoritesOnlyViewHolder extends SavedItemViewHolder {
        private RelativeLayout favListItemRL;
        private ImageView deleteBehindButtonIV;
        private ImageView tagBehindButtonIV;
        private ImageView pinBehindButtonIV;
        private TextView favTitleTextView;
        private TextView tagTextView;
        private TextView sectionHeaderTextView;
        private RelativeLayout sectionHeaderLayout;
        private RelativeLayout recordItemLayout;
        private RelativeLayout listItemFGRL;
        private RelativeLayout listItemBGRL;

        /**
         * The root view is cast to RelativeLayout, so the item layout's root must be one.
         */
        public FavoritesOnlyViewHolder(View itemView) {
            super(itemView);

            this.favListItemRL = (RelativeLayout) itemView;
            this.listItemFGRL = itemView.findViewById(R.id.list_item_foreground);
            this.listItemBGRL = itemView.findViewById(R.id.list_item_background);
            this.favTitleTextView = itemView.findViewById(R.id.record_list_item_tv);
            this.tagTextView = itemView.findViewById(R.id.tags_tv);
            this.sectionHeaderLayout = itemView.findViewById(R.id.section_header_rl);
            this.recordItemLayout = itemView.findViewById(R.id.record_item_content_rl);
            this.sectionHeaderTextView = itemView.findViewById(R.id.section_header_tv);
            deleteBehindButtonIV = itemView.findViewById(R.id.delete_behind_button_iv);
            tagBehindButtonIV = itemView.findViewById(R.id.tag_behind_button_iv);
            pinBehindButtonIV = itemView.findViewById(R.id.pin_behind_button_iv);
        }

        /**
         * Swaps the background drawable of the root layout between the pressed and normal colors.
         */
        @Override
        public void setSelected(boolean selected) {
            this.favListItemRL.setBackgroundResource((selected) ? R.drawable.color_lv_pressed : R.drawable.color_lv_normal);
        }

        /**
         * Any object that is not a FavoriteAdapterItem is ignored and leaves the views as they
         * were.
         */
        @Override
        public void updateUI(Object savedItem, int position) {
            if(!(savedItem instanceof FavoriteAdapterItem)) {
                return;
            }

            FavoriteAdapterItem favoriteAdapterItem = (FavoriteAdapterItem) savedItem;
            // Hides the item content and its background layer and clears the item texts. The row
            // then shows only the header title.
            if(favoriteAdapterItem.isHeader()) {
                this.sectionHeaderLayout.setVisibility(View.VISIBLE);

                itemView.setClickable(false);
                this.sectionHeaderLayout.setClickable(false);
                this.recordItemLayout.setVisibility(View.GONE);
                this.listItemBGRL.setVisibility(View.GONE);
                this.favTitleTextView.setText("");
                this.tagTextView.setText("");
                this.sectionHeaderTextView.setText(favoriteAdapterItem.headerTitle);

                // A null tag means no divider is drawn under a header.
                itemView.setTag(R.id.line_item_divider, null);
            }
            else {
                this.sectionHeaderLayout.setVisibility(View.GONE);

                // Foreground of favorites item
                this.listItemFGRL.setClickable(true);
                this.recordItemLayout.setVisibility(View.VISIBLE);

                // Background of favorites item
                this.listItemBGRL.setVisibility(View.VISIBLE);
                // A favorite row whose favMedRecord is null keeps its previous icon, texts and
                // button listeners.
                final FavMedRecord favMedRecord = favoriteAdapterItem.favMedRecord;
                if (favMedRecord != null) {
                    setListItemIcon(act, favMedRecord, this);
                    this.favTitleTextView.setText(favMedRecord.getTitle());
                    // Tags are joined with spaces; for example, ["#pin", "#cardio"] shows "#pin
                    // #cardio". The pin icon is on only when the list contains exactly "#pin", and
                    // the tag icon is on whenever any tag text exists.
                    String tagText = "";
                    List<String> tagsList = recordTags.get(favMedRecord);

                    if (tagsList != null) {
                        tagText = TextUtils.join(" ", tagsList);
                    }
                    if (tagText.length() > 0) {
                        tagTextView.setVisibility(View.VISIBLE);
                        tagTextView.setText(tagText);
                        if (tagsList.contains("#pin")) {
                            pinBehindButtonIV.setImageResource(R.drawable.ic_pin_on);
                        } else {
                            pinBehindButtonIV.setImageResource(R.drawable.ic_pin_off);
                        }
                        tagBehindButtonIV.setImageResource(R.drawable.ic_tag_btn_on);
                    } else {
                        pinBehindButtonIV.setImageResource(R.drawable.ic_pin_off);
                        tagBehindButtonIV.setImageResource(R.drawable.ic_tag_btn_off);
                        tagTextView.setVisibility(View.GONE);
                    }


                    // Determine if line divider should be set in view
                    itemView.setTag(R.id.line_item_divider, null);
                    // The divider is set only when a next row exists and is a favorite. For
                    // example, with rows [PINS, a, b, BY DATE, c], only a gets a divider.
                    int nextPosition = position + 1;
                    if (nextPosition < getItemCount()) {
                        FavoriteAdapterItem nextItem = getItem(nextPosition);
                        // Check is next item is a header or FavMedRecord
                        if (nextItem != null && nextItem.getItemViewType() == FavoriteAdapterItem.FAVORITE_ITEM_VIEW_TYPE) {
                            itemView.setTag(R.id.line_item_divider, true);
                        }
                    }
                    // These three buttons sit in the background layout and pass this row's
                    // favMedRecord to the listener. They are replaced on every bind so that a
                    // recycled holder acts on its current favorite, and they do nothing when no
                    // listener is set.
                    deleteBehindButtonIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (clickListener != null) {
                                clickListener.onSavedItemDelete(favMedRecord);
                            }
                        }
                    });
                    tagBehindButtonIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (clickListener != null) {
                                clickListener.onSavedItemTag(favMedRecord);
                            }
                        }
                    });
                    pinBehindButtonIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (clickListener != null) {
                                clickListener.onSavedItemPin(favMedRecord);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Returns the foreground layout, which onBindViewHolder uses as the tap target for the
         * whole row.
         */
        @Override
        public ViewGroup getClickableRL() {
            return this.listItemFGRL;
        }
    }
}
