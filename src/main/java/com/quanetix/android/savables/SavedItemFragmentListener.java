/*
 * Callbacks a host implements to receive filter, sort, search and refresh actions from saved-item
 * screens.
 */
package com.quanetix.android.savables;

public interface SavedItemFragmentListener {
    void onFilterClick();
    void handleFilterSelection(Object selectedFilter, String sortOrder);
    void onSearched(String searchString);
    void onRefreshed();
}
