package com.quanetix.android.savables;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanetix.android.R;
import com.quanetix.android.medline.SwipeableRecyclerViewTouchListener;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.LineDividerItemDecoration;
import com.quanetix.android.utility.PropsLoader;

/**
 * Fragment to present the filtered list of Favorites to the user.
 * Swiping a favorite to the left shows its delete, tag and pin buttons.
 */
public class FavoritesOnlyFragment extends Fragment implements Updatable, SwipeRefreshLayout.OnRefreshListener {

    private FavoritesOnlyAdapter favoritesAdapter;
    private SavedItemFragmentListener listener;
    private OnSavedItemClickListener onFavoriteItemClickListener;
    private TextView filterFavoritesByTV;
    private View filterFavoritesButton;

    private FavoritesFilterRecyclerAdapter.FilterType filterType;
    private String filterTag = "";

    private boolean hideHeadersAndSearchFields = false;

    private boolean isRefreshing = false;

    public FavoritesOnlyFragment() {
    }

    public static FavoritesOnlyFragment newInstance() {
        FavoritesOnlyFragment fragment = new FavoritesOnlyFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement both interfaces; otherwise attaching fails at once.
        if (context instanceof SavedItemFragmentListener && context instanceof OnSavedItemClickListener) {
            listener = (SavedItemFragmentListener) context;
            onFavoriteItemClickListener = (OnSavedItemClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FavoritesOnlyFragmentListener and FavoritesOnlyAdapter.OnSavedItemClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run, so the item-click listener is set by now.
        favoritesAdapter = new FavoritesOnlyAdapter(getActivity());
        favoritesAdapter.setOnFavoriteItemClickListener(onFavoriteItemClickListener);
        filterType = PropsLoader.getProperties(getActivity()).getFavoritesStickyFilter(); // the adapter starts with it too
        Bundle args = getArguments();
        if (args != null) {
            // A "hideBanner" argument hides the banner; without arguments it shows.
            hideHeadersAndSearchFields = args.getBoolean("hideBanner", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorites_only, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LinearLayout favoritesBanner = (LinearLayout) view.findViewById(R.id.favorites_banner);
        favoritesBanner.setVisibility(hideHeadersAndSearchFields ? View.GONE : View.VISIBLE);
        filterFavoritesButton = view.findViewById(R.id.filter_favorites_b);
        filterFavoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFilterClick();
                }
            }
        });
        filterFavoritesByTV = (TextView) view.findViewById(R.id.filter_favorites_by_tv);
        setFilterText();
        View emptyListDefaultView = view.findViewById(R.id.favorites_empty_ll);
        TextView noContentHeadingTV = emptyListDefaultView.findViewById(R.id.no_content_heading_tv);
        // The creator id "CQfd" selects its own heading; every other id gets the default.
        noContentHeadingTV.setText(PropsLoader.getCreatorId(getContext()).equals("CQfd") ?
                R.string.no_favs_heading_cqfd : R.string.no_favs_heading_default);
        TextView noContentBodyTV = emptyListDefaultView.findViewById(R.id.no_content_body_tv);
        noContentBodyTV.setText(R.string.no_favs_body_nontab);
        View filteredEmptyView = view.findViewById(R.id.filtered_favorites_empty_view);

        SavedItemRecyclerView favoritesRV =
                (SavedItemRecyclerView) view.findViewById(R.id.recycler_favorites);
        favoritesRV.setAdapter(favoritesAdapter);
        favoritesRV.setHasFixedSize(true);
        // Both the no-favorites view and the filtered-empty view go to the list, which decides
        // between them.
        favoritesRV.setEmptyView(emptyListDefaultView, filteredEmptyView);
        // This uses the unfiltered count, so the filter button stays visible while a filter
        // matches nothing.
        displayFilter(favoritesAdapter.getUnfilteredItemCount() > 0);
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        lm.setOrientation(RecyclerView.VERTICAL);
        favoritesRV.setLayoutManager(lm);

        favoritesRV.addItemDecoration(new LineDividerItemDecoration(getResources()
                .getDrawable(R.drawable.list_item_divider_gray)));

        // swiping a favorite (not a section header) reveals its delete/tag/pin buttons
        favoritesRV.addOnItemTouchListener(new SwipeableRecyclerViewTouchListener(getContext(),
                favoritesRV,
                R.id.list_item_foreground,
                R.id.list_item_background,
                new SwipeableRecyclerViewTouchListener.SwipeListener() {
                    @Override
                    public boolean canSwipe(int position) {
                        return favoritesAdapter.getItemViewType(position)
                                == FavoritesOnlyAdapter.FavoriteAdapterItem.FAVORITE_ITEM_VIEW_TYPE;
                    }

                    @Override
                    public void onDismissedBySwipe(RecyclerView recyclerView, int[] reverseSortedPositions) {
                    }
                }));

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.favorites_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a non-forced sync. When it reports back, the list reloads from the
        // database.
        SyncFavorites.getSyncFavorites(getContext()).sync(false, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                update(true);
                return false;
            }
        }));
    }

    // shows the filter button, or hides it (keeping its space in the layout) when there are no favorites
    private void displayFilter(boolean display) {
        int visibility = display ? View.VISIBLE : View.INVISIBLE;
        filterFavoritesButton.setVisibility(visibility);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the filter-click listener is dropped; the adapter keeps its item-click listener.
        listener = null;
    }

    @Override
    public void update(boolean hideUpdateProgress) {
        // Skipped while detached. The button check covers calls made before onViewCreated.
        if (getContext() != null) {
            favoritesAdapter.refreshFromDB();
            if (filterFavoritesButton != null) {
                displayFilter(favoritesAdapter.getUnfilteredItemCount() > 0);
            }
        }
    }

    /**
     * Does nothing before onCreate has built the adapter. A tag filter needs a non-empty tag; any
     * other type ignores the tag.
     */
    public void setFilterType(FavoritesFilterRecyclerAdapter.FilterType filterType, String tag) {
        if (favoritesAdapter != null) {
            if (filterType == FavoritesFilterRecyclerAdapter.FilterType.TAGS) {
                if (tag == null || tag.isEmpty())
                    return; // the adapter ignores a tag filter without a tag
                favoritesAdapter.setFilterTag(tag);
            } else {
                favoritesAdapter.setFilterType(filterType);
            }
            // The fields change only after the adapter took the filter, so the label matches what
            // is shown.
            this.filterType = filterType;
            // A null tag is kept as "", so a tag label never reads "#null".
            this.filterTag = (tag == null) ? "" : tag;
            setFilterText();
        }
    }

    public void setSearchString(String searchString) {
        if (favoritesAdapter != null) {
            favoritesAdapter.setSearchString(searchString); // searching shows all favorites by date
            // The label follows the adapter's reset to all favorites by date.
            filterType = FavoritesFilterRecyclerAdapter.FilterType.ALL_DATE;
            filterTag = "";
            setFilterText();
        }
    }

    private void setFilterText() {
        if (filterFavoritesByTV == null || getContext() == null)
            return;
        if (filterType == FavoritesFilterRecyclerAdapter.FilterType.TAGS)
            filterFavoritesByTV.setText("#" + filterTag);
        else
            filterFavoritesByTV.setText(filterType.getFilterItemTypeString(getContext()));
    }

    @Override
    public void onRefresh() {
        // a refresh in progress is tracked with our own flag
        if (!isRefreshing) {
            SyncFavorites.getSyncFavorites(getContext()).sync(true, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    update(true);
                    View thisView = getView();
                    if (thisView != null) {
                        SwipeRefreshLayout refreshLayout = thisView.findViewById(R.id.favorites_swipe_refresh_layout);
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                    isRefreshing = false;
                    return false;
                }
            }));
        }
        // Set on every pull and cleared only in the sync callback, which also stops the spinner.
        // Pulling again before the callback starts no second sync.
        isRefreshing = true;
    }

    public void notifyRecyclerViewDataChanged() {
        if (favoritesAdapter != null) {
            update(true); // essential - we need to update the data in the adapter
            // Notify after the reload, so the rows are rebound to the new data.
            favoritesAdapter.notifyDataSetChanged();
        }
    }
}
