package com.quanetix.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.TaskStackBuilder;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.util.Date;
import java.util.List;

/**
 * Handles incoming app links that point to a record or to a GRASP deck.
 * Links that can't be handled are passed on to a browser.
 */
public class AppLinkHandlerActivity extends AppCompatActivity {

    /**
     * RECORD comes from a "view" path segment and DECK from a "grasp" segment. A link with neither
     * gets a null type.
     */
    public enum AppLinkType { RECORD, DECK }  
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Check the link type
        AppLinkType linkType = determineAppLinkType();
        
        if (linkType == AppLinkType.RECORD) {
          Record rec = handleIncomingAppLink();
          if (rec != null) {
              Intent recIntent = new Intent();
              recIntent.putExtra(UBActivity.IntentExtraField.record.name(), rec);
              recIntent.setClass(this, UBActivity.getTabMode() ? IndexAndRecActivity.class : RecordActivity.class);
              TaskStackBuilder builder = TaskStackBuilder.create(this);
              // Builds the back stack from the parent declared for this activity, so Back from the
              // record leads into the app rather than out of it.
              builder.addParentStack(AppLinkHandlerActivity.class);
              builder.addNextIntent(recIntent);
              builder.startActivities();
          }
        } else if (linkType == AppLinkType.DECK) {
          String deckId = handleIncomingAppLinkForDeck();  
          ResourceDB resourceDB = ResourceDB.getResourceDB(this);
          ResourceRec rec = resourceDB.getResourceByType(this, "FCD");
          // This repeats the "FCD" lookup made inside handleIncomingAppLinkForDeck. When no such
          // resource exists, no deck screen is started and only the browser fallback has run.
          if (rec != null) {
            GraspCategory cardCat = new GraspCategory(this, rec);
            
            // The deckId key is passed to GraspDecksActivity. 
            Intent grIntent = new Intent(this, GraspDecksActivity.class);   
            grIntent.putExtra(UBActivity.IntentExtraField.grasp_deck_key.name(), deckId);
            grIntent.putExtra(UBActivity.IntentExtraField.category.name(), cardCat);
            grIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            TaskStackBuilder builder = TaskStackBuilder.create(this);
            builder.addParentStack(AppLinkHandlerActivity.class);
            builder.addNextIntent(grIntent);
            builder.startActivities();
          }          
        }
        
        // Runs for every link type, including unrecognized ones. This screen is never left on the
        // back stack. The helpers may already have called finish() before reaching here.
        finish();
    }
    
    // Look at the intent's path segments to determine what kind of link this is
    private AppLinkType determineAppLinkType() {
      AppLinkType appLinkType = null;
      
      Intent intent = getIntent();
      String action = intent.getAction();
      Uri data = intent.getData();

      if (Intent.ACTION_VIEW.equals(action) && data != null) {
        List<String> paths = data.getPathSegments();

        int i = 0;
        while (i < paths.size() && appLinkType == null) {
          String path = paths.get(i);
          // String.matches must match the whole segment, so "^grasp" matches only the exact
          // segment "grasp". The first matching segment decides the type.
          if (path.matches("^view$")) appLinkType = AppLinkType.RECORD;
          else if (path.matches("^grasp")) appLinkType = AppLinkType.DECK; 
          i++;
        }
      }

      return appLinkType;    
    }
    
    // When navigating directly to an external link (i.e. from a browser or 
    // Play Store), this will intercept that link and create a record
    // based of off the link.
    // This will return null if the link can't be converted to an appropriate
    // record; in that case the link is opened in a browser instead.
    private Record handleIncomingAppLink() {
      Intent intent = getIntent();
      String action = intent.getAction();
      Uri data = intent.getData();
      if (Intent.ACTION_VIEW.equals(action) && data != null) {
        int viewPathIndex = -1;
        int embeddedRecordId = -1;
        List<String> paths = data.getPathSegments();
        
        // The path segment that holds the embedded record id should be identified by the term "view"
        int i = 0;
        while (i < paths.size() && viewPathIndex == -1) {
          String path = paths.get(i);
          // The id sits two segments after "view". For "/view/abc/4521" the segments are [view,
          // abc, 4521], so the index is 0 + 2 = 2 and the id is 4521.
          if (path.matches("^view$")) viewPathIndex = i + 2; // set index of the id path segment
          i++;
        }
        
        // The record id is expected to exist after the 'view' path segment. If present, obtain the 
        // embedded record id if it's a regular number.
        if (viewPathIndex != -1 && viewPathIndex < paths.size()) {
          String possibleId = paths.get(viewPathIndex);
          // Only all-digit segments are accepted. Anything else leaves the id at -1 and the link
          // goes to the browser.
          if (possibleId.matches("^\\d+$")) embeddedRecordId = Integer.parseInt(possibleId);
        }
        
        if (embeddedRecordId != -1) {     // create the record if possible 
          ContentCategory cat = CategoriesDB.getCategoriesDB(this).find(this, embeddedRecordId, null);
          if (cat != null) {
            int catCode = cat.getCatCode();
            // The empty-titled entry exists only to derive the record's URL from the id and
            // category code.
            IndexEntry entry = new IndexEntry("", embeddedRecordId, 0, catCode, null);
            String entryUrl = entry.getUrl();
            Record rec = Record.createRecord(Record.RecordType.index, new RecordUrl(entryUrl), cat, null,
                new Date().getTime());
            return rec; 
          }
        }

        // no record available, load the url in a browser
        Intent browserIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
        browserIntent.setData(data);
        try {
          // A launch failure is only reported. The activity still finishes.
          startActivity(browserIntent);
        }
        catch (ActivityNotFoundException e) {
          Toast.makeText(this, "Browser could not be found.", Toast.LENGTH_SHORT).show();
        }
        catch (SecurityException e) {
          Log.e("UB_", e.toString());
        }        
        finish();   //we are handling the intent here
      }
      // Null is also returned without opening a browser when the intent is not ACTION_VIEW or has
      // no data.
      return null;   // no record is found from the link
    }
    
    // Gets the GRASP deck key from an external link.
    private String handleIncomingAppLinkForDeck() {
      // Checks for module activity for deck
      Intent intent = getIntent();
      String action = intent.getAction();
      Uri data = intent.getData();
      ResourceDB resourceDB = ResourceDB.getResourceDB(this);
      ResourceRec rec = resourceDB.getResourceByType(this, "FCD");
      if (rec != null && Intent.ACTION_VIEW.equals(action) && data != null) {
        // For a link ending in "?deck=abc" the key is "abc". A missing parameter falls through to
        // the browser.
        String deckKey = data.getQueryParameter("deck");
        if(deckKey != null) {
          Log.i("GRASP", deckKey);
          return deckKey;
        }
      }
      Intent browserIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
      browserIntent.setData(data);
      try {
        startActivity(browserIntent);
      }
      catch (ActivityNotFoundException e) {
        Toast.makeText(this, "Browser could not be found.", Toast.LENGTH_SHORT).show();
      }
      catch (SecurityException e) {
        Log.e("UB_", e.toString());
      }
      
      finish();   //we are handling the intent here
      return null;
    }    
}
