package com.quanetix.android.utility;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.quanetix.android.UBActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

/**
 * BadgePropsLoader is used to disk save/load the
 * list view item badge statuses (NEW, UPDATED, OUTDATED).
 * The properties are saved in Unbound's app data
 * directory. The properties are formatted in:
 * [option id integer]=[status (NEW, UPDATED, OUTDATED)]
 */
public class BadgePropsLoader extends Properties {

    /**
     * ENUMS
     */
    public enum Status {
        NEW, UPDATED, OUTDATED, NONE
    }

    /**
     * Defines the name of this file in the data directory.
     */
    public static final String PROPS_FILE_NAME = "badge.properties";

    /**
     * Defines the log tag.
     */
    private static final String TAG = "BADGE_PROPS";


    /**
     * Instance of this property loader.
     */
    private static BadgePropsLoader instance;

    /**
     * True only when the constructor found no file and wrote a new one. Set before saving, so it
     * stays true even if that save fails.
     */
    private boolean wasJustInitiated = false;

    /**
     * Instantiates a BadgePropsLoader object
     * and loads the property values into memory
     * from file
     *
     * @param ctx the system Context object
     */
    private BadgePropsLoader(Context ctx) {
        // An IOException is only logged. The object then holds whatever was loaded before the
        // failure, possibly nothing.
        try {
            String pathFileName = UBActivity.getDataDir(ctx) + PROPS_FILE_NAME;
            if (new File(pathFileName).exists()) {
                wasJustInitiated = false;
                InputStream in = new DataInputStream(new FileInputStream(pathFileName));
                load(in);
                in.close();
            }
            else {
                wasJustInitiated = true;
                save(ctx);
            }
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The status of the properties instantiation.
     * <p>
     * (i.e. was this file just created or not)
     *
     * @return wasJustInitiated -- true if file was created, else false
     */
    public boolean getWasJustInitiated() {
        return wasJustInitiated;
    }

    /**
     * Call this method to load the
     * Properties object which is used to
     * keep track of badge status data.
     *
     * @param ctx the system Context object
     * @return props
     */
    public static BadgePropsLoader getProperties(Context ctx) {
        // Every call builds a new instance and re-reads the file. The static field is only
        // assigned here, never returned.
        BadgePropsLoader props = new BadgePropsLoader(ctx);
        instance = props;
        return props;
    }

    /**
     * This method takes an individual property map
     * and saves it as Property String into file.
     *
     * @param id     the key entry value (usually a database _id)
     * @param status the Status value (NEW, UPDATED, OUTDATED)
     * @param ctx    the system Context object
     */
    public void setBadgeStatus(String id, Status status, Context ctx) {
        // Every single change rewrites the whole file.
        this.setProperty(id, status.name());
        this.save(ctx);
    }

    /**
     * This method takes a map of property values
     * and puts them into storage.
     *
     * @param ctx         the system Context object
     * @param badgeStatus the map to be updated
     */
    public void setBadgeStatuses(Context ctx, HashMap<Integer, Status> badgeStatus) {
        // All entries go into memory first, then the file is written once. A null Status in the
        // map throws before the save, leaving earlier entries unsaved.
        Set<Integer> idSet = badgeStatus.keySet();
        for (Integer id : idSet) {
            this.setProperty("" + id, badgeStatus.get(id).name());
        }
        this.save(ctx);
    }

    /**
     * This method takes a property 'id', attempts
     * to find it within the Properties object
     * and returns the badge status associated
     * with that id.
     *
     * @param id the id of the module option (not menu id)
     * @return the Status stored for the id, or NONE
     */
    public Status getBadgeStatus(String id) {
        // Any stored text other than NEW, UPDATED or OUTDATED, including "NONE", reads as NONE.
        if (this.containsKey(id)) {
            String value = this.getProperty(id);
            switch (value) {
                case "NEW":
                    return Status.NEW;
                case "UPDATED":
                    return Status.UPDATED;
                case "OUTDATED":
                    return Status.OUTDATED;
                default:
                    return Status.NONE;
            }
        }
        return Status.NONE;
    }

    /**
     * Saves the properties in memory into the badge properties file
     *
     * @param ctx the system Context object
     */
    public void save(Context ctx) {
        // Creates the file if it is missing, then overwrites it with every property held in
        // memory.
        try {
            // write out the properties file
            String pathFileName = UBActivity.getDataDir(ctx) + PROPS_FILE_NAME;
            File file = new File(pathFileName);
            if (!file.exists()) file.createNewFile();
            if (file.exists()) {
                FileOutputStream out = new FileOutputStream(pathFileName);
                store(out, "");
                out.flush();
                out.close();
            }
        }
        catch (IOException e) {
            Log.e(TAG, e.toString());
            Log.e(TAG, "could not save Properties file [" + PROPS_FILE_NAME + "]");
        }
    }

    /**
     * Used to delete the Properties file from the directory.
     *
     * @param ctx the system Context object
     */
    public void deletePropertiesFile(Context ctx) {
        // Only the file is removed. The entries in memory remain, and the next save writes them
        // back.
        File file = new File(UBActivity.getDataDir(ctx) + PROPS_FILE_NAME);
        if (file.exists()) file.delete();
    }

    /**
     * Removes the property from the BadgePropsLoader object.
     *
     * @param key the key entry value (usually a database _id)
     * @param ctx the system Context object
     */
    public void removeProperty(String key, Context ctx) {
        // The file is rewritten even when the key was not present.
        this.remove(key);
        this.save(ctx);
    }

    /**
     * Clears the static instance of the BadgePropsLoader object.
     * <p>
     * During the next call to getProperties, a new instance
     * will be created.
     */
    public static void resetInstance() {
        Log.i(TAG, "resetting instance");
        // Only clears the static field. Objects already handed out keep their data.
        instance = null;
    }

    /**
     * @param textView the TextView that we want to set 'hidden' or 'shown', and 'text' on
     * @param position the id (position in virtual list) of the module option we want to get the badge status for
     * @return 'true' if we set the TextView to shown, else 'false' if hidden
     */
    public boolean applyBadge(TextView textView, int position) {
        boolean updatesReflected;
        // The key is the decimal text of the position, e.g. position 3 reads key "3". NONE and
        // unknown values fall through to hiding the badge.
        if (getBadgeStatus("" + position) == BadgePropsLoader.Status.NEW) {
            textView.setText(BadgePropsLoader.Status.NEW.name());
            textView.setVisibility(View.VISIBLE);
            updatesReflected = true;
        }
        else if (getBadgeStatus("" + position) == BadgePropsLoader.Status.UPDATED) {
            textView.setText(BadgePropsLoader.Status.UPDATED.name());
            textView.setVisibility(View.VISIBLE);
            updatesReflected = true;
        }
        else if (getBadgeStatus("" + position) == BadgePropsLoader.Status.OUTDATED) {
            textView.setText(BadgePropsLoader.Status.OUTDATED.name());
            textView.setVisibility(View.VISIBLE);
            updatesReflected = true;
        }
        else {
            // hide the textView if no updates were/are available to show
            textView.setVisibility(View.GONE);
            updatesReflected = false;
        }
        return updatesReflected;
    }

    /**
     * @param textView the TextView that we want to set 'hidden' or 'shown', and 'text' on
     * @param numFeed  the number of items added to the search feed
     * @return 'true' if we set the TextView to shown, else 'false' if hidden
     */
    public boolean applyBadgeSearchFeed(TextView textView, int numFeed) {
        boolean updatesReflected = false;
        // Zero or a negative count hides the badge.
        if (numFeed > 0) {
            textView.setText(numFeed + "");
            textView.setVisibility(View.VISIBLE);
            updatesReflected = true;
        }
        else {
            // hide the textView if no new article feeds were added
            textView.setVisibility(View.GONE);
        }
        return updatesReflected;
    }

    /**
     * @param textView the TextView that we want to set 'hidden' or 'shown', and 'text' on
     * @param showBadge true/false if we should show the UPDATED badge
     * @return 'true' if we set the TextView to shown, else 'false' if hidden
     */
    public boolean applyBadgeForu(TextView textView, boolean showBadge) {
        boolean updatesReflected = false;
        if (showBadge) {
            textView.setText(BadgePropsLoader.Status.UPDATED.name());
            textView.setVisibility(View.VISIBLE);
            updatesReflected = true;
        }
        else {
            textView.setVisibility(View.GONE);
        }
        return updatesReflected;
    }

}
