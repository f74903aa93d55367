/*
 * Shows a surgery's or doctor's appointments and lets the user book a free slot or cancel one of
 * their own. onCreate reads the surgery, doctor, user and mode from shared preferences and loads
 * the user's email from the local users database. It then calls getAppointments, which posts every
 * stored user as a description string, plus the patient-type user's login, to the server.
 * appointmentsResultHandler turns the JSON reply into Appointment rows for the list. A tap either
 * opens AppointmentForActivity for a free slot, gated by a doctor code when the doctor takes no
 * new patients, or asks to cancel; the cancel reply is shown and the list is fetched again. Each
 * request puts a new spinner in pd, which the reply handlers dismiss.
 */
package com.dorletia.docappointment;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentListActivity extends ListActivity implements View.OnClickListener {

    /**
     * Name of the shared preferences file; every read and write here opens it with mode 0, the
     * private mode.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Static, so it is kept across instances; it is appended to the success message in
	 * cancelAppointmentResultHandler.
	 */
	public static String surgery_cancel_appointment_alert;
    public String surgery_id;
    public String surgery_name;
    public String doctor_id;
    public String doctor_name;
    /**
     * Defaults to 0 when the key is absent; getPatient uses it to pick the user row.
     */
    public long user_id;
	/**
	 * Holds the most recently built dialog; each new dialog replaces the reference.
	 */
	private AlertDialog alert;
    /**
     * Set on each list tap; the dialog callbacks read this field when their button is pressed, not
     * a copy taken at tap time.
     */
    public Appointment selectedAppt;
	/**
	 * Replaced by a new spinner for each request; the handlers and failure callbacks all use
	 * whichever one was assigned last.
	 */
	public ProgressDialog pd;    
    public String email;
    private JSONArray appointments;
	private UsersDBAdapter udb;
	private UsersDBAdapter udbAppt;
    /**
     * "yes" selects first-available mode: another endpoint, the practitioner name taken from each
     * entry, and a different empty-list message. Any other value, including the default "", gives
     * per-doctor mode.
     */
    public String firstAppointments;
    /**
     * Sent unchanged as apptDate; it defaults to "" when never stored.
     */
    public String selectedDate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The layout must provide surgeryNameText, doctorNameText, backBtn, mainMenuBtn and, as
	    // ListActivity requires, a ListView with id android.R.id.list.
	    setContentView(R.layout.appointment_list);

		// get shared preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

		// get SP data
        surgery_id = settings.getString("surgery_id", "");
        surgery_name = settings.getString("surgery_name", "");
        surgery_cancel_appointment_alert = settings.getString("surgery_cancel_appointment_alert", "");
		doctor_id = settings.getString("doctor_id", "");
		doctor_name = settings.getString("doctor_name", "");
		
		user_id = settings.getLong("user_id", 0);
		firstAppointments = settings.getString("firstAppointments", "");
		selectedDate = settings.getString("selectedDate", "");
		TextView sn = (TextView) findViewById(R.id.surgeryNameText);
		sn.setText(surgery_name);
		TextView dn = (TextView) findViewById(R.id.doctorNameText);
		dn.setText(doctor_name);

		// add onClickListeners
		View backBtnClick = findViewById(R.id.backBtn);
		backBtnClick.setOnClickListener(this);
		View mainMenuBtnClick = findViewById(R.id.mainMenuBtn);
		mainMenuBtnClick.setOnClickListener(this);	        
		
    	// get the patient detials
    	getPatient(user_id);
        
        // get data from server
        getAppointments();
	}
	
	/**
	 * Reports the activity as started to Google Analytics through EasyTracker; it is paired with
	 * activityStop in onStop.
	 */
	public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    /**
     * Ends the analytics activity session opened in onStart.
     */
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    // Get patient details
    private void getPatient(long u) {
    	// Reads column 5 as the email without moving the cursor, so getUser must return a cursor
    	// already on the user's row. This runs synchronously before the request in onCreate, so
    	// email is set before any tap can use it.
    	Log.i( "UpdatePatient", "getPatient user_id = " + u);
    	udb = new UsersDBAdapter(this);
		udb.open();
    	Cursor mCursor = udb.getUser(u);
    	// populate text fields
    	email = mCursor.getString(5);
    	// Only email outlives this method; the cursor and the database are both closed here.
    	mCursor.close();
        udb.close();
    }

	// get list of appointments from server
	private void getAppointments() {
    	// get list of patient data & convert to string
    	udbAppt = new UsersDBAdapter(this);
    	udbAppt.open();
    	// Every stored user, of any type, becomes one entry in the description string.
    	Cursor mCursor = udbAppt.getAllUsers();
		// Example for two users: "*A B [DOB: 05/03/1990] [Ph: 123]*,*C D [DOB: 11/12/1985] [Ph:
		// 456]*".
		String pracsoft_description = "";
		String liUsername = "";
		String liPassword = "";
		String liUserType = "";
		// On an empty table isAfterLast is true at once, so an empty description and empty login
		// fields are sent.
		mCursor.moveToFirst();
		while(! mCursor.isAfterLast()) {                   // chk if all the records r read
        	String first_name = mCursor.getString(1);
            String last_name = mCursor.getString(2);
            String mobile = mCursor.getString(6);
            String user_type = mCursor.getString(7);
            String dob = mCursor.getString(9);
            // Pad day and month of the date of birth to two digits
            String separated[] = dob.split("/");
            // dd/MM/yyyy
            String year = separated[2];
            String month = separated[1];
            // The DOB must contain at least two slashes or the index 2 read above throws. Example:
            // "5/3/1990" becomes "05/03/1990"; the year is kept as it is.
            if (month.length() == 1) { month = "0" + month; }
            String day = separated[0];
            if (day.length() == 1) { day = "0" + day; }
            String dob_formattted = day + "/" + month + "/" + year;
            String username = mCursor.getString(10);
            String password = mCursor.getString(11);
	    	// Only the last row gets no trailing comma, so entries end up comma-separated with
	    	// none at the end.
	    	if(mCursor.isLast() == true) {
	    		pracsoft_description = pracsoft_description + "*" + first_name + " " + last_name + " [DOB: " + dob_formattted + "] [Ph: " + mobile + "]*";
	    	} else {
	    		pracsoft_description = pracsoft_description + "*" + first_name + " " + last_name + " [DOB: " + dob_formattted + "] [Ph: " + mobile + "]*,";
	    	}
	    	// If several rows have type "patient", the last one read supplies the login; if none
	    	// do, empty strings are sent.
	    	if (user_type.equals("patient")) {
	    		liUsername = username;
	    		liPassword = password;
	    		liUserType = user_type;
	    	}
            mCursor.moveToNext();
        }
    	mCursor.close();
        udbAppt.close();
    	
    	// generate appointments request
        String apptURL;
        // The mode flag picks the endpoint; any value other than "yes" uses the per-doctor one.
        if (firstAppointments.equals("yes")) {
	        apptURL = "https://api.example/android/first_appointments_130329.php";	        
        } else {
            apptURL = "https://api.example/android/appointments_121106.php";
        }
        Log.i("apptURL", "apptURL = " + apptURL);
	    RequestParams params = new RequestParams();
	    params.put("surgery_id", surgery_id);
	    params.put("doctor_id", doctor_id);
	    params.put("username", liUsername);
	    params.put("password", liPassword);
	    params.put("user_type", liUserType);
	    params.put("pracsoftDescrip", pracsoft_description);
	    params.put("apptDate", selectedDate);
	    // The spinner is shown before the post; appointmentsResultHandler dismisses it, and on
	    // failure it is handed to MyConstants.showNoResponse.
	    pd = new ProgressDialog(this);
	    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    pd.setMessage("Getting appointments...");
	    pd.show();
		AsyncHttpClient client = new AsyncHttpClient();
        // AsyncHttpClient runs its callbacks on the looper of the thread that made the call, here
        // the UI thread, so the handler can update views directly.
        client.post(apptURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
		        appointmentsResultHandler(response);
            }
            @Override
            public void onFailure(Throwable error, String content) {
                MyConstants.showNoResponse(AppointmentListActivity.this, pd);
            }
        });			
	}

    /**
     * Always ends by setting the list adapter and dismissing pd, even after a parse error. In that
     * case the list is replaced by whatever was parsed, possibly nothing.
     */
    public void appointmentsResultHandler(String response) {
		// Parse JSON data
		ArrayList<Appointment> appts = new ArrayList<Appointment>();
        // Stays empty when the reply is not JSON, so that the reads below end in their catch.
        JSONObject json = new JSONObject();
        try{
   		   json = new JSONObject(response);
        } catch(JSONException e) {
           e.printStackTrace();
        }
        try{ 	  
 		   // A reply with no "appointments" array throws here and is only logged, so no dialog
 		   // appears and the list is empty.
 		   appointments = json.getJSONArray("appointments");
		   Log.i( "Appointments", "appointments = " + appointments);
		   if (appointments.length() != 0) {
			   // Each entry must have every key read below; a missing key throws and ends the
			   // loop, but the entries already added are still shown.
			   for(int i=0;i<appointments.length();i++){			   			   		
				   JSONObject e = appointments.getJSONObject(i);
	               // Get appointment information
				   String practitionerID = e.getString("PractitionerID");
	               String practitionerName = "";
				   String doctorNewPatients = e.getString("DoctorNewPatients");
				   String patientID = e.getString("PatientID");
				   String apptDate = e.getString("ApptDate");
				   String apptDescription = e.getString("ApptDescription");
				   String apptDateTime = e.getString("ApptDateTime");
				   String apptInfo;
				   // Example: in first mode with PractitionerName "Dr X" this gives "Available
				   // with Dr X". In doctor mode, an empty ApptInfo gives "Available with " plus
				   // doctor_name. Otherwise the server's text is kept and practitionerName stays
				   // "". onListItemClick uses that prefix to tell free slots from the user's
				   // bookings.
				   if (e.getString("ApptInfo").equals("") ||  firstAppointments.equals("yes")) {
					   if (firstAppointments.equals("yes")) {
						   apptInfo = "Available with " + e.getString("PractitionerName");
						   practitionerName = e.getString("PractitionerName");					   
					   } else {
						   apptInfo = "Available with " + doctor_name;
						   practitionerName = doctor_name;
					   }
				   } else {
					   apptInfo = e.getString("ApptInfo");					   
				   }
				   String apptType = e.getString("ApptType");
				   String appLength = e.getString("ApptLength");
				   String appPos = e.getString("ApptPos");
				   String appSecs = e.getString("ApptSecs");
				   String apptID = e.getString("ApptID");
				   // The argument order must match the Appointment constructor; several fields are
				   // Strings, so a swap would still compile.
				   Appointment newAppt = new Appointment(practitionerID, practitionerName, doctorNewPatients, patientID, apptDate, apptDescription, apptDateTime, apptInfo, apptType, appLength, appPos, appSecs, apptID); 
				   appts.add(newAppt);
			   }			   
			   for (int i=0;i<appts.size();i++){
					Log.i( "appts", appts.get(i).apptInfo);
				}			   
		   } else {
			   String heading;
			   String message;
			   // An empty array shows a dialog that cannot be cancelled, and its OK button closes
			   // this screen.
			   if (firstAppointments.equals("yes")) {
				   heading = "No Appointments!";
				   message = "There are no online appointments available for this surgery within the next two days.\n\n" +
		   			"Please select any doctor from the doctors list to see all appoinments.";
			   } else {
				   heading = "No Appointments!";
				   message = "There are no online appointments available for this doctor this month.\n\n" +
		   			"Please try another doctor or another month.";				   
			   }
		       AlertDialog.Builder builder = new AlertDialog.Builder(this);
		       builder.setTitle(heading)
		    	   .setMessage(message)
		    	   .setCancelable(false)
		           .setNegativeButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		    		   dialog.cancel();
		    		   finish();
		           }
		       });
		       alert = builder.create();
		       alert.show();			   
		   }		  
        }catch(JSONException e){        
   	       Log.e("log_tag", "Error parsing data "+e.toString());
        }	
        
        // Create an array adapter to populate the list view
        AppointmentAdapter appointmentAdapter = new AppointmentAdapter(this, R.layout.appointment, appts);
        // Get the list view and add the adapter
        ListView apptList = (ListView) findViewById(android.R.id.list);
        apptList.setAdapter(appointmentAdapter);
        // Dismiss progress dialog
        pd.dismiss();		
	}
		
	/**
	 * The main menu button starts MainMenuActivity and leaves this screen on the back stack; the
	 * back button closes this screen.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mainMenuBtn:
				Intent mm = new Intent(this, MainMenuActivity.class);
				startActivity(mm);
				break;
			case R.id.backBtn:
				finish();
				break;
		}
	}

	/**
	 * Posts the selected appointment's details, the user's email and the patient_id from
	 * preferences; the reply goes to cancelAppointmentResultHandler.
	 */
	private void cancelAppointment(Appointment selectedAppt) {
		pd = new ProgressDialog(this);
	    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    pd.setMessage("Cancelling appointment...");
	    pd.show();

        // get shared preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        // get patient_id
        String patient_id = settings.getString("patient_id", "");

		// generate cancel appointment request
	    String cancelURL = "https://api.example/android/cancel_appointment_121106.php";
	    RequestParams params = new RequestParams();
	    params.put("surgery_id", surgery_id);
	    params.put("doctor_id", selectedAppt.practitionerID);
        // Single quotes are doubled, for example "a'b" becomes "a''b".
        String escaped_doctor_name = doctor_name.replaceAll("'","''");
	    params.put("doctor_name", escaped_doctor_name);
	    params.put("appt_patient_id", selectedAppt.patientID);
	    params.put("user_type", "patient");
	    params.put("email", email);
	    params.put("appt_length", selectedAppt.apptLength);
	    params.put("appt_pos", selectedAppt.apptPos);
	    params.put("appt_secs", selectedAppt.apptSecs);
	    params.put("appt_day", selectedAppt.apptDate);
	    params.put("appt_id", selectedAppt.apptID);
        params.put("appt_time", selectedAppt.apptDateTime);
	    params.put("appt_info", selectedAppt.apptInfo);
        String escaped_appointment_info = selectedAppt.apptInfo.replaceAll("'", "''");
        params.put("doctor_name", escaped_doctor_name);
        params.put("patient_id", patient_id);
        Log.i("apptID", "apptID = " + selectedAppt.apptID);
        Log.i("Cancel", params.toString());
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(cancelURL, params, new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String response) {
			cancelAppointmentResultHandler(response);
			}
		@Override
		public void onFailure(Throwable error, String content) {
			MyConstants.showNoResponse(AppointmentListActivity.this, pd);
			}
		});
	}
	
	/**
	 * The spinner is dismissed first, so it closes even when the reply cannot be parsed.
	 */
	public void cancelAppointmentResultHandler(String response) {
		pd.dismiss();
		
		// Stays empty when the reply is not JSON, so that the reads below end in their catch.
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(response);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try{
		JSONArray result = json.getJSONArray("result");
		Log.i("Cancel JSON", result.toString());
		// Only the first result is read; an empty or missing array throws, is logged, and then no
		// dialog is shown and the list is not reloaded.
		JSONObject e = result.getJSONObject(0);
		String message;
		// Success is a case-sensitive substring test: "Success" and "successful" both match. It
		// then shows a fixed message plus the surgery's alert text; any other heading shows the
		// server's message.
		if (e.getString("heading").indexOf("ucces") > -1) {
			message = "Your appointment has been cancelled.\n\nPlease make sure you delete it from your calendar.";
            message = message + "\n\n" + surgery_cancel_appointment_alert;
		} else {
			message = e.getString("message"); 
		}
	       AlertDialog.Builder builder = new AlertDialog.Builder(this);
	       builder.setTitle(e.getString("heading"))
	    	   .setMessage(message)
	    	   .setCancelable(false)
	           .setNegativeButton("OK", new DialogInterface.OnClickListener() {
	           // OK opens MyDrAlertActivity and then closes the dialog.
	           public void onClick(DialogInterface dialog, int id) {
	    		   Intent intent = new Intent(AppointmentListActivity.this, MyDrAlertActivity.class);
				   startActivity(intent);
	    		   dialog.cancel();	    		   
	           }
	       });
	       alert = builder.create();
	       alert.show();

	       // The message view exists only once the dialog has been shown, which is why this lookup
	       // follows show(); getAppointments then reloads the list with a new spinner.
	       TextView textView = (TextView) alert.findViewById(android.R.id.message);
	       textView.setTextSize(14);

	       // update appointments list
	       getAppointments();
		} catch(JSONException e){        
	       Log.e("log_tag", "Error parsing data "+e.toString());
	    }		
	}

    /**
     * Chooses between three cases: a free slot whose doctor takes no new patients, any other free
     * slot, and the user's own booking.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
       selectedAppt = (Appointment) l.getItemAtPosition(position);
	   // The "Available with " prefix is added in appointmentsResultHandler; -1 means the row
	   // carries the server's own ApptInfo and is treated as a booking.
	   int available = selectedAppt.apptInfo.indexOf("Available with ");
       // The code is asked before booking a free appointment, not to cancel an own booking.
       if (available > -1 && selectedAppt.doctorNewPatients.equals("no")) {
    	   // The doctor code asked for here is checked against the appointment's practitionerID
    	   // before the booking screen opens.
    	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
           builder.setTitle("Doctor's Own Patients");
           builder.setMessage("This doctor will only see his or her own patients.\nPlease enter the doctor's online code to identify yourself as a patient of this doctor.\nThe doctor's online code can be obtained from the doctor or surgery reception.");

           // Set an EditText view to get user input 
           final EditText input = new EditText(this);
           input.setLines(1);
           // Labels the keyboard's action key; the dialog does not react to that key, only to its
           // buttons.
           input.setImeActionLabel("Custom text", KeyEvent.KEYCODE_ENTER);
           builder.setView(input);

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              Editable value = input.getText();
              // An exact, case-sensitive comparison with no trimming, so " 12" does not match a
              // practitionerID of "12".
              if (value.toString().equals(selectedAppt.practitionerID)) {
 			     // get shared preferences
			     SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			     // Saves the chosen doctor to preferences, with DoctorNewPatients set to "yes",
			     // before the booking screen starts.
			     SharedPreferences.Editor editor = settings.edit();
			     editor.putString("doctor_id", selectedAppt.practitionerID);
			     editor.putString("doctor_name", selectedAppt.practitionerName);
			     editor.putString("DoctorNewPatients", "yes");
			     editor.commit();
			     // Passes the same extras as the direct booking path below; appt_time carries
			     // apptDescription and appt_date_time carries apptDateTime.
			     Intent intent = new Intent(AppointmentListActivity.this, AppointmentForActivity.class);
			     intent.putExtra("surgery_id", surgery_id);
			     intent.putExtra("doctor_id", selectedAppt.practitionerID);
			     intent.putExtra("doctor_name", selectedAppt.practitionerName);
			     intent.putExtra("appt_patient_id", selectedAppt.patientID);
			     intent.putExtra("email", email);
			     intent.putExtra("appt_length", selectedAppt.apptLength);
			     intent.putExtra("appt_pos", selectedAppt.apptPos);
			     intent.putExtra("appt_secs", selectedAppt.apptSecs);
			     intent.putExtra("appt_day", selectedAppt.apptDate);
			     intent.putExtra("appt_id", selectedAppt.apptID);
			     intent.putExtra("appt_time", selectedAppt.apptDescription);
                 intent.putExtra("appt_date_time", selectedAppt.apptDateTime);
			     intent.putExtra("appt_info", selectedAppt.apptInfo);
			     startActivity(intent);
             } else {
                  // A wrong code shows a centred toast; the dialog still closes, so the user must
                  // tap the slot again.
                  Context context = getApplicationContext();
                  CharSequence text = "Incorrect Doctor Code!\n\nPlease try again.";
                  int duration = Toast.LENGTH_LONG;
                  Toast toast = Toast.makeText(context, text, duration);
                  toast.setGravity(Gravity.CENTER, 0, 0);
                  toast.show();
              }
            }
          });

          // The listener does nothing; the dialog closes by itself when the button is pressed.
          builder.setNegativeButton("Cancel",
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
          });

          alert = builder.create();
          alert.show();    	   
       } else if (available > -1) {		    	   
       		// Reached for free slots whose DoctorNewPatients is anything other than "no",
       		// including an empty value.
       		Intent intent = new Intent(this, AppointmentForActivity.class);
       		intent.putExtra("surgery_id", surgery_id);
       		intent.putExtra("doctor_id", selectedAppt.practitionerID);
       		intent.putExtra("doctor_name", selectedAppt.practitionerName);
       		intent.putExtra("appt_patient_id", selectedAppt.patientID);
       		intent.putExtra("email", email);
       		intent.putExtra("appt_length", selectedAppt.apptLength);
       		intent.putExtra("appt_pos", selectedAppt.apptPos);
       		intent.putExtra("appt_secs", selectedAppt.apptSecs);
       		intent.putExtra("appt_day", selectedAppt.apptDate);
       		intent.putExtra("appt_id", selectedAppt.apptID);
       		intent.putExtra("appt_time", selectedAppt.apptDescription);
       		intent.putExtra("appt_date_time", selectedAppt.apptDateTime);
       		intent.putExtra("appt_info", selectedAppt.apptInfo);
       		startActivity(intent);	    		       		   
       } else {
    	   // A row without the free-slot prefix is taken as the user's booking; on confirmation,
    	   // cancelAppointment posts it.
    	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	   builder.setTitle("Cancel Appointment!")
    	   	   .setMessage("Are you sure you would like to cancel this appointment?")
    	   	   .setCancelable(false)
    	   	   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	   		   public void onClick(DialogInterface dialog, int id) {
					   // Passes the field's value at the moment OK is pressed.
					   cancelAppointment(selectedAppt);
					   dialog.cancel();
    	   		   }
               }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    			   public void onClick(DialogInterface dialog, int id) {
    				   dialog.cancel();
    			   }
               });
               alert = builder.create();
               alert.show();
        }
    } 
}
