package com.quanetix.android.medline;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Swipe-to-reveal for the rows of a RecyclerView: a row whose view holds a foreground view and a background view
 * (both found by id) can be swiped left, sliding its foreground away so that the buttons of its background show.
 * A swipe that ends past half way (or a fling) leaves the row open; a swipe back closes it.
 * Only one row is open at a time: touching another row closes the open one. Scrolling the list closes open rows.
 */
public class SwipeableRecyclerViewTouchListener implements RecyclerView.OnItemTouchListener {

	public interface SwipeListener {
		/** whether the row at this adapter position may be swiped */
		boolean canSwipe(int position);

		/** called when the rows at these positions have been swiped open */
		void onDismissedBySwipe(RecyclerView recyclerView, int[] reverseSortedPositions);
	}

	private RecyclerView recyclerView;
	private int foregroundViewID;
	private int backgroundViewID;
	private SwipeListener swipeListener;
	private boolean keepOthersOpen;

	private int slop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	private long animationTime;

	/**
	 * Rows left open. A touch on another row (unless keepOthersOpen) or a drag of the list closes
	 * them.
	 */
	private ArrayList<View> openForegrounds = new ArrayList<View>();
	private View touchedForeground; // foreground of the swipeable row last touched
	private View touchedBackground;
	private int touchedPosition;
	private float downX, downY, startTranslationX;
	private VelocityTracker velocityTracker;

	public SwipeableRecyclerViewTouchListener(Context context, RecyclerView recyclerView, int foregroundViewID, int backgroundViewID, SwipeListener swipeListener) {
		this(context, recyclerView, foregroundViewID, backgroundViewID, swipeListener, false);
	}

	protected SwipeableRecyclerViewTouchListener(Context context, RecyclerView recyclerView, int foregroundViewID, int backgroundViewID, SwipeListener swipeListener, boolean keepOthersOpen) {
		this.recyclerView = recyclerView;
		this.foregroundViewID = foregroundViewID;
		this.backgroundViewID = backgroundViewID;
		this.swipeListener = swipeListener;
		this.keepOthersOpen = keepOthersOpen;

		ViewConfiguration vc = ViewConfiguration.get(context);
		slop = vc.getScaledTouchSlop();
		// A fling counts only at 16 times the system minimum, so slower releases are decided by
		// distance. For example, a minimum of 50 px/s gives 800 px/s.
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		animationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

		// row views are reused for other rows while scrolling: close the open ones first
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView rv, int newState) {
				// Only when a drag starts, not while settling, so a fling of the list does not
				// close rows a second time.
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					closeAll(null);
					// After this, getTranslationX reports 0.
					touchedForeground = null;
				}
			}
		});
	}

	/** how far the last touched row is swiped open (negative: moved left), 0 if none */
	public float getTranslationX() {
		return (touchedForeground != null) ? touchedForeground.getTranslationX() : 0;
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Cleared first, so a touch outside a swipeable row leaves nothing to drag.
				touchedForeground = null;
				View row = rv.findChildViewUnder(e.getX(), e.getY());
				if (row != null) {
					int position = rv.getChildAdapterPosition(row);
					if ((position != RecyclerView.NO_POSITION) && swipeListener.canSwipe(position)) {
						View fg = row.findViewById(foregroundViewID);
						View bg = row.findViewById(backgroundViewID);
						if ((fg != null) && (bg != null)) {
							touchedForeground = fg;
							touchedBackground = bg;
							touchedPosition = position;
							downX = e.getX();
							downY = e.getY();
							startTranslationX = fg.getTranslationX();
							// A tracker exists only for a swipeable row. onTouchEvent ignores
							// events without one.
							velocityTracker = VelocityTracker.obtain();
							velocityTracker.addMovement(e);
						}
					}
				}
				// Passing the touched foreground keeps the row being dragged open. With null,
				// every open row closes.
				if (!keepOthersOpen)
					closeAll(touchedForeground);
				// DOWN is never intercepted, so taps still reach the row's buttons.
				return false;

			case MotionEvent.ACTION_MOVE:
				if ((touchedForeground == null) || (velocityTracker == null))
					return false;
				velocityTracker.addMovement(e);
				float dx = e.getX() - downX;
				float dy = e.getY() - downY;
				// For example, with dx = 30 and a slop under 30, dy = 14 takes over but dy = 16
				// does not.
				if ((Math.abs(dx) > slop) && (Math.abs(dy) < Math.abs(dx) / 2)) { //a horizontal swipe: take over the gesture
					// Keeps parent views from taking the swipe away.
					if (rv.getParent() != null)
						rv.getParent().requestDisallowInterceptTouchEvent(true);
					return true;
				}
				return false;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				recycleVelocityTracker();
				return false;
		}
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
		if ((touchedForeground == null) || (velocityTracker == null))
			return;

		// Measured from the background's visible buttons at each event.
		float openDistance = getOpenDistance(touchedBackground);
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				velocityTracker.addMovement(e);
				// Relative to where the row stood at DOWN, so dragging an open row goes on from
				// its open position.
				float translation = startTranslationX + e.getX() - downX;
				// Never right of 0 and never past the buttons. With openDistance 240, -300 becomes
				// -240 and +20 becomes 0.
				touchedForeground.setTranslationX(Math.max(-openDistance, Math.min(0, translation)));
				break;

			case MotionEvent.ACTION_UP:
				velocityTracker.addMovement(e);
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = velocityTracker.getXVelocity();
				boolean open;
				// A fling in range decides by direction (left opens). Otherwise the half-way mark
				// decides: with openDistance 240, a release at -130 opens and one at -100 closes.
				if ((Math.abs(velocityX) >= minFlingVelocity) && (Math.abs(velocityX) <= maxFlingVelocity))
					open = velocityX < 0;
				else
					open = touchedForeground.getTranslationX() < -openDistance / 2;

				// With no visible buttons openDistance is 0, and the row closes.
				if (open && (openDistance > 0)) {
					touchedForeground.animate().translationX(-openDistance).setDuration(animationTime);
					if (!openForegrounds.contains(touchedForeground))
						openForegrounds.add(touchedForeground);
					// Told on every opening swipe, even when the row was open already.
					swipeListener.onDismissedBySwipe(recyclerView, new int[] { touchedPosition });
				} else
					close(touchedForeground);
				recycleVelocityTracker();
				break;

			case MotionEvent.ACTION_CANCEL:
				close(touchedForeground);
				recycleVelocityTracker();
				break;
		}
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}

	// the background's buttons lie between its leftmost visible child and its right edge
	private float getOpenDistance(View background) {
		// Starting from the width, a background with no visible child gives 0.
		int left = background.getWidth();
		if (background instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) background;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i);
				if (child.getVisibility() == View.VISIBLE)
					left = Math.min(left, child.getLeft());
			}
		}
		return background.getWidth() - left;
	}

	private void close(View foreground) {
		foreground.animate().translationX(0).setDuration(animationTime);
		openForegrounds.remove(foreground);
	}

	private void closeAll(View except) {
		// Iterates over a copy, because close removes from openForegrounds.
		for (View fg : new ArrayList<View>(openForegrounds)) {
			if (fg != except)
				close(fg);
		}
	}

	private void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
