package com.quanetix.android.alerts;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.quanetix.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Items of the alerts home-screen widget (UBWidgetProvider): one RemoteViews per alert of the alerts db,
 * filled by {@link AlertView#setUpRemoteView}; a tap sends the alert id to UBWidgetProvider.
 */
public class AlertRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    private List<UBAlert> alerts = new ArrayList<UBAlert>();

    public AlertRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
    }

    @Override
    public void onCreate() {
    }

    // also called once after onCreate
    @Override
    public void onDataSetChanged() {
        // The host calls this before the first getViewAt and again on each data change
        // notification; slow database work may run here synchronously.
        alerts = UBAlertsDB.getInstance(context).getAlertsOfTypeAndName(UBAlert.EXTRA_BLANK_INT, UBAlert.EXTRA_BLANK_INT);
    }

    @Override
    public void onDestroy() {
        // Clearing makes getCount 0 after destruction.
        alerts.clear();
    }

    @Override
    public int getCount() {
        return alerts.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.alert_widget_item_ll);
        // A position past the end, after the list shrank, gets the bare item layout instead of an
        // IndexOutOfBoundsException.
        if (position < alerts.size()) {
            AlertView.setUpRemoteView(context, rv, alerts.get(position));
        }
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, which change as alerts come and go, so hasStableIds is false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
