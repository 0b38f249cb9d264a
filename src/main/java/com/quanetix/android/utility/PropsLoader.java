/*
 * Keeps the app's persistent settings as a key/value properties file in the app directory and
 * exposes typed getters and setters for them. Callers get one cached instance through
 * getProperties, which rebuilds it from disk, or seeds defaults and writes a new file when none
 * exists. Most setters change memory and then call save, which rewrites the whole file. Several
 * values are encoded as strings: booleans as "true"/"false", preview status as numeric codes, the
 * sign-in flag as an enum ordinal and the favorites filter as an enum name. resetInstance, called
 * after a customer-key change or file deletion, makes the next getProperties load again.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter;
import com.quanetix.android.sync.OnBoardingWebView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class PropsLoader extends Properties
{
	private static final long serialVersionUID = 1712505737022212965L;

	public static final String PROPS_FILE_NAME = "unbound.properties";
		public static final String FAM_DRUG_CID = "CQfd";
			
	/**
	 * Each constant's name() is the literal key written to the file, so renaming a constant
	 * orphans any value already stored under the old name.
	 */
	public enum Property { customer_key, prelim_ck, creator_id, preview_status, partner_id, inventory_id, login_method, force_phone_mode, du, dustats, doc_view_count, installation_date_ms, syncing, donesyncing, lastsync, lastsyncbuild, decksupdating, cats_updating, do_a_sync, notif_launched, sync_keysum, new_sync_keysum, super_user, acct_info_email, is_key_active, acct_info_username, interactionskey, favorites_sticky_filter, open_foru_feed, start_update_in_foreground, naid_equals_true, showed_trial_expired_message,
			grasp_version, grasp_screenname, grasp_updating, sign_in_flag,
			widget_alert_id
			}

	/**
	 * Persisted by setPreviewStatus as the codes 0, 1, 3, 4 and 5 rather than by name; no code 2
	 * is used.
	 */
	public enum PreviewStatus { pre_initializing, post_initializing, active_key, sign_in_override, syncing_done }
	public enum PersistentProperty {
		p_aaps
		}
	
	/**
	 * Shared cache returned by getProperties; null forces the next call to build a fresh instance.
	 */
	private static PropsLoader instance = null;

	/**
	 * The file check runs before the cache check, so deleting the file on disk makes the next call
	 * drop the cached values and build a new instance that writes default settings back out.
	 */
	public static PropsLoader getProperties(Context context) 
	{
		File f = new File(UBActivity.getAppDir(context) + PROPS_FILE_NAME);
		if (!f.exists())
		{
			Log.i("sync", "new props");
			instance = null;
		}		
		if (instance == null)
			instance = new PropsLoader(context);
		return instance;
	}
	/**
	 * With an existing file, its entries are loaded as they are; otherwise the counters start at
	 * zero, the install time is stamped with the current milliseconds and the file is created. A
	 * failure to read or write leaves the instance with whatever was set before the failure.
	 */
	private PropsLoader(Context context) 
	{
		try 
		{
			String propsFileName = UBActivity.getAppDir(context) + PROPS_FILE_NAME;
			if (new File(propsFileName).exists())
			{
				DataInputStream dis = new DataInputStream(new FileInputStream(propsFileName));
				this.load(dis);
				dis.close();
			}
			else // if not yet initialized
			{
				setProperty(Property.du, "0");				
				setProperty(Property.dustats, "0");
				setProperty(Property.doc_view_count, "0");
				setProperty(Property.installation_date_ms, System.currentTimeMillis() + "");
				setProperty(Property.naid_equals_true, "true");

				save(context);
			}
		} 
		catch (Exception e) 
		{
		}
	}
	public boolean fileInitiated(Context context)
	{
		String propsFileName = UBActivity.getAppDir(context) + PROPS_FILE_NAME;
		File f = new File(propsFileName);
		return f.exists();
	}

	private String correctBaseUrl(Context context, String baseUrl)
	{
		if (!baseUrl.endsWith("/"))
			return baseUrl + "/";
		else
			return baseUrl;
	}
	public static String getDefaultBaseUrl()
	{
		return "https://www.medapp.example/";
	}
	public String getBaseUrl(Context context)
	{
		// Reads the raw key "base_url", which is not one of the Property constants, so it is set
		// only through the inherited string-keyed setProperty.
		return correctBaseUrl(context, getProperty("base_url", getDefaultBaseUrl()));
	}

	/**
	 * Returns "https://www.medapp.example/"
	 * regardless of protocol setting
     */
	public String getAlwaysLiveBaseUrl(Context context)
	{
		String defaultHost = "www.medapp.example/";
		String baseUrl = "https://" + defaultHost;
		return correctBaseUrl(context, getProperty("base_url", baseUrl));
	}

	public void setPreliminaryCustomerKey(Context context, String ck)
	{
		setProperty(Property.prelim_ck, ck);
		save(context);
	}
	public String getPreliminaryCustomerKey()
	{
		return getProperty(Property.prelim_ck, null);
	}
	/**
	 * Any change of key, including the first one set, deletes both the data directory and the app
	 * directory and shows a toast if either deletion reports an error. The new key is then stored
	 * and saved from the in-memory values. The cache is cleared so the next getProperties reloads
	 * from disk.
	 */
	public void setCustomerKey(Context context, String customer_key)
	{		
		Log.i("jjj", "setCustomerKey");	
		
		// Obtained before the directories are deleted; its return value is not used here.
		ResourceDB.getResourceDB(context);		
		String curKey = getCustomerKey();	
		if (curKey == null || !curKey.equals(customer_key))
		{
			String dataDir = UBActivity.getDataDir(context);
			String result1 = UBActivity.deleteDir(new File(dataDir));			
			String appDir = UBActivity.getAppDir(context);
			String result2 = UBActivity.deleteDir(new File(appDir));
			// deleteDir reports failure as a non-empty message, and an empty string means success.
			// The toast names the data directory when that deletion failed, and otherwise reports
			// the app-data failure.
			if (result1.length() > 0 || result2.length() > 0)
			{
				Log.e("jjj", "could not remove encrypted resources due to change in customer key");	
				Toast.makeText(context, result1.length() > 0 ? "Could not remove the data directory. Please remove it manually. Path: " + dataDir :
					"Could not remove the app data. Please reinstall the app and try again.", Toast.LENGTH_LONG).show();
			}
			else
			{
				Log.i("jjj", "successfully removed previously downloaded data while storing customer key");				
			}
		}	
		
		setProperty(Property.customer_key, customer_key);
		save(context);		
		resetInstance();
	}	
	public boolean containsCustomerKey()
	{
		// getCustomerKey returns "" when nothing is stored, so this never sees null.
		return !getCustomerKey().isEmpty();
	}
	public String getCustomerKey()
	{
		return getProperty(Property.customer_key, "");
	}	
	/**
	 * Updates memory only; the value reaches disk on the next save from any setter.
	 */
	public void setCreatorId(String creatorId)
	{
		setProperty(Property.creator_id, creatorId);
	}
	/**
	 * Falls back to the creator_id string resource when no value is stored or the stored value is
	 * empty.
	 */
	public static String getCreatorId(Context context)
	{
		PropsLoader props = getProperties(context);
		String creatorId  = props.getCreatorId();
		if (creatorId.length() == 0)
		{
			creatorId = context.getString(R.string.creator_id);
		}
		return creatorId;
	}
	private String getCreatorId()
	{
		return getProperty(Property.creator_id, "");
	}
	/**
	 * A missing or unrecognized stored value, for example "2", resets the status to
	 * pre_initializing in memory without saving. The next save writes "0".
	 */
	public PreviewStatus getPreviewStatus()
	{
		if (containsKey(PropsLoader.Property.preview_status))
		{
			String val = getProperty(PropsLoader.Property.preview_status, " ");
			if (val.equals("0"))
				return PreviewStatus.pre_initializing;
			else if (val.equals("1"))
				return PreviewStatus.post_initializing;
			else if (val.equals("3"))
				return PreviewStatus.active_key;
			else if (val.equals("4"))
				return PreviewStatus.sign_in_override;
			else if (val.equals("5"))
				return PreviewStatus.syncing_done;
		}
		setPreviewStatus(PreviewStatus.pre_initializing);
		return PreviewStatus.pre_initializing;
	}

	/**
	 * Reports the SignInFlag constant's name, so a missing or invalid stored flag yields "none".
	 */
	public String loginTypeForAnalytics() {
		return getSignInFlag().toString();
	}

	public void setPreviewStatus(PreviewStatus previewStatus)
	{
		switch (previewStatus) 
		{
			case post_initializing: setProperty(Property.preview_status, "1");  break;
				case active_key: setProperty(Property.preview_status, "3"); break;
				case pre_initializing: setProperty(Property.preview_status, "0");  break;
				case sign_in_override: setProperty(Property.preview_status, "4"); break;
				case syncing_done: setProperty(Property.preview_status, "5"); break;
		}
	}
	/**
	 * Only the exact string "true" counts as true; a missing value or any other text reads as
	 * false.
	 */
	public boolean getDoSync()
	{
		return getProperty(PropsLoader.Property.do_a_sync, "false").equals("true") ? true : false;
	}
	public void setDoSync(boolean doSync, Context context)
	{
		setProperty(PropsLoader.Property.do_a_sync, doSync ? "true" : "false");
		save(context);
	}
	public boolean getOpenForuFeed()
	{
		return getProperty(PropsLoader.Property.open_foru_feed, "false").equals("true") ? true : false;
	}
	public void setOpenForuFeed(boolean open, Context context)
	{
		setProperty(PropsLoader.Property.open_foru_feed, open ? "true" : "false");
		save(context);
	}
	public boolean getNotifLaunched()
	{
		return getProperty(PropsLoader.Property.notif_launched, "false").equals("true") ? true : false;
	}
	public void setNotifLaunched(boolean doSync, Context context)
	{
		setProperty(PropsLoader.Property.notif_launched, doSync ? "true" : "false");
		save(context);
	}
	public String getNewSyncKeysum()
	{
		return getProperty(Property.new_sync_keysum, "");
	}	
	public void setNewSyncKeysum(String keysum, Context context)
	{
		setProperty(Property.new_sync_keysum, keysum);
		save(context);
	}		
	public String getSyncKeysum()
	{
		return getProperty(Property.sync_keysum, "");
	}
	public void setSyncKeysum(String keysum, Context context)
	{
		setProperty(Property.sync_keysum, keysum);
		save(context);
	}
	public void setSuperUser(String su, Context context)
	{
		setProperty(Property.super_user, su);
		save(context);
	}
	public String getSuperUser()
	{
		return getProperty(PropsLoader.Property.super_user, "false");
	}	
	public String getGraspVersion()
	{
		return getProperty(Property.grasp_version, "");
	}
	public void setGraspVersion(String version, Context context)
	{
		setProperty(PropsLoader.Property.grasp_version, version);
		save(context);
	}
	public String getGraspScreenName()
	{
		return getProperty(Property.grasp_screenname, "");
	}
	public void setGraspScreenName(String screenname, Context context)
	{
		setProperty(PropsLoader.Property.grasp_screenname, screenname);
		save(context);
	}
	public void setFavoritesStickyFilter(FavoritesFilterRecyclerAdapter.FilterType filter, Context context)
	{
		setProperty(PropsLoader.Property.favorites_sticky_filter, filter.name());
		save(context);
	}
	/**
	 * The filter is stored by enum name. A name that no longer matches a FilterType constant is
	 * logged and read as ALL_DATE.
	 */
	public FavoritesFilterRecyclerAdapter.FilterType getFavoritesStickyFilter()
	{
		String filter = getProperty(PropsLoader.Property.favorites_sticky_filter, FavoritesFilterRecyclerAdapter.FilterType.ALL_DATE.name());
		FavoritesFilterRecyclerAdapter.FilterType toReturn = FavoritesFilterRecyclerAdapter.FilterType.ALL_DATE;
		try
		{
			toReturn = FavoritesFilterRecyclerAdapter.FilterType.valueOf(filter);
		}
		catch (IllegalArgumentException e) { Log.e("props", "Invalid Filter Type", e);}


		return toReturn;
	}
	/**
	 * The stored value is an ordinal into SignInFlag.values(). A missing value reads as "0", the
	 * first constant. A negative number, one past the last index or non-numeric text falls back to
	 * none; for example "-1" gives none.
	 */
	public OnBoardingWebView.SignInFlag getSignInFlag()
	{
		OnBoardingWebView.SignInFlag	signInFlag = OnBoardingWebView.SignInFlag.none;
		try
		{
			String stringFlag = getProperty(PropsLoader.Property.sign_in_flag, "0");
			int num = Integer.parseInt(stringFlag);
			if (num >= 0 && num < OnBoardingWebView.SignInFlag.values().length)
				signInFlag = OnBoardingWebView.SignInFlag.values()[num];
		}
		catch (NumberFormatException e)
		{

		}
		return signInFlag;
	}

	/**
	 * These overloads map each Property constant to its name() so the inherited string-keyed
	 * Properties methods hold the same entries.
	 */
	public Object setProperty(Property key, String value)
	{
		return setProperty(key.name(), value);
	}
	public String getProperty(Property key, String defaultValue)
	{
		return getProperty(key.name(), defaultValue);
	}
	public boolean containsKey(Property key)
	{
		return containsKey(key.name());
	}
	public void remove(Property key)
	{
		remove(key.name());
	}	

	/**
	 * Rewrites the whole file with every entry currently in memory. Failures are only logged, so
	 * the in-memory values and the file can diverge silently.
	 */
	public void save(Context context)
	{
		try
		{
			String propsFileName = UBActivity.getAppDir(context) + PROPS_FILE_NAME;
			File file = new File(propsFileName);
			if (!file.exists())
				file.createNewFile();

			if (file.exists())
			{
				FileOutputStream fos = new FileOutputStream(propsFileName);
				store(fos, "");
				fos.flush();
				fos.close();
			}
		}
		catch (Exception e)
		{
			Log.e("ub", e.toString());
			Log.e("ub", "could not save Properties file [" + PROPS_FILE_NAME + "]");
		}
	}
	/**
	 * Clears the cache even if deletion failed, so the next getProperties checks the disk again
	 * and seeds defaults if the file is gone.
	 */
	public void deletePropertiesFile(Context context)
	{
		try
		{
			String propsFileName = UBActivity.getAppDir(context) + PROPS_FILE_NAME;
			File file = new File(propsFileName);
			if (file.exists())
				file.delete();
		}
		catch (Exception e)
		{
			Log.e("ub", "could not delete Properties file: " + e.toString());
		}

		resetInstance();
	}
	public static void resetInstance()
	{
		instance = null;
	}

}
