/*
 * Pages through the current session's questions, with one WebView fragment per question that
 * renders the question's HTML and talks to the page's Guess JavaScript object. Answers come back
 * from JavaScript as alert messages that start with VERIFY_PREFIX and carry JSON. The Chrome
 * client saves them to ExamProgressDB, recounts the exam and signals the UI handler. Exam, modes,
 * session and position are static, so every fragment reads the values from the most recently built
 * adapter.
 */
package com.quanetix.android.exams;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quanetix.android.ExamActivity;

import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamPagerAdapter extends FragmentPagerAdapter {

    /**
     * Static so that WebViewFragment, a static nested class that the FragmentManager may recreate,
     * can read them without an adapter reference.
     */
    private static Exam exam;
    private static String mode;
    private static String testMode;
    /**
     * Marks alert text that carries a verification result; onJsAlert returns false for any other
     * alert.
     */
    static final String VERIFY_PREFIX = "UB_VERIFY:";
    /**
     * Fragments seen by instantiateItem, keyed by position; wvfList holds the same keys sorted so
     * the lowest and highest can be dropped.
     */
    private HashMap<Integer, WebViewFragment> wvfMap = new HashMap<Integer, WebViewFragment>();
    private TreeSet<Integer> wvfList = new TreeSet<Integer>();
    /**
     * The pager's current position, changed only by verify and read by addItemToMap when trimming.
     */
    private static int curPosition;
    private static int sessionId;
    private static Handler updateExamUIHandler;

    public ExamPagerAdapter(Exam _exam, FragmentManager fm, int _sessionId, String _mode, String _testMode, Handler _updateExamUIHandler) {
        super(fm);
        exam = _exam;
        sessionId = _sessionId;
        mode = _mode;
        testMode = _testMode;
        updateExamUIHandler = _updateExamUIHandler;
    }

    @Override
    public Fragment getItem(int position) {
        return WebViewFragment.newInstance(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.i("UB_EXAM", "instantiateItem: " + position);
        // The base method may return an existing fragment; addItemToMap ignores positions it
        // already holds.
        Object item = super.instantiateItem(container, position);
        addItemToMap((WebViewFragment) item, position);
        return item;
    }

    /**
     * Keeps at most two entries at either end of the exam and at most three in the middle. For
     * example, with curPosition 5 and keys {3,4,5,6,7}, the first loop drops 7 and the second
     * drops 3, which leaves {4,5,6}.
     */
    private void addItemToMap(WebViewFragment wvf, int position) {
        if (wvfMap.containsKey(position)) return;
        wvfMap.put(position, wvf);
        wvfList.add(position);
        // if at the start of questions remove questions (wvfMap entries) at the end of the questions...
        if (curPosition == 0 && wvfList.size() > 2) {
            while (wvfList.size() > 2) {
                int removeItem = wvfList.pollLast();
                wvfMap.remove(removeItem);
            }
        } else if (exam != null && curPosition == exam.getNumQuestions() - 1 && wvfList.size() > 2) {
            while (wvfList.size() > 2) {
                int removeItem = wvfList.pollFirst();
                wvfMap.remove(removeItem);
            }
        } else if (wvfList.size() > 3) {
            while (wvfList.size() > 3 && wvfList.last() > curPosition + 1) {
                int removeItem = wvfList.pollLast();
                wvfMap.remove(removeItem);
            }
            while (wvfList.size() > 3 && wvfList.first() < curPosition - 1) {
                int removeItem = wvfList.pollFirst();
                wvfMap.remove(removeItem);
            }
        }
    }

    /**
     * Verifies the fragment at the verified position and then records the new position. When the
     * two positions differ, the answer is checked without being revealed. If no fragment is held
     * for that position, only curPosition changes.
     */
    public void verify(int _verifiedPosition, int _curPosition) {
        String wvfListStr = "";
        for (int key : wvfList) wvfListStr += "" + key + "[" + (wvfMap.get(key).wv == null ? "" : "wv") + "],";
        Log.i("UB_EXAM", "verify() wvfListStr: " + wvfListStr + " verifying: " + _verifiedPosition + ", new position: " + _curPosition);
        WebViewFragment wvf = wvfMap.get(_verifiedPosition);
        if (wvf != null) wvf.verify(_verifiedPosition != _curPosition);
        curPosition = _curPosition;
    }

    @Override
    public int getCount() {
        // Uses the session question count, so the pager shows only the session subset when one is
        // set.
        if (exam == null) return 0;
        else return exam.getNumQuestions();
    }

    public static class WebViewFragment extends Fragment {
        public int itemPosition;
        public WebView wv = null;

        /**
         * The position goes in the fragment's arguments so it is still available if the system
         * recreates the fragment.
         */
        static WebViewFragment newInstance(int _itemPosition) {
            WebViewFragment f = new WebViewFragment();
            Bundle args = new Bundle();
            args.putInt("itemPosition", _itemPosition);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            itemPosition = (args != null) ? args.getInt("itemPosition") : 1;
        }

        /**
         * Builds a new WebView each time; settings, content and clients are applied only when an
         * exam is set, otherwise a blank view is returned.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Context context = inflater.getContext();
            wv = new WebView(context);
            if (exam != null) {
                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setDomStorageEnabled(true);
                wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
                wv.getSettings().setAllowFileAccess(true);
                // item positions start at 0, displayed question numbers at 1
                Question question = exam.getQuestion(itemPosition);
                String html = null;
                if (question != null) html = question.getHtml(context, itemPosition + 1, mode);
                // Nothing is loaded when the question is missing or getHtml returns null.
                if (html != null) wv.loadDataWithBaseURL("", html, "", "", "");
                wv.setWebChromeClient(new ExamWCClient());
                wv.setWebViewClient(new ExamWebViewClient());
            }
            return wv;
        }

        /**
         * Calls the page's Guess.verify and routes its result back through an alert, which
         * ExamWCClient parses. Answers are shown only when the position did not change and the
         * mode is not "test". It needs onCreateView to have run first, because wv is set there.
         */
        public void verify(boolean posChange) {
            String displayAnswers = "false";
            if (!posChange && !mode.equals("test")) displayAnswers = "true";
            Log.i("jjj", "verify() mode: " + mode + ", displayAnswers: " + displayAnswers);
            wv.loadUrl("javascript: alert('" + VERIFY_PREFIX + "' + JSON.stringify(Guess.verify(" + displayAnswers + ")))");
        }

        /**
         * Restores a saved answer on the page, and with showCorrect also calls
         * Guess.showCorrectAnswers. The result returns through the same alert path, so reselecting
         * also writes the answer to the database again.
         */
        public void reselect(String answer, String lclMode, boolean showCorrect) {
            String displayAnswers;
            if (!lclMode.equals("test")) displayAnswers = "true";
            else displayAnswers = "false";
            Log.i("jjj", "reselect() lclMode: " + lclMode + ", displayAnswers: " + displayAnswers);
            // escape the answer for use inside a single-quoted JavaScript string
            String jsAnswer = answer != null ? answer.replace("\\", "\\\\").replace("'", "\\'") : null;
            // Backslashes are doubled before quotes are escaped, so the escaping backslashes are
            // not doubled again; a null answer becomes the text null inside the quotes.
            wv.loadUrl("javascript: alert('" + VERIFY_PREFIX + "' + JSON.stringify(Guess.reselect('" + jsAnswer + "', " + displayAnswers + ")));" + (showCorrect ? "Guess.showCorrectAnswers('" + jsAnswer + "');" : ""));
        }

        public class ExamWebViewClient extends WebViewClient {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (!url.startsWith("guess://")) ExamActivity.linkToRecActivity(url, getActivity(), exam);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("jjj", "onPageFinished, session: " + sessionId + ", mode: " + mode + ", instId: " + testMode);
                ExamProgressDB epdb = ExamProgressDB.getDB(wv.getContext());
                if (exam != null) {
                    Question question = exam.getQuestion(itemPosition);
                    if (question != null) {
                        String answer = epdb.getAnswer(exam.getUTID(), sessionId, question.code, testMode);
                        if (answer != null && answer.length() > 0) {
                            String lclMode = mode;
                            boolean lclOption = false;
                            boolean isCompleted = epdb.isExamCompleted(exam.getUTID(), sessionId, testMode);
                            if (mode.equals("test") && isCompleted) {
                                lclOption = true;
                                lclMode = "study";
                            }
                            reselect(answer, lclMode, lclOption);
                        }
                    }
                }
                super.onPageFinished(view, url);
            }
        }

        public class ExamWCClient extends WebChromeClient {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                try {
                    if (message.startsWith(VERIFY_PREFIX)) {
                        message = message.substring(VERIFY_PREFIX.length());
                        JSONObject jobj = new JSONObject(message);
                        String choice = jobj.getString("choice");
                        String correct = jobj.getString("correct");
                        String alert_message = jobj.getString("message");
                        result.confirm();
                        Log.i("UB_EXAM", "question num: " + itemPosition + ", choice: " + choice + ", correct:" + correct + ", message: " + alert_message);
                        if (exam != null) {
                            Question question = exam.getQuestion(itemPosition);
                            if (question != null) {
                                int qCode = question.code;
                                ExamProgressDB.getDB(wv.getContext()).updateQuestion(exam.getUTID(), sessionId, qCode, choice, correct, testMode);
                                // Recounting after the write makes the percentages include this
                                // answer; the returned order is not used here.
                                exam.updateQuestionStatus(getActivity(), sessionId, testMode);
                                if (updateExamUIHandler != null) updateExamUIHandler.sendEmptyMessageDelayed(0, 100);
                                return true;
                            }
                        }
                    }
                } catch (JSONException je) {
                    Log.e("UB_EXAM", "je: " + je);
                }
                return false;
            }
        }
    }
}
