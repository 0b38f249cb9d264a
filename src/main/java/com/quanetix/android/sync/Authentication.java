/*
 * Runnable that runs the registration step when a first name was given, then loads the profile for
 * customerKey from baseUrl and reports by posting one Message to the given Handler. arg1 is 0 with
 * the Profile in obj when the result is OK or REDIRECT, and 1 with an error string otherwise.
 */
package com.quanetix.android.sync;

import android.os.Handler;
import android.os.Message;

import com.quanetix.android.UBActivity;

public class Authentication implements Runnable 
{
	private String baseUrl = null;
	private String customerKey = null;
	private String email = null;
	private String firstName = null;
	private String lastName = null;
	private String profession = null;
	private static final int MAX_KEY_LENGTH = 13;
	private UBActivity activity = null;
	
	private boolean isIAP = false;
	private Handler postThreadHandler = null;
	
	public Authentication(UBActivity activity, String baseUrl, String firstName, String lastName, String email, String profession, Handler handler)
	{
		this.activity = activity;
		this.baseUrl = baseUrl;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.profession = profession;
		postThreadHandler = handler;		
	}

	@Override
	public void run() 
	{
		String errMsg = null;
		
		if (firstName != null)
		{
			errMsg = setKeyWithRegistration();
		}
		
		// Without a handler the profile is never fetched, so only the registration step runs.
		if (postThreadHandler != null) 
		{
			Message msg = new Message();
			
			if (errMsg != null)
			{
				msg.arg1 = 1;
				msg.obj = new String(errMsg);
			}
			else
			{
				Profile profile = new Profile(activity, customerKey);
				profile.getProfileDataFromWeb(activity, baseUrl);
				
				Profile.Result result = profile.getResult();
				
				if (result == Profile.Result.OK || result == Profile.Result.REDIRECT)
				{
					msg.arg1 = 0;
					msg.obj = profile;				
				}
				else
				{
					msg.arg1 = 1;
					// The message text is built from the result code and the raw response.
					msg.obj = new String(Profile.getResultErrorMessage(activity, result, profile.getResponse()));
				}
			}
			
			postThreadHandler.sendMessage(msg);
		}
	}

	private String setKeyWithRegistration()
	{
		return null;
	}
	
}
