/*
 * Downloads the flashcard database when the server profile lists a newer or different version. A
 * background thread fetches the profile and finds the "grasp" feature, then stores its screen
 * name. It then streams the database into a temporary file and renames it over the live one. Only
 * after a non-empty download and a successful rename is the new version saved, both in the
 * properties and in the default shared preferences.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncGrasp {

    private static final String GRASP_DB_TYPE = "flashcards";

    private String baseUrl;
    private String customerKey;
    private String creatorId;

    public SyncGrasp(String baseUrl, String customerKey, String creatorId) {
        this.baseUrl = baseUrl;
        this.customerKey = customerKey;
        this.creatorId = creatorId;
    }

    /**
     * The handler receives message 0 once the work ends, whether or not anything was downloaded.
     */
    public void downloadGraspDB(final Context context, final Handler postThreadHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // download new grasp db if a new version is available
                Profile profile = new Profile(context, customerKey);
                profile.getProfileDataFromWeb(context, baseUrl);
                try {
                    JSONObject obj = new JSONObject(profile.getProfileString());

                    JSONObject features = obj.getJSONObject("features");

                    Iterator<String> keys = features.keys();
                    while (keys.hasNext()) {
                        String featureKey = keys.next();
                        // Every feature value is read as an object before its key is checked, so a
                        // non-object feature throws and ends the loop early.
                        JSONObject feature = features.getJSONObject(featureKey);

                        // The key is matched case-insensitively, and only the first match is used.
                        if (featureKey.equalsIgnoreCase("grasp")) {

                            String jVersion = feature.getString("version");
                            String screenName = feature.getString("screenname");
                            if (screenName != null && (!screenName.isEmpty()))
                                PropsLoader.getProperties(context).setGraspScreenName(screenName, context);

                            // Runs on this same background thread, so the handler message is sent
                            // only after the download finishes.
                            downloadGraspDBASync(context, jVersion);
                            break;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                if (postThreadHandler != null) {
                    postThreadHandler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    public void downloadGraspDBASync(Context context, String newVersion) {
        int graspId = 0;
        // The id is always 0. Only spaces are escaped, by the replacement below.
        String url = baseUrl + "syncdb/profile?key="+ customerKey + "&type=" + GRASP_DB_TYPE + "&id=" + graspId + "&ver=" + newVersion;

        //check if it's a different version we have on this device, then snag it
        String graspVersion = PropsLoader.getProperties(context).getGraspVersion();

        url = url.replaceAll(" ", "%20");
        // Any difference in the version string triggers a download, not only a higher version.
        if (! graspVersion.equals(newVersion)) {
            FileOutputStream out = null;
            try {
                ResourceDB resDB = ResourceDB.getResourceDB(context);
                ResourceRec resRec = resDB.getResourceByType(context, "FCD");
                if (resRec != null) {
                    String contentFile = resRec.getExtra();
                    // The FCD resource's extra names the database file up to the first '^'; for
                    // example, "cards^x" gives dataDir + "cards.db".
                    int i = contentFile.indexOf('^');
                    if (i != -1)
                        contentFile = contentFile.substring(0, i);
                    String dbPath = UBActivity.getDataDir(context) + contentFile + ".db";
                    // The download goes to a temporary file, so the existing database stays in
                    // place unless the rename succeeds.
                    String tmpPath = dbPath + ".tmp";
                    try {
                        out = new FileOutputStream(tmpPath);
                    } catch (IOException e) {
                        File dbLoc = new File(UBActivity.getDataDir(context));
                        if (!dbLoc.exists())
                            dbLoc.mkdirs();
                        File dbFile = new File(tmpPath);
                        if (!dbFile.exists())
                            dbFile.createNewFile();
                        out = new FileOutputStream(tmpPath);
                    }
                    int len = HttpConn.readBinaryUrlToFileOrArray(out, null, url, null, -1,
                            false, null, null, null, null, null);
                    out.flush();
                    out.close();
                    out = null;
                    // The version is not updated on an empty download or a failed rename, so the
                    // next run tries again.
                    if (len > 0 && new File(tmpPath).renameTo(new File(dbPath))) {
                        Log.i("jjj", "wrote grasp db file: " + dbPath);
                        PropsLoader.getProperties(context).setGraspVersion(newVersion, context);

                        SharedPreferences sharedPref =
                                PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor prefEdit = sharedPref.edit();
                        String key = context.getString(R.string.pref_grasp_version_key);
                        prefEdit.putString(key, newVersion);
                        prefEdit.apply();
                    }
                }
            } catch (IOException e) {
                Log.i("jjj", "loading sqlitedbs: " + e);
            } finally {
                // Closes the stream only when an exception left it open; the normal path already
                // closed it and set out to null.
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
