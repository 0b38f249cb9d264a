/*
 * Represents one flashcard deck read from a category's read-only SQLite file, named after the
 * category, together with its progress from CardBox. The static loaders open that file, build
 * Decks from the current cursor row, attach each deck's parsed CardBox progress, and close the
 * databases they open. Flashcards are loaded lazily on first access through the same per-category
 * file.
 */
package com.quanetix.android.flashcards;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

public class Deck {

	private Context context;
	/**
	 * A percentage set by the loaders from CardBox progress, not read from the decks table.
	 */
	float tempProgress = 0;
	private int id;
	private int numCompartments;
	private String name;
	private String date;
	private String creator;
	private String description;
	private HashMap<Integer, FlashCard> flashCards;
	public static final String deckTableName = "decks";
	public static final String outDeckTableName = "decks_out";
	private boolean createdByMe;
	private GraspCategory cat;
	
	public Deck(Context c, Cursor cur, GraspCategory cat) throws SQLException {
	
		// Required columns: getColumnIndexOrThrow throws IllegalArgumentException if one is
		// missing, and this constructor does not catch it.
		id = cur.getInt(cur.getColumnIndexOrThrow("id")); 
		name = cur.getString(cur.getColumnIndexOrThrow("name"));
		description = cur.getString(cur.getColumnIndexOrThrow("description")); 
		numCompartments = cur.getInt(cur.getColumnIndexOrThrow("num_compartments")); 
		date = cur.getString(cur.getColumnIndexOrThrow("date")); 
		
		// this will be the creator for downloaded decks
		try {
			creator = cur.getString(cur.getColumnIndexOrThrow("deck_creator")); 
		} catch(IllegalArgumentException iae) {
			creator = null;
		}
		
		// this will be if the deck is private and belongs to the current user or not
		try {
			// Only a stored value of 1 counts as created by the current user; a missing column
			// gives false.
			createdByMe = (cur.getInt(cur.getColumnIndexOrThrow("created")) == 1); 
		} catch(IllegalArgumentException iae) {
			createdByMe = false;
		}
				
		context = c;
		this.cat = cat; 
	}
	
	public int getID() {
		
		return id;
	}
	
	public String getName() {
		
		return name;
	}
	
	public String getDescription() {
		
		return description;
	}
	
	public int getNumCompartments() {
		
		return numCompartments;
	}
	
	public String getDate() {
		
		return date;
	}
	
	public String getCreator() {

		// A missing creator column leaves creator null, which shows here as "Unknown creator".
		return (creator == null ? "Unknown creator" : creator);
	}
	
	// this is for creators of private decks only
	public boolean getCreatedByMe() {
		
		return createdByMe;
	}
	
	public void setProgress(float progress) {
		
		this.tempProgress = progress;
	}
	
	public float getProgress() {
		
		return tempProgress;
	}

	public HashMap<Integer, FlashCard> getFlashCards() {

		// Loads on first access; if the database cannot be opened, flashCards stays null and null
		// is returned.
		if(flashCards == null) { 
			loadFlashCards();
		}
		return flashCards;
	}

	public void setFlashCards(HashMap<Integer, FlashCard> fcs) {
		
		this.flashCards = fcs;
	}
	
	public int getNumFlashCards() {
		return getFlashCards().size();
	}

	public Vector<Integer> getFlashCardIds() {

		// Opens and closes the database on every call; the ids are not cached.
		SQLiteDatabase db = getDB(context, cat.getName());

		if (db != null) {

			Vector<Integer> res = FlashCard.getAllFlashCardIDsFromDB(db, id);
			db.close();
			return res;

		} else {

			return new Vector<Integer>();
		}
	}

	public void loadFlashCards() {
		
		SQLiteDatabase db = getDB(context, cat.getName());
		
		if(db != null) {
			flashCards = FlashCard.getAllFlashCardsFromDB(db, id);
			db.close();		
		}
	}

	public static SQLiteDatabase getDB(Context c, String cat) {

		// The data directory and category name are joined without adding a separator.
		File dbFile = new File(UBActivity.getDataDir(c) + cat + ".db");
		SQLiteDatabase db = null;
		
		try {

			// Read-only and without localized collators. Opening failures are logged and give
			// null, which every caller here checks.
			db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);

		} catch(SQLiteException se) {

			Log.e("ub","Deck.getDB: " + se);
		}
		
		return db;
	}

	public static void getAllDecksFromDB(Activity act, GraspCategory cat, HashMap<Integer, Deck> decks, Vector<Integer> decksOrder) throws SQLException {

		SQLiteDatabase db = getDB(act, cat.getName());

		if (db == null) {

			return ;
		}

		Cursor cur = null;

		try {
			
			// A failed query leaves cur null, so the loop is skipped and only the database is
			// closed.
			cur = db.query(deckTableName, new String[] { "*" }, null, null, null, null, null);

		} catch (SQLiteException se) {

			Log.e("ub", "getAllDecksFromDB(): " + se.toString());
		}

		if (cur != null) {

			CardBox cb = new CardBox(act, cat);

			int numRows = cur.getCount();
			cur.moveToFirst();
			float deck_progress = 0;

			// One CardBox database is opened for the whole loop and closed after it.
			SQLiteDatabase cbBox = CardBox.getDB(act);

			for (int i = 0; i < numRows; ++i) {

				Deck d = new Deck(act, cur, cat);

				// The progress string from CardBox for the pattern "###.#" is parsed to a float,
				// for example "42.5" to 42.5f.
				deck_progress = Float.parseFloat(cb.getProgress(cbBox, d.getID(),"###.#"));
				d.setProgress(deck_progress);

				int deckID = d.getID();
				// Results are added to the caller's map and order vector, so decksOrder keeps row
				// order. A repeated id would overwrite the map entry but appear twice in the
				// vector.
				decks.put(deckID, d);
				decksOrder.add(deckID);

				cur.moveToNext();
			}

			cur.close();
			cbBox.close();
		}

		db.close();
	}

	/**
	 * Uses a database the caller opened and leaves it open. Each id maps to itself, and a failed
	 * query gives an empty map.
	 */
	public static HashMap<Integer, Integer> getAllDeckIDsFromDB(SQLiteDatabase db) throws SQLException {

		Cursor cur = null; 
		int numRows = 0;
		HashMap<Integer, Integer> decks = new HashMap<Integer, Integer>();
		
		try {
			
			cur = db.query(deckTableName, new String[] { "id" }, null, null, null, null, null);
			
		} catch(SQLiteException se ) { 
			 Log.e("ub", "getAllDeckIDsFromDB(): " + se.toString());
		 
		} 
		
		if(cur != null) {
			numRows = cur.getCount();
			cur.moveToFirst();
			
			for(int i = 0; i < numRows; ++i) {
				Integer deckID = Integer.valueOf(cur.getInt(cur.getColumnIndexOrThrow("id")));
				decks.put(deckID, deckID);
				cur.moveToNext();
			}
			cur.close();		
		}

		return decks;
	}

	public static Deck getDeckFromDB(Activity act, GraspCategory cat, int deckId) {

		SQLiteDatabase db = getDB(act, cat.getName());

		if (db == null) {

			return null;
		}

		Cursor cur = null;
		int numRows = 0;
		Deck d = null;

		// Opened before the try so the finally block can close it. Every early return below still
		// runs that block and closes both databases.
		SQLiteDatabase cbBox = CardBox.getDB(act);

		try {
			
			cur = db.query(deckTableName, new String[] { "*"}, "id=" + deckId, null, null, null, null);

			if(cur == null) return null;

			numRows = cur.getCount();
			
			// An unknown deckId matches no row and gives null.
			if(numRows <= 0) return null;

			cur.moveToFirst();
			d = new Deck(act, cur, cat);

			CardBox cb = new CardBox(act, cat);

			float deck_progress = Float.parseFloat(cb.getProgress(cbBox, d.getID(),"###.#"));
			d.setProgress(deck_progress);
			
		} catch(SQLException e ) { 
			 Log.e("ub", "Exception on query" + e.toString());
			 return null;
		}

		finally {

			cbBox.close();
			db.close();
		}
		
		return d;
	}

	public String toString() {

		// For example, deck 7 named Verbs at 42.5 progress prints "7|Verbs|42.5%".
		return id +"|" + name + "|" + tempProgress + "%";

	}
}
