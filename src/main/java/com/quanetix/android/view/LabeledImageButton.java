package com.quanetix.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

// image button that also shows its content description as a word over its image, for the buttons whose art is a stand-in
public class LabeledImageButton extends ImageButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabeledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false); // as an image view: a list row holding it still takes the row's click
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        // 14 sp, so the label follows the user's font scale as well as the screen density.
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        if (getContentDescription() != null) {
            // The minimum size fits the description plus padding, so the word is not clipped. It
            // is measured once, at construction, so a description set later does not resize the
            // button.
            setMinimumWidth((int) paint.measureText(getContentDescription().toString()) + getPaddingLeft() + getPaddingRight());
            setMinimumHeight((int) (paint.descent() - paint.ascent()) + getPaddingTop() + getPaddingBottom());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Baseline that centres the text box vertically (ascent is negative). For example, height
        // 48, ascent -13 and descent 4 give (48 + 13 - 4) / 2 = 28.5.
        if (getContentDescription() != null)
            canvas.drawText(getContentDescription().toString(), getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
    }
}
