/*
 * Turns in-app links into actions: starting in-app purchases, opening citation views by id,
 * starting database searches, showing web pages in the app's WebActivity or the device browser,
 * and downloading PDFs to open them locally. Query parameters are read through getUrlParams, and
 * web launches replace %id% with the customer key from PropsLoader. Several paths are asynchronous
 * and report back through Handler callbacks: purchases wait for billing setup and then for the
 * action list, citations wait for the title fetch, and PDFs download on a worker thread and open
 * when the handler receives the file name.
 */
package com.quanetix.android.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.sync.HttpConn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class UBUrl {
  
  public static final String GOOGLE_DRIVE_PREFIX =  "http://drive.google.com/viewerng/viewer?embedded=true&url=";


  /**
   * Returns an empty string instead of throwing when the URL cannot be parsed, such as a host with
   * no protocol.
   */
  private static String getDomainName(String url) {
    String domainName = "";
    try {
      URL u = new URL(url);
      domainName = u.getHost();
    } catch (MalformedURLException e) {
    }

    return domainName;
  }

  public static HashMap<String, String> getUrlParams(String uriString) {
    HashMap<String, String> result = new HashMap<String, String>();
    Uri uri = Uri.parse(uriString);
    String query = uri.getQuery();
    try {
      StringTokenizer st = new StringTokenizer(query, "&");
      while (st.hasMoreTokens()) {
        String tokenParam = st.nextToken();
        StringTokenizer st2 = new StringTokenizer(tokenParam, "=");
        if (st2.countTokens() == 2) {
          String key = null;
          String value = null;
          try {
            key = URLDecoder.decode(st2.nextToken(), "UTF-8");
            value = URLDecoder.decode(st2.nextToken(), "UTF-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          if (key != null) {
            result.put(key, value);
          }
        }
      }
    } catch (NullPointerException npe) {
      Log.e("UBActivity", "UBUrl.getUrlParams: " + npe);
    }
    return result;
  }

  // start the in-app purchase matching the product id in the url, or the first available one
  public static void iapLaunch(final String url, final Activity activity, final Handler postHandler, final String errorMessage) {
    // Nothing happens unless the caller is the active MainActivity, since that activity processes
    // the chosen action.
    if( activity instanceof MainActivity && MainActivity.activityIsActive ) {
      final String productId = Billing.getProductIdFromCatalogButton( url );
      final MainActivity ma = (MainActivity) activity;
      // Billing.init answers through this handler; only then is the shared Billing instance asked
      // for its in-app actions, which arrive in a second handler as the "ACTION_LIST" parcelable
      // list.
      Billing.init( ma, false, new Handler( new Handler.Callback() { 
        @Override
        public boolean handleMessage( Message msg ) {
          Billing instance = Billing.getInstance();
          if (instance != null) {       
            instance.getInAppActions( ma, new Handler( new Handler.Callback() {
              @Override
              public boolean handleMessage( Message msg) {
                Bundle data = msg.getData();
                ArrayList<InAppAction> actions = data.getParcelableArrayList( "ACTION_LIST" );
                if ( actions != null && actions.size() > 0 )
                {
                  // With a product id from the url, the first action with a matching id is
                  // processed and nothing happens if none matches; without one, the first action
                  // in the list is used.
                  if(productId != null && !productId.isEmpty()){
                    for(InAppAction inAppAction : actions){
                      if(inAppAction.getProductId().equals(productId)){                  
                        ma.processInAppAction( inAppAction );
                        break;
                      }
                    }
                  } else {
                    ma.processInAppAction( actions.get(0) );
                  }
                }
                else if ( postHandler != null )
                {
                  // An empty or missing action list is reported by sending errorMessage as the
                  // message object to postHandler.
                  Message resultMessage = new Message();
                  resultMessage.obj = errorMessage;
                  postHandler.sendMessage( resultMessage );
                }
                return false;
              }
            }));
          }
          return false;
        }
      }));
    }
  }

  public static void pmidLaunch( final String url, final Activity activity, final MedlineCategory category ) {
    // extract "id" field from params
    HashMap<String, String> params = getUrlParams( url );
    // Without an "id" query parameter nothing is opened.
    final String pmid = params.get( "id" );
    if ( pmid != null )
    {
      // fetch the citation title, then open the citation view
      Handler resultTitle = new Handler( new Handler.Callback() {
        @Override
        public boolean handleMessage( Message msg )
        {
          String title = (String) msg.obj;
          Citation citation = new Citation( pmid, title );
          UBActivity.openMedlineActivity( activity, category, citation, false, false, null,
              MedlCitationFrag.UIMode.citation_view, null );
          return false; // message was not fully handled
        }
      } );
      // The title lookup runs with a fresh MedlineCategory, while the citation view opens with the
      // caller's category once the title arrives.
      MedlCitationFrag.getCitationTitleFromJSONGivenPMID( activity, new MedlineCategory( activity ), pmid, resultTitle);
    }
  }

  /**
   * Returns false only when the query cannot be parsed into SearchData, in which case neither the
   * handler nor an activity is called.
   */
  public static boolean searchDBLaunch( final String url, final Activity activity, final MedlineCategory category, final Handler searchResultsHandler ) {
    String query = Uri.parse( url ).getQuery();
    SearchData searchData = null;
    boolean result = true;
    try 
    {
      searchData = new SearchData( query ); 
    }
    catch( ParseException pe )
    {
      result = false;
      Log.e( "jjj", "searchDBLaunch: " + pe.toString() );
    }
    if ( searchData != null )
    {
      if ( searchResultsHandler != null )
      {
        // specific db was selected, and the callback desires a SearchData to continue processing
        Message resultMessage = new Message();
        resultMessage.obj = searchData;
        searchResultsHandler.sendMessage( resultMessage );
      }
      else
      {
        // specific db was selected, no callback, launch the activity directly
        UBActivity.openMedlineActivity( activity, category, searchData );
      }
    }
    return result;
  }

  // launch alternate URL or in-app web content, determined by prefix
  public static void webLaunch(String url, Activity activity, String donePressResult) {
    // A null url or activity returns silently without launching anything.
    if (url == null || activity == null) {
      return;
    }
    boolean launchInDeviceBrowser = false;
    // check for prefixes
    String prefix = "web:";
    // The prefixes are checked in order, so "web:svc:page" opens "page" in the device browser,
    // while "svc:page" and plain "page" both open in the internal browser.
    if (url.startsWith(prefix)) {
      launchInDeviceBrowser = true;
      url = url.substring(prefix.length());
    }
    prefix = "svc:";
    if (url.startsWith(prefix)) {
      url = url.substring(prefix.length());
    }

    if(!launchInDeviceBrowser){
      launchInInternalBrowser(activity, url, donePressResult);
    } else {
      launchInDeviceBrowser(activity, url);
    }
  }

  public static void launchInInternalBrowser(Activity activity, String url, String donePressResult){
    Intent intent = new Intent();
    intent.setClass(activity, WebActivity.class);
    PropsLoader props = PropsLoader.getProperties(activity);
    // Every "%id%" in the url becomes the customer key; the done button text is sent only when
    // donePressResult is non-null, and the activity is started for result with request code 0.
    url = url.replace("%id%", props.getCustomerKey() );

    intent.putExtra(UBActivity.IntentExtraField.url.name(), url);
    intent.putExtra(UBActivity.IntentExtraField.use_app_bar.name(), true);
    intent.putExtra(UBActivity.IntentExtraField.app_bar_title.name(), activity.getResources().getString(R.string.app_title));
    intent.putExtra(UBActivity.IntentExtraField.use_back_arrow.name(), true);
    intent.putExtra(UBActivity.IntentExtraField.use_done_button.name(), true);
    if (donePressResult != null) {
      intent.putExtra(UBActivity.IntentExtraField.done_button_text.name(), donePressResult);
    }
    activity.startActivityForResult(intent, 0);
  }

  public static void launchInDeviceBrowser(Activity activity, String url){
    Intent intent = new Intent("android.intent.action.VIEW");

    PropsLoader props = PropsLoader.getProperties(activity);
    url = url.replace("%id%", props.getCustomerKey() );

    try {
      intent.setData( Uri.parse( url ) );
    } 
    catch ( NullPointerException e) 
    {
      // fall back to a default page if parsing fails
      Log.e( "ub", "webLaunch error: " + e.toString() );
      intent.setData( Uri.parse( "https://www.app-publisher.example/404" ) );
    }
    finally
    {
      try 
      {
        // Runs in finally so the intent starts with either the parsed url or the fallback page;
        // when no app handles the VIEW intent, the error and the class names of its stack are
        // logged and nothing opens.
        activity.startActivity( intent );
      }
      catch ( ActivityNotFoundException fnf )
      {
        Log.e( "ub", "webLaunch error: " + fnf.toString() );
        for ( StackTraceElement ste: fnf.getStackTrace() )
          Log.e( "ub", ste.getClassName() );
      }
    }

  }

  // launch pdfviewer if pdf, return true if did do it
  public static boolean launchIfPDF( Activity activity, String url, boolean isDefaultDocument ) {
    // Only the lowercased copy is tested, so "Doc.PDF" matches while the original url keeps its
    // case for the download; "/get_pdf" also matches through the "_pdf" suffix, and
    // isDefaultDocument skips the test entirely.
    String lwr = url.toLowerCase();
    Uri uri = Uri.parse( lwr );
    String path = uri.getPath();
    if ( !isDefaultDocument && ( path == null || ( !path.endsWith( ".pdf" ) && !path.endsWith( "_pdf" ) ) ) ) {
      return false;
    }
    downloadAndLaunchPDF( activity, url );
    return true;
  }

  // download the pdf into the images dir and open it once downloaded
  private static void downloadAndLaunchPDF( final Activity activity, final String urlString ) {
    // Built on the calling thread, so the callback runs there after the worker posts the file
    // name; that thread needs a Looper.
    Handler postDownloadHandler = new Handler( new Handler.Callback() {
      @Override
      public boolean handleMessage( Message msg ) {
        String filename = (String)msg.obj; 
        if ( filename != null ) {
          File base = new File( UBActivity.getDataDir( activity ), "images/" );
          File file = new File( base, filename );
          // launch pdf viewer
          RecordActivity.launchPDF( activity, file, null );
        }
        return false; // message was not fully handled
      }
    } );
    if ( urlString != null && urlString.length() > 0 ) {
      final String filename;
      // filename is everything after last /
      int i = urlString.lastIndexOf( "/" );
      if ( i != -1 ) {
        filename = urlString.substring(i+1);
      } else {
        filename = null;
      }
      Thread thread = new Thread( new Runnable() {
        @Override
        public void run() {
          try {
            if ( filename == null ) {
              return;
            }
            File base = new File( UBActivity.getDataDir( activity ), "images/" );
            base.mkdirs();
            File file = new File( base, filename );
            // An existing copy is deleted so the download starts from an empty file.
            if ( file.exists() ) {
              file.delete();
            }
            FileOutputStream fileOutputStream = null;
            try {
              fileOutputStream = new FileOutputStream( file );
              // download to file
              if ( HttpConn.readBinaryUrlToFileOrArray( fileOutputStream, null, urlString, null, -1, false, null, null, null, null, null ) > 0 ) {
                // it worked. post the filename
                Message resultMessage = new Message();
                resultMessage.obj = filename;
                // Only a positive return from the download posts the name; otherwise the file
                // stays on disk and no viewer opens.
                postDownloadHandler.sendMessage( resultMessage );
              }
            } catch( FileNotFoundException e1 ) {
              e1.printStackTrace();
            } finally {
              if ( fileOutputStream != null ) {
                fileOutputStream.close();
              }
            }
          } catch (IOException ioe) {
            // Download or close failures are only logged, and nothing is posted to the handler.
            Log.e( "ub-pdf", "PDFActivity onCreate(), ioe: " + ioe );
          }
        }
      } );
      thread.start();
    }
  }
}
