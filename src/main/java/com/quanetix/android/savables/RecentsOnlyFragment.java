/*
 * Shows the general history list in a RecyclerView backed by a RecentsOnlyAdapter in HistoryDB
 * mode, with an empty-state view and a clear button. The host activity must implement both
 * SavedItemFragmentListener and OnSavedItemClickListener. onAttach stores the host as the click
 * listener before onCreate hands that listener to the adapter. An optional "hideBanner" argument
 * hides the app bar, and update refreshes the adapter from its store, both after a clear and when
 * called through Updatable.
 */
package com.quanetix.android.savables;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.appbar.AppBarLayout;
import com.quanetix.android.R;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.utility.LineDividerItemDecoration;

public class RecentsOnlyFragment extends Fragment implements Updatable {

    private RecentsOnlyAdapter recentsOnlyAdapter;
    private SavedItemFragmentListener listener;
    private OnSavedItemClickListener onRecentItemClickListener;

    private boolean hideHeadersAndSearchFields;

    public RecentsOnlyFragment() {
        hideHeadersAndSearchFields = false;
    }

    public static RecentsOnlyFragment newInstance() {
        RecentsOnlyFragment fragment = new RecentsOnlyFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both interfaces are required; a host missing either one makes attaching throw
        // RuntimeException.
        if (context instanceof SavedItemFragmentListener &&
                context instanceof OnSavedItemClickListener) {
            listener = (SavedItemFragmentListener) context;
            onRecentItemClickListener = (OnSavedItemClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FavoritesOnlyFragmentListener and FavoritesOnlyAdapter.OnSavedItemClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // false selects the HistoryDB store. onCreate runs after onAttach, so
        // onRecentItemClickListener is already set when it is passed here.
        recentsOnlyAdapter = new RecentsOnlyAdapter(getActivity(), false);
        recentsOnlyAdapter.setOnRecentItemClickListener(onRecentItemClickListener);
        Bundle args = getArguments();
        if (args != null) {
            // Missing arguments or a missing key keep the default false, so the app bar stays
            // visible.
            hideHeadersAndSearchFields = args.getBoolean("hideBanner", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recents_only, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        AppBarLayout appBarLayout = view.findViewById(R.id.appBarLayout);
        appBarLayout.setVisibility((hideHeadersAndSearchFields) ? View.GONE : View.VISIBLE);

        View noContentLl = view.findViewById(R.id.recent_empty_ll);

        final SavedItemRecyclerView recentListRv = (SavedItemRecyclerView) view.findViewById(R.id.recycler_recent);
        recentListRv.setAdapter(recentsOnlyAdapter);
        recentListRv.setHasFixedSize(true);
        recentListRv.setEmptyView(noContentLl, null);

        final Button clearB = view.findViewById(R.id.clear_recents_b);
        // Visibility is decided once, from the item count when the view is created; only the clear
        // callback below hides the button again.
        clearB.setVisibility((recentsOnlyAdapter.getItemCount() > 0) ? View.VISIBLE : View.GONE);
        clearB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Handler built here is passed in as a callback, and the returned handler is
                // sent an empty message with what 0. Whenever the callback handler gets a message
                // it reloads the list and hides the clear button, and returning false lets the
                // Handler's own handleMessage run too.
                SavedItemActivity.getClearHistoryDialogHandler((UBActivity) getActivity(),
                        null, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                update(true);
                                if (clearB != null) {
                                    clearB.setVisibility(View.GONE);
                                }
                                return false;
                            }
                        })).sendEmptyMessage(0);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recentListRv.setLayoutManager(layoutManager);
        // getDrawable with a null theme loads the divider without applying theme attributes.
        recentListRv.addItemDecoration(new LineDividerItemDecoration(
                getResources().getDrawable(R.drawable.list_item_divider_gray, null)));

        UBAndroid ubAndroid = (UBAndroid) getActivity().getApplication();
        ubAndroid.logFirebaseAnalyticsEvent(
                UBAndroid.AnalyticsView.recents_view, null,
                "displayed", this.getClass().getSimpleName(), "");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void update(boolean setMhdb) {
        // setMhdb is passed on as the adapter's completeRefresh flag.
        recentsOnlyAdapter.updateRecentAdapterItems(getContext(), setMhdb);
    }
}
