/*
 * Shows the contact details of one pharmacy whose id arrives in the launching intent's pharmacy_id
 * extra. onCreate shows a spinner dialog and starts an HTTP request for that id. On success the
 * body goes to loadJSONResult, which dismisses the dialog and writes the fields into one TextView.
 * On failure the dialog is handed to MyConstants.showNoResponse. onClick handles the main-menu and
 * back buttons.
 */
package com.dorletia.docappointment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PharmacyDetailActivity extends Activity implements View.OnClickListener{
	private JSONArray pharmacies;
	/**
	 * Shown in onCreate and closed either by loadJSONResult or by MyConstants.showNoResponse when
	 * the request fails.
	 */
	public ProgressDialog pd;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pharmacy_details);
        
        View mainMenuBtnClick = findViewById(R.id.mainMenuBtn);
        mainMenuBtnClick.setOnClickListener(this);
        
        View backBtnClick = findViewById(R.id.backBtn);
        backBtnClick.setOnClickListener(this);
        
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage("Fetching pharmacy details...");
        pd.show();
        
        Intent i = getIntent();
        // A missing extra yields null, which the concatenation below writes into the query as the
        // text null.
        String pharmacy_id = i.getStringExtra("pharmacy_id");
        
        AsyncHttpClient client = new AsyncHttpClient();
        
        final String details_url = "https://secure.medbooking.example/android/pharmacy_details.php?pharmacy_id=" + pharmacy_id;
        Log.i("details_url", "details_url = "+details_url);
        client.get(details_url, new AsyncHttpResponseHandler() {
        	@Override
        	public void onSuccess(String response) {
        		loadJSONResult(response);
        	}
        	@Override
        	public void onFailure(Throwable error, String content) {
        		MyConstants.showNoResponse(PharmacyDetailActivity.this, pd);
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
	
	public void loadJSONResult(String response){
		// Dismissed before parsing so the dialog goes away even when the body is not valid JSON.
		pd.dismiss();
		JSONObject json = null;
	    try {
	    	json = new JSONObject(response);
	    } catch (JSONException e1) {
	    	e1.printStackTrace();
	    }
	    if (json == null) {
	    	return;
	    }
	    
	    try {
	    	pharmacies = json.getJSONArray("pharmacies");// parse response
	    	Log.i("details", "details = "+pharmacies);
	    	
	        	// Every element writes the same TextView, so only the last one stays visible; an
	        	// empty array leaves the layout's text unchanged.
	        	for (int i = 0; i < pharmacies.length(); i++) {
	        	    JSONObject e = pharmacies.getJSONObject(i);
	        	    
	        	    TextView pharmacyDetailsText = (TextView)findViewById(R.id.pharmacyDetail);
	    	        // A missing key makes getString throw, which skips this element's text and the
	    	        // rest of the loop.
	    	        pharmacyDetailsText.setText(e.getString("company_name")+"\n"+
	    	        		e.getString("street")+"\n"+e.getString("suburb")+" "+ e.getString("state")+" "+
	    	        		e.getString("postcode")+"\nPhone: "+e.getString("phone")+"\nMobile: "+
	    	        		e.getString("mobile")+"\nToll Free: "+e.getString("toll_free")+"\nAfter Hours: "+
	    	        		e.getString("after_hours")+"\nWebsite: "+e.getString("website")+"\nEmail: "+
	    	        		e.getString("email"));
	        	}
	        
	        
	    } catch (JSONException e) {
	        Log.e("log_tag", "Error parsing data "+e.toString());
	    }
	}
	
	public void onClick(View v) {
		switch(v.getId())
		{
			// Opens the main menu on top of this screen without finishing it; back instead closes
			// this screen.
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
}
