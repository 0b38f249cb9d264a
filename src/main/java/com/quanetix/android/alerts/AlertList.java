package com.quanetix.android.alerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.R;

import java.util.ArrayList;

/**
 * The alerts of the tablet home screen (in alert_list_fl), one {@link AlertView} under the other.
 * A dismissed alert leaves the list.
 */
public class AlertList extends Fragment {
    private static final String PARAM_ALERTS = "alerts";

    private ArrayList<UBAlert> alerts = new ArrayList<UBAlert>();
    private LinearLayout alertsLL;

    /**
     * The list travels in the fragment arguments, so it is still there when the system recreates
     * the fragment; onCreate reads it back.
     */
    public static AlertList newInstance(ArrayList alerts) {
        AlertList alertList = new AlertList();
        Bundle args = new Bundle();
        args.putParcelableArrayList(PARAM_ALERTS, alerts);
        alertList.setArguments(args);
        return alertList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments or no list, alerts stays the empty list and the screen shows no rows.
        if (args != null && args.getParcelableArrayList(PARAM_ALERTS) != null) {
            alerts = args.getParcelableArrayList(PARAM_ALERTS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView sv = new ScrollView(getActivity());
        alertsLL = new LinearLayout(getActivity());
        alertsLL.setOrientation(LinearLayout.VERTICAL);
        sv.addView(alertsLL, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        showAlerts(inflater);
        return sv;
    }

    private void showAlerts(LayoutInflater inflater) {
        // Every redraw rebuilds all rows from alerts, so the old rows must go first or a dismiss
        // would double the list.
        alertsLL.removeAllViews();
        for (UBAlert alert : alerts) {
            // attachToRoot is false so the row gets the list's layout params but is added only
            // once, by addView below.
            RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.alert_slide_rl, alertsLL, false);
            AlertView alertView = new AlertView(getActivity(), alert, rl);
            alertView.setAlertDismissListener(alertDismissListener);
            alertsLL.addView(rl);
        }
    }

    private AlertView.AlertDismissListener alertDismissListener = new AlertView.AlertDismissListener() {
        @Override
        public void onDismiss(UBAlert alert) {
            // A dismiss that arrives after the fragment is detached changes nothing, since no
            // inflater or activity is at hand to redraw.
            if (alert != null && getActivity() != null) {
                alerts.remove(alert);
                showAlerts(getLayoutInflater());
            }
        }

        @Override
        public void onDismissType(int id) {
            // Removes every alert UBAlert.getAlertsToRemove picks for this id; the list is redrawn
            // only when at least one was removed.
            ArrayList<UBAlert> alertsToRemove = UBAlert.getAlertsToRemove(alerts, id);
            if (alertsToRemove.size() > 0 && getActivity() != null) {
                alerts.removeAll(alertsToRemove);
                showAlerts(getLayoutInflater());
            }
        }
    };
}
