package com.quanetix.android.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quanetix.android.R;

// a row of dots under a ViewPager, one per page; the current page's dot is opaque, the others half transparent
public class CircleIndicator extends View {

    private static final int DEFAULT_SIZE_DP = 5;

    private int indicatorWidth = -1;
    private int indicatorHeight = -1;
    private int indicatorMargin = -1;
    private Drawable selectedDrawable;
    private Drawable unselectedDrawable;

    private ViewPager viewPager;
    private PagerAdapter adapter;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public CircleIndicator(Context context) {
        super(context);
        // Both states use the same dot; only the alpha of the unselected one makes the difference.
        configureIndicator(-1, -1, -1, R.drawable.dark_radius, R.drawable.dark_radius);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureIndicator(-1, -1, -1, R.drawable.dark_radius, R.drawable.dark_radius);
    }

    // sizes in pixels, -1 for the default (the dot drawable's own size, margin 5dp); drawables for the current and the other pages
    public void configureIndicator(int indicatorWidth, int indicatorHeight, int indicatorMargin, int selectedDrawableResId, int unselectedDrawableResId) {
        // mutate() gives each drawable its own state. Both may come from the same resource, and
        // without it the alpha set below would also dim the selected dot.
        selectedDrawable = ContextCompat.getDrawable(getContext(), selectedDrawableResId).mutate();
        unselectedDrawable = ContextCompat.getDrawable(getContext(), unselectedDrawableResId).mutate();
        // 128 of 255 is about half opacity.
        unselectedDrawable.setAlpha(128);

        // For example, at density 2.0 the 5 dp default is 10 px.
        int defaultPx = Math.round(DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        this.indicatorWidth = indicatorWidth >= 0 ? indicatorWidth : (selectedDrawable.getIntrinsicWidth() > 0 ? selectedDrawable.getIntrinsicWidth() : defaultPx);
        this.indicatorHeight = indicatorHeight >= 0 ? indicatorHeight : (selectedDrawable.getIntrinsicHeight() > 0 ? selectedDrawable.getIntrinsicHeight() : defaultPx);
        this.indicatorMargin = indicatorMargin >= 0 ? indicatorMargin : defaultPx;
        requestLayout();
        invalidate();
    }

    /**
     * Precondition: viewPager is not null. The old pager and adapter are detached first so they
     * stop redrawing this view. The adapter is captured now, so a later setAdapter on the pager is
     * not observed.
     */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null)
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        if (adapter != null)
            adapter.unregisterDataSetObserver(dataSetObserver);
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(pageChangeListener);
        adapter = viewPager.getAdapter();
        if (adapter != null)
            adapter.registerDataSetObserver(dataSetObserver);
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        return (viewPager == null || viewPager.getAdapter() == null) ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Each dot takes a slot of margin + width + margin. For example, 4 pages of 10 px dots
        // with 10 px margins need 4 * 30 = 120 px plus padding.
        int width = getPaddingLeft() + getPaddingRight() + count * (indicatorWidth + 2 * indicatorMargin);
        int height = getPaddingTop() + getPaddingBottom() + indicatorHeight + 2 * indicatorMargin;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0)
            return;

        int current = viewPager.getCurrentItem();
        int rowWidth = count * (indicatorWidth + 2 * indicatorMargin);
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // The row is centred, and the first dot starts one margin into its slot. If the view is
        // narrower than the row, the offset is negative and the outer dots are clipped.
        int left = getPaddingLeft() + (contentWidth - rowWidth) / 2 + indicatorMargin;
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - indicatorHeight) / 2;

        for (int i = 0; i < count; i++) {
            Drawable dot = (i == current) ? selectedDrawable : unselectedDrawable;
            dot.setBounds(left, top, left + indicatorWidth, top + indicatorHeight);
            dot.draw(canvas);
            left += indicatorWidth + 2 * indicatorMargin;
        }
    }
}
