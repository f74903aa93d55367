/*
 * Entry screen that decides by the number of stored users: with any user it goes straight to the
 * main menu, otherwise it shows the home screen whose Register button opens the add-patient
 * screen.
 */
package com.dorletia.docappointment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Launcher. Until the main patient is registered it shows the home screen with its Register
 * button; afterwards it opens the main menu.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UsersDBAdapter udb = new UsersDBAdapter(this);
		udb.open();
		long users = udb.count();
		// The database is closed right after the count, before either path goes on.
		udb.close();

		if (users > 0) {
			Intent mm = new Intent(MainActivity.this, MainMenuActivity.class);
			startActivity(mm);
			// finish() removes this screen so Back from the menu does not return here; the return
			// skips building the home layout.
			finish();
			return;
		}

		setContentView(R.layout.homescreen);

		View registerPatientBtnClick = findViewById(R.id.registerPatientBtn);
		registerPatientBtnClick.setOnClickListener(this);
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.registerPatientBtn:
			Intent p = new Intent(MainActivity.this, AddPatientActivity.class);
			startActivity(p);
			break;
		}
	}
}
