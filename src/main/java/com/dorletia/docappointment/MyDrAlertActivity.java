/*
 * Two-button screen: one button opens the health information screen, the other the main menu.
 */
package com.dorletia.docappointment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Shown after a booking or a cancellation: offers the myDr health information or the main menu.
 */
public class MyDrAlertActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mrdr_alert);

		View myDrBtnClick = findViewById(R.id.myDr_btn);
		myDrBtnClick.setOnClickListener(this);

		View closeBtnClick = findViewById(R.id.mydr_close_btn);
		closeBtnClick.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking is paired: activityStart here, activityStop in onStop.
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
		case R.id.myDr_btn: {
			// The new screen opens on top; this one stays below it for Back.
			Intent md = new Intent(MyDrAlertActivity.this, MyDrActivity.class);
			startActivity(md);
			break;
		}

		case R.id.mydr_close_btn: {
			// The code does not finish this screen, so it stays below the menu in the back stack.
			Intent mm = new Intent(MyDrAlertActivity.this, MainMenuActivity.class);
			startActivity(mm);
			break;
		}
		}
	}
}
