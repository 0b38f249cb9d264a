/*
 * Shows the search screen. onCreate sets the toolbar layout, and each onStart asks the application
 * object to add a SearchFragment into R.id.fl, passing any search_data string from the launching
 * intent. onStop hands that fragment's saved state to the application object.
 */
package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.quanetix.android.search.SearchFragment;

public class SearchActivity extends UBActivity {
    private SearchFragment searchFragment = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.search_fragment_fl);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.search);



    }


    @Override
    public void onStart() {
        super.onStart();


        int fl = R.id.fl;

        // Extras may be absent, for example on a plain launch; the search data then stays null.
        Bundle extras = getIntent().getExtras();

        String searchData = null;
        if (extras != null)
            searchData = extras.getString(IntentExtraField.search_data.name(), null);

        // Runs on every start, not only at creation; the application object builds and inserts the
        // fragment.
        searchFragment = ((UBAndroid)getApplication()).addSearchFragment(fl, getSupportFragmentManager(), searchData);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        // The fragment gets the result first. If it does not consume it, super sees it unless the
        // result extras carry a goto_search value.
        if (searchFragment == null || !searchFragment.doActivityResult(requestCode, resultCode, dataIntent)) {
            Bundle extras = null;
            if (dataIntent != null)
                extras = dataIntent.getExtras();

            if (extras == null || extras.getString(IntentExtraField.goto_search.name()) == null)
                super.onActivityResult(requestCode, resultCode, dataIntent);
        }
    }


    @Override
    public void onStop() {
        if (searchFragment != null) {
            // Must run before super.onStop so the fragment's state is captured while it is still
            // attached.
            Fragment.SavedState ss = getSupportFragmentManager().saveFragmentInstanceState(searchFragment);
            ((UBAndroid) getApplication()).setSearchFragSavedState(ss);
        }

        super.onStop();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch (item.getItemId()) {
            // Up simply finishes this activity; other items fall through to super.
            case android.R.id.home: //go back
                finish();
                done = true;
        }


        if (!done)
            done = super.onOptionsItemSelected(item);
        return done;
    }


}
