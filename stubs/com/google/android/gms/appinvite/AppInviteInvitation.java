// Stand-in for the app invite service (not served by any registry here): the builder puts what it
// is given into an Intent for an invite screen and writes the invite to Android's log.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class AppInviteInvitation {

	private static final String ACTION_INVITE = "com.google.android.gms.appinvite.INVITE";

	public static final class IntentBuilder {
		private final Intent intent = new Intent(ACTION_INVITE);

		public IntentBuilder(String title) {
			intent.putExtra("title", title);
		}

		public IntentBuilder setMessage(String message) {
			intent.putExtra("message", message);
			return this;
		}

		public IntentBuilder setCustomImage(Uri image) {
			intent.putExtra("customImage", image);
			return this;
		}

		public IntentBuilder setCallToActionText(String callToAction) {
			intent.putExtra("callToAction", callToAction);
			return this;
		}

		public Intent build() {
			Log.i("AppInvite", "invite " + intent.getExtras());
			return new Intent(intent);
		}
	}
}
