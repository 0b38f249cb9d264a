package com.quanetix.android.alerts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the alert slide show (id vp in main_activity_ll), filled by {@link AlertSlideShow}.
 */
public class AlertViewPager extends ViewPager {

    /**
     * This two-argument constructor is what lets the layout inflater build the pager from XML.
     */
    public AlertViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
