package com.quanetix.android.sync;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.utility.BadgePropsLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Holds, keyed by category id string, the server records still to download. getInfoFromWeb fills
 * it with subscribed categories. readSQLiteFromDevice removes those already on the device at the
 * same version. loadSQLiteOntoDevice downloads whatever remains.
 */
public class SQLiteUpdatingDB 
{
	public static final String CONTROL_DB_NAME = "versions.db";
	private Hashtable <String, SQLiteRec> liteRecs;
    private Hashtable <String, BadgePropsLoader.Status> badgeStatusMap;
	private String baseUrl, dataDir, customerKey, creatorId;
    private Context context;
    private UpdateStatus updateStatus;
	
	public static final String TAG = "UB_Sync";

    public SQLiteUpdatingDB(String baseUrl, String dataDir, String customerKey, String creatorId, Context context, UpdateStatus updateStatus)
	{
		liteRecs = new Hashtable <String, SQLiteRec> ();
        badgeStatusMap = new Hashtable <String, BadgePropsLoader.Status> ();
		this.baseUrl = baseUrl;
		this.dataDir = dataDir;
		this.customerKey = customerKey;
		this.creatorId = creatorId;
		this.context = context;
		this.updateStatus = updateStatus;
	}
	
	/**
	* downloads the sqlite dbs of the subscribed categories that are missing or have a new version
	*/
	public void syncSQLiteDBs()
	{
		CategoriesDB catDB = CategoriesDB.getCategoriesDB(context);
		HashMap <Integer, Integer> map = catDB.getCatDownloadStatuses(new HashMap <Integer, Boolean> ());
		// Each step runs only when the previous one reported success. A failed or non-OK web
		// response leaves the device files untouched.
		boolean success = getInfoFromWeb(map);
		if (success)
			success = readSQLiteFromDevice(map);
		if (success)
			loadSQLiteOntoDevice();
	}
	
	/**
	 * Expects a first line "OK" (any case), then a record-count line that is skipped, then one
	 * "type|id|ver|cat|name|catId" record per line. Returns false when there is no data or the
	 * status is not OK.
	 */
	private boolean getInfoFromWeb(HashMap <Integer, Integer> map)
	{
		String sqliteurl = getSQLiteUrl(baseUrl, customerKey);
        Log.i(TAG, "db url: " + sqliteurl);
        String data = HttpConn.readUrlToString(sqliteurl, true, false, null, null, null, null, null);
        StringTokenizer st = null; 
		String status = null;
		if (data != null)
		{
			data = data.trim();
			st = new StringTokenizer (data, "\n");
			if (st.hasMoreTokens())
				status = st.nextToken();
		}
		if (status != null && status.compareToIgnoreCase("OK") == 0)
		{
			if (st.hasMoreTokens()) st.nextToken(); //skip the number of record to follow
			while(st.hasMoreTokens()) { try
			{
				String aRec = st.nextToken();
				// Blank or stray lines shorter than three characters are not records.
				if (aRec.length() < 3) continue;
				StringTokenizer st1 = new StringTokenizer(aRec, "|");
				String type = st1.nextToken();
				String id = st1.nextToken();
				String ver = st1.nextToken();
				String cat = st1.nextToken();
				String name = st1.nextToken();
				try
				{
					// A missing sixth field throws NoSuchElementException to the outer catch and
					// drops the whole record. A non-numeric one is only logged, and its value is
					// never used.
					String catIdStr = st1.nextToken();
					Integer.valueOf(catIdStr).intValue();
				} catch(NumberFormatException e) { Log.e(TAG, "SQLiteDB: getInfoFromWeb: " + e); }
				if (cat.matches("-?\\d+")) //only keep categories that the user subscribed to
				{
					int catNum = Integer.parseInt(cat);
					if (map.containsKey(catNum))
						liteRecs.put(cat, new SQLiteRec(type, id, ver, cat, name,-1));
				}
			} catch(NoSuchElementException e) { Log.e(TAG, "SQliteDB: getInfoFromWeb: " + e); } }
			return true;
		}
		Log.i(TAG, "getting sqlitedb web data: " + (data == null ? "null" : data.substring(0, Math.min(30,data.length()))));
		return false;
	}
	
	/**
	 * Always returns true. Device records with a non-numeric key, no web record, or no
	 * subscription are skipped and keep their files.
	 */
	private boolean readSQLiteFromDevice(HashMap <Integer, Integer> catMap)
  	{
		CategoriesDB catDB = CategoriesDB.getCategoriesDB(context);
		String dir = dataDir;
		
		for (SQLiteRec rec : catDB.getSQLiteRecs())
		{
			String nameKey = rec.getExtra();
			if (!nameKey.matches("-?\\d+"))
				continue;
			int catID = Integer.parseInt(nameKey);
			
			Log.i(TAG, "readSQLiteFromDevice(), nameKey: " + nameKey);
			SQLiteRec webRec = liteRecs.get(nameKey); 
			
			if (webRec == null)
			{
				Log.i(TAG, " readSQLiteFromDevice, deleting file");
				//no db's are deleted, the user can still access all pkgs already on the device
				continue;
			}
			
			if (!catMap.containsKey(catID)) //user has not subscribed to the category - leave catinfo status as is
				continue;
			
			File file = new File(dir + File.separatorChar + nameKey +".db");
			int catInfoStatus = catMap.get(catID).intValue();
			// A file on disk counts only when the category status is 1 or 2. Status 1 is what
			// downloadDB writes after success.
			boolean dbFileExists = (file.exists() && (catInfoStatus == 1 || catInfoStatus == 2));
			boolean isSameVersion = rec.isTheSameVersion(webRec);
			Log.i("UB_Sync", "readSQLiteFromDevice: " + file.getAbsolutePath() + ", catInfoStatus: " + catInfoStatus + ", f.exists: " + file.exists() + ", isSameVer: " + isSameVersion);
			//no reason to download db if you already have it
			if (isSameVersion && dbFileExists)
			{
				Log.i(TAG, " readSQLiteFromDevice, already have: " + nameKey);
			    // Removing the key is what keeps this category out of the download pass.
			    liteRecs.remove(nameKey);
				
			}
			//otherwise the db gets downloaded again
			else
			{
				Log.i(TAG, " readSQLiteFromDevice, new version, deleting file: " + file.getAbsolutePath());

                //only set new status if the previous status was treated as viewed
                BadgePropsLoader badgePropsLoader = BadgePropsLoader.getProperties(context);
                BadgePropsLoader.Status badgeStatus = badgePropsLoader.getBadgeStatus(nameKey);
                // The badge changes only from NONE. The same version with a missing file becomes
                // NEW, and a different version becomes UPDATED. It is stored here and applied only
                // after a successful download.
                if (badgeStatus == BadgePropsLoader.Status.NONE)
                    if (isSameVersion)
                        badgeStatusMap.put(nameKey, BadgePropsLoader.Status.NEW);
                    else
                        badgeStatusMap.put(nameKey, BadgePropsLoader.Status.UPDATED);
			} 			
		}
		
		return true;
	}
	
	/**
	 * With an updateStatus, each download runs on its own thread, throttled by registerThread.
	 * Without one, downloads run one after another on the caller's thread.
	 */
	private void loadSQLiteOntoDevice()
      {
		Log.i(TAG, "loadSQLiteOntoDevice()");
		final String loadingPath = UBActivity.getLoadingDir(dataDir);
		Set <String> set = liteRecs.keySet();
		int threads = set.size();
		
		Iterator <String> it = set.iterator();
		if (updateStatus != null)
		{
			// The thread count and zeroed progress are set for every database before any download
			// starts.
			updateStatus.setThreadsLeftToComplete(threads);
			while (it.hasNext())
			{
				final String nameKey = it.next();
				SQLiteRec rec = liteRecs.get(nameKey);
				int catId = Integer.parseInt(rec.getExtra());
				Log.i(TAG, "setting prog to 0 for db: " + nameKey);
	        	updateStatus.setProg(catId, 0);
			}			    
	    }
			
        final String url = baseUrl + "syncdb/profile?key=" + customerKey;
        int i = 0;
        it = set.iterator();
		while (it.hasNext()) 
		{
			// One-based, and used only in the log line.
			final int dbnum = i+1;
			final String nameKey = it.next();
			
			//must wait for threads to free up
			if (updateStatus != null)
			{
				// Polls every 100 ms until a download slot frees up.
				while (!updateStatus.registerThread())
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				
				Thread t = new Thread(new Runnable()
				{
				  	public void run() 
				  	{
				  		downloadDB(nameKey, url, dbnum, loadingPath, badgeStatusMap.get(nameKey));	  		
				  		updateStatus.unregisterThread();
				  	}
				});
				t.start();
			}
			else
				downloadDB(nameKey, url, dbnum, loadingPath, badgeStatusMap.get(nameKey));
			
			i++;
		}
	}
	
    /**
     * Writes into the loading directory. On success it sets the badge and category status 1, and
     * moves the file out only while the activity is active. Progress always ends at 100, even on
     * failure.
     */
    private void downloadDB(String nameKey, String url, int dbnum, String loadingPath, BadgePropsLoader.Status badgeStatus)
    {
    	SQLiteRec rec = liteRecs.get(nameKey);
    	int catInt = Integer.parseInt(nameKey);
    	
    	String urlSpec = url + "&type=" + rec.getType() + "&id=" + rec.getID() + "&ver=" + rec.getVersion();
        Log.i(TAG, "db url " + dbnum + ": " + urlSpec);
        // Only spaces are encoded; the logged URL still shows them unencoded.
        urlSpec = urlSpec.replaceAll(" ", "%20");
        
    	boolean success = false;
    	FileOutputStream outputStream = null;
    	String fileStr = loadingPath + nameKey + ".db";
    	try
		{
			//create the database out of the stream
    	    
			File loadingDirPath = new File(loadingPath);
			if (!loadingDirPath.exists()) 
			{
				Log.i(TAG, "making loadingDirPath dir: " + loadingPath);
				loadingDirPath.mkdirs();
			}
			
			File file = new File(fileStr);
			int writeAttempts = 0;
			// Up to three attempts, recreating the file each time. Any nonzero byte count ends the
			// loop as success.
			while (true)
			{
				if (file.exists())
					file.delete();
				file.createNewFile();
				outputStream = new FileOutputStream(fileStr);
				int bytesRead = HttpConn.readBinaryUrlToFileOrArray(outputStream, null, urlSpec, updateStatus, catInt, false, null, null, null, null, null);
				if (bytesRead == 0)
	        	{
	        		writeAttempts++;
	        		Log.e(TAG, "problem downloading sqlitedb url: " + urlSpec);
	        	}
				else
				{
					Log.i(TAG, "wrote db file: " + fileStr + " from url: " + urlSpec);
					success = true;
				}
	    	  	if (success || writeAttempts >= 3) break;
			}
		}
		catch (IOException e) 
		{
			Log.e(TAG, "downloadDB(): " + e);
		}
		 finally
		{
			if (outputStream != null)
				try {
					outputStream.flush();
					outputStream.close();
				} catch (IOException e) { e.printStackTrace(); }
    	
	    	if (success)
	    	{
	    		if (badgeStatus != null)
	    		{
	                Log.i(TAG, "downloadDB(), nameKey: " + nameKey + ", badgeStatus: " + badgeStatus.toString());
	    			BadgePropsLoader.getProperties(context).setBadgeStatus(nameKey, badgeStatus, context);
	    		}
	    		
	    		CategoriesDB catDB = CategoriesDB.getCategoriesDB(context);
		    	catDB.updateCatInfoStatus(nameKey, 1);
		
		    	if (updateStatus != null && updateStatus.getActivityIsActive())
		    		success = catDB.moveFromLoadingDir(context, nameKey);
	    	}
			
			if (!success)
				Log.i(TAG, "no success adding " + rec.getDBName());
			
			if (updateStatus != null)
				updateStatus.setProg(catInt, 100);
		}
    }

    public static String getSQLiteUrl(String prefixUrl, String customerKey)
    {
		// The prefix is used as is, so "base/" with key "k1" gives
		// "base/syncdb/profile?key=k1&type=nall".
		StringBuffer sb = new StringBuffer(prefixUrl);
    	sb.append("syncdb/profile?key=");
		sb.append(customerKey);
    	sb.append("&type=nall");
		return sb.toString();		
	}          
    
}
