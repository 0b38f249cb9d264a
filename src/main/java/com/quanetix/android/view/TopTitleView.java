package com.quanetix.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class TopTitleView extends TextView {
  private static final int TEXT_COLOR = Color.argb(255, 86, 86, 86);
  private boolean titleHasBeenSet = false;  // set when title first set
  private boolean titleHasBeenShown = false; // set after title has been set and shown in UI

  public TopTitleView(Context context, AttributeSet attrs)  {
    super(context,attrs);
    this.setTextColor(Color.argb(0, 0, 0, 0));
  }

  public TopTitleView(Context context, AttributeSet attrs, int defStyle) {
    super(context,attrs,defStyle);
    this.setTextColor(Color.argb(0, 0, 0, 0));
  }


  public void onSizeChanged (int w, int h, int oldw, int oldh) {
    if (!this.titleHasBeenShown && this.titleHasBeenSet) {
      this.titleHasBeenShown = true;
      this.setTextColor(TEXT_COLOR);
      
      // if we wrapped to more than one line, make it a bit smaller
      if (this.getLineCount() > 1) {
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getTextSize() - 2);
      }
    }
  }

  public void setTitle(String title) {
    this.titleHasBeenSet = true;
    this.setText(title);
    // a view already laid out may keep its size, and then onSizeChanged doesn't come: show the title after the next layout
    this.post(new Runnable() {
      public void run() {
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
      }
    });
  }

}
