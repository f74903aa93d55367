/*
 * Shows pharmacies near the device as map markers, within a distance picked from a spinner.
 * onCreate shows a progress dialog and turns on the location overlay. At the first fix it reads
 * the spinner, sets zoomLevel and requests the list for that position and distance. loadJSONResult
 * rebuilds the overlays from the response, zooms to zoomLevel and sets haveLocation, after which
 * each spinner change sends a new request from the current fix. zoomLevel is written when a
 * request is made and read when its response is drawn.
 */
package com.dorletia.docappointment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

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

public class PharmaciesMapActivity extends MapActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private JSONArray pharmacies;
	/**
	 * Shown once in onCreate; requests made later from the spinner do not show it again.
	 */
	public ProgressDialog pd;
	private MapView mapView;
	public MapController mapController; 
	public String mapType;
	
	
	/**
	 * Turned on in onCreate and onResume and off in onPause; it supplies both the request position
	 * and the point the map centres on.
	 */
	public MyLocationOverlay myLocationOverlay;
    /**
     * Becomes true once a response holds a pharmacies array; until then onItemSelected sends
     * nothing, so spinner events before the first answer are ignored.
     */
    public Boolean haveLocation=false;
    /**
     * 14 matches the 10 km choice. Each choice sets its own zoom: 1 km 16, 5 km 15, 10 km 14,
     * 25 km 13 and 50 km 12.
     */
    public int zoomLevel = 14;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pharmacies_layout);
        
        
        View backBtnClick = findViewById(R.id.backBtn);
        backBtnClick.setOnClickListener(this);
        
        View mainMenuBtnClick = findViewById(R.id.mainMenuBtn);
        mainMenuBtnClick.setOnClickListener(this);
        
        Spinner spin = (Spinner) findViewById(R.id.distance_spinner);
        spin.setOnItemSelectedListener(this);
        
        
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage("Fetching pharmacies...");
        pd.show();
        
        mapView = (MapView) this.findViewById(R.id.map_view);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		
		myLocationOverlay = new MyLocationOverlay(this, mapView);
        myLocationOverlay.enableMyLocation();
        // The runnable runs once, when the overlay gets its first fix, and starts the first
        // request.
        myLocationOverlay.runOnFirstFix(new Runnable() {
            public void run() {

                //Get my location from overlay
                GeoPoint myPoint = myLocationOverlay.getMyLocation();
                
                // E6 values are millionths of a degree: -33868800 becomes -33.8688.
                double lat =	myPoint.getLatitudeE6()/1e6;
                double lon = myPoint.getLongitudeE6()/1e6;
                
                Spinner mySpinner = (Spinner) findViewById(R.id.distance_spinner);
                
                String distance_string = mySpinner.getSelectedItem().toString();
                
                // Labels are matched exactly; a label outside the five keeps distance 10 and
                // leaves zoomLevel as it was. Example: "5 km" gives distance 5 and zoom 15.
                int distance = 10; // default distance is 10km
                if(distance_string.equals("1 km")){
                	distance = 1;
                	zoomLevel = 16;
                }
                else if(distance_string.equals("5 km")){
                	distance = 5;
                	zoomLevel = 15;
                }
                else if(distance_string.equals("10 km")){
                	distance = 10;
                	zoomLevel = 14;
                }
                else if(distance_string.equals("25 km")){
                	distance= 25;
                	zoomLevel = 13;
                }
                else if(distance_string.equals("50 km")){
                	distance = 50;
                	zoomLevel = 12;
                }

                
                AsyncHttpClient client = new AsyncHttpClient();
                // The doubles go into the query as Java prints them, for example
                // latitude=-33.8688&longitude=151.2093&distance=5.
                final String pharmacies_url = "https://secure.medbooking.example/android/pharmacies.php?latitude="+lat+"&longitude="+lon+"&distance="+distance;
                Log.i("Pharmacies URL", pharmacies_url);
                // The first fix may come on another thread. The request goes from the UI thread, so
                // that its answer reaches the dialog and the map there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        client.get(pharmacies_url, new AsyncHttpResponseHandler() {
                        	@Override
                        	public void onSuccess(String response) {
                        		loadJSONResult(response);
                        	}
                        	@Override
                        	public void onFailure(Throwable error, String content) {
                        		MyConstants.showNoResponse(PharmaciesMapActivity.this, pd);
                        	}
                        });
                    }
                });
            }
        });
		
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    myLocationOverlay.enableMyLocation();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    // Location updates stop while the screen is away; onResume starts them again.
	    myLocationOverlay.disableMyLocation();
	}
	
	public void loadJSONResult(String response){
		// Dismissed before parsing so the dialog closes even when the body cannot be parsed; for
		// spinner requests it is already closed.
		pd.dismiss();
		JSONObject json = null;
	    try {
	    	json = new JSONObject(response);
	    } catch (JSONException e1) {
	    	e1.printStackTrace();
	    }
	    // An unparseable body returns here and leaves the map and haveLocation untouched.
	    if (json == null) {
	    	return;
	    }
	    
	    try {
	    	pharmacies = json.getJSONArray("pharmacies");// parse response
	    	// Set before any marker is built, so a later error in the loop still leaves spinner
	    	// requests enabled.
	    	haveLocation=true;
	    	List<Overlay> mapOverlays = mapView.getOverlays();
	    	// The markers of an earlier distance go, and so does the location overlay, which is
	    	// added again below.
	    	mapOverlays.clear();
	    	Drawable drawable = this.getResources().getDrawable(R.drawable.map_icon);
	    	// A fresh overlay for each response, so markers from the previous request are not
	    	// carried over.
	    	CustomItemizedOverlay itemizedOverlay = new CustomItemizedOverlay(drawable, this);
	    	
	        	// With an empty array the marker overlay is never added, and the map shows only
	        	// the location overlay.
	        	for (int i = 0; i < pharmacies.length(); i++) {
	        	    JSONObject e = pharmacies.getJSONObject(i);
	        	    
	        	    float latitude = Float.valueOf(e.getString("latitude")).floatValue();
	        	    float longitude = Float.valueOf(e.getString("longitude")).floatValue();
	        	    
	        	    // Degrees become E6 integers; the cast truncates toward zero and float keeps
	        	    // about seven significant digits, so 151.2093 may land a few units away from
	        	    // 151209300.
	        	    GeoPoint point = new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));
	        	    // Title carries the id after '#'
	        	    OverlayItem overlayitem = new OverlayItem(point, e.getString("company_name")+"#"+e.getString("pharmacy_id"), e.getString("street")+"\n"+e.getString("suburb")+" "+ e.getString("state")+" "+
	    	        		e.getString("postcode"));
	    	        
	        	    itemizedOverlay.addOverlay(overlayitem);
	        	    // The overlay goes on the map once, with its first marker.
	        	    if (i == 0) {
	        	    	mapOverlays.add(itemizedOverlay);
	        	    }
	        	}
	        	
	        	// Adds my location overlay to the map view
			    mapView.getOverlays().add(myLocationOverlay);

			    //Zoom to my location
			    mapController.setZoom(zoomLevel);
			    // Centres on the current fix, which may differ from the one sent with the request.
			    // The zoom set above is the chosen distance's zoomLevel.
			    mapController.animateTo(myLocationOverlay.getMyLocation());
			    
			    
	    } catch (JSONException e) {
	        // A failure partway keeps the markers added so far but skips re-adding the location
	        // overlay and the zoom and centring.
	        Log.e("log_tag", "Error parsing data "+e.toString());
	    }
	}

	@Override
	protected boolean isRouteDisplayed() {
		// Tells the map library that no route is drawn on this map.
		return false;
	}
	
	/**
	 * Main menu opens on top of this screen; back finishes it.
	 */
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.mainMenuBtn:{
				Intent mm = new Intent(this, MainMenuActivity.class);
				startActivity(mm);
				break;
			}
		
			case R.id.backBtn:{
				finish();
				break;
			}
			
			default:
				break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Uses the current fix, not the one from the first request, so moving the device between
		// choices shifts the search centre.
		if(haveLocation){
			GeoPoint myPoint = myLocationOverlay.getMyLocation();
            
            double lat =	myPoint.getLatitudeE6()/1e6;
            double lon = myPoint.getLongitudeE6()/1e6;
            
		    Spinner mySpinner = (Spinner) findViewById(R.id.distance_spinner);
		    String distance_string = mySpinner.getSelectedItem().toString();
            
            // Same label-to-distance and zoom mapping as the first-fix request; zoomLevel is kept
            // in the field so loadJSONResult applies it when this response arrives.
            int distance = 10; // default distance is 10km
            if(distance_string.equals("1 km")) {
            	distance = 1;
            	this.zoomLevel = 16;
            }
            else if(distance_string.equals("5 km")) {
            	distance = 5;
            	this.zoomLevel = 15;
            }
            else if(distance_string.equals("10 km")) {
            	distance = 10;
            	this.zoomLevel = 14;
            }
            else if(distance_string.equals("25 km")){
            	distance= 25;
            	this.zoomLevel = 13;
            }
            else if(distance_string.equals("50 km")){
            	distance = 50;
            	this.zoomLevel = 12;
            }

            AsyncHttpClient client = new AsyncHttpClient();
            final String pharmacies_url = "https://secure.medbooking.example/android/pharmacies.php?latitude="+lat+"&longitude="+lon+"&distance="+distance;
            Log.i("Pharmacies URL", pharmacies_url);
            
            // Each choice sends its own request; if responses come back out of order, the last to
            // arrive sets the markers while the zoom is that of the latest choice.
            client.get(pharmacies_url, new AsyncHttpResponseHandler() {
	        	@Override
	        	public void onSuccess(String response) {
	        		loadJSONResult(response);
	        	}
	        	@Override
	        	public void onFailure(Throwable error, String content) {
	        		MyConstants.showNoResponse(PharmaciesMapActivity.this, pd);
	        	}
	        });
            Log.i("Distance", "Distance =  "+distance);
		}
		
	}
	

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
}
