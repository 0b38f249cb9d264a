/*
 * Intercepts link clicks in a WebView that shows a record and routes each URL to an in-app action:
 * custom notification URIs, Medline citations, purchase and app-store links, notes, JavaScript
 * callbacks, database searches, intent URLs, web/media/mail/phone links, or jumps to other records
 * and sections. Results are posted as Message objects to Handlers kept in a map keyed by
 * CallbackType, and the hosting screen reacts to them. shouldOverrideUrlLoading returns true on
 * every path, so the WebView never loads a clicked link itself. The record given to
 * setCurrentRecord decides whether a record link becomes a section jump or a new record, and the
 * #q= fragment of app links is kept as the page query. Static helpers classify URLs (hitTest,
 * media detection), fetch citation titles over HTTP and start billing flows.
 */
package com.quanetix.android.record;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.NotifActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.WebActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.notes.Note;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.RecordView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no navigation logic of its own beyond routing; every visible effect happens in the
 * handlers or in activities it starts.
 */
public class RecordViewClient extends WebViewClient {
  private UBActivity activity;
  public static final String TAG = "UB_RVClient";
  /**
   * The constructor replaces this empty map with the caller's map object, so handlers added later
   * through addHandler are also visible to the caller.
   */
  private HashMap<CallbackType, Handler> handlers = new HashMap<CallbackType, Handler>();
  /**
   * When null, record links are turned into a new Record and sent to new_rec instead of being
   * compared with the current page.
   */
  private Record curRec = null;
  /**
   * Decoded text taken from the #q= fragment of the last clicked app link, or null when that link
   * had none.
   */
  private String q = null;

  /**
   * Scheme prefixes for record links; ubjs:, ubmc: and searchdb: select branches in
   * shouldOverrideUrlLoading through the isXxxUrl helpers.
   */
  public static final String NOTE_PREFIX = "ubnote:";
  public static final String COPY_PREFIX = "ubcopy:";
  public static final String UBMC_PREFIX = "ubmc:";
  public static final String UBJS_PREFIX = "ubjs:";
  public static final String FTS_PREFIX = "fts:";
  public static final String GLIMPSE_PREFIX = "ubglimpse:";
  public static final String MEDLSEARCH_PREFIX = "medlsearch:";
  public static final String SEARCH_DB_PREFIX = "searchdb:";

  public static final String SECTIONS_INDEX_PREFIX = "sectionindex";

  /**
   * Each constant keys one handler. note_edit gets the note id as obj plus a bundle, new_rec gets
   * a Record as obj, new_section gets a link string, navigation gets a filled bundle, and
   * loading_finished and close_dialog get empty messages.
   */
  public enum CallbackType {
    note_edit,
    new_rec,
    new_section,
    navigation,
    loading_finished,
    close_dialog,
  }

  /**
   * One-letter flags that extractMediaLink appends to a StringBuilder so hitTest can choose
   * between the audio and video bundle keys.
   */
  private static final String FLAG_IS_AUDIO = "a";
  private static final String FLAG_IS_VIDEO = "v";


  public RecordViewClient(UBActivity activity, HashMap<CallbackType, Handler> handlers) {
    this.activity = activity;
    this.handlers = handlers;
  }

  public void setCurrentRecord(Record rec) {
    curRec = rec;
  }



  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    Log.i(TAG, "recordviewclient onPageStarted: " + url);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    String url = request.getUrl().toString();
    String link = url;
    // For app links the query fragment is captured before the marker is stripped. replaceAll
    // removes every occurrence of the marker, and the #q= part stays in the link.
    if (link.contains("ubandroidlink:")) {
      String regex = "#q=(.+)";
      String pageQ = PalmHelper.getRegExGroup(regex, link);
      // An empty match clears the query. A null match also ends as null because setPageQ(null)
      // stores null.
      if (pageQ != null && pageQ.isEmpty() ) {
        setPageQ(null);
      }
      else {
        setPageQ(pageQ);
      }
      link = link.replaceAll("ubandroidlink:","");
    }
    else {
      setPageQ(null);
    }

    // substitute the customer key for %id% / %ID% placeholders
    PropsLoader pl = PropsLoader.getProperties(activity);
    link = link.replaceAll("%id%", pl.getCustomerKey());
    link = link.replaceAll("%ID%", pl.getCustomerKey());

    Bundle bundle = new Bundle();
    Log.i("ub", "url: " + link);
    // Custom URIs that NotifActivity recognises take priority over every other rule below.
    Intent notif = NotifActivity.handleCustomUri(link, activity.getApplicationContext(), null, -1);
    if (notif != null) {
      activity.startActivityForResult(notif, 0);
      return true;
    }

    MedlineCategory medlCategory = new MedlineCategory(activity);
    if (medlCategory.getMedlineEnabled() && MedlineCategory.isMedlineUrl(link)) {
      MedlCitationFrag.handleViewdbMedlineLink(activity, link,
          medlCategory, bundle, handlers.get(CallbackType.navigation));
      return true;
    }
    else if (! medlCategory.getMedlineEnabled() && MedlineCategory.isMedlineUrl(link)) {
      if (link.startsWith("viewdb://")) {
        PropsLoader pl1 = PropsLoader.getProperties(activity);
        String baseUrl = pl1.getBaseUrl(activity);
        link = MedlineCategory.convertViewDBUrlToHttpNew(baseUrl, link);
      }
      Intent intent = new Intent();
      intent.setClass(activity, WebActivity.class);
      intent.putExtra(UBActivity.IntentExtraField.url.name(), link);
      intent.putExtra(UBActivity.IntentExtraField.category.name(), medlCategory);
      activity.startActivityForResult(intent, 1);
      return true;
    }
    else if (Billing.isBuyUrl(link) || Billing.isRelatedProductUrl(link)) {
      handleBuyUrl(handlers, activity, link, bundle);
      return true;
    }
    else if (Billing.isUBAppStoreUrl(link)) {
      handleAppStoreUrl(link, activity);
    }


    else {
      // When this helper launches the market for the link, nothing else is tried.
      if (UBActivity.marketLaunchForUnboundApps(link, activity)) {
        return true;
      }

      // The noteid query parameter is sent twice, as the message obj and inside the bundle under
      // NOTE_ID.
      if (Note.isNoteUrl(link)) {
        Uri uri = Uri.parse(link);
        String noteId = uri.getQueryParameter("noteid");
        bundle.putString(RecordView.BundleKey.NOTE_ID.name(), noteId);
        Handler noteEditHandler = handlers.get(CallbackType.note_edit);
        if (noteEditHandler != null) {
          Message msgWithNoteId = new Message();
          msgWithNoteId.obj = noteId;
          msgWithNoteId.setData(bundle);
          noteEditHandler.sendMessage(msgWithNoteId);
        }

      } else if (isUBJSUrl(link)) {
        // Everything after the last ubjs: is treated as a page JavaScript function name, and its
        // result is passed back through android.onData with the ubjs: prefix. For example,
        // ubjs:getSel loads a call to android.onData('ubjs:' + getSel()).
        String methodName = link.substring(link.lastIndexOf(UBJS_PREFIX) + UBJS_PREFIX.length());
        view.loadUrl(" javascript:android.onData('" + UBJS_PREFIX + "' + " + methodName + "());");
      } else if (isUBMCUrl(link)) {
        PropsLoader pl1 = PropsLoader.getProperties(activity);
        String baseUrl = pl1.getBaseUrl(activity);
        String ck = pl1.getCustomerKey();
        // The account web dialog opens only for the "ubub" creator id; for any other creator the
        // link is consumed with no action. Dismissing the dialog returns result 1 with sync_check
        // set and finishes the activity.
        if (PropsLoader.getCreatorId(activity).equalsIgnoreCase("ubub")) {
          UBActivity.showWebDialog(activity, baseUrl + "apis/mobile?ck=" + ck,
              new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                  Intent data = new Intent();
                  data.putExtra(UBActivity.IntentExtraField.sync_check.name(), true);
                  activity.setResult(1, data);
                  activity.finish();
                }
              }, false, null, false, false, null);
        }
      } else if (isSearchDBUrl(link)) {
        handleSearchDBClick(link, activity);
        return true;
      } else if (checkIntentUrl(view, link)) {
        return true;
      } else {
        // hitTest fills the bundle with the classified link. The close_dialog message is sent
        // whatever type comes back.
        int linkType = hitTest(activity, view, link, bundle, true, true);
        Handler closeDialogHandler = handlers.get(CallbackType.close_dialog);
        if (closeDialogHandler != null) {
          closeDialogHandler.sendMessage(new Message());
        }

        // Type 1 links are already stored in the bundle by hitTest and fall through to the
        // navigation message below.
        if (linkType == 1) {
          // web, media, mail and phone links go straight to the navigation handler
        }
        else if (linkType == -1) {
          return true;
        }
        else if (linkType == 0 && (link.startsWith("img:") || link.startsWith("cat:") || (BundleImage.isProperImageUrl(link)))) {
          String[] imageInfo = BundleImage.processImageUrl(link);
          if (imageInfo != null && imageInfo.length == 3) {
            bundle.putStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name(), imageInfo);
          }

        }
        else {
          // linkType == 0
          String anchorLink = "";
          // A #page fragment is kept as part of the link. Any other fragment is split off as the
          // anchor, and the link is reduced to the record code.
          if (link.contains("#") && !link.contains("#page")) {
            anchorLink = RecordUrl.getAnchorFromURL(link);
            link = RecordUrl.getRecordCodeFromURL(link);
          }
          boolean gotCrossLink = false;
          // The crosslink marker is stripped before the record is built and only triggers an
          // analytics event with the target title and category.
          if (link.endsWith("&fromcrosslinks=t")) {
            link = link.substring(0,link.lastIndexOf("&fromcrosslinks=t"));
            gotCrossLink = true;
          }
          IndexRecord link1Index = new IndexRecord(new RecordUrl(link), null);
          link1Index.setAnchor(anchorLink);
          if (gotCrossLink ) {
            Category crossCategory = link1Index.getCategory(activity);
            String crossCatStr = "no category";
            if (crossCategory != null) {
              crossCatStr = crossCategory.getName();
            }
            ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEventMultiParam(UBAndroid.AnalyticsView.crosslink_click,
                new String[]{"link_text", "link_category"},
                new String[]{link1Index.getTitle(activity), crossCatStr},
                getClass().getSimpleName(), null);
          }
          // Records of type 2 open in ExamActivity instead of the record view.
          if (link1Index.getType(activity) == 2) {
            Intent intent = new Intent();
            intent.setClass(activity, ExamActivity.class);
            intent.putExtra(UBActivity.IntentExtraField.record.name(), link1Index);
            intent.putExtra(UBActivity.IntentExtraField.exam_link.name(), link);
            activity.startActivityForResult(intent, 0);
            return true;
          }
          // With no current record the link is built into a Record directly; a null result is
          // dropped silently.
          if (curRec == null) {
            Record rec = Record.createRecord(activity, link, null, null);
            if (rec != null) {
              linkToRecord(rec);
            }
            return true;
          }

          if (curRec instanceof IndexRecord) {

            // An empty code after splitting means the anchor belongs to the current page, so it is
            // rebuilt as "#" plus the anchor and sent as a section jump.
            if (link.startsWith("#") || link.equals("")) {
              if (link.equals("")) {
                link = "#" + anchorLink;
              }
              linkToSection(link);
              return true;
            } else if (!((IndexRecord) curRec).isSameAs(link1Index)) {
              linkToRecord(link1Index);
              return true;
            } else {
              linkToSection(link1Index.section);
              return true;
            }
          } else if (curRec instanceof Journal) {
            String articleLink = link;
            Journal journal = (Journal) curRec;
            RecordUrl recUrl = new RecordUrl(articleLink);
            int toc = recUrl.getToc();
            Record article = journal.getArticle(toc);
            linkToRecord(article);
            return true;
          }
          // Any other record type consumes the link without navigating.
          return true;
        }
        // Reached only for type 1 links and image links, whose details the bundle carries to the
        // host.
        Handler navigationHandler = handlers.get(CallbackType.navigation);
        if (navigationHandler != null) {
          Message msg = new Message();
          msg.setData(bundle);
          navigationHandler.sendMessage(msg);
        }

      }
    }



    return true;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
        // The host is told that loading finished before the default WebViewClient handling runs.
        Handler loadingFinishedHandler = handlers.get(CallbackType.loading_finished);
    if (loadingFinishedHandler != null) {
      loadingFinishedHandler.sendMessage(new Message());
    }

    super.onPageFinished(view, url);

  }

  @Override
  public void onLoadResource(WebView view, String url) {
    Log.i(TAG, "onLoadResource, url: " + url);

    super.onLoadResource(view, url);

  }


  /**
   * Left empty so scale changes trigger no callback.
   */
  @Override
  public void onScaleChanged(WebView view, float oldScale, float newScale) {
  }

  /**
   * Does nothing when no new_rec handler is registered.
   */
  private void linkToRecord(Record record) {
        Handler newRecHandler = handlers.get(CallbackType.new_rec);
    if (newRecHandler != null) {
      Message msgWithRecord = new Message();
      msgWithRecord.obj = record;
      newRecHandler.sendMessage(msgWithRecord);
    }
  }

  /**
   * The string sent is either a "#anchor" link or a section value from IndexRecord; it does
   * nothing when no new_section handler is registered.
   */
  private void linkToSection(String link) {
        Handler newSectionHandler = handlers.get(CallbackType.new_section);
    if (newSectionHandler != null) {
      Message msgWithSection = new Message();
      msgWithSection.obj = link;
      newSectionHandler.sendMessage(msgWithSection);
    }
  }

  /**
   * Percent-decodes the query, so "a%20b" is stored as "a b". If decoding throws or yields null,
   * the raw value is stored unchanged.
   */
  public void setPageQ(String q) {
    String decoded = null;
    try {
      decoded = (q != null) ? Uri.decode(q): null;
    } catch (IllegalArgumentException iae) {
      Log.e(TAG, "setPageQ decoding exception for string: " + q + " -- iae: " + iae);    }

    if (decoded != null ) {
      this.q = decoded;
    }
    else {
      this.q = q;
    }
  }

  public String getPageQ() {
    return q;
  }

  /**
   * Only the last eight characters are lowercased and checked, so "clip.MP3" matches but
   * "clip.mp3?x=1" does not, because the extension must end the string.
   */
  public static boolean isAudioFile(String link) {
    final int limit = 8;
    int startPos = (link.length() > limit) ? link.length() - limit : 0;
    String linkAbridged = link.substring(startPos).toLowerCase();
    if (linkAbridged.endsWith(".mp3") || linkAbridged.endsWith(".ogg") || linkAbridged.endsWith(".wav")) {
      return true;
    }
    return false;
  }

  /**
   * Same tail check as isAudioFile; eight characters is enough to hold ".mpeg", the longest
   * extension listed.
   */
  public static boolean isVideoFile(String link) {
    final int limit = 8;
    int startPos = (link.length() > limit) ? link.length() - limit : 0;
    String linkAbridged = link.substring(startPos).toLowerCase();

    if (linkAbridged.endsWith(".avi") || linkAbridged.endsWith(".flv") ||  linkAbridged.endsWith(".mov") ||  linkAbridged.endsWith(".mpeg")
        ||  linkAbridged.endsWith(".mpg") ||  linkAbridged.endsWith(".mpe") ||  linkAbridged.endsWith(".mp4")) {
      return true;
    }
    return false;
  }

  /**
   * Returns the text from the last dot onward, e.g. "a/b.pdf" gives ".pdf". With no dot the index
   * is -1 and substring throws, so the catch returns "", as it also does for a null url.
   */
  public static String getExtension(String url) {
    try {
      String retval = url.substring(url.lastIndexOf("."));
      return retval;
    }
    catch (Exception e) {
      return "";
    }
  }

  private static String extractMediaLink(String link, StringBuilder status) {
    if (link.contains("cmd=audio") || link.contains("cmd=video")) {
      if (status != null) {
        status.append(link.contains("cmd=audio") ? FLAG_IS_AUDIO : FLAG_IS_VIDEO);
      }
      String content = HttpConn.readUrlToString(link, true, false,
          null, null, null,  null, null);
      if (content.length() >= 400) {
        return null;
      }
      int pos = content.indexOf("href=\"");
      if (pos == -1) {
        return null;
      }
      // A later href means more than one link is present, and the page is then not treated as a
      // media wrapper.
      if (pos < content.lastIndexOf("href=\"")) {
        return null;
      }
      pos += "href=\"".length();
      return content.substring(pos, content.indexOf("\">", pos));
    }
    else if (isAudioFile(link) || isVideoFile(link)) {
      if (status != null) {
        status.append(isAudioFile(link) ? FLAG_IS_AUDIO : FLAG_IS_VIDEO);
      }
      return link;
    }
    return null;
  }

  public static boolean checkIntentUrl(WebView view, String url) {
    if (url.startsWith("intent://")) {
      try {
        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        if (intent != null) {
          String scheme = intent.getScheme();
          if ((scheme != null && scheme.equals("https")) || scheme.equals("http")) {
            String fallbackStr = intent.getStringExtra("browser_fallback_url");
            if (fallbackStr != null) {
              view.loadUrl(fallbackStr);
              return true;
            }
          }
        }
      }
      catch (Exception e) {

      }
    }
    return false;
  }

  /* Given an URL, returns:
   * 0 - not a web, media, mail or phone link
   * 1 - web, media, mail or phone link
   * -1 - no connection, not able to open url
   *
   * Will also populate a bundle with the url key and url value, for the url value and type of url
   */
  public static int hitTest(Activity activity, WebView view, String url, Bundle bundle, boolean addAudioVideoInfo, boolean modifyViewDb) {
    // A "web:" prefix marks a link that should open in the internal browser; hitTest strips it and
    // files the URL under INTERNAL_WEB_LINK instead of WEB_LINK.
    boolean addWebPrefix = false;
    // The WebView's hit test result lets email and phone links be recognised even when the URL
    // lacks a mailto: or tel: prefix.
    WebView.HitTestResult hr = view.getHitTestResult();
    boolean hasConnection = connectivityCheck(activity);
    if (modifyViewDb && url.startsWith("viewdb://")) {
      PropsLoader pl1 = PropsLoader.getProperties(activity);
      String baseUrl = pl1.getBaseUrl(activity);
      url = MedlineCategory.convertViewDBUrlToHttp(baseUrl, url);
    }

    if (url.startsWith("web:")) {
      addWebPrefix = true;
      url = url.substring("web:".length());
    }
    // Only http(s) links need a network connection; without one the no_connection dialog is shown
    // and -1 tells the caller to stop.
    if (!hasConnection && url.startsWith("http")) {
      activity.showDialog(UBActivity.DialogType.no_connection.ordinal());
      Log.i(TAG, "hitTest: no connection, returning -1");
      return -1;
    }
    // Media detection runs before the web-link case. With addAudioVideoInfo false, or no media
    // found, the URL is stored as a plain web link.
    if (url.startsWith("http")) {
     //check for media links
      StringBuilder status = new StringBuilder();
      String mediaLink = extractMediaLink(url, status);
      if (bundle != null && addAudioVideoInfo && mediaLink != null) {
        // The video key is used only when the flag is exactly "v"; any other status gives the
        // audio key.
        RecordView.BundleKey key = status.toString().equals(FLAG_IS_VIDEO) ? RecordView.BundleKey.VIDEO_MEDIA_URL : RecordView.BundleKey.AUDIO_MEDIA_URL;
        bundle.putString(key.name(), mediaLink);

      }
      else if (bundle != null) {
        RecordView.BundleKey key = addWebPrefix ? RecordView.BundleKey.INTERNAL_WEB_LINK : RecordView.BundleKey.WEB_LINK;
        bundle.putString(key.name(), url);
      }
      Log.i(TAG, "hitTest: media link: " + mediaLink + ", or web link, returning 1");
      return 1;
    }
    if (hr.getType() == WebView.HitTestResult.EMAIL_TYPE || url.startsWith("mailto:")) {
        if (bundle != null) {
          bundle.putString(RecordView.BundleKey.MAILTO.name(), url);
        }
        Log.i(TAG, "hitTest: email link, returning 1");
        return 1;
    }

    if (hr.getType() == WebView.HitTestResult.PHONE_TYPE || url.startsWith("tel:")) {
      if (bundle != null) {
        bundle.putString(RecordView.BundleKey.PHONE.name(), url);
      }
      Log.i(TAG, "hitTest: phone link, returning 1");
      return 1;
    }

    Log.i(TAG, "hitTest: returning 0");
    return 0;
  }

  private boolean isUBJSUrl(String link) {
    if (link.startsWith(UBJS_PREFIX)) {
      return true;
    }
    return false;
  }


  private boolean isUBMCUrl(String link) {
    if (link.startsWith(UBMC_PREFIX)) {
      return true;
    }
    return false;
  }



  private boolean isSearchDBUrl(String link) {
    if (link.startsWith(SEARCH_DB_PREFIX)) {
      return true;
    }
    return false;
  }

  /**
   * getConnectionType returns -1 for no connection; any other value counts as connected.
   */
  private static boolean connectivityCheck(Activity activity) {
    int connType = UBActivity.getConnectionType(activity);
    return (connType != -1);
  }

  /**
   * Replaces any handler already registered for the same type.
   */
  public void addHandler(CallbackType action, Handler handler) {
    handlers.put(action, handler);
  }

  /**
   * Makes a blocking HTTP request on the calling thread and returns the citation title, or "" when
   * there is no usable response.
   */
  public static String getCitationTitleUnthreaded(Context context, MedlineCategory tempCategory, String pmid) {
    String url = getCitationTitleUrl(context, tempCategory, pmid);
    String response = HttpConn.readUrlToString(url, true, false, null,
        null, null,  null, null);
    return getTitleFromJSON(response);
  }

  /**
   * Returns "" for a null or empty response, invalid JSON, or a missing TITLE key, since getString
   * throws JSONException in that case.
   */
  private static String getTitleFromJSON(String response) {
    if (response != null && response.length() > 0) {
      try {
        JSONObject json = new JSONObject(response);
        return json.getString("TITLE");
      } catch (JSONException je) {

      }
    }
    return "";
  }


  /**
   * For pmid 12345 the result is the category base URL followed by "tapi/12345?ck=", the customer
   * key, "&ln=" and the country code string resource.
   */
  private static String getCitationTitleUrl(Context context, MedlineCategory tempCategory, String pmid) {
    PropsLoader props = PropsLoader.getProperties(context);
    String customerKey = props.getCustomerKey();
    String language = context.getString(R.string.country_code);
    String baseUrl = tempCategory.getBaseUrl();
    return baseUrl + "tapi/" + pmid + "?ck=" + customerKey + "&ln=" + language;
  }

  /**
   * Initialises billing asynchronously and, once init reports back, requests the in-app actions.
   * Only the first purchase or catalog action is put into the bundle as BUY_ACTION and sent to the
   * navigation handler.
   */
  public static void handleBuyUrl(HashMap<CallbackType, Handler> handlers, final UBActivity activity,
                                  String link, final Bundle bundle) {

    final String productIdFromUrl = Billing.getProductIdFromCatalogButton(link);
    Log.i(TAG, "productIdFromUrl: [" + productIdFromUrl + "]");
    Billing.init(activity, false, new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message message) {
        Billing billing = Billing.getInstance();
        if (billing != null) {

          final Handler msgSource = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
              Bundle data = message.getData();
              int sourceNum = message.arg1;
              // arg1 values 1 and 2 select one of the two no-actions dialogs; any other value
              // means the data carries ACTION_LIST.
              if (sourceNum == 1) {
                UBActivity.showMessageDialog(activity, activity.getString(R.string.no_actions_message_unbound), null, null);
              }
              else if (sourceNum == 2) {
                UBActivity.showMessageDialog(activity, activity.getString(R.string.no_actions_message_google), null, null);
              }
              else {
                ArrayList<InAppAction> actionList = data.getParcelableArrayList("ACTION_LIST");
                if (actionList != null && actionList.size() > 0) {
                  for (InAppAction iaa: actionList) {
                    Log.i("jjj", " RecordViewClient iaa: " + iaa.toString());
                    if (iaa.getType() == InAppAction.InAppActionType.purchase || iaa.getType() == InAppAction.InAppActionType.catalog) {
                      // A catalog action takes the product id from the clicked URL when that id is
                      // non-empty, so the link chooses the product shown.
                      if (iaa.getType() == InAppAction.InAppActionType.catalog && !productIdFromUrl.equals("")) {
                        iaa.setProductId(productIdFromUrl);
                      }

                      bundle.putParcelable(RecordView.BundleKey.BUY_ACTION.name(), iaa);
                      Handler navigationHandler = handlers.get(CallbackType.navigation);
                      if (navigationHandler != null) {
                        Message msg = new Message();
                        msg.setData(bundle);
                        navigationHandler.sendMessage(msg);
                      }
                      break;
                    }
                  }
                }
              }

              return false;
            }
          });
          billing.getInAppActions(activity, msgSource);
        }
        return false;
      }
    }));

  }

  /**
   * Logs a related-products analytics event with the package from the URL, then opens that package
   * in the market.
   */
  public static void handleAppStoreUrl(String link, UBActivity activity) {
    final String packageString = Billing.getPkgFromUrl(link);
    if (packageString == null) {
      Toast.makeText(activity, "pkg is null, url: " + link, Toast.LENGTH_LONG).show();
    }
    ((UBAndroid)activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.related_products_learnmore,
        "action", packageString,
        activity.getClass().getSimpleName(), "");
    UBActivity.marketLaunch(activity, packageString);
  }

  /**
   * The whole query string of the searchdb: link is parsed into SearchData. A ParseException is
   * logged and the click is ignored.
   */
  public static void handleSearchDBClick(String link, Activity activity) {
    Uri uri = Uri.parse(link);
    SearchData sd;
    try {
      String query = uri.getQuery();
      sd = new SearchData(query);
    } catch (ParseException pe) {
      Log.e(TAG, pe.getMessage());
      return;
    }
    // Links marked fromcrosslinks=t also log an analytics event before the Medline screen opens.
    if (link.contains("fromcrosslinks=t")) {
      ((UBAndroid)activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.search_prime_pubmed,
          null, "displayed", activity.getClass().getSimpleName(), "");
    }
    UBActivity.openMedlineActivity(activity, new MedlineCategory(activity), sd);
  }

}
