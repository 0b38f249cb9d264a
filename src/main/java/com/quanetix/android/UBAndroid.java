package com.quanetix.android;

import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quanetix.android.search.SearchFragment;

/**
 * The application: keeps the search screen's state between visits and logs analytics events.
 */
public class UBAndroid extends Application {

    /**
     * constant names are logged verbatim as Firebase event names, so renaming one changes the
     * event name in reports.
     */
    public enum AnalyticsView { grasp, record_icons, druginteractions_view, crosslink_click, drugeffects_view, index_view, notes_view, related_products_learnmore, app_skills, alertcenter_view, navigation, note_created, medline_share, search_fulltext, search_index, category_view, related_products_click, recents_view, journals_view, medline_view, foryou_view, drugselection_view, iap_view, in_app_billing, iap_trial, search_prime_pubmed, onboarding, glimpse_view, topic_view, screen_view, in_app_webview, alertdismissal, alerttapped }

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * null until a state is handed in; kept in the Application, it outlives the search screen
     * itself.
     */
    private Fragment.SavedState searchFragSavedState = null;

    @Override
    public void onCreate() {
        super.onCreate();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /** puts the search screen into the container; without new search text it comes back as it was left */
    public SearchFragment addSearchFragment(int containerId, FragmentManager fragmentManager, String searchData) {
        SearchFragment searchFragment = SearchFragment.newInstance(searchData);
        // setInitialSavedState must come before the fragment is added, hence before the
        // transaction; new search text always gets a fresh screen.
        if (searchData == null && searchFragSavedState != null)
            searchFragment.setInitialSavedState(searchFragSavedState);
        fragmentManager.beginTransaction().replace(containerId, searchFragment).commit();
        return searchFragment;
    }

    public void setSearchFragSavedState(Fragment.SavedState state) {
        searchFragSavedState = state;
    }

    /**
     * writes into the caller's bundle; an empty description is dropped, while an empty screen
     * class is still sent.
     */
    private void logEvent(String event, Bundle params, String screenClass, String description) {
        if (screenClass != null)
            params.putString("screen_class", screenClass);
        if (description != null && !description.isEmpty())
            params.putString("description", description);
        firebaseAnalytics.logEvent(event, params);
    }

    public void logFirebaseAnalyticsEvent(AnalyticsView view, String paramName, String paramValue, String screenClass, String description) {
        logFirebaseAnalyticsCustomEvent(view.name(), paramName, paramValue, screenClass, description);
    }

    public void logFirebaseAnalyticsEvent(AnalyticsView view, String paramName, String paramValue, String screenClass) {
        logFirebaseAnalyticsCustomEvent(view.name(), paramName, paramValue, screenClass, null);
    }

    public void logFirebaseAnalyticsEventMultiParam(AnalyticsView view, String[] paramNames, String[] paramValues, String screenClass, String description) {
        Bundle params = new Bundle();
        // pairs up by index and stops at the shorter array, e.g. three names and two values log
        // two params.
        for (int i = 0; i < paramNames.length && i < paramValues.length; i++)
            params.putString(paramNames[i], paramValues[i]);
        logEvent(view.name(), params, screenClass, description);
    }

    public void logFirebaseAnalyticsCustomEvent(String event, String paramName, String paramValue, String screenClass, String description) {
        Bundle params = new Bundle();
        // a null value logs no param at all; a null name falls back to the key "value".
        if (paramValue != null)
            params.putString(paramName == null ? "value" : paramName, paramValue);
        logEvent(event, params, screenClass, description);
    }
}
