package com.quanetix.android.medline;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe-to-reveal like {@link SwipeableRecyclerViewTouchListener}, but any number of rows may be open at once:
 * touching one row leaves the others as they are (scrolling the list still closes them).
 */
public class SwipeableRecyclerMultiViewTouchListener extends SwipeableRecyclerViewTouchListener {

	/**
	 * Adds nothing. It only gives callers of this class a listener type of its own.
	 */
	public interface SwipeListener extends SwipeableRecyclerViewTouchListener.SwipeListener {
	}

	public SwipeableRecyclerMultiViewTouchListener(Context context, RecyclerView recyclerView, int foregroundViewID, int backgroundViewID, SwipeListener swipeListener) {
		// true: a touch on one row leaves the other open rows as they are.
		super(context, recyclerView, foregroundViewID, backgroundViewID, swipeListener, true);
	}
}
