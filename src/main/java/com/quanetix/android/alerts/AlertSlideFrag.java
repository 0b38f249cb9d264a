package com.quanetix.android.alerts;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.quanetix.android.R;

/**
 * One page of the {@link AlertSlideShow}: an {@link AlertView} of one alert.
 * Touching the alert is told to the OTL (on touch listener) handler, which stops the slide show's automatic switching.
 */
public class AlertSlideFrag extends Fragment {
    private static final String PARAM_ALERT = "alert";

    private UBAlert alert;
    private AlertView alertView = null;
    private AlertView.AlertDismissListener adl = null;
    private Handler alertOTLHandler = null;

    /**
     * The alert travels in the arguments so it survives the fragment being recreated by the pager.
     */
    public static AlertSlideFrag newInstance(UBAlert alert) {
        AlertSlideFrag slideFrag = new AlertSlideFrag();
        Bundle args = new Bundle();
        args.putParcelable(PARAM_ALERT, alert);
        slideFrag.setArguments(args);
        return slideFrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            alert = args.getParcelable(PARAM_ALERT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.alert_slide_rl, container, false);
        alertView = new AlertView(getActivity(), alert, rl);
        // adl and alertOTLHandler may still be null here; the setters below pass later values on
        // to the view.
        alertView.setAlertDismissListener(adl);
        alertView.setAlertOTLHandler(alertOTLHandler);
        rl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (alertOTLHandler != null) {
                    alertOTLHandler.sendEmptyMessage(0);
                }
                // Returning false leaves the touch unconsumed, so the usual touch handling still
                // runs after the handler is told.
                return false;
            }
        });
        return rl;
    }

    /**
     * Either order works: the value is kept for a view not yet created and also passed to the
     * current view.
     */
    public void setAlertDismissListener(AlertView.AlertDismissListener adl) {
        this.adl = adl;
        if (alertView != null) {
            alertView.setAlertDismissListener(adl);
        }
    }

    public void setAlertOTLHandler(Handler alertOTLHandler) {
        this.alertOTLHandler = alertOTLHandler;
        if (alertView != null) {
            alertView.setAlertOTLHandler(alertOTLHandler);
        }
    }
}
