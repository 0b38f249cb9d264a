/*
 * Shows the user's notes in a swipe-to-refresh list, backed by a NotesOnlyAdapter that holds the
 * current NoteFilter. The host activity must implement both SavedItemFragmentListener and
 * OnSavedItemClickListener, or onAttach throws. Each resume starts a notes sync, and a
 * pull-to-refresh starts another. Both syncs report back through a Handler whose callback calls
 * update(true) to reload the adapter. After each reload the filter button is shown only if there
 * are notes.
 */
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
import com.quanetix.android.UBAndroid;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.LineDividerItemDecoration;

/**
 * Fragment to present the filtered list of Notes to the user.
 */
public class NotesOnlyFragment extends Fragment implements Updatable, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created in onCreate and holds the active filter, so setFilterType and
     * notifyRecyclerViewDataChanged do nothing until onCreate has run.
     */
    private NotesOnlyAdapter notesAdapter;
    /**
     * Cleared in onDetach, so a filter tap after detach is ignored.
     */
    private SavedItemFragmentListener listener;
    private OnSavedItemClickListener onNoteItemClickListener;
    private TextView filterNotesByTV;
    private View filterNotesButton;

    /**
     * Read from the "hideBanner" argument; when true the banner holding the filter controls is
     * GONE.
     */
    private boolean hideHeadersAndSearchFields = false;

    /**
     * Guards onRefresh so that a second pull while a sync is pending does not start another sync;
     * the sync callback resets it.
     */
    private boolean isRefreshing = false;

    public NotesOnlyFragment() {
    }

    public static NotesOnlyFragment newInstance() {
        NotesOnlyFragment fragment = new NotesOnlyFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host has to implement both interfaces because onCreate hands the click listener to
        // the adapter.
        if (context instanceof SavedItemFragmentListener && context instanceof OnSavedItemClickListener) {
            listener = (SavedItemFragmentListener) context;
            onNoteItemClickListener = (OnSavedItemClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FavoritesOnlyFragmentListener and FavoritesOnlyAdapter.OnSavedItemClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach always runs before onCreate, so onNoteItemClickListener is already set when it
        // is passed to the adapter.
        notesAdapter = new NotesOnlyAdapter(getActivity());
        notesAdapter.setOnNoteItemClickListener(onNoteItemClickListener);
        Bundle args = getArguments();
        if (args != null) {
            hideHeadersAndSearchFields = args.getBoolean("hideBanner", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notes_only, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LinearLayout notesBanner = (LinearLayout) view.findViewById(R.id.notes_banner);
        notesBanner.setVisibility(hideHeadersAndSearchFields ? View.GONE : View.VISIBLE);
        filterNotesButton = view.findViewById(R.id.filter_notes_b);
        filterNotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFilterClick();
                }
            }
        });
        filterNotesByTV = (TextView) view.findViewById(R.id.filter_notes_by_tv);
        // Must come after filterNotesByTV is assigned, because setFilterText writes to it.
        setFilterText();
        View emptyListDefaultView = view.findViewById(R.id.notes_empty_ll);
        View filteredEmptyView = view.findViewById(R.id.filtered_notes_empty_view);

        SavedItemRecyclerView notesRV =
                (SavedItemRecyclerView) view.findViewById(R.id.recycler_notes);
        notesRV.setAdapter(notesAdapter);
        notesRV.setHasFixedSize(true);
        notesRV.setEmptyView(emptyListDefaultView, filteredEmptyView);
        // The unfiltered count decides this, so the button stays reachable even when the current
        // filter matches nothing; with zero notes it goes INVISIBLE.
        displayFilter(notesAdapter.getUnfilteredItemCount() > 0);
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        lm.setOrientation(RecyclerView.VERTICAL);
        notesRV.setLayoutManager(lm);

        notesRV.addItemDecoration(new LineDividerItemDecoration(getResources()
                .getDrawable(R.drawable.list_item_divider_gray)));

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.notes_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

    ((UBAndroid) getActivity().getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.notes_view,
            null,
            "displayed",
            this.getClass().getSimpleName(),
            "");

    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback runs on the looper of the thread that built the Handler (here the main
        // thread), so update(true) can touch the adapter and views.
        SyncNotes.getSyncNotes(getContext()).sync(false, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                update(true);
                return false;
            }
        }));
    }


    // shows the filter button, or hides it (keeping its space in the layout) when there are no notes
    private void displayFilter(boolean display) {
        int visibility = display ? View.VISIBLE : View.INVISIBLE;
        filterNotesButton.setVisibility(visibility);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void update(boolean hideUpdateProgress) {
        // getContext() is null once the fragment is detached, so a sync callback that arrives late
        // does nothing.
        if (getContext() != null) {
            notesAdapter.updateNoteAdapterItems(getContext(), hideUpdateProgress);
            displayFilter(notesAdapter.getUnfilteredItemCount() > 0);
        }
    }

    /**
     * If this is called before onCreate, the adapter is null and the filter is dropped without any
     * change.
     */
    public void setFilterType(NoteFilter filter) {
        if (notesAdapter != null) {
            notesAdapter.setFilterType(filter);
            setFilterText();
        }
    }

    private void setFilterText() {
        // Precondition: onViewCreated has run, because that is where filterNotesByTV is assigned.
        filterNotesByTV.setText(notesAdapter.getNoteFilter().getTitle());
    }

    @Override
    public void onRefresh() {
        // a refresh in progress is tracked with our own flag
        if (!isRefreshing) {
            // The callback reloads the list, then finds the spinner through the current view,
            // since the view may have been destroyed during the sync, and finally clears the guard
            // flag.
            SyncNotes.getSyncNotes(getContext()).sync(true, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    update(true);
                    View thisView = getView();
                    if (thisView != null) {
                        SwipeRefreshLayout refreshLayout = thisView.findViewById(R.id.notes_swipe_refresh_layout);
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                    isRefreshing = false;
                    return false;
                }
            }));
        }
        // This is set on every call, so a pull made during a pending sync keeps the flag true
        // until that sync's callback clears it.
        isRefreshing = true;
    }

    public void notifyRecyclerViewDataChanged() {
        if (notesAdapter != null) {
            // update() reloads the adapter's items first, so notifyDataSetChanged then redraws the
            // list from the new data.
            update(true); // essential - we need to update the data in the adapter
            notesAdapter.notifyDataSetChanged();
        }
    }
}
