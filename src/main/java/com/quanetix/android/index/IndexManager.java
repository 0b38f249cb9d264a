/*
 * Loads the tabs of a category set, as paired IndexNode and Index vectors, and serves them by
 * position. It can chain a second manager that holds a merged set. read resets all state, then
 * follows an MIR resource whose blob text names another set and loads that set recursively into
 * merge. It then fills its own tabs from the SQLite database when the category has a SQLite
 * record, otherwise from Palm data. Positions past numberOfNodes are forwarded to merge with
 * numberOfNodes subtracted, so callers see one continuous tab list.
 */
package com.quanetix.android.index;

import android.content.Context;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.SQLiteRec;

import java.util.Vector;

public class IndexManager {
	
	private Vector<IndexNode> indexNodes = new Vector<IndexNode>();
	private IndexManager merge = null;
	private int numberOfNodes = 0;
	private Vector<Index> indexes = new Vector<Index>();
	
	public IndexManager() {
	}

	public boolean read(Context context, String cwset, boolean isint, String islist) {
		indexes.clear();
		indexNodes.clear();
		merge = null;
		
		ResourceDB rdb = ResourceDB.getResourceDB(context);
		ResourceRec mrec = rdb.getResourceByExtra(context, cwset, "MIR");
		if(mrec != null ) {
			String cw = mrec.getBlobAsString().trim();
			merge = new IndexManager();
			// If the merged set fails to load, it is dropped and this read carries on without it.
			if(!merge.read(context, cw, isint, islist)) {
				merge = null;
			}
		}
		
		CategoriesDB catdb = CategoriesDB.getCategoriesDB(context);
		int code = catdb.getCatCode(cwset);
		SQLiteRec rec = catdb.getSQLiteRec(code);
		if( rec != null )
		{
			String dbName  = rec.getDBName();
			String dbfile = UBActivity.getDataDir(context) + dbName;
			// isint chooses interaction tabs over ordinary tabs in the SQLite path only.
			if( isint ) {
		 		numberOfNodes = SQLiteIndex.getInteractionTabs(dbfile, code, indexNodes, indexes);
			}
			else {
				numberOfNodes = SQLiteIndex.getTabs(dbfile, code, indexNodes, indexes);
			}
		}	
		else {
			numberOfNodes = PalmIndex.getTabs(context, cwset, code, indexNodes, indexes);
			// Only the Palm path reports failure, and only on zero tabs. The SQLite path returns
			// true whatever count it gets.
			if( numberOfNodes == 0 ) return false;
		}
		
    	return true;
	}
	
	/** Get Index of a particular category so that you can do searching. */
	public static Index getSearchableIndex(Context context, String cwset, int basecode, 
							int palmmode, String listid) {
		Index theIndex = null;
		
		ResourceDB rdb = ResourceDB.getResourceDB(context);
		// An INT resource marks an interaction set. It matters only when there is no SQLite
		// record, where it makes the result null.
		boolean isint = rdb.getResourceByExtra(context, cwset, "INT") != null;
		
		String datadir = UBActivity.getDataDir(context);
		CategoriesDB catdb = CategoriesDB.getCategoriesDB(context);
		SQLiteRec rec = catdb.getSQLiteRec(basecode);
		if(rec != null) {
			String dbName  = rec.getDBName();
			String cw_dbfile = datadir + dbName;		
			theIndex = new SQLiteIndex(cw_dbfile, basecode);
		}
		else {
			// Returns null when the set has no SQLite record and either is an interaction set or
			// gives a PalmIndex that is not OK.
			if(!isint) {
				PalmIndex palmIndex = new PalmIndex(context, cwset, basecode, palmmode);
				if(palmIndex.isOK()) {
					theIndex = palmIndex;
				}
			}
		}
		
		return theIndex;
	}
	
	public Index getIndex(int position)
	{
		
		if( position >= 0 && position < numberOfNodes ) {
			return indexes.elementAt(position);
		}
		
		// With 3 own tabs and 2 merged, positions 0-2 are local, 3 and 4 map to merge positions 0
		// and 1, and 5 gives null.
		if((merge != null) && position >= numberOfNodes && position <
		   (numberOfNodes + merge.getNumberOfTabs()) ) {
			return merge.getIndex(position-numberOfNodes);
		}
		
		return null;
	}
	
	public int getNumberOfTabs()
	{
		if(merge == null) return numberOfNodes;
		return numberOfNodes + merge.getNumberOfTabs();
	}
	
	public IndexNode getIndexNode(int position)
	{
		if( position >= 0 && position < numberOfNodes )
		{
			return indexNodes.elementAt(position);
		}
		
		if((merge != null) && position >= numberOfNodes && position <
		   (numberOfNodes + merge.getNumberOfTabs()) ) {
			return merge.getIndexNode(position-numberOfNodes);
		}

		// Out-of-range positions get an empty placeholder node instead of null.
		return new IndexNode("", null);		
	}
	
	/**
	 * Counts only this manager's own indexes, unlike getNumberOfTabs, which adds the merged ones.
	 */
	public int getSize() { return indexes.size(); }
}
