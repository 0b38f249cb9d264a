/*
 * Base view holder for saved-item rows: subclasses bind an item at a position, show selection
 * state and expose the clickable row container.
 */
package com.quanetix.android.savables;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SavedItemViewHolder extends RecyclerView.ViewHolder {

	public SavedItemViewHolder(View rootView) {
		super(rootView);
	}

	public abstract void setSelected(boolean selected);

	public abstract void updateUI(Object obj, int position);

	public abstract ViewGroup getClickableRL();

} // class SavedItemViewHolder
