/*
 * Keeps alerts in one SQLite table through a single shared helper. copyAlertsFromGroupSettings is
 * the main write path: it reads alert-type group settings, drops those whose id, type or catcode
 * the user has hidden in user settings, builds UBAlert objects and replaces the table contents
 * through insertMultipleAlerts. Reads (getNumAlerts, getAlertsOfTypeAndName) query the table and
 * rebuild UBAlert objects from rows. Each write helper opens the writable database, works inside a
 * transaction, and ends the transaction and closes the database in its finally block. A static
 * flag can switch the reads to a fixed sample list.
 */
package com.quanetix.android.alerts;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.UBGroupSettingsDB;
import com.quanetix.android.sync.UBUserSetting;
import com.quanetix.android.sync.UBUserSettingsDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The database file path is the directory from UBActivity.getAppPrivateDataDir with DB_NAME
 * appended directly, so that directory string must end with a separator.
 */
public class UBAlertsDB extends SQLiteOpenHelper
{
   /**
    * Changing this value makes onUpgrade drop and recreate the table, so stored alerts are
    * discarded rather than migrated.
    */
   private static final int DB_VERSION = 1;
   private static final String DB_NAME = "alerts.db";
   /**
    * When true, getNumAlerts and getAlertsOfTypeAndName answer from getFakeAlerts() and never
    * touch the database.
    */
   private static boolean USE_FAKE_ALERTS = false;
   
   /**
    * Created lazily by getInstance; resetInstance sets it back to null so the next getInstance
    * builds a new helper.
    */
   private static UBAlertsDB instance;
   
   /**
    * Constant names are used directly as SQL table names, so renaming a constant renames the table
    * the queries use.
    */
   private enum AlertsTable
   {
      alerts
   }
   
   /**
    * Synchronized so concurrent first calls create only one helper; the application context is
    * passed so the singleton does not keep an Activity alive.
    */
   public static synchronized UBAlertsDB getInstance( final Context context )
   {
      if ( instance==null )
         instance = new UBAlertsDB( context.getApplicationContext() );
      return instance;
   }
   
   private UBAlertsDB( final Context context )
   {
      super( context, UBActivity.getAppPrivateDataDir( context )+DB_NAME, null, DB_VERSION );
   }
   
   @Override public void onConfigure( final SQLiteDatabase db )
   {
      super.onConfigure( db );
      // onConfigure runs on every connection open before onCreate or onUpgrade, so foreign keys
      // are on for every connection.
      db.setForeignKeyConstraintsEnabled( true );
   }

   @Override
   public void onCreate( final SQLiteDatabase db )
   {
      // All column definitions come from UBAlert.getTableCreateStr(), giving "CREATE TABLE alerts
      // (<columns>)".
      final String alertsTableStr = String.format( "CREATE TABLE %s (%s)", AlertsTable.alerts.name(),
            UBAlert.getTableCreateStr() );
      // A failure here is only logged, so the database can open with no alerts table; later reads
      // then fall into their own catch blocks, and getNumAlerts returns 0.
      try
      {
         db.execSQL( alertsTableStr );
      }
      catch( final Exception e )
      {
         Log.e( "UB_UserSetting", "error in onCreate of UBAlertsDB, table create str: "+UBAlert.getTableCreateStr()+
                ", "+e.toString() );
      }
   }

   @Override
   public void onUpgrade( final SQLiteDatabase db, final int oldVersion, final int newVersion )
   {
      if ( oldVersion!=newVersion )
      {
         db.execSQL( "DROP TABLE IF EXISTS " + AlertsTable.alerts.name() );
         onCreate( db );
      }
   }

   /**
    * Upserts one alert, using the alert's type/name clause as its key. Returns false if anything
    * inside the try throws, and true otherwise.
    */
   private boolean addAlertToDB( final UBAlert newAlert )
   throws IllegalArgumentException
   {
      final SQLiteDatabase db = getWritableDatabase();
      db.beginTransaction();
      try
      {
         final ContentValues values = newAlert.getContentValues();
         final String whereTypeNameClause = newAlert.getWhereTypeName();
         updateOrInsert( db, AlertsTable.alerts.name(), values, whereTypeNameClause );
         try
         {
            // Marks the transaction for commit at endTransaction; an IllegalStateException from
            // this call is ignored.
            db.setTransactionSuccessful();
         }
         catch( final IllegalStateException ise ){}
      }
      catch( final Exception e )
      {
         Log.e( "UB_UserSetting", "error while trying to insert or update alert: "+newAlert+", "+e.toString() );
         // The finally block still runs after this return, so the transaction ends without being
         // marked successful and the database is closed.
         return false;
      }
      finally
      {
         db.endTransaction();
         db.close();
      }
      return true;
   }
   
   /**
    * Probes with a SELECT on whereClause: if at least one row matches, every matching row is
    * updated with values; otherwise one row is inserted. A null or empty clause selects the whole
    * table, so with 3 existing rows the update would rewrite all 3.
    */
   private void updateOrInsert( final SQLiteDatabase db, final String tableName, final ContentValues values,
                                final String whereClause )
   throws SQLException
   {
      final Cursor alertCursor = db.rawQuery( String.format( "SELECT * FROM %s%s", tableName,
                                            whereClause!=null && whereClause.length()!=0 ? " WHERE "+whereClause : "" ), null );
      // If rawQuery returns null, nothing is written.
      if ( alertCursor!=null )
      {
         alertCursor.moveToFirst();
         final int count = alertCursor.getCount();
         alertCursor.close();
         // insertOrThrow raises SQLException on a constraint failure, and the exception propagates
         // to the caller.
         if ( count > 0 )
            db.update( tableName, values, whereClause, null );
         else
            db.insertOrThrow( tableName, null, values );
      }
   }

   // Replaces the whole alerts table with the given alerts.
   private void insertMultipleAlerts( final ArrayList<UBAlert> alertsArr )
   {
      // The delete is committed in its own transaction before this one begins, so the table stays
      // cleared even if no insert succeeds.
      deleteTableContents( AlertsTable.alerts );
      final SQLiteDatabase db = getWritableDatabase();
      db.beginTransaction();
      try
      {
         for ( final UBAlert alert : alertsArr )
         {
            // Each alert has its own try, so a failing alert is logged and skipped and the loop
            // goes on with the rest.
            try
            {
               final ContentValues values = alert.getContentValues();
               db.insertOrThrow( AlertsTable.alerts.name(), null, values );
               try
               {
                  // Called after every successful insert; an IllegalStateException from it is
                  // ignored. Once the transaction is marked, endTransaction commits the inserts
                  // that succeeded. If no insert succeeds, nothing is marked and nothing is
                  // committed.
                  db.setTransactionSuccessful();
               }
               catch( final IllegalStateException ise ){}
            }
            catch( final Exception e )
            {
               Log.e( "UB_UserSetting", "insertMultipleAlerts, error while trying to insert alert: "+alert+", "+e.toString() );
            }
         }
      }
      finally
      {
         db.endTransaction();
         db.close();
      }
   }

   /**
    * Loads every row just to count it; returns 0 for an empty table, because moveToFirst is false,
    * and also when the query throws.
    */
   public int getNumAlerts()
   {
      if ( USE_FAKE_ALERTS )
         return getFakeAlerts().size();
      Cursor numAlertsCursor = null;
      try
      {
         final SQLiteDatabase db = getReadableDatabase();
         numAlertsCursor = db.rawQuery( String.format( "SELECT * FROM %s", AlertsTable.alerts.name() ), null );
         if ( numAlertsCursor!=null && numAlertsCursor.moveToFirst() )
            return numAlertsCursor.getCount();
      }
      catch ( final Exception e )
      {
         Log.d( "UB_UserSetting", "error while trying to get db alert count, "+e.toString() );
      }
      finally
      {
         if ( numAlertsCursor!=null )
            numAlertsCursor.close();
      }
      return 0;
   }
   
   /**
    * Filters with UBAlert.getWhereTypeName(id, type) and returns the matches sorted by alert type;
    * an empty clause returns every row.
    */
   public List<UBAlert> getAlertsOfTypeAndName( final int id, final int type )
   {
      if ( USE_FAKE_ALERTS )
         return getFakeAlerts();
      final List<UBAlert> alertsList = new ArrayList<UBAlert>();
      Cursor alertCursor = null;
      String whereClause = UBAlert.getWhereTypeName( id, type );
      // The WHERE prefix is added only for a non-empty clause; an empty string leaves a plain
      // SELECT of the whole table.
      if ( whereClause.length() > 0 )
         whereClause = " WHERE "+whereClause;
      try
      {
         final SQLiteDatabase db = getReadableDatabase();
         alertCursor = db.rawQuery( String.format( "SELECT * FROM %s%s", AlertsTable.alerts.name(),
                                                   whereClause ), null );
         if ( alertCursor!=null && alertCursor.moveToFirst() )
         {
            do
            {
               alertsList.add( new UBAlert( alertCursor ) );
            }
            while ( alertCursor.moveToNext() );
         }
      }
      catch ( final Exception e )
      {
         // Rows read before the failure stay in alertsList and are still sorted and returned.
         Log.d( "UB_UserSetting", "error while trying to get db alert, id: "+id+", "+e.toString() );
      }
      finally
      {
         if ( alertCursor!=null )
            alertCursor.close();
      }
      // Sorts ascending by AlertType ordinal. Collections.sort is stable, so alerts of equal type
      // keep cursor order; for example, ordinals 3,1,3 become 1,3,3.
      Collections.sort( alertsList, new Comparator<UBAlert>()
      {
         @Override
         public int compare( final UBAlert lhs, final UBAlert rhs )
         {
            return lhs.getType().ordinal()-rhs.getType().ordinal();
         }
      } );
      return alertsList;
   }
   
   /**
    * Builds a single placeholder alert of type none, with ID 1, that is returned to the caller and
    * never stored.
    */
   public List<UBAlert> getErrorMessageAlert()
   {
      final List<UBAlert> alertsList = new ArrayList<UBAlert>();
      final UBAlert errorMessageAlert = new UBAlert( UBAlert.createFieldMap( 1,
         UBAlert.AlertType.none.ordinal(), "",
         "Alerts could not be fetched", "Please update to try again", "", "", "asdf", false, -1, "" ) );
      alertsList.add( errorMessageAlert );
      return alertsList;
   }
   
   /**
    * Returns true at the first alert whose getAlertTypeDescription is not -1, and false when none
    * qualify or the list is empty.
    */
   public boolean areThereAlertTypeGroups( final Activity activity )
   {
      for ( final UBAlert alert : getAlertsOfTypeAndName( UBAlert.EXTRA_BLANK_INT, UBAlert.EXTRA_BLANK_INT ) )
      {
         if ( alert.getAlertTypeDescription( activity, null, false )!=-1 )
            return true;
      }
      return false;
   }
   
   /**
    * Deletes every row of the table in its own transaction; returns false only on SQLiteException.
    * The database is closed either way.
    */
   private boolean deleteTableContents( final AlertsTable table )
   {
      final SQLiteDatabase db = getWritableDatabase();
      db.beginTransaction();
      try
      {
         db.delete( table.name(), null, null );
         try
         {
            db.setTransactionSuccessful();
         }
         catch( final IllegalStateException ise ){}
      }
      catch ( final SQLiteException se )
      {
         Log.d( "UB_UserSetting", "error while trying to delete table: "+se.toString() );
         return false;
      }
      finally
      {
         db.endTransaction();
         db.close();
      }
      return true;
   }
   
   /**
    *  Copy alerts from group settings that have not been dismissed by the user.
    */
   public static void copyAlertsFromGroupSettings( final Context context )
   {
      final UBAlertsDB alertsDB = UBAlertsDB.getInstance( context );
      final UBGroupSettingsDB groupSetDB = UBGroupSettingsDB.getInstance( context );
      final List<UBUserSetting> settingsList = groupSetDB.getSettingsOfTypeAndName( UBUserSetting.GroupSettingType.alert.ordinal(), null );
      // Both hidden sets are built once, before the loop, so each group setting is checked against
      // the same snapshot of user settings.
      final HashSet<Integer> dismissedAlertIDsFromUSetDBSet = getDismissedAlertIDsFromUSetDB( context );
      final HashSet<Integer> dismissedAlertTypesFromUSetDBSet = getDismissedAlertTypesFromUSetDB( context );
      final ArrayList<UBAlert> alertsArr = new ArrayList<UBAlert>();
      for ( final UBUserSetting groupSetting : settingsList )
      {
         try
         {
            // The setting name must parse as an int alert id and the value must be valid JSON; if
            // either fails, the setting is logged and skipped.
            final int alertID = Integer.parseInt( groupSetting.getName() );
            final String valueStr = groupSetting.getValue();
            final JSONObject valueJSON = new JSONObject( valueStr );
            // A missing "type" key becomes 0 and a missing "catcode" key becomes -1.
            final int alertType = valueJSON.optInt( "type", 0 );
            final int catcode = valueJSON.optInt( "catcode", -1 );
            // The hidden-type set is checked against both the type and the catcode. For example, a
            // hide_alert_type setting named "346" with value "hidden" drops an alert whose catcode
            // is 346.
            if ( !dismissedAlertTypesFromUSetDBSet.contains( alertType ) &&
                 !dismissedAlertTypesFromUSetDBSet.contains( catcode ) &&
                 !dismissedAlertIDsFromUSetDBSet.contains( alertID ) )
            {
               final UBAlert alertFromGroupSettings = groupSetting.
                  createAlertFromValueJSON( alertID, alertType, catcode, valueJSON );
               // createAlertFromValueJSON can return null, and those results are skipped.
               if ( alertFromGroupSettings!=null )
                  alertsArr.add( alertFromGroupSettings );
            }
         }
         catch ( final NumberFormatException | JSONException nfe )
         {
            Log.e( "UB_UserSetting", "getAlertsFromGroupSettings, e: "+nfe.toString() );
         }
      }
      // Runs even when alertsArr is empty, in which case the table is simply cleared.
      alertsDB.insertMultipleAlerts( alertsArr );
   }
   
   /**
    * Collects ids from hide_alert user settings whose value is "true" or "hidden", ignoring case.
    * For example, name "125" with value "TRUE" adds 125, while name "abc" is logged and skipped.
    */
   private static HashSet<Integer> getDismissedAlertIDsFromUSetDB( final Context context )
   {
      final HashSet<Integer> dismissedAlertIDs = new HashSet<Integer>();
      final UBUserSettingsDB uSetDB = UBUserSettingsDB.getInstance( context );
      final List<UBUserSetting> dismissedAlertList = uSetDB.getSettingsOfTypeAndName( UBUserSetting.UserSettingType.hide_alert.ordinal(), null );
      for ( final UBUserSetting setting : dismissedAlertList )
      {
         final String name = setting.getName();
         final String value = setting.getValue();
         try
         {
            final int id = Integer.parseInt( name );
            if ( value!=null && ( value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "hidden" ) ) )
               dismissedAlertIDs.add( id );
         }
         catch ( final NumberFormatException nfe )
         {
            Log.e( "UB_UserSetting", "getDismissedAlertIDsFromUSetDB, could not format setting name: "+name );
         }
      }
      return dismissedAlertIDs;
   }

   /**
    * Same rules as getDismissedAlertIDsFromUSetDB, applied to hide_alert_type settings; the
    * resulting numbers are matched against both alert type and catcode.
    */
   public static HashSet<Integer> getDismissedAlertTypesFromUSetDB( final Context context )
   {
      final HashSet<Integer> dismissedAlertTypes = new HashSet<Integer>();
      final UBUserSettingsDB uSetDB = UBUserSettingsDB.getInstance( context );
      final List<UBUserSetting> dismissedAlertTypeList = uSetDB.getSettingsOfTypeAndName( UBUserSetting.UserSettingType.hide_alert_type.ordinal(), null );
      for ( final UBUserSetting setting : dismissedAlertTypeList )
      {
         final String name = setting.getName();
         final String value = setting.getValue();
         try
         {
            final int id = Integer.parseInt( name );
            if ( value!=null && ( value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "hidden" ) ) )
               dismissedAlertTypes.add( id );
         }
         catch ( final NumberFormatException nfe )
         {
            Log.e( "UB_UserSetting", "getDismissedAlertTypesFromUSetDB, could not format setting name: "+name );
         }
      }
      return dismissedAlertTypes;
   }
   
   /**
    * Upserts the sample alerts one at a time; each addAlertToDB call opens, commits and closes the
    * database on its own.
    */
   public static void populateDBWithSamples( final Context context )
   {
      final UBAlertsDB db = getInstance( context );
      for ( final UBAlert alert : getFakeAlerts() )
         db.addAlertToDB( alert );
   }
   
   /**
    * Builds five new sample alerts on every call, so callers may change the returned list freely.
    */
   public static ArrayList<UBAlert> getFakeAlerts()
   {
      final ArrayList<UBAlert> fakeAlerts = new ArrayList<UBAlert>();
      final UBAlert alert1 = new UBAlert( UBAlert.createFieldMap( 1,
         UBAlert.AlertType.urgent_doc.ordinal(), "viewdb://catcode?id=2355044",
         "COVID-19 | What''s New", "Updated Tuesday, August 18, 2020 10:52 ET", "Cases of COVID-19 reported daily by European CDC have reached 22 million", "", "", false, -1, "" ) );
      fakeAlerts.add( alert1 );
      final UBAlert alert2 = new UBAlert( UBAlert.createFieldMap( 125,
         UBAlert.AlertType.doc.ordinal(), "viewdb://catcode?id=2355056",
         "COVID-19 Vaccine News", "Updated: Tuesday, August 18, 2020 10:52 ET",
         "Two new Phase I/II trials published in leading medical journals. Putin approves a Russian vaccine not yet vetted in the literature",
         "", "https://www.vendor-images.example/apis/images/update_icon.png",
         false, 346, "" ) );
      fakeAlerts.add( alert2 );
      final UBAlert alert3 = new UBAlert( UBAlert.createFieldMap( 126,
         UBAlert.AlertType.doc.ordinal(), "viewdb://catcode?id=734194",
         "Taber''s Word of the Day", "overcrowding",
         "(\u014d\u2033v\u0115r-krowd\u2032ing )   The act of filling past capacity or the state of being filled past capacity or comfort.   In geography, having more inhabitants in a region than can be supported locally with life''s necessities.   In health care facilities, \u2026",
         "", "https://www.vendor-images.example/apis/images/tabers_icon.png", true, 539, "" ) );
      fakeAlerts.add( alert3 );
      final UBAlert alert4 = new UBAlert( UBAlert.createFieldMap( 4,
         UBAlert.AlertType.external_web.ordinal(), "https://docs.google.com/forms/d/e/1FAIpQLSf2rCNL983GdNCUQ9pwg6vdAC7tNBiciMzlsVyimMWS9guhKw/viewform",
         "Sample Institute", "alert subtitle",
         "Pilot Program Survey", "", "", false, 0, "^^^#ff0000" ) );
      fakeAlerts.add( alert4 );
      final UBAlert alert5 = new UBAlert( UBAlert.createFieldMap( 5,
         UBAlert.AlertType.product.ordinal(), "iap://db?in_app_anesthesia_mainbundle",
         "Buy Anesthesia Central",
         "", "Click to purchase products", "", "", false, 0, "" ) );
      fakeAlerts.add( alert5 );
      return fakeAlerts;
   }
   
   /**
    * Only drops the static reference; the next getInstance call constructs a new helper.
    */
   public static void resetInstance()
   {
      instance = null;
   }

}
