/*
 * Wraps the GridView of note_list_rl around a NotesListAdapter and installs itself as the
 * activity's content view from its constructor. The number of columns follows the adapter's item
 * count. It must be recomputed with setColumns whenever that count changes, which NotesActivity
 * does from its refresh handler.
 */
package com.quanetix.android.notes;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

public class NotesListView extends RelativeLayout {
	private UBActivity activity;
	private Context context;	
	
	final GridView noteGV;
	private NotesListAdapter adapter;
	private RelativeLayout rl;

	
	public NotesListView(UBActivity activity, Context context, NotesListAdapter adapter) {
		// The context goes to the superclass, while the activity supplies the inflater and
		// receives the content view.
		super(context);
		this.activity = activity;
		this.context = context;
		this.adapter = adapter;
		
		LayoutInflater inflater = activity.getLayoutInflater();		
		rl = (RelativeLayout) inflater.inflate(R.layout.note_list_rl, null);
		noteGV = (GridView)rl.findViewById(R.id.note_gv);
		
		setColumns();
	
		noteGV.setAdapter(adapter);
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(CENTER_IN_PARENT);

		this.addView(rl, rlp);
		
		activity.setContentView(this);
	}
	

	/**
	 * Fewer than 3 notes gives 2 columns, otherwise 3; for example, 1 note gives 2 columns and 5
	 * notes give 3.
	 */
	public void setColumns()
	{		
		if(adapter.getCount() < 3)
		{
			noteGV.setNumColumns(2);
		}
		else
		{
			noteGV.setNumColumns(3);
		}
		
	}
}
