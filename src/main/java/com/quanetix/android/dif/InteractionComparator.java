package com.quanetix.android.dif;

import java.util.Comparator;

/**
 * Orders interaction items. Only ALPHA does anything, and it delegates to the items' own
 * compareTo.
 */
public class InteractionComparator implements Comparator<DrugInteractionItem>
{

	public enum SORT
	{
		ALPHA, DATE
	};

	SORT sortOrder = SORT.ALPHA;

	/**
	 * Constructs a comparator which sorts DrugInteractionItems by the given order, either ALPHA or DATE.
	 * 
	 * @param baseOn
	 */
	public InteractionComparator(SORT baseOn)
	{
		sortOrder = baseOn;
	}

	@Override
	public int compare(DrugInteractionItem arg0, DrugInteractionItem arg1)
	{
		int result = 0;

		if (sortOrder == SORT.ALPHA)
		{
			result = arg0.compareTo(arg1);
		}

		// Any other order returns 0, and since Collections.sort is stable, the input order is
		// kept.
		return result;
	}

}
