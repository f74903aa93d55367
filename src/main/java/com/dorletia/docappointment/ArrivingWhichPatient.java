/*
 * Lists family members saved in the local users database. When the user picks one who has a
 * gender, that person's first name, last name, date of birth and gender are written to the shared
 * preferences file, and ArrivingDoctorList opens to read them. The surgery id in the same file is
 * written by BeaconActivity. fillData binds the list to a database cursor, and onListItemClick
 * reads the tapped row from that cursor by column position.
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

import com.google.analytics.tracking.android.EasyTracker;

public class ArrivingWhichPatient extends ListActivity implements View.OnClickListener {
	public ProgressDialog pd;
	/**
	 * Created, opened and closed inside fillData; no other method uses it.
	 */
	private UsersDBAdapter udb;
	private AlertDialog alert;
	public static final String PREFS_NAME = "MyPrefsFile";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waiting_for_list);
        
        View mainMenuBtnClick = findViewById(R.id.mainMenuBtn);
		mainMenuBtnClick.setOnClickListener(this);
		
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
	
	
	
	private void fillData() {

		udb = new UsersDBAdapter(ArrivingWhichPatient.this);
		udb.open();
		
		Cursor mCursor = udb.getAllUsers();
		// Ties the cursor to this activity's lifecycle, so the activity deactivates and closes it
		// along with itself.
		startManagingCursor(mCursor);
		
		// The names are paired with the views in order. Each name is bound twice, once to the
		// heading views and once to the description views.
		String[] from = new String[] { "last_name", "first_name", "first_name", "last_name", "dob", "mobile" };
		int[] to = new int[] { R.id.lastName, R.id.firstName, R.id.UserDescriptionFN, R.id.UserDescriptionLN, R.id.UserDescriptionDOB, R.id.UserDescriptionMOBILE };
		final SimpleCursorAdapter family_members = new SimpleCursorAdapter(this, R.layout.appointment_for, mCursor, from, to);
		setListAdapter(family_members);
		udb.close();
	}
	
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mainMenuBtn:
			Intent mm = new Intent(ArrivingWhichPatient.this, MainMenuActivity.class);
			startActivity(mm);
			break;
		}
	}
	
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// For a cursor adapter, the item at a position is the shared cursor moved to that row.
		Cursor mCursor = (Cursor) getListView().getItemAtPosition(position);
		// Columns are read by index: 1, 2, 9 and 8 in turn. These positions follow the column
		// order of getAllUsers, so changing that query changes the values read here.
		String first_name = mCursor.getString(1);
		String last_name = mCursor.getString(2);
		String dob = mCursor.getString(9);
		String gender = mCursor.getString(8);
		
		// Anything other than exactly "Male" or "Female" shows the dialog, including "" and
		// "male". In that case nothing is stored and the screen stays open.
		if (!(gender.equals("Male")) && !(gender.equals("Female"))) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("No Gender!")
					.setMessage("Arriving at the surgery requires the patient's gender as part of identification.\n\nPlease update the patient's details to include gender.")
			       .setCancelable(false)
			       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			           }
			       });
			alert = builder.create();
			alert.show();
			
			
		} else {
		
			
			
			
			//
			// We need to store the first name, last name, dob and gender ready to be transferred to the next page
			//
			
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			
			// Read here only to be logged; this screen does not change it.
			String waiting_surgery_id = settings.getString("waiting_surgery_id", "");
			Log.i("waiting_surgery_id","waiting_surgery_id = "+waiting_surgery_id);
			
			// We need an Editor object to make preference changes.
		    SharedPreferences.Editor editor = settings.edit();
		    
		 
		    // ArrivingDoctorList.onCreate reads these four keys into its static fields.
		    editor.putString("waiting_first_name", first_name);
		    editor.putString("waiting_last_name", last_name);
		    editor.putString("waiting_dob", dob);
		    editor.putString("waiting_gender", gender);
		    
		    // Commit the edits!
		    editor.commit();
		
			// Started only after commit has written the values, so the next screen reads the newly
			// stored details.
			Intent doctorIntent = new Intent(this, ArrivingDoctorList.class);
			startActivity(doctorIntent);
		}
	}

	
	
	
	
}
