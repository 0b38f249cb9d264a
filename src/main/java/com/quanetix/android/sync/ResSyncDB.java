/*
 * Keeps a local SQLite table of downloadable resources in line with the list a sync response says
 * the device should hold. syncResources runs three steps in order over one shared HashMap keyed by
 * resource id. getRIDsFromWeb fills the map from the JSON. readResourcesFromDevice deletes device
 * rows the map lacks and drops map entries whose version already matches. loadResourcesOntoDevice
 * downloads each remaining entry and upserts it into the table. Every step opens its own
 * connection to the database file and closes it again, through getSQLDB.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is bound to one data directory and one set of account values, which getResourceUrl
 * places in every download URL.
 */
public class ResSyncDB {
    /**
     * Supplies string resources, the device id and the platform strings, and is passed to
     * ResourceRec.setBlob when blobs are read.
     */
    private ContextWrapper cw = null;
    /**
     * Prefix of every resource download URL; getResourceUrl appends a path to it directly, so it
     * needs its own trailing slash.
     */
    private String baseUrl = null;
    private String dataDir = null;
    /**
     * Sent as the id parameter of download URLs and passed along when blobs are read from cursors.
     */
    private String customerKey = null;
    private String creatorId, partnerId;
    private boolean isTabletMode = true;
    /**
     * Stays null when the data directory could not be created, and getSQLDB then returns null, so
     * every sync step reports failure.
     */
    private File dbFile = null;
    private static final String FAKE_PROFILE_JSON_FOR_TESTING = 
    		"{{\n" +
    		"\"status\": \"OK\",\n" +
    		"\"needrenewal\": false,\n" +
    		"\"subscriptions\": {\n" +
    		"\"current\": {\n" +
    		"\"479\": {\n" +
    		"\"source\": \"Johns Hopkins ABX Guide\",\n" +
    		"\"catcode\": 479,\n" +
    		"\"version\": 1269,\n" +
    		"\"liveversion\": 1269,\n" +
    		"\"needRenewal\": false,\n" +
    		"\"newVersionExists\": false,\n" +
    		"\"addon\": true,\n" +
    		"\"meta_id\": 0,\n" +
    		"\"fullsqlite\": true,\n" +
    		"\"showNewVersionExists\": true\n" +
    		"},\n" +
    		"\"481\": {\n" +
    		"\"source\": \"Johns Hopkins HIV Guide\",\n" +
    		"\"catcode\": 481,\n" +
    		"\"version\": 847,\n" +
    		"\"liveversion\": 847,\n" +
    		"\"needRenewal\": false,\n" +
    		"\"newVersionExists\": false,\n" +
    		"\"addon\": true,\n" +
    		"\"meta_id\": 0,\n" +
    		"\"fullsqlite\": true,\n" +
    		"\"showNewVersionExists\": true\n" +
    		"},\n" +
    		"\"483\": {\n" +
    		"\"source\": \"Johns Hopkins Diabetes Guide\",\n" +
    		"\"catcode\": 483,\n" +
    		"\"version\": 707,\n" +
    		"\"liveversion\": 707,\n" +
    		"\"needRenewal\": false,\n" +
    		"\"newVersionExists\": false,\n" +
    		"\"addon\": true,\n" +
    		"\"meta_id\": 0,\n" +
    		"\"fullsqlite\": true,\n" +
    		"\"showNewVersionExists\": true\n" +
    		"},\n" +
    		"\"594\": {\n" +
    		"\"source\": \"Medical News\",\n" +
    		"\"catcode\": 594,\n" +
    		"\"version\": 2379,\n" +
    		"\"liveversion\": 2379,\n" +
    		"\"needRenewal\": false,\n" +
    		"\"newVersionExists\": false,\n" +
    		"\"addon\": false,\n" +
    		"\"meta_id\": 0,\n" +
    		"\"fullsqlite\": true,\n" +
    		"\"showNewVersionExists\": false\n" +
    		"},\n" +
    		"\"696\": {\n" +
    		"\"source\": \"Message Center - Hopkins Guides\",\n" +
    		"\"catcode\": 696,\n" +
    		"\"version\": 172,\n" +
    		"\"liveversion\": 172,\n" +
    		"\"needRenewal\": false,\n" +
    		"\"newVersionExists\": false,\n" +
    		"\"addon\": false,\n" +
    		"\"meta_id\": 0,\n" +
    		"\"fullsqlite\": true,\n" +
    		"\"showNewVersionExists\": false\n" +
    		"}\n" +
    		"}\n" +		// current
    		"},\n" +	// subscriptions
    		"\"content\": {},\n" +
    		"\"resources\": {\n" +
    		"\"current\": {\n" +
    		"\"2\": {\n" +
    		"\"id\": 2,\n" +
    		"\"type\": \"TST\",\n" +
    		"\"version\": 1,\n" +
    		"\"extra\": \"-\"\n" +
    		"},\n" +
    		"\"30\": {\n" +
    		"\"id\": 30,\n" +
    		"\"type\": \"BND\",\n" +
    		"\"version\": 3,\n" +
    		"\"extra\": \"PPCsp\"\n" +
    		"},\n" +
    		"\"909\": {\n" +
    		"\"id\": 909,\n" +
    		"\"type\": \"FTR\",\n" +
    		"\"version\": 1,\n" +
    		"\"extra\": \"FT\"\n" +
    		"},\n" +
    		"\"14329\": {\n" +
    		"\"id\": 14329,\n" +
    		"\"type\": \"IND\",\n" +
    		"\"version\": 65,\n" +
    		"\"extra\": \"Johns Hopkins HIV Guide\"\n" +
    		"},\n" +
    		"\"14339\": {\n" +
    		"\"id\": 14339,\n" +
    		"\"type\": \"IND\",\n" +
    		"\"version\": 65,\n" +
    		"\"extra\": \"Johns Hopkins Diabetes Guide\"\n" +
    		"},\n" +
    		"\"14712\": {\n" +
    		"\"id\": 14712,\n" +
    		"\"type\": \"ICI\",\n" +
    		"\"version\": 2,\n" +
    		"\"extra\": \"Johns Hopkins ABX Guide\"\n" +
    		"},\n" +
    		"\"14722\": {\n" +
    		"\"id\": 14722,\n" +
    		"\"type\": \"ICI\",\n" +
    		"\"version\": 2,\n" +
    		"\"extra\": \"Johns Hopkins HIV Guide\"\n" +
    		"},\n" +
    		"\"14732\": {\n" +
    		"\"id\": 14732,\n" +
    		"\"type\": \"ICI\",\n" +
    		"\"version\": 2,\n" +
    		"\"extra\": \"Johns Hopkins Diabetes Guide\"\n" +
    		"},\n" +
    		"\"14902\": {\n" +
    		"\"id\": 14902,\n" +
    		"\"type\": \"DHI\",\n" +
    		"\"version\": 1,\n" +
    		"\"extra\": \"Johns Hopkins ABX Guide\"\n" +
    		"},\n" +
    		"\"14912\": {\n" +
    		"\"id\": 14912,\n" +
    		"\"type\": \"DHI\",\n" +
    		"\"version\": 2,\n" +
    		"\"extra\": \"Johns Hopkins HIV Guide\"\n" +
    		"},\n" +
    		"\"14922\": {\n" +
    		"\"id\": 14922,\n" +
    		"\"type\": \"DHI\",\n" +
    		"\"version\": 1,\n" +
    		"\"extra\": \"Johns Hopkins Diabetes Guide\"\n" +
    		"},\n" +
    		"\"14977\": {\n" +
    		"\"id\": 14977,\n" +
    		"\"type\": \"LCC\",\n" +
    		"\"version\": 3,\n" +
    		"\"extra\": \"547000-547999\"\n" +
    		"},\n" +
    		"\"14978\": {\n" +
    		"\"id\": 14978,\n" +
    		"\"type\": \"LCC\",\n" +
    		"\"version\": 3,\n" +
    		"\"extra\": \"545000-545999\"\n" +
    		"},\n" +
    		"\"14979\": {\n" +
    		"\"id\": 14979,\n" +
    		"\"type\": \"LCC\",\n" +
    		"\"version\": 3,\n" +
    		"\"extra\": \"540000-547999\"\n" +
    		"},\n" +
    		"\"15030\": {\n" +
    		"\"id\": 15030,\n" +
    		"\"type\": \"FRE\",\n" +
    		"\"version\": 1,\n" +
    		"\"extra\": \"Johns Hopkins HIV Guide\"\n" +
    		"},\n" +
    		"\"15031\": {\n" +
    		"\"id\": 15031,\n" +
    		"\"type\": \"FRE\",\n" +
    		"\"version\": 1,\n" +
    		"\"extra\": \"Johns Hopkins Diabetes Guide\"\n" +
    		"},\n" +
    		"\"15071\": {\n" +
    		"\"id\": 15071,\n" +
    		"\"type\": \"CIM\",\n" +
    		"\"version\": 2,\n" +
    		"\"extra\": \"Johns Hopkins HIV Guide\"\n" +
    		"},\n" +
    		"\"15081\": {\n" +
    		"\"id\": 15081,\n" +
    		"\"type\": \"CIM\",\n" +
    		"\"version\": 2,\n" +
    		"\"extra\": \"Johns Hopkins Diabetes Guide\"\n" +
    		"},\n" +
    		"\"15091\": {\n" +
    		"\"id\": 15091,\n" +
    		"\"type\": \"UAL\",\n" +
    		"\"version\": 3,\n" +
    		"\"extra\": \"MEDLINE Journals\"\n" +
    		"},\n" +
    		"\"15114\": {\n" +
    		"\"id\": 15114,\n" +
    		"\"type\": \"DBI\",\n" +
    		"\"version\": 1,\n" +
    		"\"extra\": \"Johns Hopkins Diabetes Guide\"\n" +
    		"},\n" +
    		"\"15115\": {\n" +
    		"\"id\": 15115,\n" +
    		"\"type\": \"DBI\",\n" +
    		"\"version\": 1,\n" +
    		"\"extra\": \"Johns Hopkins HIV Guide\"\n" +
    		"},\n" +
    		"\"15136\": {\n" +
    		"\"id\": 15136,\n" +
    		"\"type\": \"CDR\",\n" +
    		"\"version\": 1,\n" +
    		"\"extra\": \"Johns Hopkins ABX Guide\"\n" +
    		"},\n" +
    		"\"15146\": {\n" +
    		"\"id\": 15146,\n" +
    		"\"type\": \"ABT\",\n" +
    		"\"version\": 1,\n" +
    		"\"extra\": \"About <a l=\\\"540602-0-0\\\">Johns Hopkins ABX Guide</a>\"\n" +
    		"},\n" +
    		"\"15147\": {\n" +
    		"\"id\": 15147,\n" +
    		"\"type\": \"ABT\",\n" +
    		"\"version\": 2,\n" +
    		"\"extra\": \"About <a l=\\\"547000-0-0\\\">Johns Hopkins Diabetes Guide</a>\"\n" +
    		"},\n" +
    		"\"15148\": {\n" +
    		"\"id\": 15148,\n" +
    		"\"type\": \"ABT\",\n" +
    		"\"version\": 2,\n" +
    		"\"extra\": \"About <a l=\\\"545000-0-0\\\">Johns Hopkins HIV Guide</a>\"\n" +
    		"},\n" +
    		"\"15158\": {\n" +
    		"\"id\": 15158,\n" +
    		"\"type\": \"CDR\",\n" +
    		"\"version\": 1,\n" +
    		"\"extra\": \"Johns Hopkins HIV Guide\"\n" +
    		"},\n" +
    		"\"15168\": {\n" +
    		"\"id\": 15168,\n" +
    		"\"type\": \"CDR\",\n" +
    		"\"version\": 1,\n" +
    		"\"extra\": \"Johns Hopkins Diabetes Guide\"\n" +
    		"},\n" +
    		"\"15278\": {\n" +
    		"\"id\": 15278,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 798,\n" +
    		"\"extra\": \"Johns Hopkins HIV Guide^Johns Hopkins ABX Guide\"\n" +
    		"},\n" +
    		"\"15279\": {\n" +
    		"\"id\": 15279,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 1181,\n" +
    		"\"extra\": \"Johns Hopkins Diabetes Guide^Johns Hopkins ABX Guide\"\n" +
    		"},\n" +
    		"\"15280\": {\n" +
    		"\"id\": 15280,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 590,\n" +
    		"\"extra\": \"Johns Hopkins HIV Guide^Johns Hopkins Diabetes Guide\"\n" +
    		"},\n" +
    		"\"15639\": {\n" +
    		"\"id\": 15639,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 182,\n" +
    		"\"extra\": \"5-Minute Clinical Consult^Johns Hopkins ABX Guide\"\n" +
    		"},\n" +
    		"\"15640\": {\n" +
    		"\"id\": 15640,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 181,\n" +
    		"\"extra\": \"5-Minute Clinical Consult^Johns Hopkins HIV Guide\"\n" +
    		"},\n" +
    		"\"15641\": {\n" +
    		"\"id\": 15641,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 181,\n" +
    		"\"extra\": \"5-Minute Clinical Consult^Johns Hopkins Diabetes Guide\"\n" +
    		"},\n" +
    		"\"15651\": {\n" +
    		"\"id\": 15651,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 1181,\n" +
    		"\"extra\": \"Johns Hopkins ABX Guide^Communicable Diseases\"\n" +
    		"},\n" +
    		"\"15652\": {\n" +
    		"\"id\": 15652,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 1181,\n" +
    		"\"extra\": \"Johns Hopkins ABX Guide^5-Minute Emergency Consult\"\n" +
    		"},\n" +
    		"\"15653\": {\n" +
    		"\"id\": 15653,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 1181,\n" +
    		"\"extra\": \"Johns Hopkins ABX Guide^Pocket Guide to Diagnostic Tests, 5/e\"\n" +
    		"},\n" +
    		"\"15654\": {\n" +
    		"\"id\": 15654,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 590,\n" +
    		"\"extra\": \"Johns Hopkins Diabetes Guide^5-Minute Emergency Consult\"\n" +
    		"},\n" +
    		"\"15655\": {\n" +
    		"\"id\": 15655,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 590,\n" +
    		"\"extra\": \"Johns Hopkins Diabetes Guide^Pocket Guide to Diagnostic Tests, 5/e\"\n" +
    		"},\n" +
    		"\"15656\": {\n" +
    		"\"id\": 15656,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 700,\n" +
    		"\"extra\": \"Johns Hopkins HIV Guide^Communicable Diseases\"\n" +
    		"},\n" +
    		"\"15657\": {\n" +
    		"\"id\": 15657,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 700,\n" +
    		"\"extra\": \"Johns Hopkins HIV Guide^5-Minute Emergency Consult\"\n" +
    		"},\n" +
    		"\"15658\": {\n" +
    		"\"id\": 15658,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 700,\n" +
    		"\"extra\": \"Johns Hopkins HIV Guide^Pocket Guide to Diagnostic Tests, 5/e\"\n" +
    		"},\n" +
    		"\"15778\": {\n" +
    		"\"id\": 15778,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 185,\n" +
    		"\"extra\": \"Davis's Drug Guide^Johns Hopkins ABX Guide\"\n" +
    		"},\n" +
    		"\"15779\": {\n" +
    		"\"id\": 15779,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 185,\n" +
    		"\"extra\": \"Davis's Drug Guide^Johns Hopkins HIV Guide\"\n" +
    		"},\n" +
    		"\"15780\": {\n" +
    		"\"id\": 15780,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 250,\n" +
    		"\"extra\": \"Davis's Drug Guide^Johns Hopkins Diabetes Guide\"\n" +
    		"},\n" +
    		"\"15781\": {\n" +
    		"\"id\": 15781,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 1181,\n" +
    		"\"extra\": \"Harrison's Manual of Medicine 17/e^Johns Hopkins ABX Guide\"\n" +
    		"},\n" +
    		"\"15782\": {\n" +
    		"\"id\": 15782,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 700,\n" +
    		"\"extra\": \"Harrison's Manual of Medicine 17/e^Johns Hopkins HIV Guide\"\n" +
    		"},\n" +
    		"\"15783\": {\n" +
    		"\"id\": 15783,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 590,\n" +
    		"\"extra\": \"Harrison's Manual of Medicine 17/e^Johns Hopkins Diabetes Guide\"\n" +
    		"},\n" +
    		"\"17773\": {\n" +
    		"\"id\": 17773,\n" +
    		"\"type\": \"IWL\",\n" +
    		"\"version\": 2,\n" +
    		"\"extra\": \"reference.example\"\n" +
    		"},\n" +
    		"\"19005\": {\n" +
    		"\"id\": 19005,\n" +
    		"\"type\": \"DCP\",\n" +
    		"\"version\": 1,\n" +
    		"\"extra\": \"genny\"\n" +
    		"},\n" +
    		"\"20028\": {\n" +
    		"\"id\": 20028,\n" +
    		"\"type\": \"DCP\",\n" +
    		"\"version\": 1,\n" +
    		"\"extra\": \"cemistry\"\n" +
    		"},\n" +
    		"\"20031\": {\n" +
    		"\"id\": 20031,\n" +
    		"\"type\": \"DCP\",\n" +
    		"\"version\": 1,\n" +
    		"\"extra\": \"lemer\"\n" +
    		"},\n" +
    		"\"20073\": {\n" +
    		"\"id\": 20073,\n" +
    		"\"type\": \"DCP\",\n" +
    		"\"version\": 1,\n" +
    		"\"extra\": \"hopfried\"\n" +
    		"},\n" +
    		"\"40646\": {\n" +
    		"\"id\": 40646,\n" +
    		"\"type\": \"NTS\",\n" +
    		"\"version\": 1,\n" +
    		"\"extra\": \"''\"\n" +
    		"},\n" +
    		"\"41206\": {\n" +
    		"\"id\": 41206,\n" +
    		"\"type\": \"JNL\",\n" +
    		"\"version\": 2,\n" +
    		"\"extra\": \"PRIME Journals\"\n" +
    		"},\n" +
    		"\"42310\": {\n" +
    		"\"id\": 42310,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 1197,\n" +
    		"\"extra\": \"Johns Hopkins ABX Guide^Message Center - Hopkins Guides\"\n" +
    		"},\n" +
    		"\"42430\": {\n" +
    		"\"id\": 42430,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 1181,\n" +
    		"\"extra\": \"Johns Hopkins ABX Guide^Red Book\"\n" +
    		"},\n" +
    		"\"42440\": {\n" +
    		"\"id\": 42440,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 11,\n" +
    		"\"extra\": \"Johns Hopkins HIV Guide^Red Book\"\n" +
    		"},\n" +
    		"\"43692\": {\n" +
    		"\"id\": 43692,\n" +
    		"\"type\": \"LNK\",\n" +
    		"\"version\": 0\n" +
    		"}\n" +
    		"}\n" +		// current
    		"}\n" +		// resources
    		"}\n"
    		;

    /**
     * Makes sure the data directory and the database file exist, and creates the resources table
     * only when the file is new. An existing file is used as it is.
     */
    public ResSyncDB(ContextWrapper cw, String dataDir, String baseUrl, String customerKey, 
    		String creatorId, String partnerId, boolean isTabletMode) {
        this.cw = cw;
        this.baseUrl = baseUrl;
        this.customerKey = customerKey;
        this.dataDir = dataDir;
        this.creatorId = creatorId;
        this.partnerId = partnerId;
        this.isTabletMode = isTabletMode;
        
		// When mkdirs fails, ok is false and no database file is set up.
		File dir = new File(dataDir);
		boolean ok = true;
		if(!dir.exists())
			ok = dir.mkdirs();
		if(ok) {
			// The name is appended with no separator, so dataDir must end with one for res.db to
			// land inside the directory made above.
			dbFile = new File(dataDir + "res.db");
			// The table is created only on the first run. CREATE TABLE IF NOT EXISTS also keeps a
			// second create from failing.
			if(!dbFile.exists()) {
				try {
					SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
					if(db != null) {
						// The columns mirror the ResourceDB column names, which createResRec and
						// writeResourceRecToDB read and write by name.
						db.execSQL("CREATE TABLE IF NOT EXISTS  resources (" + 
								ResourceDB.ColumnName.id.name() + " INTEGER, " +
								ResourceDB.ColumnName.type.name() + " STRING, " +
								ResourceDB.ColumnName.version.name() + " INTEGER, " +
								ResourceDB.ColumnName.extra.name() + " STRING, " +
								ResourceDB.ColumnName.blob.name() + " BLOB, " +
								ResourceDB.ColumnName.dbname.name() + " STRING, " +
								ResourceDB.ColumnName.filepos.name() + " INTEGER, " +
								ResourceDB.ColumnName.blobsize.name() + " INTEGER)" 
						);
						db.close();
					}
				} catch (SQLiteException e) {
					// A failed create is only logged. Later opens through getSQLDB then fail or
					// find no table, and the sync steps return false.
					Log.e("jjj", "ResSyncDB: " + e.toString());
				}
			}
		}
    }
    
    /**
     * Returns true only when all three steps succeed, and it stops at the first one that fails.
     * status may be null for the progress text, but getRIDsFromWeb reports its errors through it.
     */
    public boolean syncResources(SyncStatus status, String syncResourcesJson) {
    	HashMap<Integer, ResourceRec> map = new HashMap<Integer, ResourceRec>();
        // The app name is fetched once here and handed to the download step.
        String PROJ_NAME = cw.getString(R.string.app_name);
    	// On success the map holds every resource the JSON lists. The next step narrows it to the
    	// ones that need downloading.
    	if(getRIDsFromWeb(status, map, syncResourcesJson)) {
            if(status != null)
            	status.setText("Initializing 4/5");
    		if(readResourcesFromDevice(map)) {
                if(status != null)
                	status.setText("Initializing 5/5");
        		// The map now holds only new or changed resources, so an empty map downloads
        		// nothing and still succeeds.
        		if(loadResourcesOntoDevice(cw, status, map, PROJ_NAME))
        			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Builds the download URL for one resource. The id is added only when non-empty. The user name
     * and the encoded device id close the query as a single su value.
     */
    private String getResourceUrl(String id) {
		String username = UBActivity.getUserName();
		String deviceID = UBActivity.getDeviceID(cw);
		// If UTF-8 encoding is refused, the raw device id is used unchanged.
		try
			{ deviceID = URLEncoder.encode(deviceID, "UTF-8"); }
		catch(UnsupportedEncodingException e) {}
		
		StringBuffer sb = new StringBuffer(baseUrl);
		sb.append("cogniq/update/resource?x=SD6");
		sb.append("&id=").append(customerKey);
		sb.append("&p=" + partnerId);
		sb.append("&pl=" + UBActivity.getPlatform(cw) + "&ver=6.4");
		sb.append("&pv=" + UBActivity.getBuildString(cw));
		// With a null or empty id the rid parameter is left out entirely.
		if(id != null && id.length() > 0)
			sb.append("&rid=" + id);
		sb.append("&su=" + username);
		// %7C is the percent-encoded vertical bar, which joins the user name and the device id
		// inside the su value.
		sb.append("%7C" + deviceID);
		return sb.toString();
    }
    
    // SQLite database interface

    private SQLiteDatabase getSQLDB() {
        // Opens the existing file read-write and never creates it. Returns null when dbFile is
        // null or the open fails. Each caller must close what it gets.
        SQLiteDatabase db = null;
        if(dbFile != null) {
	        try {
		        db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	        } catch (SQLiteException e) {
	        	Log.e("jjj", "ResSyncDB.getSQLDB(): " + e.toString());
	        }
        }
        return db;
    }

    /**
     * Returns null instead of throwing when db is null or SQLite reports an error, so callers must
     * check for null. The selection is a raw SQL string with no bound arguments.
     */
    private Cursor query(SQLiteDatabase db, String[] cols, String sel) {
        try {
	        return db.query("resources", cols, sel, null, null, null, null);
        } catch(NullPointerException e) {
        	Log.e("ub", "DB query " + e.toString());
        } catch(SQLiteException e) {
        }
    	return null;
    }
    
    /**
     * Builds a ResourceRec from the cursor's current row, looking each column up by name. id and
     * version are turned into strings for the record.
     */
    private ResourceRec createResRec(Cursor c, boolean getBlob, String customerKey) {
        int id = c.getInt(c.getColumnIndex(ResourceDB.ColumnName.id.name()));
        String type = c.getString(c.getColumnIndex(ResourceDB.ColumnName.type.name()));
        int version = c.getInt(c.getColumnIndex(ResourceDB.ColumnName.version.name()));
        String extra = c.getString(c.getColumnIndex(ResourceDB.ColumnName.extra.name()));
        String dbname = c.getString(c.getColumnIndex(ResourceDB.ColumnName.dbname.name()));
        int filepos = c.getInt(c.getColumnIndex(ResourceDB.ColumnName.filepos.name()));
        int blobsize = c.getInt(c.getColumnIndex(ResourceDB.ColumnName.blobsize.name()));
        // The column order in this constructor matches the web path in getRIDsFromWeb, where
        // dbname is null and filepos and blobsize are 0.
        ResourceRec rec = new ResourceRec(""+id, type, ""+version, extra, dbname, filepos, blobsize);
        // The blob is read from the cursor only on request. readResourcesFromDevice passes false,
        // since it compares ids and versions only.
        if(getBlob)
        	rec.setBlob(cw, c.getBlob(c.getColumnIndex(ResourceDB.ColumnName.blob.name())), customerKey);
        return rec;
    }
    
    /**
     * Fills map with one record per object under resources.current and returns false only on
     * invalid or unparseable JSON. A missing resources or current object gives an empty map and
     * still returns true.
     */
    private boolean getRIDsFromWeb(SyncStatus status, HashMap<Integer, ResourceRec> map, String syncResourcesJson) {
    	// The check runs before parsing, so an invalid string is reported with the key from
    	// status, not the customerKey field.
    	if(!Profile.isValidJSONObject(syncResourcesJson)) {
    		status.reportError("invalid profile string, key: " + status.getCustomerKey());
    		return false;
    	}
    	JSONObject profileObj = null;
    	JSONObject resourcesObj = null;
    	JSONObject resourcesCurrentObj = null;
    	JSONObject singleResourceObj = null;
    	ArrayList<String> sa = new ArrayList<String>();
    	try {
    		profileObj = new JSONObject(syncResourcesJson);
    		// optJSONObject returns null instead of throwing, so a profile without resources falls
    		// through to an empty key list.
    		resourcesObj = profileObj.optJSONObject("resources");
    		if(resourcesObj == null)
    			; // leave it null
    		else {
        		resourcesCurrentObj = resourcesObj.optJSONObject("current");	
    		}
    		
    		Iterator<String> iter = null;
    		if(resourcesCurrentObj != null)
    			iter = resourcesCurrentObj.keys();
    		if(iter != null)
	    	    while(iter.hasNext())
	    	    	sa.add(iter.next());
    		// Sorts the keys as numbers, so "30" comes before "909" and "909" before "14329",
    		// unlike string order. The HashMap does not keep this order. It only decides the log
    		// order and which entry wins when two share an "id".
    		Collections.sort(sa, new Comparator() {	// sort(List, Comparator) as numerical
    		    @Override
    		    public int compare(Object o1, Object o2) {
    		    	// If o1 is not a number, both stay 0 and the pair compares equal. If only o2
    		    	// fails, one minus zero is returned. For "30" against "909" the result is 30 -
    		    	// 909 = -879.
    		    	int one = 0, two = 0;
    		    	try {
    		    		one = Integer.parseInt((String)o1);
    		    		two = Integer.parseInt((String)o2);
    		    	} catch(NumberFormatException e) {}
    		        return one - two;
    		    }
    		});
    	} catch(JSONException e) {
    		e.printStackTrace();
    		status.reportError("json parsing error in resources, key: " + customerKey);
    		return false;
    	}
    	
    	// Each key is looked up again in the current object. Values that are not JSON objects are
    	// logged and skipped.
    	for(String ids : sa) {
    		if(resourcesCurrentObj != null) {
	    		try {
					// getJSONObject throws when the value under the key is not an object, and that
					// entry is then skipped.
					singleResourceObj = resourcesCurrentObj.getJSONObject(ids);
				} catch (JSONException e) {
					e.printStackTrace();
					singleResourceObj = null;
				}
    		}
    		else
    			singleResourceObj = null;
    		if(singleResourceObj != null) {
	    		// opt getters default to 0 or "" when a field is missing. An entry with no version
	    		// field gets version "0".
	    		int id = singleResourceObj.optInt("id");
	    		String type = singleResourceObj.optString("type");
	    		int version = singleResourceObj.optInt("version");
	    		String extra = singleResourceObj.optString("extra");
	    		Log.i("UB_SyncService", "JSON resource: " + id + ", " + type + ", " + version + ", " + extra);
	    		// The map is keyed by the object's own id field, not by its JSON key, and a later
	    		// entry with the same id replaces an earlier one. Records from the web carry no
	    		// dbname, filepos 0 and blobsize 0.
	    		map.put(id, new ResourceRec(""+id, type, ""+version, extra, null, 0, 0));
    		}
    	}
    	
    	// Reached even when no entry was added, so an empty resource list counts as success.
    	return true;
    }
    
    // compare the rids on the device with the rids the web says we should have:
    // 		device recs the web no longer lists are deleted, and recs whose versions
    // 		already match are dropped from the map so they are not downloaded again
    private boolean readResourcesFromDevice(HashMap<Integer, ResourceRec> map) {
		// Returns false when the database cannot be opened or queried. An SQLiteException in
		// between is only logged, and the method still returns true with the map as far as it got.
		try { SQLiteDatabase db = getSQLDB();
			if(db != null) {
				// read resources we have on the device already into the map
				Cursor c = query(db, new String[]{"*"}, ResourceDB.ColumnName.dbname.name() + " is null");
				// A null cursor means the query failed, so the sync step fails.
				if(c != null) {
			        c.moveToFirst();
			        int n = c.getCount();
			        ResourceRec rec = null;
			        ResourceRec current = null;
			        Vector<ResourceRec> dirtyIds = new Vector<ResourceRec>();
			        // Walks exactly getCount rows. On an empty table moveToFirst does nothing and
			        // the loop body never runs.
			        for(int i = 0; i < n; i++) {
			        	rec = createResRec(c, false, customerKey);
			        	int id = rec.getIDasInt();
			        	if(!map.containsKey(id)) {	// remove because web didn't want anymore
			        		dirtyIds.add(rec);
			        	}
			        	else {						// compare versions and remove if vers match
			        		current = map.get(id);
			        		// Versions are compared as strings, so "3" matches "3" but not "03". A
			        		// row with id 30 and version 3, listed by the web with version 3, is
			        		// dropped from the map. With version 4 it stays in the map and is
			        		// downloaded again.
			        		if(rec.getVer().equals(current.getVer()))
			        			map.remove(id);	// don't need to write rec back to device
			        	}
			        	c.moveToNext();
			        }
			        c.close();
			        
			        // Deletes run only after the cursor is closed. They match on id alone, so any
			        // row with that id goes, whatever its dbname.
			        for(ResourceRec r : dirtyIds) {
			        	db.execSQL("DELETE FROM resources WHERE " + 
			        			ResourceDB.ColumnName.id.name() + "=" + r.getIDasInt());
			        }
		    	}
				else return false;
		    	//map already has the ones that don't exist on device, and the new versions 
				db.close();
			}
			else return false;
		} catch(SQLiteException e) {
        	// Logged at info level only. The method goes on to return true.
        	Log.i("ub", "DB query " + e.toString());
		}
        
        // see what map contains after reading the other stuff into it
        Collection<ResourceRec> c = map.values();
        // What is left is the download list: ids missing on the device plus ids whose version
        // differs.
        Log.i("sync", "Resources to update: " + c.size());
    	for(Iterator<ResourceRec> i = c.iterator(); i.hasNext(); )
    		Log.i("sync", " " + i.next().toString());
        
		return true;
    }
    
    /**
     * Downloads each remaining resource and writes it to the table, updating progress after each
     * item. Returns false if the database cannot be opened or the user cancels. Resources whose
     * download yields no bytes are skipped, and the method still returns true.
     */
    private boolean loadResourcesOntoDevice(Context context, SyncStatus status, 
    		HashMap<Integer, ResourceRec> map, String PROJ_NAME) {
    	if(status != null) {
            status.setProg(0, 100);
            status.setText(context.getString(R.string.updating_components));
    	}
        // nTasks is only used as a divisor inside the loop, so an empty map never divides by zero.
        int nTasks = map.size();
        int nTasksComplete = 0;
        int percent, percentPrev = -1;
        ResourceRec rec;
        
        SQLiteDatabase db = getSQLDB();
        if(db != null) {
	        // nTasksComplete is bumped in the update clause, after each item's body. The percent
	        // shown for an item therefore counts only the items before it.
	        for(Iterator<Integer> i = map.keySet().iterator(); i.hasNext(); nTasksComplete++) {
	        	// Cancel is checked before each download, so the item in flight when cancel is
	        	// asked still finishes.
	        	if(status != null && status.getCancelRequested())
	        		return false;
	        	
	        	Integer id = i.next();
	        	rec = map.get(id);
		    	// read binary URL into buffer, up to 2 tries
				int bytesRead = 0;
				String url = getResourceUrl("" + id);
				// A fresh 1 MiB buffer is allocated for every resource. Only the first bytesRead
				// bytes are copied into the stored blob.
				byte [] byteBuf = new byte[1048576];
				// Tries the download at most twice, and a second time only when the first read
				// returned 0 bytes.
				for(int j = 0; j < 2 && bytesRead == 0; j++) {
					bytesRead = HttpConn.readBinaryUrlToFileOrArray(null, byteBuf, url, null, -1, false, 
							null, null, null, null, null);
				}
				// After two empty reads the resource is not written, and its id still counts
				// toward progress.
				if(bytesRead != 0) {
					try {
				        writeResourceRecToDB(db, id, rec, byteBuf, bytesRead);
					} catch(NumberFormatException e) {
						// version string of the record was not a number
					} catch(Throwable e) {
						// Progress is brought up to date before the error is rethrown, so the
						// caller sees how far the sync got.
						if(status != null) {
				            status.setProg(nTasksComplete * 100 / nTasks, 100);
						}
						throw e;
					}
				}
				if(status != null) {
					// With 4 resources the bar shows 0, 25, 50 and then 75 after the last item,
					// since the count is taken before the loop's increment.
					percent = nTasksComplete * 100 / nTasks;
					if(percent != percentPrev) {
						percentPrev = percent;
					}
			        status.setProg(percent, 100);
				}
				
			}
	        db.close();
        }
        else return false;
        
		return true;
    }
    
    /**
     * Upserts one row by id with the downloaded bytes. Integer.parseInt on the version can throw
     * NumberFormatException before anything is written. loadResourcesOntoDevice catches that and
     * skips the record.
     */
    private void writeResourceRecToDB(SQLiteDatabase db, int id, ResourceRec r, 
    		byte[] byteBuf, int bytesRead) {
    	boolean recExists = false;
    	byte[] rawData = null;
    	if(byteBuf != null) {
    		// The blob holds exactly bytesRead bytes. For 2048 bytes read into the 1 MiB buffer,
    		// rawData is 2048 bytes long.
    		rawData = new byte[bytesRead];
    		System.arraycopy(byteBuf, 0, rawData, 0, bytesRead);
    	}
        ContentValues cv = new ContentValues();
        
        cv.put(ResourceDB.ColumnName.id.name(), id);
        cv.put(ResourceDB.ColumnName.type.name(), r.getType());
        // The version is stored as an integer, while readResourcesFromDevice later reads it back
        // and compares it as a string.
        cv.put(ResourceDB.ColumnName.version.name(), Integer.parseInt(r.getVer()));
        cv.put(ResourceDB.ColumnName.extra.name(), r.getExtra());
        cv.put(ResourceDB.ColumnName.blob.name(), rawData);
        // Records from the web carry a null dbname, which keeps the row inside the "dbname is
        // null" selection the next sync reads.
        cv.put(ResourceDB.ColumnName.dbname.name(), r.getDBName());
        cv.put(ResourceDB.ColumnName.filepos.name(), r.getFilePos());
        cv.put(ResourceDB.ColumnName.blobsize.name(), r.getBlobSize());

        // The id is an int, so building the clause by concatenation cannot inject text. It matches
        // every row with that id.
        String whereClause = ResourceDB.ColumnName.id.name() + "=" + id;
        
        // check for record
        Cursor c = query(db, new String[]{"*"}, whereClause);
        try {
	        c.moveToFirst();
	        if(c.getCount() > 0)
	        	recExists = true;
        } finally {
        	c.close();
        }
        
        // Chooses between update and insert from the earlier count. Update changes every row that
        // has this id.
        if(recExists)
            db.update("resources", cv, whereClause, null);
        else
            db.insert("resources", null, cv);
    }

}
