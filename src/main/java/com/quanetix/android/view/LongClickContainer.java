/*
 * Adds tap and long-press handling to a view and paints the background of a separate ViewGroup as
 * feedback. On touch down or move, a worker thread waits 150 ms; if the press is still held, it
 * posts 51 alpha steps of 5 each to a UI-thread Handler. Once alpha reaches 255, it messages
 * longClickHandler and performs haptic feedback. A release before that counts as a tap: the
 * background briefly shows the click color and performClick runs. The flags pressedDown and
 * longClicked and the alpha counter are shared by the UI thread and the worker thread, and a
 * release clears the flags, which stops the worker at its next check.
 */
package com.quanetix.android.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class LongClickContainer {
    /**
     * Time a press must last before the fade starts.
     */
    private static final long MS_TIL_LONG_PRESS_ANIM = 150;
    private static final int START_ALPHA = 0;
    /**
     * From 0 to 255 in steps of 5 takes 51 UI updates; at the 5 ms short step, the fade takes at
     * least about 255 ms after the 150 ms wait.
     */
    private static final int ALPHA_CHANGE_INCREMENT = 5; 
    /**
     * Only the red, green and blue channels of this value are used; alpha comes from the fade
     * counter.
     */
    private static final int DEFAULT_COLOR = 0xe77a26;
    private static final FadeTime DEFAULT_FADE_TIME = FadeTime.short_time;
    private static final int DEFAULT_MAX_ALPHA = 255;

    /**
     * Step delays are 5 ms for short, 15 ms for long and 10 ms for medium (the default branch).
     */
    public static enum FadeTime {
	short_time,
	medium_time,
	long_time};

    private boolean pressedDown = false;
    private boolean longClicked = false;
    private int curFadeBGColorAlpha = START_ALPHA;

    private void init(final View lcView, final ViewGroup behindVG,
	    final Handler longClickHandler,
	    final int clickColor, 
	    final int gTopColor,
	    final int gBottomColor,
	    final boolean itemHighlighted) {
	// The background is captured once at setup and restored after each press, unless the item is
	// highlighted.
	final Drawable origBG = behindVG.getBackground();     
	final Handler uiHandler = new Handler();

	final Runnable uiRunnableFinal = new Runnable() {
	    @Override
	    public void run() {
		// Resets the counter so the next long press fades in from zero.
		curFadeBGColorAlpha = START_ALPHA;
		if(!itemHighlighted)
		    behindVG.setBackgroundDrawable(origBG);
	    }
	};

	final Runnable uiRunnableClickOn = new Runnable() {
	    @Override
	    public void run() {
	    	// A click color of -1 turns off the tap flash; when it is set, the original background
	    	// returns after 100 ms.
	    	if(clickColor != -1)
	    	{
	    		behindVG.setBackgroundColor(clickColor);
	    	    uiHandler.postDelayed(uiRunnableFinal, 100);
	    	}
	    }
	};
        
	final Runnable uiRunnableLongClicking = new Runnable() {
	    @Override
	    public void run() {
		    // The worker can post more steps than needed before the UI thread applies them, so
		    // this guard keeps alpha from going past 255.
		    if(curFadeBGColorAlpha < DEFAULT_MAX_ALPHA)
	    	    {
	    		curFadeBGColorAlpha += ALPHA_CHANGE_INCREMENT;
	    		// With gTopColor set, a top-to-bottom gradient is drawn with both colors at the
	    		// current alpha, for example alpha 50 after 10 steps; otherwise a solid default
	    		// color is used.
	    		if(gTopColor != -1)
	    		{
	        		int gTopAlpha = Color.argb(curFadeBGColorAlpha, Color.red(gTopColor), 
	        				Color.green(gTopColor), 
	        				Color.blue(gTopColor));

	        		int gBottomAlpha = Color.argb(curFadeBGColorAlpha, Color.red(gBottomColor), 
	        				Color.green(gBottomColor), 
	        				Color.blue(gBottomColor));
		    	
	    		    	behindVG.setBackgroundDrawable(new 
	    					GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{gTopAlpha, gBottomAlpha}));
	    		}
	    		else
	    		    	behindVG.setBackgroundColor(Color.argb(curFadeBGColorAlpha, 
	    					Color.red(DEFAULT_COLOR), 
	    					Color.green(DEFAULT_COLOR), 
	    					Color.blue(DEFAULT_COLOR)));
	    	    }
	    }
	};

	lcView.setOnTouchListener(new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
		    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() ==
			MotionEvent.ACTION_MOVE) {
			// Down and later move events all land here; this flag lets only one worker thread
			// start per press.
			if (!pressedDown) {
			    // Looks for a long touch, if the user is still holding
			    // and moving otherwise the longpress isn't valid
			    Thread longClickThread = new Thread(new Runnable(){
				    public void run() {
					boolean fading = false;
					try
					{   
                        long startTime = System.currentTimeMillis();
                        
                        // Busy-waits for the delay, ending at once if the finger lifts.
                        while (startTime + MS_TIL_LONG_PRESS_ANIM > System.currentTimeMillis()) 
                        {
                        		    if (!pressedDown)
					return;
					}
					fading = true;
                            			while (curFadeBGColorAlpha < DEFAULT_MAX_ALPHA) {
							if (!pressedDown) 
							    return;

							startTime = System.currentTimeMillis();
							while (startTime + getFadeTime(DEFAULT_FADE_TIME) > System.currentTimeMillis()) 
							{
							}

							uiHandler.post(uiRunnableLongClicking);
						}
                        		// Runs only after the fade reaches full alpha while still pressed;
                        		// the message is delivered on the Handler's own thread.
                        		longClickHandler.sendEmptyMessage(0);
                        // Stops the coming ACTION_UP from also counting as a tap.
                        longClicked = true;
						
						v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					}
					catch(Exception e)
				    	{
					}
					finally
					{	
						// The original background is restored once the fade has started, whether
						// it finished or was cut short.
						if(fading)
							uiHandler.post(uiRunnableFinal);
					}
				    }

				    private long getFadeTime(FadeTime time) {
					switch (time) {
					    case short_time:
						return 5;
					    case long_time:
						return 15;
					    default:
						return 10;
					}
				    }
				});
			    // Set before the thread starts so its first check sees the press as held.
			    pressedDown = true;
			    longClickThread.start();
			}
			// Consuming the down event keeps the later move and up events coming to this listener.
			return true;
		    }
		    // A tap is an up event during a press that never became a long press.
		    if (event.getAction() == MotionEvent.ACTION_UP && pressedDown && !longClicked)
		    {
		    	uiHandler.post(uiRunnableClickOn);
		    	lcView.performClick();
		    }
		    // Any event that is not down or move clears both flags, which also ends a waiting or
		    // fading worker.
		    pressedDown = false;
		    longClicked = false;
		    return false;
		}

	    });
    }

    public LongClickContainer(final View lcView, final ViewGroup behindVG, 
	    final Handler longClickHandler, int clickColor, int gTopColor, int gBottomColor, boolean 
	    itemHighlighted){
	init(lcView, behindVG, longClickHandler, clickColor, gTopColor, gBottomColor, itemHighlighted);
    }

    public LongClickContainer(final View lcView, final ViewGroup behindVG, 
	    final Handler longClickHandler){
	// All colors are -1: no tap flash, and the long-press fade uses the default solid color.
	init(lcView, behindVG, longClickHandler, -1, -1, -1, false);
    } 
}
