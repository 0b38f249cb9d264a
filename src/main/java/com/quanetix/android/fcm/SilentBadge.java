/*
 * Parses a message's data into an action string and two integers, "feed" and "feed-count". The
 * constructor reads them in that order inside one try block. So a missing or non-numeric field
 * stops parsing: fields already set keep their values, and the rest stay null or 0.
 */
package com.quanetix.android.fcm;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

public class SilentBadge {
	private static final String TAG = "SilentBadge";
	
	private final String DATA_ACTION = "action";
	private final String DATA_FEED = "feed";
	private final String DATA_FEED_COUNT = "feed-count";
	
	private String action;
	int feed = 0;
	int feedCount = 0;
	
	SilentBadge (RemoteMessage remoteMessage) {
		try {
			setAction(remoteMessage.getData().get(DATA_ACTION).toString());
			setFeed(Integer.parseInt(remoteMessage.getData().get(DATA_FEED)));
			setFeedCount(Integer.parseInt(remoteMessage.getData().get(DATA_FEED_COUNT)));
		} catch (Exception e) {
			Log.e(TAG, "SilentBadge()-> " + e.getMessage());
		}
	}
	
	private void setAction(String a) {
		action = a;
	}
	public String getAction() {
		return action;
	}
	
	private void setFeed(int f) {
		feed = f;
	}
	public int getFeed() {
		return feed;
	}
	
	private void setFeedCount(int f) {
		feedCount = f;
	}
	public int getFeedCount() {
		return feedCount;
	}
}
