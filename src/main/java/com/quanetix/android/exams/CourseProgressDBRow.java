/*
 * Holds one course-progress row read from a database cursor and turns it into a caret-separated
 * report string, but only for rows that have a completion date. Column names come from the enum
 * constants' names, and the type array gives each column's SQL type in the same order as the enum.
 */
package com.quanetix.android.exams;

import android.database.Cursor;

import com.quanetix.android.ExamActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CourseProgressDBRow {

    public String utid;
    public int sess_id;
    public String test_mode;
    public String completion_date;
    public String reset_date;
    public String sent_to_server;

    /**
     * Must stay parallel to CourseProgTableColumn: entry i is the SQL type of the i-th enum
     * constant, so there are six entries for six columns.
     */
    public static String[] CourseProgTableColumnTypes = {"TEXT", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT"};

    public enum CourseProgTableColumn {utid, sess_id, test_mode, completion_date, reset_date, sent_to_server}

    ;

    /**
     * Reads the cursor's current row; getColumnIndexOrThrow throws IllegalArgumentException if any
     * of the six columns is missing from the query.
     */
    public CourseProgressDBRow(Cursor cr) {
        utid = cr.getString(cr.getColumnIndexOrThrow(CourseProgTableColumn.utid.name()));
        sess_id = cr.getInt(cr.getColumnIndexOrThrow(CourseProgTableColumn.sess_id.name()));
        test_mode = cr.getString(cr.getColumnIndexOrThrow(CourseProgTableColumn.test_mode.name()));
        completion_date = cr.getString(cr.getColumnIndexOrThrow(CourseProgTableColumn.completion_date.name()));
        reset_date = cr.getString(cr.getColumnIndexOrThrow(CourseProgTableColumn.reset_date.name()));
        sent_to_server = cr.getString(cr.getColumnIndexOrThrow(CourseProgTableColumn.sent_to_server.name()));
    }

    public String getParamString() {
        // if completion date is blank, then don't report this row
        if (completion_date == null || completion_date.length() == 0) return null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // completion_date is read as epoch milliseconds and formatted in the default time zone,
        // and the mode string goes through ExamActivity.examModeStringToInt. For example, utid
        // "5-2-7" and session 3 give "5-2-7^3^<date time>^<mode number>". A non-numeric date
        // throws NumberFormatException.
        return utid + "^" + sess_id + "^" + sdf.format(new Date(Long.parseLong(completion_date))) + "^" + ExamActivity.examModeStringToInt(test_mode);
    }

    @Override
    public String toString() {
        // Rows without a completion date yield null here, so they fall back to the default Object
        // text.
        String ps = getParamString();
        if (ps != null && ps.length() > 0) return ps;
        return super.toString();
    }
}
