package com.quanetix.android.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.quanetix.android.Content;
import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexActivity;
import com.quanetix.android.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** An exam of the channel's index, its questions, answers, progress and the progress sync. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp") // a tall phone: every row of the lists is on screen
public class ExamTest {
    /**
     * The key is package-visible, as exam() is, so other tests in this package can use it.
     */
    static final String CK = "ICU-EXAM-1";
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        Content.addKey(phone.server, CK);
        // The exam tables go into the channel database for Content.CAT, which Content.addKey has
        // already written.
        exam(new File(phone.server.data(), "keys/" + CK + "/channels/" + Content.CAT + ".db"));
    }

    @After
    public void tearDown() {
        phone.server.stop();
    }

    /** an exam in the channel: its intro record (type 2) in the index, three questions */
    static void exam(File file) {
        // The database is opened read-write, not created, so the file must already exist.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("CREATE TABLE ts (id INTEGER, title TEXT, description TEXT, about_code INTEGER, version INTEGER)");
        // q_order 1 to 3 sets the page order, and the pages number themselves from 1 in
        // data-number.
        db.execSQL("CREATE TABLE tq (test_id INTEGER, code INTEGER, q_order INTEGER)");
        db.execSQL("CREATE TABLE tp (test_id INTEGER, name TEXT, value TEXT)");
        db.execSQL("INSERT INTO ts VALUES (110, 'Shock quiz', 'Three questions on shock', 110, 1)");
        db.execSQL("INSERT INTO tq VALUES (110, 111, 1), (110, 112, 2), (110, 113, 3)");
        // This index row, titled "Shock quiz", is what the index screen lists and the test
        // touches.
        db.execSQL("INSERT INTO catind VALUES (5, 1, 4, 'Shock quiz', 110, 0, 1, 2)");
        // Topic 110 is both the exam's about_code and its intro page.
        Content.topic(db, 110, "Shock quiz", 2, "<body><h1>Shock quiz</h1><p>Test what you know about shock.</p></body>");
        Content.topic(db, 111, "Question 1", 2, "<body><p>Which vasopressor comes first in septic shock?</p><ol><li>Norepinephrine</li><li>Dopamine</li></ol></body>");
        Content.topic(db, 112, "Question 2", 2, "<body><p>What MAP is the usual target?</p><ol><li>55 mmHg</li><li>65 mmHg</li></ol></body>");
        Content.topic(db, 113, "Question 3", 2, "<body><p>Which lactate suggests hypoperfusion?</p><ol><li>Over 2 mmol/L</li><li>Under 1 mmol/L</li></ol></body>");
        db.close();
    }

    @Test
    public void takeTheExamFromTheIndex() throws Exception {
        Activity main = phone.signIn(CK);
        assertTrue(phone.waitFor(() -> Phone.texts(main.getWindow().getDecorView()).contains(Content.TOP_NODE)));
        Activity index = phone.follow(main, Content.TOP_NODE);
        assertEquals(IndexActivity.class, index.getClass());
        assertTrue(Phone.texts(index.getWindow().getDecorView()), phone.waitFor(() -> Phone.texts(index.getWindow().getDecorView()).contains("Shock quiz")));
        Phone.touch(index.getWindow().getDecorView(), "Shock quiz");
        assertTrue(phone.waitFor(() -> shadowOf(index).peekNextStartedActivity() != null));
        Activity exam = phone.next(index);
        assertEquals(ExamActivity.class, exam.getClass());
        View screen = exam.getWindow().getDecorView();
        WebView intro = Phone.find(screen, WebView.class);
        assertTrue(shadowOf(intro).getLastLoadDataWithBaseURL().data.contains("Test what you know about shock."));

        // study: the questions page by page, an answer checked
        Phone.touch(screen, "Study");
        ViewPager pages = Phone.find(screen, ViewPager.class);
        assertTrue(phone.waitFor(() -> question(pages, 0) != null));
        WebView q1 = question(pages, 0);
        assertTrue(shadowOf(q1).getLastLoadDataWithBaseURL().data.contains("data-number=\"1\" data-mode=\"study\""));
        assertTrue(shadowOf(q1).getLastLoadDataWithBaseURL().data.contains("Which vasopressor comes first"));
        Phone.touch(screen, "Check");
        // In study mode the page is asked with verify(true), and the answer comes back as a JS
        // alert.
        assertEquals("javascript: alert('UB_VERIFY:' + JSON.stringify(Guess.verify(true)))", shadowOf(q1).getLastLoadedUrl());
        pageAnswers(q1, "A", true);
        // 1 of 3 answered and 1 correct gives 33% and 33%.
        assertTrue(phone.waitFor(() -> "33% answered, 33% correct".equals(((AppCompatActivity) exam).getSupportActionBar().getSubtitle())));

        // the question grid jumps to question 3, answered wrong
        Phone.touch(screen, "Questions");
        Phone.touch(Phone.find(screen, QuestionsGridView.class), "3");
        // The grid counts from 1 and the pager from 0, so question 3 is item 2.
        assertTrue(phone.waitFor(() -> pages.getCurrentItem() == 2 && question(pages, 2) != null));
        WebView q3 = question(pages, 2);
        assertTrue(shadowOf(q3).getLastLoadDataWithBaseURL().data.contains("Which lactate suggests hypoperfusion?"));
        Phone.touch(screen, "Check");
        assertEquals("javascript: alert('UB_VERIFY:' + JSON.stringify(Guess.verify(true)))", shadowOf(q3).getLastLoadedUrl());
        pageAnswers(q3, "B", false);
        // 2 of 3 answered gives 67%, and 1 correct still gives 33%.
        assertTrue(phone.waitFor(() -> "67% answered, 33% correct".equals(((AppCompatActivity) exam).getSupportActionBar().getSubtitle())));

        // the progress is kept, shown in the index, and sent to the server
        shadowOf(exam).clickMenuItem(android.R.id.home);
        // The exam finishes only after the second home press, which isFinishing then checks.
        shadowOf(exam).clickMenuItem(android.R.id.home);
        assertTrue(exam.isFinishing());
        phone.returnResult(exam, index);
        // The index row shows the answered share, 67%.
        assertTrue(phone.waitFor(() -> Phone.texts(index.getWindow().getDecorView()).contains("Shock quiz\n67%\n")));
        File synced = new File(phone.server.data(), "keys/" + CK + "/exam-progress.log");
        // A longer wait, because the progress reaches the server some time after the exam closes.
        assertTrue("progress synced", phone.waitFor(synced::exists, 40));
        String rows = new String(Files.readAllBytes(synced.toPath()), StandardCharsets.UTF_8);
        // There is one row per answered question, in answer order: 111 with A, then 113 with B.
        // Fields are split by ^, each row ends in a newline, and the time field is matched
        // loosely.
        assertTrue(rows, rows.matches("700-1-110\\^\\d+\\^111\\^A\\^[-0-9 :]+\\^0\n700-1-110\\^\\d+\\^113\\^B\\^[-0-9 :]+\\^0\n"));
    }

    @Test
    public void aTestShowsNoAnswerAndEndsWithTheScore() throws Exception {
        Activity main = phone.signIn(CK);
        assertTrue(phone.waitFor(() -> Phone.showing(main.getWindow().getDecorView(), Content.TOP_NODE) != null));
        Activity index = phone.follow(main, Content.TOP_NODE);
        assertTrue(phone.waitFor(() -> Phone.showing(index.getWindow().getDecorView(), "Shock quiz") != null));
        Phone.touch(index.getWindow().getDecorView(), "Shock quiz");
        assertTrue(phone.waitFor(() -> shadowOf(index).peekNextStartedActivity() != null));
        Activity exam = phone.next(index);
        View screen = exam.getWindow().getDecorView();
        Phone.touch(screen, "Test");
        ViewPager pages = Phone.find(screen, ViewPager.class);
        for (int q = 0; q < 3; q++) {
            if (q > 0) {
                Phone.touch(screen, "Questions");
                Phone.touch(Phone.find(screen, QuestionsGridView.class), "" + (q + 1));
            }
            int n = q;
            assertTrue(phone.waitFor(() -> pages.getCurrentItem() == n && question(pages, n) != null));
            WebView page = question(pages, q);
            Phone.touch(screen, "Check");
            // in a test the page is asked for the answer without showing whether it is right
            assertEquals("javascript: alert('UB_VERIFY:' + JSON.stringify(Guess.verify(false)))", shadowOf(page).getLastLoadedUrl());
            // Only the first question is right, so 1 of 3 gives 33%.
            pageAnswers(page, "A", q == 0);
        }
        assertTrue(phone.waitFor(() -> Phone.dialog() != null
                && Phone.texts(Phone.dialog().getWindow().getDecorView()).contains("You answered 1 of 3 questions correctly (33%).")));
        // In a test the subtitle shows only the answered share.
        assertEquals("100% answered", ((AppCompatActivity) exam).getSupportActionBar().getSubtitle());
    }

    /** the web page of a question (0 the first), once the pager holds it */
    private static WebView question(ViewPager pages, int position) {
        // The pager holds only the pages near the current one, so a question is found by its
        // data-number among the children. Position 0 is data-number 1.
        for (int i = 0; i < pages.getChildCount(); i++) {
            WebView page = Phone.find(pages.getChildAt(i), WebView.class);
            if (page != null && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("data-number=\"" + (position + 1) + "\""))
                return page;
        }
        return null;
    }

    /** the page's script answers the app's verify call: the choice made and whether it is right */
    private static void pageAnswers(WebView page, String choice, boolean correct) {
        // This mimics the page script: the UB_VERIFY: prefix, then JSON with "correct" as the
        // string "true" or "false" and an empty message. The JsResult callback does nothing.
        shadowOf(page).getWebChromeClient().onJsAlert(page, "", "UB_VERIFY:{\"choice\":\"" + choice + "\",\"correct\":\"" + correct
                + "\",\"message\":\"\"}", new JsResult(r -> { }));
    }
}
