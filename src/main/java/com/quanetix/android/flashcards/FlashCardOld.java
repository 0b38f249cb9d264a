/*
 * Represents one flashcard row and loads its question, answer and note content from the
 * flashcards_data table of an open SQLite database. A card built from a cursor carries only ids;
 * getFullFlashCard then resolves the question and answer ids through loadData, which turns each
 * stored blob into a display string according to its type, and it fetches the note by card id.
 * HTML content goes through loadFlashCardHTML, which calls loadData again for each embedded image
 * reference. The static helpers take a database the caller opened and close only their own
 * cursors.
 */
package com.quanetix.android.flashcards;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;

public class FlashCardOld
{
    public static final String DATA_TYPE_TEXT_PLAIN = "text/plain";
    public static final String DATA_TYPE_TEXT_HTML = "text/html";
    public static final String DATA_TYPE_APP_LINK = "application/ub-link";
    public static final String flashcardsTableName = "flashcards";
    public static final String flashcardsDataTableName = "flashcards_data";
    public static final String flashcardsOutTableName = "flashcards_out";
    public static final String DATA_TYPE_IMAGE_JPEG = "image/jpeg";
    public static final String DATA_TYPE_NOTE = "application/ub-note";
    private int id;
    private int deckId;
    private String title;
    private int questionId;
    private int answerId;
    private String question;
    private String answer;
    private String questionType;
    private String answerType;
    private String note;
    private String catName;
    private boolean isLastCard;
    
    /**
     * Builds the end-of-deck sentinel returned by getLastCard: isLastCard is true, and id, title
     * and content stay unset.
     */
    private FlashCardOld()
    {
        this.questionType = "";
        this.answerType = "";
        this.note = null;
        this.catName = "";
        this.isLastCard = true;
    }
    
  /**
   * Reads the current row. The question and answer columns hold ids of flashcards_data rows, not
   * text, so the text fields stay null until they are set.
   */
  public FlashCardOld(Cursor c)
    throws SQLException
  {
    this.questionType = "";
    this.answerType = "";
    this.note = null;
    this.catName = "";
    this.isLastCard = false;
    
    this.id = c.getInt(c.getColumnIndexOrThrow("id"));
    this.deckId = c.getInt(c.getColumnIndexOrThrow("deck_id"));
    this.title = c.getString(c.getColumnIndexOrThrow("title"));
    this.questionId = c.getInt(c.getColumnIndexOrThrow("question"));
    this.answerId = c.getInt(c.getColumnIndexOrThrow("answer"));
  }
    
  public int getId()
  {
    return this.id;
  }
  
  public int getDeckId()
  {
    return this.deckId;
  }
  
  public String getTitle()
  {
    return this.title;
  }
  
  public int getQuestionId()
  {
    return this.questionId;
  }
  
  public int getAnswerId()
  {
    return this.answerId;
  }
  
  public String getQuestion()
  {
    return this.question;
  }
  
  public String getQuestionType()
  {
    return this.questionType;
  }
  
  public String getAnswer()
  {
    return this.answer;
  }
  
  public String getAnswerType()
  {
    return this.answerType;
  }
  
  public String getNotes()
  {
    return this.note;
  }
  
  /**
   * An answer of the form l:code:rest yields code, so l:geo:map gives geo; any other answer, or
   * null, gives an empty string.
   */
  public String getCatcode()
  {
    String catcode = "";
    if ((this.answer != null) && (this.answer.startsWith("l:"))) {
      catcode = this.answer.substring(2, this.answer.indexOf(":", 2));
    }
    return catcode;
  }
  
  public String getCatName()
  {
    return this.catName;
  }
  
  public void setQuestion(String question)
  {
    this.question = question;
  }
  
  public void setQuestionType(String type)
  {
    this.questionType = type;
  }
  
  public void setAnswer(String answer)
  {
    this.answer = answer;
  }
  
  public void setAnswerType(String type)
  {
    this.answerType = type;
  }
  
  public void setNote(String note)
  {
    this.note = note;
  }
  
  public void setCatName(String catName)
  {
    this.catName = catName;
  }
  
    /**
     * Finds the data row with the given id and appends its type to retType when a buffer is
     * passed. It then converts the blob by type: links go through loadLink, plain text is decoded
     * with the platform charset, JPEG becomes an inline base64 img tag, and HTML has its embedded
     * images resolved. Any other type, a missing row or a query error yields null, though the type
     * is still appended when the row exists.
     */
    private String loadData(SQLiteDatabase db, int dataId, StringBuffer retType)
    {
      String retString = null;
      try
      {
            Cursor c = db.query(flashcardsDataTableName, new String[] { "id", "flashcard_id", "type", "data" }, "id=\"" + dataId + "\"", null, null, null, null);
            if ((c != null) && (c.getCount() > 0))
            {
              c.moveToFirst();
              String typeString = c.getString(c.getColumnIndexOrThrow("type"));
              if (retType != null) {
                retType.append(typeString);
              }
              if (typeString.equals("application/ub-link"))
              {
                byte[] dataBytes = c.getBlob(c.getColumnIndexOrThrow("data"));
                retString = loadLink(new String(dataBytes));
              }
              else
              {
                if (typeString.equals("text/plain"))
                {
                  byte[] dataBytes = c.getBlob(c.getColumnIndexOrThrow("data"));
                  retString = new String(dataBytes);
                }
                else
                {
                  if (typeString.equals("image/jpeg"))
                  {
                    byte[] dataBytes = c.getBlob(c.getColumnIndexOrThrow("data"));
                    try
                    {
                      // Base64 output is ASCII, so it is decoded with that charset to build the
                      // data URI.
                      retString = "<img src=\"data:image/jpeg;base64," + new String(new Base64().encode(dataBytes), "ASCII") + "\" />";
                    }
                    catch (UnsupportedEncodingException e)
                    {
                      Log.e("ub", "FlashCard.loadData " + e.toString());
                    }
                  }
                  else if (typeString.equals("text/html"))
                  {
                    byte[] dataBytes = c.getBlob(c.getColumnIndexOrThrow("data"));
                    retString = loadFlashCardHTML(new String(dataBytes), db);
                  }
                }
              }
            }
            if (c != null) {
              c.close();
            }
      }
      catch (SQLException e)
      {
          Log.e("ub", "FlashCard.loadData exception on query" + e.toString());
      }
      return retString;
    }
    
    /**
     * Rewrites l:code:target to ap:target by dropping the prefix and everything up to the next
     * colon. For example, l:geo:maps/1 becomes ap:maps/1, and with no second colon l:geo becomes
     * ap:geo. Other strings pass through unchanged.
     */
    private String loadLink(String str)
    {
      StringBuffer sb = new StringBuffer();
      if (str.startsWith("l:"))
      {
        String tmpStr = str.substring(2);
        tmpStr = tmpStr.substring(tmpStr.indexOf(":") + 1);
        tmpStr = "ap:" + tmpStr;
        if (tmpStr != null) {
          sb.append(tmpStr);
        }
      }
      else
      {
        sb.append(str);
      }
      return sb.toString();
    }
    
    /**
     * Replaces each img tag containing an fcdid: reference with the content of the referenced data
     * row. For <p><img src="fcdid:12" /></p>, the tag runs from the last < before the marker to
     * the next >, and the id 12 is read up to the following quote. The result is <p> plus
     * loadData(12) plus </p>.
     */
    private String loadFlashCardHTML(String str, SQLiteDatabase db)
    {
      int fcdIdStart = 0;
      String tmpStr = null;
      String header = null;
      String trailer = null;
      int searchFrom = 0;
      while (fcdIdStart != -1)
      {
            fcdIdStart = str.indexOf("fcdid:", searchFrom);
            if (fcdIdStart != -1)
            {
              searchFrom = fcdIdStart + 6;
              tmpStr = str.substring(0, fcdIdStart);
              int tagStart = tmpStr.lastIndexOf('<');
              if (tagStart != -1)
              {
                // A marker counts only when the text from the nearest preceding < contains img;
                // otherwise the search just moves past it.
                int imgTagStart = tmpStr.indexOf("img", tagStart);
                if (imgTagStart != -1)
                {
                  int fcdIdEnd = str.indexOf("\"", fcdIdStart + 6);
                  int imgTagEnd = str.indexOf(">", fcdIdStart + 6);
                  String imgHtml = "";
                  if (fcdIdEnd != -1) {
                    imgHtml = loadData(db, Integer.parseInt(str.substring(fcdIdStart + 6, fcdIdEnd)), null);
                  }
                  trailer = "";
                  // With no closing > after the marker, the rest of the string is dropped.
                  if (imgTagEnd != -1) {
                    trailer = str.substring(imgTagEnd + 1);
                  }
                  header = str.substring(0, tagStart);
                  header = header + imgHtml;
                  str = header + trailer;
                  // The string was rebuilt, so the old positions are stale and the scan restarts
                  // from the beginning, covering the inserted text as well.
                  searchFrom = 0;
                }
              }
            }
      }
      return str;
    }
        
    /**
     * Returns the first note row stored for this card's id, decoded with the platform charset, or
     * null when there is none or the query fails.
     */
    private String loadNote(SQLiteDatabase db)
    {
      String noteStr = null;
      try
      {
            Cursor c = db.query(flashcardsDataTableName, new String[] { "data" }, "flashcard_id=\"" + getId() + "\" AND type=\"" + "application/ub-note" + "\"", null, null, null, null);
            if ((c != null) && (c.getCount() > 0))
            {
              c.moveToFirst();
              byte[] dataBytes = c.getBlob(c.getColumnIndexOrThrow("data"));
              noteStr = new String(dataBytes);
            }
            if (c != null) {
              c.close();
            }
      }
      catch (SQLException e)
      {
          Log.e("ub", "FlashCard.loadNote exception on query" + e.toString());
      }
      return noteStr;
    }
        
  /**
   * Returns a cursor over every column of this deck's cards; the caller closes it.
   */
  public static Cursor queryFlashCards(SQLiteDatabase db, int deckId)
  {
    return db.query("flashcards", new String[] { "*" }, "deck_id=\"" + deckId + "\"", null, null, null, null);
  }
  
  /**
   * Maps each card id to a card holding only its row fields; a repeated id keeps the last row. A
   * query error is logged and whatever was collected so far is returned, so the result is never
   * null.
   */
  public static HashMap<Integer, FlashCardOld> getAllFlashCardsFromDB(SQLiteDatabase db, int deckId)
  {
    HashMap<Integer, FlashCardOld> retHash = new HashMap<>();
    try
    {
      Cursor c = queryFlashCards(db, deckId);
      if (c != null)
      {
        int n = c.getCount();
        c.moveToFirst();
        for (int i = 0; i < n; i++)
        {
          FlashCardOld fc = new FlashCardOld(c);
          retHash.put(Integer.valueOf(fc.getId()), fc);
          c.moveToNext();
        }
        c.close();
      }
    }
    catch (SQLException e)
    {
      Log.e("ub", "Exception on query" + e.toString());
    }
    return retHash;
  }
    
    /**
     * Lists the deck's card ids in cursor order; the list is empty when the deck has no cards or
     * the query fails.
     */
    public static Vector<Integer> getAllFlashCardIDsFromDB(SQLiteDatabase db, int deckId)
    {
        Vector<Integer> retVect = new Vector<>();
        try
        {
            Cursor c = db.query(flashcardsTableName, new String[] { "id" }, "deck_id=\"" + deckId + "\"", null, null, null, null);
            if (c != null)
            {
              int n = c.getCount();
              c.moveToFirst();
              for (int i = 0; i < n; i++)
              {
                int id = c.getInt(c.getColumnIndexOrThrow("id"));
                retVect.add(Integer.valueOf(id));
                c.moveToNext();
              }
              c.close();
            }
        }
        catch (SQLException e)
        {
          Log.e("ub", "Exception on query" + e.toString());
        }
        return retVect;
    }
    
  /**
   * Loads the card row, then its question, answer and note from flashcards_data, so the returned
   * card is fully filled. Returns null when no card has this id or a query throws.
   */
  public static FlashCardOld getFullFlashCard(SQLiteDatabase db, int flashCardId)
  {
    try
    {
      Cursor c = db.query("flashcards", new String[] { "*" }, "id=\"" + flashCardId + "\"", null, null, null, null);
      if ((c != null) && (c.getCount() > 0))
      {
        c.moveToFirst();
        FlashCardOld fc = new FlashCardOld(c);
        c.close();
        StringBuffer retType = new StringBuffer();
        fc.setQuestion(fc.loadData(db, fc.getQuestionId(), retType));
        fc.setQuestionType(retType.toString());
        // A new buffer is needed because loadData appends; reusing the first would prefix the
        // answer type with the question type.
        retType = new StringBuffer();
        fc.setAnswer(fc.loadData(db, fc.getAnswerId(), retType));
        fc.setAnswerType(retType.toString());
        
        fc.setNote(fc.loadNote(db));
        
        return fc;
      }
      if (c != null) {
        c.close();
      }
    }
    catch (SQLException e)
    {
      Log.e("ub", "Exception on query" + e.toString());
    }
    return null;
  }
    
  public boolean isLastCard()
  {
    return this.isLastCard;
  }
  
  /**
   * Each call makes a new sentinel, and only this path sets isLastCard to true.
   */
  public static FlashCardOld getLastCard()
  {
    return new FlashCardOld();
  }
}
