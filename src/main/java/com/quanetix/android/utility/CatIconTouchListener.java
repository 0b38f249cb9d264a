/*
 * Dims an ImageView while it is pressed and clicks it on release. If the finger moves more than 50
 * pixels on either axis first, the click is cancelled. A downX of -1 marks no press or a cancelled
 * press.
 */
package com.quanetix.android.utility;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class CatIconTouchListener implements View.OnTouchListener {
	
	private float downX = -1;
	private float downY = -1;
	
	private static final float MOVE_THRESH = 50;

	@Override
	public boolean onTouch(View view, MotionEvent event) {
	    ImageView iv = (ImageView) view;
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    	downX = event.getX();
	    	downY = event.getY();
	        iv.setAlpha(127);
	        return true;
	    }
	    else if (event.getAction() == MotionEvent.ACTION_MOVE) {
	    	if (downX != -1) {
	    		float dx = event.getX() - downX;
	    		float dy = event.getY() - downY;
	    		// Setting downX to -1 cancels the press, so later moves and the release skip the
	    		// click.
	    		if (Math.abs(dx) > MOVE_THRESH || Math.abs(dy) > MOVE_THRESH) {
	    			downX = -1;
	    			iv.setAlpha(255);
	    	    	return true;
	    		}
	    	}
	    	return true;
	    }
	    else if (event.getAction() == MotionEvent.ACTION_UP) {
	    	if (downX != -1) iv.performClick();
	    }
	    // A release, or any other action such as a cancel, restores full opacity.
	    iv.setAlpha(255);
	    return false;
	}

}
