package com.quanetix.android.sync;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PalmHelper;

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
 * Syncs per-category SQLite databases with the server: records come from the web listing, current
 * local copies are dropped, and the rest are downloaded, each on its own thread when updateStatus
 * is set.
 */
public class SQLiteDB {
	public static final String TAG = "UB_Sync";
	public static final String CONTROL_DB_NAME = "versions.db";
	
	private String baseUrl;
	private String dataDir;
	private String customerKey;
	private String creatorId;
	private Context context;
	private UpdateStatus updateStatus;

	// key is: nameKey (extra)
	private Hashtable<String, SQLiteRec> liteRecs = new Hashtable<String, SQLiteRec>();
	
	/**
	 * Badge status to apply after a successful download, keyed by nameKey; only filled for
	 * categories whose badge is NONE.
	 */
	private Hashtable<String, BadgePropsLoader.Status> badgeStatusMap = new Hashtable <String, BadgePropsLoader.Status>();
	
	public SQLiteDB(String baseUrl, String dataDir, String customerKey, String creatorId, Context context, 
			UpdateStatus updateStatus){
		this.baseUrl = baseUrl;
		this.dataDir = dataDir;
		this.customerKey = customerKey;
		this.creatorId = creatorId;
		this.context = context;
		this.updateStatus = updateStatus;
	}
/**
 * 	<ol>
 * 	<li>get sqlitedb info from web, keeping recs for categories known locally
 * 	<li>compare against local dbs, dropping recs that are already current
 * 	<li>download the remaining dbs
 *	</ol>
 */
	public void syncSQLiteDBs(){
		HashMap<Integer, Integer> catDownloadStatuses = new HashMap<Integer, Integer>();
		// Maps category id to its local download status; only categories in this map are fetched
		// or compared.
		catDownloadStatuses = CategoriesDB.getCategoriesDB(context).getCatDownloadStatuses(catDownloadStatuses);

		// Short-circuit order matters: local comparison and download run only if the web listing
		// began with an OK line.
		if (getInfoFromWeb(catDownloadStatuses) && readSQLiteFromDevice(catDownloadStatuses)){
			loadSQLiteOntoDevice();
		}
	}
	
	private boolean getInfoFromWeb(HashMap<Integer, Integer> catDownloadStatuses){
		// load db from web
		String baseErr = "getting sqlitedb web data: ";
		String url = getSQLiteUrl(this.baseUrl, this.customerKey);
		Log.i(TAG, "db url: " + url);
		
		String webDataS = PalmHelper.readUrl(null, url);
		String statusLn = null;
		StringTokenizer stok = null;
		if (webDataS != null){
			webDataS = webDataS.trim(); // removes white space fore & aft
			stok = new StringTokenizer(webDataS, "\n");
			if (stok.hasMoreTokens()){
				statusLn = stok.nextToken();
			}
		}
		
		// The first line must equal "OK" ignoring case; any other reply, or no reply, means
		// nothing is downloaded.
		if (statusLn != null && statusLn.compareToIgnoreCase("OK") == 0){
			if (stok.hasMoreTokens()){
				// skip the column header line
				stok.nextToken();
			}
			while (stok.hasMoreTokens()){
				try {
				String line = stok.nextToken();
				// Lines under 3 characters are skipped; a line with fewer than six '|' fields
				// throws NoSuchElementException and only that record is dropped.
				if (line.length() < 3){
					continue;
				}
				StringTokenizer recStok = new StringTokenizer(line, "|");
				String type = recStok.nextToken();
				String id = recStok.nextToken();
				String version = recStok.nextToken();
				String extra = recStok.nextToken(); // category id
				String dbName = recStok.nextToken();
				int catId = -1;
				try{
					catId = Integer.valueOf(recStok.nextToken()).intValue();
				}catch(java.lang.NumberFormatException nfe){
					Log.e(TAG, "SQLiteDB: getInfoFromWeb: " + nfe);
				}
				
				if (extra.matches("-?\\d+")){
							// A duplicate category id in the listing overwrites the earlier
							// record, since recs are keyed by the extra field.
							if (catDownloadStatuses.containsKey(Integer.parseInt(extra))){
								liteRecs.put(extra, new SQLiteRec(type, id, version, extra, dbName, -1));
							}
				}
				} catch(java.util.NoSuchElementException nse){
					Log.e(TAG, "SQliteDB: getInfoFromWeb: " + nse);
				}
			}
			return true;
		} else {
			// At most the first 30 characters of the reply are logged.
			Log.i(TAG, baseErr + (webDataS == null ? "null" : webDataS.substring(0, Math.min(30, webDataS.length()))));
			return false;
		}
	}
	
/**
 * 	read local db records, see which sqlitedb web data we have not or old versions of
 * 		
 * @return
 */
	private boolean readSQLiteFromDevice(HashMap<Integer, Integer> catDownloadStatuses){
		String catBase = this.dataDir;
		
		String dbName = "";
		// for each local db record, make sure web has it, make sure versions are the same
		for (SQLiteRec rec : CategoriesDB.getCategoriesDB(context).getSQLiteRecs()){
			dbName = rec.getExtra(); // nameKey, extra
			if (dbName.matches("-?\\d+")){
				int catId = Integer.parseInt(dbName);
				Log.i(TAG, "readSQLiteFromDevice(), nameKey: " + dbName);
				// does web have local dbs? is so, is the version the same?
				SQLiteRec realRec = liteRecs.get(dbName);
				if (realRec != null){
					if (!catDownloadStatuses.containsKey(catId)){
					} else { // catId in catDownloadStatuses
						File f = new File(catBase + File.separatorChar + dbName + ".db");
						int catInfoStatus = catDownloadStatuses.get(catId).intValue();
						
						// compare version we have locally and what server has
						boolean fileExistsAndHasConsistentData = 
							f.exists() && (catInfoStatus == 1 || catInfoStatus == 2);
						boolean isTheSameVersion = rec.isTheSameVersion(realRec); 
						Log.i(TAG, "readSQLiteFromDevice: " + f.getAbsolutePath() + ", catInfoStatus: " + catInfoStatus + 
								", f.exists: " + f.exists() + ", isSameVer: " + isTheSameVersion);
						if (isTheSameVersion && fileExistsAndHasConsistentData){
							// we have this db and it's most current version
							Log.i(TAG, " readSQLiteFromDevice, already have: " + dbName);
							// Whatever remains in liteRecs after this loop is what gets
							// downloaded.
							liteRecs.remove(dbName);
							continue;
						} else { // new version of db
							Log.i(TAG, " readSQLiteFromDevice, new version, deleting file: " + f.getAbsolutePath());
							// UPDATED means the server version differs; NEW means the version
							// matches but the local file or status is not usable.
							if (BadgePropsLoader.getProperties(context).getBadgeStatus(dbName) == BadgePropsLoader.Status.NONE){
								if (!isTheSameVersion){
									badgeStatusMap.put(dbName, BadgePropsLoader.Status.UPDATED);
								} else {
									badgeStatusMap.put(dbName, BadgePropsLoader.Status.NEW);
								}
							}
						}
					}
				} else { // in the ctrl db but not from web
					Log.i(TAG, " readSQLiteFromDevice, deleting file");
				} // local dbs not in remote dbs
			}
		} // iterate through local dbs
		return true;
	}
	// downloads files to the loading dir, then moves them to the run directory
	 private void loadSQLiteOntoDevice(){
		  Log.i(TAG, "loadSQLiteOntoDevice()");
			String catBase = this.dataDir;
			final String loadingPath = UBActivity.getLoadingDir(catBase);
			
			Set<String> keys = liteRecs.keySet();
			final int threadsLeft = keys.size();
			
			if (updateStatus != null){
				// The count is set before any thread starts; each thread unregisters when its
				// download finishes.
				updateStatus.setThreadsLeftToComplete(threadsLeft);
				// populate status map
				for (final Iterator<String> iter = keys.iterator(); iter.hasNext();) {
					final String nameKey = iter.next();
					final SQLiteRec liteRec = liteRecs.get(nameKey);
					int catId = Integer.parseInt(liteRec.getExtra());
					Log.i(TAG, "setting prog to 0 for db: " + nameKey);
					updateStatus.setProg(catId, 0);
				}
			}
			
			final String dbURL = this.baseUrl + "syncdb/profile?key=" + this.customerKey;
			
			int dbNum = 0;
			// keys are in a random order
			for (final Iterator<String> iter = keys.iterator(); iter.hasNext();) {
				dbNum++;
				// A 1-based copy for the anonymous Runnable, used only in log lines.
				final int threadNum = dbNum;
				final String nameKey = iter.next();
				if (updateStatus != null){
					// don't start a thread until we can register it
					while (! updateStatus.registerThread()){
						try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
					}
					Thread t = new Thread(new Runnable(){
						public void run(){
							downloadDB(nameKey, dbURL, threadNum, loadingPath, badgeStatusMap.get(nameKey));
							updateStatus.unregisterThread();
						} // run
					});
					t.start();
				} else { // non-threaded version
					downloadDB(nameKey, dbURL, threadNum, loadingPath, badgeStatusMap.get(nameKey));
				} // non-threaded
			} // keys
			
	 }
	 
	private void downloadDB(String nameKey, String dbURL, int threadNum, String loadingDirPath, BadgePropsLoader.Status status){
			SQLiteRec liteRec = liteRecs.get(nameKey);
			int catId = Integer.parseInt(nameKey);
			
			// for http url:
			String fileURL = dbURL + "&type=" + liteRec.getType() + "&id=" + liteRec.getID() 
				+ "&ver=" + liteRec.getVersion();
			Log.i(TAG, "db url " + threadNum + ": " + fileURL);
			// spaces in the url are converted to %20
			fileURL = fileURL.replaceAll(" ", "%20");
			
			// No separator is added, so loadingDirPath must already end with one.
			String fileName = loadingDirPath + nameKey + ".db";
			
			int exceptionCtr = 0;
			
			boolean downLoadOK = false;
			FileOutputStream outStream = null;
			try {
				// make loadingDirPath dir
				File loadingDirFile = new File(loadingDirPath);
				if (! loadingDirFile.exists()){
					Log.i(TAG, "making loadingDirPath dir: " + loadingDirPath);
					loadingDirFile.mkdirs();
				}
				
				File f = new File(fileName);
				// try the download up to 3 times
				do {
					// delete fileName if it exists
					if (f.exists()){
						f.delete();
					}
					
					f.createNewFile();
					outStream = new FileOutputStream(fileName);
					downLoadOK = PalmHelper.readBinaryUrlToFile(outStream, fileURL, updateStatus, catId, false);
					if (! downLoadOK){
						exceptionCtr++;
						Log.e(TAG, "problem downloading sqlitedb url: " + fileURL);
					} else {
						Log.i(TAG, "wrote db file: " + fileName + " from url: " + fileURL);
					}
				} while (! downLoadOK && exceptionCtr < 3);
			} catch(java.io.IOException ioe){
				Log.e(TAG, "downloadDB(): " + ioe);
			}
			finally {
				if (outStream != null){
					try {
						outStream.flush();
						outStream.close();
					} catch(java.io.IOException ioe){
						ioe.printStackTrace();
					}
				}
				if (downLoadOK){
					if (status != null){
						Log.i(TAG, "downloadDB(), nameKey: " + nameKey + ", badgeStatus: " + status.toString());
						BadgePropsLoader.getProperties(context).setBadgeStatus(nameKey, status, context);
					}
					CategoriesDB catdb = CategoriesDB.getCategoriesDB(context);
					catdb.updateCatInfoStatus(nameKey, 1); // mark done
					
					// If the move fails, downLoadOK becomes false and the failure is logged below,
					// though the status was already set to 1.
					if (updateStatus != null && updateStatus.getActivityIsActive()){
						// when user isn't looking at download activity, don't move any files around
						downLoadOK = catdb.moveFromLoadingDir(context, nameKey);
					}
				} // downLoadOK
				if (downLoadOK == false){
					Log.i(TAG, "no success adding " + liteRec.getDBName());
				}
				if (updateStatus != null){
					// Progress reaches 100 even on failure, so every category's progress
					// completes.
					updateStatus.setProg(catId, 100);
				}
			} // finally

	}
	
	public static String getSQLiteUrl(String baseUrl, String dssKey){
		StringBuffer url = new StringBuffer(baseUrl);
		// For baseUrl "B/" and key "K" this gives "B/syncdb/profile?key=K&type=nall", so baseUrl
		// must end with '/'.
		url.append("syncdb").append("/profile?key=");
		url.append(dssKey).append("&type=nall");
		
		return url.toString();
	}

}
