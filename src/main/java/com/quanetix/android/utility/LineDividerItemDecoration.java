/*
 * Draws a drawable as a line under each RecyclerView child tagged with R.id.line_item_divider. It
 * reserves the drawable's height above and below every item, whether tagged or not.
 */
package com.quanetix.android.utility;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;

public class LineDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;

    public LineDividerItemDecoration(Drawable divider) {
        this.divider = divider;
    }

    // Adds divider spacing above and below each item
    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        // Padding between children
        rect.bottom = rect.top = divider.getIntrinsicHeight();
    }

    // Draws a divider below each tagged child, except the last one
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The line spans the parent's width inside its horizontal padding.
        int dividerLeft = parent.getPaddingLeft();
        int dividerRight = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // The loop stops one short of the child count, so the last child currently attached never
        // gets a line, even if tagged.
        for (int i = 0; i < (childCount - 1); i++) {
            View child = parent.getChildAt(i);

            int dividerTop = 0;
            int dividerBottom = 0;

            if (child.getTag(R.id.line_item_divider) != null) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The line starts below the child's bottom margin: bottom 200, margin 8 and height
                // 2 give a line from 208 to 210.
                dividerTop = child.getBottom() + params.bottomMargin;
                dividerBottom = dividerTop + divider.getIntrinsicHeight();

                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                divider.draw(canvas);
            }

        }
    }
}
