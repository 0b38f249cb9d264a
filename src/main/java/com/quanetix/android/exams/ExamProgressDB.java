/*
 * Keeps a learner's exam progress in a local SQLite database with three tables. course_prog holds
 * one row per exam session, keyed by utid, sess_id and test_mode, with its completion and reset
 * dates. exam_prog holds the answers given to each question, and question_list holds the
 * comma-separated question codes chosen for a session. Callers get the shared instance from getDB,
 * open or reuse a session with getExamSession, record questions and answers with setQuestionList
 * and updateQuestion, and close the session with completeExam or resetExam. Writes to course_prog
 * and exam_prog mark rows with sent_to_server "false"; the getUnsent methods collect those rows
 * and the setUnsent methods flip the flag to "true".
 */
package com.quanetix.android.exams;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetix.android.exams.CourseProgressDBRow.CourseProgTableColumn;
import com.quanetix.android.exams.ExamProgressDBRow.ExamProgTableColumn;

import java.io.File;
import java.util.ArrayList;

/**
 * Singleton around one SQLiteDatabase connection. Dates and timestamps are stored as text holding
 * System.currentTimeMillis(), and an empty string means the date is not set.
 */
public class ExamProgressDB {
    /**
     * Each constant's name() is used as the SQL table name, so renaming a constant points the code
     * at a different table.
     */
    public enum DBTable {course_prog, exam_prog, question_list};

    /**
     * Shared instance returned by getDB; it is cleared when the database file has disappeared or
     * after removeAll closes the connection.
     */
    private static ExamProgressDB instance;

    private static final String DB_NAME = "quizprog.db";

    /**
     * Stays null when opening or creating the database failed, which getDB uses to throw the
     * instance away.
     */
    private SQLiteDatabase sqliteDB = null;

    /**
     * Opens the database and creates any missing tables; on SQLException it logs and leaves
     * sqliteDB null instead of throwing.
     */
    private ExamProgressDB(Context c) {
        try {
            // Mode 0 is Context.MODE_PRIVATE and there is no cursor factory.
            sqliteDB = c.openOrCreateDatabase(DB_NAME, 0, null);
            if(sqliteDB != null) {
                // Column definitions come from getColNames; IF NOT EXISTS keeps existing tables
                // and their data untouched on later opens, so added enum columns are not added to
                // an old table here.
                String SQLiteCreateCourseProgress = "CREATE TABLE IF NOT EXISTS " + DBTable.course_prog.name() + " (" +
                        getColNames(DBTable.course_prog) + ");";
                sqliteDB.execSQL(SQLiteCreateCourseProgress);
                String SQLiteCreateExamProgress = "CREATE TABLE IF NOT EXISTS " + DBTable.exam_prog.name() + " (" +
                        getColNames(DBTable.exam_prog) + ");";
                sqliteDB.execSQL(SQLiteCreateExamProgress);
                String SQLiteCreateQuestionList = "CREATE TABLE IF NOT EXISTS " + DBTable.question_list.name() + " (" +
                        getColNames(DBTable.question_list) + ");";
                sqliteDB.execSQL(SQLiteCreateQuestionList);
            }
        } catch(SQLException e) {
            Log.i("jjj", e.toString());
            sqliteDB = null;
        }
    }

    /**
     * Returns null when the database cannot be opened, so callers must check the result. The file
     * check runs first so that an instance whose file was deleted is rebuilt rather than reused.
     */
    public static ExamProgressDB getDB(Context c) {
        File dbF = c.getDatabasePath(DB_NAME);
        if(!dbF.exists())
            instance = null;
        if(instance == null) {
            instance = new ExamProgressDB(c);
            if(instance.sqliteDB == null)
                instance = null;
        }
        return instance;
    }

    /**
     * Does nothing until some getDB call has created the instance; otherwise it logs every
     * exam_prog row, oldest time_stamp first.
     */
    public static void dbLogDump(Context c) {
        if(instance == null)
            return;

        ExamProgressDB epDB = getDB(c);
        Cursor cur = epDB.sqliteDB.query(DBTable.exam_prog.name(), new String[] {"*"},
                null, null, null, null, ExamProgressDBRow.ExamProgTableColumn.time_stamp.name());
        // The loop is driven by getCount, so an empty table logs only the row count.
        cur.moveToFirst();
        int nRows = cur.getCount();
        Log.i("UB_EXAM", "num rows in exam_link prog table: " + nRows);
        for(int r=0; r<nRows; r++) {
            ExamProgressDBRow eRow = new ExamProgressDBRow(cur);
            Log.i("UB_EXAM", eRow.toString());
            cur.moveToNext();
        }
        cur.close();
    }

    /**
     * Empties all three tables and closes the connection. The file stays on disk, so the next
     * getDB builds a fresh instance over it, and this object must not be used again.
     */
    public void removeAll() {
        sqliteDB.delete(DBTable.course_prog.name(), null, null);
        sqliteDB.delete(DBTable.exam_prog.name(), null, null);
        sqliteDB.delete(DBTable.question_list.name(), null, null);
        sqliteDB.close();
        if(instance == this)
            instance = null;
    }

    /**
     * Builds the column list for CREATE TABLE by pairing each enum constant with the type string
     * at the same index, so each type array needs at least as many entries as its enum has
     * constants, in the same order. With columns a, b and types X, Y the loop yields "a X,b Y,"
     * and the substring trims it to "a X,b Y".
     */
    public String getColNames(DBTable offlineDBTable) {
        String colNames = "";
        switch(offlineDBTable) {
            case course_prog: {
                CourseProgressDBRow.CourseProgTableColumn[] colVals =
                        CourseProgressDBRow.CourseProgTableColumn.values();
                int colTypeIdx = 0;
                for(CourseProgressDBRow.CourseProgTableColumn colVal : colVals) {
                    colNames += colVal.name() + " " +
                            CourseProgressDBRow.CourseProgTableColumnTypes[colTypeIdx] + ",";
                    colTypeIdx++;
                }
                // Drops the trailing comma; this needs at least one column, since substring(0, -1)
                // throws.
                colNames = colNames.substring(0, colNames.length()-1);
            } break;
            case exam_prog: {
                ExamProgressDBRow.ExamProgTableColumn[] colVals = ExamProgressDBRow.ExamProgTableColumn.values();
                int colTypeIdx = 0;
                for(ExamProgressDBRow.ExamProgTableColumn colVal : colVals) {
                    colNames += colVal.name() + " " +
                            ExamProgressDBRow.ExamProgTableColumnTypes[colTypeIdx] + ",";
                    colTypeIdx++;
                }
                colNames = colNames.substring(0, colNames.length()-1);
            } break;
            case question_list: {
                QuestionListDBRow.QuestionListTableColumn[] colVals = QuestionListDBRow.QuestionListTableColumn.values();
                int colTypeIdx = 0;
                for(QuestionListDBRow.QuestionListTableColumn colVal : colVals) {
                    colNames += colVal.name() + " " + QuestionListDBRow.QuestionListTableColumnTypes[colTypeIdx] + ",";
                    colTypeIdx++;
                }
                colNames = colNames.substring(0, colNames.length()-1);
            } break;
        }
        return colNames;
    }

    /**
     * Returns the test_mode of each course_prog row for this utid whose reset_date is null or
     * empty. A session completed in "test" mode keeps an empty reset_date and is still listed. A
     * mode appears once per such session, so it can repeat.
     */
    public ArrayList<String> getOpenSessionsForExam(String utid) {
        ArrayList<String> sessions = new ArrayList<>();
        Cursor cur;
        int nRows;

        // Counts the matching rows first; when the count is zero the second query is skipped and
        // the empty list is returned.
        cur = sqliteDB.query(DBTable.course_prog.name(),
                new String[] {"count(*)"},
                ExamProgTableColumn.utid.name() + "=?",
                new String[] {utid},
                null, null, null);
        cur.moveToFirst();
        int nSessions = cur.getInt(0);
        cur.close();

        if(nSessions > 0) {
            cur = sqliteDB.query(DBTable.course_prog.name(),
                    new String[]{CourseProgTableColumn.test_mode.name(), CourseProgTableColumn.reset_date.name()},
                    ExamProgTableColumn.utid.name() + "=?",
                    new String[]{utid},
                    null, null, null);
            cur.moveToFirst();
            nRows = cur.getCount();
            for (int r = 0; r < nRows; r++) {
                String type = cur.getString(0);
                String resetDate = cur.getString(1);
                if (resetDate == null || resetDate.length() == 0)
                    sessions.add(type);
                cur.moveToNext();
            }
            cur.close();
        }
        return sessions;
    }

    /**
     * Returns the session id to use for this utid and mode: the newest session unless it has been
     * reset, in which case the next id. With createNewSessionIfNeeded false it only computes the
     * id and writes nothing.
     */
    public int getExamSession(String utid, String mode, boolean createNewSessionIfNeeded) {

        boolean createNewSession = false; // default to using the most recent open session
        int sessID = 0;
        Cursor cur;

        cur = sqliteDB.query(DBTable.course_prog.name(),
                new String[] {"count(*)"},
                ExamProgTableColumn.utid.name() + "=? and " +
                        ExamProgTableColumn.test_mode.name() + "=?",
                new String[] {utid, mode},
                null, null, null);
        cur.moveToFirst();
        int nSessions = cur.getInt(0);
        cur.close();

        // No session yet for this utid and mode, so numbering starts at 0.
        if(nSessions == 0) {
            sessID = 0;
            createNewSession = true;
        } else {
            // With a MAX() aggregate, SQLite takes the bare reset_date column from the row holding
            // the maximum sess_id, so this reads the newest session's reset date. Example:
            // sessions 0 and 1 exist and session 1 has a non-empty reset_date, so 2 is returned
            // and a row for 2 is inserted; if session 1's reset_date is empty, 1 is returned with
            // no insert.
            cur = sqliteDB.query(DBTable.course_prog.name(),
                    new String[]{"MAX(" + CourseProgTableColumn.sess_id.name() + ")",
                            CourseProgTableColumn.reset_date.name()},
                    ExamProgTableColumn.utid.name() + "=? and " +
                            ExamProgTableColumn.test_mode.name() + "=?",
                    new String[]{utid, mode},
                    null, null, null);
            cur.moveToFirst();
            sessID = cur.getInt(0);
            String lastResetDate = cur.getString(1);
            if (lastResetDate != null && lastResetDate.length() != 0) {
                sessID++; // last session has been reset, start a new one
                createNewSession = true;
            }
            cur.close();
        }

        // The new row starts with empty completion and reset dates, which is what makes it count
        // as open here and in getOpenSessionsForExam.
        if(createNewSession && createNewSessionIfNeeded) {
            // make a new row in the course_prog table to reflect the newly started exam
            ContentValues vals = new ContentValues();
            vals.put(CourseProgTableColumn.utid.name(), utid);
            vals.put(CourseProgTableColumn.sess_id.name(), sessID);
            vals.put(CourseProgTableColumn.test_mode.name(), mode);
            vals.put(CourseProgTableColumn.completion_date.name(), "");
            vals.put(CourseProgTableColumn.reset_date.name(), "");
            vals.put(CourseProgTableColumn.sent_to_server.name(), "false");
            sqliteDB.insert(DBTable.course_prog.name(), null, vals);
        }

        return sessID;
    }

    /**
     * Marks the session row as completed now and flags it for sending again; nothing happens when
     * no row matches. The query only checks whether the row exists.
     */
    public void completeExam(String utid, int sessID, String mode, String testType) {
        // update the course progress table. gets row for this exam, updates the completion date.
        Cursor cur = sqliteDB.query(DBTable.course_prog.name(), new String[] {"*"},
                CourseProgTableColumn.utid.name() + "=? and " +
                CourseProgTableColumn.sess_id.name() + "=? and " +
                CourseProgTableColumn.test_mode.name() + "=?",
                new String[] {utid, "" + sessID, mode},
                null, null, null);
        cur.moveToFirst();
        int nRows = cur.getCount();
        if(nRows > 0) {
            ContentValues vals = new ContentValues();
            long date = System.currentTimeMillis();
            vals.put(CourseProgTableColumn.completion_date.name(), "" + date);
            // In "test" mode reset_date stays empty, so getExamSession keeps returning this
            // session. Any other testType also stamps reset_date, so the next getExamSession for
            // that mode opens sessID + 1.
            vals.put(CourseProgTableColumn.reset_date.name(), testType.equals("test") ? "" : "" + date);
            vals.put(CourseProgTableColumn.sent_to_server.name(), "false");
            sqliteDB.update(DBTable.course_prog.name(), vals,
                    CourseProgTableColumn.utid.name() + "=? and " +
                    CourseProgTableColumn.sess_id.name() + "=? and " +
                    CourseProgTableColumn.test_mode.name() + "=?",
                    new String[] {utid, "" + sessID, mode});
        }
        cur.close();
    }

    /**
     * Stamps reset_date with the current time, so the next getExamSession for this utid and mode
     * starts a new session; completion_date is left as it was.
     */
    public void resetExam(String utid, int sessID, String mode) {
        Cursor cur = sqliteDB.query(DBTable.course_prog.name(), new String[] {"*"},
                CourseProgTableColumn.utid.name() + "=? and " +
                        CourseProgTableColumn.sess_id.name() + "=? and " +
                        CourseProgTableColumn.test_mode.name() + "=?",
                new String[] {utid, "" + sessID, mode},
                null, null, null);
        cur.moveToFirst();
        int nRows = cur.getCount();
        if(nRows > 0) {
            ContentValues vals = new ContentValues();
            long date = System.currentTimeMillis();
            vals.put(CourseProgTableColumn.reset_date.name(), "" + date);
            vals.put(CourseProgTableColumn.sent_to_server.name(), "false");
            sqliteDB.update(DBTable.course_prog.name(), vals,
                    CourseProgTableColumn.utid.name() + "=? and " +
                            CourseProgTableColumn.sess_id.name() + "=? and " +
                            CourseProgTableColumn.test_mode.name() + "=?",
                    new String[] {utid, "" + sessID, mode});
        }
        cur.close();
    }

    /**
     * testType is matched against test_mode. The first matching row decides, and rows inserted by
     * getExamSession hold "", so they count as not completed.
     */
    public boolean isExamCompleted(String utid, int sessID, String testType) {
        boolean completed = false;
        Cursor cur = sqliteDB.query(DBTable.course_prog.name(),
                new String[] {CourseProgTableColumn.completion_date.name()},
                CourseProgTableColumn.utid.name() + "=? and " +
                    CourseProgTableColumn.sess_id.name() + "=? and " +
                    CourseProgTableColumn.test_mode.name() + "=?",
                new String[] {utid, "" + sessID, testType},
                null, null, null);
        cur.moveToFirst();
        int nRows = cur.getCount();
        if(nRows > 0) {
            String compDate = cur.getString(0);
            completed = (compDate != null && compDate.length() > 0);
        }
        cur.close();
        return completed;
    }

    /**
     * Counts the comma-separated codes stored for the session; for example "12,7,30" gives 3, and
     * 0 is returned when no row exists.
     */
    public int getNumQuestions(String utid, int sessID, String testType) {
        // the question list covers the whole exam session
        int numQuestions = 0;
        Cursor cur = sqliteDB.query(true,
                DBTable.question_list.name(),
                new String[] {QuestionListDBRow.QuestionListTableColumn.question_list.name()},
                QuestionListDBRow.QuestionListTableColumn.utid.name() + "=? and " +
                        QuestionListDBRow.QuestionListTableColumn.sess_id.name() + "=? and " +
                        QuestionListDBRow.QuestionListTableColumn.test_mode.name() + "=?",
                new String[] {utid, "" + sessID, testType},
                null, null, null, null);
        cur.moveToFirst();
        int nRows = cur.getCount();
        if(nRows > 0) {
            String ql = cur.getString(0);
            cur.close();
            numQuestions = ql.split(",").length;
        }
        return numQuestions;
    }

    /**
     * Counts exam_prog rows with an answer. In SQL a NULL ans_list makes the != '' test NULL, so
     * those rows are not counted either.
     */
    public int getNumQuestionsAnswered(String utid, int sessID, String testType) {
        int nQuestions = 0;
        Cursor cur = sqliteDB.query(true,
                DBTable.exam_prog.name(),
                new String[] {"count(*)"},

                ExamProgTableColumn.utid.name() + "=? and " +
                ExamProgTableColumn.sess_id.name() + "=? and " +
                ExamProgTableColumn.test_mode.name() + "=? and " +
                ExamProgTableColumn.ans_list.name() + "!=''",

                new String[] {utid, "" + sessID, testType},
                null, null, null, null);
        cur.moveToFirst();
        int nRows = cur.getCount();
        // count(*) always yields one row, so this check only guards the read.
        if(nRows > 0)
            nQuestions = cur.getInt(0);
        cur.close();
        return nQuestions;
    }

    /**
     * Parses the stored list back into codes in stored order. An entry that is not an integer is
     * logged and skipped; an empty stored list splits into one empty entry, which fails to parse,
     * so the result is empty.
     */
    public ArrayList<Integer> getExamQCodesFromQuestionListTable(String utid, int sessID, String testType) {
        ArrayList<Integer> fullQList = new ArrayList<>();

        // the question list covers the whole exam session
        Cursor cur = sqliteDB.query(true,
                DBTable.question_list.name(),
                new String[] {QuestionListDBRow.QuestionListTableColumn.question_list.name()},
                QuestionListDBRow.QuestionListTableColumn.utid.name() + "=? and " +
                        QuestionListDBRow.QuestionListTableColumn.sess_id.name() + "=? and " +
                        QuestionListDBRow.QuestionListTableColumn.test_mode.name() + "=?",
                new String[] {utid, "" + sessID, testType},
                null, null, null, null);
        cur.moveToFirst();
        int nRows = cur.getCount();
        if(nRows > 0) {
            String ql = cur.getString(0);
            cur.close();
            String[] cString = ql.split(",");
            for (String s : cString) {
                try {
                    fullQList.add(Integer.parseInt(s));
                } catch (NumberFormatException e) {
                    Log.e("jjj", Thread.currentThread().getStackTrace()[2].getMethodName() +
                            ", " + e.toString());
                }
            }
        }
        return fullQList;
    }

    /**
     * Stores the session's question list, updating the existing row for utid, sessID and testType
     * or inserting one when none exists.
     */
    public void setQuestionList(String utid, int sessID, String testType, ArrayList<Integer> qList) {
        // questions list is for the whole exam; do we need to add a row, or just update a row?
        boolean update = false;
        Cursor cur = sqliteDB.query(true, DBTable.question_list.name(),
                new String[] {QuestionListDBRow.QuestionListTableColumn.question_list.name()},
                QuestionListDBRow.QuestionListTableColumn.utid.name() + "=? and " +
                        QuestionListDBRow.QuestionListTableColumn.sess_id.name() + "=? and " +
                        QuestionListDBRow.QuestionListTableColumn.test_mode.name() + "=?",
                new String[] {utid, "" + sessID, testType},
                null,null, null, null);

        cur.moveToFirst();
        int nRows = cur.getCount();

        if(nRows > 0)
            update = true;
        cur.close();

        // prepare the q-list string
        String qString = "";
        // Joins the codes with commas, for example [12, 7, 30] gives "12,7,30"; an empty list is
        // stored as "".
        if(qList.size() > 0) {
            for(Integer i : qList)
                qString += i + ",";
            qString = qString.substring(0, qString.length()-1);
        }

        // set up the row values
        ContentValues vals = new ContentValues();
        vals.put(QuestionListDBRow.QuestionListTableColumn.utid.name(), utid);
        vals.put(QuestionListDBRow.QuestionListTableColumn.sess_id.name(), sessID);
        vals.put(QuestionListDBRow.QuestionListTableColumn.test_mode.name(), testType);
        vals.put(QuestionListDBRow.QuestionListTableColumn.question_list.name(), qString);

        // update the row if it's there, else insert one
        if(update)
            sqliteDB.update(DBTable.question_list.name(), vals,
                    QuestionListDBRow.QuestionListTableColumn.utid.name() + "=? and " +
                            QuestionListDBRow.QuestionListTableColumn.sess_id.name() + "=? and " +
                            QuestionListDBRow.QuestionListTableColumn.test_mode.name() + "=?",
                    new String[] {utid, "" + sessID, testType});
        else
            sqliteDB.insert(DBTable.question_list.name(), null, vals);
    }

    /**
     * Returns each distinct question code that has a progress row for this session. There is no
     * ORDER BY, so the order is whatever SQLite returns.
     */
    public ArrayList<Integer> getExamProgressQCodes(String utid, int sessID, String mode) {
        ArrayList<Integer> completedQList = new ArrayList<>();
        Cursor cur = sqliteDB.query(true, DBTable.exam_prog.name(),
                new String[] {ExamProgTableColumn.question_code.name()},
                ExamProgTableColumn.utid.name() + "=? and " +
                        ExamProgTableColumn.sess_id.name() + "=? and " +
                        ExamProgTableColumn.test_mode.name() + "=?",
                new String[] {utid, "" + sessID, mode},
                null, null, null, null);
        cur.moveToFirst();
        int nRows = cur.getCount();
        for(int r=0; r<nRows; r++) {
            int qCode = cur.getInt(0);
            completedQList.add(qCode);
            cur.moveToNext();
        }
        cur.close();
        return completedQList;
    }

    /**
     * Rows are sorted by time_stamp ascending, so moveToLast picks the newest entry for the
     * question. Returns null when the question has none.
     */
    private ExamProgressDBRow getLastProgRowForQCode(String utid, int sessID, int qCode, String testType) {
        ExamProgressDBRow p = null;
        Cursor cur = sqliteDB.query(DBTable.exam_prog.name(),
                new String[] {"*"},
                ExamProgTableColumn.utid.name() + "=? and " +
                    ExamProgTableColumn.sess_id.name() + "=? and " +
                    ExamProgTableColumn.question_code.name() + "=? and " +
                    ExamProgTableColumn.test_mode.name() + "=?",
                new String[] {utid, "" + sessID, "" + qCode, testType},
                null, null, ExamProgTableColumn.time_stamp.name());
        cur.moveToLast();
        int nRows = cur.getCount();
        if(nRows > 0)
            p = new ExamProgressDBRow(cur);
        cur.close();
        return p;
    }

    /**
     * Gives one row per answered question, the newest for each code, at the cost of one query per
     * code.
     */
    public ArrayList<ExamProgressDBRow> getExamProgDBRows(String utid, int sessID, String testType) {
        ArrayList<ExamProgressDBRow> allQList = new ArrayList<>();
        ArrayList<Integer> qCodes = getExamProgressQCodes(utid, sessID, testType);
        for(int qCode : qCodes) {
            ExamProgressDBRow p = getLastProgRowForQCode(utid, sessID, qCode, testType);
            if(p != null)
                allQList.add(p);
        }
        return allQList;
    }

    /**
     * Returns the newest ans_list for the question, or null when it has none. Reading by ordinal
     * relies on "*" returning columns in enum order, which holds because getColNames created the
     * table in that order.
     */
    public String getAnswer(String utid, int sessID, int qCode, String testType) {
        Cursor cur = sqliteDB.query(DBTable.exam_prog.name(),
                new String[] {"*"},
                ExamProgTableColumn.utid.name() + "=? and " +
                    ExamProgTableColumn.sess_id.name() + "=? and " +
                    ExamProgTableColumn.question_code.name() + "=? and " +
                    ExamProgTableColumn.test_mode.name() + "=?",
                new String[] {utid, "" + sessID, "" + qCode, testType},
                null, null, ExamProgTableColumn.time_stamp.name());
        cur.moveToLast();
        int nRows = cur.getCount();
        String ansList = null;
        if(nRows > 0)
            ansList = cur.getString(ExamProgTableColumn.ans_list.ordinal());
        cur.close();

        return ansList;
    }

    /**
     * Gives the row a fresh time_stamp and marks it unsent; the timestamp also becomes the key
     * used by setUnsentQuestionRowAsSent.
     */
    private void renewExamProgRow(ContentValues rVals) {
        long date = System.currentTimeMillis();
        rVals.put(ExamProgTableColumn.time_stamp.name(), ""+date);
        rVals.put(ExamProgTableColumn.sent_to_server.name(), "false");
    }

    /**
     * Inserts or overwrites the progress row for utid, sessID, qCode and testType. The timestamp
     * and unsent flag change only for a new row or a changed answer. Example: stored "A" and new
     * "A" keeps time_stamp and sent_to_server as they were, while new "B" gets the current time
     * and "false".
     */
    public void updateQuestion(String utid, int sessID, int qCode, String ansList, String correctnessFlag, String testType) {
        ContentValues rVals = new ContentValues();
        rVals.put(ExamProgTableColumn.utid.name(), utid);
        rVals.put(ExamProgTableColumn.sess_id.name(), sessID);
        rVals.put(ExamProgTableColumn.question_code.name(), ""+qCode);
        rVals.put(ExamProgTableColumn.ans_list.name(), ansList);
        rVals.put(ExamProgTableColumn.correct.name(), correctnessFlag);
        rVals.put(ExamProgTableColumn.test_mode.name(), testType);

        Cursor cur = sqliteDB.query(DBTable.exam_prog.name(),
                new String[] {
                        ExamProgTableColumn.utid.name(),
                        ExamProgTableColumn.sess_id.name(),
                        ExamProgTableColumn.question_code.name(),
                        ExamProgTableColumn.ans_list.name(),
                        ExamProgTableColumn.test_mode.name()
                },

                ExamProgTableColumn.utid.name() + "=? and "
                        + ExamProgTableColumn.sess_id.name() + "=? and "
                        + ExamProgTableColumn.question_code.name() + "=? and "
                        + ExamProgTableColumn.test_mode.name() + "=?",
                new String[] {utid, "" + sessID, "" + qCode, testType},
                null, null, null);
        cur.moveToFirst();
        int nRows = cur.getCount();
        boolean isANewAnswer = false;
        if(nRows > 0) {
            int answerIdx = cur.getColumnIndexOrThrow(ExamProgTableColumn.ans_list.name());
            String oldAns = cur.getString(answerIdx);
            // Only the first matching row is compared, though the update below writes every
            // matching row.
            isANewAnswer = !oldAns.equals(ansList);
        }
        cur.close();

        // A new row always gets a timestamp and the unsent flag, so getUnsentQuestionRows will
        // pick it up.
        if(nRows == 0) {
            renewExamProgRow(rVals);
            Log.i("jjj", "inserting question: " + utid + ", " + sessID + ", " + testType + ", " + qCode +", " + ansList);
            sqliteDB.insert(DBTable.exam_prog.name(), null, rVals);
        } else {
            // the rows with the same utid, sess_id, qCode, testType fields get updated
            if(isANewAnswer)
                renewExamProgRow(rVals);
            Log.i("jjj", "updating question: " + utid + ", " + sessID + ", " + testType + ", " + qCode +", " + ansList);

            sqliteDB.update(DBTable.exam_prog.name(), rVals,
                    ExamProgTableColumn.utid.name() + "=? and "
                            + ExamProgTableColumn.sess_id.name() + "=? and "
                            + ExamProgTableColumn.question_code.name() + "=? and "
                            + ExamProgTableColumn.test_mode.name() + "=?",
                    new String[] {utid, "" + sessID, "" + qCode, testType});
        }
    }

    /**
     * Collects answer rows not yet marked "true", oldest first. Rows whose flag is NULL are left
     * out, because NULL != 'true' is not true in SQL.
     */
    public ArrayList<ExamProgressDBRow> getUnsentQuestionRows() {
        Cursor cur;
        int nRows;
        ArrayList<ExamProgressDBRow> qList = new ArrayList<>();
        cur = sqliteDB.query(DBTable.exam_prog.name(), new String[] {"*"},
                ExamProgTableColumn.sent_to_server.name() + "!=?", // rows not yet marked as sent
                new String[] {"true"}, null, null, ExamProgTableColumn.time_stamp.name());
        cur.moveToFirst();
        nRows = cur.getCount();

        for(int r=0; r<nRows; r++) {
            ExamProgressDBRow pRow = new ExamProgressDBRow(cur);
            qList.add(pRow);
            cur.moveToNext();
        }
        cur.close();
        return qList;
    }

    /**
     * Also matches on time_stamp, so if the answer changed after the row was read, its new
     * timestamp matches nothing. The method then returns 0 and the newer answer stays unsent. The
     * return value is the number of rows updated.
     */
    public int setUnsentQuestionRowAsSent(String utid, int sessID, int qCode, String timeStamp) {
        ContentValues vals = new ContentValues();
        vals.put(ExamProgTableColumn.sent_to_server.name(), "true");
        return sqliteDB.update(DBTable.exam_prog.name(), vals,
                ExamProgTableColumn.utid.name() + "=? and " +
                        ExamProgTableColumn.sess_id.name() + "=? and " +
                        ExamProgTableColumn.question_code.name() + "=? and " +
                        ExamProgTableColumn.time_stamp.name() + "=?",
                new String[] {utid, ""+sessID, ""+qCode, timeStamp});
    }

    /**
     * Only completed sessions qualify: the completion_date != '' test excludes open sessions and
     * reset-only sessions, whose completion date is still "".
     */
    public ArrayList<CourseProgressDBRow> getUnsentExamRows() {
        Cursor cur;
        int nRows;
        ArrayList<CourseProgressDBRow> mList = new ArrayList<>();
        cur = sqliteDB.query(DBTable.course_prog.name(), new String[] {"*"},
                CourseProgTableColumn.sent_to_server.name() + "!=? and " +
                CourseProgTableColumn.completion_date.name() + "!=?",
                new String[] {"true", ""},
                null, null, null);
        cur.moveToFirst();
        nRows = cur.getCount();

        for(int r=0; r<nRows; r++) {
            CourseProgressDBRow pRow = new CourseProgressDBRow(cur);
            mList.add(pRow);
            cur.moveToNext();
        }
        cur.close();
        return mList;
    }

    /**
     * Marks the session row as sent with no timestamp check, so a completeExam or resetExam made
     * after the row was read is flagged as sent too. Returns the number of rows changed.
     */
    public int setUnsentExamRowAsSent(String utid, int sessID, String testType) {
        ContentValues vals = new ContentValues();
        vals.put(CourseProgTableColumn.sent_to_server.name(), "true");
        return sqliteDB.update(DBTable.course_prog.name(), vals,
                CourseProgTableColumn.utid.name() + "=? and " +
                        CourseProgTableColumn.sess_id.name() + "=? and " +
                        CourseProgTableColumn.test_mode.name() + "=?",
                new String[] {utid, "" + sessID, testType});
    }
}
