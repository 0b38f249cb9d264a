/*
 * Builds the header above the favorites, history and notes lists in one of two forms. The full
 * form inflates a layout with a ViewPager and PagerTabStrip, binds a SavablesFragmentPagerAdapter
 * and opens on a page chosen from the requested view. The mini form wires three clickable tabs.
 * Their switch methods recolor icons and labels, restart a MoveMarker slide toward a percentage of
 * the view width, and send the chosen tab code to the switch handler. The flags showingFavs and
 * showingNotes record the current tab and gate the click listeners, so tapping the active tab does
 * nothing.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.model.SavablesFragmentPagerAdapter;
import com.quanetix.android.utility.PropsLoader;

import java.util.HashMap;

public class FavsAndHistoryHeaderView extends RelativeLayout {
private static final String TAG = "FavsAndHistoryHeaderView";
private Activity activity;
/**
 * Marker geometry in pixels; viewW is the width that the percentage tab positions are measured
 * against.
 */
private int markerX, markerW, viewW;
private int viewH = -1;
private int markerLeftX=0;
private int markerRightX=0;
private int markerY, markerH;
private Drawable markerD;
private boolean showingFavs=true;
private Handler switchHandler, moveMarkerHandler;
private MoveMarker mmRunnable = null;
private HashMap<FavsAndHistoryView.CallbackType,Handler> handlers;
/**
 * Tab centers as percentages of viewW. With a notes resource they are 15, 50 and 85; without one
 * they are 25 and 75, and the notes tab is hidden.
 */
private int FAVORITES_MARKER ;
private final int NOTES_MARKER  = 50;
private int HISTORY_MARKER;
private TextView favsTV, historyTV, notesTV;
private ImageView favsIV, historyIV, notesIV;
private SavablesFragmentPagerAdapter savablesFragmentPagerAdapter = null;
private boolean miniView=false;
private boolean showingNotes = false;

/**
 * Linear slide of the marker from startX to destX over DURATION_MS. run() only stamps the start
 * time and requests a redraw. getMarkerX computes the position from the elapsed time and clears
 * running once the duration has passed.
 */
private class MoveMarker implements Runnable {
  static final long DURATION_MS = 300;
  private int startX, destX;
  private long startTime;
  private boolean running = false;
  
  MoveMarker(int destX) {
    this.destX = destX;
  }
  
  void init(int startX,int destX) {
    this.destX = destX;
    this.startX = startX;
  }
  
  boolean getIsRunning() {
    return running;
  }
  
  @Override
  public void run() {
    // A post that arrives while a slide is running is ignored, so the start time is not reset
    // mid-slide; any endpoints changed by init take effect from the current elapsed time.
    if (!running) {
      startTime = System.currentTimeMillis();
      running = true;
      invalidate();
      return;
    }
  }
  
  int getMarkerX() {
    if (!running)
      return destX;
    long elapsedTimeMs = System.currentTimeMillis() - startTime;
    if (elapsedTimeMs >= DURATION_MS) {
      running = false;
      return destX;
    }
    // Example: startX 130, destX 830, 150 ms elapsed gives 130 + 700*150/300 = 480, halfway
    // across.
    return (int)(startX + (destX - startX)*elapsedTimeMs/DURATION_MS);
  }
}

/**
 * Constructor that only sets the marker percentages and wires nothing else, so the switch methods
 * must not be used on an instance built this way.
 */
public FavsAndHistoryHeaderView(Context ctx) {
  super(ctx);
  FAVORITES_MARKER = UBActivity.hasNotesResource(ctx) ? 15: 25;
  HISTORY_MARKER = UBActivity.hasNotesResource(ctx) ? 85: 75;
}

public FavsAndHistoryHeaderView(
		  HashMap<FavsAndHistoryView.CallbackType,Handler> handlers
		, UBActivity activity
		, LayoutInflater inflater
        , Handler switchHandler
        , Handler favsHandler
        , int bgResId
        , FavsAndHistoryView.ViewAllClickType initToWhichView
        , boolean miniView) {
  super(activity);
  FAVORITES_MARKER = UBActivity.hasNotesResource(activity) ? 15: 25;
  HISTORY_MARKER = UBActivity.hasNotesResource(activity) ? 85: 75;
  // A ViewGroup skips its own drawing by default; clearing this flag lets the header draw itself,
  // as the redraws requested for the marker need.
  setWillNotDraw(false);
  this.switchHandler = switchHandler;
  this.handlers = handlers;
  this.activity = activity;
  this.miniView = miniView;
  // The mini form uses the tab layout with clickable rows, and the full form uses the layout
  // holding the pager.
  ViewGroup header = (ViewGroup)inflater.inflate(miniView ? R.layout.favs_history_header_rl_tab : R.layout.favs_history_header_ll, null);
  header.setBackgroundResource(bgResId);
  addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  if (!miniView) {
	  savablesFragmentPagerAdapter = new SavablesFragmentPagerAdapter(activity.getSupportFragmentManager(), activity);
	  ViewPager pager = (ViewPager)findViewById(R.id.pager);
  
	  PagerTabStrip pts = (PagerTabStrip)findViewById(R.id.pager_tab_strip);
	  ViewPager.LayoutParams lp = (ViewPager.LayoutParams)pts.getLayoutParams();
      // Marking the tab strip as decor makes the ViewPager lay it out as a header instead of
      // treating it as a page.
      lp.isDecor=true;

	  pager.setAdapter(savablesFragmentPagerAdapter);
	  pager.setCurrentItem(getInitPosition(initToWhichView));
	  // The full form stops here, so the tab views, marker and moveMarkerHandler stay null; the
	  // switch methods touch them only when miniView is true.
	  return;
  }

  LinearLayout ll = (LinearLayout)header.findViewById(R.id.favs_header_ll);
  
  favsTV = (TextView)ll.findViewById(R.id.favs_tv);
  String type;
  // The favorites label depends on the creator id from the properties; one specific creator gets
  // its own string.
  if (PropsLoader.getCreatorId(activity).equals("CQfd"))
      type = activity.getResources().getString(R.string.favorites_cqfd);
  else
    type = activity.getResources().getString(R.string.favorites_default);
  favsTV.setText(type);
  favsIV = (ImageView)ll.findViewById(R.id.favs_iv);
  // Each tab listener calls its switch method only when that tab is not already shown.
  ll.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { if (!showingFavs) switchToFavs(); }});
  
  ll = (LinearLayout)header.findViewById(R.id.history_header_ll);
  historyIV = (ImageView)ll.findViewById(R.id.history_iv);
  
  historyTV = (TextView)ll.findViewById(R.id.history_tv);
  ll.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { if (showingFavs || showingNotes) switchToRecents(); }});
  
  ll = (LinearLayout)header.findViewById(R.id.notes_header_ll);
  notesIV = (ImageView)ll.findViewById(R.id.notes_iv);
  
  notesTV = (TextView)ll.findViewById(R.id.notes_tv);
  ll.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {   if (!showingNotes)switchToNotes(); }});
  
  Log.i("jjjnotes", "checking hasNotesResource in SavablesFragmentPagerAdapter: "+UBActivity.hasNotesResource(activity) );
  // Without a notes resource the notes tab is removed from the layout, which matches the two-tab
  // 25/75 marker positions.
  if (!UBActivity.hasNotesResource(activity)) ll.setVisibility(View.GONE);  
  
  moveMarkerHandler = new Handler(); // runs the marker animation on the constructing thread
  markerD = activity.getResources().getDrawable(R.drawable.favs_history_marker);
  markerW = markerD.getIntrinsicWidth();
  markerH = markerD.getIntrinsicHeight();
  // In tab mode the width is the panel width less both marker margins, which are zero here;
  // otherwise it is the full screen width.
  final int viewW = FavsAndHistoryView.getViewWidth(activity) - markerLeftX - markerRightX;
  if(UBActivity.getTabMode())
	  this.viewW = viewW;
  else
	  this.viewW = UBActivity.getDisplayMetrics(activity).widthPixels;
  // The marker starts under favorites, matching the initial highlight set below.
  markerX = getFavsMarkerX();
  mmRunnable = new MoveMarker(markerX);

  favsIV.setImageResource(R.drawable.favs_highlighted);
  favsTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);
  historyIV.setImageResource(R.drawable.history_normal);
  historyTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
  notesIV.setImageResource(R.drawable.notes_normal);
  notesTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
  
}

/**
 * Centers the marker on a percentage of viewW. Example: viewW 1000, percentage 15, markerW 40
 * gives 0 + 150 - 20 = 130.
 */
private int getFavsMarkerX() {
  return markerLeftX + FAVORITES_MARKER*viewW/100 - markerW/2;
}


private int getNotesMarkerX() {
	return markerLeftX + NOTES_MARKER*viewW/100 - markerW/2;
}

private int getHistoryMarkerX() {
  return markerLeftX + HISTORY_MARKER*viewW/100 - markerW/2;
}


/**
 * removeCallbacks drops any pending start before the new target is posted. The slide begins from
 * markerX, the stored marker position.
 */
public void switchToFavs() {
  if (miniView) {
    moveMarkerHandler.removeCallbacks(mmRunnable);
    mmRunnable.init(markerX, getFavsMarkerX());
    moveMarkerHandler.post(mmRunnable);
    
    favsIV.setImageResource(R.drawable.favs_highlighted);
    favsTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);
    historyIV.setImageResource(R.drawable.history_normal);
    historyTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
    notesIV.setImageResource(R.drawable.notes_normal);
    notesTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
  }
  
  // switchHandler may be null, for example in the single-panel form; the flags below are updated
  // either way.
  if (switchHandler != null) {    // multi panel
	  Message message = new Message();
	  message.arg1 = FavsAndHistoryView.SWITCH_TO_FAVS; // 1=favs, 2=recents, 3=notes
	  switchHandler.sendMessage(message);
	  }
  showingNotes = false;
  showingFavs = true;
}

public void switchToRecents() {
    if (miniView) {
        moveMarkerHandler.removeCallbacks(mmRunnable);
        mmRunnable.init(markerX, getHistoryMarkerX());
        moveMarkerHandler.post(mmRunnable);
        
        favsIV.setImageResource(R.drawable.favs_normal);
        favsTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
        historyIV.setImageResource(R.drawable.history_highlighted);
        historyTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);
        notesIV.setImageResource(R.drawable.notes_normal);
        notesTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
      }

		if (switchHandler != null) {
			Message message = new Message();
			message.arg1 = FavsAndHistoryView.SWITCH_TO_HISTORY; // 1=favs, 2=recents, 3=notes
			switchHandler.sendMessage(message);
		  }
  showingNotes = false;
  showingFavs = false;
}

public void switchToNotes() {
    if (miniView) {
        moveMarkerHandler.removeCallbacks(mmRunnable);
        mmRunnable.init(markerX, getNotesMarkerX());
        moveMarkerHandler.post(mmRunnable);
        
        favsIV.setImageResource(R.drawable.favs_normal);
        favsTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
        historyIV.setImageResource(R.drawable.history_normal);
        historyTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
        notesIV.setImageResource(R.drawable.notes_highlighted);
        notesTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);
      }

		if (switchHandler != null) {
			Message message = new Message();
			message.arg1 = FavsAndHistoryView.SWITCH_TO_NOTES ; // 1=favs, 2=recents, 3=notes
			switchHandler.sendMessage(message);
		  }
    showingFavs = false;
    showingNotes = true;
  }


/**
 * Takes the new width and retargets the marker to favorites, or otherwise to the history position,
 * without posting a new slide; invalidate redraws at the new width.
 */
public void onConfigChanged(int width) {
  viewW = width;
  if (miniView) mmRunnable.init(markerX, showingFavs ? getFavsMarkerX() : getHistoryMarkerX());
  invalidate();
}

/**
 * Maps the requested view to a pager page index. Example: tab mode with a notes resource maps
 * history to 2; without notes it maps history to 1.
 */
private int getInitPosition(FavsAndHistoryView.ViewAllClickType initToWhichView) {
	if(UBActivity.getTabMode()) {
		switch (initToWhichView) {
			case favorites: 
				return 0;
			case notes:
				return 1;
			case history:
				return UBActivity.hasNotesResource(activity)? 2 : 1;
			default:
				return 0;
      		}
	} 
	else
  	{
		// Outside tab mode, history maps to page 1 when notes exist and to 0 otherwise, and notes
		// falls to the default page 0.
		switch (initToWhichView) {
			case favorites: 
				return 0;
			case history:
				return UBActivity.hasNotesResource(activity)? 1 : 0;
			default:
				return 0;
  		}
	}	
		
}

// Refreshes the savables pager, if there is one.
public void refresh() {
	if (savablesFragmentPagerAdapter != null)
		savablesFragmentPagerAdapter.refresh();
}

}
