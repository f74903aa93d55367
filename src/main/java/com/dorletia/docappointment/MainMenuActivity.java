/*
 * Home screen that sends the user to the other screens and decides whether the appointment
 * calendar can open. onCreate wires seven buttons to onClick, shows once any pushed message title
 * and text saved in the shared preferences, and then blanks them. The appointment button reads the
 * chosen doctor from the same preferences: with no doctor it warns, with a doctor who sees only
 * their own patients it asks for a code, and otherwise it opens the calendar at today's date. The
 * find-doctor button clears the stored surgery and doctor. The alert field keeps the last dialog
 * built, which showPathology dismisses.
 */
package com.dorletia.docappointment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Calendar;

@SuppressLint("SetJavaScriptEnabled")
public class MainMenuActivity extends Activity implements View.OnClickListener {

	/**
	 * Static, so it outlives this activity instance; onCreate and the appointment and find-doctor
	 * cases reassign it from getSharedPreferences before they read it.
	 */
	public static SharedPreferences settings = null;
	/**
	 * Holds whichever dialog was created most recently; showPathology relies on it being the
	 * pathology dialog.
	 */
	private AlertDialog alert;
	public static final String PREFS_NAME = "MyPrefsFile";
	protected static final String TAG = "RangingActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainmenuscreen);

		View updatePatientBtnClick = findViewById(R.id.changeDetailsBtn);
		updatePatientBtnClick.setOnClickListener(this);

		View familyMembersBtnClick = findViewById(R.id.myFamilyMembersBtn);
		familyMembersBtnClick.setOnClickListener(this);

		View findDoctorBtnClick = findViewById(R.id.findDoctorBtn);
		findDoctorBtnClick.setOnClickListener(this);

		View myDoctorAppointmentsBtnClick = findViewById(R.id.myDocAppointmentBtn);
		myDoctorAppointmentsBtnClick.setOnClickListener(this);

		View myAppointmentHistoryBtnClick = findViewById(R.id.myAppHistoryBtn);
		myAppointmentHistoryBtnClick.setOnClickListener(this);
		
		View pharmaciesBtnClick = findViewById(R.id.pharmaciesBtn);
		pharmaciesBtnClick.setOnClickListener(this);
		
		View arriveBtnClick = findViewById(R.id.arriveBtn);
		arriveBtnClick.setOnClickListener(this);
		
		// Is there a GCM message?
		settings = getSharedPreferences(PREFS_NAME, 0);
		String gcm_title = settings.getString("gcm_title", "");
		String gcm_message = settings.getString("gcm_message", "");
		
		Log.i("MainmenuActivity", "gcm_title = " + gcm_title);

		// An empty title means no message is waiting; message text on its own never brings up the
		// dialog.
		if(gcm_title.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(gcm_title)
			.setMessage(gcm_message)
			.setCancelable(false)
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alert = builder.create();
			alert.show();
		}
		
		// Reset GCM values
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("gcm_title", "");
		editor.putString("gcm_message", "");
		editor.commit();

	}

	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onBackPressed() {
		// Instead of finishing, Back sends the user to the home screen and leaves this activity in
		// its task.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Called only from the pathology dialog's positive button, at which point alert refers to that
	 * dialog.
	 */
	public void showPathology() {

		alert.dismiss();
		Intent h = new Intent(MainMenuActivity.this, PathologyMapActivity.class);
		startActivity(h);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.myDocAppointmentBtn: {
			settings = getSharedPreferences(PREFS_NAME, 0);
			final String doctor_id = settings.getString("doctor_id", "");
			final String new_patients = settings.getString("DoctorNewPatients", "");

			// An empty doctor_id is the default when no doctor is stored or after Find a Doctor
			// has removed it, and it leads to the warning dialog below.
			if (!doctor_id.equals("")) {

				// Only the exact value "no" requires a code; a missing key yields "" and goes
				// straight to the calendar.
				if (new_patients.equals("no")) {

					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					builder.setTitle("Doctor's Own Patients");
					builder.setMessage("This doctor will only see his or her own patients.\nPlease enter the doctor's online code to identify yourself as a patient of this doctor.\nThe doctor's online code can be obtained from the doctor or surgery reception.");

					final EditText input = new EditText(this);
					input.setLines(1);
					input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					input.setImeActionLabel("Custom text", KeyEvent.KEYCODE_ENTER);
					builder.setView(input);

					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int whichButton) {
							
							Editable value = input.getText();
							// The typed code is compared as text with the stored doctor_id, so
							// leading zeros or extra spaces make the match fail.
							if (value.toString().equals(doctor_id)) {
								SharedPreferences.Editor edit = settings.edit();
								// Storing "yes" means the code prompt is skipped on later taps
								// until this preference changes.
								edit.putString("DoctorNewPatients", "yes");
								edit.commit();
								
								Intent a = new Intent(MainMenuActivity.this, CalendarView.class);
								Calendar rightNow = Calendar.getInstance();
								// Formats today's date as a zero-padded year-month-day string,
								// which is passed to CalendarView under "date".
								java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");

								String currentDateandTime = sdf.format(rightNow.getTime());

								a.putExtra("date", currentDateandTime);
								startActivity(a);

							} else {
								
								Context context = getApplicationContext();
								CharSequence text = "Incorrect Doctor Code!\n\nPlease try again.";
								int duration = Toast.LENGTH_LONG;
								
								Toast toast = Toast.makeText(context, text, duration);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						}
					});

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});

					alert = builder.create();
					alert.show();
					break;

				} else {

					Intent a = new Intent(MainMenuActivity.this, CalendarView.class);
					Calendar rightNow = Calendar.getInstance();
					java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");

					String currentDateandTime = sdf.format(rightNow.getTime());

					a.putExtra("date", currentDateandTime);
					startActivity(a);
					break;
				}

			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("No Doctor Selected!")
				.setMessage("You haven't yet selected a surgery and a doctor.\n\nPlease choose 'Find a Doctor'.")
				.setCancelable(false)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				alert = builder.create();
				alert.show();
				break;
			}
		}

		case R.id.findDoctorBtn: {
			// Remove current doctor and surgery details
			settings = getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			// With these keys removed, the appointment button reports that no doctor is selected
			// until a new one is chosen.
			editor.remove("surgery_id");
			editor.remove("surgery_name");
			editor.remove("doctor_id");
			editor.remove("doctor_name");
			editor.commit();
			Intent fd = new Intent(MainMenuActivity.this, FindDoctorActivity.class);
			startActivity(fd);
			break;

		}

		case R.id.changeDetailsBtn: {
			Intent p = new Intent(MainMenuActivity.this, UpdatePatientDetailsActivity.class);
			startActivity(p);
			break;

		}

		case R.id.myFamilyMembersBtn: {
			Intent fm = new Intent(MainMenuActivity.this, FamilyMembersActivity.class);
			startActivity(fm);
			break;
		}

		// This button opens a pathology prompt rather than a history screen.
		case R.id.myAppHistoryBtn: {

			// Tasmanian pathology only
			AlertDialog.Builder pathology_builder = new AlertDialog.Builder(this);

			pathology_builder.setTitle("Tasmanian Pathology Only!");
			pathology_builder.setMessage("DocAppointments currently only supports pathology in Tasmania.\n\nIf your current location is in Tasmania click the 'Find Pathology' button.\r\rOtherwise click 'Cancel'.");

			pathology_builder.setPositiveButton("Find Pathology", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					showPathology();

				}
			});

			pathology_builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			alert = pathology_builder.create();
			alert.show();

			break;
		}

		case R.id.pharmaciesBtn: {
			Intent pm = new Intent(MainMenuActivity.this, PharmaciesMapActivity.class);
			startActivity(pm);
			break;
		}
		
		case R.id.arriveBtn: {
			Intent as = new Intent(MainMenuActivity.this, BeaconActivity.class);
			startActivity(as);
			break;
		}
		}
	}

}
