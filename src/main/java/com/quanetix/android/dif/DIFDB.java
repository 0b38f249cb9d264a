/*
 * Queries an SQLite drug database to list and search drugs, resolve generic and class names, and
 * find interactions, same-generic duplicates and shared effects among the drugs the user has
 * selected. Each query method opens the database file through openOrCreateDB and runs
 * parameterized SQL built from the Tables and Columns constant names. It closes cursor and
 * connection in finally and returns whatever was gathered before a failure: an empty list, empty
 * string, zero or false when nothing was. getInteractions fans each matching row out to the
 * selected drugs, then checkDuplicateAndAdd, getImportanceValue and isCodeClass thin the list by
 * generic pair before removeDuplicates runs. getBannerData and getEffectsDupesData run these
 * queries together with DIFSelectedDB on a new thread and post counts to a Handler; getBannerData
 * also refreshes the shared noInteractions list first.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The Context passed to the constructor is what openOrCreateDB uses to reach the file; with the
 * no-argument constructor it stays null, so openOrCreateDB ends in its catch and every query
 * returns its empty default.
 */
public class DIFDB {
	
	/** The Constant TAG. */
	private final static String TAG = "DIFDB";
	
	/** CONSTANTS: The default values for the referenced database. */
	private static final String DBNAME = "602.db";
	
	/** Table mapping used to reference table & column names from Sqlite db. */
	public enum Tables {intr, id, iad, iae, se};

	/**
	 * As with Tables, name() is used verbatim as the SQL column name, so constants must match the
	 * schema spelling exactly.
	 */
	public enum Columns {drugid1, drugid2, code, severity, name, drugid, generic, effectid, singleeffect, effect, text}

	/** The instance. */
	private static DIFDB instance = null;
	
	/** The selected db. */
	private DIFSelectedDB selectedDB = new DIFSelectedDB();
	
	/** The context. */
	private Context context;
	
	/**
	 * The class flag column is kept as a plain string because class is a Java keyword and cannot
	 * be a Columns constant.
	 */
	private final String columnClass = "class";
	
	/**
	 * Written by the getBannerData thread, which first clears it and later replaces it with a new
	 * sorted list, so a reader during that run may see it empty.
	 */
	public static ArrayList<DrugInteractionItem> noInteractions = new ArrayList<DrugInteractionItem>();
	
	public DIFDB() {};
	
	public DIFDB(Context c) {
		this.context = c;
	};
	
	/**
	 * Gets the single instance of DIFDB.
	 *
	 * @param c the c
	 * @return single instance of DIFDB
	 */
	public static DIFDB getInstance(Context c) {
		// The check and assignment are not atomic, but both background helpers call this, so the
		// first call should come from a single thread.
		if (DIFDB.instance == null) {
			DIFDB.instance = new DIFDB(c);
		}
		return DIFDB.instance;
	}
	
	/**
	 * Gets the dB name.
	 *
	 * @return the dB name
	 */
	public String getDBName() {
		return DBNAME;
	}
	
	/**
	 * Open or create db.
	 *
	 * @return the sqlite database, or null if it could not be opened
	 */
	private SQLiteDatabase openOrCreateDB() {
		SQLiteDatabase db = null;
		try {
			// The directory string and the file name are concatenated with no separator added
			// here.
			String DBPATH = UBActivity.getDataDir(this.context) + DIFDB.DBNAME;
			// openOrCreateDatabase creates an empty file when none exists, so a missing database
			// shows up later as a SQLiteException in the query methods rather than here. Any
			// exception is swallowed and null is returned, and every caller checks for null before
			// querying.
			db = context.openOrCreateDatabase(DBPATH, Context.MODE_NO_LOCALIZED_COLLATORS, null);
		} catch (Exception ex) {
			
		}
		return db;
	}
	
	/**
	 * Delete data base.
	 */
	public void deleteDataBase() {
		try {
			// Builds the same path as openOrCreateDB so the same file is removed; failures are
			// only logged.
			String DBPATH = UBActivity.getDataDir(this.context) + DIFDB.DBNAME;
			context.deleteDatabase(DBPATH);
		} catch (Exception ex) {
			Log.i(DIFDB.TAG, ex.getMessage());
		}
	}
	
	/**
	 * Size.
	 *
	 * @return the int
	 */
	public int size() {
		int size = 0;
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDB();
			if (db == null) { return size; }
			// Counts every row of the id table whatever its class or generic flags, so one name
			// stored under several ids counts several times.
			String qry = "SELECT COUNT(*) AS size FROM " + Tables.id.name();
			c = db.rawQuery(qry, new String[]{});
			if (c.moveToFirst()) {
				size = c.getInt(c.getColumnIndexOrThrow("size"));
			}
		} catch (SQLiteException ex) {
			Log.i(DIFDB.TAG, ex.getMessage());
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return size;
	}
	
	/**
	 * Gets the all drugs.
	 *
	 * @param context the context
	 * @return the all drugs
	 */
	public ArrayList<Drug> getAllDrugs(Context context) {
		SQLiteDatabase db = openOrCreateDB();
		ArrayList<Drug> list = new ArrayList<Drug>();
		if (db == null) { return list; }
		Cursor c = null;
		try {
			// Only rows with class=0 are read. GROUP BY name keeps one row per name, and SQLite
			// takes drugid from an arbitrary row of each group; the order is case-insensitive by
			// name.
			c = db.query(Tables.id.name(), new String[]{"*"}, "class=0", null, Columns.name.name(), null, Columns.name.name() + " COLLATE NOCASE");
			while (c.moveToNext()) {
				Drug item = getDBCursorEntry(context, c);
				if (item != null) {
					list.add(item);
				}
			}
		} catch (SQLException ex) {
			Log.e(DIFDB.TAG, "Exception on query - " + ex.toString());
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		db.close();
		return list;
	}
	
	/**
	 * Builds a drug from the current cursor row.
	 *
	 * @param context the context
	 * @param c the c
	 * @return the drug
	 */
	private static Drug getDBCursorEntry(Context context, Cursor c) {
		// getColumnIndex returns -1 for a missing column, so the cursor must select both name and
		// drugid (the callers use SELECT *).
		String name = c.getString(c.getColumnIndex(Columns.name.name()));
		int drugID = c.getInt(c.getColumnIndex(Columns.drugid.name()));
		return new Drug(drugID, name, "");
	}
	
	/**
	 * Search drugs.
	 *
	 * @param name the name
	 * @return the array list
	 */
	public ArrayList<Drug> searchDrugs(String name) {
		// Runs three passes whose results are appended in order: exact name, then names starting
		// with the text, then names containing it. likeList remembers names already added so later
		// passes skip them. Example for "ab": a row named "ab" comes first, then "abc" from the
		// prefix pass, then "cab" from the substring pass, while "abc" matching again in the third
		// pass is skipped.
		ArrayList<Drug> list = new ArrayList<Drug>();
		ArrayList<String> likeList = new ArrayList<String>();
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDB();
			if (db == null) { return list; }
			String qry = "SELECT * FROM " + Tables.id.name() + " WHERE " + Columns.name.name() + " = ? AND class = 0 GROUP BY " + Columns.name.name() + " ORDER BY " + Columns.name.name() + " COLLATE NOCASE ASC";
			// The = comparison is case-sensitive in SQLite, and String.valueOf turns a null name
			// into the text "null".
			c = db.rawQuery(qry, new String[]{String.valueOf(name)});
			while (c.moveToNext()) {
				int drugId = c.getInt(c.getColumnIndex(Columns.drugid.name()));
				String drugName = c.getString(c.getColumnIndex(Columns.name.name()));
				list.add(new Drug(drugId, drugName, ""));
				likeList.add(c.getString(c.getColumnIndex(Columns.name.name())));
			}
			
			qry = "SELECT * FROM " + Tables.id.name() + " WHERE " + Columns.name.name() + " LIKE ? AND class = 0 GROUP BY " + Columns.name.name() + " ORDER BY " + Columns.name.name() + " COLLATE NOCASE ASC";
			// LIKE is case-insensitive for ASCII letters, and any % or _ inside name also acts as
			// a wildcard.
			c = db.rawQuery(qry, new String[]{name + "%"});
			while (c.moveToNext()) {
				if (!likeList.contains(c.getString(c.getColumnIndex(Columns.name.name())))) {
					int drugId = c.getInt(c.getColumnIndex(Columns.drugid.name()));
					String drugName = c.getString(c.getColumnIndex(Columns.name.name()));
					list.add(new Drug(drugId, drugName, ""));
				}
				likeList.add(c.getString(c.getColumnIndex(Columns.name.name())));
			}
			
			qry = "SELECT * FROM " + Tables.id.name() + " WHERE " + Columns.name.name() + " LIKE ? AND class = 0 GROUP BY " + Columns.name.name() + " ORDER BY " + Columns.name.name() + " COLLATE NOCASE ASC";
			// Substring pass: the leading % lets the text match anywhere in the name.
			c = db.rawQuery(qry, new String[]{"%" + name + "%"});
			while (c.moveToNext()) {
				if (!likeList.contains(c.getString(c.getColumnIndexOrThrow(Columns.name.name())))) {
					int drugId = c.getInt(c.getColumnIndexOrThrow(Columns.drugid.name()));
					String drugName = c.getString(c.getColumnIndex(Columns.name.name()));
					list.add(new Drug(drugId, drugName, ""));
				}
				likeList.add(c.getString(c.getColumnIndexOrThrow(Columns.name.name())));
			}
		} catch (SQLiteException ex) {
			Log.i(DIFDB.TAG, ex.getMessage());
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return list;
	}
	
	/**
	 * Clear search.
	 *
	 * @return the array list
	 */
	public ArrayList<Drug> clearSearch() {
		ArrayList<Drug> list = new ArrayList<Drug>();
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDB();
			if (db == null) { return list; }
			// Unlike getAllDrugs and searchDrugs, there is no class=0 filter, so class rows are
			// listed alongside drug rows.
			String qry = "SELECT * FROM " + Tables.id.name() + " GROUP BY " + Columns.name.name() + " ORDER BY " + Columns.name.name() + " COLLATE NOCASE ASC";
			c = db.rawQuery(qry, new String[]{});
			while (c.moveToNext()) {
				int drugId = c.getInt(c.getColumnIndexOrThrow(Columns.drugid.name()));
				String drugName = c.getString(c.getColumnIndex(Columns.name.name()));
				list.add(new Drug(drugId, drugName, ""));
			}
		} catch (SQLiteException ex) {
			Log.i(DIFDB.TAG, ex.getMessage());
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return list;
	}
	
	/**
	 * Gets the interactions.
	 *
	 * @param idList the id list
	 * 
	 * @return the interactions
	 */
	public ArrayList<DrugInteractionItem> getInteractions(ArrayList<String> idList, HashMap<String, Drug> selectedDrugs) {
		// Finds interaction rows whose two ids are both in idList, expands each row to every pair
		// of selected drugs containing those ids, and reduces duplicates by generic pair. class
		// names are read through db_conn while it stays open; isCodeClass opens its own
		// connections meanwhile.
		ArrayList<String> codeList = new ArrayList<String>();
		String[] ids = idList.toArray(new String [idList.size()]);
		ArrayList<DrugInteractionItem> results = new ArrayList<DrugInteractionItem>();
		StringBuilder cola = new StringBuilder();
		StringBuilder colb = new StringBuilder();
		DIFSelectedDB db = DIFSelectedDB.getInstance(context);
		// One "= ?" placeholder per id on each side. Example: ids [10, 20] give "drugid1 = ? OR
		// drugid1 = ?" and the same for drugid2. An empty idList leaves "()" in the WHERE clause,
		// the query throws a SQLiteException, and an empty list comes back.
		for (int i=0; i< ids.length; i++) {
			cola.append(Columns.drugid1.name() + " = ?");
			colb.append(Columns.drugid2.name() + " = ?");
			if (i != ids.length-1) {
				cola.append(" OR ");
				colb.append(" OR ");
			}
		}
		// params holds the ids twice: the first copy binds the drugid1 placeholders and the second
		// the drugid2 placeholders, matching their order in the query.
		for (int i=0; i<ids.length; i++) {
			
			codeList.add(ids[i]);
		}
		for (int i=ids.length; i<ids.length*2; i++) {
			
			codeList.add(ids[i-ids.length]);
		}
		
		String[] params = codeList.toArray(new String[codeList.size()]);
		Cursor c = null;
		SQLiteDatabase db_conn = null;
		try {
			db_conn = openOrCreateDB();
			if (db_conn == null) { return results; }
			// AND requires both drugs of a row to be among the selected ids, unlike the OR used by
			// getInteractionsForSingleDrug.
			String qry = "SELECT * FROM " + Tables.intr.name() + " WHERE (" + cola.toString() + ") AND (" + colb.toString() + ")";
			c = db_conn.rawQuery(qry, params);
			while (c.moveToNext()) {
				int a = c.getInt(c.getColumnIndex(Columns.drugid1.name()));
				int b = c.getInt(c.getColumnIndex(Columns.drugid2.name()));
				int code = c.getInt(c.getColumnIndex(Columns.code.name()));
				String severity = c.getString(c.getColumnIndex(Columns.severity.name()));
				Integer intA = new Integer(a);
				Integer intB = new Integer(b);
				// A selected Drug can hold several ids, so one row fans out to the cross product.
				// Example: two selected drugs containing id 10 and one containing id 20 give two
				// items for a 10–20 row.
				ArrayList<Drug> itemsA = getDrugItemsContain(selectedDrugs, intA);
				ArrayList<Drug> itemsB = getDrugItemsContain(selectedDrugs, intB);
				for (int i=0; i<itemsA.size(); i++) {
					for (int j=0; j<itemsB.size(); j++) {
						String drugANameO =itemsA.get(i).getName();
						String drugBNameO = itemsB.get(j).getName();
						DrugInteractionItem item = new DrugInteractionItem(a, b, drugANameO, drugBNameO, code, severity);
						// It is the list returned by setGenerics, not item itself, whose entries
						// are passed to checkDuplicateAndAdd; entries whose sameGeneric() is true
						// are left out.
						ArrayList<DrugInteractionItem> mergedResults = db.setGenerics(item);
						item.setDrugAClass(getClassNameByDrugId(item.getDrugA(), db_conn));
						item.setDrugBClass(getClassNameByDrugId(item.getDrugB(), db_conn));
						for (int k=0; k<mergedResults.size(); k++) {
							DrugInteractionItem fItem = mergedResults.get(k);
							if (!fItem.sameGeneric()) {
								// if the values are identical between lists, remove the one in which one has multiple classes and its paired drug only has one
								checkDuplicateAndAdd(results, fItem);
							}
						}
						if (item.getDrugbGeneric().compareTo(item.getDrugaGeneric()) < 0) {
							item.flipDrugs();
						}
					}
				}
			}
		} catch (SQLiteException ex) {
			Log.e(DIFDB.TAG, "getInteractions()-> " + ex.getMessage());
		} finally {
			if (c != null)
				c.close();
			if (db_conn != null)
				db_conn.close();
		}
		
		// Keeps the first of any items equal by DrugInteractionItem.equals, preserving their
		// order.
		return removeDuplicates(results);
	}
	
	/**
	 * Gets the interactions for single drug.
	 *
	 * @param idList the id list
	 * @return the interactions for single drug
	 */
	public ArrayList<DrugInteractionItem> getInteractionsForSingleDrug(ArrayList<String> idList, String search) {
		// Lists every interaction row involving any of the ids, whether or not the other drug is
		// selected, with search as drug A's display name. classes caches class names per id for
		// this call, so each id is looked up at most once.
		ArrayList<String> codeList = new ArrayList<String>();
		String[] ids = idList.toArray(new String [idList.size()]);
		ArrayList<DrugInteractionItem> results = new ArrayList<DrugInteractionItem>();
		StringBuilder cola = new StringBuilder();
		StringBuilder colb = new StringBuilder();
		HashMap<Integer, String> generics = getGenericDrugs(idList, search);
		HashMap<Integer, String> classes = new HashMap<Integer, String>();
		for (int i=0; i<ids.length; i++) {
			cola.append(Columns.drugid1.name() + " = ?");
			colb.append(Columns.drugid2.name() + " = ?");
			if (i != ids.length-1) {
				cola.append(" OR ");
				colb.append(" OR ");
			}
		}
		for (int i=0; i<ids.length; i++) {
			
			codeList.add(ids[i]);
		}
		for (int i=ids.length; i<ids.length*2; i++) {
			
			codeList.add(ids[i-ids.length]);
		}
		
		String[] params = codeList.toArray(new String[codeList.size()]);
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDB();
			if (db == null) { return results; }
			// OR matches rows where either side is one of the ids, so partners outside the
			// selection are included.
			String qry = "SELECT * FROM " + Tables.intr.name() + " WHERE (" + cola.toString() + ") OR (" + colb.toString() + ")";
			c = db.rawQuery(qry, params);
			while (c.moveToNext()) {
				int a = c.getInt(c.getColumnIndex(Columns.drugid1.name()));
				int b = c.getInt(c.getColumnIndex(Columns.drugid2.name()));
				int code = c.getInt(c.getColumnIndex(Columns.code.name()));
				String sev = c.getString(c.getColumnIndex(Columns.severity.name()));
				
				// the drug from the id list becomes drug A
				if (idList.contains("" + a)) {
					DrugInteractionItem item = new DrugInteractionItem(a, b, search, "", code, sev);
					// Null when getGenericDrugs found no generic row for this id.
					item.setDrugaGeneric(generics.get(a));
					findAndSetDrugClassNames(classes, item, db);
					results.add(item);
				} else {
					DrugInteractionItem item = new DrugInteractionItem(b, a, search, "", code, sev);
					item.setDrugaGeneric(generics.get(b));
					findAndSetDrugClassNames(classes, item, db);
					results.add(item);
					
				}
				
			}
		} catch (SQLiteException ex) {
			Log.e(DIFDB.TAG, "getInteractionsForSingleDrug()-> " + ex.getMessage());
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		// Runs after the connection above is closed and opens its own, filling each item's drug B
		// generic or class name.
		setGenericsOrClassesB(results);
		return results;
	}
	
	/**
	 * Find and set drug class names.
	 *
	 * @param classes the classes
	 * @param item the item
	 */
	private void findAndSetDrugClassNames(HashMap<Integer, String> classes, DrugInteractionItem item, SQLiteDatabase db) {
		// Empty names are cached too, so an id with no class row is not queried again for the same
		// classes map.
		if (classes.containsKey(item.getDrugA())) {
			item.setDrugAClass(classes.get(item.getDrugA()));
		} else {
			String drugAClass = getClassNameByDrugId(item.getDrugA(), db);
			item.setDrugAClass(drugAClass);
			classes.put(item.getDrugA(), drugAClass);
		}
		if (classes.containsKey(item.getDrugB())) {
			item.setDrugBClass(classes.get(item.getDrugB()));
		} else {
			String drugBClass = getClassNameByDrugId(item.getDrugB(), db);
			item.setDrugBClass(drugBClass);
			classes.put(item.getDrugB(), drugBClass);
		}
	}
	
	/**
	 * Gets the generic name dupe.
	 *
	 * @param selectedDrug the selected drug
	 * @return the generic name dupe
	 */
	public String getGenericNameDupe(Drug selectedDrug) {
		// Looks for a row with the same drugid that is flagged generic; when several match, the
		// last row read wins, and none leaves "".
		String name = "";
		String [] params = new String[]{selectedDrug.getId() + ""};
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDB();
			if (db == null) { return name; }
			String qry = "SELECT * FROM " + Tables.id.name() + " WHERE " + Columns.drugid.name() + "=? AND " + Columns.generic.name() + "=1";
			c = db.rawQuery(qry, params);
			while (c.moveToNext()) {
				name = c.getString(c.getColumnIndex(Columns.name.name()));
			}
		} catch (SQLiteException ex) {
			Log.i(DIFDB.TAG, "DIFDB.getGenericNameDupe() - " + ex.getMessage());
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return name;
	}
	
	/**
	 * Gets the generic name.
	 *
	 * @param selectedDrug the selected drug
	 * @return the generic name
	 */
	public String getGenericName(Drug selectedDrug) {
		String name = "";
		// The name binds the first placeholder and the id the second, matching their order in the
		// query.
		String [] params = new String[]{selectedDrug.getName(), selectedDrug.getId() + ""};
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDB();
			if (db == null) { return name; }
			// Three self-joins: id finds rows with the selected name, i finds generic rows sharing
			// their drugid, and ids keeps only those generic names that also occur under the
			// selected id. A name is skipped when selectedDB.genericExists reports it, and the
			// last surviving row wins.
			String qry = "select ids." + Columns.name.name() + " from " + Tables.id.name() + " as id, " + Tables.id.name() + " as i, " + Tables.id.name() + " as ids where id." + Columns.name.name() + "=? and " +
			             "i." + Columns.generic.name() + "=1 and i." + Columns.drugid.name() + "=id." + Columns.drugid.name() + " and ids." + Columns.name.name() + "=i." + Columns.name.name() + " and ids." + Columns.drugid.name() + "=?";
			c = db.rawQuery(qry, params);
			while (c.moveToNext()) {
				String n = c.getString(c.getColumnIndex(Columns.name.name()));
				if (!this.selectedDB.genericExists(selectedDrug, n)) {
					name = c.getString(c.getColumnIndex(Columns.name.name()));
				}
			}
		} catch (SQLiteException ex) {
			Log.i(DIFDB.TAG, "DIFDB.getGenericName() - " + ex.getMessage());
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return name;
	}
	
	/**
	 * Gets the class name.
	 *
	 * @param selectedDrug the selected drug
	 * @return the class name
	 */
	public String getClassName(Drug selectedDrug) {
		String name = "";
		String [] params = new String[]{selectedDrug.getId() + ""};
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDB();
			if (db == null) { return name; }
			// Same lookup as getGenericNameDupe but on the class flag; the last matching row wins
			// and none gives "".
			String qry = "SELECT * FROM " + Tables.id.name() + " WHERE " + Columns.drugid.name() + "=? AND " + this.columnClass + "=1";
			c = db.rawQuery(qry, params);
			while (c.moveToNext()) {
				name = c.getString(c.getColumnIndex(Columns.name.name()));
			}
		} catch (SQLiteException ex) {
			Log.i(DIFDB.TAG, "DIFDB.getClassName() - " + ex.getMessage());
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return name;
	}
	
	/**
	 * Gets the class name by drug id.
	 *
	 * @param drugId the drug id
	 * @param db the db
	 * @return the class name by drug id
	 */
	private String getClassNameByDrugId(int drugId, SQLiteDatabase db) {
		// Uses the caller's open connection and leaves it open, because getInteractions and
		// findAndSetDrugClassNames call it repeatedly while they iterate their own cursors.
		String name = "";
		String [] params = new String[]{drugId + ""};
		Cursor c = null;
		if (db == null) { return name; }
		try {
			String qry = "SELECT " + Columns.name.name() + " FROM " + Tables.id.name() + " WHERE " + Columns.drugid.name() + "=? AND " + this.columnClass + "=1";
			c = db.rawQuery(qry, params);
			while (c.moveToNext()) {
				name = c.getString(c.getColumnIndex(Columns.name.name()));
			}
		} catch (SQLiteException ex) {
			Log.i(DIFDB.TAG, "DIFDB.getClassNameByDrugId() - " + ex.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
		return name;
	}
	
	/**
	 * Gets the additive effects.
	 *
	 * @param idList the id list
	 * @param singleDrug value passed to each item's single effect flag
	 * @return the additive effects
	 */
	public ArrayList<EffectItem> getAdditiveEffects(ArrayList<String> idList, boolean singleDrug) {
		// Joins iad rows for the given ids to generic-flagged id rows (for the drug name) and to
		// iae rows (for effect text), grouping drugs by effectid into one EffectItem each. An
		// empty idList leaves "AND ()" in the SQL, which throws and gives an empty list.
		ArrayList<EffectItem> results = new ArrayList<EffectItem>();
		HashMap<Integer, EffectItem> map = new HashMap<Integer, EffectItem>();
		StringBuilder cola = new StringBuilder();
		for (int i=0; i<idList.size(); i++) {
			cola.append("e." + Columns.drugid.name() + " = ?");
			if (i != idList.size()-1) {
				cola.append(" OR ");
			}
		}
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDB();
			if (db == null) { return results; }
			String qry = "SELECT e." + Columns.effectid.name() + ", e." + Columns.drugid.name() + ", d." + Columns.name.name() + ", ef." + Columns.singleeffect.name() + ", ef." + Columns.effect.name() + " FROM " + Tables.iad.name() + " AS e, " + Tables.id.name() + " AS d, " + Tables.iae.name() + " ef " +
			             "WHERE d." + Columns.drugid.name() + "=e." + Columns.drugid.name() + " AND d." + Columns.generic.name() + "=1 AND ef." + Columns.effectid.name() + "=e." + Columns.effectid.name() + " AND (" + cola.toString() + ")";
			ArrayList<String> params = new ArrayList<String>();
			for (int i=0; i<idList.size(); i++) {
		
				params.add(idList.get(i));
			}
			c = db.rawQuery(qry, params.toArray(new String[params.size()]));
			while (c.moveToNext()) {
				// effectid is read as text and must parse as an integer; a NumberFormatException
				// is not caught by the SQLiteException handler below, though the finally still
				// closes cursor and connection.
				String drugId = c.getString(c.getColumnIndex(Columns.drugid.name()));
				String effectID = c.getString(c.getColumnIndex(Columns.effectid.name()));
				Integer intEffectID = new Integer(effectID);
				String name = c.getString(c.getColumnIndex(Columns.name.name()));
				String singleEffect = c.getString(c.getColumnIndex(Columns.singleeffect.name()));
				String effect = c.getString(c.getColumnIndex(Columns.effect.name()));
				try {
					if (map.containsKey(intEffectID)) {
						// Later rows for an effect already seen only add their drug, so the first
						// row's singleeffect and effect text stay on the item.
						map.get(intEffectID).addDrug(new Integer(drugId), name);
					} else {
						EffectItem item = new EffectItem(intEffectID, singleEffect, effect, new Integer(drugId), name);
						item.setIsSingleEffect(singleDrug);
						map.put(intEffectID, item);
					}
				} catch (Exception ex) {
					Log.e(DIFDB.TAG, "Error putting EffectItem into result -> " + ex.getMessage());
				}
			}
		} catch (SQLiteException ex) {
			Log.i(DIFDB.TAG, "DIFDB.getAdditiveEffects() - " + ex.getMessage());
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		
		// results
		for (EffectItem i : map.values()) {
			// Only items whose size() is above one are returned, and their order follows HashMap
			// iteration, which is unspecified.
			if (i.size() > 1) {
				results.add(i);
			}
		}
		
		return results;
	}
	
	/**
	 * Gets the drug items contain id.
	 *
	 * @param items the items
	 * @param id the id
	 * @return the drug items contain id
	 */
	private static ArrayList<Drug> getDrugItemsContain(HashMap<String, Drug> items, Integer id) {
		// Linear scan of every selected Drug; the result can hold several drugs or none.
		ArrayList<Drug> list = new ArrayList<Drug>();
		for (Drug item : items.values()) {
			if (item.contains(id)) {
				list.add(item);
			}
		}
		return list;
	}
	
	/**
	 * Gets the severity text.
	 *
	 * @param severity the severity
	 * @return the severity text
	 */
	public String getSeverityText(String severity) {
		String ret = "";
		String qry = "";
		String [] params = new String[]{severity};
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDB();
			if (db == null) { return ret; }
			// The last matching se row wins; an unknown severity gives "".
			qry = "SELECT * FROM " + Tables.se.name() + " WHERE " + Columns.severity.name() + "=?";
			c = db.rawQuery(qry, params);
			while (c.moveToNext()) {
				ret = c.getString(c.getColumnIndex(Columns.text.name()));
			}
		} catch (SQLiteException ex) {
			Log.i(DIFDB.TAG, "DIFDB.getSeverityText() - " + ex.getMessage());
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return ret;
	}
	
	/**
	 * Gets the all drug codes by name.
	 *
	 * @param d the d
	 * @return the all drug codes by name
	 */
	public ArrayList<String> getAllDrugCodesByName(Drug d) {
		String name = d.getName();
		String [] params = new String[]{name};
		ArrayList<String> ids = new ArrayList<String>();
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDB();
			if (db == null) { return ids; }
			// Returns every drugid stored under exactly this name, whatever its flags; the same id
			// can appear more than once.
			String qry = "SELECT * FROM " + Tables.id.name() + " WHERE " + Columns.name.name() + "=?";
			c = db.rawQuery(qry, params);
			while (c.moveToNext()) {
				int i = c.getInt(c.getColumnIndex(Columns.drugid.name()));
				ids.add(i + "");
			}
		} catch (SQLiteException ex) {
			Log.i(DIFDB.TAG, "DIFDB.getAllDrugCodesByName() - " + ex.getMessage());
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return ids;
	}
	
	/**
	 * Adds the to selected drugs by name.
	 *
	 * @param d the d
	 */
	public void addToSelectedDrugsByName(Drug d) {
		DIFSelectedDB s = DIFSelectedDB.getInstance(context);
		String name = d.getName();
		String [] params = new String[]{name};
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDB();
			if (db == null) { return; }
			// Each row with this exact name is turned into its own Drug and handed to the
			// selection store, so one name can add several entries.
			String qry = "SELECT * FROM " + Tables.id.name() + " WHERE " + Columns.name.name() + "=?";
			c = db.rawQuery(qry, params);
			while (c.moveToNext()) {
				Drug i = getDBCursorEntry(context, c);
				s.addDrug(i);
			}
		} catch (SQLiteException ex) {
			Log.i(DIFDB.TAG, "DIFDB.getGenericName() - " + ex.getMessage());
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
	}
	
	/**
	 * Gets the duplicates.
	 *
	 * @param selectedDrugs the selected drug ids
	 * @return the duplicates
	 */
	public ArrayList<DuplicateDrugsItem> getDuplicates(ArrayList<String> selectedDrugs, HashMap<String, Drug> drugs) {
		// For each selected id, gathers the selected drugs containing it; when two or more do and
		// their generic name is known, they are grouped under that generic. The generic comes from
		// the first matching drug's name, and the first drug seen creates the group with the
		// current id.
		HashMap<String, DuplicateDrugsItem> results = new HashMap<String, DuplicateDrugsItem>();
		int drugId = 0;
		String genericName = "";
		for (String id : selectedDrugs) {
			genericName = "";
			try {
				drugId = Integer.parseInt(id);
			} catch (NumberFormatException ex) {
				Log.e(DIFDB.TAG, "DIFDB.getDuplicates() - number format id -> " + ex.getMessage());
			}
			HashSet<Drug> list = new HashSet<Drug>();
			for (Drug item : drugs.values()) {
				if (item.contains(drugId)) {
					// setup generic drugName
					if (genericName.equals("")) {
						genericName = getGenericNameByDrugName(item.getName());
					}
					list.add(item);
				}
			}
			// more than one item returned
			if ((list.size() > 1) && (!genericName.equals(""))) {
				// HashSet iteration order is unspecified, so which drug name creates the group can
				// vary between runs.
				for (Drug item : list) {
					if (!results.containsKey(genericName)) {
						results.put(genericName, new DuplicateDrugsItem(drugId, genericName, item.getName()));
					} else {
						results.get(genericName).addDrug(item.getName());
					}
				}
			}
			
		}
		ArrayList<DuplicateDrugsItem> found = new ArrayList<DuplicateDrugsItem>();
		found.addAll(results.values());
		return found;
	}
	
	/**
	 * Gets the generic drugs.
	 *
	 * @param drugIds the drug ids
	 * @return the generic drugs
	 */
	private HashMap<Integer, String> getGenericDrugs(ArrayList<String> drugIds, String search) {
		HashMap<Integer, String> results = new HashMap<Integer, String>();
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDB();
			if (db == null) { return results; }
			// Same three-way self-join as getGenericName, with the first table left unaliased and
			// referenced as id; search binds the name and each drug id binds the second
			// placeholder.
			String qry = "SELECT ids." + Columns.name.name() + " FROM " + Tables.id.name() + ", " + Tables.id.name() + " AS i, " + Tables.id.name() + " AS ids WHERE id." + Columns.name.name() + "=? AND i." + Columns.generic.name() + "=1 AND i." + Columns.drugid.name() + "=id." + Columns.drugid.name() + " AND ids." + Columns.name.name() + "=i." + Columns.name.name() + " AND ids." + Columns.drugid.name() + "=?";
			
			// Runs the query once per id and maps that id to the generic name found; the last row
			// wins and ids with no row are absent from the map.
			for (String drug : drugIds) {
				c = db.rawQuery(qry, new String[]{search, drug});
				while (c.moveToNext()) {
					int id = Integer.parseInt(drug);
					String name = c.getString(c.getColumnIndex(Columns.name.name()));
					results.put(id, name);
				}
			}
		} catch (SQLiteException ex) {
			Log.i(DIFDB.TAG, "DIFDB.getGenericDrugs() - " + ex.getMessage());
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return results;
	}
	
	/**
	 * Gets the generic name by drug name.
	 *
	 * @param drugName the drug name
	 * @return the generic name by drug name
	 */
	public String getGenericNameByDrugName(String drugName) {
		String name = "";
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDB();
			if (db == null) { return name; }
			String [] params = new String[]{drugName};
			// The inner query finds every drugid stored under the given name; the outer one
			// returns generic-flagged rows with any of those ids, and the last row read wins.
			String qry = "SELECT " + Columns.drugid.name() + " FROM " + Tables.id.name() + " WHERE " + Columns.name.name() + "=?";
			qry = "SELECT * FROM " + Tables.id.name() + " WHERE " + Columns.drugid.name() + " IN(" + qry + ") AND generic=1";
			c = db.rawQuery(qry, params);
			while (c.moveToNext()) {
				name = c.getString(c.getColumnIndex(Columns.name.name()));
			}
		} catch (SQLiteException ex) {
			Log.i(DIFDB.TAG, "DIFDB.getGenericNameByDrugName() - " + ex.getMessage());
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return name;
	}
	
	/**
	 * Sets the generics or classes b.
	 *
	 * @param interactions the interactions
	 */
	public void setGenericsOrClassesB(ArrayList<DrugInteractionItem> interactions) {
		// For each interaction, looks up drug B's id among rows flagged generic or class and
		// stores that name as drug B's generic; with no row the item is left unchanged, and with
		// several the last one read wins.
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDB();
			if (db == null) { return; }
			String qry = "SELECT " + Columns.name.name() + " FROM " + Tables.id.name() + " WHERE (generic=1 OR " + this.columnClass + "=1) AND " + Columns.drugid.name() + "=?";
			for (int i=0; i<interactions.size(); i++) {
				DrugInteractionItem item = interactions.get(i);
				String drugIdB = item.getDrugB() + "";
				c = db.rawQuery(qry, new String[]{drugIdB});
				while (c.moveToNext()) {
					String name = c.getString(c.getColumnIndexOrThrow(Columns.name.name()));
					item.setDrugbGeneric(name);
				}
				// Closed per iteration because the next loop pass replaces c; the finally then
				// covers the cursor open when an exception stops the loop.
				c.close();
			}
		} catch (SQLiteException ex) {
			Log.i(DIFDB.TAG, "DIFDB.setGenericsOrClassesB() - " + ex.getMessage());
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
	}
	
	/**
	 * Quadratic because contains scans nw each time, which is acceptable for the short lists
	 * produced by getInteractions.
	 */
	private ArrayList<DrugInteractionItem> removeDuplicates(ArrayList<DrugInteractionItem> old) {
		ArrayList<DrugInteractionItem> nw = new ArrayList<DrugInteractionItem>();
		for (int i=0; i<old.size(); i++) {
			DrugInteractionItem cur = old.get(i);
			if (!nw.contains(cur)) {
				nw.add(cur);
			}
		}
		return nw;
	}
	
	/**
	 * Check duplicate and add.
	 *
	 * @param results the results
	 * @param item the item
	 */
	private void checkDuplicateAndAdd(ArrayList<DrugInteractionItem> results, DrugInteractionItem item) {
		// Only the first earlier item with equalsGenerics true is compared, by how many class ids
		// each pair has. A heavier new item is dropped; a lighter one is appended and the old one
		// removed; equal weights keep both. Example: old weight 1, new weight 0 puts the new item
		// at the end and removes the old one at its index.
		boolean added = true, duplicateFound = false;
		int removeIndex = -1;
		for (int i=0; i<results.size() && duplicateFound == false; i++) {
			DrugInteractionItem it = results.get(i);
			if (it.equalsGenerics(item)) {
				duplicateFound = true;
				int w1 = getImportanceValue(it);
				int w2 = getImportanceValue(item);
				
				if (w2 > w1) {
					added = false;
				} else if (w2 < w1) {
					added = true;
					removeIndex = i;
				}
			}
		}
		// Appending before removing keeps removeIndex valid, since the append lands after index i.
		if (added) {
			results.add(item);
		}
		if (removeIndex != -1) {
			results.remove(removeIndex);
		}
	}
	
	/**
	 * Gets the importance value.
	 *
	 * @param item the item
	 * @return the importance value
	 */
	private int getImportanceValue(DrugInteractionItem item) {
		// Counts 0, 1 or 2 depending on how many of the pair's ids have a class row; each
		// isCodeClass call opens and closes its own connection.
		int weight = 0;
		if (isCodeClass(item.getDrugA())) {
			weight++;
		}
		if (isCodeClass(item.getDrugB())) {
			weight++;
		}
		return weight;
	}
	
	/**
	 * Checks if is code class.
	 *
	 * @param drugId the drug id
	 * @return true, if is code class
	 */
	private boolean isCodeClass(Integer drugId) {
		String [] params = new String[]{drugId + ""};
		boolean isClass = false;
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDB();
			if (db == null) { return false; }
			// isClass becomes true if at least one matching row exists.
			String qry = "SELECT * FROM " + Tables.id.name() + " WHERE " + this.columnClass + "=1 AND " + Columns.drugid.name() + "=?";
			c = db.rawQuery(qry, params);
			while (c.moveToNext()) {
				isClass = true;
			}
		} catch (SQLiteException ex) {
			Log.i(DIFDB.TAG, "DIFDB.isCodeClass() - " + ex.getMessage());
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return isClass;
	}
	
	
	/**
	 * Runs the full selection analysis on a new thread: interactions, duplicates and effects for
	 * the selected codes, then the drugs free of all three. noInteractions is assigned before the
	 * message is sent, so the Handler's code can read it once the counts arrive. The counts are
	 * keyed by DIFDrugsView.DrugKeys names.
	 */
	public static void getBannerData(final Handler postThreadHandler, final Activity activity) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				noInteractions.clear();
				DIFDB db = DIFDB.getInstance(activity);
				DIFSelectedDB selDb = DIFSelectedDB.getInstance(activity);
				ArrayList<String> list = selDb.getSelectedDrugCodes(activity);
				ArrayList<DrugInteractionItem> ints = db.getInteractions(list, selDb.getSelectedDrugItems(activity, false));
				ArrayList<DuplicateDrugsItem> duplicates = selDb.getDuplicates(null);
				ArrayList<EffectItem> effects = db.getAdditiveEffects(list, false);
				
				noInteractions = getNoInteractions(activity, ints, duplicates, effects);
				
				
				Message m = new Message();
				Bundle info = new Bundle();
				info.putInt(DIFDrugsView.DrugKeys.SELECTED_SIZE.name(), selDb.size());
				info.putInt(DIFDrugsView.DrugKeys.INTERACTIONS_SIZE.name(), ints.size());
				info.putInt(DIFDrugsView.DrugKeys.EFFECTS_SIZE.name(), effects.size());
				info.putInt(DIFDrugsView.DrugKeys.DUPES_SIZE.name(), duplicates.size());
				m.setData(info);
				postThreadHandler.sendMessage(m);
			}
		}).start();
	}
	
	
	/**
	 * With drug null, effects are computed for all selected codes with the single flag false;
	 * otherwise only for that drug's own ids with the flag true. Only effect and duplicate counts
	 * are posted.
	 */
	public static void getEffectsDupesData(final Context c, final Drug drug, final Handler postThreadHandler) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				DIFDB db = DIFDB.getInstance(c);
				DIFSelectedDB selDb = DIFSelectedDB.getInstance(c);
				ArrayList<String> list = DIFSelectedDB.getInstance(c).getSelectedDrugCodes(c);
				ArrayList<DuplicateDrugsItem> duplicates = selDb.getDuplicates(drug);
				ArrayList<EffectItem> effects = drug == null ? db.getAdditiveEffects(list, false) : db.getAdditiveEffects(drug.getDrugIdsAsArrayList(), true);
				
				Message m = new Message();
				Bundle info = new Bundle();
				info.putInt(DIFDrugsView.DrugKeys.EFFECTS_SIZE.name(), effects.size());
				info.putInt(DIFDrugsView.DrugKeys.DUPES_SIZE.name(), duplicates.size());
				m.setData(info);
				postThreadHandler.sendMessage(m);
			}
		}).start();
	}
	
	
	/**
	 * A selected drug's id–name entry counts as free when no interaction contains its name and no
	 * duplicate or effect contains its id; interactions match by name, the others by id. Each free
	 * name becomes a placeholder item with ids 0, code 0 and severity "N", its name copied into
	 * drug A's generic.
	 */
	public static ArrayList<DrugInteractionItem> getNoInteractions(Context context, ArrayList<DrugInteractionItem> interactions, ArrayList<DuplicateDrugsItem> duplicates, ArrayList<EffectItem> effects) {
		DIFSelectedDB selDb = DIFSelectedDB.getInstance(context);
		HashMap<String, Drug> selectedDrugItems = selDb.getSelectedDrugItems(context, false);
		ArrayList<DrugInteractionItem> noInts = new ArrayList<DrugInteractionItem>();
		for (Drug drug : selectedDrugItems.values()) {
			Map<Integer, String> drugs = drug.getDrugs();
			for (Map.Entry<Integer, String> i : drugs.entrySet()) {
				boolean noInteraction = true;
				for (DrugInteractionItem item : interactions) {
					if (item.contains(i.getValue())) {
						noInteraction = false;
					}
				}
				for (DuplicateDrugsItem item : duplicates) {
					if (item.contains(i.getKey())) {
						noInteraction = false;
					}
				}
				for (EffectItem item : effects) {
					if (item.contains(i.getKey())) {
						noInteraction = false;
					}
				}
				if (noInteraction) {
					DrugInteractionItem item = new DrugInteractionItem(0, 0, i.getValue(), "", 0, "N");
					item.setDrugaGeneric(i.getValue());
					// Skips placeholders already present by DrugInteractionItem.equals, so a name
					// stored under several ids is listed once if equals compares names.
					if (!noInts.contains(item)) {
						noInts.add(item);
					}
				}
			}
		}
		// Sorted with the ALPHA mode of InteractionComparator before return; getBannerData stores
		// this list as noInteractions.
		Collections.sort(noInts, new InteractionComparator(InteractionComparator.SORT.ALPHA));
		return noInts;
	}

}
