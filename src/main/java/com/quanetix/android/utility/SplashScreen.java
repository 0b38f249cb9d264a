/*
 * Shows a splash screen either as a custom web page or as a built-in layout with a progress bar.
 * The constructor reads the "SPL" resource record and, when one exists, parses when, duration and
 * URL from its extra and marks the splash custom. setContent then either fills the activity with a
 * WebView on that URL, or inflates the progress layout and starts a thread that polls values given
 * to setProgress every 100 ms and posts them to a handler that updates the bar. addContent instead
 * lays the web page over the existing content and hides it again after the duration.
 */
package com.quanetix.android.utility;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.util.Arrays;
import java.util.List;

public class SplashScreen {
    private static final String TAG = "SPL";
    /**
     * Milliseconds, since this is the delay passed to postDelayed in addContent. It stays 2000
     * when the record's duration does not parse as an int.
     */
    private int duration = 2000;
    public enum When {FG, LN};
    private When when = When.LN;
    private String url = "";
    private boolean isCustom = false;
    private ProgressBar pb;
    /**
     * curProg is what the bar shows and is written only by the polling thread; newProg is the
     * latest value from setProgress. Progress only moves forward, because newProg is copied only
     * when it is larger.
     */
    private int curProg = 0;
    private int newProg = 0;
    private RelativeLayout rl;
    private WebView wv;

    public SplashScreen(UBActivity activity) {
        ResourceRec rec = ResourceDB.getResourceDB(activity).getResourceByType(activity, "SPL");
        if (rec != null) {
            // extra has the form <when>-<duration>-<url>
            List<String> items = Arrays.asList(rec.getExtra().split("-"));
            // Set before parsing, so a bad duration such as "LN-abc-…" still gives a custom splash
            // that uses the 2000 ms default.
            isCustom = true;
            url = items.get(2);
            // valueOf accepts only FG or LN and throws IllegalArgumentException for anything else;
            // that exception is not caught here.
            when = When.valueOf(items.get(0));
            try {
                duration = Integer.parseInt(items.get(1));
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    public void setContent(UBActivity activity) {
        if (getIsCustom()) {
            WebView wv = new WebView(activity);
            wv.clearCache(true);
            wv.loadUrl(url);
            activity.setContentView(wv);
        } else {
            activity.setContentView(R.layout.splash_screen_rl);
            pb = (ProgressBar) activity.findViewById(R.id.pb);
            pb.setProgress(0);
            // Only the bar is hidden; the polling thread below still starts.
            if (!UBActivity.appIsTrialEnabled(activity)) pb.setVisibility(View.GONE);
            Thread t = new Thread(progListenerLoop);
            t.start();
        }
    }

    /**
     * Built during field initialisation, so it is tied to the looper of the thread that creates
     * this object. The polling thread sends it messages so that the bar is only touched on that
     * thread.
     */
    private Handler setProgHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (pb != null) pb.setProgress(curProg);
            return false;
        }
    });

    // Polls for new progress and pushes it to the progress bar until it reaches 100
    private Runnable progListenerLoop = new Runnable() {
        @Override
        public void run() {
            // Ends only once curProg reaches 100, which needs setProgress to be given 100 or more.
            // For example, setProgress(40) shows 40 within about 100 ms, and a later
            // setProgress(30) is ignored.
            while(curProg < 100) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (newProg > curProg) {
                    curProg = newProg;
                    setProgHandler.sendEmptyMessage(0);
                }
            }
        }
    };

    /**
     * Only records the value; the polling thread applies it on its next tick.
     */
    public synchronized void setProgress(int progress) {
        newProg = progress;
    }

    public int getCurProg() {
        return curProg;
    }

    public void addContent(final UBActivity activity) {
        activity.getSupportActionBar().hide();
        // Get a reference to the rl
        rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_rl, null);
        // Get a reference to the wv in the rl
        wv = (WebView) rl.findViewById(R.id.wv);
        wv.loadUrl(getUrl());
        // Set the params and add it
        RelativeLayout.LayoutParams rl_params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // addContentView places the overlay on top of the current content instead of replacing it,
        // as setContent does.
        activity.addContentView(rl, rl_params);
        // Hide the rl after the splash duration
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rl.setVisibility(View.GONE);
                if (activity != null) activity.getSupportActionBar().show();
            }
        }, getDuration());
    }

    public int getDuration() {
        return duration;
    }
    public When getWhen() { return when; }
    public String getUrl() {
        return url;
    }
    public boolean getIsCustom() { return isCustom; }
}
