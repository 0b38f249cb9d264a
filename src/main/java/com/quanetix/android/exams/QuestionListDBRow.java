/*
 * Holds one stored question-list row, read column by column from a cursor by enum name, and prints
 * all four fields joined by carets through toString.
 */
package com.quanetix.android.exams;

import android.database.Cursor;

public class QuestionListDBRow {
	
	public String utid;
	public int sess_id;
	public String test_mode;
	public String question_list;
	
	public static enum QuestionListTableColumn { utid, sess_id, test_mode, question_list };
	/**
	 * Column SQL types paired with the enum by position; both must keep the same order and the
	 * same count of four.
	 */
	public static String[] QuestionListTableColumnTypes = {"TEXT", "INTEGER", "TEXT", "TEXT"};

	public QuestionListDBRow(Cursor c) {
		
		utid = c.getString(c.getColumnIndexOrThrow(QuestionListTableColumn.utid.name()));
		sess_id = c.getInt(c.getColumnIndexOrThrow(QuestionListTableColumn.sess_id.name()));
		test_mode = c.getString(c.getColumnIndexOrThrow(QuestionListTableColumn.test_mode.name()));
		question_list = c.getString(c.getColumnIndexOrThrow(QuestionListTableColumn.question_list.name()));
		
	}
	
	
	// for debugging
	private String getParamString() {
		
		return utid + "^" + sess_id + "^" + test_mode + "^" + question_list;
		
	}
	
    @Override
    public String toString() {
    	
        String objStr = getParamString();
        // getParamString always contains three carets, so it is never empty and this branch always
        // returns it.
        if (objStr != null && objStr.length() > 0) {
            return objStr;
        }
        return super.toString();
        
    }

}
