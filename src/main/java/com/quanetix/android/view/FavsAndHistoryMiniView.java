/*
 * Builds the compact favorites, history and notes panel: a FavsAndHistoryView with the mini
 * header, fixed backgrounds and favorites as the initial view. After the base initialize runs,
 * each list's top_buttons_rl gets a right-aligned "view all" text button only when that list has
 * records, and each list gets a one-pixel gray divider. A tap goes through a private Handler,
 * which forwards a message whose obj names the list to the view_all handler taken from the
 * handlers map.
 */
package com.quanetix.android.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.FavoritesAndMedlineModel;
import com.quanetix.android.record.HistoryDB;

import java.util.HashMap;

public class FavsAndHistoryMiniView extends FavsAndHistoryView {
public FavsAndHistoryMiniView(UBActivity activity 
    , RelativeLayout rl
    , HashMap<CallbackType,Handler> handlers)
{
  super(activity, rl, handlers, R.drawable.bg_favs_history_header, R.drawable.bg_favs_history_body, R.drawable.bg_favs_history_footer, ViewAllClickType.favorites, true);
}

public void initialize(final UBActivity activity, final ViewAllClickType initToWhichView) {
	initialize(activity, initToWhichView, false);
}


@Override
public void initialize(final UBActivity activity, final ViewAllClickType initToWhichView, boolean refreshUIOnly) {
  
  // The base class builds favsRL, historyRL, notesRL and notesDBLM, which the code below reads.
  super.initialize(activity, initToWhichView, refreshUIOnly);

  final Handler viewAllClickHandler = handlers.get(CallbackType.view_all);
  
  RelativeLayout favsButtons = ((RelativeLayout)favsRL.findViewById(R.id.top_buttons_rl));
  // Clearing first keeps a repeated initialize from stacking duplicate buttons.
  favsButtons.removeAllViews();
  // A fresh model is built only to count favorites; a count of zero leaves the row empty.
  FavoritesAndMedlineModel fm = new FavoritesAndMedlineModel(activity, null, null);
  if (fm.getCount() > 0) {
    favsButtons.setGravity(Gravity.RIGHT);
    TextView tv = (TextView)activity.getLayoutInflater().inflate(R.layout.favs_history_button_tv, null);
    tv.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
    tv.setPadding(10, 10, 10, 10);
    tv.setTextSize(18.0f);
    tv.setText(R.string.view_all);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.rightMargin = 10;
    favsButtons.addView(tv, params);
    
        // Routing taps through a Handler gives the click and touch listeners one path. Returning
        // false lets the Handler's own handleMessage also run, and a plain Handler leaves that
        // empty.
        final Handler clickHandler = new Handler(new Handler.Callback() {
          @Override public boolean handleMessage(Message msg) {
            Message m = new Message();
            m.obj = ViewAllClickType.favorites;
            viewAllClickHandler.sendMessage(m);
            return false;
          }});
        // For favorites the click listener sits on the whole button row, while history and notes
        // attach it to the text view.
        favsButtons.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { clickHandler.sendEmptyMessage(0);  }});
        tv.setOnTouchListener(FavsAndHistoryView.getTextButtonOnTouchListener(clickHandler));
    } // endif have favorites

    ListView lv = (ListView)favsRL.findViewById(R.id.records_lv);
    // An opaque mid-gray shared by all three list dividers.
    int viewTabBackgroundColour = Color.argb(255, 192, 192, 192);
    lv.setDivider(new ColorDrawable(viewTabBackgroundColour));
    lv.setDividerHeight(1);
  
    
    RelativeLayout historyButtons = ((RelativeLayout) historyRL.findViewById(R.id.top_buttons_rl));
    historyButtons.removeAllViews();
    // The history button appears only when the history store holds at least one entry.
    if (HistoryDB.getInstance(activity).size() > 0) {

    historyButtons.setGravity(Gravity.RIGHT);
    TextView tv = (TextView)activity.getLayoutInflater().inflate(R.layout.favs_history_button_tv, null);
    tv.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
    tv.setPadding(10, 10, 10, 10);
    tv.setTextSize(18.0f);
    tv.setText(R.string.view_all);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.rightMargin = 10;
    historyButtons.addView(tv, params);
        final Handler clickHandler = new Handler(new Handler.Callback() {
          @Override public boolean handleMessage(Message msg) {
            Message m = new Message();
            m.obj = ViewAllClickType.history;
            viewAllClickHandler.sendMessage(m);
            return false;
          }});
        tv.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { clickHandler.sendEmptyMessage(0);  }});
        tv.setOnTouchListener(FavsAndHistoryView.getTextButtonOnTouchListener(clickHandler));
    } // end if HistoryDB.size()>0

    lv = (ListView)historyRL.findViewById(R.id.records_lv);
    lv.setDivider(new ColorDrawable(viewTabBackgroundColour));
    lv.setDividerHeight(1);
    
    // notes
    RelativeLayout notesButtons = ((RelativeLayout)notesRL.findViewById(R.id.top_buttons_rl));
    notesButtons.removeAllViews();
    // notesDBLM can be null, in which case no notes button is added.
    if (notesDBLM != null && notesDBLM.getCount() > 0) {
      notesButtons.setGravity(Gravity.RIGHT);
      TextView tv = (TextView)activity.getLayoutInflater().inflate(R.layout.favs_history_button_tv, null);
      tv.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
      tv.setPadding(10, 10, 10, 10);
      tv.setTextSize(18.0f);
      tv.setText(R.string.view_all);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.rightMargin = 10;
      notesButtons.addView(tv, params);
      final Handler clickHandler = new Handler(new Handler.Callback() {
        @Override public boolean handleMessage(Message msg) {
          Message m = new Message();
          m.obj = ViewAllClickType.notes;
          viewAllClickHandler.sendMessage(m);
          return false;
        }});
      tv.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { clickHandler.sendEmptyMessage(0);  }});
      tv.setOnTouchListener(FavsAndHistoryView.getTextButtonOnTouchListener(clickHandler));
      }   
    lv = (ListView)notesRL.findViewById(R.id.records_lv);
    // Only the notes list gets an empty view, which shows the no-notes layout while the list has
    // no rows.
    lv.setEmptyView(notesRL.findViewById(R.id.no_notes_content_ll));
    lv.setDivider(new ColorDrawable(viewTabBackgroundColour));
    lv.setDividerHeight(1);

}
}
