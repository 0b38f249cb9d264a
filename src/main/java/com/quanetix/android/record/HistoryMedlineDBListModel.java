/*
 * Shows the records held by a HistoryDB as rows of a list, reading the count and items straight
 * from that database on each call. getView reuses or inflates a row layout and fills it with the
 * record's icon and title. Every row has the same look because selection is ignored. The remove
 * and rotate calls pass through to the database, and refreshFromDB and addRecord change nothing
 * here.
 */
package com.quanetix.android.record;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.model.ListModel;

public class HistoryMedlineDBListModel extends ListModel {
	private Activity activity;
	private HistoryDB hmdb;

	public HistoryMedlineDBListModel(Activity activity,HistoryDB db){
		this.activity = activity;
		this.hmdb = db;
	}

	public void setCurSelectedItem(int curSelectedItem){
		//nothing
	}

	public void rotateHistory(){
		hmdb.rotateHistory();
	}

	public void remove(FavMedRecord rec){
		hmdb.removeRecord(rec);
	}

	public void removeAll(){
		hmdb.removeAll();
	}

	public boolean containsRecord(Context context, FavMedRecord rec){
		boolean ret = hmdb.containsSavable(rec.getSavable());
		return(ret);
	}

	///
	///ListModel Methods
	///

	public int getCount(){
		return(hmdb.size());
	}

	/**
	 * Indexes straight into the database's list, so i must be from 0 to getCount()-1. getView
	 * relies on each element being a FavMedRecord.
	 */
	public Object getItem(int i){
		return(hmdb.getList().get(i));
	}

	public long getItemId(int i){
		return(i);
	}

	/**
	 * Every row gets the normal background and black text, because setCurSelectedItem keeps no
	 * selection. Only the icon and the title differ per record.
	 */
	public View getView(int i,View convertView,ViewGroup parent){
		FavMedRecord curRec = (FavMedRecord)getItem(i);
		RelativeLayout rl = getRelativeLayout(activity,convertView,R.layout.record_list_item_no_div_rl);
		TextView tv = (TextView) rl.findViewById(R.id.record_list_item_tv);
		RelativeLayout imgRL = (RelativeLayout)rl.findViewById(R.id.record_list_item_rl);
		int selectedRes = R.drawable.list_selector_normal_grad;
		imgRL.setBackgroundResource(selectedRes);
		int textColor = Color.BLACK;
		tv.setTextColor(textColor);
		FavoritesAndMedlineModel.setListItemIcon(activity,curRec,rl);
		tv.setText(curRec.getTitle(activity));

		return rl;
	}

	public void refreshFromDB(){
	}

	public void addRecord(FavMedRecord r){
	}
}
