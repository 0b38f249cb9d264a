/*
 * Wraps one row of a category's deck table as an in-memory deck, with static helpers that open
 * that category's SQLite file and read decks from it. The static loaders open the database, build
 * a DeckOld for each cursor row with progress reset to zero, and close the database before
 * returning. Cards are fetched through FlashCardOld only when a deck's cards or card ids are asked
 * for, and each of those calls reopens the category file using the stored context and category.
 * Open and query failures are logged and become null or empty results rather than exceptions.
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

public class DeckOld
{
  private int id;
  private String name;
  private String description;
  private int numCompartments;
  private String date;
  private String deckCreator;
  private boolean createdByMe;
  private HashMap<Integer, FlashCardOld> flashCards;
  private Context context;
  private GraspCategory cat;
  
  public static final String deckTableName = "decks";
  public static final String outDeckTableName = "decks_out";
        
  /**
   * Progress that toString shows as a percentage; it is held only in memory, and the static
   * loaders set it to 0.
   */
  float tempProgress = 0;
    
  /**
   * Reads the cursor's current row, so the caller must have positioned it first; id, name,
   * description, num_compartments and date are required, and a missing one throws
   * IllegalArgumentException.
   */
  public DeckOld(Context context, Cursor cursor, GraspCategory cat) throws SQLException
  {
    this.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
    this.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
    this.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
    this.numCompartments = cursor.getInt(cursor.getColumnIndexOrThrow("num_compartments"));
    this.date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
    try
    {
      this.deckCreator = cursor.getString(cursor.getColumnIndexOrThrow("deck_creator"));
    }
    catch (IllegalArgumentException e)
    {
      // deck_creator doesn't exist in the table
      this.deckCreator = null;
    }
    try
    {
      // The column holds an integer flag: exactly 1 means created by me, and any other value gives
      // false.
      this.createdByMe = (cursor.getInt(cursor.getColumnIndexOrThrow("created")) == 1);
    }
    catch (IllegalArgumentException e)
    {
      // created by me column doesn't exist
      this.createdByMe = false;
    }
    this.context = context;
    this.cat = cat;
  }
  
    public int getID()
    {
        return this.id;
    }
  
  public String getName()
  {
    return this.name;
  }
  
  public String getDescription()
  {
    return this.description;
  }
  
  public int getNumCompartments()
  {
    return this.numCompartments;
  }
  
  public String getDate()
  {
    return this.date;
  }
  
  /**
   * A missing deck_creator column leaves the field null, which is reported as a fixed placeholder
   * text.
   */
  public String getCreator()
  {
    return deckCreator == null ? "Unknown creator" : deckCreator;
  }
  
  public boolean getCreatedByMe()
  {
    return createdByMe;
  }
  
  public void setProgress(float prog)
  {
    this.tempProgress = prog;
  }
  
  public float getProgress()
  {
    return this.tempProgress;
  }
  
  /**
   * Loads the cards on first use and caches them; if the database can't be opened the field stays
   * null and null is returned. The cached cards hold only their row fields, not question or answer
   * text.
   */
  public HashMap<Integer, FlashCardOld> getFlashCards()
  {
    if (flashCards == null) {
      loadFlashCards();
    }
    return this.flashCards;
  }
  
  /**
   * Replaces the cache, so a later getFlashCards returns these cards without touching the
   * database.
   */
  public void setFlashCards(HashMap<Integer, FlashCardOld> cards)
  {
    this.flashCards = cards;
  }
  
  public int getNumFlashCards()
  {
    HashMap<Integer, FlashCardOld> flashCards = getFlashCards();
    return flashCards.size();
  }
  
  /**
   * Unlike getFlashCards, this queries on every call and caches nothing; it returns an empty
   * vector when the category file can't be opened.
   */
  public Vector<Integer> getFlashCardIds()
  {
    SQLiteDatabase db = getDB(context, cat.getName());
    Vector<Integer> vect = new Vector<>();
    if (db == null) {
        return vect;
    }
    vect = FlashCardOld.getAllFlashCardIDsFromDB(db, this.id);
    db.close();
    return vect;
  }
  
    public void loadFlashCards()
    {
      SQLiteDatabase db = getDB(context, cat.getName());
      if (db != null)
      {
            this.flashCards = FlashCardOld.getAllFlashCardsFromDB(db, this.id);
            db.close();
      }
    }
  
    /**
     * Opens the category file read-write. The path is the data directory with the name and .db
     * appended directly, so a category named Spanish maps to the data directory followed by
     * Spanish.db. Returns null after logging if opening fails; the caller closes what it gets.
     */
    public static SQLiteDatabase getWriteableDB(Context context, String datafileName)
    {
      File file = new File(UBActivity.getDataDir(context) + datafileName + ".db");
      SQLiteDatabase db = null;
      try
      {
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
      }
      catch (SQLiteException e)
      {
            Log.e("ub", "Deck.getDB: " + e);
      }
      return db;
    }
    
  public static SQLiteDatabase getDB(Context context, String datafileName)
  {
    File file = new File(UBActivity.getDataDir(context) + datafileName + ".db");
    SQLiteDatabase db = null;
    try
    {
      // Opened read-only, and without the LOCALIZED collator being set up for this connection.
      db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }
    catch (SQLiteException e)
    {
      Log.e("ub", "Deck.getDB: " + e);
    }
    return db;
  }
  
    /**
     * Fills both caller-supplied collections: the hash maps each deck id to its deck, and the
     * vector keeps the ids in cursor order. Existing entries stay; a repeated id replaces its hash
     * entry but is appended to the vector again. Nothing is added if the file or the query fails.
     */
    public static void getAllDecksFromDB(Activity activity, GraspCategory cat, HashMap<Integer, DeckOld> allDecksHash, Vector<Integer> allDecksVect) throws SQLException
    {
        SQLiteDatabase db = getDB(activity, cat.getName());
        if (db == null) {
            return ;
        }
      Cursor c = null;
      try
      {
        c = db.query(deckTableName, new String[] { "*" }, null, null, null, null, null);
      }
      catch (SQLiteException e)
      {
        Log.e("ub", "getAllDecksFromDB(): " + e.toString());
      }
      if (c != null)
      {
        CardBox.getInstance(activity);
                
        int n = c.getCount();
        c.moveToFirst();
        for (int i = 0; i < n; i++)
        {
          DeckOld deck = new DeckOld(activity, c, cat);
          deck.setProgress(0f);
          int id = deck.getID();
          allDecksHash.put(Integer.valueOf(id), deck);
          allDecksVect.add(Integer.valueOf(id));
          c.moveToNext();
        }
        c.close();
      }
      db.close();
      return ;
    }
  
    /**
     * Uses the map as a set, mapping each id to itself. The caller owns the database, and this
     * method leaves it open.
     */
    public static HashMap<Integer, Integer> getAllDeckIDsFromDB(SQLiteDatabase db) throws SQLException
    {
      HashMap<Integer, Integer> idHash = new HashMap<>();
      Cursor c = null;
      try
      {
            c = db.query(deckTableName, new String[] { "id" }, null, null, null, null, null);
      }
      catch (SQLiteException e)
      {
            Log.e("ub", "getAllDeckIDsFromDB(): " + e.toString());
      }
      if (c != null)
      {
            int n = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < n; i++)
            {
              Integer id = c.getInt(c.getColumnIndexOrThrow("id"));
              idHash.put(id, id);
              c.moveToNext();
            }
            c.close();
      }
      return idHash;
    }
  
  /**
   * Returns null when the file can't be opened, the id has no row, or the query throws; once
   * opened, the database is closed in the finally block on every path.
   */
  public static DeckOld getDeckFromDB(Activity activity, GraspCategory cat, int deckId)
  {
    SQLiteDatabase db = getDB(activity, cat.getName());
    if (db == null) {
      return null;
    }
    DeckOld deck = null;
    try
    {
      Cursor c = db.query(deckTableName, new String[] { "*" }, "id=" + deckId, null, null, null, null);
      if ((c != null) && (c.getCount() > 0))
      {
        c.moveToFirst();
        deck = new DeckOld(activity, c, cat);
        
        CardBox.getInstance(activity);
        deck.setProgress(0f);
      }
    }
    catch (SQLException e)
    {
      Log.e("ub", "Exception on query" + e.toString());
      return null;
    }
    finally
    {
      db.close();
    }
    return deck;
  }
  
  public String toString()
  {
    // For example, id 5, name Verbs and progress 0 give 5|Verbs|0.0%.
    return this.id + "|" + this.name + "|" + this.tempProgress + "%";
  }
}
