package com.quanetix.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * A view that acts like a panel, with an image at the front, and a content
 * view.  Allows for adding of a thumb that you can click on to slide down
 * content.  IE: like a slide-down drawer that's already open. 
 */
public class ThumbLayout extends RelativeLayout {
  private static final float DEFAULT_PANEL_CONTENT_H_INCHES_LAND = .5f;
  private static final float DEFAULT_PANEL_CONTENT_H_INCHES = 1.0f;
  private static final float THUMB_W_INCHES = .5f;
  private static final float THUMB_H_INCHES = .25f;
  private LinearLayout thumbAndContentLL;
  private RelativeLayout.LayoutParams rllp;
  private ImageView thumbIV;
  private boolean isOpen = true;
  private boolean animating = false;
  private int duration = 300;
  private float contentHInInches = -1;

  public ThumbLayout(Context context) {
    super(context);
    init(context);
  }

  public ThumbLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }
  
  private void init(Context context) {
    Resources r = context.getResources();
    DisplayMetrics dm = r.getDisplayMetrics();
    int dpi = dm.densityDpi;
    
    // full-size base layout behind the panel
    RelativeLayout baseRL = new RelativeLayout(context);
    // Added first so it sits behind the panel, which is added later and drawn on top.
    this.addView(baseRL, new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT));
    
    // NOTE: we need to catch touch events for the top 'empty' part of the panel
    // otherwise they'll get sent to the content behind
    baseRL.setOnTouchListener(new OnTouchListener() {
      public boolean onTouch(View v, MotionEvent me) {
        // Only an open panel closes on a tap here. When it is closed, false is returned so touches
        // fall through.
        if (me.getAction() == MotionEvent.ACTION_DOWN && isOpen) {
          toggleOpen();
          return true;
        }
        return false;
      }
    });
    
    this.thumbAndContentLL = new LinearLayout(context);
    thumbAndContentLL.setOrientation(LinearLayout.VERTICAL);
    
    this.thumbIV = new ImageView(context);
    this.thumbIV.setScaleType(ScaleType.FIT_XY);
    // Thumb size follows screen density: at 160 dpi it is 80 x 40 px.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        (int)(dpi * THUMB_W_INCHES),
        (int)(dpi * THUMB_H_INCHES));
    params.gravity = Gravity.CENTER_HORIZONTAL;
    thumbAndContentLL.addView(thumbIV, params);
    
    this.rllp = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    // Bottom anchoring is what lets bottomMargin slide the panel off-screen.
    rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    
    this.addView(thumbAndContentLL, this.rllp);
    
    // set onclick listener for thumb
    thumbIV.setOnTouchListener(new OnTouchListener() {
      public boolean onTouch(View v, MotionEvent me) {
        if (me.getAction() == MotionEvent.ACTION_DOWN) {
          toggleOpen();
          return true;
        }
        return false;
      }
    });
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // if drawing and not animating, set bottomMargin 
    // so it's always at the bottom of the screen in proper orientation
    if (!this.animating) {
      // When closed, a negative margin equal to the content height pushes the content below the
      // bottom edge and leaves only the thumb showing. This is recomputed on every non-animating
      // draw because the default height depends on orientation. At 160 dpi a closed panel gets
      // -160 px in portrait and -80 px in landscape.
      this.rllp.bottomMargin = isOpen ? 0 : -getContentLayoutHeight();
      this.thumbAndContentLL.setLayoutParams(this.rllp);
    }
    super.dispatchDraw(canvas);
  }
  
  /** Closes the layout or opens it as well, using animations. */
  private void toggleOpen() {
    // slide the panel vertically by the content height
    // for duration number of millis
    TranslateAnimation an1 = new TranslateAnimation(
        0, 0, 0,
        this.isOpen ? getContentLayoutHeight() : -getContentLayoutHeight());
    // Open slides down by the content height and closed slides up. The view snaps back to its
    // layout position at the end, where the flipped isOpen sets the new margin.
    an1.setDuration(this.duration);
    an1.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationStart(Animation a) {
        animating = true;
      }

      public void onAnimationEnd(Animation a) {
        animating = false;
        // The state flips only after the slide finishes, so dispatchDraw keeps the old margin
        // during the animation.
        isOpen = !isOpen;
      }

      public void onAnimationRepeat(Animation a) {
      }
    });
    this.thumbAndContentLL.startAnimation(an1);
  }

  /** Determines and returns the height of the content view component. */
  private int getContentLayoutHeight() {
    Resources r = this.getContext().getResources();
    DisplayMetrics dm = r.getDisplayMetrics();
    int dpi = dm.densityDpi;
    
    // use default
    float size;
    // -1 means no height was set, so a default is used. Explicit heights are whole inches only.
    if (this.contentHInInches == -1) {
      size = DEFAULT_PANEL_CONTENT_H_INCHES;
      // Wider than tall is treated as landscape and gets the shorter default.
      if (dm.widthPixels > dm.heightPixels) {
        size = DEFAULT_PANEL_CONTENT_H_INCHES_LAND;
      }
    } else {
      size = this.contentHInInches;
    }

    // Truncates toward zero: 0.5 in at 213 dpi gives 106 px.
    return (int)(size * dpi);
  }
  
  public void setContentHeightInInches(int inches) {
    this.contentHInInches = inches;
  }

  public void setThumbImage(int resid) {
    this.thumbIV.setImageResource(resid);
  }

  public void setContentView(View contentView) {
    // make sure there's only 1 child view of contentLL and it becomes this contentView
    while (this.thumbAndContentLL.getChildCount() > 1) {
      this.thumbAndContentLL.removeViewAt(this.thumbAndContentLL.getChildCount() - 1);
    }
    
    // add a touch listener to this contentView layout, so when touches are on the 
    // big white area, it doesn't get passed on to the content behind
    contentView.setOnTouchListener(new OnTouchListener() {
      // Consumes every touch so nothing reaches the views behind the panel.
      public boolean onTouch(View v, MotionEvent me) {
        return true;
      }
    });
    
    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
        RelativeLayout.LayoutParams.FILL_PARENT, getContentLayoutHeight());
    this.thumbAndContentLL.addView(contentView, llp);
  }
  
  public void setAnimationDuration(int animDuration) {
    this.duration = animDuration;
  }

}
