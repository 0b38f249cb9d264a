package com.quanetix.android.view;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.Statistics;

import java.io.IOException;

// the audio player panel of a record's media link (shown in a dialog by RecordActivity / IndexAndRecActivity):
// the file name, a play/pause button, a seek bar and the time; the first play is counted in the media statistics
public class MediaView {
    private static final String TAG = "ub_mediaview";
    private static final int PROGRESS_INTERVAL_MS = 500;

    private UBActivity activity;
    private String url;
    private int catCode;
    private int catVersion;
    private int recCode;

    private RelativeLayout mediaPlayerRL;
    private ImageButton playB;
    private SeekBar seekBar;
    private TextView timeTV;

    private MediaPlayer mp;
    private boolean countedPlay = false;
    private Handler progressHandler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every PROGRESS_INTERVAL_MS only while playing, so pausing or completing ends
     * the loop by itself. The null check covers a run that was already queued when stop() released
     * the player.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mp != null) {
                updateProgress();
                if (mp.isPlaying())
                    progressHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public MediaView(UBActivity activity, String url, int catCode, int catVersion, int recCode) {
        this.activity = activity;
        this.url = url;
        this.catCode = catCode;
        this.catVersion = catVersion;
        this.recCode = recCode;

        buildPanel();

        mp = new MediaPlayer();
        mp.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        // The seek bar's max is the duration in ms. The button is enabled only here, so no click
        // reaches start() before the player is prepared. Playback starts as soon as it is ready.
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                seekBar.setMax(player.getDuration());
                playB.setEnabled(true);
                play();
            }
        });
        // Rewinds to 0 and shows the play icon. The progress loop has already stopped, because
        // isPlaying() is false.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.seekTo(0);
                playB.setImageResource(android.R.drawable.ic_media_play);
                updateProgress();
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener. The button stays disabled from then on.
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                Log.e(TAG, "error " + what + "/" + extra + " playing " + MediaView.this.url);
                playB.setEnabled(false);
                progressHandler.removeCallbacks(progressUpdater);
                return true;
            }
        });
        // A source that cannot be opened is only logged. The panel still shows, with the button
        // disabled.
        try {
            mp.setDataSource(activity, Uri.parse(url));
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "could not open " + url + ": " + e);
        }
    }

    private void buildPanel() {
        int pad = dp(16);
        mediaPlayerRL = new RelativeLayout(activity);
        mediaPlayerRL.setPadding(pad, pad, pad, pad);

        TextView titleTV = new TextView(activity);
        titleTV.setId(View.generateViewId());
        // Text after the last '/'. With no '/', lastIndexOf gives -1 and the whole url is shown.
        titleTV.setText(url.substring(url.lastIndexOf('/') + 1));
        titleTV.setSingleLine(true);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mediaPlayerRL.addView(titleTV, lp);

        playB = new ImageButton(activity);
        playB.setId(View.generateViewId());
        playB.setImageResource(android.R.drawable.ic_media_play);
        playB.setEnabled(false);
        playB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mp == null)
                    return;
                if (mp.isPlaying()) {
                    mp.pause();
                    playB.setImageResource(android.R.drawable.ic_media_play);
                } else
                    play();
            }
        });
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, titleTV.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.topMargin = pad / 2;
        mediaPlayerRL.addView(playB, lp);

        timeTV = new TextView(activity);
        timeTV.setId(View.generateViewId());
        timeTV.setText(DateUtils.formatElapsedTime(0));
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_TOP, playB.getId());
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, playB.getId());
        timeTV.setGravity(android.view.Gravity.CENTER_VERTICAL);
        mediaPlayerRL.addView(timeTV, lp);

        seekBar = new SeekBar(activity);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only the user's drags seek. setProgress from updateProgress arrives with
                // fromUser false, so it does not loop back into seekTo. No seeking before
                // preparation or after an error.
                if (fromUser && mp != null && playB.isEnabled()) {
                    mp.seekTo(progress);
                    updateProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, playB.getId());
        lp.addRule(RelativeLayout.LEFT_OF, timeTV.getId());
        lp.addRule(RelativeLayout.ALIGN_TOP, playB.getId());
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, playB.getId());
        mediaPlayerRL.addView(seekBar, lp);
    }

    /**
     * Removing before posting keeps a repeated play() from running two progress loops at once.
     */
    private void play() {
        mp.start();
        playB.setImageResource(android.R.drawable.ic_media_pause);
        progressHandler.removeCallbacks(progressUpdater);
        progressHandler.post(progressUpdater);

        // Counted once per MediaView, at the first start; later resumes are not counted.
        if (!countedPlay) {
            // like RecordView.audioIsPlayed for the record's own players
            countedPlay = true;
            String mediaName = url.substring(url.lastIndexOf('/') + 1);
            new Statistics().incrementMediaStat(activity, catCode, catVersion, recCode, Statistics.MediaType.audio.name(), mediaName);
        }
    }

    private void updateProgress() {
        int pos = mp.getCurrentPosition();
        seekBar.setProgress(pos);
        // formatElapsedTime takes seconds, e.g. 65400 ms gives "01:05".
        timeTV.setText(DateUtils.formatElapsedTime(pos / 1000) + " / " + DateUtils.formatElapsedTime(seekBar.getMax() / 1000));
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }

    public RelativeLayout getMediaPlayerRL() {
        return mediaPlayerRL;
    }

    // the panel's own height in pixels (the dialog needs no more than that)
    public int getPreferredDialogHeight() {
        // UNSPECIFIED in both directions gives the panel's natural height, whatever the dialog's
        // size.
        mediaPlayerRL.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return mediaPlayerRL.getMeasuredHeight();
    }

    // stops the playback for good (the dialog was dismissed)
    public void stop() {
        // Callbacks are removed before release, so no queued update touches a released player.
        // Nulling mp turns later clicks and updates into no-ops and makes a second stop()
        // harmless.
        progressHandler.removeCallbacks(progressUpdater);
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }
}
