/*
 * Two-way sync of favorites between the local favorites databases and a server endpoint. sync
 * starts a background thread that, under a class-wide lock, gathers local changes since the last
 * sync time into parallel name/value lists. Deleted ids go out as unfav pairs and changed
 * favorites as fav pairs holding pipe-separated tumbler strings. The lists are posted along with
 * fixed command parameters. The JSON reply is applied by removing the server's unfavorites, then
 * adding its favorites and matching their tags. Only a status of 1 clears the deleted-records log
 * and advances the stored sync time, so failed runs resend the same changes.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.FavoritesDeletedDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.Savable;
import com.quanetix.android.record.SavableContract;
import com.quanetix.android.utility.PropsLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyncFavorites {
    public static final String TAG = "UB_SyncFavs";
    /**
     * Appended to the configured base URL to form the endpoint that every sync posts to.
     */
    public static final String DEFAULT_BASE_URL_APPEND = UBActivity.getMainServletName();

    private static final String API_FAV = "favapi";
    private static final String CMD_FAV = "fav";
    private static final String CMD_UNFAV = "unfav";

    /**
     * Lazily created singleton that keeps the Context from the first getSyncFavorites call until
     * resetInstance clears it.
     */
    private static SyncFavorites instance = null;
    private Context context;
    private FavoritesDeletedDB ddb;
    private LastFavoritesSyncTime lfst;
    private String baseUrl;
    /**
     * Shared by tumbler formatting and by parsing the date strings the server returns, so both use
     * the same pattern and zone.
     */
    private SimpleDateFormat dateFormat;
    private String key;
    /**
     * URL-encoded device ID sent as clid; it stays empty if encoding throws.
     */
    private String clientID;

    /**
     * Base URL and customer key are read once here, so later property changes take effect only
     * after resetInstance and a new getSyncFavorites call.
     */
    private SyncFavorites(Context context) {
        this.context = context;
        this.ddb = FavoritesDeletedDB.getFavoritesDeletedDB(context);
        this.lfst = LastFavoritesSyncTime.getLastFavoritesSyncTime(context);
        this.baseUrl = PropsLoader.getProperties(context).getBaseUrl(context) + DEFAULT_BASE_URL_APPEND;
        this.key = PropsLoader.getProperties(context).getCustomerKey();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Pinning the zone to UTC makes formatted and parsed times independent of the device's
        // local time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        clientID = "";
        try {
            clientID = URLEncoder.encode(UBActivity.getDeviceID(context), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG,"SyncFavorites()-> " + e.getMessage());
        }
    }

    /**
     * The null check is not synchronized, and any Context passed after the first call is ignored.
     */
    public static SyncFavorites getSyncFavorites(Context context) {
        if (instance == null) {
            instance = new SyncFavorites(context);
        }
        return instance;
    }

    /**
     * The customer key is re-read on every run and the sync is skipped when it is null or empty.
     * postThreadHandler still receives message 0 whether the sync ran, succeeded or failed.
     */
    public void sync(final boolean forceInitial, final Handler postThreadHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String customerKey = PropsLoader.getProperties(context).getCustomerKey();
                if (customerKey != null && (customerKey.length() > 0)) {
                    synchronized (SyncFavorites.class) { // an instance made after resetInstance() waits for the old one's sync
                        syncUnthreaded(customerKey, forceInitial);
                    }
                }
                if (postThreadHandler != null) {
                    postThreadHandler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * Converts a InputStream to a String
     *
     * @param inputStream
     * @return the input stream as a string
     * @throws java.io.IOException
     */
    private static String convertString(InputStream inputStream) throws IOException {
        // Lines are joined with no separator, so newlines are dropped, and the stream is closed
        // only if reading completes without an exception.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;
        inputStream.close();
        return result;
    }

    /**
     * Builds the outgoing change lists and commits the sync state only on success. A run counts as
     * initial either when it is forced or when no sync has ever succeeded (lastSync 0). For
     * example, lastSync 0 with initial false still sends initial=true but leaves the local
     * favorites in place.
     */
    private synchronized void syncUnthreaded(String customerKey, boolean initial) {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        long lastSync = lfst.getLastSync();
        boolean isInitial = lastSync == 0 || initial;

        if (initial) {
            // Erase favorites DB before performing a re-sync
            FavoritesDB.getInstance(context).removeAll();
        }

        // Taken before the changes are gathered, so the time stored on success is never later than
        // any change made while the request is in flight.
        long newSyncTime = System.currentTimeMillis();
        ArrayList<String> deleteIds = ddb.getRecordsAfterDate(lastSync);
        int deletedIdsSize = deleteIds.size();
        // Each locally deleted id becomes one unfav pair; names and values stay index-aligned.
        for (int i=0; i<deletedIdsSize; i++)
            HttpConn.addNV(names, values, CMD_UNFAV, deleteIds.get(i));

        ArrayList<FavMedRecord> updatedRecords = FavoritesDB.getInstance(context).getFavMedRecordsByDate(context, lastSync);
        for (FavMedRecord fmr : updatedRecords) {
            Record r = fmr.getRecord();
            MedlineDBSavable msearch = fmr.getMedlineSavable();

            // An entry with a Record is sent as a record tumbler, and its Medline savable is
            // ignored. Savable types other than citation and search add nothing.
            if (r != null)
                HttpConn.addNV(names, values, CMD_FAV, createTumbler(r));
            else if (msearch != null) {
                if (msearch.getSavableType() == SavableContract.SavableType.citation)
                    HttpConn.addNV(names, values, CMD_FAV, createTumbler(msearch));
                else if (msearch.getSavableType() == SavableContract.SavableType.search) {
                    // Search tumblers have every ^ turned into & before they are queued.
                    HttpConn.addNV(names, values, CMD_FAV,
                            createTumbler(msearch).replace("^", "&"));
                }
            }
        }

        int status = syncFavorites(names, values, isInitial, customerKey);
        // Only status 1 commits. Any other value leaves the deleted log and the sync time
        // untouched, so the same changes are sent again next time.
        if (status == 1) {
            ddb.removeAll();
            lfst.setLastSync(newSyncTime);
            Log.i(TAG, "Synced Favorites Success");
        } else {
            Log.i(TAG, "Synced Favorites FAILURE!!!");
            // A forced initial run has already erased the local favorites, so resetting to 0 makes
            // the next run initial too.
            if (initial)
                lfst.setLastSync(0);
        }
    }

    /**
     * Calls the favorites sync web service and applies the returned changes
     *
     * @param names
     * @param values
     * @return the status returned by the server, 0 if none
     */
    private int syncFavorites(ArrayList<String> names, ArrayList<String> values, boolean isInitial, String key) {
        // Appends cmd, clid, ck, subcmd and optionally initial after the change pairs, posts
        // everything and applies the reply. The result is 0 for an empty reply, a reply without
        // status, a JSON error or an unknown host.
        String jsonRtn = "";
        int status = 0;

        HttpConn.addNV(names, values, "cmd", API_FAV);
        HttpConn.addNV(names, values, "clid", clientID);
        HttpConn.addNV(names, values, "ck", key);
        HttpConn.addNV(names, values, "subcmd", "sync");
        if (isInitial)
            HttpConn.addNV(names, values, "initial", "true");

        Log.i(TAG, "syncFavorites base url: " + baseUrl);
        Log.i(TAG, "syncFavorites parameters:");
        int syncSize = names.size();
        for (int i=0; i<syncSize; i++) {
            // The customer key value is masked as *** in the log, and every other parameter is
            // logged as sent.
            Log.i(TAG, " " + names.get(i) + " = " + ("ck".equals(names.get(i)) ? "***" : values.get(i)));
        }

        try {
            jsonRtn = HttpConn.httpPost(baseUrl, names, values, true, key,
                    UBActivity.getDeviceID(context), UBActivity.getPlatform(context),
                    PropsLoader.getCreatorId(context), UBActivity.getPartnerId(context));
            Log.i(TAG, "syncFavs JSON: " + jsonRtn);
            Log.i(TAG, "syncFavs JSON size: " + (jsonRtn.length()));

            if (! jsonRtn.equals("")) {
                JSONObject jsonObj = new JSONObject(jsonRtn);
                if (jsonObj.has("status"))
                    status = jsonObj.getInt("status");
                if (status == 1) {
                    // Unfavorites are applied before favorites, so an item listed in both ends up
                    // present locally.
                    if (jsonObj.has("favorites_sync") && !jsonObj.isNull("favorites_sync")) {
                        JSONObject jFavs = jsonObj.getJSONObject("favorites_sync");
                        unfavorites(jFavs);
                        favorites(jFavs);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            status = 0; // changes not all applied: not a success
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * The server may send favorite as a single object or as an array, so both are normalized into
     * one JSONArray before looping.
     */
    private void unfavorites(JSONObject obj) throws JSONException {
        if (obj.has("unfavorites")) {
            JSONObject o = obj.getJSONObject("unfavorites");
            JSONArray favs = new JSONArray();
            Object theFavs = o.get("favorite");
            if (theFavs instanceof JSONObject)
                favs.put((JSONObject) theFavs);
            else if (theFavs instanceof JSONArray)
                favs = (JSONArray) theFavs;

            new JSONTokener(o.toString());
            for (int i=0; i<favs.length(); i++) {
                JSONObject rec = favs.getJSONObject(i);

                String type = rec.getString("type");
                // Record favorites are removed by numeric code, and their tag links are removed by
                // the composed id, e.g. catcode 5 and code 42 give "FTD-5-42".
                if (type.equals("FTD")) {
                    String id = String.format("%s-%d-%d", type, rec.getInt("catcode"), rec.getInt("code"));
                    int code = rec.getInt("code");

                    FavoritesDB.getInstance(context).removeRecord(code);
                    FavoritesDB.getInstance(context).removeRecFromAllTags(id);
                } else {
                    if (type.equals("MLU")) {
                        int code = 0;
                        String codeStr = "";

                        code = rec.getInt("code");
                        codeStr = "" + code;
                        // A Citation is built from the JSON entry itself to identify the favorite
                        // and tag links to remove.
                        Citation cit = new Citation(rec);
                        FavoritesDB.getInstance(context).removeSavable(cit);
                        FavoritesDB.getInstance(context).removeRecFromAllTags(cit);
                    } else if (type.equals("MLS") || type.equals("MLC")) {
                        String id = "";
                        String searchCode = null;
                        SearchData sd = null;
                        FavMedRecord fmr = null;

                        if (rec.has("id"))
                            id = rec.getString("id");

                        // The search code is the third dash-separated part of id, e.g.
                        // "MLS-364-abc" gives "abc". An id that is missing or does not split into
                        // exactly three parts removes nothing.
                        String[] tokens = id.split("-");
                        if (tokens.length == 3)
                            searchCode = tokens[2];

                        if (searchCode != null) {
                            fmr = FavoritesDB.getInstance(context).getFavMedRecord(searchCode);
                            if (fmr != null) {
                                // The stored savable is cast to SearchData, and the entry is only
                                // removed when the favorite was found locally.
                                sd = (SearchData) fmr.getMedlineSavable();
                                if (sd != null) {
                                    FavoritesDB.getInstance(context).removeSavable(sd);
                                    FavoritesDB.getInstance(context).removeRecFromAllTags(sd);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds each server favorite locally by type and then matches its tags. Types other than FTD,
     * MLU, MLS and MLC are skipped.
     */
    private void favorites(JSONObject obj) throws JSONException {
        if (obj.has("favorites")) {
            JSONObject o = obj.getJSONObject("favorites");

            JSONArray favs = new JSONArray();
            Object theFavs = o.get("favorite");
            if (theFavs instanceof JSONObject)
                favs.put(theFavs);
            else if (theFavs instanceof JSONArray)
                favs = (JSONArray) theFavs;

            for (int i=0; i<favs.length(); i++) {
                JSONObject rec = favs.getJSONObject(i);
                Log.i(TAG, "fav obj: " + rec.toString());
                String type = rec.getString("type");
                String dt = rec.getString("date");
                long time = 0;
                try {
                    // Dates are parsed as UTC, and a parse failure leaves the time at 0 instead of
                    // skipping the entry.
                    time = dateFormat.parse(dt).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                FavMedRecord fmr = null;

                if (type.equals("FTD")) {
                    String keyString = rec.getString("id");
                    int code = rec.getInt("code");
                    String title = rec.getString("title");
                    int catCode = rec.getInt("catcode");
                    String codeString = "" + code;

                    ContentCategory category = CategoriesDB.getCategoriesDB(context).getCategory(context, catCode);
                    Record record = Record.createRecord(context, codeString, category, title, time);

                    // Add to Faves DB
                    if (! FavoritesDB.getInstance(context).containsRecordCode(code))
                        FavoritesDB.getInstance(context).addRecord(record, title, catCode);

                    fmr = new FavMedRecord(context, record);
                } else if (type.equals("MLU")) {
                    int code = rec.getInt("code");
                    String title = rec.getString("title");

                    Citation cit = new Citation(code, title);
                    cit.setTime(time);
                    FavoritesDB.getInstance(context).addSavable(cit, false);

                    fmr = new FavMedRecord(context, cit);
                } else if (type.equals("MLS") || type.equals("MLC")) {
                    String queryMobile = "";
                    String title = "";
                    SearchData sd = null;

                    if (rec.has("querymobile"))
                        queryMobile = rec.getString("querymobile");
                    if (rec.has("title"))
                        title = rec.getString("title");

                    // If SearchData cannot parse the query, the entry is skipped entirely,
                    // including its tags.
                    try {
                        Log.i(TAG, "creating new searchData, title: " + title + ", queryMobile: " + queryMobile);
                        sd = new SearchData(queryMobile, time, 0, title);
                    } catch (ParseException e) {
                        Log.e(TAG, e.getMessage());
                    }

                    if (sd != null) {
                        FavoritesDB.getInstance(context).addSavable(sd, false);
                        fmr = new FavMedRecord(context, sd);
                    } else
                        Log.e(TAG, "MLS -> searchData is null");
                }

                if (fmr != null) {
                    syncTags(rec, fmr);
                }
            }
        }
    }

    /**
     * Makes the server's tag list authoritative for one favorite. A missing or null tags object, a
     * missing or null tag list, or one whose text contains [null], clears all its local tags.
     * Otherwise local tags absent from the server list are removed and the server list is added.
     * For example, local [a, b] with server [b, c] removes a and adds b and c.
     */
    private void syncTags(JSONObject rec, FavMedRecord fmr) throws JSONException {
        ArrayList<String> tags = new ArrayList<String>();

        FavoritesDB.getRecParamsForTagTable(fmr.getRecord(), fmr.getMedlineSavable());

        if (rec.has("tags") && !rec.isNull("tags")) {
            JSONObject tagsJSONArray = rec.getJSONObject("tags");
            if (tagsJSONArray != null) {

                if (tagsJSONArray.has("tag") && !tagsJSONArray.isNull("tag") &&  (!tagsJSONArray.toString().contains("[null]"))){
                    JSONArray favTags = tagsJSONArray.getJSONArray("tag");
                    int size = favTags.length();
                    for (int k = 0; k < size; k++) {
                        String s = favTags.getString(k);
                        tags.add(s);
                    }

                    // Compared against the tags currently stored for this favorite, so only tags
                    // dropped on the server are unlinked.
                    ArrayList<String> oldTags = TagDialogView.getTagsForFavMedRec(context, fmr);
                    ArrayList<String> tagsToBeRemoved = new ArrayList<String>();
                    //Removed Tags
                    for (String old : oldTags) {
                        if (!tags.contains(old))
                            tagsToBeRemoved.add(old);
                    }
                    FavoritesDB.getInstance(context).removeRecFromSpecificTags(fmr.getSavable(), tagsToBeRemoved, true);
                    FavoritesDB.getInstance(context).addTagsToDB(fmr.getSavable(), tags, true);
                } else
                    FavoritesDB.getInstance(context).removeRecFromAllTags(fmr.getSavable());
            } else
                FavoritesDB.getInstance(context).removeRecFromAllTags(fmr.getSavable());
        } else {
            FavoritesDB.getInstance(context).removeRecFromAllTags(fmr.getSavable());
        }
    }

    /**
     * Returns a new list on each call with the three Medline type codes handled during sync.
     */
    public static ArrayList<String> getMedlContentTypes() {
        ArrayList<String> types = new ArrayList<String>();
        types.add("MLU");
        types.add("MLS");
        types.add("MLC");

        return types;
    }

    /**
     * Maps an item to its sync type code. A record gives FTD and a citation gives MLU. A search
     * whose params string contains "st=C" gives MLC, and any other search gives MLS. Anything
     * else, including two nulls, gives UNKNOWN_CONTENT_TYPE.
     */
    public static String getContentTypeString(Record record, MedlineDBSavable msearch) {
        if (record != null)
            return "FTD";
        else if (msearch != null) {
            if (msearch.getSavableType() == SavableContract.SavableType.citation)
                return "MLU";
            else if (msearch.getSavableType() == SavableContract.SavableType.search) {
                if (msearch.getParamsString().contains("st=C"))
                    return "MLC";
                else
                    return "MLS";
            }
        }

        return "UNKNOWN_CONTENT_TYPE";
    }

    // Tumbler layout: key|UTC date (yyyy-MM-dd HH:mm:ss)|display title|comma-separated tags
    public String createTumbler(Savable savable) {
        // Stays empty when the savable is neither a Record nor a MedlineDBSavable.
        String tumbler = "";
        if (savable instanceof Record)
            tumbler = createRecordTumbler((Record) savable);
        else if (savable instanceof MedlineDBSavable)
            tumbler = createTumbler((MedlineDBSavable) savable);

        return tumbler;
    }

    /**
     * Key string, UTC save time, title and tags joined with |. The result is empty when the
     * record's category is not a ContentCategory.
     */
    public String createRecordTumbler(Record r) {
        String tumbler = "";
        Category c = r.getCategory(context);
        if (c instanceof ContentCategory) {
            ContentCategory cc = (ContentCategory)c;
            Date dt = new Date(r.getTime());
            String tags = getTagsForTumbler(r);
            tumbler = r.getKeyString() + "|" + dateFormat.format(dt) + "|" + r.getTitle(context) + "|" + tags;
        }

        return tumbler;
    }

    public String createTumbler(MedlineDBSavable msearch) {
        String paramsString = "";
        String tumbler = "";
        // The middle segment of every Medline key is this fixed value, so keys read
        // type-364-params.
        String id = "364";

        // A citation contributes its PMID and a search its key string. Any other savable type
        // leaves params empty, giving a key ending in "-".
        String type = msearch.getSavableTypeCode().name();
        if (msearch.getSavableType() == SavableContract.SavableType.citation) {
            paramsString = ((Citation) msearch).getPMID();
            Log.i(TAG, "createTumblr params; " + paramsString);
        } else if (msearch.getSavableType() == SavableContract.SavableType.search) {
            paramsString = msearch.getKeyString();
            Log.i(TAG, "createTumblr; " + paramsString);
        }

        Date dt = new Date(msearch.getSaveDate());
        String displayTitle = msearch.getDisplayString();
        String tags = getTagsForTumbler(msearch);
        tumbler = type + "-" + id + "-" + paramsString + "|"
                + dateFormat.format(dt) + "|" + displayTitle + "|" + tags;

        return tumbler;
    }

    /**
     * Return a comma-separated String containing all tags that are attached to the MedlineDBSavable or Record
     */
    private String getTagsForTumbler(Object obj) {
        FavMedRecord favMedSavable =
            (obj instanceof MedlineDBSavable) ?
                    new FavMedRecord(context, (MedlineDBSavable) obj) :
                    new FavMedRecord(context, (Record) obj);
        ArrayList<String> tags = TagDialogView.getTagsForFavMedRec(context, favMedSavable);

        String tagStr = "";
        Iterator<String> it = tags.iterator();
        while (it.hasNext()) {
            String tag = it.next();
            tagStr += tag + ",";
        }
        int len = tagStr.length();
        if (len > 0)
            tagStr = tagStr.substring(0, len - 1);

        Log.i(TAG, "tags for tumbler: " + (tagStr.length()==0?"(none)":tagStr));

        return tagStr;
    }

    /**
     * The next getSyncFavorites call builds a fresh instance that re-reads the properties. A sync
     * already running keeps using the old instance, and the class lock in sync makes the new
     * instance's syncs wait for it.
     */
    public static void resetInstance() {
        instance = null;
    }
}
