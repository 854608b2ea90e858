/*
 * Tests drive HouseAdMain's static cross-promotion calls from a plain Robolectric activity,
 * against a local server that serves the images under stubs/promo-images. setUp resets the static
 * package list, counter and ready flag that HouseAdMain keeps, so each test starts with no
 * packages and ads not ready. Each test initializes with a '*'-separated package list and an image
 * base URL, then waits until canShowAds turns true. It then opens the ad screen through showAd and
 * checks the started intents, the images shown, the animations and the progress dialog.
 */
package com.melvomex.houseads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import imageserver.PromoImageServer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A host activity sets up cross-promotion, shows the ad, taps or closes it. */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoTest {

	static final String A = "com.tgp.car.transporter.trailer.truck";
	static final String B = "com.tgp.historic.city.touristbusdriver";
	/**
	 * The tests expect this package to be requested and kept in AdPackages but left out of
	 * HashmapIteratorArray, the list of packages whose image loaded.
	 */
	static final String NO_IMAGE = "com.tgp.no.image.yet";
	static final String INSTALLED = "com.melvomex.city.helicopter.rescue.flight";
	/**
	 * Request path prefix on the server; orientation 0 adds Portrait/ and orientation 1 adds
	 * Landscape/, then the package name plus .png.
	 */
	static final String IMAGES = "/cupcakemania/CrossPromoImages/";

	PromoImageServer server;
	Activity host;

	@Before
	public void setUp() throws Exception {
		server = new PromoImageServer(new File("stubs/promo-images"));
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// These fields are static, so they are cleared here; otherwise packages and the position
		// of the current ad would leak in from an earlier test.
		HouseAdMain.AdPackages.clear();
		HouseAdMain.HashMapIteratorInt = 0;
		HouseAdMain.canShowAds = false;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void initAndWait(int orientation, String packageList) throws InterruptedException {
		HouseAdMain.initializeCrossPromo(host, orientation, packageList,
				"http://127.0.0.1:" + server.port() + IMAGES);
		awaitImages();
	}

	static void awaitImages() throws InterruptedException {
		waitFor(() -> HouseAdMain.canShowAds);
	}

	/**
	 * Polls up to 1000 times at 10 ms, about ten seconds, and returns quietly on timeout, so the
	 * asserts after it report the failure. Idling the main looper on each pass runs whatever has
	 * been posted to the main thread.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Builds the ad activity from the very intent the host started, so it gets the extras and
	 * state the library set up.
	 */
	HouseAdMain showAd() {
		HouseAdMain.showCrossPromotion();
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(HouseAdMain.class.getName(), started.getComponent().getClassName());
		assertEquals(R.anim.push_up_in, shadowOf(host).getPendingTransitionEnterAnimationResourceId());
		return Robolectric.buildActivity(HouseAdMain.class, started).setup().get();
	}

	static Bitmap shown(HouseAdMain ad) {
		ImageView image = ad.findViewById(R.id.bgimageview);
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	@Test
	public void setUpSkipsInstalledAppsDuplicatesAndFailedDownloads() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = INSTALLED;
		shadowOf(host.getPackageManager()).installPackage(installed);

		// The list holds an empty entry from "**", a second A and an installed app. The test
		// expects AdPackages to be A, B, NO_IMAGE in first-seen order, one portrait request for
		// each, and no request for INSTALLED.
		HouseAdMain.initializeCrossPromo(host, 0, A + "**" + B + "*" + A + "*" + NO_IMAGE + "*" + INSTALLED,
				"http://127.0.0.1:" + server.port() + IMAGES);
		// Still false right after the call, so images finish loading only after
		// initializeCrossPromo returns.
		assertFalse(HouseAdMain.canShowAds);
		awaitImages();

		assertTrue(HouseAdMain.canShowAds);
		assertEquals(Arrays.asList(A, B, NO_IMAGE), HouseAdMain.AdPackages);
		assertEquals(Arrays.asList(IMAGES + "Portrait/" + A + ".png", IMAGES + "Portrait/" + B + ".png",
				IMAGES + "Portrait/" + NO_IMAGE + ".png"), server.requested);
		assertEquals(Arrays.asList(A, B), HouseAdMain.HashmapIteratorArray);
	}

	@Test
	public void showOpensTheScreenOnlyOnceImagesAreLoaded() throws Exception {
		HouseAdMain.initializeCrossPromo(host, 0, A, "http://127.0.0.1:" + server.port() + IMAGES);
		HouseAdMain.showCrossPromotion();
		assertNull(shadowOf(host).getNextStartedActivity());
		awaitImages();
		showAd();

		HouseAdMain.initializeCrossPromo(host, 0, B, "http://127.0.0.1:" + server.port() + IMAGES);
		// Waits without idling the main looper until a bitmap is stored. The test expects
		// showCrossPromotion to open nothing in this state.
		for (int i = 0; i < 1000 && HouseAdMain.bitmapHashMap.isEmpty(); i++) {
			Thread.sleep(10); // its download goes on; the main looper is not idled
		}
		HouseAdMain.showCrossPromotion();
		assertNull(shadowOf(host).getNextStartedActivity());
		awaitImages();

		// With only NO_IMAGE listed, no image ever loads, so the screen must still not open.
		HouseAdMain.AdPackages.clear();
		initAndWait(0, NO_IMAGE);
		HouseAdMain.showCrossPromotion();
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void screenShowsTheCurrentLandscapeAdAndCancelsItsProgressAfterOneSecond() throws Exception {
		initAndWait(1, B);
		HouseAdMain ad = showAd();

		assertSame(HouseAdMain.bitmapHashMap.get(B), shown(ad));
		assertTrue(shown(ad).getWidth() > shown(ad).getHeight());
		assertEquals(Arrays.asList(IMAGES + "Landscape/" + B + ".png"), server.requested);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Advances Robolectric's clock by one second so the delayed dismissal of the progress
		// dialog runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tapOpensTheStorePageOfTheAdShownAndMovesOn() throws Exception {
		initAndWait(0, A + "*" + B);
		HouseAdMain ad = showAd();
		ad.findViewById(R.id.bgimageview).performClick();

		Intent store = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + A, store.getDataString());
		assertTrue(ad.isFinishing());
		// The next showAd shows B, so a tap moves on to the following package.
		assertSame(HouseAdMain.bitmapHashMap.get(B), shown(showAd()));
	}

	@Test
	public void closeButtonAndBackCloseTheScreen() throws Exception {
		initAndWait(0, A + "*" + B);
		HouseAdMain ad = showAd();
		ad.findViewById(R.id.houseadclosebutton).performClick();
		assertTrue(ad.isFinishing());
		assertEquals(R.anim.slide_out_left, shadowOf(ad).getPendingTransitionExitAnimationResourceId());

		ad = showAd();
		// The close button advances to B as well.
		assertSame(HouseAdMain.bitmapHashMap.get(B), shown(ad));
		ad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ad.isFinishing());
	}
}
