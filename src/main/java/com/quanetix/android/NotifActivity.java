package com.quanetix.android;

import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.fcm.MyFirebaseMessagingService;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class NotifActivity extends UBActivity {

    private static final String TAG = "UB_Notif";


    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("jjj", "NotifActivity onCreate");

        Intent currIntent = getIntent();

        PropsLoader props = PropsLoader.getProperties(NotifActivity.this);
        // Records that the app was opened from a notification.
        props.setNotifLaunched(true, NotifActivity.this);

        // Check the notification's intent extras for information about what was tapped
        String action = currIntent.getAction();
        if (action != null && action.equals(MyFirebaseMessagingService.NotificationAction.SYNC.name())) {
            props.setDoSync(true, this);
        } else if (action != null && action.equals(MyFirebaseMessagingService.NotificationAction.FORU.name())) {
            props.setOpenForuFeed(true, this);
        }

        // If a custom URI was tapped
        if (action != null && action.equals(MyFirebaseMessagingService.NotificationAction.CUSTOM_URI.name())) {
            final String custom_uri = currIntent.getStringExtra(UBActivity.IntentExtraField.custom_uri.name());
            Intent intent = handleCustomUri(custom_uri, getApplicationContext(), null, -1);
            if (intent != null) {
                // Finishing first and returning skips the task-root launch below, so only the
                // linked screen opens.
                finish();
                startActivity(intent);
                return;
            }
        }

        // Always start top-level activity in task.
        if (isTaskRoot()) {
            Log.i("jjj", "NotifActivity is task root");
            finish();
            // Start main activity.
            Intent mainIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(mainIntent);

        } else {
            finish();
        }

    }


    /**
     * errSb may be null, and cat_code of -1 means the caller has no current channel; it only
     * chooses the error text for document links.
     */
    public static Intent handleCustomUri(final String custom_uri, Context context, StringBuilder errSb, int cat_code) {

        Intent intent = null;

        if (custom_uri == null || custom_uri.isEmpty())
            return intent;

        if (custom_uri.startsWith("viewdb://catcode") || custom_uri.startsWith("viewdb://grasp")) {
            final Uri uri = Uri.parse(custom_uri);
            String deck_key = uri.getQueryParameter("deck");
            String cc       = uri.getQueryParameter("cc");
            String id       = uri.getQueryParameter("id");
            String idx      = uri.getQueryParameter("idx");

            // Stays -1 when cc is missing or not a number, which turns off the index and channel
            // branches below.
            int cat_code_intent = -1;
            if (cc != null && !cc.isEmpty()) {
                cc = cc.trim();
                try {
                    cat_code_intent = Integer.parseInt(cc);

                } catch (NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException: " + e.toString());
                }
            }

            String err = "Channel not found.";

            // Link to a document
            if (id != null && !id.isEmpty()) {
                id = id.trim();

                try {
                    int rec_code = Integer.parseInt(id);
                    String link_anchor = null;
                    String link_search = null;
                    // A fragment such as "#q=heart" should give link_search "heart"; if the regex
                    // lookup yields nothing, the text after the first '#', up to any second '#',
                    // becomes link_anchor, as "sec3" in "...id=42#sec3".
                    if (custom_uri.contains("#")) {
                        link_search = PalmHelper.getRegExGroup("#q=(.+)", custom_uri);
                        if (link_search == null || link_search.isEmpty()) {
                            link_search = null;
                            String[] pieces = custom_uri.split("#");
                            if (pieces.length > 1)
                                link_anchor = pieces[1];
                        }
                    }

                    StringBuilder viewPath = new StringBuilder();
                    // Looks up the record's channel and fills viewPath with its view path.
                    ContentCategory category = CategoriesDB.getCategoriesDB(context).getCategoryByRecCode(context, rec_code, viewPath);
                    // If the caller's own channel exists but the record's channel is not found,
                    // the message changes from a missing channel to missing content.
                    if (category == null && cat_code != -1 && CategoriesDB.getCategoriesDB(context).getCategory(context, cat_code) != null)
                        err = "Content not found";

                    if (category == null && errSb != null)
                        errSb.append(err);

                    Record.RecordType rec_type = Record.getRecordType(context, rec_code, -1);
                    RecordUrl recUrl = new RecordUrl(rec_code);
                    Date now = new Date(System.currentTimeMillis());
                    // The record intent is built even when category is null; errSb has then
                    // already recorded the error.
                    Record record = Record.createRecord(rec_type, recUrl, category, viewPath.toString(), now.getTime());

                    Intent linkIntent = new Intent();
                    // Tab mode picks IndexAndRecActivity; otherwise RecordActivity shows the
                    // document.
                    Class clazz = NotifActivity.getTabMode() ? IndexAndRecActivity.class : RecordActivity.class;
                    linkIntent.setClass(context, clazz);
                    linkIntent.putExtra(UBActivity.IntentExtraField.record.name(), record);
                    if (link_anchor != null)
                        linkIntent.putExtra(UBActivity.IntentExtraField.link_anchor.name(), link_anchor);
                    if (link_search != null)
                        linkIntent.putExtra(UBActivity.IntentExtraField.link_search.name(), link_search);
                    intent = linkIntent;

                } catch (NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException: " + e.toString());
                    return intent;

                } catch (ParseException e) {
                    Log.e(TAG, "NumberFormatException: " + e.toString());
                    return intent;
                }

            // Link to an index node
            } else if (idx != null && !idx.isEmpty() && idx.matches("^(\\d+\\.?)*\\d+$") && cat_code_intent != -1) {
                idx = idx.trim();
                List<String> list_orig = Arrays.asList(idx.split("\\."));
                if (list_orig.size() == 0) {
                    if (errSb != null)
                        errSb.append("Index not found. (" + idx + ")");
                    return intent;
                }

                try {
                    // Subtract 1 from each number
                    int num; int cnt = 0;
                    List<String> list = new ArrayList<String>();
                    for (String id0 : list_orig) {
                        String id1 = id0;
                        num = Integer.parseInt(id1);
                        num--;
                        if (num >= 0) {
                            id1 = "" + num;
                            list.add(id1);
                        } else {
                            return intent;
                        }
                    }

                    // For "3.1.2" the list is [2, 0, 1], so idxNode is 2 and idxPath becomes
                    // "0.1"; cnt adds a dot after every element but the last.
                    int idxNode = Integer.parseInt(list.get(0));
                    StringBuilder idxPath = new StringBuilder();
                    if (list.size() > 1) {
                        List<String> subList = list.subList(1, list.size());
                        for (String idx1 : subList) {
                            idxPath.append(idx1);
                            if (cnt++ < subList.size() - 1)
                                idxPath.append(".");
                        }
                    }

                    ContentCategory category = CategoriesDB.getCategoriesDB(context).getCategory(context, cat_code_intent);
                    if (category == null) {
                        if (errSb != null)
                            errSb.append(err);
                        return intent;
                    }

                    Intent linkIntent = new Intent();
                    Class clazz = NotifActivity.getTabMode() ? IndexAndRecActivity.class : IndexActivity.class;
                    linkIntent.setClass(context, clazz);
                    linkIntent.putExtra(UBActivity.IntentExtraField.category.name(), category);
                    linkIntent.putExtra(UBActivity.IntentExtraField.index_node.name(), idxNode);
                    // index_path is only added for links deeper than a top-level node.
                    if (!idxPath.toString().isEmpty())
                        linkIntent.putExtra(UBActivity.IntentExtraField.index_path.name(), idxPath.toString());
                    intent = linkIntent;

                } catch (NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException: " + e.toString());
                    return intent;

                } catch (ParseException e) {
                    Log.e(TAG, "NumberFormatException: " + e.toString());
                    return intent;
                }

            } else if (cat_code_intent != -1) {
                try {
                    final ContentCategory category = CategoriesDB.getCategoriesDB(context).getCategory(context, cat_code_intent);
                    if (category == null) {
                        if (errSb != null)
                            errSb.append("Channel not found.");
                        return intent;
                    }
                    Intent linkIntent = new Intent();
                    Class clazz = NotifActivity.getTabMode() ? IndexAndRecActivity.class : IndexActivity.class;
                    linkIntent.setClass(context, clazz);
                    linkIntent.putExtra(UBActivity.IntentExtraField.category.name(), category);
                    intent = linkIntent;

                } catch (NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException: " + e.toString());
                    return intent;
                } catch (ParseException e) {
                    Log.e(TAG, "NumberFormatException: " + e.toString());
                    return intent;
                }

            } else if (deck_key != null) {
                // Returns null with no error text when no resource of this type exists.
                ResourceRec res = ResourceDB.getResourceDB(context).getResourceByType(context, "FCD");
                if (res != null) {
                    GraspCategory category = new GraspCategory(context, res);
                    Intent linkIntent = new Intent(context, GraspDecksActivity.class);
                    linkIntent.putExtra(UBActivity.IntentExtraField.grasp_deck_key.name(), deck_key);
                    linkIntent.putExtra(UBActivity.IntentExtraField.category.name(), category);
                    intent = linkIntent;
                }

            }

        } else {
            // Only the two viewdb prefixes are accepted; any other URI is reported as bad.
            if (errSb != null)
                errSb.append("Bad url: " + custom_uri);
        }


        // Null unless a branch built an intent.
        return intent;
    }

}
