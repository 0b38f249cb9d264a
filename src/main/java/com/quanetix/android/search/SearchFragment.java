/*
 * Hosts a SearchView inside a fragment and seeds it with an optional search term taken from the
 * arguments bundle. When a term is present, onCreateView fills the search box and starts either a
 * full-text search or a search thread. The view reports a chosen IndexEntry by posting a Message
 * to recLaunchHandler. Its callback turns the entry into a Record, then either opens a record or
 * exam screen or hands the record back to the hosting activity. The current tab and box text are
 * saved with the instance state and reapplied to the view once the activity is created.
 */
package com.quanetix.android.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.record.Record;
import com.quanetix.android.view.SearchView;

import java.util.ArrayList;

public class SearchFragment extends Fragment {
    private final static String SEARCH_DATA_PARAM = "search_data";

    /**
     * Stays null when the fragment has no arguments or no search_data entry, and then onCreateView
     * starts no search.
     */
    private String initSearchData = null;
    private SearchView sv;
    // when true, launch results are handed back to the calling activity
    private boolean comingFromRecordActivity = false;

    @SuppressWarnings("unused")
    public static SearchFragment newInstance (String searchData) {
        SearchFragment s = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(SEARCH_DATA_PARAM, searchData);
        s.setArguments(args);
        return s;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            initSearchData = args.getString(SEARCH_DATA_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.search_view_ll, null);
        Intent recIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        getActivity().getPackageManager().queryIntentActivities(recIntent,0);
        UBActivity activity = (UBActivity)getActivity();
        // A detached fragment returns an empty placeholder and leaves sv null, which is why
        // onSaveInstanceState and onActivityCreated check sv before using it.
        if (activity == null) return new View(getContext());
        sv = new SearchView(activity, ll, null, recLaunchHandler);
        EditText searchEt = (EditText)sv.findViewById(R.id.search_et);
        UBAndroid app = (UBAndroid)activity.getApplication();
        if (initSearchData != null) {
            searchEt.setText(initSearchData, TextView.BufferType.EDITABLE);
            // With full-text search the term is first logged as an analytics event tagged with
            // this class's simple name; otherwise the raw box text goes straight to a search
            // thread.
            if (UBActivity.hasFulltextSearch()) {
                app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.search_fulltext, "search_term",
                        searchEt.getText().toString(), getClass().getSimpleName(), "");
                sv.fulltextSearchFromRecord(activity);
            } else {
                sv.startSearchThread(searchEt.getText().toString());
            }
        }
        searchEt.requestFocus();
        return sv;
    }

    public boolean doActivityResult(final int requestCode, final int resultCode, Intent data) {
        // This is not a Fragment override, so it only runs when something forwards an activity
        // result to it. Only request code 15589 with RESULT_OK is taken: the first
        // RecognizerIntent.EXTRA_RESULTS string, if any, replaces the box text, and true is
        // returned even for an empty list so the caller knows the result was consumed.
        if (requestCode == 15589 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if ( matches != null && matches.size() > 0 ) {
                ((EditText)sv.findViewById(R.id.search_et)).setText(matches.get(0));
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (sv != null && outState != null) {
            outState.putInt("searchViewTab", sv.getCurTabIndex());
            outState.putString("searchViewETText", sv.getETText());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UBActivity activity = (UBActivity)getActivity();
        if (activity != null && sv != null && savedInstanceState != null) {
            // Missing keys fall back to the first tab and an empty string.
            int tab = savedInstanceState.getInt("searchViewTab",0);
            String text = savedInstanceState.getString("searchViewETText","");
            sv.setCurTabIndex(activity, tab, text);
        }
    }

    private Handler.Callback recLaunchHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Expects msg.obj to be an IndexEntry; a null entry or a detached fragment does
            // nothing, and every path returns false.
            UBActivity activity = (UBActivity)getActivity();
            if (activity == null) return false;
            IndexEntry entry = (IndexEntry)msg.obj;
            if (entry != null) {
                Context context = getContext();
                ContentCategory cat = CategoriesDB.getCategoriesDB(context).getCategory(context, entry.getCatCode());
                // The record is built from the entry's URL within the entry's own category, and
                // the entry's search string is copied only when it is non-null.
                Record rec = Record.createRecord(context, entry.getUrl(), cat, null);
                if(entry.getSearchString() != null)
                    rec.setSearchString(entry.getSearchString());
                Intent recRequest = new Intent();
                // type 2 is an exam record
                if (rec.getType(context) == 2) {
                    recRequest.putExtra(UBActivity.IntentExtraField.record.name(), rec);
                    // When returning to a caller, the record plus the entry URL as exam_link
                    // become the activity result with code 1 and the activity finishes; otherwise
                    // ExamActivity is started for a result.
                    if (comingFromRecordActivity) {
                        recRequest.putExtra(UBActivity.IntentExtraField.exam_link.name(), entry.getUrl());
                        activity.setResult(1, recRequest);
                        activity.finish();
                    } else {
                        recRequest.setClass(activity, ExamActivity.class);
                        startActivityForResult(recRequest, 0);
                    }
                } else {
                    recRequest.putExtra(UBActivity.IntentExtraField.record.name(), rec);
                    if (comingFromRecordActivity) {
                        activity.setResult(1, recRequest);
                        activity.finish();
                    } else {
                        // Tab mode opens IndexAndRecActivity, otherwise RecordActivity; in both
                        // branches the record travels in the record extra.
                        Class<?> recordClass = UBActivity.getTabMode() ? IndexAndRecActivity.class : RecordActivity.class;
                        recRequest.setClass(activity, recordClass);
                        startActivityForResult(recRequest, 0);
                    }
                }
            }
            return false;
        }
    };
    /**
     * Handler(Callback) binds to the Looper of the thread that constructs the fragment, so
     * handleMessage runs on that thread.
     */
    private Handler recLaunchHandler = new Handler(recLaunchHandlerCallback);

}
