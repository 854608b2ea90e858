/*
 * Shows a game activity using the library as a host would: in onCreate it sets up analytics, logs
 * a screen and starts cross-promotion, and it shows the ad at level end. run() drives it under
 * Robolectric against the local image server, taps the ad and prints the store link. It then opens
 * the OnlineImagesTest screen with the server set as HTTP proxy and prints each image's request
 * path, size and colour. ShadowLog is sent to standard output, so the library's log lines appear
 * too.
 */
package com.melvomex.houseads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import imageserver.PromoImageServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Example, not a test: a game's activity using the library, with Robolectric as Android. Left out
 * of the plain test run; run it with mvn -B -q test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

	/** The host app's part. */
	public static class GameActivity extends Activity {
		/**
		 * Static because Robolectric creates the activity itself, so run() must set it before
		 * buildActivity.
		 */
		static String imagesBase;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			HouseAdMain.initializeGoogleAnalytics(this, "UA-12345-1");
			HouseAdMain.logScreen("MainMenu");
			HouseAdMain.initializeCrossPromo(this, 0,
					"com.tgp.car.transporter.trailer.truck*com.tgp.offroad.cargo.truckdriving", imagesBase);
		}

		void onLevelEnd() {
			HouseAdMain.showCrossPromotion();
		}
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		PromoImageServer server = new PromoImageServer(new File("stubs/promo-images"));
		GameActivity.imagesBase = "http://127.0.0.1:" + server.port() + "/cupcakemania/CrossPromoImages/";
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Waits until the images for the ad are loaded; showing earlier would open nothing.
		CrossPromoTest.waitFor(() -> HouseAdMain.canShowAds);
		System.out.println("Images loaded for: " + HouseAdMain.HashmapIteratorArray);

		game.onLevelEnd();
		HouseAdMain ad = Robolectric.buildActivity(HouseAdMain.class, shadowOf(game).getNextStartedActivity())
				.setup().get();
		ad.findViewById(R.id.bgimageview).performClick();
		System.out.println("Store link opened: " + shadowOf(game).getNextStartedActivity().getData());

		// With the proxy set, plain http requests from the screen reach the local server whatever
		// host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// Cleared so that index i lines up with the screen's i-th image request.
		server.requested.clear();
		OnlineImagesTest screen = Robolectric.buildActivity(OnlineImagesTest.class).setup().get();
		screen.findViewById(R.id.loadimages).performClick();
		ImageView last = screen.findViewById(R.id.imageView5);
		// Waits on the fifth view, which the test treats as the last one filled.
		CrossPromoTest.waitFor(() -> last.getDrawable() != null);
		int[] views = { R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5 };
		for (int i = 0; i < views.length; i++) {
			ImageView view = screen.findViewById(views[i]);
			Bitmap image = ((BitmapDrawable) view.getDrawable()).getBitmap();
			// Masking with 0xffffff drops the alpha byte, so %06x prints only the RGB part.
			System.out.printf("Manual screen, image %d: %s, %dx%d, colour #%06x%n", i + 1, server.requested.get(i),
					image.getWidth(), image.getHeight(), image.getPixel(1, 1) & 0xffffff);
		}
		server.stop();
	}
}
