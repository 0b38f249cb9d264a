/*
 * Base RecyclerView adapter for saved-item lists that records which item keys were clicked this
 * session in a set, so a key added twice is kept once. By default it shows zero rows and creates
 * no holder, so subclasses override both and must report their unfiltered count.
 */
package com.quanetix.android.savables;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;

public abstract class SavedItemAdapter extends RecyclerView.Adapter<SavedItemViewHolder> {
    protected HashSet<String> clickedOnThisSession = new HashSet<>(); 

    public void setClickedOnThisSession(String itemKey) {
        if(!clickedOnThisSession.contains(itemKey)){
            clickedOnThisSession.add(itemKey);
        }
    }

    public boolean hasClickedOnThisSession(String itemKey) {
        return clickedOnThisSession.contains(itemKey);
    }
    
    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public SavedItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SavedItemViewHolder viewHolder = null;
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SavedItemViewHolder holder, int position) {

    }

    public abstract int getUnfilteredItemCount();
}
