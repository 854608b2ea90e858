/*
 * Checks analytics hits, the app invite intent and the manual image screen. Analytics hits are
 * read back in order from the log tag that the Tracker stub writes each hit's map to. The image
 * test routes the screen's requests through the local server, set as HTTP proxy. It then checks
 * the colour of each view and the path each image was requested by.
 */
package com.melvomex.houseads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import imageserver.PromoImageServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/** Analytics, app invites and the manual image screen. */
@RunWith(RobolectricTestRunner.class)
public class ImagesAnalyticsInvitesTest {

	/**
	 * Each message is the map string the Tracker stub logs, such as {type=screenview, tid=UA-1,
	 * screen=Splash}, in the order sent.
	 */
	static List<String> sentHits() {
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsHit")) {
			hits.add(item.msg);
		}
		return hits;
	}

	@Test
	public void analyticsReplaysAnEarlyScreenAndDropsAnEarlyEvent() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Called before initializeGoogleAnalytics: the test expects this event to be lost, and the
		// Splash screen to be sent once the tracker exists.
		HouseAdMain.logEvent("Early", "Dropped");
		HouseAdMain.logScreen("Splash");
		HouseAdMain.initializeGoogleAnalytics(host, "UA-1");
		HouseAdMain.logScreen("Menu");
		HouseAdMain.logEvent("Level", "Start");
		HouseAdMain.loginApp("Shop", "Buy", "coins", 99);

		// The event hits carry screen=Menu because the tracker keeps the last screen name set.
		// loginApp's four arguments map to category, action, label and value.
		assertEquals(Arrays.asList("{type=screenview, tid=UA-1, screen=Splash}",
				"{type=screenview, tid=UA-1, screen=Menu}",
				"{type=event, category=Level, action=Start, tid=UA-1, screen=Menu}",
				"{type=event, category=Shop, action=Buy, label=coins, value=99, tid=UA-1, screen=Menu}"), sentHits());
	}

	@Test
	public void appInviteIsStartedForResultWithCodeZero() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		HouseAdMain.SendAppInvites(host, "Play with me", "Try this game");

		// Expects startActivityForResult with request code 0. The extra keys are those the stub
		// builder uses.
		IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(0, started.requestCode);
		Intent invite = started.intent;
		assertEquals("Play with me", invite.getStringExtra("title"));
		assertEquals("Try this game", invite.getStringExtra("message"));
		assertTrue(invite.getParcelableExtra("customImage") instanceof Uri);
		assertEquals("Install", invite.getStringExtra("callToAction"));
	}

	@Test
	public void manualScreenLoadsTheFiveImagesInOrderThroughItsFixedHostOnEachTap() throws Exception {
		PromoImageServer server = new PromoImageServer(new File("stubs/promo-images"));
		// The proxy properties send the screen's plain http requests to the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		try {
			OnlineImagesTest screen = Robolectric.buildActivity(OnlineImagesTest.class).setup().get();
			screen.findViewById(R.id.loadimages).performClick();
			ImageView last = screen.findViewById(R.id.imageView5);
			CrossPromoTest.waitFor(() -> last.getDrawable() != null);
			Drawable firstLoad = last.getDrawable();
			// A second tap must reload: waiting until the fifth view holds a new drawable shows a
			// fresh load replaced the first.
			screen.findViewById(R.id.loadimages).performClick();
			CrossPromoTest.waitFor(() -> last.getDrawable() != firstLoad);

			// Expected ARGB colour at pixel (1,1) of each of the five served images, in view
			// order.
			int[] colours = { 0xffe53935, 0xff1e88e5, 0xff43a047, 0xfffbc02d, 0xff8e24aa };
			int[] views = { R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5 };
			for (int i = 0; i < 5; i++) {
				ImageView view = screen.findViewById(views[i]);
				Bitmap image = ((BitmapDrawable) view.getDrawable()).getBitmap();
				assertEquals(colours[i], image.getPixel(1, 1));
				// Request i must be the portrait image for the i-th entry of crossPromoUrls, so
				// the loads are requested in list order.
				assertEquals("/cupcakemania/CrossPromoImages/Portrait/" + OnlineImagesTest.crossPromoUrls.get(i) + ".png",
						server.requested.get(i));
			}
			BitmapDrawable background = (BitmapDrawable) screen.findViewById(R.id.relativelay).getBackground();
			// The layout background is expected to be the very bitmap stored first in bitMapArray.
			assertSame(OnlineImagesTest.bitMapArray.get(0), background.getBitmap());
		} finally {
			// Cleared in finally so later tests in the same JVM do not go through a proxy that has
			// stopped.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop();
		}
	}
}
