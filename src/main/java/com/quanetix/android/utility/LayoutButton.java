/*
 * Makes any view act as a button. It paints the view's background on press and release and sends
 * empty message 0 to the handler when a tap completes. A touch dragged outside the view cancels
 * the tap until the next press.
 */
package com.quanetix.android.utility;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class LayoutButton implements View.OnTouchListener, View.OnFocusChangeListener {
	private boolean touchCanceled = false;
	private Handler actionHandler;
	
	public LayoutButton(Handler ah) {
		actionHandler = ah;
	}
	
	public static int getSelectedColor() {
		return Color.argb(0xff, 0xff, 0x66, 0x00);
	}
	
	public static int getUnselectedColor() {
		return Color.argb(0xff, 0xff, 0xff, 0xff);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// delegate press event to onFocusChange()
			onFocusChange(v, true);
			touchCanceled = false;
			
			// Consuming the down event keeps the move and up events coming to this listener.
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
			
			// getX and getY are relative to the view, so adding left and top compares them in the
			// parent coordinates of rect: with left 100 and width 50, x=60 gives 160, which is
			// outside.
			if (rect.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY()))
				return true;
			
			// delegate un-pressed event to onFocusChange()
			onFocusChange(v, false);
			touchCanceled = true;
			
			return false;
		} else if (event.getAction() == MotionEvent.ACTION_UP 
				&& touchCanceled == false) {
			if (actionHandler != null) actionHandler.sendEmptyMessage(0);
			
			// delegate un-pressed event to onFocusChange()
			onFocusChange(v, false);
		}
			
		return false;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			v.setBackgroundColor(getSelectedColor());
		} else {
			v.setBackgroundColor(getUnselectedColor());
		}
	}
}
