/*
 * Adapts the favourites held by the `FavoritesDB` singleton for a list view of records and MEDLINE
 * items. The constructor loads data at once through `refreshFromDB`, which refreshes the database
 * with a filter and takes its list and tag map. It then drops favourites whose records are absent
 * and invalidates the view. `getView` reuses or inflates a row and fills in the icon, subtext and
 * badge through `setListItemIcon`, then the space-joined tags and the trimmed title.
 * `setListItemIcon` is static, so it depends only on the activity, the item and the row.
 */
package com.quanetix.android.record;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.Category;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.model.ListModel;
import com.quanetix.android.savables.FavoritesFilterListAdapter;
import com.quanetix.android.savables.FavoritesOnlyAdapter;
import com.quanetix.android.utility.BadgePropsLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * Pulls data from {@link FavoritesDB} and provides a list view with items inside.
 */
public class FavoritesAndMedlineModel extends ListModel
{
    private Activity act;
    /**
     * The same list object that `FavoritesDB.getList` returns, not a copy.
     */
    private ArrayList<FavMedRecord> fmRecList;
    /**
     * Keyed by the same `FavMedRecord` objects that fill `fmRecList`, so each row can find its
     * "#tag" strings.
     */
    private Map<FavMedRecord, List<String>> recordTags;

    /***
     * Construct with an activity from which to get the {@link FavoritesDB} object.
     */
    public FavoritesAndMedlineModel(Activity act, FavoritesFilterListAdapter.FilterType ftype, String ftext)
    {
        super();
        this.act = act;
        // A placeholder; `refreshFromDB` replaces it right away with the database's map.
        recordTags = new HashMap<>();
        refreshFromDB(ftype, ftext);
    }

    public int getCount()
    {
        return fmRecList.size();
    }
    
    public void setRecs(RecordDB recs) {
       // no-op: favorites and medline records are loaded in refreshFromDB.
    }

    public Object getItem(int position)
    {
        return fmRecList.get(position);
    }

    public long getItemId(int position)
    {
        return fmRecList.size();
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        RelativeLayout rl = null;
        // Inflates a row only when no recycled view is offered; a reused row has every field reset
        // below, so stale icons or tags do not persist.
        if(convertView == null)
            rl = (RelativeLayout) act.getLayoutInflater().inflate(R.layout.record_list_item_no_div_rl, null);
        else
            rl = (RelativeLayout) convertView;

        FavMedRecord rec = (FavMedRecord)getItem(position);
        setListItemIcon(act, rec, rl);
        TextView tv = (TextView) rl.findViewById(R.id.record_list_item_tv);
        TextView tags_tv = (TextView) rl.findViewById(R.id.tags_tv);
        // Tags are stored already prefixed, so ["#a", "#b"] becomes "#a #b", and an empty list
        // gives "", which hides the view.
        String tags = TextUtils.join(" ", recordTags.get(rec));
        if(tags.length() > 0) {
            tags_tv.setVisibility(View.VISIBLE);
            tags_tv.setText(tags);
        }
        else
            tags_tv.setVisibility(View.GONE);

        // Uses the trimmed snapshot title rather than reading the record again.
        tv.setText(rec.getTitle());

        return rl;
    }

    public static void setListItemIcon(Activity act, FavMedRecord fmrec, RelativeLayout rl)
    {
        Record rec = fmrec.getRecord();
        MedlineDBSavable medSave = fmrec.getMedlineSavable();

        ImageView iView = (ImageView)rl.findViewById(R.id.record_list_item_iv);
        TextView foruFeed = (TextView)rl.findViewById(R.id.badge_feed);
        TextView subtext = (TextView)rl.findViewById(R.id.record_subtext);

        if(rec != null)
        {
            /*
             * Handle records.
             */
            foruFeed.setVisibility(View.GONE);
            String description = null;
            Category cat = rec.getCategory(act);
            if(cat != null) description = cat.getName();
            if(description != null) {
                subtext.setVisibility(View.VISIBLE);
                subtext.setText(description);
            }
            else
                subtext.setVisibility(View.GONE);

            CatImageCache cache = CatImageCache.getCatImageCache();
            // Looks up the category again rather than reusing `cat`.
            cache.getCatIcon(act, rec.getCategory(act), iView, false);
        }
        else if(medSave != null)
        {
            /*
             * Handle MEDLINE records.
             */
            TextView badgeNumbers = (TextView) rl.findViewById(R.id.badge_feed);
            subtext.setVisibility(View.VISIBLE);
            // Only saved searches get the search icon and badge; every other MEDLINE savable is
            // shown as a citation.
            if(medSave.getSavableType() == SavableContract.SavableType.search)
            {
                // Saved a search query.
                iView.setImageResource(R.drawable.medl_favs_search_icon);
                badgeNumbers.setVisibility(View.VISIBLE);
                // The count was set by `FavoritesDB.refresh` from the profile's per-search count.
                BadgePropsLoader.getProperties(act).applyBadgeSearchFeed(badgeNumbers, fmrec.getUpdatedCount());
                subtext.setText(R.string.medl_search_subtext);
            }
            else
            {
                // Saved a citation.
                badgeNumbers.setVisibility(View.GONE);
                iView.setImageResource(R.drawable.medl_favs_citation_icon);
                subtext.setText(R.string.medl_citation_subtext);
            }
        }
    }

    /***
     * Refreshes list view with a new {@link List} of {@link FavMedRecord} from {@link FavoritesDB}, using the given filter.
     */
    public void refreshFromDB(FavoritesFilterListAdapter.FilterType ftype, String ftext)
    {
        Log.i("SyncFavs", "favs and medline model db refreshing");
        // `refresh` must run first because `getList` and `getRecordTags` return the fields it
        // rebuilds.
        FavoritesDB recDB = FavoritesDB.getInstance(act);
        recDB.refresh(ftype, ftext);
        fmRecList = recDB.getList();
        recordTags = recDB.getRecordTags();
        FavoritesOnlyAdapter.removeFavsOfAbsentRecords(act, fmRecList);
        // Tells the attached list view that the previous data is no longer valid.
        this.notifyDataSetInvalidated();
    }

    public ArrayList<String> getAllTags() {
        return FavoritesDB.getInstance(act).getAllTags();
    }
}
