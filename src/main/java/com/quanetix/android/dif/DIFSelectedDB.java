/*
 * Keeps a list of selected drugs in a local SQLite file in the app's temp data directory, with one
 * row for each stored drug name, drug id and generic name. Each public database method opens the
 * file through openOrCreateDB, which also creates the drugs table if it is missing. It then runs
 * its query or change and closes the connection before returning, so no connection is held between
 * calls. Readers rebuild Drug objects from rows and merge rows that share a name. getDuplicates
 * groups rows by generic_name_dupe, and setGenerics expands one interaction pair into one item per
 * pair of stored generics.
 */
package com.quanetix.android.dif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TreeSet;

public class DIFSelectedDB {
	 private static final String TAG = "DIFSelectedDB";
	 private static final String DBNAME = "selected_drugs.db"; 
	 private static final String TABLE_NAME = "drugs";
	 /**
	  * Created on the first getInstance call; the Context passed on that first call is the one
	  * kept for good.
	  */
	 private static DIFSelectedDB instance = null;
	 /**
	  * Used to build the database path and to open or delete the file. It stays null with the
	  * no-arg constructor, and then openOrCreateDB catches the failure and returns null.
	  */
	 private Context context = null;
	 
	 public DIFSelectedDB() {
		 super();
	 }
	 
	 public DIFSelectedDB(Context context) {
		 this.context = context;
	 }
	
	 /**
	  * The constant names are used directly as SQL column names. Renaming one breaks files that
	  * already exist, because CREATE TABLE IF NOT EXISTS never alters an existing table.
	  */
	 public enum Columns {
		 name, drugid, generic_name, class_name, generic_name_dupe
	 }
	 
	 public enum Tables {
		 drugs
	 }
	 
	 /**
	  * Synchronized so that two threads cannot each create and keep their own instance.
	  */
	 public static synchronized DIFSelectedDB getInstance(Context context) {					
		if(instance == null) {
			instance = new DIFSelectedDB(context);
		}
		return instance;		
	}
	 
	public String getDBName() {
		return DBNAME;
	}
	/**
	 * Runs on every database call: it opens the file, creating it if needed, and then makes sure
	 * the table exists. It returns null only when the open fails. A failed CREATE is just logged
	 * and the open handle is still returned, so callers must handle the SQLException from their
	 * own queries.
	 */
	private SQLiteDatabase openOrCreateDB() {
		SQLiteDatabase db = null;
		try {
			String path = UBActivity.getDataTempDir(context) + DBNAME;
			// The path string is the directory result with DBNAME appended and no separator added
			// here. MODE_NO_LOCALIZED_COLLATORS skips localized collation, so the sorts below use
			// COLLATE NOCASE instead.
			db = context.openOrCreateDatabase(path, Context.MODE_NO_LOCALIZED_COLLATORS, null);		
		} catch (Exception ex) {
			// a failed open leaves db null
		}
		
		if (db != null) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
						Columns.name.name() + " TEXT NOT NULL," +
						Columns.drugid.name() + " INTEGER, " +
						Columns.generic_name.name() + " TEXT NOT NULL, " +
						Columns.class_name.name() + " TEXT NOT NULL, " +
						Columns.generic_name_dupe.name() + " TEXT NOT NULL" +
						");");	

			} catch (Exception ex) {
				Log.e("ub", "Error creating table " + TABLE_NAME + " - " + ex.getMessage());
			}
		}
			
		return db;
	}
	
	
	/**
	 * Uses the same path as openOrCreateDB, so the next open recreates the file with an empty
	 * table.
	 */
	public void deleteDataBase() {
		try {
			String path = UBActivity.getDataTempDir(context) + DBNAME;			
			context.deleteDatabase(path);
		} catch (Exception ex) {
			Log.e(TAG, "Error deleting " + DBNAME + " DB - " + ex.getMessage());
		}
	}

	
  /**
   * Counts distinct names, not rows. For example, rows (A, gen1), (A, gen2) and (B, gen3) give 2.
   */
  public int size() {
	  SQLiteDatabase db = openOrCreateDB();
	  int total = 0;
	  if (db == null) {
		  if (db != null) {
			  db.close();
		  }
		  return 0;
	  }
	  Cursor c = null;
	  
	  try {
		  String[] selectionArgs = new String[] {};
		  // The array is empty because the statement has no ? placeholders.
		  c = db.rawQuery("SELECT COUNT(distinct " + Columns.name.name() + ") as size FROM " + Tables.drugs.name(), selectionArgs);
		  
		  if (c.moveToFirst()) {
			  total = c.getInt(c.getColumnIndexOrThrow("size"));
			  
		 }
	    
	  } catch (SQLiteException ex) {
	       Log.e(TAG, ex.getMessage());        
    } finally {
    	 if (c != null) {
    		 c.close();
    	 }
    	
    	if (db != null) {
    		db.close();
    	}
	  
    }
	  return total;
  }

	/**
	 * Returns one Drug per distinct name, sorted by name ignoring case. getAllGenerics then fills
	 * in every stored generic for that name, opening its own connection while this cursor is still
	 * open.
	 */
	public ArrayList<Drug> getSelectedDrugs(Context context) {
		ArrayList<Drug> drugs = new ArrayList<Drug>();
		SQLiteDatabase db = openOrCreateDB();
		
		if (db == null) {
			return drugs;
		}
		Cursor c = null;
		try {

			// DIFDB.Columns.name.name() is the string "name". With SELECT * and GROUP BY, SQLite
			// takes drugid, generic_name and class_name from one row of each group, so the
			// starting generic is not fixed.
			c = db.query(TABLE_NAME, new String[]{ "*" },
					null,
					null, DIFDB.Columns.name.name(), null, Columns.name.name() + " COLLATE NOCASE ASC");
	
		    while (c.moveToNext()) {
		    	Drug drug = getDBCursorEntry(context, c);
		    	if (drug != null) {
		    		getAllGenerics(drug);
		    		drugs.add(drug);
		    	}
		    }	  
		} catch (SQLException e) {
	       Log.e("ub", "Exception on query" + e.toString());
		} finally {
	    	if (c != null) {
	    		c.close();
	    	}
		    
		    if (db != null) {
		    	db.close();
		    }
		}
		return drugs;
	}
	 
 /**
  * Lists drugid as a decimal string for every row, with no grouping. A drug stored under several
  * generics therefore appears once per row, ordered by name.
  */
 public ArrayList<String> getSelectedDrugCodes(Context context) {
	ArrayList<String> drugs = new ArrayList<String>();
	SQLiteDatabase db = openOrCreateDB();
		
	if (db == null) {
		return drugs;
	}

	Cursor c = null;
	try {

		c = db.query(TABLE_NAME, new String[] { Columns.drugid.name() },
					null,
					null, null, null, Columns.name.name() + " COLLATE NOCASE ASC");
	
	    while (c.moveToNext()) {
	    	String drug = "" + c.getInt(c.getColumnIndexOrThrow(Columns.drugid.name()));
	    	drugs.add(drug);
	    }	  
	} catch (SQLException e) {
       Log.e("ub", "Exception on query" + e.toString());
	} finally {
	    	if (c != null) {
	    		c.close();
	    	}
		    
		    if (db != null) {
		    	db.close();
		    }
	}
	return drugs;
	 }

	/**
	 * Keys the map by drug name and keeps the sorted insertion order. When asGeneric is false,
	 * rows are sorted by name, so rows that differ only in case sit next to each other. Such a row
	 * is merged into the previous entry: for example, (Advil, 1, ibuprofen) then (advil, 2, x)
	 * gives one "Advil" entry with drug 2 added. When asGeneric is true, rows are sorted by
	 * generic_name and nothing is merged, so a later row with an identical name replaces the
	 * earlier entry through put.
	 */
	public LinkedHashMap<String, Drug> getSelectedDrugItems(Context context, boolean asGeneric) {
		LinkedHashMap<String, Drug> drugItems = new LinkedHashMap<String, Drug>();
		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return drugItems;
		}
		Cursor c = null;
		try {
			c = db.query(TABLE_NAME, new String[]{"*"}, null, null, null, null,
	    	(asGeneric? Columns.generic_name.name(): Columns.name.name()) + " COLLATE NOCASE ASC"); 

		    // Holds the key of the last entry created. Merging works only because the sort places
		    // same-name rows side by side.
		    String prevName = "";
			while(c.moveToNext()) {
				int drugid = c.getInt(c.getColumnIndex(Columns.drugid.name()));
				String drugName = c.getString(c.getColumnIndex(Columns.name.name()));
				String generic_name = c.getString(c.getColumnIndex(Columns.generic_name.name()));
			    if (prevName.equalsIgnoreCase(drugName) && !asGeneric) {
			    	drugItems.get(prevName).addDrug(drugid, generic_name);
				} else { 
					drugItems.put(drugName, new Drug(drugid, drugName, generic_name));
			    	prevName = drugName;
				}
			}
		} catch(SQLException ex) { 
			Log.e("ub", "Exception on query" + ex.toString());
		} finally { 
			if (c != null) {
				c.close();	
			}
			if (db != null) {
				db.close();
			}
		}
		return drugItems;
	}


	/**
	 * Reads only the current row and does not move the cursor; the caller drives the iteration.
	 * The generic is passed both to the constructor and to setGenericName.
	 */
	private static Drug getDBCursorEntry(Context ctx, Cursor c) {
		String name = c.getString(c.getColumnIndex(Columns.name.name()));
		int drugid = c.getInt(c.getColumnIndex(Columns.drugid.name()));
		String generic_name = c.getString(c.getColumnIndex(Columns.generic_name.name()));
		String class_name = c.getString(c.getColumnIndex(Columns.class_name.name()));
		Drug drug = new Drug(drugid, name, generic_name);
		drug.setGenericName(generic_name);
		drug.setClassName(class_name);
		return drug;
	}
	
 /**
  * Inserts a single row. The generic name, dupe key and class come from DIFDB lookups on the drug,
  * not from the Drug object itself. Nothing stops the same drug being added twice, and
  * getSelectedDrugCodes would then list it twice.
  */
 public int addDrug(Drug drug) {
		if (drug == null) {
			return -1;
		}
		
		DIFDB difDB = DIFDB.getInstance(context);
		
		SQLiteDatabase db = openOrCreateDB();
		if (db == null) { return -1;}
		
		
		ContentValues rowValues = new ContentValues();
		rowValues.put(Columns.name.name(), drug.getName());
		rowValues.put(Columns.drugid.name(), drug.getId()); 
		rowValues.put(Columns.generic_name.name(), difDB.getGenericName(drug));
		rowValues.put(Columns.generic_name_dupe.name(), difDB.getGenericNameDupe(drug));
		rowValues.put(Columns.class_name.name(), difDB.getClassName(drug));
		// SQLiteDatabase.insert reports failure by returning -1 rather than by throwing.
		db.insert(TABLE_NAME, null, rowValues); 
		db.close();
	return -1;	
	}
 
 /**
  * Deletes every row whose name matches exactly, whatever its drugid or generic. The default
  * binary collation makes the comparison case-sensitive.
  */
 public void removeDrug(Drug drug) { 
	SQLiteDatabase db = openOrCreateDB();
	try {
	 String[] whereArgs = new String[] { drug.getName() };
	 db.delete(TABLE_NAME, Columns.name.name() + "=?", whereArgs);
	} catch (SQLException ex) {
	   Log.e("DIFSelectedDB", "removeDrug() " + ex.getMessage());
	} finally {
		if (db != null) {
		   db.close();
		}
	}
 }
 
 /**
  * Empties the table but keeps the file; deleteDataBase removes the file itself.
  */
 public void removeAllDrugs() {
	 SQLiteDatabase db = openOrCreateDB();
	 try {
	    db.delete(TABLE_NAME, null, null);
	 } catch (SQLException ex) {
     Log.e("DIFSelectedDB", "removeAllDrugs() " + ex.getMessage());
	 } finally {
		 if (db != null) {
	       db.close();
		 }
	 }
 }
 
 /**
  * Returns true when at least one row matches both the id and the name exactly.
  */
 public boolean isSelected(Drug drug) {
	 	
		SQLiteDatabase db = openOrCreateDB();
		if (db == null) { return false;}
		Cursor c = null;
		boolean found  = false;
		try {
		
		c = db.query(TABLE_NAME, new String[] { 
				Columns.name.name(),
				Columns.drugid.name()
				},
		Columns.drugid.name() + "=? AND " + Columns.name.name() + "=?",  
		new String[]  {
		  "" + drug.getId(),
		  drug.getName()
		},
		null, null, null); 
		
	   while (c.moveToNext()) {
		   found = true;
		   
	   }
      } catch (SQLException ex) {
       Log.e("ub", "Exception on query" + ex.toString());
      } finally {
	   	 if (c != null) {
	   		 c.close();
	   	 }
	   	if (db != null) {
	   		db.close();
	   	}
	  }
	 return found;
  }
	
 //////// Get selected drugs with the specified drug id; several entries may share
 //////// the same drug id.
 
 public ArrayList<Drug> getSelectedDrugsById(int drugid) {
	 
	 // Unlike getSelectedDrugs, rows are neither grouped nor expanded through getAllGenerics, so
	 // each Drug holds only its own row's generic and class.
	 SQLiteDatabase db = openOrCreateDB();
	 ArrayList<Drug> drugItems = new ArrayList<Drug>();
	 String[] selectionArgs  =  {  "" + drugid } ;

	 
	 if (db == null) {
		 return drugItems;
	 }
	 
	 Cursor c = null;
	 try {
		 
		 // The id is bound as text, but the INTEGER affinity of drugid makes SQLite convert "5" to
		 // 5 before comparing.
		 c = db.query(TABLE_NAME, new String[]{ "*" }, 
				                  Columns.drugid.name() + "=?",  
				                selectionArgs,
				                null, null, null);
		 while (c.moveToNext()) {
			 drugItems.add(getDBCursorEntry(context, c));
		 }
	 } catch (SQLException ex) {
		 Log.e("ub", "Exception on query" + ex.toString());
	} finally {
	    	if (c != null) {
	    			c.close();
	    	}
		    
		 if (db != null) {
		    	db.close();
		 }
	} 
	 
	return drugItems; 
 }
 
 
 /**
  * Finds generic_name_dupe values that appear on more than one row, then builds one
  * DuplicateDrugsItem per value from all rows that carry it. For example, with a null drug, rows
  * (A, dupe X), (B, dupe X) and (C, dupe Y) give one item for X holding A and B.
  */
 public ArrayList<DuplicateDrugsItem> getDuplicates (Drug drug) {
 		SQLiteDatabase db = openOrCreateDB();
 		ArrayList<DuplicateDrugsItem> items = new ArrayList<DuplicateDrugsItem>();
 		String[] selectionArgs  =  { };
 		
 		
 		if (db == null) {
 			return items;
 		}
 		Cursor c = null;
 		Cursor a = null;
 		
 		try {
 			String sql = "";
 			if (drug == null) {
 				sql = "SELECT " + Columns.generic_name_dupe.name() + " FROM " + Tables.drugs.name() + 
 					  " WHERE " + Columns.generic_name_dupe.name() + " != ''" +
 						" GROUP BY " + Columns.generic_name_dupe.name() +
 						" HAVING COUNT(*) > 1";
 			} else {
 				// With a drug, the name = ? filter means a value counts as duplicated only when
 				// this name has two or more rows with the same value. The IN list is spliced into
 				// the SQL text, so it must already be a valid SQL value list.
 				sql = "SELECT " + Columns.generic_name_dupe.name() + " FROM " +  
 						Tables.drugs.name() +
 						" WHERE " + Columns.generic_name_dupe.name() + " IN (" + drug.getAllGenericsAsCommaSeparatedList() + ") AND " + Columns.generic_name_dupe.name() + " != '' " +
 						" AND name = ?" +
 						" GROUP BY " + Columns.generic_name_dupe.name() +
 						" HAVING COUNT(*) > 1";
 				selectionArgs = new String[] { drug.getName() };
 			}
 			
 			 c = db.rawQuery(sql, selectionArgs);
 			 while(c.moveToNext()) {
 				String value = c.getString(c.getColumnIndexOrThrow(Columns.generic_name_dupe.name()));
 				DuplicateDrugsItem item = new DuplicateDrugsItem(value);
 				// Reuses selectionArgs and sql for the inner per-value lookup.
 				selectionArgs  =  new String[] { value };
 				sql = "SELECT * FROM " + Tables.drugs.name() + " WHERE " + Columns.generic_name_dupe.name() + "=?";
 				a = db.rawQuery(sql, selectionArgs);
 				while (a.moveToNext()) {
 				 String name = a.getString(a.getColumnIndexOrThrow(Columns.name.name()));
 				 item.setDrugId(a.getInt(a.getColumnIndexOrThrow(Columns.drugid.name())));
 				 item.addDrug(name);
 				}
 				items.add(item);
 				// The inner cursor is closed and set to null on each pass, so the finally block
 				// closes only one that a thrown exception left open.
 				a.close(); a = null;
 			 }
 		} catch (SQLException ex) {
 			Log.e("ub", "DIFSelectedDB.getDuplicates() - Exception on query" + ex.toString());
 		} finally {
 	    	if (c != null) {
 	    			c.close();
 	    	}
 	    	if (a != null) {
 	    		a.close();
 	    	}
 		    
 		 if (db != null) {
 		    	db.close();
 		 }
 	   } 
 		return items;
  }

 /**
  * Calls addDrug on the drug for every row with its name whose generic is non-empty and differs
  * from the name, and returns those generics as "(g1, g2)". For example, generics ibuprofen,
  * ibuprofen and "" give two addDrug calls but the string "(ibuprofen)". No match returns "";
  * otherwise the text goes through DIFActivity.drugReplaces.
  */
 public  String getAllGenerics(Drug drug) {
	  int drugid;
	  String generic_name;
	  
	  SQLiteDatabase db = openOrCreateDB();
	  String[] selectionArgs = { drug.getName() };
	  TreeSet<String> temp = new TreeSet<String>();
	  String gens  =  "(";
	  if (db == null) {
		  return gens;
	  }

	  Cursor c = null;
	  try {
		  c = db.query(TABLE_NAME, new String[]{ "*" }, Columns.name.name() + "=?" ,
				           selectionArgs,
				         null, null, null);
		  while (c.moveToNext()) {
			  generic_name = c.getString(c.getColumnIndex(Columns.generic_name.name()));
			  drugid = c.getInt(c.getColumnIndex(Columns.drugid.name()));
			  // The comparison with the drug name is case-sensitive.
			  if (!generic_name.equals("") && !generic_name.equals(drug.getName())) {
				  drug.addDrug(drugid, generic_name);
				  if (!temp.contains(generic_name)) {
					  gens += generic_name + ", ";
				  }
			   
			   }
			  // Records every generic seen, including skipped ones, but only to keep duplicates
			  // out of the string.
			  temp.add(generic_name);
		   	 
			  
		 }
	     
	     gens = gens + ")";
	     // Strips the trailing ", " left by the last generic before the closing parenthesis.
	     gens = gens.replace(", )", ")");
	     if (gens.equals("()")) {
	    	 return "";
	     }
	     gens = DIFActivity.drugReplaces(gens);
      } catch (SQLException ex) {
    	  Log.e("DIFSelectedDB", "getAllGenerics() -> Exception on query -> " + ex.toString());
      } finally {
		    	if (c != null) {
		    		c.close();
		    	}
		    	if (db != null) {
		    		db.close();
		    	}
	  }
	  db.close();
	  return gens;
  }
  
		
 /**
  * Looks up the generics stored for drug A and drug B, each matched by name and id, and returns
  * one item per A-B pair. The first pair is written into the passed item itself; the other pairs
  * go into clones. For example, A [g1, g2] and B [h1] give item(g1, h1) and clone(g2, h1). If
  * either list is empty, the result is empty and item is unchanged. There is no ORDER BY, so which
  * pair lands in the original item is not fixed.
  */
 public ArrayList<DrugInteractionItem> setGenerics (DrugInteractionItem item) {
	  ArrayList<DrugInteractionItem> items = new ArrayList<DrugInteractionItem>();
	  ArrayList<String> genA = new ArrayList<String>();
	  ArrayList<String> genB = new ArrayList<String>();
	  SQLiteDatabase db = null;
	  Cursor c = null;
	  Cursor a = null;
	  try {
		   db = openOrCreateDB();
			
		  if (db == null) {
			  return items;
		  }
	
		  
	      String strSQL = "SELECT " + Columns.generic_name.name() + " FROM " + Tables.drugs.name() +
	   	  " WHERE name=? AND drugid=?";

	      a =  db.rawQuery(strSQL, new String[] { item.getDrugNameA(), "" + item.getDrugA() }); 
	      
	      
	      while(a.moveToNext()) {
	    	  String mgeneric_name = a.getString(a.getColumnIndexOrThrow(Columns.generic_name.name()));
	    	  genA.add(mgeneric_name);
	      }
	      c = db.rawQuery(strSQL, new String[] { item.getDrugNameB(), "" + item.getDrugB() });
	      while(c.moveToNext()) {
	    	  String mgeneric_name = c.getString(c.getColumnIndexOrThrow(Columns.generic_name.name()));
	        genB.add(mgeneric_name);
	      }
	    
	      
      } catch(SQLiteException ex) {
    	  Log.e("DIFSelectedDB", "DIFSelectedDB.setGeneric() - " + ex.getMessage());
      } finally {
	    	if (c != null) {
	    		c.close();
	    	}
	    	
	    	if (a != null) {
                a.close();
            }
	    	
	    	if (db != null) {
	    		db.close();
	    	}
	    	  
      }
	 
	  // Runs after the connection is closed and works only on the collected strings.
	  for (int genAIndex = 0; genAIndex < genA.size(); genAIndex++) {
	 	for (int genBIndex = 0; genBIndex < genB.size(); genBIndex++) {
	 		if (genAIndex == 0 && genBIndex == 0) {
	 			item.setDrugaGeneric(genA.get(genAIndex));
				item.setDrugbGeneric(genB.get(genBIndex));
				items.add(item);
	 		} else {
	 			DrugInteractionItem addme = item.clone();
	 			
	 			addme.setDrugaGeneric(genA.get(genAIndex));
	 			addme.setDrugbGeneric(genB.get(genBIndex));
	 			items.add(addme);
	 		}
	 	}
	  }
	  
	  return items;
  }
 
 
 /**
  * Returns true when a row matches the drug's id, its name and the given generic, all exactly.
  */
 public boolean genericExists(Drug drug, String generic_name) {
	  SQLiteDatabase db = openOrCreateDB();
	  String[] selectionArgs = { "" + drug.getId(), drug.getName(), generic_name};
	  if (db == null) {
		  return false;
	  }

	  boolean found  = false;
	  Cursor c = null;
	  try {
		  c = db.query(TABLE_NAME, new String[]{ "*" }, Columns.drugid.name() + "=? AND " + Columns.name.name() + "=? AND " + 
		                                                Columns.generic_name.name() + "=?" ,
				           selectionArgs,
				         null, null, null);
		  while (c.moveToNext()) {
			  found = true;
			  
			  
		 }
	      c.close();
      } catch (SQLException ex) {
    	  Log.e("ub", "genericExists() -> Exception on query -> " + ex.toString());
      } finally {
		    	if (c != null) {
		    		c.close();
		    	}
		    	if (db != null) {
		    		db.close();
		    	}
	  }
	  
	return found;
  }
}
