package com.quanetix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class TouchInterceptViewGroup extends RelativeLayout {
  /**
   * Raw pixels, horizontal only, and in either direction.
   */
  static final int MAX_X_TOUCH_TO_DRAG = 150;
  private boolean mIsDragging = false;
  private int mStartX;

  public TouchInterceptViewGroup(Context context) {
    super(context);
  }

  public TouchInterceptViewGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TouchInterceptViewGroup(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    Log.i("GRASP_DRAG", "Currently Dragging Intercept: " + this.mIsDragging);
    int action = ev.getAction();
    switch (action) {
    // Records the start point but returns false, so children still receive the press.
    case MotionEvent.ACTION_DOWN:
      this.mStartX = (int) ev.getX();
      this.mIsDragging = false;
      return false;

    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      this.mIsDragging = false;
      return false;

    case MotionEvent.ACTION_MOVE:
      if (this.mIsDragging) {
        // We're dragging the cursor, don't let anyone else see this.
        Log.i("GRASP_NEW_STUDY","Dragging, return true");
        return true;
      }
      // Has the user dragged far enough to start a swipe?
      int totalX = this.calculateDistanceX(ev);
      
      // Strictly greater: starting at 100 and moving to 251 gives 151 and intercepts, while 250
      // does not.
      if (totalX > MAX_X_TOUCH_TO_DRAG) {
        // Start dragging.
        Log.i("GRASP_NEW_STUDY","Start Dragging, return true");
        this.mIsDragging = true;
        return true;
      } else {
        // No dragging yet, so let them eat the event.
        return false;
      }
    }

    /*
     * Though the user may be initiating a swipe, we want to keep passing on motion events in case of movement in any other
     * direction
     */
    this.mIsDragging = false;
    // Any other action value, such as a second pointer going down, ends dragging and passes the
    // event on.
    return false;
  }

  private int calculateDistanceX(MotionEvent ev) {
    int ex = (int) ev.getX();
    int m = this.mStartX;
    int totalX = Math.abs(ex - m);
    Log.i("GRASP_NEW_STUDY", "MV TOTAL: " + totalX);
    return totalX;
  }

}
