package com.quanetix.android.medline;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;

import java.util.ArrayList;

/**
 * Lists resolved activities, using the icon and label that the given PackageManager loads for each
 * one.
 */
public class ResolvePackageInfoAdapter extends BaseAdapter{
	ArrayList<ResolveInfo> list;
	ListView listView;
	Context con;
	PackageManager packMan;
	
	ResolvePackageInfoAdapter(Context context, ListView listView, ArrayList<ResolveInfo> pListInfo, PackageManager pm){
		packMan=pm;	
		list = pListInfo;
		this.listView=listView;
		con = context;
	}
	
	@Override
	public int getCount() {//returns records if we have them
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any recycled convertView is assumed to be a LinearLayout made by this adapter.
		LinearLayout row = (LinearLayout)convertView;
		if(row==null){
			LayoutInflater li = LayoutInflater.from(con);
			row = (LinearLayout)li.inflate(R.layout.social_list_item, null);
		}//so now we have a BASE LinearLayout to work with.. we can populate that with data points and return that layout to be displayed on screen
		ImageView iv = (ImageView)row.findViewById(R.id.list_item_image);
		TextView tv = (TextView)row.findViewById(R.id.list_item_text);
		ResolveInfo li = list.get(position);
		// The icon and label are loaded from the package manager on every bind, including for
		// recycled rows.
		iv.setImageDrawable(li.loadIcon(packMan));
		tv.setText(li.loadLabel(packMan));
		return row;
	}
	
}
