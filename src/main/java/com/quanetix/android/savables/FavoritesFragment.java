package com.quanetix.android.savables;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesAndMedlineModel;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.FavsAndHistoryView;

/**
 * Favorites tab of the old saved-items pager (SavablesFragmentPagerAdapter): the favorites list, a filter button that
 * shows the filter list (all, citations, searches, tags) in place of the favorites, and a long-click dialog to tag or
 * remove a favorite.
 */
public class FavoritesFragment extends Fragment implements Savable {

    private RelativeLayout favsRL;
    private RelativeLayout topButtonsRL;
    private ListView favsLV;
    private FavoritesAndMedlineModel favsDBLM = null; // favorites list model
    private Button filterFavoritesB = null;
    private RelativeLayout favsFilterRL; // the filter list, shown in place of the favorites
    private FavoritesFilterListAdapter.FilterType filterType = null;
    private String filterTag = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's own layout params are ignored. This tab hides
        // the bottom buttons of the shared favorites/history body.
        favsRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_rl, null);
        favsRL.findViewById(R.id.bottom_buttons_rl).setVisibility(View.GONE);

        favsFilterRL = (RelativeLayout) inflater.inflate(R.layout.notes_filter_list_rl, null);
        // The filter list is laid over the whole body at full size and starts hidden.
        // showFavoriteFilters swaps it in and favsFilterHandler swaps it back out.
        favsRL.addView(favsFilterRL, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        favsFilterRL.setVisibility(View.GONE);

        initialize(FavsAndHistoryView.ViewAllClickType.favorites, false);
        return favsRL;
    }

    @Override
    public void initialize(FavsAndHistoryView.ViewAllClickType viewAllClickType, boolean reload) {
        final Activity activity = getActivity();
        // This is a no-op before onCreateView (favsRL still null) or while detached (no activity).
        if (activity == null || favsRL == null)
            return;

        // A reload keeps the bound model and only requeries it with the current filter and tag.
        // Otherwise a new model is built and bound to the list with fresh listeners.
        if (reload && favsDBLM != null) {
            favsDBLM.refreshFromDB(filterType, filterTag);
        } else {
            favsLV = (ListView) favsRL.findViewById(R.id.records_lv);
            favsDBLM = new FavoritesAndMedlineModel(activity, filterType, filterTag);
            setUpListView(activity, favsLV, favsDBLM);
        }

        LinearLayout noContentLL = (LinearLayout) favsRL.findViewById(R.id.no_content_ll);
        TextView noContentHeadingTV = (TextView) favsRL.findViewById(R.id.no_content_heading_tv);
        TextView noContentBodyTV = (TextView) favsRL.findViewById(R.id.no_content_body_tv);
        // The creator id "CQfd" selects its own heading; every other id gets the default.
        String heading = activity.getString(PropsLoader.getCreatorId(activity).equals("CQfd") ?
                R.string.no_favs_heading_cqfd : R.string.no_favs_heading_default);
        noContentHeadingTV.setText(Html.fromHtml(heading).toString());
        noContentBodyTV.setText(Html.fromHtml(activity.getString(R.string.no_favs_body_nontab)).toString());
        // This checks the filtered count, so a filter that matches nothing also shows the
        // no-favorites text.
        noContentLL.setVisibility((favsDBLM.getCount() > 0) ? View.GONE : View.VISIBLE);

        setupFilterButton();
    }

    @Override
    public void save() {
    }

    private void setUpListView(final Activity act, final ListView lv, final FavoritesAndMedlineModel adapter) {
        // Tab mode is read once, when the listeners are set, not on each click.
        final boolean isTab = UBActivity.getTabMode();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FavMedRecord item = (FavMedRecord) adapter.getItem(position);
                Record record = item.getRecord();
                MedlineDBSavable m = item.getMedlineSavable();
                // A record takes precedence over a Medline savable. An item with neither does
                // nothing on click.
                if (record != null) {
                    Intent intent = new Intent();
                    // The record travels as an intent extra. Tablets open non-exam records in
                    // IndexAndRecActivity, phones in RecordActivity.
                    intent.putExtra(UBActivity.IntentExtraField.record.name(), record);
                    // record type 2 opens in the exam screen
                    if (isTab) {
                        intent.setClass(act, record.getType(act) == 2 ? ExamActivity.class : IndexAndRecActivity.class);
                    } else {
                        intent.setClass(act, record.getType(act) == 2 ? ExamActivity.class : RecordActivity.class);
                    }
                    act.startActivityForResult(intent, 0);
                } else if (m != null) {
                    UBActivity.openMedlineActivity(act, new MedlineCategory(act), m);
                }
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> listView, View itemView, int position, long id) {
                favoriteOptionsDialog((FavMedRecord) adapter.getItem(position));
                // Returning true consumes the long click, so the item click does not also fire.
                return true;
            }
        });
    }

    // tag or remove the favorite
    private void favoriteOptionsDialog(final FavMedRecord rec) {
        final Activity activity = getActivity();
        // Without a savable there is nothing to tag or remove, so no dialog is shown.
        if (activity == null || rec == null || rec.getSavable() == null)
            return;

        String[] options = {activity.getString(R.string.tag_favorite), activity.getString(R.string.remove_favorite)};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the tag option; any other index removes the favorite.
                if (which == 0) {
                    new TagDialogView(activity, rec).show(activity, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Reload once the tag dialog reports back, so new tags show in the
                            // list and in the filter.
                            initialize(FavsAndHistoryView.ViewAllClickType.favorites, true);
                            return false;
                        }
                    }));
                } else {
                    // Delete the favorite first, then drop it from every tag so no tag still lists
                    // it, then reload.
                    FavoritesDB.getInstance(activity).removeSavable(rec.getSavable());
                    FavoritesDB.getInstance(activity).removeRecFromAllTags(rec.getSavable());
                    initialize(FavsAndHistoryView.ViewAllClickType.favorites, true);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Created at field initialisation, so it runs on the looper of the thread that constructs the
     * fragment.
     */
    private Handler favsFilterHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // arg1: a FilterType ordinal or -1; obj: a tag or null
            filterType = (msg.arg1 >= 0) ? FavoritesFilterListAdapter.FilterType.values()[msg.arg1] : null;
            filterTag = (String) msg.obj;
            // Swap the favorites back in. initialize then restores the top buttons through
            // setupFilterButton.
            favsFilterRL.setVisibility(View.GONE);
            favsLV.setVisibility(View.VISIBLE);
            initialize(FavsAndHistoryView.ViewAllClickType.favorites, true);
            return true;
        }
    });

    private void setupFilterButton() {
        topButtonsRL = (RelativeLayout) favsRL.findViewById(R.id.top_buttons_rl);
        topButtonsRL.findViewById(R.id.filter_notes_b).setVisibility(View.GONE);
        filterFavoritesB = (Button) topButtonsRL.findViewById(R.id.filter_favorites_b);
        topButtonsRL.setGravity(Gravity.CENTER_HORIZONTAL);

        // With a filter active, the top buttons stay visible even when nothing matches, so the
        // filter can still be changed. They hide only when unfiltered and empty.
        boolean filtered = filterType != null || filterTag != null;
        topButtonsRL.setVisibility((favsDBLM.getCount() > 0 || filtered) ? View.VISIBLE : View.GONE);
        // The label is the active filter's display name followed by a down arrow.
        filterFavoritesB.setText(FavoritesFilterListAdapter.getDisplayableName(getActivity(), filterType, filterTag) + "  ▼");
        filterFavoritesB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFavoriteFilters();
            }
        });
    }

    private void showFavoriteFilters() {
        // The host must be a UBActivity; any other activity fails this cast.
        UBActivity activity = (UBActivity) getActivity();
        if (activity == null)
            return;
        // The adapter is rebuilt on each opening, so the tag rows reflect the current favorites.
        final FavoritesFilterListAdapter filterAdapter = new FavoritesFilterListAdapter(activity, favsDBLM.getAllTags());
        ListView filterLV = (ListView) favsFilterRL.findViewById(R.id.lv);
        filterLV.setAdapter(filterAdapter);
        filterLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                filterAdapter.sendFilterMessage(favsFilterHandler, position);
            }
        });
        // The filter list replaces both the favorites and the top buttons until a choice arrives
        // through favsFilterHandler.
        favsLV.setVisibility(View.GONE);
        topButtonsRL.setVisibility(View.GONE);
        favsFilterRL.setVisibility(View.VISIBLE);
    }
}
