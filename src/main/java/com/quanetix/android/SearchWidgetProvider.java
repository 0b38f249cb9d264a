/*
 * Fills in each home-screen search widget. For every widget id it inflates search_widget_rl and
 * shows the voice button when some activity handles speech recognition, or the plain search button
 * otherwise. The visible button then launches MainActivity with the widget_search action.
 */
package com.quanetix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

public class SearchWidgetProvider extends AppWidgetProvider {

    public static String ACTION_WIDGET_RECEIVER = "SearchWidget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {



        for (int i : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.search_widget_rl);

            Intent intent = new Intent();
            intent.setClass(context, MainActivity.class);

            Intent voiceSrchIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Queried on each update; an empty list hides voice_search_ib and shows search_ib
            // instead.
            List<ResolveInfo> voiceResolveInfos = context.getPackageManager().queryIntentActivities(voiceSrchIntent, 0);
            int id;
            if (voiceResolveInfos.size() == 0) {    //no voice query
                remoteViews.setViewVisibility(R.id.voice_search_ib, View.GONE);
                remoteViews.setViewVisibility(R.id.search_ib, View.VISIBLE);
                id = R.id.search_ib;
            } else {    //voice query
                remoteViews.setViewVisibility(R.id.voice_search_ib, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.search_ib, View.GONE);
                id = R.id.voice_search_ib;
            }

            intent.setAction(UBActivity.IntentExtraField.widget_search.name());
            // The same intent and request code 0 for every widget give equal PendingIntents, so
            // all widgets share one launch target.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(id, pendingIntent);





            remoteViews.setTextViewText(R.id.search_widget_tv, context.getString(R.string.app_name));

            // Pushes the finished views to widget i.
            appWidgetManager.updateAppWidget(i, remoteViews);
        }
    }
}
