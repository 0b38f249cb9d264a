package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.view.InAppWebView;

/**
 * In-app browser page: an InAppWebView on the extra url, with its own app bar (title, back arrow, done button)
 * when use_app_bar is set, else under the activity's action bar titled with the category.
 */
public class WebActivity extends UBActivity {
    private InAppWebView inAppWebView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // a launch without extras acts like one with none set: null url, title and category, every
        // flag false.
        if (extras == null)
            extras = new Bundle();
        String url = extras.getString(IntentExtraField.url.name());
        Category category = extras.getParcelable(IntentExtraField.category.name());
        boolean useAppBar = extras.getBoolean(IntentExtraField.use_app_bar.name(), false);

        // dismissHandler is a field initializer, so it already exists when onCreate runs.
        inAppWebView = new InAppWebView(this, url, dismissHandler, useAppBar,
                extras.getString(IntentExtraField.app_bar_title.name()),
                extras.getBoolean(IntentExtraField.use_back_arrow.name(), false),
                extras.getBoolean(IntentExtraField.use_done_button.name(), false),
                extras.getString(IntentExtraField.done_button_text.name()));
        setContentView(inAppWebView.getView());

        ActionBar actionBar = getSupportActionBar();
        if (useAppBar)
            actionBar.hide();
        else {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (category != null)
                actionBar.setTitle(category.getName());
        }

        // the journals' add/remove page: the index refreshes its journals when we return
        if (category instanceof JournalCategory) {
            Intent data = new Intent();
            data.putExtra(IntentExtraField.update_journals_from_web.name(), true);
            // set up front, so this result stands however the page is closed: back, up or done.
            setResult(RESULT_FIRST_USER, data);
        }
    }

    // done button or the page closing itself
    private Handler dismissHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            finish();
            return false;
        }
    });

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back first steps through the page's history; only when navigateBack reports nothing to
        // go back to does the activity close.
        if (keyCode == KeyEvent.KEYCODE_BACK && inAppWebView.navigateBack())
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
