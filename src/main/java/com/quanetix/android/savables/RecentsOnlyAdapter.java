/*
 * Feeds a RecyclerView with recently viewed items read from one of two history stores: a new
 * MedlHistoryDB when built with isMedline true, otherwise the HistoryDB singleton. Count and item
 * lookups read the chosen store's list directly, so updateRecentAdapterItems refreshes that store
 * before notifying the view. RecentsOnlyViewHolder binds each row and picks a layout variant from
 * whether the item holds a Medline savable or a Record. Tapping a row adds the item to the session
 * click set and then passes it to the listener.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.MedlSearchFrag;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.MedlHistoryDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.SavableContract;

import java.util.Comparator;

public class RecentsOnlyAdapter extends SavedItemAdapter {

    private Activity activity;
    private HistoryDB hdb = null;
    private MedlHistoryDB mhdb = null;
    private OnSavedItemClickListener clickListener;
    private Comparator<FavMedRecord> recentDateComparator =
            new Comparator<FavMedRecord>() {
                @Override
                public int compare(FavMedRecord o, FavMedRecord o2) {
                    return o.compareDateTo(o2);
                }
            };

    public RecentsOnlyAdapter(Activity activity, boolean isMedline) {
        this.activity = activity;
        // Exactly one of mhdb and hdb is set here, and every later method branches on which one is
        // non-null.
        if (isMedline) {
            mhdb = new MedlHistoryDB(activity);
        } else {
            hdb = HistoryDB.getInstance(activity);
        }

    }

    public void setOnRecentItemClickListener(OnSavedItemClickListener listener) {
        clickListener = listener;
    }

    /**
     * The store's list is reloaded before notifyDataSetChanged, so the counts and items the view
     * then requests come from the fresh list.
     */
    public void updateRecentAdapterItems(Context context, boolean completeRefresh) {
        if (mhdb != null) {
            mhdb.refresh();
        } else if (hdb != null) {
            hdb.refresh();
        }
        notifyDataSetChanged();
    }

    /**
     * Indexes straight into the store's list, so position must be below getItemCount for the same
     * store; an out-of-range position throws from List.get.
     */
    private FavMedRecord getItem(int position) {
        FavMedRecord item = null;
        if (mhdb != null) {
            item = mhdb.getList().get(position);
        } else if (hdb != null) {
            item = hdb.getList().get(position);
        }
        return item;
    }

    /**
     * Acts only in Medline mode; in HistoryDB mode the call does nothing.
     */
    public void removeAllFromMedlineHistoryDB() {
        if (mhdb != null) {
            mhdb.removeAllSavablesInCompleteList();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type, so every row uses the layout inflated in onCreateViewHolder.
        return 0;
    }

    @Override
    public RecentsOnlyAdapter.RecentsOnlyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for its layout params but not attached, because RecyclerView
        // attaches rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.record_list_item_rl, parent, false);

        return new RecentsOnlyAdapter.RecentsOnlyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SavedItemViewHolder holder, int position) {
        final FavMedRecord favMedRecord = getItem(position);
        holder.updateUI(favMedRecord, position);
        // The listener captures this row's item, so a reused holder gets a fresh listener on each
        // bind. clickListener must be set through setOnRecentItemClickListener before any tap, and
        // the item's toString is the key stored in the session click set.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (favMedRecord != null) {
                    setClickedOnThisSession(favMedRecord.toString());
                    clickListener.onSavedItemClick(favMedRecord);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (mhdb != null) {
            count = mhdb.getList().size();
        } else if (hdb != null) {
            count = hdb.getList().size();
        }
        return count;
    }

    @Override
    public int getUnfilteredItemCount() {
        return getItemCount();
    }

    public class RecentsOnlyViewHolder extends SavedItemViewHolder {

        public RecentsOnlyViewHolder(View holder) {
            super(holder);
        }

        @Override
        public ViewGroup getClickableRL() {
            return null;
        }

        @Override
        public void updateUI(Object obj, int position) {

            // Anything other than a FavMedRecord, null included, leaves the row's views unchanged.
            if (!(obj instanceof FavMedRecord)) {
                return;
            }

            ImageView iconIv = (ImageView) itemView.findViewById(R.id.record_list_item_iv);
            ImageView primeHistoryIconIv = (ImageView) itemView.findViewById(R.id.record_list_item_prime_history_iv);
            TextView itemTv = (TextView) itemView.findViewById(R.id.record_list_item_tv);
            TextView primeHistoryTv = (TextView) itemView.findViewById(R.id.record_list_item_prime_history_tv);
            TextView subtextTv = (TextView) itemView.findViewById(R.id.record_subtext);

            FavMedRecord favOrMedSavable = (FavMedRecord) obj;
            MedlineDBSavable savable = favOrMedSavable.getMedlineSavable();
            Record record = favOrMedSavable.getRecord();


            // Each branch sets the visibility of the icon, title and subtext views again because
            // holders are reused. For example, a row first bound to a Medline search and later to
            // a Record must switch from the prime-history views back to the plain ones.
            if (savable != null) {
                if (savable.getSavableType() == SavableContract.SavableType.search) {
                    // Searches use the prime-history views only in Medline mode, showing the
                    // search parameter with an icon chosen by clinical or classic search type. In
                    // HistoryDB mode a search shows its display string with the generic search
                    // icon and subtext.
                    if (mhdb != null) {
                        iconIv.setVisibility(View.GONE);
                        primeHistoryIconIv.setVisibility(View.VISIBLE);
                        itemTv.setVisibility(View.GONE);
                        primeHistoryTv.setVisibility(View.VISIBLE);
                        SearchData searchData = (SearchData) savable;
                        primeHistoryTv.setText(searchData.getParamValue());
                        if (searchData.getMedlineSearchType() == MedlSearchFrag.SearchType.clinical) {
                            primeHistoryIconIv.setImageResource(R.drawable.medl_favs_clinical_search_icon);
                        } else {
                            primeHistoryIconIv.setImageResource(R.drawable.medl_favs_classic_search_icon);
                        }
                        subtextTv.setVisibility(View.GONE);
                    } else {
                        iconIv.setVisibility(View.VISIBLE);
                        primeHistoryIconIv.setVisibility(View.GONE);
                        itemTv.setVisibility(View.VISIBLE);
                        primeHistoryTv.setVisibility(View.GONE);
                        itemTv.setText(savable.getDisplayString());
                        SearchData searchData = (SearchData) savable;
                        iconIv.setImageResource(R.drawable.medl_favs_search_icon);
                        subtextTv.setVisibility(View.VISIBLE);
                        subtextTv.setText(R.string.medl_search_subtext);
                    }
                } else {
                    // Any savable that is not a search is shown as a citation.
                    iconIv.setVisibility(View.VISIBLE);
                    primeHistoryIconIv.setVisibility(View.GONE);
                    itemTv.setVisibility(View.VISIBLE);
                    primeHistoryTv.setVisibility(View.GONE);
                    itemTv.setText(savable.getDisplayString());
                    iconIv.setImageResource(R.drawable.medl_favs_citation_icon);
                    subtextTv.setVisibility(View.VISIBLE);
                    subtextTv.setText(R.string.medl_citation_subtext);
                }
            } else if (record != null) {
                iconIv.setVisibility(View.VISIBLE);
                primeHistoryIconIv.setVisibility(View.GONE);
                itemTv.setVisibility(View.VISIBLE);
                primeHistoryTv.setVisibility(View.GONE);
                CategoriesDB catDB = CategoriesDB.getCategoriesDB(activity);
                // The icon comes from the category that CategoriesDB finds by the record's
                // category code, while the subtext comes from the name returned by
                // record.getCategory. The subtext is hidden when that category or its name is
                // null.
                ContentCategory cat = catDB.getCategory(activity, record.getCatCode());
                itemTv.setText(record.getTitle(activity));
                String catName = null;
                Category category = record.getCategory(activity);
                if (category != null) {
                    catName = category.getName();
                }
                if (catName != null) {
                    subtextTv.setVisibility(View.VISIBLE);
                    subtextTv.setText(catName);
                } else {
                    subtextTv.setVisibility(View.GONE);
                }
                CatImageCache catImageCache = CatImageCache.getCatImageCache();
                catImageCache.getCatIcon(activity, cat, iconIv, false);
            }
        }

        @Override
        public void setSelected(boolean isSelected) {

        }
    }
}
