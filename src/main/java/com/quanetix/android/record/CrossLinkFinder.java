/*
 * Loads every "LNK" resource once and answers which records are cross-linked to a given record
 * number in a given category. On the first `getCrossLinkFinder` call the singleton reads all LNK
 * resources into memory, and later calls reuse that list. `getLinks` wraps each resource in a
 * `CrossLinkRec`, which adds a `LinkGroup` of linked ids for the other category. With `justOne`
 * set, it stops at the first resource that reports a findable link. Otherwise it resolves every
 * group through `CategoriesDB` into `IndexRecord`s, sorts them by title and reports whether any
 * were found.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CrossLinkFinder 
{
	/**
	 * Filled only in the constructor and never reloaded, so this list stays fixed for the life of
	 * the singleton.
	 */
	private ArrayList<ResourceRec> linkrecs;
	private static CrossLinkFinder instance;
	
	private CrossLinkFinder (Context c)
	{
		linkrecs = new ArrayList<ResourceRec>();
		
		ResourceDB rdb = ResourceDB.getResourceDB(c);
		rdb.getResourcesByType(c, "LNK", linkrecs, true);
	}
	
	/**
	 * Only the context of the first call is used to load resources; contexts passed later are
	 * ignored.
	 */
	public static CrossLinkFinder getCrossLinkFinder(Context c)
	{
		if(instance == null)
			instance = new CrossLinkFinder(c);
		
		return instance;
	}
	
	public boolean getLinks(int recNum, ArrayList<IndexRecord> dest, boolean justOne, Context c, String catName)
	{
		int num = linkrecs.size();
		if(num == 0)
			return false;
		
		ResourceDB rdb = ResourceDB.getResourceDB(c);
		CrossLinkRec linkrec;
		
		// Each resource whose extra string names `catName` appends its own group, so the same
		// category can appear in several groups.
		ArrayList<CrossLinkFinder.LinkGroup> ids = new ArrayList<CrossLinkFinder.LinkGroup>(); 
		
		for(int i = 0; i < num; i++)
		{
			ResourceRec r = linkrecs.get(i);
			boolean result = false;
			linkrec = new CrossLinkRec(r);
			// A malformed blob throws while being indexed; it is logged and skipped so the
			// remaining LNK resources are still searched.
			try 
			{
				result = linkrec.getLinks(c, recNum, rdb, ids, catName, justOne);
			} 
			catch (ArrayIndexOutOfBoundsException e) 
			{
				Log.e("crosslinks", "Possibly corrupt LNK resource, id=" + r.getRID() + ", extra=" + r.getExtra());
			}
			if(result)
			{
				if(justOne)
					return true;
			}
		}
		
		// Reaching here in `justOne` mode means no resource found a link that `CategoriesDB` could
		// resolve, and `dest` is left untouched.
		if(justOne)
			return false;
		
		for(CrossLinkFinder.LinkGroup group : ids)
		{
			dest.addAll(CategoriesDB.getCategoriesDB(c).findIndexRecords(c, group.catName, group.ids));
		}
		
		// Sorts all of `dest`, including entries the caller put there before, case-insensitively
		// by title; a pair with a null title compares as equal.
		Collections.sort(dest, new Comparator<IndexRecord>()
		{

			@Override
			public int compare(IndexRecord lhs, IndexRecord rhs) 
			{
				String left = lhs.getTitle(c);
				String right = rhs.getTitle(c);
				
				if(left != null && right != null)
					return left.compareToIgnoreCase(right);
				
				return 0;
			}
		});
		
		
		return dest.size() > 0;
	}
	
	/***
	 * Holder for a category name and the record ids linked in it.
	 * @hide
	 */
	static public class LinkGroup
	{
		public String catName;
		/**
		 * Keys map to themselves, so the array acts as a set that drops duplicate ids.
		 */
		public SparseIntArray ids;
		
		public LinkGroup (String cat)
		{
			catName = cat;
			ids = new SparseIntArray();
		}
	}
	
}
