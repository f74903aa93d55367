/*
 * Lists the locally stored users and, when one is tapped, books the appointment slot described by
 * the launching intent for that user. onCreate loads the stored login and fills the list from the
 * users table. onListItemClick reads the tapped row and passes its fields to makeAppointment,
 * which merges them with intent extras and saved preferences, posts them, and hands the reply to
 * makeAppointmentResultHandler. Booking state is kept in static fields, so the async callback and
 * the dialog handler read what makeAppointment set. When the reply's heading contains "ucces", a
 * fifteen-minute calendar event is created from the slot's day and time.
 */
package com.dorletia.docappointment;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.sql.Date;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentForActivity  extends ListActivity implements View.OnClickListener {
	
	/**
	 * Each helper that uses it opens a new adapter and closes it before returning, so it is never
	 * left open between calls.
	 */
	private UsersDBAdapter udb;
	public static final String PREFS_NAME = "MyPrefsFile";
	public static String surgery_id;
	public static String doctor_id;
	public static String doctor_name;
	public static String patient_id;
	public static String appt_patient_id;
	public static String username;
	public static String password;
	public static String patient_description;
	public static String appt_length;
	public static String appt_pos;
	public static String appt_secs;
	public static String appt_day;
	public static String appt_id;
	public static String appt_time;
	public static String appt_date_time;
	/**
	 * Shown by makeAppointment, then dismissed by the result handler or handed to
	 * MyConstants.showNoResponse on failure. The result handler therefore must only run after
	 * makeAppointment has created it.
	 */
	public ProgressDialog pd;
	private AlertDialog alert;
	public static AppointmentsDBAdapter adb;
	public static String SurgeryName;
	public static String DoctorLocation;
	/**
	 * Read from preferences in makeAppointment and appended after a blank line below the server's
	 * message.
	 */
	public static String surgery_make_appointment_alert;
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appointment_for_list);		
		
		// back stack button
		View mainMenuBtnClick = findViewById(R.id.mainMenuBtn);
		mainMenuBtnClick.setOnClickListener(this);
		View backBtnClick = findViewById(R.id.backBtn);
		backBtnClick.setOnClickListener(this);
        
		
		// getUserLogin runs before the list is filled so the credentials are set before any item can be
		// clicked.
		getUserLogin();
		fillData();	
		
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
	 * Loads the user row with id 1 and takes its columns 10 and 11 as the username and password
	 * sent with each booking. This relies on getUser returning a cursor already positioned on that
	 * row.
	 */
	private void getUserLogin() {
		udb = new UsersDBAdapter(this);
        udb.open();   
 	   long userID = 1;   
 	   Cursor uCursor = udb.getUser(userID);     
 	   	   
 	   username = uCursor.getString(10);
 	   password = uCursor.getString(11);
 	   uCursor.close();
 	   udb.close();
	}
	
	/**
	 * Binds every user row to the list, pairing the from columns with the view ids by index.
	 * first_name and last_name each appear twice because the row layout shows the names in two
	 * places.
	 */
	private void fillData() {
		udb = new UsersDBAdapter(this);
        udb.open();        
		Cursor mCursor = udb.getAllUsers();
		// The activity manages this cursor's lifecycle, so this method does not close it even
		// though udb is closed at the end.
		startManagingCursor(mCursor);
        String[] from = new String[] { "last_name", "first_name", "first_name", "last_name","dob", "mobile" };
        
        SimpleCursorAdapter family_members =
            new SimpleCursorAdapter(this, R.layout.appointment_for, mCursor, from,
            	    new int[] { R.id.lastName, R.id.firstName, R.id.UserDescriptionFN, R.id.UserDescriptionLN, R.id.UserDescriptionDOB, R.id.UserDescriptionMOBILE });
        setListAdapter(family_members);     
        
        udb.close();
	}

	/**
	 * Both buttons start a new activity instead of finishing this one, so this screen stays on the
	 * back stack.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mainMenuBtn:
			Intent mm = new Intent(this, MainMenuActivity.class);
			startActivity(mm);
			break;	
		case R.id.backBtn:
				Intent backIntent = new Intent(this, AppointmentListActivity.class);
				startActivity(backIntent);
				break;		
		default:
				break;
		}
	}
	
	/**
	 * Shows a spinner, then copies the slot details from the intent extras into the static fields
	 * that the result handler later reads. The preference edits are committed before the request
	 * is sent, so the chosen doctor and day are saved whether or not the booking succeeds.
	 */
	private void makeAppointment(String first_name, String last_name, String patient_description, String dob, String email, String mobile, String addUser, String title) {
		pd = new ProgressDialog(this);
    	pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	pd.setMessage("Making appointment...");
    	pd.show();
		Intent intent = getIntent();
		surgery_id = intent.getStringExtra("surgery_id");
		doctor_id = intent.getStringExtra("doctor_id");
		doctor_name = intent.getStringExtra("doctor_name");
		appt_patient_id = intent.getStringExtra("appt_patient_id");
		appt_length = intent.getStringExtra("appt_length");
		appt_pos = intent.getStringExtra("appt_pos");
		appt_secs = intent.getStringExtra("appt_secs");
		appt_day = intent.getStringExtra("appt_day");
		appt_id = intent.getStringExtra("appt_id");
		appt_time = intent.getStringExtra("appt_time");
		appt_date_time = intent.getStringExtra("appt_date_time");
		
		// Mode 0 is MODE_PRIVATE. Keys that are not present come back as "", so an empty
		// patient_id is sent as an empty string.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		patient_id = settings.getString("patient_id", "");
		DoctorLocation = settings.getString("DoctorLocation", "");
		SurgeryName = settings.getString("SurgeryName", "");
		surgery_make_appointment_alert = settings.getString("surgery_make_appointment_alert", "");
		// We need an Editor object to make preference changes.
	    SharedPreferences.Editor editor = settings.edit();	    
	    editor.putString("doctor_id", doctor_id);	
	    editor.putString("doctor_name", doctor_name);
	    editor.putString("firstAppointments", "no");
	    editor.putString("selectedDate", appt_day);
	    editor.commit();
		
		
		RequestParams params = new RequestParams();		
	    params.put("surgery_id", surgery_id);
		params.put("doctor_id", doctor_id);
		params.put("doctor_name", doctor_name);
		params.put("patient_id", patient_id);
		params.put("appt_patient_id", appt_patient_id);
		params.put("first_name", first_name);
		params.put("last_name", last_name);
		params.put("patient_description", patient_description);
		params.put("dob", dob);
		params.put("mobile", mobile);
		params.put("username", username);
		params.put("password", password);
		// Sent as a fixed value for every row, including rows whose addUser is "yes".
		params.put("user_type", "patient");
		params.put("email", email);
		params.put("appt_length", appt_length);
		params.put("appt_pos", appt_pos);
		params.put("appt_secs", appt_secs);
		params.put("appt_day", appt_day);
		params.put("appt_id", appt_id);
		params.put("appt_time", appt_time);
		params.put("appt_date_time", appt_date_time);
		params.put("addUser", addUser);
		params.put("title", title);
		
		Log.i("Make appointment", "appt_id = " + appt_id);

		
		// On success, the response body goes to makeAppointmentResultHandler. On failure, only the
		// no-response notice runs, and it receives pd so it can deal with the spinner.
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://secure.booking-service.example/android/make_appointment_121106.php" , params, new AsyncHttpResponseHandler() {
			
			@Override
		    public void onSuccess(String response) {
				makeAppointmentResultHandler(response);				
		    }
			@Override
		    public void onFailure(Throwable error, String content) {
				MyConstants.showNoResponse(AppointmentForActivity.this, pd);
		    }
		});
		
	}
	
	public void makeAppointmentResultHandler(String response) {
		
		pd.dismiss();
		// Stays empty when the reply is not JSON, so that the reads below end in their catch.
		JSONObject json = new JSONObject();
	    try {
	        json = new JSONObject(response);
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
        try {
       
           // Expects a top-level "result" array whose first object has "message" and "heading". A
           // missing key or an empty array throws, which skips to the catch at the end, so no
           // dialog or event appears.
           JSONArray result = json.getJSONArray("result");	            
           JSONObject appointment = result.getJSONObject(0);
           Log.i("Make appointment result", result.toString());
           String message = appointment.getString("message");
           message = message + "\n\n" + AppointmentForActivity.surgery_make_appointment_alert;
           AlertDialog.Builder builder = new AlertDialog.Builder(this);
	       builder.setTitle(appointment.getString("heading"))
	       .setMessage(message)
	       .setCancelable(false)
	       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   Intent intent = new Intent(AppointmentForActivity.this, MyDrAlertActivity.class);
	        	   startActivity(intent);  
	        	   dialog.cancel();
	           }
	       });
	     
	       alert = builder.create();
	       
	       alert.show();
	       // The message view is looked up after show(), because the dialog's views only exist
	       // once it is shown.
	       TextView textView = (TextView) alert.findViewById(android.R.id.message);	             
	       textView.setTextSize(14);
	     
	       // The substring match accepts headings such as "Success" or "Successful" whatever the
	       // case of their first letter.
	       if(appointment.getString("heading").indexOf("ucces") > - 1){

				// appt_day is read as year-month-day. For example, a month part of 4 becomes
				// Calendar month 3 below, because Calendar months start at 0.
				String[] appt_day_array = appt_day.split("-");
				int year = Integer.valueOf(appt_day_array[0]);           
	            int month = Integer.valueOf(appt_day_array[1]);
	            int day = Integer.valueOf(appt_day_array[2]);
	            
				// the fifth and sixth space-separated parts of appt_time hold "h:mm" and "AM"/"PM"
				String appt_time_array[] = appt_time.split(" ");
				String hours_mins_array[] = appt_time_array[4].split(":");
				int hours = Integer.valueOf(hours_mins_array[0]);
				Log.i("make appt response", "hours =  " + hours_mins_array[0]);
				int minutes = Integer.valueOf(hours_mins_array[1]);
				Log.i("make appt response", "minutes =  " + hours_mins_array[1]);
				int apptTime = (hours * 60 * 60) + (minutes * 60);
				Log.i("make appt response", "apptTime =  " + apptTime);
				String am_pm = appt_time_array[5];
				Log.i("make appt response", "am_pm =  " + am_pm);
				int offset = 0;
				// Converts to 24-hour time: "2:30 PM" gives hours 14, while "12:15 PM" keeps 12.
				if(am_pm.equals("PM") && hours != 12){
					hours = hours + 12;
					Log.i("make appt response", "offset =  " + offset);
	
				}
				
				apptTime = apptTime + offset;
		        
		        Calendar cal = Calendar.getInstance();
		        // Seconds are set to 0, and the fields are read in the device's default time zone.
		        cal.set(year, month - 1, day, hours, minutes, 0);
		        long lDate = cal.getTimeInMillis();
				Log.i("make appt response", "lDate =  " + lDate);
		        Date d = new Date(lDate);
		        Log.i("longtodate", cal.toString());
		        Log.i("longtodate", d.toGMTString());
		        
		        CalendarOrganizer calendar_organizer = new CalendarOrganizer();
		        // The end time is the start plus 900000 ms, which is 15 minutes. The description
		        // uses the patient_description set by onListItemClick and the DoctorLocation
		        // loaded from preferences.
		        calendar_organizer.createEvent((lDate), (lDate + (15 * 60 * 1000)), "Doctor Appointment", "Appointment for:\n" + patient_description + " with " + doctor_name, DoctorLocation, false, this);

	       }
	       
        } catch (JSONException e) {            
           // JSON errors are only logged here, and by this point the spinner has already been
           // dismissed.
           Log.e("log_tag", "Error parsing data " + e.toString());
        }
       
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	    Cursor mCursor = (Cursor) getListView().getItemAtPosition(position);
	    String first_name = mCursor.getString(1);
	    String last_name = mCursor.getString(2);
	    patient_description = mCursor.getString(1) + " " + mCursor.getString(2) + " [DOB: " + mCursor.getString(9) + "] [Ph: " + mCursor.getString(6) + "]";	   
	    String dob = mCursor.getString(9);
	    String email = mCursor.getString(5);
	    String mobile = mCursor.getString(6);
	    String addUser = "";
	    // A column 7 value of "patient" sends addUser "no"; any other value sends "yes".
	    if(mCursor.getString(7).equals("patient")){
	    	addUser = "no";
	    } else {
	    	addUser = "yes";
	    }
	    String title = "";
	    // Column 8 equal to "Male" gives "Mr"; every other value gives "Ms".
	    if(mCursor.getString(8).equals("Male")){
	    	title = "Mr";
	    } else {
	    	title = "Ms";
	    }
	    
	    makeAppointment(first_name, last_name, patient_description, dob, email, mobile, addUser, title);
	}
	

}
