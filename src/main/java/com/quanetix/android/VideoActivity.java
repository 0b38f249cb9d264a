package com.quanetix.android;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;

import com.quanetix.android.record.Record;

/**
 * Plays the video of a media link of a record (extra url) with the system player controls.
 */
public class VideoActivity extends UBActivity {
    private VideoView videoView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        String url = extras.getString(IntentExtraField.url.name());
        // the record is optional; without one the title is left unset here.
        Record record = (Record) extras.get(IntentExtraField.record.name());
        if (record != null)
            actionBar.setTitle(record.getTitle(this));

        FrameLayout fl = new FrameLayout(this);
        videoView = new VideoView(this);
        // full width, as tall as the video, centred vertically on the screen.
        fl.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(fl);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // without a url the view stays empty and nothing plays.
        if (url != null) {
            videoView.setVideoURI(Uri.parse(url));
            videoView.start();
        }
    }

    @Override
    public void onPause() {
        // playback stops whenever the activity leaves the foreground; this class starts nothing
        // again on return.
        videoView.pause();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // up closes the player rather than opening a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
