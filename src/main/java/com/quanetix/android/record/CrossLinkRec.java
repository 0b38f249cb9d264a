package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PalmHelper;

import java.util.ArrayList;

/*****
 * 
 * This is an in-memory representation of a "LNK" resource.  The resource's extra string holds the two linked
 * category names, separated by '^'.  Bytes 2 to 5 of the blob hold the entry count, and the entries follow,
 * sorted by record id.  They have a fixed length of 9 bytes:
 * 
 * 4 bytes - record id.
 * 1 byte - number of linked ids.  If it is 1, the single linked id is stored directly in the next 4 bytes.
 * Otherwise:
 * 1 byte - not used here.
 * 1 byte - if zero, the ids are stored in the current resource.  Otherwise, this value is an offset from the
 * current resource's id to the resource that contains these ids.
 * 2 bytes - the offset in bytes where the ids can be found, in list form, as 4-byte chunks.
 */
public class CrossLinkRec 
{
	private int numberOfLinks;
	private ResourceRec rec;
	
	public CrossLinkRec (ResourceRec r)
	{
		rec = r;
	}
	
	/**
	 * @hide
	 * parameters
	 * @param c - context
	 * @param rid - record id
	 * @param rdb - ResourceDB source of linked resources
	 * @param ids - destination of ids found.
	 * @param otherCatName - category of the record
	 * @param justOne - stop as soon as one linked record is found
	 * 
	 */
	public boolean getLinks(Context c, int rid, ResourceDB rdb, ArrayList<CrossLinkFinder.LinkGroup> ids, String otherCatName, boolean justOne) throws ArrayIndexOutOfBoundsException
	{	
		int low;
		int high;
		int mid;
		int elementSize = 9;
		
		String extras = rec.getExtra();
		// This is only a substring check. The exact match against either name is done after
		// splitting.
		if(extras.indexOf(otherCatName) == -1)
			return false;
				
		StringBuilder sb1 = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		
		getLNKCatNames(extras, sb1, sb2);
		
		// The group is named after the other category of the pair. It gets an empty name when
		// otherCatName matched only as a substring.
		if(otherCatName.equals(sb1.toString()))
			otherCatName = sb2.toString();
		else if(otherCatName.equals(sb2.toString()))
			otherCatName = sb1.toString();
		else
			otherCatName = "";

		CrossLinkFinder.LinkGroup group = new CrossLinkFinder.LinkGroup(otherCatName);
		// The group is added before the search, so it stays in ids even when no entry matches.
		ids.add(group);
				
		byte[] blob = rec.getBlob();
		low = 0;

		// get count and set high.
		int cnt = PalmHelper.getInt(blob[2], blob[3], blob[4], blob[5]);
		numberOfLinks = cnt;
		high = cnt;
				
		byte linkCount;
		int linkDataIndex;
		int dataIndex;
		int id;

		// The binary search relies on entries being sorted by record id.
		while(low <= high)
		{
			mid = (low + high) / 2;
			// Entries start at byte 6. For example, mid = 3 gives 6 + 3 * 9 = 33.
			dataIndex = 6 + (mid * elementSize);
			id = 0;
			linkCount=0;
			linkDataIndex=dataIndex;

			// An entry that would run past the blob reads as id 0 with no links.
			if (!(dataIndex + 4 >= blob.length))
			{
				id = PalmHelper.getInt(blob[dataIndex], blob[dataIndex + 1], blob[dataIndex + 2], blob[dataIndex + 3]);
				linkCount = blob[dataIndex + 4];
				linkDataIndex = dataIndex + 5;
			}
			
			if(id == rid)
			{
				if(linkCount == 1) // this is a single direct record link, not a binary offset lookup
				{
					int theId = PalmHelper.getInt(blob[linkDataIndex], blob[linkDataIndex + 1], blob[linkDataIndex + 2], blob[linkDataIndex + 3]);
					// The sparse array works as a set keyed and valued by id, so duplicate ids are
					// stored once. -1 is the not-found default.
					if(group.ids.get(theId, -1) == -1)
					{
						group.ids.put(theId, theId);
						// In justOne mode, success needs at least one collected id to exist as an
						// index record in the other category.
						if(justOne && CategoriesDB.getCategoriesDB(c).findIndexRecords(c, group.catName, group.ids).size() > 0)
							return true;
					}
				}
				else
				{
					// The byte at linkDataIndex is skipped. The source offset is signed, so it can
					// point to a lower resource id.
					byte source = blob[linkDataIndex + 1];
					// From here on, dataIndex is a byte offset to the id list, not to the entry.
					dataIndex = PalmHelper.getShort(blob[linkDataIndex + 2], blob[linkDataIndex + 3]);
					int num = linkCount;
					
					if(source == 0) // no offsets, just direct linkage
					{
						for(int i = 0; i < num; i++)
						{
							int theId = PalmHelper.getInt(blob[dataIndex], blob[dataIndex + 1], blob[dataIndex + 2], blob[dataIndex + 3]);
							if(group.ids.get(theId, -1) == -1)
								group.ids.put(theId, theId);
							
							dataIndex += 4;
						}
						
						if(justOne && CategoriesDB.getCategoriesDB(c).findIndexRecords(c, group.catName, group.ids).size() > 0)
							return true;
					}
					else
					{
						// For example, resource id 1000 with source 2 reads its ids from resource
						// 1002.
						int idx = rec.getIDasInt() + source;
						ResourceRec linkRec = rdb.getResourceByID(c, idx);
						// A missing target resource yields no ids for this entry.
						if(linkRec != null)
						{
							byte[] linkBlob = linkRec.getBlob();
							
							for(int i = 0; i < num; i++)
							{
								int theId = PalmHelper.getInt(linkBlob[dataIndex], linkBlob[dataIndex + 1], linkBlob[dataIndex + 2], linkBlob[dataIndex + 3]);
								if(group.ids.get(theId, -1) == -1)
									group.ids.put(theId, theId);
                
								dataIndex += 4;
							}
              
							if(justOne && CategoriesDB.getCategoriesDB(c).findIndexRecords(c, group.catName, group.ids).size() > 0)
								return true;
						}
					}
				}
				
				// Only the first matching entry is used.
				break;
			}
			else if(rid < id)
				high = mid - 1;
			else if(rid > id)
				low = mid + 1;
		}
		
		return false;
	}
	
	
	/**
	 * Splits "A^B" at the first '^' and appends A to cat1 and B to cat2. With no '^', both
	 * builders stay unchanged. A null builder is skipped.
	 */
	public static void getLNKCatNames(String catNames, StringBuilder cat1, StringBuilder cat2)
	{
		int i = catNames.indexOf('^');
		if(i != -1)
		{
			String part1 = catNames.substring(0, i);
			String part2 = catNames.substring(i + 1);
			
			if(cat1 != null)
				cat1.append(part1);
			if(cat2 != null)
				cat2.append(part2);
		}
	}
}
