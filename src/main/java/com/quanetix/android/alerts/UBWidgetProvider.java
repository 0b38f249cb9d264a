/*
 * Runs a home-screen collection widget. onUpdate binds each widget to AlertWidgetService as its
 * remote adapter and sets a click template that broadcasts LAUNCH_ACTION back to this provider.
 * onReceive handles two cases: a broadcast carrying WIDGET_IDS_KEY makes the widgets reload their
 * collection data, and LAUNCH_ACTION saves the clicked alert id in PropsLoader and opens
 * MainActivity. updateWidgets is the call that starts the reload path.
 */
package com.quanetix.android.alerts;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

public class UBWidgetProvider extends AppWidgetProvider
{
   /**
    * Extra key for an int array of widget ids; its presence in a broadcast triggers
    * notifyAppWidgetViewDataChanged.
    */
   public static final String WIDGET_IDS_KEY = "widget_ids_key";
   public static final String WIDGET_DATA_KEY = "widget_data_key";
   public static final String LAUNCH_ACTION = "launch_action";
   /**
    * Read by onReceive with a default of 0 when the click intent does not carry it.
    */
   public static final String EXTRA_ALERT_ID = "extra_alert_id";

   @Override
   public void onUpdate( final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds )
   {
      final int n = appWidgetIds.length;
      Log.i( "Ub_Alerts", "UBWidgetProvider, onUpdate, n: "+n+", appWidgetId: "+appWidgetIds[0] );
      for ( int i = 0; i < n; i++ )
      {
         final int appWidgetId = appWidgetIds[i];

         Intent intent = new Intent( context, AlertWidgetService.class );
         intent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
         // Encoding the intent into its data URI makes intents that differ only in the widget id
         // compare unequal, because Intent equality ignores extras; each widget therefore gets its
         // own adapter.
         intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
         Log.i( "Ub_Alerts", " onUpdate (1), appWidgetId: "+appWidgetId );
         final RemoteViews rv = new RemoteViews( context.getPackageName(), R.layout.alerts_slideshow_widget_rl );
         rv.setRemoteAdapter( R.id.collection_viewgroup, intent );
         // empty_tv is shown in place of the collection while the adapter has no items.
         rv.setEmptyView( R.id.collection_viewgroup,  R.id.empty_tv );
         Log.i( "Ub_Alerts", " onUpdate (1), R.layout.alerts_slideshow_widget_rl: "+R.layout.alerts_slideshow_widget_rl );

         final Intent clickBroadCastIntent = new Intent( context, UBWidgetProvider.class );
         clickBroadCastIntent.setAction( LAUNCH_ACTION );
         clickBroadCastIntent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
         final PendingIntent clickPI = PendingIntent.getBroadcast( context, 0, clickBroadCastIntent,
                                                                   UBActivity.getFlagForNotif() );
         // On an item click, that item's fill-in intent is merged into this template, so the
         // broadcast can carry per-item extras such as EXTRA_ALERT_ID.
         rv.setPendingIntentTemplate( R.id.collection_viewgroup, clickPI );
         appWidgetManager.updateAppWidget( appWidgetId, rv );
      }
      super.onUpdate( context, appWidgetManager, appWidgetIds );
   }
   
   @Override
   public void onReceive( final Context context, final Intent intent )
   {
      if ( intent.hasExtra( WIDGET_IDS_KEY ) )
      {
         final int[] ids = intent.getExtras().getIntArray( WIDGET_IDS_KEY );
         final AppWidgetManager mgr = AppWidgetManager.getInstance( context );
         // An empty id array skips the notify call.
         if ( mgr!=null && ids.length>0 )
            mgr.notifyAppWidgetViewDataChanged( ids, R.id.collection_viewgroup );
      }
      if ( intent.getAction().equals( LAUNCH_ACTION ) )
      {
         final int alertID = intent.getIntExtra( EXTRA_ALERT_ID, 0 );
         final PropsLoader props = PropsLoader.getProperties( context );
         // The alert id is stored as text and saved before MainActivity is started.
         props.setProperty( PropsLoader.Property.widget_alert_id, ""+alertID );
         props.save( context );
         final Intent launchIntent = new Intent();
         launchIntent.setClass( context, MainActivity.class );
         // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
         // context such as a broadcast receiver.
         launchIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
         context.startActivity( launchIntent );
      }
      // AppWidgetProvider calls onUpdate for ACTION_APPWIDGET_UPDATE only when EXTRA_APPWIDGET_IDS
      // is present. updateWidgets sends WIDGET_IDS_KEY instead, so its broadcast only refreshes
      // data and does not rebuild the views.
      super.onReceive( context, intent );
   }

   /**
    * Asks all app widgets of this provider to refresh their data.
    */
   public static void updateWidgets( final Context context )
   {
      // Looks up the ids of this provider's widgets and sends the refresh broadcast only when at
      // least one exists; otherwise it just logs.
      final AppWidgetManager mgr = AppWidgetManager.getInstance( context );
      if ( mgr!=null )
      {
         final int[] ids = mgr.getAppWidgetIds( new ComponentName( context, UBWidgetProvider.class ) );
         if ( ids!=null && ids.length > 0 )
         {
            final Intent updateIntent = new Intent( context, UBWidgetProvider.class );
            updateIntent.setAction( AppWidgetManager.ACTION_APPWIDGET_UPDATE );
            updateIntent.putExtra( WIDGET_IDS_KEY, ids );
            context.sendBroadcast( updateIntent );
         }
         else
            Log.e( "Ub_Alerts", "UBWidgetProvider, updateWidgets, no widget ids or ids is null" );
      }
      else
         Log.e( "Ub_Alerts", "UBWidgetProvider, updateWidgets, AppWidgetManager is null" );
   }
}
