package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.quanetix.android.UBActivity;

// drawer toggle whose hamburger icon can carry a red badge with a short text (e.g. "1" when an app update is waiting)
public class BadgeDrawerToggle extends ActionBarDrawerToggle {

    private BadgeDrawerArrowDrawable badgeDrawable;

    public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);

        // The action bar's themed context gives the arrow the action bar's colors, not the
        // activity's.
        Context context = activity;
        if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            if (ab != null)
                context = ab.getThemedContext();
        }
        badgeDrawable = new BadgeDrawerArrowDrawable(context);
        if (!UBActivity.getTabMode())
            badgeDrawable.setColor(Color.DKGRAY); // the phone's home screen has a white bar (MainActivity.setupPhoneActionBar)
        setDrawerArrowDrawable(badgeDrawable);
    }

    public void setBadgeEnabled(boolean enabled) {
        badgeDrawable.setBadgeEnabled(enabled);
    }

    public void setBadgeText(String text) {
        badgeDrawable.setBadgeText(text);
    }

    private static class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {
        // the badge's diameter as a part of the icon's size
        private static final float SIZE_FACTOR = .5f;

        private Paint backgroundPaint;
        private Paint textPaint;
        private String text = "";
        private boolean enabled = false;

        BadgeDrawerArrowDrawable(Context context) {
            super(context);

            backgroundPaint = new Paint();
            backgroundPaint.setColor(Color.RED);
            backgroundPaint.setAntiAlias(true);

            textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            textPaint.setFakeBoldText(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (!enabled)
                return;

            Rect bounds = getBounds();
            // The badge sits in the icon's top right corner. For a 48 px wide icon, the radius is
            // 12, so the circle is 24 px across and centred at (right - 12, top + 12).
            float radius = SIZE_FACTOR * bounds.width() / 2;
            float x = bounds.right - radius;
            float y = bounds.top + radius;
            canvas.drawCircle(x, y, radius, backgroundPaint);

            // With null or empty text only the red circle is drawn.
            if (text != null && text.length() > 0) {
                textPaint.setTextSize(radius * 1.4f);
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                // ascent is negative, so subtracting (ascent + descent) / 2 moves the baseline
                // down to centre the glyphs vertically on y.
                canvas.drawText(text, x, y - (fm.ascent + fm.descent) / 2, textPaint);
            }
        }

        void setBadgeEnabled(boolean enabled) {
            // Redraws only when the state really changes.
            if (this.enabled != enabled) {
                this.enabled = enabled;
                invalidateSelf();
            }
        }

        void setBadgeText(String text) {
            this.text = text;
            invalidateSelf();
        }
    }
}
