// Stand-in for Google Analytics' tracker: sends nothing, writes each hit to Android's log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Tracker {

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new LinkedHashMap<String, String>(hit);
		sent.put("tid", trackingId);
		if (screenName != null) {
			sent.put("screen", screenName);
		}
		Log.i("AnalyticsHit", sent.toString());
	}
}
