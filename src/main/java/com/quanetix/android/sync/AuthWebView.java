/*
 * Builds a web page view from an inflated layout: the constructor configures the WebView, hides
 * the back button and makes the banner offer to email a billing log. getView hands the layout to
 * the caller, and goBackInWebView steps back through page history, hiding the back button once no
 * history remains. If the layout cannot be inflated, the constructor returns early and the view
 * fields stay null.
 */
package com.quanetix.android.sync;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.utility.Logr;

import java.util.ArrayList;

public class AuthWebView
{
	final static public String TAG = "Ub_SignInWV";
	protected WebView wv;
	protected String prevUrl = null;
	protected RelativeLayout rl;
	protected String url;
	protected RelativeLayout pbrl;
	protected boolean gotInAppActions = false;
	protected int inAppActionsResultCode;
	protected ArrayList<InAppAction> inAppActions = new ArrayList<InAppAction>();
	
	public AuthWebView(final Activity activity, String url)
	{
		this.url = url;

        try
        {
        	rl = (RelativeLayout)activity.getLayoutInflater().inflate( R.layout.web_with_nav_rl, null );
        }
        catch(InflateException ex)
        {
        	// A second inflate is tried once; if it also throws, the constructor stops here and
        	// getView returns null.
        	try
            {
            	rl = (RelativeLayout)activity.getLayoutInflater().inflate( R.layout.web_with_nav_rl, null );
            }
            catch(InflateException ex2)
            {
            	return;
            }
        }
		
		pbrl = (RelativeLayout)rl.findViewById(R.id.progress_wheel_rl);
		
    	wv = (WebView)rl.findViewById(R.id.wv);
    	
    	// JavaScript, DOM storage and file access are on, media may play without a tap, form data
    	// is not saved, and text zoom is pinned at 100 so system font scaling does not resize the
    	// page.
    	wv.getSettings().setJavaScriptEnabled(true);
    	wv.getSettings().setDomStorageEnabled(true);
    	wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
    	wv.getSettings().setSaveFormData(false);
    	wv.getSettings().setAllowFileAccess(true);
    	wv.getSettings().setTextZoom(100);
    	
    	ImageView ivBack = (ImageView)rl.findViewById(R.id.back_button_iv);
 	   	
 	   ivBack.setVisibility(View.GONE);
 	   ivBack.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	    	   goBackInWebView();
	        }
	   });
	   
	   ImageView bannerIV = (ImageView)rl.findViewById(R.id.banner_iv);
	   
	   bannerIV.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) 
	        {
	        	if (activity != null)
	        	{
	        		try
	        		{
	        			// The email handler is built only when the log file could be read; with no
	        			// log, the dialog's option gets a null handler. Returning false from the
	        			// callback lets the Handler run its own handleMessage as well.
	        			final String billingLogStr = Logr.getStringFromFile("ub-bil");
		        		Handler msgHandler = null;
		        		if (billingLogStr != null)
		        		{
		        			msgHandler = new Handler(new Handler.Callback() {
							
		        				@Override
		        				public boolean handleMessage(Message msg) 
		        				{
		        					String extAppName = activity.getPackageName();
		        					UBActivity.sendEmail(activity, "", (extAppName + " ub-bil log"), billingLogStr, null);
		        					return false;
		        				}
		        			});
		        		}
		        		UBActivity.showMessageDialogCancelAndOption(activity, "App version: " + UBActivity.getDisplayBuildString(activity) + ". Email log for ub-bil?", "Email log", null, msgHandler, null);
	        		}
	        		catch(Exception ex)
	        		{
	        			// Any failure while reading the log or showing the dialog is only logged.
	        			Log.e("ub-bil", "bannerIV click error: " + ex.toString());
	        		}
	        	}
	        }
	   });
	}
	
	public RelativeLayout getView()
	{
		return rl;
	}
	
	public boolean goBackInWebView()
	{
		if (wv.canGoBack())
		{
		    wv.goBack();
		    
		    // After stepping back, the back button is hidden once no earlier page is left.
		    if (!wv.canGoBack())
		    {
		    	ImageView ivBack = (ImageView)rl.findViewById(R.id.back_button_iv);
		 	   	
		 	   	ivBack.setVisibility(View.GONE);
		    }
		    
		    return true;
		}
		else
		{
			// False means the view had no history and nothing changed.
			return false;
		}
	}

	public int getInAppActionsResultCode() {
		return inAppActionsResultCode;
	}

	public ArrayList<InAppAction> getInAppActions() { return inAppActions; }

   
}
