/*
 * Navigation screen for finding a surgery, with four buttons that all report to onClick and each
 * open another screen. Two of them open the same map activity and differ only in the "mapType"
 * extra. GMapsActivity reads that extra in onCreate to choose between a country-wide view and a
 * view centred on the device's location.
 */
package com.dorletia.docappointment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

public class FindDoctorActivity extends Activity implements View.OnClickListener {

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_doctor);

		View surgeriesBtnClick = findViewById(R.id.listSurgeriesBtn);
		surgeriesBtnClick.setOnClickListener(this);

		View mainMenuBtnClick = findViewById(R.id.mainMenuBtn);
		mainMenuBtnClick.setOnClickListener(this);

		View mapBtnClick = findViewById(R.id.mapAustraliaBtn);
		mapBtnClick.setOnClickListener(this);

		View locationBtnClick = findViewById(R.id.currentLocationBtn);
		locationBtnClick.setOnClickListener(this);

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

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.mainMenuBtn: {
			Intent p = new Intent(FindDoctorActivity.this, MainMenuActivity.class);
			startActivity(p);
			break;
		}

		case R.id.listSurgeriesBtn: {
			Intent s = new Intent(FindDoctorActivity.this, SurgeryStatesActivity.class);
			startActivity(s);
			break;
		}

		case R.id.mapAustraliaBtn: {
			Intent m = new Intent(FindDoctorActivity.this, GMapsActivity.class);
			// "all" is the only value GMapsActivity tests for; it centres the map on a fixed point
			// at zoom 5.
			m.putExtra("mapType", "all");
			startActivity(m);
			break;
		}

		case R.id.currentLocationBtn: {
			Intent lm = new Intent(FindDoctorActivity.this, GMapsActivity.class);
			// GMapsActivity treats any value other than "all", this one included, as a request to
			// follow the device location.
			lm.putExtra("mapType", "location");
			startActivity(lm);
			break;
		}

		}

	}

}
