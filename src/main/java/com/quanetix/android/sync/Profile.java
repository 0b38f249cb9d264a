/*
 * Fetches a customer's profile JSON from the server, classifies the reply into a Result, and can
 * save it and apply its subscriptions. A Profile captures the key, creator, partner and tablet
 * mode when constructed. getProfileDataFromWeb then builds the request URL, reads the reply and
 * sets result, profileString and redirectURL, so the getters are only meaningful after that call.
 * Static helpers decide whether a sync is overdue, compare a stored profile with a fresh one, and
 * turn the "subscriptions.current" object into category records and badge statuses.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile
{
	/**
	 * NULL remains until getProfileDataFromWeb has run.
	 */
	public enum Result
	{
		NULL,
		OK,
		ZERO_LENGTH_RESPONSE,
		BAD_KEY,
		REDIRECT,
		BAD_PROFILE_DATA,
		NO_PROFILE_DATA
	};

	private String custKey = null;
	private String creatorId = null;
	private String partnerId = null;
	private boolean isTabletMode = false;
	private String profileString = null;
	private Result result = Result.NULL;
	private String response;
	private String redirectURL = null;

	public static final String PROFILE_FILE_NAME = "profilefile";

	public Profile(Context context, String custKey)
	{
		this.custKey = custKey;
		creatorId = PropsLoader.getCreatorId(context);
		partnerId = UBActivity.getPartnerId(context);
		isTabletMode = UBActivity.getTabMode();
	}

	public void getProfileDataFromWeb(Context context, String httpStr)
	{
		setProfileStringJSON(context, httpStr);
	}

	/**
	 * Classification order: an empty reply gives ZERO_LENGTH_RESPONSE, and a missing status
	 * defaults to "error" and gives BAD_KEY. Otherwise a redirectUrl gives REDIRECT and its
	 * absence gives OK; in both of these cases the raw reply becomes profileString.
	 */
	private void setProfileStringJSON(Context context, String httpStr)
	{
		response = getProfileJSONFromWeb(context, httpStr);
		if (response.length() == 0)
		{
			result = Result.ZERO_LENGTH_RESPONSE;
			return;
		}

		String statusStr = null;
		try
		{
			JSONObject json = new JSONObject(response);
			statusStr = json.optString("status", "error");
			redirectURL = json.optString("redirectUrl", null);
		}
		catch (JSONException e)
		{
			result = Result.BAD_PROFILE_DATA;
		}

		if (statusStr == null || statusStr.equalsIgnoreCase("error") )
		{
			result = Result.BAD_KEY;
			return;
		}

		try
		{
			if (redirectURL != null)
				result = Result.REDIRECT;
			else
				result = Result.OK;
			profileString = response;
		}
		catch (NumberFormatException e)
		{
			result = Result.BAD_PROFILE_DATA;
		}
		finally
		{
			// A relative redirect is made absolute: "/conflict?a=1" becomes the base URL followed
			// by "cogniq/conflict?a=1".
			if ((redirectURL != null) && (!redirectURL.startsWith("http")))
				redirectURL = PropsLoader.getProperties(context).getBaseUrl(context) + "cogniq" + redirectURL;
			Log.i("sync", "redirecURL: "+redirectURL);
		}
	}

	private String getProfileJSONFromWeb(Context context, String httpStr)
	{
		int naid = 0;
		String hid = UBActivity.getDeviceID(context);
		try
		{
			hid = URLEncoder.encode(hid, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {/* nothing to do */}

		String pl = UBActivity.getPlatform(context);
		PropsLoader props = PropsLoader.getProperties(context);
		// The naid flag is sent only while the property is absent; it is written and saved here,
		// so later requests find it and omit the parameter.
		if (!props.containsKey(PropsLoader.Property.naid_equals_true))
		{
			props.setProperty(PropsLoader.Property.naid_equals_true, "true");
			props.save(context);
			naid = 1;
		}

		String url = httpStr + "cogniq/update/profilej" + "?id=" + custKey
				+ "&p=" + partnerId + "&pr=" + creatorId + "&hid=" + hid + "&hu=" + UBActivity.getUserName()
				+ "&ver=7.1" + "&pl=" + pl + "&pv=" + UBActivity.getBuildString(context) + "&dt=" + UBActivity.getDeviceType(context)
				+ (naid != 0 ? "&naid=true" : "");

		// Pipes and spaces from the concatenated values are percent-encoded; apart from hid, other
		// characters in the parameters go out unchanged.
		url = url.toString().replace("|", "%7C").replace(" ", "%20");
		// the query carries the customer key, so it is left out of the log
		int queryStart = url.indexOf('?');
		Log.i("sync", "profile url: " + (queryStart >= 0 ? url.substring(0, queryStart) : url));

		return HttpConn.readUrlToString(url, true, true, custKey, hid, pl, creatorId, partnerId);
	}

	public String getCustomerKey()
	{
		return custKey;
	}

	public String getCreatorId()
	{
		return creatorId;
	}

	public String getPartnerId()
	{
		return partnerId;
	}

	public boolean getTabletMode()
	{
		return isTabletMode;
	}

	public Result getResult()
	{
		return result;
	}

	public String getResponse()
	{
		return response;
	}

	/**
	 * NULL, OK and REDIRECT fall to the default branch, which appends at most the first 100
	 * characters of the reply: a 250-character reply contributes its first 100, and a null reply
	 * the word null.
	 */
	public static String getResultErrorMessage(Context context, Result result, String response)
	{
		switch (result)
		{
			case ZERO_LENGTH_RESPONSE:
				return context.getString(R.string.error_zero_length_msg);

			case BAD_KEY:
				return context.getString(R.string.error_bad_key_msg);

			case BAD_PROFILE_DATA:
				return context.getString(R.string.error_bad_profile_msg);

			case NO_PROFILE_DATA:
				return context.getString(R.string.error_no_profile_msg);

			default:
			{
				StringBuilder msg = new StringBuilder();
				msg.append(context.getString(R.string.error_profile_unknown_msg)).append(" ");
				msg.append((response != null ? response.substring(0, Math.min(response.length(), 100)) : "null"));
				return msg.toString();
			}
		}
	}
	public String getProfileString()
	{
		return profileString;
	}

	public String getRedirectURL()
	{
		return redirectURL;
	}

	/**
	 * Detected only from a "/conflict?" path in the redirect, so it can be true only when a
	 * redirect was received.
	 */
	public boolean isAccountInUseRedirect()
	{
		return ((redirectURL != null) && redirectURL.contains("/conflict?"));
	}

	/**
	 * Always returns an empty array.
	 */
	public String[] getJournalNames()
	{
		String[] jnames = new String[0];
		return jnames;
	}

	/**
	 * The earlier file is deleted first, so when profileString is null the caught
	 * NullPointerException leaves none of the previous contents behind. Bytes are written in the
	 * platform default charset.
	 */
	public void saveProfileString(Context context)
	{
		File profilefile = new File(UBActivity.getAppDir(context) + PROFILE_FILE_NAME);
		if (profilefile.exists())
			profilefile.delete();
		try
		{
			FileOutputStream profFS = new FileOutputStream(profilefile);
			profFS.write(getProfileString().getBytes());
			profFS.flush();
			profFS.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{/* don't save it if we don't have it */}
	}

	/**
	 * Overdue means more than ten days (24*60*60*1000*10 = 864,000,000 ms, within int range) since
	 * the stored lastsync time. With no stored value it returns false; an unparseable value counts
	 * as time 0 and so returns true.
	 */
	public static boolean longTimeSinceLastSync(Context con)
	{
		PropsLoader props = PropsLoader.getProperties(con);
		String lastSyncStr = props.getProperty(PropsLoader.Property.lastsync, "");
		if (lastSyncStr.length() > 0)
		{
			long lastSyncLong = 0;
			try
			{
				lastSyncLong = Long.parseLong(lastSyncStr);
			}
			catch (NumberFormatException e)
			{
				// do nothing
			}
			if (((System.currentTimeMillis() - lastSyncLong) > (24 * 60 * 60 * 1000 * 10)))
				return true;
		}
		return false;
	}

	/**
	 * Returns the saved profile only when it is longer than 10 characters; shorter content, a
	 * missing file or a read error give null.
	 */
	private static String getStoredProfileString(UBActivity con)
	{
		File profilefile = new File(UBActivity.getAppDir(con) + PROFILE_FILE_NAME);
		if (profilefile.exists())
		{
			byte[] buffer;

			try
			{
				FileInputStream input = new FileInputStream(profilefile);
				buffer = new byte[(int) profilefile.length()];
				input.read(buffer);
				String profileStr = new String(buffer);
				if (profileStr.length() > 10)
					return profileStr;
			}
			catch (IOException e)
			{ /* do nothing */ }
		}
		return null;
	}

	/**
	 * Fetches a fresh profile with the same key and compares the strings; a failed fetch leaves
	 * the new profileString null, which counts as different. The profileString argument must not
	 * be null.
	 */
	private static boolean isProfileStringDifferent(String profileString, UBActivity con, String httpStr, String custKey)
	{
		Profile newProf = new Profile(con, custKey);
		newProf.getProfileDataFromWeb(con, httpStr);
		return (!profileString.equals(newProf.getProfileString()));
	}

	public static void setCatsAndJournals(Context context, String profile, CatsSyncDB catsDB)
	{
		// An invalid profile string skips the category work, but catsDB.updateCheck still runs
		// below.
		if (isValidJSONObject(profile))
		{
			try
			{
				JSONObject profileObject = new JSONObject(profile);
				JSONObject subscriptions = profileObject.getJSONObject("subscriptions");
				JSONObject current = subscriptions.getJSONObject("current");
				Iterator<String> catStrings = current.keys();

				// sort category strings
				ArrayList<String> catStringsList = new ArrayList<>();
				while (catStrings.hasNext())
					catStringsList.add(catStrings.next());
				// Keys are compared as integers, so "2" sorts before "10", unlike string order;
				// when a key doesn't parse, the values not yet parsed are compared as 0.
				Collections.sort(catStringsList, new Comparator()
				{
					@Override
					public int compare(Object o1, Object o2)
					{
						int i1 = 0;
						int i2 = 0;
						try
						{
							i1 = Integer.parseInt((String) o1);
							i2 = Integer.parseInt((String) o2);
						}
						catch (NumberFormatException e)
						{
							/* do nothing - it just won't sort correctly - no danger */
						}
						return (i1 - i2);
					}
				});

				// Statuses are collected and saved together after the loop, so a JSONException on
				// a later category leaves earlier categories in catsDB but saves no badges.
				HashMap<Integer, BadgePropsLoader.Status> badgeStatuses = new HashMap<>();
				// enumerate in sorted order
				for (String catString: catStringsList)
				{
					JSONObject catWrapper = current.getJSONObject(catString);
					String source = catWrapper.getString("source");
					int catcode = catWrapper.getInt("catcode");
					int version = catWrapper.getInt("version");
					int strapCode = catWrapper.getInt("meta_id");
					catsDB.addCategoryFromProfile(source, version, catcode, strapCode);
					boolean newVersionExists = catWrapper.getBoolean("newVersionExists");
					boolean showNewVersionExists = catWrapper.getBoolean("showNewVersionExists");
					// OUTDATED needs both flags; a new version that is not to be shown still gets
					// NONE.
					if (newVersionExists && showNewVersionExists)
					{
						Log.i("UB_Sync", "profile setting badge to OUTDATED");
						badgeStatuses.put(catcode, BadgePropsLoader.Status.OUTDATED);
					}
					else
					{
						Log.i("UB_Sync", "profile setting badge to NONE");
						badgeStatuses.put(catcode, BadgePropsLoader.Status.NONE);
					}
				}
				BadgePropsLoader badgePropsLoader = BadgePropsLoader.getProperties(context);
				badgePropsLoader.setBadgeStatuses(context, badgeStatuses);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		catsDB.updateCheck();
	}

	/**
	 * Validity means only that org.json can parse the string; the parsed object is discarded.
	 */
	public static boolean isValidJSONObject(String test)
	{
		try
		{
			new JSONObject(test);
		}
		catch(JSONException ex)
		{
			return false;
		}
		return true;
	}

	public static boolean isValidJSONArray(String test)
	{
		try
		{
			new JSONArray(test);
		}
		catch(JSONException ex)
		{
			return false;
		}
		return true;
	}
}
