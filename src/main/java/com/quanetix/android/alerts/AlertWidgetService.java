/*
 * Gives the alert widget's collection an AlertRemoteViewsFactory built from the application
 * context and the binding intent.
 */
package com.quanetix.android.alerts;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service provides view factory for alert widget
 */

public class AlertWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new AlertRemoteViewsFactory(getApplicationContext(), intent);
    }
}
