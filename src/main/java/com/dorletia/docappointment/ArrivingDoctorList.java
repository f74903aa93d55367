/*
 * Lets the user pick a doctor at the surgery and records the patient's arrival with that doctor.
 * onCreate loads the surgery id and patient details from the shared preferences file, shows a
 * spinner and requests the doctor list over HTTP. loadJSONResult turns the reply's "doctors" array
 * into list rows. Tapping a row passes that row's DoctorID and DoctorCode to arrivePatient, which
 * sends them with all stored details as query parameters. arrivePatientResultHandler then shows
 * the server's heading and message, and its OK button opens the main menu. The pd field is shared:
 * each request replaces it, and the matching success handler or MyConstants.showNoResponse
 * receives it.
 */
package com.dorletia.docappointment;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrivingDoctorList extends ListActivity implements View.OnClickListener {
	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Static, so all instances share these values. onCreate refreshes them from preferences, and
	 * arrivePatient reads them; a key that was never stored gives "".
	 */
	public static String waiting_surgery_id;
	public static String waiting_first_name;
	public static String waiting_last_name;
	public static String waiting_dob;
	public static String waiting_gender;
	private AlertDialog alert;
	
	public ProgressDialog pd;
	/**
	 * Stays null until loadJSONResult parses a reply; after that it holds the last parsed array.
	 */
	private JSONArray doctors=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doctor_list);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        
        // The beacon screen writes this key. If it has not been written, the request is sent with
        // an empty surgery_id.
        waiting_surgery_id = settings.getString("waiting_surgery_id", "");
		Log.i("waiting_surgery_id","waiting_surgery_id = "+waiting_surgery_id);
		
		waiting_first_name = settings.getString("waiting_first_name", "");
		waiting_last_name = settings.getString("waiting_last_name", "");
		waiting_dob = settings.getString("waiting_dob", "");
		waiting_gender = settings.getString("waiting_gender", "");
	    
        
        
        // This dialog is dismissed in loadJSONResult, or by onFailure when the fetch fails.
        pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("Fetching doctors...");
		pd.show();
		AsyncHttpClient client = new AsyncHttpClient();
		
		// The handlers run after onCreate has returned. onSuccess passes the raw body to
		// loadJSONResult, and the buttons below are wired before any reply arrives.
		client.get("https://secure.surgerybooking.example/apps/wating_room_doctors.php?surgery_id=" + waiting_surgery_id,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				loadJSONResult(response);
			}
			@Override
			public void onFailure(Throwable error, String content) {
				MyConstants.showNoResponse(ArrivingDoctorList.this, pd);
			}
		});
		
		View backBtnClick = findViewById(R.id.backBtn);
		backBtnClick.setOnClickListener(this);
		View mainMenuBtnClick = findViewById(R.id.mainMenuBtn);
		mainMenuBtnClick.setOnClickListener(this);		
	}
    
    
    
    public void loadJSONResult(String response) {
		// Each row is a map keyed by the JSON field names. onListItemClick later reads DoctorID
		// and DoctorCode back from the map the list returns.
		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

		// Stays empty when the reply is not JSON, so that the reads below end in their catch.
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(response);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			// A missing "doctors" key, or a missing field in any entry, throws and ends the loop.
			// Rows already added stay: if the third entry lacks PractitionerID, only the first two
			// are shown.
			doctors = json.getJSONArray("doctors");
			

			// looping through doctors
			for (int i = 0; i < doctors.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				JSONObject e = doctors.getJSONObject(i);

				map.put("FullName", e.getString("FullName"));
				map.put("DoctorCode",e.getString("DoctorCode"));
				map.put("DoctorID",e.getString("DoctorID"));
				map.put("PractitionerID",e.getString("PractitionerID"));
				mylist.add(map);

			}

		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}

		// Each map becomes one row of the doctor layout, with the doctor's FullName shown in the
		// FullName view.
		ListAdapter adapter = new SimpleAdapter(this, mylist,
				R.layout.doctor, new String[] { "FullName", "" },
				new int[] { R.id.FullName, R.id.DoctorLocation });

		setListAdapter(adapter);

		final ListView lv = getListView();
		// Typed characters narrow the visible rows.
		lv.setTextFilterEnabled(true);
		
		// Runs even after a parse error, so the user sees an empty or partial list instead of a
		// spinner that never closes.
		pd.dismiss();

	}
    
    
    
    
    @Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the analytics tracker counts this screen only
		// while it is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
    
    
    /**
     * The main menu button opens a new MainMenuActivity and leaves this one on the back stack. The
     * back button finishes this screen and returns to the previous one.
     */
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mainMenuBtn:
			Intent mm = new Intent(ArrivingDoctorList.this, MainMenuActivity.class);
			startActivity(mm);
			break;
		case R.id.backBtn:
			finish();
			break;
		}
	}
    
    
    private void arrivePatient(String doctor_id, String doctor_code) {
		// Replaces the spinner that loadJSONResult already dismissed. Later failure or success
		// handling acts on this new one.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("Arriving you at the surgery...");
		pd.show();
		
				
		
		 // Every value goes through encode, so spaces or ampersands inside a value cannot split
		 // the parameters. For example, a last name "O Neil & Co" is sent as "O+Neil+%26+Co".
		 String url = "https://secure.surgerybooking.example/apps/add_to_wating_room.php?surgery_id=" + encode(waiting_surgery_id) + "&doctor_id=" + encode(doctor_id) + "&doctor_code=" + encode(doctor_code) + "&first_name=" + encode(waiting_first_name) + "&last_name=" + encode(waiting_last_name) + "&dob=" + encode(waiting_dob) + "&gender=" + encode(waiting_gender);
		 Log.i("ASrrive URL", url);
		 
		 AsyncHttpClient client = new AsyncHttpClient();
			client.get(url,new AsyncHttpResponseHandler() {
						
						@Override
						public void onSuccess(String response) {
							arrivePatientResultHandler(response);
						}
						@Override
						public void onFailure(Throwable error, String content) {
							MyConstants.showNoResponse(ArrivingDoctorList.this, pd);
						}
					});
	}
	
	// Encodes a value for use as a query parameter
	private static String encode(String value) {
		try {
			// String.valueOf turns a null into the text "null", so the encoder never receives
			// null. UTF-8 is a charset every Java platform must support, so the catch is reached
			// only in theory, and it then returns the value unencoded.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}
	
	public void arrivePatientResultHandler(String response) {
		// Dismissed before parsing, so the spinner closes even when the reply cannot be read.
		pd.dismiss();
		JSONArray JSONResult = null;
		
		// Stays empty when the reply is not JSON, so that the reads below end in their catch.
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(response);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			// Only the first element of "result" is used. A missing or empty array, or a missing
			// message or heading, jumps to the catch, which logs the error and shows no dialog.
			JSONResult = json.getJSONArray("result");
			JSONObject e = JSONResult.getJSONObject(0);
			Log.i("Make appointment result", JSONResult.toString());
			
			
			
			
			String message = e.getString("message");
			
			
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The dialog cannot be cancelled, so OK is the only way to close it, and OK always
				// goes on to the main menu.
				builder.setTitle(e.getString("heading"))
						.setMessage(message)
				       .setCancelable(false)
				       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   Intent intent = new Intent(ArrivingDoctorList.this, MainMenuActivity.class);	
				   			   startActivity(intent);
				        	   dialog.cancel();
				           }
				       });
				alert = builder.create();
				alert.show();
			
			
		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}
		
		
		
	}
    
    
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		@SuppressWarnings("unchecked")
		HashMap<String, String> o = (HashMap<String, String>) l.getItemAtPosition(position);
		String doctor_id = "";
			// If the map lacks this key, get returns null, which encode later sends as "null".
			doctor_id=o.get("DoctorID");
			String doctor_code=o.get("DoctorCode");
			
			
			
			arrivePatient(doctor_id,doctor_code);
			


	}

}
