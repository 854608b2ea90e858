// Stand-in for Flurry's analytics agent (not served by any registry here): only the member the
// library calls. It sends nothing; it writes the event it would send to Android's log.
package com.flurry.android;

import android.util.Log;

public final class FlurryAgent {

	public static void logEvent(String eventId) {
		Log.i("FlurryAgent", "logEvent " + eventId);
	}
}
