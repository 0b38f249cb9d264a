package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.ExamPagerAdapter;
import com.quanetix.android.exams.ExamProgressDB;
import com.quanetix.android.exams.QuestionsGridView;
import com.quanetix.android.exams.ServerPolling;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.SQLStyleRecord;
import com.quanetix.android.utility.UBUrl;

/**
 * An exam (quiz): the intro record of the exam (a record of type 2, extra record, or the link exam_link), then its
 * questions one per page, in study mode (answers shown when checked) or test mode. Answers are kept in
 * ExamProgressDB per session and sent to the server by ServerPolling; an exam whose questions are all answered
 * is completed (a completed study session starts over, a test stays completed until started over).
 */
public class ExamActivity extends UBActivity {
    public static final String MODE_STUDY = "study";
    public static final String MODE_TEST = "test";
    private static final int START_OVER_ITEM = 1;

    private Exam exam = null;
    private String mode = null;     // mode of the session opened last
    private boolean inQuestions = false;
    private int sessionId = 0;
    private int curPosition = 0;

    private WebView introWV;
    private ViewPager pager;
    private QuestionsGridView questionsGrid;
    private LinearLayout introButtons, questionButtons;
    private ExamPagerAdapter adapter = null;


    /** the code of an exam mode for the server: 0 study, 1 test */
    public static int examModeStringToInt(String mode) {
        // Anything other than "test", null included, counts as study (0).
        return MODE_TEST.equals(mode) ? 1 : 0;
    }


    /** opens a link of an exam page: a web link in the browser page, else the record (in the exam's channel) */
    public static void linkToRecActivity(String url, FragmentActivity activity, Exam exam) {
        // String.replace removes every occurrence of the prefix, not only a leading one.
        url = url.replace(SQLStyleRecord.HREF_PREPEND + ":", "");   // the prefix the record's links were given
        // "http" also matches https links. Web links never become records.
        if (url.startsWith("http") || url.startsWith("web:")) {
            UBUrl.webLaunch(url, activity, null);
            return;
        }
        // Without an exam the record opens with no category.
        ContentCategory category = exam == null ? null : CategoriesDB.getCategoriesDB(activity).getCategory(activity, exam.catCode);
        IndexRecord rec = new IndexRecord(new RecordUrl(RecordUrl.getRecordCodeFromURL(url)), category);
        // The anchor is set only when the link has a fragment part.
        if (url.contains("#"))
            rec.setAnchor(RecordUrl.getAnchorFromURL(url));
        Intent intent = new Intent();
        intent.setClass(activity, getTabMode() ? IndexAndRecActivity.class : RecordActivity.class);
        intent.putExtra(IntentExtraField.record.name(), rec);
        activity.startActivityForResult(intent, 0);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // A record extra wins over exam_link. exam_link is only resolved when no record was
        // passed.
        Record record = (Record) extras.get(IntentExtraField.record.name());
        String examLink = extras.getString(IntentExtraField.exam_link.name());
        if (record == null && examLink != null)
            record = Record.createRecord(this, examLink, null, null);

        if (record != null) {
            ContentCategory category = (ContentCategory) record.getCategory(this);
            int examId = record.getExamId(this);
            // exam stays null when the record has no category or no exam id (-1). showIntro then
            // hides the study and test buttons, so startMode never runs without an exam.
            if (category != null && examId != -1)
                exam = category.getExam(this, examId);
            getSupportActionBar().setTitle(exam != null ? exam.title : record.getTitle(this));
        }

        // intro page, with the study and test buttons under it
        introWV = new WebView(this);
        introWV.getSettings().setJavaScriptEnabled(true);
        introWV.getSettings().setDomStorageEnabled(true);
        introWV.getSettings().setAllowFileAccess(true);
        introWV.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (!url.startsWith("guess://"))
                    linkToRecActivity(url, ExamActivity.this, exam);
                return true;
            }
        });
        if (record != null) {
            record.processHTML(this);
            introWV.loadDataWithBaseURL(record.getUrl(), record.getHTML(), "text/html", "utf-8", null);
        }
        introButtons = new LinearLayout(this);
        addButton(introButtons, R.string.exam_study, new View.OnClickListener() {
            public void onClick(View v) {
                startMode(MODE_STUDY);
            }
        });
        addButton(introButtons, R.string.exam_test, new View.OnClickListener() {
            public void onClick(View v) {
                startMode(MODE_TEST);
            }
        });

        // questions: one page each, the grid of question numbers to jump to, and the buttons under them
        pager = new ViewPager(this);
        // A ViewPager that hosts fragments needs a view id, or the fragment manager cannot find
        // its container.
        pager.setId(View.generateViewId());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // adapter is set before any page can be selected, because the pager only has pages
                // after startMode. verify is given the page being left and the page arrived at.
                adapter.verify(curPosition, position);   // keeps the answer of the page left
                curPosition = position;
            }
        });
        questionsGrid = new QuestionsGridView(this);
        questionsGrid.setBackgroundColor(0xffffffff);
        questionButtons = new LinearLayout(this);
        addButton(questionButtons, R.string.exam_questions, new View.OnClickListener() {
            public void onClick(View v) {
                questionsGrid.setVisibility(questionsGrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        addButton(questionButtons, R.string.exam_check, new View.OnClickListener() {
            public void onClick(View v) {
                // The same position on both sides checks the current page without moving.
                adapter.verify(curPosition, curPosition);   // in study mode this shows the answer
            }
        });

        // Order of addView is z-order: the grid lies over the pager, which lies over the intro.
        FrameLayout content = new FrameLayout(this);
        content.addView(introWV);
        content.addView(pager);
        content.addView(questionsGrid);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the content all the height left over by the button bars.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(introButtons);
        root.addView(questionButtons);
        setContentView(root);
        showIntro();
    }


    private void addButton(LinearLayout bar, int textId, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(textId);
        b.setOnClickListener(listener);
        // Width 0 with weight 1 shares the bar's width equally among its buttons.
        bar.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }


    private void showIntro() {
        inQuestions = false;
        introWV.setVisibility(View.VISIBLE);
        pager.setVisibility(View.GONE);
        questionsGrid.setVisibility(View.GONE);
        questionButtons.setVisibility(View.GONE);
        // The buttons are shown only for an exam with at least one question, since startMode
        // dereferences exam.
        introButtons.setVisibility(exam != null && exam.getNumQuestions() > 0 ? View.VISIBLE : View.GONE);
        getSupportActionBar().setSubtitle(null);
        invalidateOptionsMenu();
    }


    // opens (or goes on with) the session of the mode at the question after the last one answered
    private void startMode(String newMode) {
        mode = newMode;
        inQuestions = true;
        String utid = exam.getUTID();
        sessionId = ExamProgressDB.getDB(this).getExamSession(utid, mode, true);
        exam.setQuestionsForCurSession(this, sessionId, mode, 0);
        int startPosition = exam.updateQuestionStatus(this, sessionId, mode);   // the question after the last one answered

        ServerPolling polling = ServerPolling.getInstance();
        polling.setMode(mode);
        polling.startPolling(this);

        adapter = new ExamPagerAdapter(exam, getSupportFragmentManager(), sessionId, mode, mode, updateExamUIHandler);
        pager.setAdapter(adapter);
        // With -1, the onPageSelected fired by setCurrentItem has no previous page whose answer
        // would be kept.
        curPosition = -1;
        pager.setCurrentItem(startPosition, false);
        // Set again because setCurrentItem(0) on a fresh adapter is already on page 0 and fires no
        // onPageSelected.
        curPosition = startPosition;
        questionsGrid.populate(this, exam, getLayoutInflater(), questionItemClickHandler);

        introWV.setVisibility(View.GONE);
        introButtons.setVisibility(View.GONE);
        pager.setVisibility(View.VISIBLE);
        questionsGrid.setVisibility(View.GONE);
        questionButtons.setVisibility(View.VISIBLE);
        updateProgress();
        invalidateOptionsMenu();
    }


    private void updateProgress() {
        String complete = Exam.formatInt(exam.getPercentComplete());
        getSupportActionBar().setSubtitle(MODE_TEST.equals(mode) ? getString(R.string.exam_progress, complete)
                : getString(R.string.exam_progress_correct, complete, Exam.formatInt(exam.getPercentCorrect())));
    }


    // an answer was stored (the question status of the exam is up to date)
    private Handler updateExamUIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages that arrive before any session was opened are ignored.
            if (mode == null)
                return false;
            // The subtitle is only shown on the question pages, but completion is checked even
            // after returning to the intro.
            if (inQuestions)
                updateProgress();
            ExamProgressDB epdb = ExamProgressDB.getDB(ExamActivity.this);
            String utid = exam.getUTID();
            // The isExamCompleted check makes the completion dialog show only once per session.
            if (exam.getPercentComplete() >= 100 && !epdb.isExamCompleted(utid, sessionId, mode)) {
                epdb.completeExam(utid, sessionId, mode, mode);
                showMessageDialog(ExamActivity.this, getString(R.string.exam_completed, exam.getNumCorrect(),
                        exam.getNumQuestions(), Exam.formatInt(exam.getPercentCorrect())), null);
            }
            return false;
        }
    });


    // a question number of the grid was tapped (arg1 = its index)
    private Handler questionItemClickHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            questionsGrid.setVisibility(View.GONE);
            // Tapping the number of the current question only closes the grid.
            if (msg.arg1 != curPosition)
                adapter.verify(curPosition, msg.arg1);   // the adapter keeps the pages around the new one
            // onPageSelected then moves curPosition to the tapped question.
            pager.setCurrentItem(msg.arg1, false);
            return false;
        }
    });


    // back from the questions keeps the answer of the current page and returns to the intro
    private boolean leaveQuestions() {
        if (!inQuestions)
            return false;
        // The first back closes the question grid; only a second back leaves the questions.
        if (questionsGrid.getVisibility() == View.VISIBLE)
            questionsGrid.setVisibility(View.GONE);
        else {
            // -1 as the target: the answer is kept with no page to move to.
            adapter.verify(curPosition, -1);
            showIntro();
        }
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the intro, back falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && leaveQuestions())
            return true;
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu is rebuilt by invalidateOptionsMenu in showIntro and startMode, so start over
        // appears only on the question pages.
        if (inQuestions)
            menu.add(Menu.NONE, START_OVER_ITEM, Menu.NONE, R.string.exam_start_over);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!leaveQuestions())
                finish();
            return true;
        } else if (item.getItemId() == START_OVER_ITEM && inQuestions) {
            ExamProgressDB.getDB(this).resetExam(exam.getUTID(), sessionId, mode);
            // Reopens the same mode after the reset, so the session restarts from its first
            // unanswered question.
            startMode(mode);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDestroy() {
        // ServerPolling is a single shared instance; its polling is stopped when this screen is
        // destroyed.
        ServerPolling.getInstance().stopPolling();
        super.onDestroy();
    }
}
