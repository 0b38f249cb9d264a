/*
 * Hosts the onboarding web page and bridges it to the app. Page JavaScript calls the methods
 * exposed as "appInterface", and most of them become Messages posted to overrideUrlHandler: the
 * page's payload goes in obj, handlerFlag in arg1 and a SignInFlag ordinal in arg2, while restore
 * requests go to restoreHandler instead. Loading is deferred, because init asks Billing for in-app
 * actions and loads the URL only when they arrive, so onPageFinished can offer the first action to
 * the page. The WebViewClient also rewrites localhost links, launches mail and phone links, and
 * intercepts catalog links.
 */
package com.quanetix.android.sync;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.FunctionCallInterceptor;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.view.InAppWebView;
import com.quanetix.android.view.RecordView;

import org.json.JSONObject;

import java.lang.annotation.Annotation;
import java.util.ArrayList;

public class OnBoardingWebView extends AuthWebView implements JavascriptInterface
{
	/**
	 * Receivers read arg2 as an ordinal of this enum, so reordering or inserting constants changes
	 * the numbers sent; complete, for example, goes out as 6.
	 */
	public static enum SignInFlag
	{
		none,
		previewing,
		sign_in,
		google_purchased,
		load_play_store_with_key,
		open_catalog,
		complete
	}

 	private UBActivity activity;
	private boolean hasPurchases;
	private Handler restoreHandler;
	private Handler overrideUrlHandler;
	/**
	 * Echoed unchanged in arg1 of every message sent to overrideUrlHandler.
	 */
	private int handlerFlag;


	public OnBoardingWebView(UBActivity activity, String url, boolean hasPurchases, Handler overrideUrlHandler, Handler restoreHandler, int handlerFlag)
	{
		super(activity, url);

		this.activity = activity;
		this.hasPurchases = hasPurchases;
		this.overrideUrlHandler = overrideUrlHandler;
		this.restoreHandler = restoreHandler;
		this.handlerFlag = handlerFlag;

		// The bridge is registered before init loads any URL, so the page's script can reach
		// appInterface from its first load.
		wv.addJavascriptInterface(this, "appInterface");

		Log.i("Ub_SignInWV", "OnBoardingWebView calling init, url: "+url);
		init(activity, url);
	}


	/**
	 * accountCreated, accountSignin and accountSigninAndGo all report the same sign_in flag and
	 * differ only in their log line.
	 */
	@JavascriptInterface
	public void accountCreated(String email)
	{
		Logr.i("ub-bil", "JS interface callback accountCreate, message: "+email);
		callOverrideHandler(email, SignInFlag.sign_in);
	}

	@JavascriptInterface
	public void accountSignin(String email)
	{
		Logr.i("ub-bil", "JS interface callback accountSignin, message: "+email);
		callOverrideHandler(email, SignInFlag.sign_in);
	}

	@JavascriptInterface
	public void accountSigninAndGo(String email)
	{
		Logr.i("ub-bil", "JS interface callback accountSigninAndGo, message: "+email);
		callOverrideHandler(email, SignInFlag.sign_in);
	}

	/**
	 * When the user already has purchases, previewing is not reported; a dialog offers restore
	 * instead, with its option wired to restoreHandler. Without purchases the payload goes out
	 * with the previewing flag.
	 */
	@JavascriptInterface
	public void accountPrev(final String message)
	{
		Logr.i("ub-bil", "JS interface callback accountPrev, message: "+message);
		if (hasPurchases)
		{
			if (activity != null)
			{
				UBActivity.showMessageDialogCancelAndOption(activity, activity.getString(R.string.preview_but_purchased_option),
						activity.getString(R.string.restore), null, restoreHandler, null);
			}
		}
		else
		{
			callOverrideHandler(message, SignInFlag.previewing);
		}
	}

	/**
	 * Sends an empty message (what 0) to restoreHandler, and nothing when that handler is null.
	 */
	@JavascriptInterface
	public void accountRestore()
	{
		Logr.i("ub-bil", "JS interface callback accountRestore");
		if (restoreHandler != null)
			restoreHandler.sendEmptyMessage(0);
	}

	/**
	 * Unlike callOverrideHandler, no braced content is extracted here: obj is an empty string and
	 * the page's argument is ignored.
	 */
	@JavascriptInterface
	public void accountComplete(String message)
	{
		Logr.i("ub-bil", "JS interface callback accountComplete");
		if (overrideUrlHandler != null)
		{
			Message msg = new Message();
			msg.obj = "";
			msg.arg1 = handlerFlag;
			msg.arg2 = SignInFlag.complete.ordinal();
			overrideUrlHandler.sendMessage(msg);
		}
	}

	@JavascriptInterface
	public void loadInAppStoreWithKey(String keyJson)
	{
		Logr.i("ub-bil", "JS interface callback loadInAppStoreWithKey, json: "+keyJson);
		callOverrideHandler(keyJson, SignInFlag.load_play_store_with_key);
	}

	/**
	 * Passes the raw JSON string to the analytics logger, tagged as the onboarding view; nothing
	 * is logged when activity is null.
	 */
	@JavascriptInterface
	public void logStatsEvent(String eventJSONStr)
	{
		Logr.i("ub-bil", "JS interface callback logStatsEvent, eventJSONStr: "+eventJSONStr);
		if (activity != null)
			InAppWebView.logStatsFBEvent(activity, UBAndroid.AnalyticsView.onboarding, "OnBoardingWebView", eventJSONStr);
	}


	/**
	 * Shared path for the bridge callbacks: only the braced content of the page's string is
	 * forwarded, and if the extractor yields null no message is sent. Bridge methods run on a
	 * WebView background thread, so posting a Message hands the work to the handler's own thread.
	 */
	private void callOverrideHandler(String message, SignInFlag signInFlag)
	{
		if (overrideUrlHandler != null)
		{
			String useMessage = FunctionCallInterceptor.extractBracedContent(message);
			if (useMessage != null)
			{
				Message msg = new Message();
				msg.obj = useMessage;
				msg.arg1 = handlerFlag;
				msg.arg2 = signInFlag.ordinal();
				overrideUrlHandler.sendMessage(msg);
			}
		}
	}

	private void init(final UBActivity activity, final String url)
	{
		// Runs when Billing.init signals through it: it shows the progress layout, requests the
		// in-app actions, and the inner callback finishes the page setup.
		Handler getInAppActionsHandler = new Handler(new Handler.Callback()
		{
			public boolean handleMessage(Message msg)
			{
				Billing billing = Billing.getInstance();
				if (billing != null)
				{
					pbrl.setVisibility(View.VISIBLE);
					billing.getInAppActions(activity, new Handler(new Handler.Callback()
					{
						public boolean handleMessage(Message msg)
						{
							pbrl.setVisibility(View.GONE);
							int resultCode = msg.arg1;
							Bundle bundle = msg.getData();

							// The flag and result code are recorded whatever the outcome, but the
							// list is replaced only when the bundle holds one, so a lookup without
							// a list keeps the earlier one.
							gotInAppActions = true;

							inAppActionsResultCode = resultCode;
							ArrayList actions = bundle.getParcelableArrayList("ACTION_LIST");
							if (actions != null)
							{
								inAppActions = actions;
							}

							Logr.i("ub-bil", "OnBoardingWebView init got in app actions");
							// The page is loaded only here, once the actions are known; if
							// Billing.getInstance() returns null, this path never loads the URL.
							HttpConn.loadUrlWithHeaders(activity, wv, url);
							wv.requestFocus(View.FOCUS_DOWN);
							return false;
						}
					}));
				}
				return false;
			}
		});

		// Starts billing with the handler above, on which the page load depends.
		Billing.init(activity, false, getInAppActionsHandler);

		class InAppWVC extends WebViewClient
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				Log.i("Ub_SignInWV", "InAppWVC onPageStarted");
			}

			@Override
			public void onPageFinished(WebView wv, String url)
			{
				Log.i("Ub_SignInWV", "OnBoardingWebView onPageFinished, url: " + url);
				Log.i("Ub_SignInWV", "InAppWVC onPageFinished");
				// Passes the first action's title to the page's activateIASButton function;
				// JSONObject.quote wraps and escapes it as a string literal, so quotes in a title
				// cannot break the script.
				if (inAppActions.size() > 0)
				{
					String sku = inAppActions.get(0).getTitle();
					wv.loadUrl("javascript: activateIASButton(" + JSONObject.quote(sku) + ")");
				}
				// The back button is shown once the page has history and is not hidden again here.
				if (wv.canGoBack())
				{
					ImageView backBut = rl.findViewById(R.id.back_button_iv);
					backBut.setVisibility(View.VISIBLE);
				}
				CookieManager cookieManager = CookieManager.getInstance();
				String cookie = cookieManager.getCookie(url);
				Log.i("ub-httpconn", "onboarding wv cookie: " + cookie);
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView wv, WebResourceRequest request)
			{
				String url = request.getUrl().toString();
				Log.i("Ub_SignInWV", "OnBoardingWebView shouldOverrideUrlLoading, url: " + url);

				if (url.startsWith("http://localhost"))
				{
					// localhost inside the emulator is the emulator itself; 10.0.2.2 reaches the development host
					Log.i("Ub_SignInWV", "OnBoardingWebView shouldOverrideUrlLoading: url is localhost, returning false");
					String newUrl = "http://10.0.2.2" + url.substring("http://localhost".length());
					wv.loadUrl(newUrl);
					return false;
				}
				else
				{
					// Intent URLs are handed to RecordViewClient and consumed.
					if (RecordViewClient.checkIntentUrl(wv, url))
						return true;

					Bundle bundle = new Bundle();
					int hitTest = RecordViewClient.hitTest(activity, wv, url, bundle, false, false);
					// Only hit-test result 1 is examined, checking a mailto target, then a phone
					// number, then a catalog path; the first match consumes the URL.
					switch (hitTest)
					{
						case 1:
						{
							String mailTo = bundle.getString(RecordView.BundleKey.MAILTO.name());
							if (mailTo != null)
							{
								UBActivity.emailLaunch(mailTo, activity);
								return true;
							}
							String phoneNumber = bundle.getString(RecordView.BundleKey.PHONE.name());
							if (phoneNumber != null)
							{
								UBActivity.phoneLaunch(phoneNumber, activity);
								return true;
							}
							if (url.contains("/inappcatalog"))
							{
								// Posted with no obj, so a receiver handling open_catalog gets no
								// payload.
								Message msg = new Message();
								msg.arg1 = handlerFlag;
								msg.arg2 = SignInFlag.open_catalog.ordinal();
								overrideUrlHandler.sendMessage(msg);
								return true;
							}
						}
					}
					// Any other URL falls through to WebViewClient's default, which lets the
					// WebView load it itself.
					return super.shouldOverrideUrlLoading(wv, request);
				}
			}
		}

		wv.setWebViewClient(new InAppWVC());

		wv.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent theEvent)
			{
				int act = theEvent.getAction();
				if ((act == MotionEvent.ACTION_DOWN) || (act == MotionEvent.ACTION_UP))
				{
					if (!view.hasFocus())
					{
						// take focus on touch if the view doesn't have it yet
						view.requestFocus();
					}
				}
				// Returning false leaves the event unconsumed, so the WebView still scrolls and
				// handles clicks normally.
				return false;
			}
		});
	}

	/**
	 * Required because the class implements JavascriptInterface as an interface; the bridge relies
	 * on the per-method annotations, not on this value.
	 */
	@Override
	public Class<? extends Annotation> annotationType()
	{
		return null;
	}
}
