package com.quanetix.android.savables;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/*
  This class detects when the Data in the Adapter gets updated
  and it then show or hides the EmptyView
  set in the Activity
*/

public class SavedItemRecyclerView extends RecyclerView {

    // Let EmptyView known in Class Scope
    private View emptyContentView;
    /**
     * Optional view shown when data exists but the filter leaves nothing; it may stay null.
     */
    private View emptyFilterView = null;

    /**
     * Standard Class Constructor
     */
    public SavedItemRecyclerView(Context context) {
        super(context);
    }

    /**
     * Standard Class Constructor
     */
    public SavedItemRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Standard Class Constructor
     */
    public SavedItemRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Called when data gets changed in the RecyclerView (or when the empty views are set)
     * We decide wether to HIDE or VISIBLE the EmptyView Layout Element
     */
    private void initEmptyView() {

        // Grab Adapter
        SavedItemAdapter adapter = (SavedItemAdapter)getAdapter();

        // Only continue once the Activity has set the EmptyView
        if (emptyContentView != null) {
            // Retrieve Total Item Count from this Adapter
            int unfiltered = adapter != null ? adapter.getUnfilteredItemCount() : 0;

            // Retrieve Filtered Item Count from this Adapter
            int filtered = adapter != null ? adapter.getItemCount() : 0;

            // Check to see if Adapter has NO Data
            // SHOW EmptyView or HIDE IT in the case of Data Present
            // emptyFilterView CAN BE NULL
            boolean shouldShowContentEmptyView = false;
            boolean shouldShowFilterEmptyView = false;

            // No adapter, or no data at all, shows the content empty view whatever the filtered
            // count. Example: unfiltered 5 and filtered 0 shows the filter view instead, and the
            // list is hidden in both cases.
            if (unfiltered == 0 || adapter == null)
                shouldShowContentEmptyView = true;

            // Check to see if Adapter has Data BUT its filtered count is 0
            // SHOW emptyFilterView or HIDE IT in the case of Data Present
            if (unfiltered != 0 && filtered == 0 && adapter != null)
                shouldShowFilterEmptyView = true;

            // set each view's visibility.
            emptyContentView.setVisibility(shouldShowContentEmptyView ? View.VISIBLE : View.GONE);

            if (emptyFilterView != null) {
                // Without a filter view, a fully filtered list is hidden and nothing takes its
                // place.
                emptyFilterView.setVisibility(shouldShowFilterEmptyView ? View.VISIBLE : View.GONE);
            }

            // Hide RecyclerView when either empty view is shown
            setVisibility(shouldShowContentEmptyView || shouldShowFilterEmptyView ? View.GONE : View.VISIBLE);
        }
    } // initEmptyView


    /**
     * Observer re-checks the View state
     * - everytime the Adapter Data changes
     */
    final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        // Only the callbacks that can change item counts re-check the empty state; range changes
        // and moves leave both counts as they are.
        @Override
        public void onChanged() {
            super.onChanged();
            initEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            initEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            initEmptyView();
        }
    }; // AdapterDataObserver

    /**
     * Connect Adapter to RecyclerView
     */
    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Remember Old Adapter from previous call
        RecyclerView.Adapter oldAdapter = getAdapter();

        // Pass New Adapter to Parent RecyclerView
        super.setAdapter(adapter);

        //Unregister old Adapter Observer
        if(oldAdapter != null) {
            // Unregistering the old adapter stops its later changes from toggling this view's
            // empty state.
            oldAdapter.unregisterAdapterDataObserver(observer);
        }

        // Register Adapter Data Observer
        if(adapter != null) {
            // The adapter must be a SavedItemAdapter, since initEmptyView casts it to read the
            // unfiltered count.
            adapter.registerAdapterDataObserver(observer);
        }

        // Re-check empty state for the newly attached Adapter
        initEmptyView();

    } // setAdapter

    /**
     * Allows us to pass-in an EmptyView which otherwise
     * would not be visible to this RecyclerView.
     */
    public void setEmptyView(View cView, View fView) {
        // Until a content view is set, initEmptyView does nothing and the list keeps its
        // visibility.
        emptyContentView = cView;
        emptyFilterView = fView;
        initEmptyView();
    } // setEmptyView

} // class SavedItemRecyclerView
