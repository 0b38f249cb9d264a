package com.quanetix.android.savables;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.LineDividerItemDecoration;

/**
 * A fragment that allows the user to select a filter (a type, an order or a tag) for determining what Favorites
 * will be displayed. The selection goes to the activity through {@link FavoritesFilterRecyclerAdapter}.
 */
public class FavoritesOnlyFilterFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    static final String FILTER_ARGUMENT = "filter";
    static final String TAG_ARGUMENT = "tag";

    private FavoritesFilterRecyclerAdapter favoritesFilterRecyclerAdapter;

    public FavoritesOnlyFilterFragment() {
        // Required empty public constructor
    }

    /**
     * creates a new instance of the FavoritesOnlyFilterFragment
     *
     * @param filter the active favorites filter
     * @param tag    the active tag, when the filter is {@link FavoritesFilterRecyclerAdapter.FilterType#TAGS}
     */
    public static FavoritesOnlyFilterFragment newInstance(FavoritesFilterRecyclerAdapter.FilterType filter, String tag) {
        FavoritesOnlyFilterFragment fragment = new FavoritesOnlyFilterFragment();
        Bundle args = new Bundle();
        // The filter is stored as a Serializable enum and the tag as a string; either may be null.
        args.putSerializable(FILTER_ARGUMENT, filter);
        args.putString(TAG_ARGUMENT, tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FavoritesFilterRecyclerAdapter.FilterType filter = null;
        // With no arguments, a missing tag or a null tag, the adapter gets an empty tag rather
        // than null, and no filter.
        String tag = "";
        Bundle args = getArguments();
        if (args != null) {
            filter = (FavoritesFilterRecyclerAdapter.FilterType) args.getSerializable(FILTER_ARGUMENT);
            tag = args.getString(TAG_ARGUMENT, "");
        }
        // Built in onCreate, so the same adapter outlives a recreated view. The host must be a
        // UBActivity for this cast.
        favoritesFilterRecyclerAdapter = new FavoritesFilterRecyclerAdapter((UBActivity) getActivity(), filter, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.notes_filter_list_rl, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setBackgroundColor(Color.WHITE);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv);
        // The list's size does not depend on its contents, so adapter changes need not re-measure
        // the RecyclerView itself.
        rv.setHasFixedSize(true);
        rv.setAdapter(favoritesFilterRecyclerAdapter);
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        lm.setOrientation(RecyclerView.VERTICAL);
        rv.setLayoutManager(lm);
        rv.addItemDecoration(new LineDividerItemDecoration(getResources()
                .getDrawable(R.drawable.list_item_divider_gray)));
    }
}
