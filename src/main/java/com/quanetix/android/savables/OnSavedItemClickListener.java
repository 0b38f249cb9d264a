/*
 * Callbacks a host implements to handle clicks, long clicks, pins, tags and deletes on saved
 * items.
 */
package com.quanetix.android.savables;

public interface OnSavedItemClickListener {
    void onSavedItemClick(SavedItem item);

    void onSavedItemLongClick(SavedItem item);

    void onSavedItemPin(SavedItem item);

    void onSavedItemTag(SavedItem item);

    void onSavedItemDelete(SavedItem item);
}
