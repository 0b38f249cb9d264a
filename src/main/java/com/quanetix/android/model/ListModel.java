package com.quanetix.android.model;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Base adapter whose subclasses supply the four Adapter methods. The helpers reuse a recycled row
 * or inflate a new one.
 */
abstract public class ListModel extends BaseAdapter
{

	//
	//	helper functions for initializing lists
	//

	/****************************************************************************/
	/**
	 * 
	 * get / create ll from id XML
	 * @param activity
	 * @param view
	 * @param id
	 * @return initialized linear layout object
	 */
	protected LinearLayout getLinearLayout( Activity activity, View view, int id )
	{
		LinearLayout rl;
		// A recycled view is cast without checks, so it must come from the same layout root type.
		// A new view is inflated with a null root, so it gets no parent layout params.
		if( view == null )
		{
			XmlResourceParser parser = activity.getResources().getLayout( id );
			rl = (LinearLayout) activity.getLayoutInflater().inflate( parser, null );
		}
		else
		{
			rl = (LinearLayout) view;
		}
		return rl;
	}
	
	/**
	 * 
	 * get / create rl from id XML
	 * @param activity
	 * @param view
	 * @param id
	 * @return initialized relative layout object
	 */
	protected RelativeLayout getRelativeLayout( Activity activity, View view, int id )
	{
		RelativeLayout rl;
		// Same contract as getLinearLayout: a recycled view must have a RelativeLayout root.
		if( view == null )
		{
			XmlResourceParser parser = activity.getResources().getLayout( id );
			rl = (RelativeLayout) activity.getLayoutInflater().inflate( parser, null );
		}
		else
		{
			rl = (RelativeLayout) view;
		}
		
		return rl;
	}
	
	
	
	
	/**
	 * @param position
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	@Override
	abstract public Object getItem(int position);

	/**
	 * @param position
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	@Override
	abstract public long getItemId(int position);

	/**
	 * @param position
	 * @param convertView
	 * @param parent
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	abstract public View getView(int position, View convertView, ViewGroup parent);

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	abstract public int getCount();
	
}
