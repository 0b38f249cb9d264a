package com.quanetix.android.medline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;

import java.util.ArrayList;

/**
 * Shows each MedlineFormat's getItem text in a one-TextView row. The list is kept as passed, so
 * changes made to it by the caller show up here.
 */
public class MedlineFormatAdapter extends BaseAdapter {
	private Context con;
	ArrayList<MedlineFormat> list;
	
	MedlineFormatAdapter(Context context, ListView listView, ArrayList<MedlineFormat> medlineFormat){
		list = medlineFormat;
		con = context;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows can only be told apart by position.
		return 0;
	}

	/*
	 * Reuses convertView if given, otherwise inflates a new row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any recycled convertView is assumed to be a LinearLayout made by this adapter.
		LinearLayout row = (LinearLayout)convertView;
		if(row==null){
			LayoutInflater li = LayoutInflater.from(con);
			// With a null parent, the root layout params of the row layout are not applied.
			row = (LinearLayout)li.inflate(R.layout.list_text_view, null);
		}//so now we have a BASE LinearLayout to work with.. we can populate that with data points and return that layout to be displayed on screen

		MedlineFormat format = list.get(position);
		TextView tv = ((TextView)row.findViewById(R.id.tv));
		tv.setText(format.getItem());
		return row;
	}//end getView

}
