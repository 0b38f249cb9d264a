/*
 * Holds the signed-in user's MEDLINE personal profile as a single shared instance: it builds the
 * profile URL from the category and customer key, fetches the JSON through HttpConn, and splits
 * the response feeds into journal feeds and saved-search feeds. processJSON must run after each
 * fetch. It resets all state, refills both lists and then notifies every registered listener. The
 * query helpers match a saved search's description against a parameter string as unordered
 * key=value pairs, and they read the updated counts from the stored feeds.
 */
package com.quanetix.android.medline;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForuProfile {
    private static final String TAG = "UB_ForuProfile";
    private static final String FIELD_SEEN_INTRO = "has-seen-foru-intro";
    private static final String FIELD_TIMELINE_UPDATED = "timeline-updated";
    private static final String FIELD_FEEDS = "feeds";
    /**
     * Shared profile; getInstance replaces it whenever its URL is still null, and resetInstance
     * clears it so the next getInstance builds a fresh one.
     */
    private static ForuProfile instance = null;

    private String url = null;
    /**
     * Both flags start true and stay so until processJSON runs, which forces them to false before
     * reading the response.
     */
    private boolean hasSeenForuIntro = true;
    private boolean timelineUpdated = true;
    private ArrayList<ForuJournal> journalFeeds = new ArrayList<>();
    private ArrayList<ForuSavedSearch> savedSearchFeeds = new ArrayList<>();
    /**
     * Keyed by caller id; processJSON calls every entry once per parse.
     */
    private HashMap<String, ForuProfileChangedListener> changedListenerMap = new HashMap<>();

    private MedlineCategory mc;

    /**
     * Values matched against each feed's "type" field in processJSON; only journal (3) and
     * saved-search (6) feeds are kept, and type 5 is not handled in this class.
     */
    public final static int JOURNAL_FEED_TYPE = 3;
    public final static int SAVED_SEARCH_TYPE = 6;
    public final static int RELATED_ARTICLES_TYPE = 5;

    public interface ForuProfileChangedListener {
        public void onForuProfileChanged(int numNewResults, int howMany);
    }

    private ForuProfile(Context context, MedlineCategory mc) {
        PropsLoader props = PropsLoader.getProperties(context);
        String customerKey = props.getCustomerKey();
        String creatorId = PropsLoader.getCreatorId(context);
        this.mc = mc;

        // require a customer key and make sure medline is enabled in the category
        if (mc.getMedlineEnabled() && customerKey != null && customerKey.length() > 0) {
            // The URL is set only when MEDLINE is enabled and a non-empty customer key exists;
            // otherwise it stays null and getProfileFromWeb short-circuits.
            this.url = mc.getBaseUrl() + "foru-profile" + "?ck=" + customerKey
                    + "&ln=" + "en" + "&pl=" + "an" + "&cid=" + creatorId;
        }
    }

    // Add a listener to know when the underlying collection has changed.
    public void addListener(String id, ForuProfileChangedListener listener) {
        // A second add with an existing id is ignored, so the first listener for that id stays
        // registered.
        if (!changedListenerMap.containsKey(id)) {
            changedListenerMap.put(id, listener);
        }
    }

    // Remove a listener previously added with addListener().
    public void removeListener(String id) {
        if (changedListenerMap.containsKey(id)) {
            changedListenerMap.remove(id);
        }
    }

    /**
     * Rebuilding the instance because its URL is null also discards the old listener map and feed
     * lists, so listeners must be re-added after such a call.
     */
    public static ForuProfile getInstance(Context context) {
        if (instance == null) {
            instance = new ForuProfile(context, new MedlineCategory(context));
        } else if (instance.url == null) {
            // recreate ForuProfile to get a valid URL
            instance = new ForuProfile(context, new MedlineCategory(context));
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    public void getProfileFromWeb(Context context, Handler handler) {
        Log.i(TAG, "getProfileFromWeb(), url: " + url);
        if (url == null) {
            // With no URL the handler receives what 0 and a null obj, which a caller passing
            // msg.obj to processJSON turns into an empty profile.
            handler.sendEmptyMessage(0);
            return;
        }

        String customerKey = null;
        String deviceId = null;
        String platform = null;
        String cid = null;
        String partnerId = null;
        if(context != null) {
            customerKey = PropsLoader.getProperties(context).getCustomerKey();
            deviceId = UBActivity.getDeviceID(context);
            platform = UBActivity.getPlatform(context);
            cid = PropsLoader.getCreatorId(context);
            partnerId = UBActivity.getPartnerId(context);
        }

        // The credentials are sent by POST only when a customer key exists; a null context leaves
        // every value null and forces a non-POST request.
        boolean usePost = true;

        // if we have valid creds then we sent them
        if(customerKey == null || customerKey.isEmpty()) {
            usePost = false;
        }

        HttpConn.getWebDataInThread(url, handler, usePost, customerKey, deviceId, platform, cid, partnerId);
    }

    public void processJSON(Context context, String jsonStr) {
        Log.i(TAG, "jsonStr: " + ((jsonStr == null) ? "null" : jsonStr));
        // State is cleared before parsing, so null, malformed or partial input never leaves feeds
        // from an earlier response.
        hasSeenForuIntro = false;
        timelineUpdated = false;
        journalFeeds.clear();
        savedSearchFeeds.clear();

        try {
            if (jsonStr != null) {
                JSONObject jsonObj = new JSONObject(jsonStr);
                // A flag is true only when its key is present with the integer 1; a value of 2, or
                // a missing key, gives false.
                hasSeenForuIntro = jsonObj.has(FIELD_SEEN_INTRO) && (jsonObj.getInt(FIELD_SEEN_INTRO) == 1);
                timelineUpdated = jsonObj.has(FIELD_TIMELINE_UPDATED) && (jsonObj.getInt(FIELD_TIMELINE_UPDATED) == 1);
                // getJSONArray throws when "feeds" is absent; the catch below logs it, and any
                // feeds added before an exception stay in the lists.
                JSONArray jsonArr = jsonObj.getJSONArray(FIELD_FEEDS);
                if (jsonArr != null) {
                    int len = jsonArr.length();
                    for (int i = 0; i < len; ++i) {
                        JSONObject feedObj = jsonArr.getJSONObject(i);
                        // A feed with no "type" gets -1 and falls into the ignored default case.
                        int type = -1;
                        if(feedObj.has("type")) {
                            type = feedObj.getInt("type");
                        }

                        switch (type) {
                            case JOURNAL_FEED_TYPE:
                                journalFeeds.add(new ForuJournal(context, this.mc, feedObj));
                                break;
                            case SAVED_SEARCH_TYPE:
                                savedSearchFeeds.add(new ForuSavedSearch(feedObj));
                                break;
                            default:
                                // ignore other types
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "ForuProfile.processJSON()-> " + e.getMessage());
        }

        // Listeners are called with (0, 0) on every call, including after null input or a JSON
        // error.
        for (String listenerId : changedListenerMap.keySet()) {
            ForuProfileChangedListener listener = changedListenerMap.get(listenerId);
            listener.onForuProfileChanged(0, 0);
        }
    }

    /**
     * Returns the live list, not a copy; the next processJSON clears and refills this same object.
     */
    public ArrayList<ForuJournal> getJournalFeeds() {
        return journalFeeds;
    }

    /**
     * Returns the feed URL of the first saved search whose description holds exactly the same
     * key=value pairs as data's parameter string, in any order, or null when none matches.
     */
    public String getSavedSearchFeedUrl(Context context, SearchData data) {
        HashMap<String, String> targetParams = toHashMap(data.getParamsString().split("&"));
        // Iterates over a snapshot so a concurrent processJSON cannot change the list mid-loop.
        ArrayList<ForuSavedSearch> tmpSavedSearchFeeds = new ArrayList<>(savedSearchFeeds);

        for(ForuSavedSearch savedSearch : tmpSavedSearchFeeds) {
            String description = savedSearch.getString("description");
            // Removes the two fixed prefixes so the remaining description splits into plain
            // key=value pairs.
            description = description.replace("MLS-364-", "").replace("MLC-364-", "");
            String[] params = description.split("&");
            HashMap<String, String> searchParams = toHashMap(params);
            // Any malformed side (a part without exactly one '=') makes toHashMap return null, and
            // that saved search is skipped.
            if(targetParams == null || searchParams == null) {
                continue;
            }

            if(allParamsExist(searchParams, targetParams)) {
                return ForuCategory.getForuFeedUrlWithFeedId(context, savedSearch.getInt("id"), this.mc);
            }
        }

        return null;
    }

    /**
     * Unlike getSavedSearchFeedUrl, the loop does not stop at a match: the last matching saved
     * search's updatedcount wins, and 0 is returned when nothing matches.
     */
    public int getCountByDescription(String description) {
        HashMap<String, String> targetParams = toHashMap(description.split("&"));
        ArrayList<ForuSavedSearch> tmpSavedSearchFeeds = new ArrayList<>(savedSearchFeeds);
        int count = 0;

        for(ForuSavedSearch savedSearch : tmpSavedSearchFeeds) {
            String temp = savedSearch.getString("description");
            temp = temp.replace("MLS-364-", "").replace("MLC-364-", "");
            String[] params = temp.split("&");
            HashMap<String, String> searchParams = toHashMap(params);
            if(searchParams == null || targetParams == null) {
                continue;
            }

            if(allParamsExist(searchParams, targetParams)) {
                count = savedSearch.getInt("updatedcount");
            }
        }

        return count;
    }

    /**
     * Splits each "k=v" part on '='; for example "a=1" maps a to 1, while "a", "a=b=c" or an empty
     * string gives null for the whole array.
     */
    private HashMap<String, String> toHashMap(String[] params) {
        HashMap<String, String> keyValues = new HashMap<>();
        for(int i = 0; i < params.length; i++) {
            String keyValue[] = params[i].split("=");
            if(keyValue.length != 2) {
                Log.e(TAG, "toHashMap()-> incorrect amount of parts in keyValue-> " + keyValue.length);
                return null;
            }

            // A repeated key keeps its last value, so "a=1&a=2" yields a single entry a to 2.
            keyValues.put(keyValue[0], keyValue[1]);
        }

        return keyValues;
    }

    /**
     * True only when the maps hold the same keys with equal values; for example {a=1,b=2} vs
     * {b=2,a=1} matches, while {a=1,b=2} vs {a=1,c=2} fails because targetValue is null for b.
     */
    private boolean allParamsExist(HashMap<String, String> feedParams, HashMap<String, String> targetParams) {
        if(feedParams.size() != targetParams.size()) {
            return false;
        }

        for(String key : feedParams.keySet()) {
            String feedValue = feedParams.get(key);
            String targetValue = targetParams.get(key);
            if(!feedValue.equals(targetValue)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Counts saved searches with a positive updatedcount rather than summing them: counts 3, 0 and
     * 1 give 2.
     */
    public int getTotalUpdatedForFavorites() {
        ArrayList<ForuSavedSearch> tmpSavedSearchFeeds = new ArrayList<>(savedSearchFeeds);
        int count = 0;

        for(ForuSavedSearch savedSearch : tmpSavedSearchFeeds) {
            int updatedCount = savedSearch.getInt("updatedcount");
            if(updatedCount > 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Same rule for journal feeds: the number of journals with updatedcount above zero.
     */
    public int getTotalUpdatedForU() {
        ArrayList<ForuJournal> tmpJournals = new ArrayList<>(journalFeeds);
        int count = 0;

        for(ForuJournal journal : tmpJournals) {
            int updatedCount = journal.getInt("updatedcount");
            if(updatedCount > 0) {
                count++;
            }
        }

        return count;
    }

    public boolean getTimelineUpdated() { return timelineUpdated;}
    public void setTimelineUpdated(boolean updated) { timelineUpdated = updated;}

    public boolean getHasSeenForuIntro() { return hasSeenForuIntro;}
    public void setHasSeenForuIntro(boolean b) { hasSeenForuIntro = b;}
}
