package com.quanetix.android.savables;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that never intercepts touch events for the horizontal swipe.
 */
public class SavedItemViewPager extends ViewPager {

    public SavedItemViewPager(Context context) {
        super(context);
    }

    public SavedItemViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false gives every touch to the child views first, so the pager never takes a
        // gesture away from a child.
        return false;
    } // onInterceptTouchEvent

} // class SavedItemViewPager
