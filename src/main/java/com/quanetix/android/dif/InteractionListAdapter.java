/*
 * Builds the drug-interaction list from a single row layout, using the item's type to choose
 * between a significance header, a drug-name header, a name-grouped row and a plain drug-pair row.
 * Both refresh methods load data on a worker thread through DIFDB and DIFSelectedDB. They hand the
 * result to a Handler created on the calling thread, so they must be called from a thread with a
 * Looper. That handler stores the list in interactionItems and regroups it with sortBySignificance
 * or sortByName, which replace the list with header-plus-item sequences. Items with no
 * interactions are copied from DIFDB.noInteractions on the worker thread and appended by the sort
 * steps.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class InteractionListAdapter extends BaseAdapter
{
	/**
	 * Rows in display order, header items included. Each refresh handler assigns this list and
	 * each sort replaces it with a regrouped list.
	 */
	private ArrayList<DrugInteractionItem> interactionItems;
	/**
	 * Snapshot of DIFDB.noInteractions taken by refreshThreaded. It is added by
	 * sortBySignificance(true) and by sortAndAddNoInteractions.
	 */
	private ArrayList<DrugInteractionItem> diItemsWithNoInteractions = new ArrayList<DrugInteractionItem>();
	private Activity activity;

	public interface InteractionsChangedListener
	{
		/**
		 * Called only from the significance branch of refreshThreaded, with the interaction count
		 * and the number of selected drugs.
		 */
		public void onInteractionsChanged(int numInteractions, int numDrugs);
	}
    
	public InteractionsChangedListener mCallback;
	
	public enum Sort
	{
		SIGNIFICANCE, NAME
	};

	/**
	 * The activity serves both as the inflation context and as the listener.
	 */
	public InteractionListAdapter(Activity activity, Handler listDoneLoadingHandler)
	{
		this.activity = activity;
	
		// The container activity must implement the callback interface.
		// If not, this throws an exception
		mCallback = (InteractionsChangedListener) activity;

	}

	@Override
	public int getCount()
	{
		return interactionItems.size();
	}

	@Override
	public Object getItem(int arg0)
	{
		return interactionItems.get(arg0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		// A position past the end returns convertView unchanged, which can be null.
		if (interactionItems.size() <= position)
		{
			return convertView;
		}

		DrugInteractionItem interactionItem = interactionItems.get(position);
		
		View v;

		// Every branch inflates the same layout and differs only in how it fills it, based on the
		// item's type.
		if (interactionItem.getType() == DrugInteractionItem.Type.SIG_HEADER_ITEM)
		{

			LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.interactions_list_item_rl, null);

			FrameLayout fl = (FrameLayout)v.findViewById(R.id.interaction_fl);
			LinearLayout ll = (LinearLayout)v.findViewById(R.id.interaction_ll);

			ll.setPadding(0, 0, 0, 0);
			// Background color and, below, the icon both come from the severity code through
			// getSignificanceColor and getSignificanceImage.
			fl.setBackgroundColor(getSignificanceColor(interactionItem.getSeverity()));

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, 40, 0);

			TextView drugATextView = (TextView)v.findViewById(R.id.drug_a_tv);
			drugATextView.setLayoutParams(layoutParams);
			// Severity "2" gets black header text and every other code gets white. The comparison
			// ignores case.
			if (interactionItem.getSeverity().equalsIgnoreCase("2"))
			{
				drugATextView.setTextColor(Color.BLACK);
			}
			else
			{
				drugATextView.setTextColor(Color.WHITE);
			}

			drugATextView.setText(interactionItem.getSeverityText());

			ImageView significanceImageView = (ImageView)v.findViewById(R.id.significance_iv);

			significanceImageView.setImageResource(getSignificanceImage(interactionItem.getSeverity()));

		} else if (interactionItem.getType() == DrugInteractionItem.Type.NAME_HEADER_ITEM)
		{

			LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.interactions_list_item_rl, null);

			FrameLayout fl = (FrameLayout)v.findViewById(R.id.interaction_fl);
			LinearLayout ll = (LinearLayout)v.findViewById(R.id.interaction_ll);

			ll.setPadding(0, 0, 0, 0);
			fl.setBackgroundColor(activity.getResources().getColor(R.color.dif_name_header));

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, 40, 0);

			TextView drugATextView = (TextView)v.findViewById(R.id.drug_a_tv);
			drugATextView.setTextColor(Color.WHITE);

			// Appends the class in parentheses when one is set, then " +". For example, a header
			// text of "Abc" with class "Xyz" shows "Abc (Xyz) +".
			if (!interactionItem.getDrugBClass().equals(""))
			{
				drugATextView.setText(DIFActivity.drugReplaces(interactionItem.getSeverityText()) + " (" + interactionItem.getDrugBClass() + ") +");
			}
			else
			{
				drugATextView.setText(DIFActivity.drugReplaces(interactionItem.getSeverityText()) + " +");
			}
			drugATextView.setLayoutParams(layoutParams);

		} else if (interactionItem.getType() == DrugInteractionItem.Type.NAME_DIF_ITEM)
		{

			LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.interactions_list_item_rl, null);

			TextView drugATextView = (TextView)v.findViewById(R.id.drug_a_tv);
			TextView drugBTextView = (TextView)v.findViewById(R.id.drug_b_tv);

			drugATextView.setTypeface(null, Typeface.BOLD);
			drugBTextView.setTypeface(null, Typeface.BOLD);

			String dName = interactionItem.getDrugbGeneric();
			String drugName = DIFActivity.drugReplaces(dName);
			SpannableString gName = new SpannableString(drugName);

				// The class is added in gray only when it is non-empty and differs from the
				// generic name, ignoring case.
				if (!interactionItem.getDrugBClass().equals("") && !interactionItem.getDrugBClass().equalsIgnoreCase(interactionItem.getDrugbGeneric()))
				{
					String className = DIFActivity.drugReplaces(interactionItem.getDrugBClass());
	
					className = " (" + className + ")";
					gName = makeClassGray(drugName, className);
				}

			drugBTextView.setText(gName);

			ImageView significanceImageView = (ImageView)v.findViewById(R.id.significance_iv);

			String severity = interactionItem.getSeverity();
			significanceImageView.setImageResource(getSignificanceImage(severity));

		} else
		{

			LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.interactions_list_item_rl, null);

			TextView drugATextView = (TextView)v.findViewById(R.id.drug_a_tv);
			TextView drugBTextView = (TextView)v.findViewById(R.id.drug_b_tv);

			drugATextView.setTypeface(null, Typeface.BOLD);
			drugBTextView.setTypeface(null, Typeface.BOLD);
			
			String aName = "";
			String bName = "";
			
			// Each side falls back to its plain drug name when the generic name is empty.
			if (interactionItem.getDrugaGeneric().equals(""))
			{
				aName = interactionItem.getDrugNameA();
			}
			else
			{
				aName = interactionItem.getDrugaGeneric();
			}

			if (interactionItem.getDrugbGeneric().equals(""))
			{
				bName = interactionItem.getDrugNameB();
			}
			else
			{
				bName = interactionItem.getDrugbGeneric();
			}
			
			String aDrugName = DIFActivity.drugReplaces(aName);
			String bDrugName = DIFActivity.drugReplaces(bName);
			
			SpannableString aGName = new SpannableString(aDrugName);
			SpannableString bGName = new SpannableString(bDrugName);
			// Set when either side shows a class, which puts a line break after " + " so the
			// second name starts on a new line.
			boolean classShown = false;

				// skip the class when it is the same as the generic name
				if (!interactionItem.getDrugAClass().equals("") && !interactionItem.getDrugAClass().equalsIgnoreCase(interactionItem.getDrugaGeneric()))
				{
					String aClassName = DIFActivity.drugReplaces(interactionItem.getDrugAClass());
  
					aClassName = " (" + aClassName + ")";
					aGName = makeClassGray(aDrugName, aClassName);
					classShown = true;
				}

				// skip the class when it is the same as the generic name
				if (!interactionItem.getDrugBClass().equals("") && !interactionItem.getDrugBClass().equalsIgnoreCase(interactionItem.getDrugbGeneric()))
				{
					String bClassName = DIFActivity.drugReplaces(interactionItem.getDrugBClass());

					bClassName = " (" + bClassName + ")";
					bGName = makeClassGray(bDrugName, bClassName);
					classShown = true;
				}

			// Severity "N" rows show only drug A, with no partner.
			if (interactionItem.getSeverity().equalsIgnoreCase("N"))
			{
				drugATextView.setText(aGName);
			}
			else
			{
				drugATextView.setText(TextUtils.concat(aGName, " + " + (classShown?"\n":""), bGName));
			}

		}

		return v;
		
	}
	
	/**
	 * Does the database work on a new thread and the list and UI updates in postThreadHandler.
	 * That handler uses the Looper of the thread calling this method.
	 */
	public void refreshThreaded(final Sort sort, final Handler doneHandler)
	{
		
		Log.i("ub-dif", "interactionListAdapter refreshThreaded, sort=" + sort);

		Handler postThreadHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg)
			{

				// The worker puts the interaction list in obj and the number of selected drugs in
				// what.
				interactionItems = (ArrayList<DrugInteractionItem>) msg.obj;

				int numMatches = msg.what;

				if (sort == Sort.NAME)
				{
					sortByName(null);
				} else if (sort == Sort.SIGNIFICANCE)
				{
					// The count is taken before sortBySignificance adds headers and no-interaction
					// items, so it counts only the fetched interactions.
					mCallback.onInteractionsChanged(interactionItems.size(), numMatches);
					sortBySignificance(true);
				}
				notifyDataSetChanged();
				notifyDataSetInvalidated();
				
				Log.i("diftag", "interactionListAdapter refreshThreaded done");

				// doneHandler is signalled only after the adapter has notified its observers.
				doneHandler.sendEmptyMessage(0);
		 
				return true; // we don't really care about return value.
			}

		});

		Thread refreshThread = new Thread(new Runnable() {

			@Override
			public void run()
			{

				Message m = new Message();
		 
				DIFSelectedDB selectedDB = DIFSelectedDB.getInstance(activity);
				// The selection size travels to the handler in m.what.
				int numMatches = selectedDB.size();

				m.what = numMatches;
				
				DIFDB difDB = DIFDB.getInstance(activity);
				
				ArrayList<String> drugCodes = selectedDB.getSelectedDrugCodes(activity);
				LinkedHashMap<String, Drug> drugItems = selectedDB.getSelectedDrugItems(activity, false);
				
				ArrayList<DrugInteractionItem> newItems = difDB.getInteractions(drugCodes, drugItems);
				
				// In tab mode DIFDB.noInteractions is rebuilt from the new interactions,
				// duplicates and additive effects. Otherwise whatever that static list already
				// holds is used.
				if (UBActivity.getTabMode())
				{
					DIFDB.noInteractions.clear();

					ArrayList<DuplicateDrugsItem> duplicates = selectedDB.getDuplicates(null);
					
					ArrayList<EffectItem> effectItems = difDB.getAdditiveEffects(drugCodes, false);
					
					DIFDB.noInteractions = DIFDB.getNoInteractions(activity, newItems, duplicates, effectItems);
				}

				// Copies the static list so later changes to DIFDB.noInteractions do not alter
				// this adapter's snapshot. It is assigned before the message is sent.
				diItemsWithNoInteractions = new ArrayList<DrugInteractionItem>(DIFDB.noInteractions);
				
				m.obj = newItems;
				postThreadHandler.sendMessage(m);

			}

		});

		refreshThread.start();
		
	}

	/**
	 * Loads the interactions of one drug. The banner count is sent first, then
	 * postShowSingleHandler is signalled, and only then are observers notified.
	 */
	public void refreshWithSingleThreaded(final Drug drug, final Sort sort, final Handler refreshInteractionBanner, final Handler postShowSingleHandler)
	{
		
		Handler dataChangedHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg)
			{
				// Empties the previous list object before the reference is replaced.
				if (interactionItems != null)
				{
					interactionItems.clear();
				}

				interactionItems = (ArrayList<DrugInteractionItem>) msg.obj;

				Message m = new Message();

				// Forwards the item count, the fetched list's size, to the banner handler.
				m.what = msg.what;

				if (sort == Sort.NAME)
				{
					sortByName(drug);
				} else if (sort == Sort.SIGNIFICANCE)
				{
					// Passes false, so no-interaction items are not appended in single-drug mode.
					sortBySignificance(false);
				}

				// update interaction banner in activity
				refreshInteractionBanner.sendMessage(m);

				postShowSingleHandler.sendEmptyMessage(0);

				notifyDataSetChanged();
				return true; // we don't really care about return value.
			}

		});
			
		Thread refreshSingleThread = new Thread() {

			@Override
			public void run() {

				DIFDB difDB = DIFDB.getInstance(activity);
				
				// Gathers every code matching the drug's name, then fetches that name's
				// interactions with all of those codes.
				ArrayList<String> drugCodes = difDB.getAllDrugCodesByName(drug);
						
				ArrayList<DrugInteractionItem> singleItems = difDB.getInteractionsForSingleDrug(drugCodes, drug.getName());

				// obtainMessage(num, singleItems) sets what to the count and obj to the list.
				int num = singleItems.size();

				// update list
				dataChangedHandler.sendMessage(dataChangedHandler.obtainMessage(num, singleItems));
				
			}
			
		};
		
		refreshSingleThread.start();

	}
	
	/**
	 * Groups items by severity in the order X, 1, 2, 3, N, with a header before each non-empty
	 * group and alphabetical items within it. For example, severities 2, X, 2 become: X header,
	 * the X item, 2 header, then the two 2 items. Items whose code matches none of the five do not
	 * appear in the result.
	 */
	public void sortBySignificance(boolean addNoInteractions)
	{

		String[] sigs =
		{
				"X", "1", "2", "3", "N"
		};

		ArrayList<DrugInteractionItem> sigInteractionItems = new ArrayList<DrugInteractionItem>();
		ArrayList<DrugInteractionItem> tempList = new ArrayList<DrugInteractionItem>();
		
		// Add items with no interactions to interactionItems for display
		if (addNoInteractions)
		{
			// The no-interaction items are added before grouping, so those with code "N" land in
			// the N group.
			interactionItems.addAll(diItemsWithNoInteractions);
		}
			
		for (String sig : sigs)
		{

			boolean started = false;

			// Scans the whole list once for each code, and matches ignore case.
			for (DrugInteractionItem interactionItem : interactionItems)
			{
				if (interactionItem.getSeverity().equalsIgnoreCase(sig))
				{
					if (!started)
					{
						started = true;
						sigInteractionItems.add(new DrugInteractionItem(sig, activity, DrugInteractionItem.Type.SIG_HEADER_ITEM));
					}
					
					tempList.add(interactionItem);
				}
			}
			
			// The ALPHA comparator defers to DrugInteractionItem.compareTo.
			Collections.sort(tempList, new InteractionComparator(InteractionComparator.SORT.ALPHA));
			sigInteractionItems.addAll(tempList);
			tempList.clear();
			
		}

		// The old list is cleared and the grouped list takes its place.
		interactionItems.clear();
		interactionItems = sigInteractionItems;
		
	}

	/**
	 * Builds a "generic (class)" label, or just "generic" when the class is empty, for each side
	 * of each item. When drug is non-null, a side gets a label only if its generic name is among
	 * the values of drug.getDrugs().
	 */
	public void sortByName(Drug drug)
	{
		ArrayList<String> uniqueNames = new ArrayList<String>();
		
		ArrayList<DrugInteractionItem> nameInteractionItems = new ArrayList<DrugInteractionItem>();
		
		// Sorts by natural order first so the rows under each name header keep that order.
		Collections.sort(interactionItems);
	
		for (DrugInteractionItem interactionItem : interactionItems)
		{
			
			if (drug != null)
			{
				
				if (drug.getDrugs().containsValue(interactionItem.getDrugaGeneric()))
				{
					String sa = interactionItem.getDrugaGeneric() + (interactionItem.getDrugAClass().equals("") ? "" : " (" + interactionItem.getDrugAClass() + ")");
					uniqueNames.add(sa);
				}
		
				if (drug.getDrugs().containsValue(interactionItem.getDrugbGeneric()))
				{
					String sb = interactionItem.getDrugbGeneric() + (interactionItem.getDrugBClass().equals("") ? "" : " (" + interactionItem.getDrugBClass() + ")");
					uniqueNames.add(sb);
				}
			}
			else
			{
				String sa = interactionItem.getDrugaGeneric() + (interactionItem.getDrugAClass().equals("") ? "" : " (" + interactionItem.getDrugAClass() + ")");
				uniqueNames.add(sa);
				
				String sb = interactionItem.getDrugbGeneric() + (interactionItem.getDrugBClass().equals("") ? "" : " (" + interactionItem.getDrugBClass() + ")");
				uniqueNames.add(sb);
			}

		}

		// Sorts case-insensitively, then the LinkedHashSet drops exact duplicates while keeping
		// that order. Labels that differ only in case both stay, so ["b","A","a"] gives headers
		// "A", "a", "b".
		Collections.sort(uniqueNames, String.CASE_INSENSITIVE_ORDER);

		LinkedHashSet<String> hSet = new LinkedHashSet<String>(uniqueNames);
		
		for (String name : hSet)
		{
			DrugInteractionItem interactionItem = new DrugInteractionItem(name, activity, DrugInteractionItem.Type.NAME_HEADER_ITEM);
			nameInteractionItems.add(interactionItem);
			
			for (DrugInteractionItem interactionIt : interactionItems)
			{
				// Changes the type of the original items in place on every pass, so the copies
				// made below take NAME_DIF_ITEM.
				interactionIt.setType(DrugInteractionItem.Type.NAME_DIF_ITEM);
				String as = interactionIt.getDrugaGeneric() + (interactionIt.getDrugAClass().equals("") ? "" : " (" + interactionIt.getDrugAClass() + ")");
				String bs = interactionIt.getDrugbGeneric() + (interactionIt.getDrugBClass().equals("") ? "" : " (" + interactionIt.getDrugBClass() + ")");

				// this code adds a drug_b_tv w/ a drug_a_tv header
				if (as.equalsIgnoreCase(name))
				{
					// Makes a row for the partner, the B side's generic name and class. If both
					// sides match the header, only this branch runs.
					DrugInteractionItem itemSecond = new DrugInteractionItem(interactionIt.getDrugbGeneric(), interactionIt.getCode(), interactionIt.getType(), interactionIt.getSeverity());
					itemSecond.setDrugBClass(interactionIt.getDrugBClass());
					nameInteractionItems.add(itemSecond);
				} else if (bs.equalsIgnoreCase(name))
				{
					DrugInteractionItem itemSecond = new DrugInteractionItem(interactionIt.getDrugaGeneric(), interactionIt.getCode(), interactionIt.getType(), interactionIt.getSeverity());
					itemSecond.setDrugBClass(interactionIt.getDrugAClass());
					nameInteractionItems.add(itemSecond);
				}

			}
		}
		
		interactionItems.clear();
		interactionItems = nameInteractionItems;
		
		// The no-interaction group goes after all name groups.
		sortAndAddNoInteractions();
	}

	private void sortAndAddNoInteractions()
	{
		// Only code "N" is gathered here, so at most one header is added.
		String[] sigs =
		{
			"N"
		};

		ArrayList<DrugInteractionItem> sigInteractionItems = new ArrayList<DrugInteractionItem>();
		ArrayList<DrugInteractionItem> tempList = new ArrayList<DrugInteractionItem>();

		for (String sig : sigs)
		{

			boolean started = false;
			// The size is read once. An index that fails in get is caught and leaves the item
			// null, which skips it.
			int diSize = diItemsWithNoInteractions.size();
			
			Log.i("ub-dif", "sortAndAddNoInteractions, diItemsWithNoInteractions n = " + diSize);

			for (int i = 0; i < diSize; i++)
			{
				DrugInteractionItem interactionItem = null;
				try
				{
					interactionItem = diItemsWithNoInteractions.get(i);
				} catch (Exception e)
				{
					
				}
				
				if (interactionItem != null)
				{
					if (interactionItem.getSeverity().equalsIgnoreCase(sig))
					{
						if (!started)
						{
							started = true;
							sigInteractionItems.add(new DrugInteractionItem(sig, activity, DrugInteractionItem.Type.SIG_HEADER_ITEM));
						}
						
						tempList.add(interactionItem);
					}
				}
			}

			Collections.sort(tempList, new InteractionComparator(InteractionComparator.SORT.ALPHA));
			sigInteractionItems.addAll(tempList);
			tempList.clear();

		}
		
		// Appends to the end of the current list rather than replacing it.
		interactionItems.addAll(sigInteractionItems);
	}

	private int getSignificanceImage(String sig)
	{
		// Any code outside the five cases keeps significance1. The switch matches
		// case-sensitively, unlike the equalsIgnoreCase checks elsewhere, and a null code throws
		// NullPointerException.
		int toRet = R.drawable.significance1;

		switch (sig)
		{
		case "X":
			toRet = R.drawable.significancex;
			break;
		case "3":
			toRet = R.drawable.significance3;
			break;
		case "2":
			toRet = R.drawable.significance2;
			break;
		case "1":
			toRet = R.drawable.significance1;
			break;
		case "N":
			toRet = R.drawable.significance_none;
			break;
		}

		return toRet;
	}

	private int getSignificanceColor(String sig)
	{
		// Same mapping as getSignificanceImage, with significance1 as the default color.
		int toRet = activity.getResources().getColor(R.color.significance1);

		switch (sig)
		{
		case "X":
			toRet = activity.getResources().getColor(R.color.significanceX);
			break;
		case "3":
			toRet = activity.getResources().getColor(R.color.significance3);
			break;
		case "2":
			toRet = activity.getResources().getColor(R.color.significance2);
			break;
		case "1":
			toRet = activity.getResources().getColor(R.color.significance1);
			break;
		case "N":
			toRet = activity.getResources().getColor(R.color.significance_none);
			break;
		}

		return toRet;
	}

	private SpannableString makeClassGray(String drugName, String className)
	{
		SpannableString result = new SpannableString(drugName + className);
		// Only the class suffix is grayed. For example, "Abc" plus " (Xyz)" spans 3 to 9, and the
		// exclusive flags keep text inserted at either edge from taking the color.
		result.setSpan(new ForegroundColorSpan(Color.GRAY), drugName.length(), className.length()+drugName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return result;
	}

	@Override
	public long getItemId(int arg0)
	{
		// The row position doubles as its id.
		return arg0;
	}
	
	public void setDrugItems(ArrayList<DrugInteractionItem> drugItems)
	{
	}
}
