/*
 * Test screen that downloads promo images for five fixed packages from one portrait folder and
 * displays them. Each tap on the load button runs a new ImageLoading task. It fetches the images
 * in list order on a background thread, then fills the five image views in that order and uses the
 * first image as the layout background. Views, package names and the context sit in static fields
 * so that the static nested task can reach them.
 */
package com.melvomex.houseads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class OnlineImagesTest extends Activity {
	
	Button loadAds;
	
	static ArrayList<String> crossPromoUrls;
	static ArrayList<Bitmap> bitMapArray;
	static ArrayList<ImageView> img;
	ImageLoading imageLoading;
	static RelativeLayout rl;
	static Context cxt;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onlinetest);
		crossPromoUrls = new ArrayList<String>();
		bitMapArray = new ArrayList<Bitmap>();
		loadAds = findViewById(R.id.loadimages);
		rl = findViewById(R.id.relativelay);
		img = new ArrayList<ImageView>();
		img.add(findViewById(R.id.imageView1));
		img.add(findViewById(R.id.imageView2));
		img.add(findViewById(R.id.imageView3));
		img.add(findViewById(R.id.imageView4));
		img.add(findViewById(R.id.imageView5));
		
		imageLoading = new ImageLoading();
		crossPromoUrls.add("com.melvomex.city.helicopter.rescue.flight");
		crossPromoUrls.add("com.melvomex.policeairplane.prisonertransport");
		crossPromoUrls.add("com.tgp.car.transporter.trailer.truck");
		crossPromoUrls.add("com.tgp.historic.city.touristbusdriver");
		crossPromoUrls.add("com.tgp.offroad.cargo.truckdriving");
		loadAds.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// An AsyncTask can execute only once, so each tap starts a new one.
				imageLoading = new ImageLoading();
				imageLoading.execute("");
			}
		});
		cxt = this;
	}
	

	/**
	 * Unlike the HouseAdMain loader, this task has no cache and fetches every image again on each
	 * run.
	 */
	static class ImageLoading extends AsyncTask<String, Void, ArrayList<Bitmap>> {

		@Override
		protected ArrayList<Bitmap> doInBackground(String... urls) {
			// A fresh list on each run, so the results of a new tap replace those of the last one.
			bitMapArray = new ArrayList<Bitmap>();

			for (int i = 0; i < crossPromoUrls.size(); i++) {
				try {
					InputStream in = new URL(
							"http://promo-images.example/cupcakemania/CrossPromoImages/Portrait/"+crossPromoUrls.get(i)+".png")
							.openStream();
					// decodeStream returns null for data it cannot decode, and that null is still
					// added and shown as an empty image.
					Bitmap promoImage = BitmapFactory.decodeStream(in);
					in.close();
					bitMapArray.add(promoImage);
					Log.e("CrossPromoSystem", "Image Loaded");
				} catch (Exception ex) {
					// A failed download is left out, so later images move up into earlier views.
					Log.e("CrossPromoSystem",
							"Error While Fetching Data::" + ex.getMessage());
					ex.printStackTrace();
				}
			}
			return bitMapArray;
		}

		@Override
		protected void onPostExecute(ArrayList<Bitmap> arr) {
			Log.d("CrossPromoSystem", "onPoseExecute " +arr.size());
			for(int i=0;i<arr.size();i++){
				// Image i goes to view i. For example, if only two of the five download, views 1
				// and 2 are filled and the other three keep their old content.
				img.get(i).setImageBitmap(arr.get(i));
			}
			if (arr.size() > 0) {
				rl.setBackground(new BitmapDrawable(cxt.getResources(),arr.get(0)));
			}
		}
	};
	
}
