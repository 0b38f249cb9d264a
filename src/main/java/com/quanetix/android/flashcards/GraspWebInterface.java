/*
 * Bridge object exposed to a WebView's JavaScript. Each postMessage call takes the braced part of
 * the string, wraps it in a Message and passes it to the listener given at construction, on the
 * thread WebView uses for JavaScript calls.
 */
package com.quanetix.android.flashcards;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.quanetix.android.utility.FunctionCallInterceptor;

import java.lang.annotation.Annotation;

public class GraspWebInterface implements JavascriptInterface {
    Context mContext;
    static final String TAG = "GRASP_NEW";
    GraspApiMessageListener handler = null;

    /** Instantiate the interface and set the context */
    GraspWebInterface(Context c, GraspApiMessageListener handler) {
        mContext = c;
        this.handler = handler;
    }

    /** Forward a message from the web page to the listener */
    @JavascriptInterface
    public void postMessage(String s) {
        Log.i(TAG, "JS interface callback postMessage= message: " + s);

        // The listener only ever receives this extracted part, not the raw string logged above.
        String result = FunctionCallInterceptor.extractBracedContent(s);
        Message msg = new Message();
        msg.obj = result;

        // The listener must be non-null here; it is called directly rather than through a Handler
        // queue.
        handler.onGraspJavascriptMessage(msg);

        Log.i(TAG, result);
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return null;
    }
}
