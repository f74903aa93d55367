/*
 * Lists every appointment in the local appointments database. onCreate opens the database adapter
 * and builds the list in fillData. The only button returns to the main menu, and tapping a row
 * does nothing because onListItemClick has an empty body.
 */
package com.dorletia.docappointment;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.google.analytics.tracking.android.EasyTracker;

public class MyAppointmentsActivity extends ListActivity implements View.OnClickListener {

	public static final String PREFS_NAME = "MyPrefsFile";

	private AppointmentsDBAdapter adb;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_appointment_list);
		
		adb = new AppointmentsDBAdapter(this);
		adb.open();
		fillData();

		View mainMenuBtnClick = findViewById(R.id.mainMenuBtn);
		mainMenuBtnClick.setOnClickListener(this);


	}

	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}	
	private void fillData() {

		// Get all appointments from the database and create the item list
		Cursor mCursor = adb.getAllAppointments();
		// Hands the cursor to the activity, which deactivates it when the screen stops and
		// requeries it when the screen restarts.
		startManagingCursor(mCursor);

		// Each source column fills the view at the same position in the second array, so
		// description goes to ApptInfo and appointment_time goes to ApptDescription.
		String[] from = new String[] { "description", "appointment_time", "doctor", "surgery", "appointment_status" };
		int[] to = new int[] { R.id.ApptInfo, R.id.ApptDescription, R.id.doctorName, R.id.surgeryName, R.id.ApptStatus };

		@SuppressWarnings("deprecation")
		SimpleCursorAdapter appointments = new SimpleCursorAdapter(this, R.layout.my_appointment, mCursor, from, to);
		setListAdapter(appointments);

		adb.close();

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.mainMenuBtn: {
			Intent mm = new Intent(MyAppointmentsActivity.this, MainMenuActivity.class);
			startActivity(mm);
			break;
		}


		}
	}



	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

}
