/*
 * Holds one row of per-question exam progress read from a cursor and turns it into a
 * caret-separated record for upload. The constructor looks up each column by its enum name, so the
 * enum must match the table's column names. getParamString formats the stored millisecond
 * timestamp and appends the integer for the given mode. toString uses ServerPolling's current
 * mode, so its output changes whenever that mode is set.
 */
package com.quanetix.android.exams;

import android.database.Cursor;

import com.quanetix.android.ExamActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ExamProgressDBRow {
	
	public String utid;
	public int sess_id;
	public int question_code;
	public String ans_list;
	public String correct;
	public String test_mode;
	public String time_stamp;
	public String sent_to_server;

	public static enum ExamProgTableColumn { utid, sess_id, question_code, ans_list, correct, test_mode, time_stamp, sent_to_server };
	/**
	 * SQL types for the columns, paired with the enum by position, so both lists must keep the
	 * same order and the same length of eight.
	 */
	public static String[] ExamProgTableColumnTypes = {"TEXT", "INTEGER", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"};

	public ExamProgressDBRow(Cursor c) {
		
		utid = c.getString(c.getColumnIndexOrThrow(ExamProgTableColumn.utid.name()));
		sess_id = c.getInt(c.getColumnIndexOrThrow(ExamProgTableColumn.sess_id.name()));
		question_code = c.getInt(c.getColumnIndexOrThrow(ExamProgTableColumn.question_code.name()));
		ans_list = c.getString(c.getColumnIndexOrThrow(ExamProgTableColumn.ans_list.name()));
		correct = c.getString(c.getColumnIndexOrThrow(ExamProgTableColumn.correct.name()));
		test_mode = c.getString(c.getColumnIndexOrThrow(ExamProgTableColumn.test_mode.name()));
		time_stamp = c.getString(c.getColumnIndexOrThrow(ExamProgTableColumn.time_stamp.name()));
		sent_to_server = c.getString(c.getColumnIndexOrThrow(ExamProgTableColumn.sent_to_server.name()));
		
	}
	
	// for the sync servlet
	public String getParamString(String outMode) {
		
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// time_stamp must hold decimal milliseconds; any other text makes parseLong throw
		// NumberFormatException.
		String timeStampStr = sdf.format(new Date(Long.parseLong(time_stamp)));

		int modeInt = ExamActivity.examModeStringToInt(outMode);

		String ansLetters = ans_list;
		
		// The mode comes from the outMode argument, not from this row's test_mode; correct and
		// sent_to_server are not included.
		return utid + "^" + sess_id + "^" + question_code + "^" + ansLetters + "^" + timeStampStr + "^" + modeInt;
		
	}

	
    @Override
    public String toString() {
    	
    	String outMode = ServerPolling.getInstance().getMode();
    	
    	String objStr = getParamString(outMode);
    	
        if (objStr != null && objStr.length() > 0) {
            return objStr;
        }
        return super.toString();
        
    }
	
	
}
