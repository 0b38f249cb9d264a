package com.quanetix.android.record;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.medline.SearchData;
import com.quanetix.android.savables.FavoritesFilterListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * History view of saved search records: list holds one record per search key, completeList holds
 * every search record, duplicates included.
 */
public class MedlHistoryDB extends RecordDB {
	private static final String TABLE_NAME = "HISTORY_TABLE";
	private static final String DBNAME = "history.db";
	
	private ArrayList<FavMedRecord> list;
	private ArrayList<FavMedRecord> completeList;
	private HashSet<String> listWordsAndSearchTypes = new HashSet<String>();
	
	public MedlHistoryDB(Context context) {
		super(context, false);
		refresh();
	}
	
	@Override
	public void rotateHistory() {
		// remove everything based on the top 20 time selection
		SQLiteDatabase db = openOrCreateDB();
		// Rows whose time matches any of the 20 newest times are kept, so rows sharing a timestamp
		// can leave more than 20 behind.
		String selectStmt = "SELECT time FROM " + getTableName() + " ORDER BY time DESC limit 20";
		db.delete(getTableName(),"time NOT IN (" + selectStmt + ")", null);	
		db.close();
		
		// Rebuilds the in-memory lists so they match the trimmed table.
		refresh();
	}
	
	@Override
	public String getDBName() {
		return DBNAME;
	}
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	
	@Override
	public void removeRecord(FavMedRecord rec){
		super.removeRecord(rec);
		refresh();
	}
	
	//this removes EVERYTHING from the table, not necessarily everything in the drawer
	@Override
	public void removeAll() {
		super.removeAll();
		refresh();
	}

	public void removeAllSavablesInCompleteList() {
		if(completeList!=null){
			ArrayList<Savable> savables = new ArrayList<Savable>();
			for(FavMedRecord favSav : completeList){
				savables.add(favSav.getMedlineSavable());
			}
			removeTheseSavables(savables);
			
			//since all the savables here were removed, then clear the list
			//as there will now be nothing in it.
			list.clear();
			listWordsAndSearchTypes.clear();
			completeList.clear();
		}
	}
	
	public void refresh() {
		list = new ArrayList<FavMedRecord>();
		completeList = new ArrayList<FavMedRecord>();
		listWordsAndSearchTypes.clear();

		List<FavMedRecord> favRecs = getAllFavMedRecords(context, FavoritesFilterListAdapter.FilterType.searches_only, null);

		// Sorting comes before de-duplication, so for each key the record kept in list is
		// whichever sorts first by compareDateTo.
		Collections.sort(favRecs, new Comparator<FavMedRecord>() {
			@Override
			public int compare(FavMedRecord lhs, FavMedRecord rhs) {
				return lhs.compareDateTo(rhs);
			}
		});
		
		for(int i=0; i<favRecs.size(); i++) {
			//completeList is used mainly for removing ALL items from the history and
			//only really needs the item in the list that don't have a matching "word+searchType" key.
			FavMedRecord favRec = favRecs.get(i);
			
			if(favRec.getSavableType() == SavableContract.SavableType.search){
				SearchData searchSaved = (SearchData) favRec.medSave;
				
				//get a unique key string for the history list, this may help to prevent duplicates
				String medlSearchKey = null;
				if(searchSaved!=null){
					medlSearchKey = searchSaved.getParamValue();
					if(medlSearchKey!=null) {
						// Example: a param value of " asthma " gives "asthma[]" followed by the
						// type code name, so searches differing only in outer spaces share a key.
						medlSearchKey = medlSearchKey.trim() + "[]" + searchSaved.getSavableTypeCode().name();
					}
				}
				
				//if we got a search key and it is not in the list yet, then add it to the list.
				if(medlSearchKey!=null && !listWordsAndSearchTypes.contains(medlSearchKey)) {
					list.add(favRec);
					listWordsAndSearchTypes.add(medlSearchKey);
				}
				
				// Every search record goes here, including duplicates and records with no key, so
				// removeAllSavablesInCompleteList deletes all of them.
				completeList.add(favRec);
			}
		}
	}
	
	@Override
	public int size() {
		// Counts the de-duplicated list, not the rows in the table.
		return list.size();
	}
	
	public ArrayList<FavMedRecord> getList() {
		return list;
	}


}
