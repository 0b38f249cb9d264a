/*
 * Models one flashcard read from the flashcards table, with its content resolved from
 * flashcards_data on demand. getAllFlashCardsFromDB builds cards holding only row fields (id,
 * deck, title, question and answer data ids). getFullFlashCard also runs loadData for the question
 * and the answer, recording each MIME type, and loadNote for the note. loadData turns a data row
 * into display text by type, and for HTML it calls back into itself through loadFlashCardHTML to
 * inline referenced images. getLastCard returns a content-less sentinel recognised through
 * isLastCard.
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

public class FlashCard {
	public static final String flashcardsTableName = "flashcards";
	public static final String flashcardsOutTableName = "flashcards_out";
	private int id;
	private int deckId;
	private String title;
	private int questionId;
	private int answerId;
	private String question;
	private String questionType = "";
	private String answer;
	private String answerType = "";
	private String note = null;
	private String catName = "";
	
	public static final String DATA_TYPE_TEXT_PLAIN = "text/plain";
	public static final String DATA_TYPE_TEXT_HTML = "text/html";
	public static final String DATA_TYPE_APP_LINK = "application/ub-link";
	public static final String DATA_TYPE_NOTE = "application/ub-note";
	public static final String DATA_TYPE_IMAGE_JPEG = "image/jpeg";
	
	/**
	 * True only for the instance made by the private constructor, so callers can test isLastCard
	 * instead of comparing against null.
	 */
	private boolean isLastCard = false;
	
	private FlashCard() {
		isLastCard = true;
	}
	
	/**
	 * Reads the cursor's current row, so the caller must position the cursor first. The question
	 * and answer columns hold flashcards_data row ids, not text. Content, types and note stay at
	 * their defaults until getFullFlashCard fills them. getColumnIndexOrThrow throws
	 * IllegalArgumentException if a column is absent.
	 */
	public FlashCard(Cursor c)  throws SQLException {
    	id = c.getInt(c.getColumnIndexOrThrow("id"));
    	deckId = c.getInt(c.getColumnIndexOrThrow("deck_id"));
    	title = c.getString(c.getColumnIndexOrThrow("title"));
    	questionId = c.getInt(c.getColumnIndexOrThrow("question"));
    	answerId = c.getInt(c.getColumnIndexOrThrow("answer"));
	}
	
	public int getId() {
		return id;
	}
	public int getDeckId() {
		return deckId;
	}
	public String getTitle() {
		return title;
	}
	public int getQuestionId() {
		return questionId;
	}
	public int getAnswerId() {
		return answerId;
	}
	public String getQuestion() {
		return question;
	}
	public String getQuestionType() {
		return questionType;
	}
	public String getAnswer() {
		return answer;
	}
	public String getAnswerType() {
		return answerType;
	}
	
	public String getNotes() {
		return note;
	}
	
	/**
	 * Takes the text between a leading "l:" and the next colon, so "l:abc:xyz" yields "abc".
	 * Returns "" when the answer is null or lacks the prefix.
	 */
	public String getCatcode() {
		String ret = "";
		if(answer != null && answer.startsWith("l:")) {
			ret = answer.substring(2, answer.indexOf(":",2));
		}
		return ret;
	}
	
	public String getCatName() {
		return catName;
	}

	public void setQuestion(String s) {
		question = s;
	}
	
	public void setQuestionType(String s) {
		questionType = s;
	}
	
	public void setAnswer(String s) {
		answer = s;
	}
	
	public void setAnswerType(String s) {
		answerType = s;
	}
	
	public void setNote(String s) {
		note = s;
	}
	
	public void setCatName(String s) {
		catName = s;
	}
	
	/**
	 * Loads one flashcards_data row by its id and converts the blob by MIME type. When sb is
	 * non-null the type is appended to it, which is how getFullFlashCard learns each type. Returns
	 * null for no row, an unmatched type or a query failure. The cursor is always closed in
	 * finally.
	 */
	private String loadData(SQLiteDatabase db, int dataId, StringBuffer sb) {
		String ret = null;
        String[] cols = {"id","flashcard_id","type","data"};
        Cursor c = null;
        try {
			c = db.query("flashcards_data", cols, "id=\"" + dataId + "\"", null, null, null, null);
	        if(c != null && c.getCount() > 0) {
	        	c.moveToFirst();
	        	String type = c.getString(c.getColumnIndexOrThrow("type"));
	        	if(sb != null) {
	        		sb.append(type);
	        	}
	        	if(type.equals(DATA_TYPE_APP_LINK)) {
	            	byte[] img = c.getBlob(c.getColumnIndexOrThrow("data"));
	            	// new String(byte[]) decodes with the platform default charset.
	            	String str = new String(img);
	            	ret = loadLink(str);	            	
	        	} else if(type.equals(DATA_TYPE_TEXT_PLAIN)) {
	            	byte[] img = c.getBlob(c.getColumnIndexOrThrow("data"));
	            	String str = new String(img);
	            	ret = str;	            	
	        	} else if(type.equals(DATA_TYPE_IMAGE_JPEG)) {
	            	byte[] img = c.getBlob(c.getColumnIndexOrThrow("data"));
	            	try {
	            		// Embeds the JPEG bytes as a base64 data URI inside an img tag, so the
	            		// image can be shown inline within HTML.
	            		String str = new String(new Base64().encode(img), "ASCII");
	            		ret = "<img src=\"data:image/jpeg;base64," + str + "\" />";
	            	} catch (UnsupportedEncodingException e) {
						Log.e("ub","FlashCard.loadData " + e.toString());
					}
	        	} else if(type.equals(DATA_TYPE_TEXT_HTML)) {
	            	byte[] img = c.getBlob(c.getColumnIndexOrThrow("data"));
	            	String str = new String(img);
	            	ret = loadFlashCardHTML(str, db);
	        	}
	        }
		} catch (SQLException e) {
			Log.e("ub","FlashCard.loadData exception on query" + e.toString());
		} finally {
			if(c != null) c.close();
		}
		return ret;
	}
	
	/**
	 * Rewrites "l:<type>:<target>" to "ap:<target>" and returns any other string unchanged.
	 * Example: "l:abc:123" gives link "abc:123", typeEnd 3, and result "ap:123". If no colon
	 * follows the prefix, typeEnd is -1 and the whole link is kept after "ap:".
	 */
	private String loadLink(String s) {
		StringBuffer sb = new StringBuffer();
		if(s.startsWith("l:")) {
			String link = s.substring(2);
			int typeEnd = link.indexOf(":");
			String toAndroid = "ap:" + link.substring(typeEnd+1);
			if(toAndroid != null)
				sb.append(toAndroid);
		} else {
			sb.append(s);
		}
		return sb.toString();
	}
	
	
	/**
	 * Replaces each img tag containing an "fcdid:<id>" reference with loadData's output for that
	 * id, typically a data-URI img tag. Example: "<p><img src=\"fcdid:12\"/></p>" becomes "<p>" +
	 * loadData(12) + "</p>". A marker that is not inside an img tag is skipped by moving past it.
	 */
	private String loadFlashCardHTML(String html, SQLiteDatabase db) {
		int fcdIDStart = 0;
		
		int searchFrom = 0;
		while(fcdIDStart != -1) {
			fcdIDStart = html.indexOf("fcdid:", searchFrom);
			if(fcdIDStart != -1) {
				searchFrom = fcdIDStart + 6;
				// back up to previous '<'
				int pStart = html.lastIndexOf('<', fcdIDStart);
				// now find img tag between the '<' and the fcdid
				if(pStart != -1) {
					String afterTagStart = html.substring(pStart, fcdIDStart);
					int imgTagStart = afterTagStart.indexOf("img");
					if(imgTagStart != -1) {
						// The id runs up to the next double quote. A non-numeric id makes parseInt
						// throw NumberFormatException, which is not caught here or in
						// getFullFlashCard.
						int fcdIDEnd = html.indexOf("\"", fcdIDStart + 6); // closing '\"' after the id
						int imgIDEnd = html.indexOf(">", fcdIDStart + 6); // first occurance of '>'
						String img = "";
						if(fcdIDEnd != -1) {
							String fcIDStr = html.substring(fcdIDStart + 6, fcdIDEnd);
							int flashID = Integer.parseInt(fcIDStr);
							img = loadData(db, flashID, null);
						}
						
						String imgTagEnd = "";
						if(imgIDEnd != -1) {
							// If no '>' follows the marker, the rest of the HTML is dropped.
							imgTagEnd = html.substring(imgIDEnd + 1); // 1 past the tag's '>'
						}
						
						String firstHalf = html.substring(0, pStart);
						firstHalf += img;
						html = firstHalf + imgTagEnd;
						// Searching resumes after the inserted content, so markers inside loaded
						// data are not scanned again.
						searchFrom = firstHalf.length();
										
					}
				}
			}
		}
		return html;
	}
	
	
	/**
	 * Returns the data of the first note-type row for this card's id, or null when there is none
	 * or the query fails.
	 */
	private String loadNote(SQLiteDatabase db) {
		String ret = null;
        String[] cols = {"data"};
        Cursor c = null;
        try {
			c = db.query("flashcards_data", cols, "flashcard_id=\"" + getId() 
					+ "\" AND type=\"" + DATA_TYPE_NOTE + "\"", null, null, null, null);
	        if(c != null && c.getCount() > 0) {
	        	c.moveToFirst();
	        	byte[] img = c.getBlob(c.getColumnIndexOrThrow("data"));
	        	String str = new String(img);
	        	ret = str;	        	
	        }
		} catch (SQLException e) {
			Log.e("ub","FlashCard.loadNote exception on query" + e.toString());
		} finally {
			if(c != null) c.close();
		}
		return ret;
	}

    /**
     * Returns an open cursor over every column of the deck's cards. The caller must close it.
     */
    public static Cursor queryFlashCards(SQLiteDatabase db, int deckID) 
    {
    	return db.query(flashcardsTableName, 
    			new String[] {"*"},
    			"deck_id=\"" + deckID + "\"",
    			null, null, null, null);
    }
	
    /**
     * Maps card id to a card built from row fields only, with no content loaded. The map is empty
     * when there are no rows or the query fails.
     */
    public static HashMap<Integer, FlashCard> getAllFlashCardsFromDB(SQLiteDatabase db, int deckID)
    {
    	HashMap<Integer, FlashCard> ret = new HashMap<Integer, FlashCard>();
    	Cursor c = null;
		try {
			c = queryFlashCards(db, deckID);
			if(c != null) {
				int count = c.getCount();
				c.moveToFirst();
				
				for(int i=0;i<count;i++) {
					FlashCard fc = new FlashCard(c);
					ret.put(Integer.valueOf(fc.getId()), fc);
					c.moveToNext();
				}
				
			}
		} catch (SQLException e) {
			Log.e("ub","Exception on query" + e.toString());
		} finally {
			if(c != null) c.close();
		}
		return ret;
    }
    
    /**
     * Returns the deck's card ids in cursor order. The result is empty on no rows or failure.
     */
    public static Vector<Integer> getAllFlashCardIDsFromDB(SQLiteDatabase db, int deckID)
    {
    	Vector<Integer> ret = new Vector<Integer>();
    	Cursor c = null;
		try {
			String selection = "deck_id=\"" + deckID + "\"";
			c = db.query(flashcardsTableName, 
	    			new String[] {"id"},
	    			selection,
	    			null, null, null, null);
			if(c != null) {
				int count = c.getCount();
				c.moveToFirst();
				
				for(int i=0;i<count;i++) {
					ret.add(Integer.valueOf(c.getInt(c.getColumnIndexOrThrow("id"))));
					c.moveToNext();
				}
				
			}
		} catch (SQLException e) {
			Log.e("ub","Exception on query" + e.toString());
		} finally {
			if(c != null) c.close();
		}
		return ret;
    }

    /**
     * Returns a fully loaded card, or null when no row has that id or the query fails.
     */
    public static FlashCard getFullFlashCard(SQLiteDatabase db, int flashCardID)
    {
    	FlashCard ret = null;
    	Cursor c = null;
		try {
			String selection = "id=\"" + flashCardID + "\"";
			c = db.query(flashcardsTableName, 
	    			new String[] {"*"},
	    			selection,
	    			null, null, null, null);
			if(c != null && c.getCount() > 0) {
				c.moveToFirst();
				
				FlashCard fc = new FlashCard(c);
				
				// now load up the questions/answers from the flashcards_data table
		        StringBuffer sb = new StringBuffer();
		        fc.setQuestion(fc.loadData(db, fc.getQuestionId(), sb));
		        fc.setQuestionType(sb.toString());
		        
		        // Uses a fresh buffer so the answer type is not appended after the question type.
		        sb = new StringBuffer();
		        fc.setAnswer(fc.loadData(db, fc.getAnswerId(), sb));
		        fc.setAnswerType(sb.toString());
		        
		        fc.setNote(fc.loadNote(db));		
		        ret = fc;
			}
		} catch (SQLException e) {
			Log.e("ub","Exception on query" + e.toString());
		} finally {
			if(c != null) c.close();
		}
		return ret;
    }
    
    /**
     * Sentinel card with default fields, for example id 0 and a null title, used only for its
     * isLastCard flag.
     */
    public static FlashCard getLastCard() {
    	return new FlashCard();
    }
    
    public boolean isLastCard() {
    	return isLastCard;
    }
}
