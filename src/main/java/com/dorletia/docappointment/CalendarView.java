/*
 * Shows one month as a grid of day cells and turns a tapped day into the selectedDate preference
 * before opening the appointment list. onCreate sets month from the date extra and moves it to the
 * 1st. showMonth rebuilds days and the grid from month, and the previous and next buttons shift
 * month and call it again. onItemClick reads the tapped cell's label from days by position, so
 * days must match the adapter last set.
 */
package com.dorletia.docappointment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Month calendar, starting at the month of the "date" extra (yyyy-MM-dd). Tapping a day stores it
 * as selectedDate and lists the appointments from that day.
 */
public class CalendarView extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Kept on the 1st of the shown month; a tapped day takes its year and month from here.
	 */
	private Calendar month = Calendar.getInstance();
	private ArrayList<String> days = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);

		try {
			month.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(getIntent().getStringExtra("date")));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Day 1 makes DAY_OF_WEEK give the weekday of the 1st for the blank cells, and keeps
		// add(MONTH) from clamping, as a day 31 would when stepping into a shorter month.
		month.set(Calendar.DAY_OF_MONTH, 1);

		View previousBtnClick = findViewById(R.id.previous);
		previousBtnClick.setOnClickListener(this);

		View nextBtnClick = findViewById(R.id.next);
		nextBtnClick.setOnClickListener(this);

		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setOnItemClickListener(this);

		showMonth();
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

	// One cell a day, after blank cells for the weekdays before the 1st (weeks start on Sunday)
	private void showMonth() {
		days.clear();
		// SUNDAY is 1, so a 1st falling on a Wednesday (4) adds three blanks and day 1 lands at
		// position 3.
		for (int i = Calendar.SUNDAY; i < month.get(Calendar.DAY_OF_WEEK); i++) {
			days.add("");
		}
		for (int day = 1; day <= month.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
			days.add(String.valueOf(day));
		}

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(new SimpleDateFormat("MMMM yyyy").format(month.getTime()));

		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(new ArrayAdapter<String>(this, R.layout.calendar_item, R.id.date, days));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.previous:
			month.add(Calendar.MONTH, -1);
			showMonth();
			break;
		case R.id.next:
			month.add(Calendar.MONTH, 1);
			showMonth();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String day = days.get(position);
		// Blank cells before the 1st carry an empty label and are ignored.
		if (day.length() == 0) {
			return;
		}
		// MONTH is zero-based, hence the +1: month index 2 and cell "7" give yyyy-03-07.
		String selectedDate = String.format("%04d-%02d-%02d", month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1, Integer.parseInt(day));

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("selectedDate", selectedDate);
		editor.putString("firstAppointments", "no");
		// commit writes synchronously, so the values are stored before the next screen starts;
		// firstAppointments goes back to "no" in case the doctor list's first row set it to "yes".
		editor.commit();

		Intent a = new Intent(CalendarView.this, AppointmentListActivity.class);
		startActivity(a);
	}
}
