/*
 * Fetches the doctors of the surgery whose id is in preferences and lists them under a fixed first
 * row. onCreate shows the spinner and starts the request. loadJSONResult builds the rows and
 * closes the spinner, while a failed request closes it through MyConstants.showNoResponse.
 * onListItemClick writes the choice into the shared preferences and opens either the appointment
 * list or the calendar.
 */
package com.dorletia.docappointment;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the doctors of the surgery stored in preferences. The first row asks for the first
 * available appointments of all of them; a doctor's row opens the calendar for that doctor.
 */
public class DoctorsListActivity extends ListActivity implements OnClickListener {

	public static final String PREFS_NAME = "MyPrefsFile";
	private JSONArray doctors;

	/**
	 * Shown while the request runs; loadJSONResult or the failure path dismisses it.
	 */
	public ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doctor_list);

        pd = new ProgressDialog(this);
    	pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("Fetching doctors...");
		pd.show();

        // An empty id is still sent when no surgery was stored.
        String surgery_id = getSharedPreferences(PREFS_NAME, 0).getString("surgery_id", "");

    	/// Fetch list of the surgery's doctors ///////////////////////////////////
    	AsyncHttpClient client = new AsyncHttpClient();
    	String url = "https://secure.clinicbooking.example/android/doctors.php?surgery_id="+surgery_id;

        // The request is asynchronous: onCreate goes on at once and one of the two callbacks runs
        // later.
        client.get(url,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                loadJSONResult(response);
            }
            @Override
            public void onFailure(Throwable error, String content) {
                MyConstants.showNoResponse(DoctorsListActivity.this, pd);
            }
        });

     // Listeners buttons
    	View backBtnClick = findViewById(R.id.backBtn);
	    backBtnClick.setOnClickListener(this);

	    View mainMenuBtnClick = findViewById(R.id.mainMenuBtn);
	    mainMenuBtnClick.setOnClickListener(this);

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

    /**
     * Takes the raw reply body; doctor rows keep the reply's order, after the header row.
     */
    public void loadJSONResult(String response) {

    	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("FullName", "First Available Appointment");
        map.put("DoctorLocation", "All doctors, within the next two days");
        // This header row must stay at position 0: onListItemClick treats position 0 as the
        // first-available request, and the row has no PractitionerID.
        mylist.add(map);

 	    // Stays empty when the reply is not JSON, so that the reads below end in their catch.
 	    JSONObject json = new JSONObject();
		try {
			json = new JSONObject(response);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

    	try{
            // A reply without a doctors array leaves only the header row; an error partway through
            // the array keeps the doctors read before it.
            doctors = json.getJSONArray("doctors");

            for(int i=0;i<doctors.length();i++){

                map = new HashMap<String, String>();

            	JSONObject e = doctors.getJSONObject(i);

            	map.put("PractitionerID",e.getString("PractitionerID"));
            	map.put("FullName",e.getString("FullName"));
            	map.put("DoctorLocation",e.getString("DoctorLocation"));
            	// Only FullName and DoctorLocation are shown; the id and DoctorNewPatients ride
            	// along in the map for the click handler.
            	map.put("DoctorNewPatients",e.getString("DoctorNewPatients"));

            	mylist.add(map);
            }
	    }
        catch (JSONException e) {
            Log.e("log_tag", "Error parsing data "+e.toString());
	    }

        ListAdapter adapter = new SimpleAdapter(this, mylist , R.layout.doctor,
                        new String[] { "FullName", "DoctorLocation" },
                        new int[] { R.id.FullName, R.id.DoctorLocation });

        setListAdapter(adapter);

        // Dismissed last, once the rows are in place, both after a good reply and after one that
        // could not be read.
        pd.dismiss();
    }

	@Override
	public void onClick(View v) {
	        switch(v.getId()) {
	        case R.id.mainMenuBtn:
	        		Intent mm = new Intent(DoctorsListActivity.this, MainMenuActivity.class);
	        		DoctorsListActivity.this.startActivity(mm);
	                break;

	        case R.id.backBtn:
					DoctorsListActivity.this.finish();
	                break;

	        }
        }

	/**
	 * Whatever row is tapped, today's date is formatted and the choice committed before the next
	 * screen starts, so that screen reads current values.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {

        @SuppressWarnings("unchecked")
		HashMap<String, String> o = (HashMap<String, String>) l.getItemAtPosition(position);

		// Today's date, zero-padded yyyy-MM-dd
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
		String currentDateandTime = sdf.format(Calendar.getInstance().getTime());

	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();

	    // firstAppointments "yes" with today as selectedDate asks for the earliest slots of all
	    // the doctors.
	    if (position == 0) {
	    	// First available appointments of all the surgery's doctors
	    	editor.putString("firstAppointments", "yes");
	    	editor.putString("selectedDate", currentDateandTime);
	    	editor.commit();

	    	Intent a = new Intent(DoctorsListActivity.this, AppointmentListActivity.class);
	    	startActivity(a);
	    } else {
	    	// A doctor row stores the practitioner's id, name, new-patient flag and location;
	    	// firstAppointments goes back to "no".
	    	editor.putString("doctor_id", o.get("PractitionerID"));
	    	editor.putString("doctor_name", o.get("FullName"));
	    	editor.putString("DoctorNewPatients", o.get("DoctorNewPatients"));
	    	editor.putString("DoctorLocation", o.get("DoctorLocation"));
	    	editor.putString("firstAppointments", "no");
	    	editor.commit();

	    	Intent a = new Intent(DoctorsListActivity.this, CalendarView.class);
	    	// The calendar opens on the month of today's date.
	    	a.putExtra("date", currentDateandTime);
	    	startActivity(a);
	    }
	}

}
