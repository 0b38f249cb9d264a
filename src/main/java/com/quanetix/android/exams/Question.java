/*
 * Represents one exam question identified by its cursor row (test id, code and order) and renders
 * it through an SQLStyleRecord built from the category's css property and mask. Each getHtml or
 * getHead call rebuilds that record through initialize, so no rendered state carries over between
 * calls. The answered and correct flags are separate and change only through their setters and
 * reset.
 */
package com.quanetix.android.exams;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.SQLStyleRecord;

public class Question {

	public static enum TQDBCol { test_id, code, q_order }
	
	private ContentCategory cat;
	private SQLStyleRecord sqlStyleRec = null;
	private boolean answered = false;
	private boolean correct = false;
	
	public int testId, code, qOrder;
	
	public Question(Cursor c, ContentCategory dbCat) {
		
		cat = dbCat;
		
		testId = c.getInt(c.getColumnIndexOrThrow(TQDBCol.test_id.name()));
		code = c.getInt(c.getColumnIndexOrThrow(TQDBCol.code.name()));
		qOrder = c.getInt(c.getColumnIndexOrThrow(TQDBCol.q_order.name()));
		
	}
	
	private void initialize(Context context, int questionNum, String mode) {
		
		Log.i("jjj", "initializing question qNum: " + questionNum + ", mode: " + mode);
		
		// The question number and mode reach the rendered page as data attributes on an empty
		// span.
		String includedHtml = "<span id=\"questionInformation\" data-number=\"" + questionNum + "\" data-mode=\"" + mode + "\"/>";
		
		sqlStyleRec = new SQLStyleRecord(context, code, cat, cat.getProperty(context, "css"), cat.getMask(), includedHtml, false);
		
	}

	public String getHtml(Context context, int questionNum, String mode) {
		
		initialize(context, questionNum, mode);
		
		return sqlStyleRec.getHTML();
		
	}
	
	public String getHead(Context context, String mode) {
		
		initialize(context, 1, mode); // mode/question num doesn't matter for just head
		
		return sqlStyleRec.getHead();
		
	}
	
	public void setAnswered() {
		answered = true;
	}
	
	/**
	 * Does not mark the question answered; callers set the two flags separately.
	 */
	public void setCorrect(boolean isCorrect) {
		correct = isCorrect;
	}
	
	public boolean getIsAnswered() {
		return answered;
	}
	
	public boolean getIsCorrect() {
		return correct;
	}
	
	public void reset() {
		answered = false;
		correct = false;
	}

}
