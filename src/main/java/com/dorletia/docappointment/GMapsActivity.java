/*
 * Shows surgeries as markers on a map, either over the whole country or around the device's
 * position. onCreate reads the "mapType" extra, starts an asynchronous fetch of the surgery list
 * behind a spinner dialog, and sets up the map. On success the fetch hands the body to
 * loadJSONResult, which adds one overlay for each surgery that has coordinates and then dismisses
 * the dialog. The location overlay exists only in location mode, and onResume and onPause switch
 * its updates on and off.
 */
package com.dorletia.docappointment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GMapsActivity extends MapActivity implements View.OnClickListener {

	private MapView mapView;
	public MapController mapController;
	/**
	 * Shown before the request starts and dismissed by loadJSONResult on each of its paths; on
	 * failure it is handed to MyConstants.showNoResponse.
	 */
	public ProgressDialog pd;
	/**
	 * Holds the "surgeries" array from the most recently parsed response.
	 */
	private JSONArray surgeries;
	public String mapType;
	/**
	 * Stays null when mapType is "all"; onResume and onPause check for null before using it.
	 */
	private MyLocationOverlay myLocationOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.maps_layout);

		Intent intent = getIntent();
		mapType = intent.getStringExtra("mapType");

		View backBtnClick = findViewById(R.id.backBtn);
		backBtnClick.setOnClickListener(this);

		View mainMenuBtnClick = findViewById(R.id.mainMenuBtn);
		mainMenuBtnClick.setOnClickListener(this);

		// Fetch surgeries asynchronously while showing a progress dialog
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("Fetching surgeries...");
		pd.show();

		AsyncHttpClient client = new AsyncHttpClient();
		// The response handler is created on the UI thread, so its callbacks run there after
		// onCreate has returned, by which time mapView and mapController are set.
		client.get("https://api.clinic-booking.example/android/surgeries.php", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				loadJSONResult(response);
			}
			@Override
			public void onFailure(Throwable error, String content) {
				MyConstants.showNoResponse(GMapsActivity.this, pd);
			}
		});

		mapView = (MapView) findViewById(R.id.map_view);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();

		if (mapType.equals("all")) {

			// Geopoint center of Australia
			int lat = -25363882;
			int longi = 133725586;

			GeoPoint point = new GeoPoint(lat, longi);

			mapController.animateTo(point);
			mapController.setZoom(5);

		} else {

			// Geopoint for this location
			myLocationOverlay = new MyLocationOverlay(this, mapView);
			// Updates start here so that runOnFirstFix can fire; onPause stops them and onResume
			// starts them again.
			myLocationOverlay.enableMyLocation();
			mapView.getOverlays().add(myLocationOverlay);

			// Zoom and centring wait for the first fix; until then the map keeps its default view.
			// The first fix may come on another thread; the map is moved on the UI thread.
			myLocationOverlay.runOnFirstFix(new Runnable() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							mapController.setZoom(10);
							mapController.animateTo(myLocationOverlay.getMyLocation());
						}
					});
				}
			});
		}
	}

	public void onStart() {
		super.onStart();

		EasyTracker easyTracker = EasyTracker.getInstance(this);

		easyTracker.activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	// Only the current-location map follows the device's location, and only while it is shown.
	@Override
	protected void onResume() {
		super.onResume();
		if (myLocationOverlay != null) {
			myLocationOverlay.enableMyLocation();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (myLocationOverlay != null) {
			myLocationOverlay.disableMyLocation();
		}
	}

	/**
	 * Parses the response body and draws the surgeries. A body that is not a JSON object leaves
	 * json null, so the dialog is dismissed and nothing is drawn. A JSONException inside the loop,
	 * such as a missing key, is logged and ends the loop, but markers already added stay on the
	 * map and the dialog is still dismissed.
	 */
	public void loadJSONResult(String response) {

		JSONObject json = null;

		try {

			json = new JSONObject(response);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		if (json == null) {
			pd.dismiss();
			return;
		}

		try {

			surgeries = json.getJSONArray("surgeries");

			for (int i = 0; i < surgeries.length(); i++) {
				JSONObject e = surgeries.getJSONObject(i);

				// A new overlay holding a single item is built for each surgery, so the map ends
				// up with one overlay per located surgery.
				List<Overlay> mapOverlays = mapView.getOverlays();
				Drawable drawable = getResources().getDrawable(R.drawable.map_icon);
				CustomItemizedOverlay itemizedOverlay = new CustomItemizedOverlay(drawable, this);

				// Entries whose latitude or longitude is an empty string are skipped and get no
				// marker.
				if (e.getString("latitude").length() > 0 && e.getString("longitude").length() > 0) {

					float latitude = Float.valueOf(e.getString("latitude"));
					float longitude = Float.valueOf(e.getString("longitude"));

					// Degrees are scaled to microdegrees and truncated toward zero; for example
					// "-33.5" becomes -33500000.
					GeoPoint point = new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));
					// The title joins name and id with "#", for example "Central Surgery#12", and
					// the snippet puts the two address lines on separate lines.
					OverlayItem overlayitem = new OverlayItem(point, e.getString("surgery_name") + "#" + e.getString("surgery_id"), e.getString("display_address_1") + "\n" + e.getString("display_address_2"));

					itemizedOverlay.addOverlay(overlayitem);
					mapOverlays.add(itemizedOverlay);

				}
			}

		} catch (JSONException e) {

			Log.e("log_tag", "Error parsing data " + e.toString());

		}

		pd.dismiss();
	}

	/**
	 * MapActivity requires this method; returning false reports that no route is drawn.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.mainMenuBtn: {
			Intent mm = new Intent(GMapsActivity.this, MainMenuActivity.class);
			startActivity(mm);
			break;
		}

		case R.id.backBtn: {
			// finish returns to whichever screen started this one, whereas the main-menu button
			// starts a new MainMenuActivity on top.
			finish();
			break;
		}

		}

	}

}
