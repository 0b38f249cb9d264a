/*
 * Shows one list row per EffectItem, with the item's drug names joined by " + " in bold and its
 * effect text below. Each call to getView inflates a new row. refresh rebuilds the backing list
 * from DIFDB.getAdditiveEffects and then notifies the list. The drug codes it passes come either
 * from the drugs currently selected in DIFSelectedDB or from a given Drug. Which effect text a row
 * shows depends on the item's own flag and on how many drugs are currently selected.
 */
package com.quanetix.android.dif;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.ArrayList;

public class EffectsListAdapter extends BaseAdapter
{
	/**
	 * Backing list for every row. The constructor's list is used as given until refresh replaces
	 * the reference with a list fetched from difDB.
	 */
	private ArrayList<EffectItem> effectItems;
	private UBActivity activity;
	/**
	 * Fetched once in the constructor through DIFDB.getInstance and reused by each refresh.
	 */
	private DIFDB difDB;


	private Handler listDoneLoadingHandler;
	
	public EffectsListAdapter(UBActivity activity, ArrayList<EffectItem> effectItems, Handler listDoneLoadingHandler)
	{
		this.activity = activity;
		this.effectItems = effectItems;
		this.listDoneLoadingHandler = listDoneLoadingHandler;
		difDB = DIFDB.getInstance(activity);
	}

	@Override
	public int getCount()
	{
		return effectItems.size();
	}

	@Override
	public Object getItem(int arg0)
	{
		return effectItems.get(arg0);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Position indexes effectItems directly, so it must lie in 0..getCount()-1.
		EffectItem effectItem = effectItems.get(position);

		String drugNames = "";
		boolean first = true;
		
		// Joins names in the key order of the item's drug map, and the first flag keeps a
		// separator off the front. For example, a map holding two names "A" and "B" gives "A + B",
		// and an empty map leaves the label as "". Each name goes through DIFActivity.drugReplaces
		// before it is joined.
		for (Integer drugCode : effectItem.getDrugs().keySet())
		{
			if (!first)
			{
				drugNames += " + ";
			}
			String dName = effectItem.getDrugs().get(drugCode);
			String drugName = DIFActivity.drugReplaces(dName);
			
			drugNames += drugName;
			
			first = false;
		}
		
		LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call with no parent attached, so convertView is never
		// read.
		View v = vi.inflate(R.layout.effects_list_item_rl, null);
		
		TextView drugATextView = (TextView)v.findViewById(R.id.drug_a_tv);
		TextView effectTextView = (TextView)v.findViewById(R.id.effect_tv);

		drugATextView.setTypeface(null, Typeface.BOLD);

		drugATextView.setText(drugNames);

		// The single-effect text is used when exactly one drug is selected in DIFSelectedDB or
		// when the item marks itself as single. This checks the global selection even when refresh
		// was given a specific Drug.
		if (DIFSelectedDB.getInstance(activity).size() == 1
			|| effectItem.getIsSingleEffect()
		   )
		{
			effectTextView.setText(effectItem.getSingleEffect());
		}
		else
		{
			effectTextView.setText(effectItem.getEffect());
		}
		
		return v;
		
	}
	
	/**
	 * With drugs null the codes come from the current selection, and singleDrug stays true only
	 * when that selection holds exactly one drug (for example, three selected drugs give false).
	 * With a Drug given, its map keys become string codes and singleDrug stays true whatever their
	 * number.
	 */
	public void refresh(Drug drugs)
	{
		
		ArrayList<String> drugCodes = new ArrayList<String>();

		boolean singleDrug = true;
		
		if (drugs == null)
		{
			drugCodes = DIFSelectedDB.getInstance(activity).getSelectedDrugCodes(activity);
			if (DIFSelectedDB.getInstance(activity).size() !=1)
			{
				singleDrug = false;
			}
		} else {
			for (Integer key : drugs.getDrugs().keySet())
			{
				drugCodes.add(key + "");
			}
		}
		
		// Replaces the list reference, so the list passed to the constructor is no longer read
		// after this.
		effectItems = difDB.getAdditiveEffects(drugCodes, singleDrug);
		// Both observer notifications are sent, the data-changed call followed by the invalidated
		// call.
		notifyDataSetChanged();
		this.notifyDataSetInvalidated();
		
	}
	
	// adds fake effects to effectItems
	private void addFakeEffects()
	{
		
		int code = 123456;
		
		effectItems.add(new EffectItem(123, "single effect", "blah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 ", code, "this is my effect name"));		
		effectItems.add(new EffectItem(123, "single effect", "blah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 ", code, "this is my effect name"));		
		effectItems.add(new EffectItem(123, "single effect", "blah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 ", code, "this is my effect name"));		
		effectItems.add(new EffectItem(123, "single effect", "blah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 ", code, "this is my effect name"));		
		effectItems.add(new EffectItem(123, "single effect", "blah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 ", code, "this is my effect name"));		
		effectItems.add(new EffectItem(123, "single effect", "blah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 ", code, "this is my effect name"));		
		effectItems.add(new EffectItem(123, "single effect", "blah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah blah blah balhh blahblah blah blah balhh blah blah 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 ", code, "this is my effect name"));		

	}

	@Override
	public long getItemId(int arg0)
	{
		// The row position doubles as its id.
		return arg0;
	}

}
