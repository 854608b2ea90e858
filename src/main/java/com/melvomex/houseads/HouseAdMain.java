/*
 * Shows a full-screen cross-promotion ad for other apps, and puts Google Analytics, Flurry event
 * logging and app invites behind static calls. initializeCrossPromo must run first. It stores the
 * host activity in the shared context, builds the package list without apps already installed, and
 * starts ImageLoading to download one image per package. When that task finishes it sets
 * canShowAds. After that, showCrossPromotion launches this activity, which shows the image at
 * HashMapIteratorInt and moves that index on when the ad is closed with the button or clicked, so
 * the next showing rotates to another package. All state is static and shared across calls and
 * instances.
 */
package com.melvomex.houseads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appinvite.AppInviteInvitation;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

@SuppressLint("NewApi")
public class HouseAdMain extends Activity {

	/**
	 * Packages to promote, in the order first given. Duplicates are skipped, and apps found
	 * installed are removed during initialization. The list is not cleared between
	 * initializations, so it accumulates.
	 */
	public static ArrayList<String> AdPackages = new ArrayList<String>();
	/**
	 * A value of 1 selects the landscape layout and image folder; any other value selects
	 * portrait.
	 */
	public static int Current_ScreenOrientation;
	/**
	 * Downloaded image per package name. It is replaced by an empty map on each initialization, so
	 * a null value means initializeCrossPromo has not run yet.
	 */
	static HashMap<String, Bitmap> bitmapHashMap;
	/**
	 * Position in HashmapIteratorArray of the image to show next. onCreate wraps it back to 0 once
	 * it passes the last entry.
	 */
	static int HashMapIteratorInt = 0;
	static String imagesLink;
	public static boolean canShowAds = false;
	/**
	 * Names of the packages whose image loaded, in load order. It gives the rotation order that
	 * HashMapIteratorInt walks.
	 */
	static ArrayList<String> HashmapIteratorArray;
	static String mpackage;
	static ImageLoading imgLoading;
	ImageView bgImage;
	ImageView adCloseButton;
	/**
	 * Host activity set by either initializer. onCreate and the static methods use it to resolve
	 * resources by name and to start activities.
	 */
	static Activity context;
	static ArrayList<String> ArrInstalledHomeApps = new ArrayList<String>();

	/**
	 * One tracker per TrackerName, filled lazily by getTracker.
	 */
	private static HashMap<TrackerName, Tracker> mTrackers;
	private static Tracker mainGoogleTracker;
	/**
	 * Set when logScreen runs before any tracker exists, so that initializeGoogleAnalytics can
	 * replay that screen view later.
	 */
	private static boolean logScreenDuetoNullAnalyticsObj = false;
	private static String nullScreenNameforLogging;

	/**
	 * Enum used to identify the tracker that needs to be used for tracking.
	 */
	private enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The orientation is the one passed to initializeCrossPromo, not the device's current one.
		// It must match the image folder the images came from.
		if (Current_ScreenOrientation == 1) {
			setContentView(context.getResources().getIdentifier(
					"houseadxml_land", "layout", context.getPackageName()));

		} else {
			setContentView(context.getResources().getIdentifier(
					"houseadxml_pot", "layout", context.getPackageName()));
		}
		bgImage = findViewById(context
				.getResources()
				.getIdentifier("bgimageview", "id", context.getPackageName()));

		// With 3 loaded images, an index of 3 left by the last close becomes 0, so the rotation
		// starts over.
		if (HashMapIteratorInt > HashmapIteratorArray.size() - 1) {
			HashMapIteratorInt = 0;
		}
		bgImage.setImageBitmap(bitmapHashMap.get(HashmapIteratorArray
				.get(HashMapIteratorInt)));

		adCloseButton = findViewById(context.getResources()
				.getIdentifier("houseadclosebutton", "id",
						context.getPackageName()));

		adCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					FlurryAgent.logEvent("CrossPromoClosed");
				} catch (Exception ex) {
					Log.d("Flurry", "Flurry is Null in HouseAds.");
				}
				// Advancing here makes the next showing display the following package's image.
				HashMapIteratorInt = HashMapIteratorInt + 1;
				finish();
				overridePendingTransition(context.getResources().getIdentifier(
						"slide_in_left", "anim", context.getPackageName()),
						context.getResources().getIdentifier("slide_out_left",
								"anim", context.getPackageName()));
			}
		});
		bgImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					FlurryAgent.logEvent("CrossPromoClicked");
				} catch (Exception ex) {
					Log.d("Flurry", "Flurry is Null in HouseAds.");
				}
				// The fallback opens a publisher search in the store when there is no package
				// list.
				Uri uri = Uri
						.parse("market://search?q=pub:Example+Publisher");
				if (AdPackages != null && AdPackages.size() > 0
						&& AdPackages.get(0) != null) {
					// The store page comes from the package whose image is on screen, so the ad
					// and its link match. Advancing afterwards rotates to the next package.
					uri = Uri.parse("market://details?id="
							+ HashmapIteratorArray.get(HashMapIteratorInt));
					HashMapIteratorInt = HashMapIteratorInt + 1;
				} else {
					uri = Uri
							.parse("market://search?q=pub:Example+Publisher");
				}
				context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				finish();
				overridePendingTransition(context.getResources().getIdentifier(
						"slide_in_left", "anim", context.getPackageName()),
						context.getResources().getIdentifier("slide_out_left",
								"anim", context.getPackageName()));
			}
		});
		// The dialog covers the screen briefly. The Handler posts to this thread's looper and
		// cancels it after 1000 ms.
		final ProgressDialog progress = new ProgressDialog(this);
		progress.show();

		Runnable progressRunnable = new Runnable() {

			@Override
			public void run() {
				progress.cancel();
			}
		};

		Handler pdCanceller = new Handler();
		pdCanceller.postDelayed(progressRunnable, 1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Closes the ad like the close button, but without advancing the rotation index.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				FlurryAgent.logEvent("CrossPromoClosed");
				Log.d("Flurry", "CrossPromotion Closed");
			} catch (Exception ex) {
				Log.d("Flurry", "Flurry is Null in HouseAds.");
			}
			finish();
			overridePendingTransition(context.getResources().getIdentifier(
					"slide_in_left", "anim", context.getPackageName()),
					context.getResources().getIdentifier("slide_out_left",
							"anim", context.getPackageName()));
		}
		return false;
	}

	// Collects installed apps from the publisher's own package prefixes
	public static void getInstalledPackages() {
		ArrInstalledHomeApps.clear();
		@SuppressLint("NewApi")
		final List<ApplicationInfo> packages = context.getPackageManager()
				.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			// contains matches the prefixes anywhere in the package name, not only at its start.
			if (packageInfo.packageName.contains("com.ten")
					|| packageInfo.packageName.contains("com.tl")
					|| packageInfo.packageName.contains("com.melvomex")
					|| packageInfo.packageName.contains("com.tgp")) {
				// Requires context to be set, which is why initializeCrossPromo assigns it before
				// calling this.
				ArrInstalledHomeApps.add(packageInfo.packageName);
			}
		}
	}

	public static void showCrossPromotion() {
		// Does nothing until initializeCrossPromo has created the map. While images are still
		// loading, canShowAds stays false and only a log line is written.
		if (bitmapHashMap != null) {
			if (bitmapHashMap.size() > 0 && canShowAds) {
				context.startActivity(new Intent(context, HouseAdMain.class));
				context.overridePendingTransition(
						context.getResources().getIdentifier("push_up_in",
								"anim", context.getPackageName()),
						context.getResources().getIdentifier("push_up_out",
								"anim", context.getPackageName()));
				try {
					FlurryAgent.logEvent("CrossPromoImpression");
					Log.d("Flurry", "CrossPromotion Shown.");
				} catch (Exception ex) {
					Log.d("Flurry", "Flurry is Null in HouseAds.");
				}
			} else if (bitmapHashMap.size() == 0) {
				Log.d("HouseAds", "No Images to Load Size Zero.");
			} else {
				Log.d("HouseAds",
						"Images are not Loading Yet.Cannot show House Ads.");
			}
		}
	}

	public static void initializeCrossPromo(Activity a,
			int screenOrientation, String packageList, String ImgLink) {
		imagesLink = ImgLink;
		Current_ScreenOrientation = screenOrientation;
		if (Current_ScreenOrientation == 1) {
			imagesLink += "Landscape/";
		} else {
			imagesLink += "Portrait/";
		}
		// Package names are separated by '*'
		if (packageList != null) {
			// Splits on '*', and StringTokenizer skips empty tokens. For example, "a**b*a" yields
			// a, b, a, and the duplicate a is not added again.
			StringTokenizer st = new StringTokenizer(packageList, "*");
			while (st.hasMoreElements()) {
				String s = st.nextElement().toString();
				if (!AdPackages.contains(s)) {
					AdPackages.add(s);
				}
			}
		}
		// A new map is created on every call, so images loaded earlier are fetched again, and no
		// ad is shown until they are.
		bitmapHashMap = new HashMap<String, Bitmap>();
		canShowAds = false;
		context = a;
		// This needs the context assigned just above.
		getInstalledPackages();
		// Don't promote apps that are already installed
		for (int i = 0; i < ArrInstalledHomeApps.size(); i++) {
			// remove(Object) takes out the matching name if present and ignores installed apps
			// that were never listed.
			AdPackages.remove(ArrInstalledHomeApps.get(i));
		}
		HashmapIteratorArray = new ArrayList<String>();
		// A fresh task is created each time, because an AsyncTask instance can execute only once.
		// The argument is ignored by doInBackground.
		imgLoading = new ImageLoading();
		imgLoading.execute("");
	}

	public static void initializeGoogleAnalytics(Activity a,
			String GoogleAnalyticsID) {
		try {
			context = a;
			// The map is recreated on each call, so getTracker builds a new tracker from the given
			// ID every time.
			mTrackers = new HashMap<TrackerName, Tracker>();
			mainGoogleTracker = getTracker(TrackerName.APP_TRACKER,
					GoogleAnalyticsID);
			// Only the most recent screen name logged before initialization is replayed; earlier
			// ones were overwritten.
			if (logScreenDuetoNullAnalyticsObj) {
				logScreenDuetoNullAnalyticsObj = false;
				logScreen(nullScreenNameforLogging);
			}
			Log.d("GoogleAnalytics", "Tracker Successfully Created.");
		} catch (Exception ex) {
			Log.d("GoogleAnalytics",
					"Tracker Creation Failed with Error::" + ex.toString());
		}
	}

	/**
	 * Returns the cached tracker for the key, or creates one through the GoogleAnalytics singleton
	 * on the application context and caches it.
	 */
	synchronized static Tracker getTracker(TrackerName trackerId,
			String PROPERTY_ID) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context
					.getApplicationContext());
			Tracker t = analytics.newTracker(PROPERTY_ID);
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	public static void logScreen(String ScreenName) {
		try {
			if (mainGoogleTracker != null) {
				mainGoogleTracker.setScreenName(ScreenName);
				mainGoogleTracker.send(new HitBuilders.ScreenViewBuilder()
						.build());
				Log.d("GoogleAnalytics", "Screen Logging Success");
			} else if (mainGoogleTracker == null) {
				logScreenDuetoNullAnalyticsObj = true;
				nullScreenNameforLogging = ScreenName;
			}
		} catch (Exception ex) {
			Log.d("GoogleAnalytics",
					"Screen Logging Failed with Error::" + ex.toString());
		}
	}

	public static void logEvent(String category, String action) {
		try {
			// Events sent before initializeGoogleAnalytics are dropped, unlike screen views, which
			// are held for replay.
			if (mainGoogleTracker != null) {
				mainGoogleTracker
						.send(new HitBuilders.EventBuilder()
								.setCategory(category).setAction(action).build());
				Log.d("GoogleAnalytics", "Event Logging Success");
			}
		} catch (Exception ex) {
			Log.d("GoogleAnalytics",
					"Event Logging Failed with Error::" + ex.toString());
		}
	}

	/**
	 * Sends an event like logEvent, adding a label and a numeric value. It is also dropped when
	 * there is no tracker.
	 */
	public static void loginApp(String category, String action, String label,
			long inAppValue) {
		try {
			if (mainGoogleTracker != null) {
				mainGoogleTracker.send(new HitBuilders.EventBuilder()
						.setCategory(category).setAction(action)
						.setLabel(label).setValue(inAppValue).build());
				Log.d("GoogleAnalytics", "inApp Logging Success");
			}
		} catch (Exception ex) {
			Log.d("GoogleAnalytics",
					"inApp Logging Failed with Error::" + ex.toString());
		}
	}

	public static void SendAppInvites(Activity act, String invitationTitle,
			String Message) {
		Intent intent = new AppInviteInvitation.IntentBuilder(invitationTitle)
				.setMessage(Message)
				.setCustomImage(
						Uri.parse("https://www.google.com/images/branding/googlelogo/2x/googlelogo_color_272x92dp.png"))
				.setCallToActionText("Install").build();
		// The invite result comes back to act's onActivityResult with request code 0.
		act.startActivityForResult(intent, 0);
	}

	static class ImageLoading extends AsyncTask<String, Void, HashMap<String, Bitmap>> {

		@Override
		protected HashMap<String, Bitmap> doInBackground(String... urls) {
			Log.d("HouseAds", "AsyncTask Call Started..");
			for (int i = 0; i < AdPackages.size(); i++) {
				// Packages already in the map are skipped, so a repeated run fetches only what is
				// missing.
				if (!bitmapHashMap.containsKey(AdPackages.get(i))) {
					try {
						InputStream in = new URL(imagesLink
								+ AdPackages.get(i) + ".png").openStream();
						Bitmap promoImage = BitmapFactory.decodeStream(in);
						in.close();
						bitmapHashMap.put(AdPackages.get(i), promoImage);
						// Added only after a successful fetch, so a package whose image fails
						// never enters the rotation.
						HashmapIteratorArray.add(AdPackages.get(i));
						Log.d("HouseAds", "Image Loaded");
					} catch (Exception ex) {
						// A failure only drops that one package; the loop goes on with the rest.
						Log.d("HouseAds",
								"Error While Fetching Data::" + ex.getMessage());
						ex.printStackTrace();
					}
				}
			}
			return bitmapHashMap;
		}

		@Override
		protected void onPostExecute(HashMap<String, Bitmap> imagesMap) {
			Log.d("HouseAds", "onPoseExecute with images  Loaded. "
					+ imagesMap.size());
			// Set by the latest load only (an earlier one may end while it runs), even when no
			// image loaded, so showCrossPromotion then takes its size-zero branch.
			canShowAds = this == imgLoading;
		}
	};
}
