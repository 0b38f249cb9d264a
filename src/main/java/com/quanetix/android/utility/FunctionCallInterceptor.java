/*
 * Receives calls from a page's JavaScript and turns them into Handler messages. It sends empty
 * message 0 on dismissHandler when the page is done or skipped. It sends a message carrying
 * actionUrl on the second handler when the HTML holds no braced content. dataProcessed latches
 * after the first handled form or HTML call so later ones are ignored, unless
 * setIgnorePrevUrlCheck(true) keeps the latch open.
 */
package com.quanetix.android.utility;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class FunctionCallInterceptor {
	private Handler	dismissHandler;
	private int		handlerFlag;
	private Handler	webPageCallbackHandler;
	private boolean	dataProcessed	= false;
	private String	actionUrl		= null;
	private boolean	ignorePrevUrlCheck = false;

	public FunctionCallInterceptor(Handler h, int hf, Handler h2) {
		dismissHandler = h;
		handlerFlag = hf;
		webPageCallbackHandler = h2;
	}

	public void setActionUrl(String s) {
		actionUrl = s;
	}

	@JavascriptInterface
	public void processFormData(String data) {
		Log.i("Ub_SignInWV", "processFormData");

		if (!dataProcessed) {
			if (ignorePrevUrlCheck == false)
				dataProcessed = true;

			dismissHandler.sendEmptyMessage(0);
		}
	}

	@JavascriptInterface
	public void processHTML(String data) {
		Log.i("Ub_SignInWV", "processHTML");

		if (!dataProcessed) {
			if (ignorePrevUrlCheck == false)
				dataProcessed = true;

			String extractData = extractBracedContent(data);
			Message m = new Message();

			if (extractData != null) {
				dismissHandler.sendEmptyMessage(0);
			} else {
				m.obj = actionUrl;
				webPageCallbackHandler.sendMessage(m);
				// Reopens the latch so that a later page load can still be handled.
				dataProcessed = false;
			}
		}
	}

	@JavascriptInterface
	public void accountSetupSkipped() {
		Log.i("Ub_SignInWV", "accountSetupSkipped");
		callHandlerWithNone();
	}

	@JavascriptInterface
	public void accountUpdateSkipped() {
		Log.i("Ub_SignInWV", "accountUpdateSkipped");
		callHandlerWithNone();
	}

	public void callHandlerWithNone() {
		dismissHandler.sendEmptyMessage(0);
	}

	/**
	 * The result spans the first '{' to the last '}' inclusive, so "a{b}c{d}e" gives "{b}c{d}"; it
	 * is null when either brace is missing.
	 */
	public static String extractBracedContent(String s) {
		int start = s.indexOf('{');
		int end = s.lastIndexOf('}');

		if (start != -1 && end != -1) {
			return s.substring(start, end + 1);
		} else {
			return null;
		}
	}

	public void setIgnorePrevUrlCheck(boolean ignorePrevUrlCheck) {
		this.ignorePrevUrlCheck = ignorePrevUrlCheck;
	}
}
