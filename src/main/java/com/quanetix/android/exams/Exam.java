/*
 * Models an exam as a map of questions keyed by code, the order the questions were added, and an
 * optional per-session list. Once that list is set, it replaces the full list for counting and
 * indexing. setQuestionsForCurSession builds or reloads the session list from ExamProgressDB and
 * numbers the questions. updateQuestionStatus then replays saved answers to refresh the answered
 * and correct counts that the percentage getters use. Only identity and descriptive fields go
 * through a Parcel; questions and counts do not.
 */
package com.quanetix.android.exams;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class Exam implements Parcelable {
    /**
     * Questions keyed by code; qCodes keeps insertion order, qCodesForCurSession keeps the
     * session's order, and an empty session list means qCodes is used.
     */
    private HashMap<Integer, Question> questions = new HashMap<Integer, Question>();
    private ArrayList<Integer> qCodes = new ArrayList<Integer>(), qCodesForCurSession = new ArrayList<Integer>();
    private int numQuestionsAnswered = 0;   // may be less than number of questions - this is the # answered by the user
    private int numQuestionsCorrect = 0;   // may be less than number answered
    /**
     * When true, setQuestionsForCurSession draws a random order for a session that has no stored
     * list.
     */
    private boolean randomize = false;

    public int id, catCode, catVer, aboutCode, version;
    public String title, description;

    /**
     * Rebuilds an Exam through the Parcel constructor, so the read order there must match
     * writeToParcel.
     */
    public final static Parcelable.Creator<Exam> CREATOR = new Parcelable.Creator<Exam>() {
        public Exam createFromParcel(Parcel in) {
            return new Exam(in);
        }

        public Exam[] newArray(int size) {
            return new Exam[size];
        }
    };

    public enum TSDBCol {id, title, description, about_code, version}

    ;

    /**
     * Catalogue code and version come from the caller, not the cursor; the cursor must expose all
     * five TSDBCol columns.
     */
    public Exam(Cursor cr, int _catCode, int _catVer) {
        id = cr.getInt(cr.getColumnIndexOrThrow(TSDBCol.id.name()));
        title = cr.getString(cr.getColumnIndexOrThrow(TSDBCol.title.name()));
        description = cr.getString(cr.getColumnIndexOrThrow(TSDBCol.description.name()));
        aboutCode = cr.getInt(cr.getColumnIndexOrThrow(TSDBCol.about_code.name()));
        version = cr.getInt(cr.getColumnIndexOrThrow(TSDBCol.version.name()));
        catCode = _catCode;
        catVer = _catVer;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the question map, lists and
     * counters start empty.
     */
    public Exam(Parcel in) {
        id = in.readInt();
        title = in.readString();
        description = in.readString();
        aboutCode = in.readInt();
        version = in.readInt();
        catCode = in.readInt();
        catVer = in.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(title);
        out.writeString(description);
        out.writeInt(aboutCode);
        out.writeInt(version);
        out.writeInt(catCode);
        out.writeInt(catVer);
    }

    public String getUTID() {
        // Key for every progress lookup; for example, catCode 5, version 2 and id 7 give "5-2-7".
        return catCode + "-" + version + "-" + id;
    }

    /**
     * A question whose code already exists replaces the map entry, but its code is appended to
     * qCodes again.
     */
    public void addQuestion(Question q) {
        questions.put(q.code, q);
        qCodes.add(q.code);
    }

    public int getNumQuestions() {
        // Once a session list exists, counts come from it, so a 10-question limit on a 40-question
        // exam reports 10.
        if (qCodesForCurSession.size() > 0) return qCodesForCurSession.size();
        return questions.size();
    }

    // index maybe question order minus 1
    public Question getQuestion(int index) {
        if (qCodesForCurSession.size() > 0) return questions.get(qCodesForCurSession.get(index));
        return questions.get(qCodes.get(index));
    }

    public void setRandomize(boolean _randomize) {
        randomize = _randomize;
    }

    /**
     * Returns the 1-based order of the most recently answered question, or 0 when nothing is
     * answered or the latest answer is the session's last question. It relies on
     * setQuestionsForCurSession having assigned qOrder, and it only resets the questions in the
     * active list.
     */
    public int updateQuestionStatus(Context context, int sessionId, String testMode) {
        // reset status
        for (int qCode : qCodesForCurSession.size() > 0 ? qCodesForCurSession : qCodes) questions.get(qCode).reset();
        numQuestionsAnswered = 0;
        numQuestionsCorrect = 0;
        // get the progress data from db and update the exam statistics
        // set the question order as the order of the last modified question in the session
        long lastModified = 0;
        int lastOrder = 0;
        for (ExamProgressDBRow epr : ExamProgressDB.getDB(context).getExamProgDBRows(getUTID(), sessionId, testMode)) {
            // Rows with an empty answer list are skipped, so they count neither as answered nor as
            // correct.
            if (epr.ans_list != null && epr.ans_list.length() != 0) {
                int questionCode = epr.question_code;
                // Only the exact string "true" counts as correct.
                boolean correct = epr.correct.equals("true");

                Question question = questions.get(questionCode);
                question.setAnswered();
                question.setCorrect(correct);
                numQuestionsAnswered++;
                if (correct) numQuestionsCorrect++;
                long tempLastModified = 0;
                // An unparsable time stamp stays 0, so the row still counts toward the totals but
                // never becomes the latest.
                try {
                    tempLastModified = Long.parseLong(epr.time_stamp);
                } catch (NumberFormatException nfe) {
                    Log.e("UB_EXAM", "updateQuestionStatus(): row time stamp could not be parsed: " + epr.time_stamp);
                    Log.e("UB_EXAM", nfe.getStackTrace().toString());
                }
                if (tempLastModified > lastModified) {
                    lastModified = tempLastModified;
                    // For example, in a 10-question session where order 10 is the newest answer,
                    // the result becomes 0 and the exam resumes at the first question.
                    lastOrder = question.qOrder;
                    // when the last question of the exam is the most recent one, start over from the beginning
                    if (lastOrder == getNumQuestions()) lastOrder = 0;
                }
            }
        }
        return lastOrder;   // still need to subtract 1 from this
    }

    /**
     * Reuses the stored list for this exam, session and mode if one exists. Otherwise, when
     * randomizing or limiting, it draws codes at random without repetition and saves them; the
     * count is maxQuestions, or all codes when maxQuestions is 0 or larger than the total. In any
     * other case it uses every code in insertion order. For example, 40 questions with
     * maxQuestions 10 takes 10 random codes from a copy of qCodes.
     */
    public void setQuestionsForCurSession(Context context, int sessionId, String testMode, int maxQuestions) {
        qCodesForCurSession.clear();
        ExamProgressDB epdb = ExamProgressDB.getDB(context);
        ArrayList<Integer> questionListArray = epdb.getExamQCodesFromQuestionListTable(getUTID(), sessionId, testMode);
        if (questionListArray.size() == 0) {
            if (randomize || maxQuestions > 0) {
                LinkedList<Integer> llqCodes = new LinkedList<>(qCodes);
                int numQuestions = qCodes.size();
                if (maxQuestions > 0) numQuestions = Math.min(maxQuestions, numQuestions);
                int tempQCode;
                for (int i = 0; i < numQuestions; i++) {
                    // Removing by random index from a shrinking copy keeps draws unique; the index
                    // stays below the size because Math.random is below 1.
                    tempQCode = llqCodes.remove((int) (Math.random() * llqCodes.size()));
                    qCodesForCurSession.add(tempQCode);
                }
                // Only generated lists are stored, so a later call for the same session gets the
                // same questions in the same order.
                epdb.setQuestionList(getUTID(), sessionId, testMode, qCodesForCurSession);
            } else qCodesForCurSession.addAll(qCodes);
        } else {
            qCodesForCurSession.addAll(questionListArray);
        }
        // (re)set the order of questions for this session
        int qOrder = 1;
        // Session positions start at 1, matching the value updateQuestionStatus returns.
        for (int qCode : qCodesForCurSession) questions.get(qCode).qOrder = qOrder++;

    }

    /**
     * Replaces the session list without renumbering qOrder or touching the database.
     */
    public void setCurSessionQuestionsFromArray(ArrayList<Integer> qCodeArray) {
        qCodesForCurSession.clear();
        qCodesForCurSession.addAll(qCodeArray);
    }

    public float getPercentComplete() {
        int numQuestions = getNumQuestions();
        if (numQuestions == 0) return 0.0f;
        // For example, 3 answered out of 12 gives 25.0; zero questions returns 0 instead of
        // dividing by zero.
        return numQuestionsAnswered * 100.0f / numQuestions;
    }

    public int getNumCorrect() {
        return numQuestionsCorrect;
    }

    public float getPercentCorrect() {
        int numQuestions = getNumQuestions();
        if (numQuestions == 0) return 0.0f;
        // Divides by all session questions, not just answered ones, so 3 correct out of 12 gives
        // 25.0.
        return numQuestionsCorrect * 100.0f / numQuestions;
    }

    public static String formatInt(float value) {
        if (value == 100.0f) return "100";
        // Rounds to the nearest whole number, so 66.6 gives "67".
        return "" + Math.round(value);
    }
}
