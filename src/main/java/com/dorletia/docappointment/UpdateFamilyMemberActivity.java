/*
 * Loads one family member's record into an edit form, chosen by a "user_id" Intent extra, and lets
 * the user save changes, delete the record or go back to the main menu. onCreate stores the id in
 * user_id and calls getPatient, which fills the user field and the form widgets from a database
 * cursor. Saving first runs isValidInput, then rebuilds every value from the widgets and writes it
 * with updateUser. A successful save or delete shows a non-cancelable dialog whose OK opens
 * MainMenuActivity. Each database use opens and closes its own UsersDBAdapter.
 */
package com.dorletia.docappointment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.regex.Pattern;

public class UpdateFamilyMemberActivity extends Activity implements View.OnClickListener
{
	public static final String PREFS_NAME = "MyPrefsFile";	
	/**
	 * Row loaded by getPatient. updateFamilyMember takes the row id from here, so getPatient must
	 * have run before any save.
	 */
	private User user;
	private UsersDBAdapter udb;
	private AlertDialog alert;
	/**
	 * Id from the launching Intent. deleteFamilyMember uses this field, while updateFamilyMember
	 * uses user.user_id from the loaded row.
	 */
	private long user_id; 
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_family_member);	
		Bundle extra = this.getIntent().getExtras();        
        // Bundle.getLong returns 0 when the key is absent, but getExtras is null when the Intent
        // has no extras at all, so the caller must supply "user_id".
        user_id = extra.getLong("user_id");
		getPatient(user_id);
		View updateFamilyMemberBtnClick = findViewById(R.id.updateFamilyMemberBtn);
		updateFamilyMemberBtnClick.setOnClickListener(this);
		
		View mainMenuBtnClick = findViewById(R.id.mainMenuBtn);
		mainMenuBtnClick.setOnClickListener(this);
		
		// The delete button shares this onClick, which tells the buttons apart by view id.
		View updateMenuBtnClick = findViewById(R.id.deleteFamilyMemberBtn);
		updateMenuBtnClick.setOnClickListener(this);
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Reports this activity's start to EasyTracker for analytics; onStop sends the matching
	  // activityStop.
	  EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onClick(View v) 
	{		
		// Ids not listed in the switch do nothing.
		switch(v.getId())
		{
			case R.id.mainMenuBtn:
				// This activity is not finished here.
				Intent mm = new Intent (this, MainMenuActivity.class);
				startActivity(mm);
				break;			
			case R.id.updateFamilyMemberBtn:				
				updateFamilyMember();
				break;			
			case R.id.deleteFamilyMemberBtn:
				deleteFamilyMember();
				break;
		}		
	}
	
	/**
	 * Reads the row for id u into user and the form. The cursor is read at fixed column indices: 0
	 * is the id, 1 and 2 are the names, and 5 to 11 run from email to password. Columns 3 and 4
	 * are not read and go into User as empty strings. No move call is made, so udb.getUser must
	 * return a cursor already on the row.
	 */
	private void getPatient(long u)
	{
		udb = new UsersDBAdapter(this);
		udb.open();
		Cursor mCursor = udb.getUser(u);
		// This local int shadows the user_id field and holds the id read from the row.
		int user_id = mCursor.getInt(0);		
		String first_name = mCursor.getString(1);
		String last_name =  mCursor.getString(2);
		String email =  mCursor.getString(5);
		String mobile =  mCursor.getString(6);
		String user_type =  mCursor.getString(7);
		String company =  mCursor.getString(8);
		String dob =  mCursor.getString(9);
		String username =  mCursor.getString(10);
		String password =  mCursor.getString(11);
		mCursor.close();
		udb.close();
		// Column 8, passed as company, carries the gender text matched below.
		user = new User(user_id, first_name, last_name, "", "", email, mobile, user_type, company, dob, username, password);		
		EditText fn = (EditText) findViewById(R.id.firstName);
		fn.setText(user.first_name);
		EditText ln = (EditText) findViewById(R.id.lastName);
		ln.setText(user.last_name);		
		EditText e = (EditText) findViewById(R.id.email);
		e.setText(user.email);		
		EditText m = (EditText) findViewById(R.id.mobile);
		m.setText(user.mobile);	
		
		RadioButton gm = (RadioButton) findViewById(R.id.genderMale);
		RadioButton gf = (RadioButton) findViewById(R.id.genderFemale);		
		
		gm.setSelected(false);
		gm.setSelected(false);
		
		// Only the exact strings "Male" and "Female" check a button. Any other value leaves both
		// buttons unchecked, and a null value throws here.
		if (company.equals("Male"))
		{
			gm.setChecked(true);
		} 
		else if (company.equals("Female"))
		{
			gf.setChecked(true);
		} 
		
		DatePicker d = (DatePicker) findViewById(R.id.dob);
		// The stored date is day/month/year with a 1-based month, so tokens 0, 1 and 2 are day,
		// month and year. A token that fails to parse leaves its value at 0.
		String[] separated = user.dob.split("/");
		int year=0;
		try {
            year = Integer.parseInt(separated[2]);   // Read token as Integer
        } catch(NumberFormatException nfe) {
            System.out.println("Could not parse year " + nfe);
        }
		
		int month=0;
		try {
            month = Integer.parseInt(separated[1]);   // Read token as Integer
        } catch(NumberFormatException nfe) {
            System.out.println("Could not parse month " + nfe);
        }
		
		int day=0;
		try {
            day = Integer.parseInt(separated[0]);   // Read token as Integer
        } catch(NumberFormatException nfe) {
            System.out.println("Could not parse day " + nfe);
        }		
		
		Log.i("UpdatePatient", "new date = " + day + "/" + month + "/" + year);
		// DatePicker months run from 0 to 11, so a stored month 3 becomes index 2.
		d.updateDate(year, month -1, day);
	}	
			
	/**
	 * Deletes the row for the Intent's user_id. Only a true result shows the confirmation dialog;
	 * on false nothing is shown.
	 */
	private void deleteFamilyMember()
	{			
		udb = new UsersDBAdapter(this);
		udb.open();
		Boolean deleteUser = udb.deleteUser(user_id);	
		udb.close();	
		if (deleteUser == true)
		{			
			AlertDialog.Builder builder = new AlertDialog.Builder(UpdateFamilyMemberActivity.this);
			// Non-cancelable, so back presses and outside taps do not dismiss it. Only OK closes
			// it, and OK also opens MainMenuActivity.
			builder.setTitle("Family Member Deleted!")
			.setMessage("This family member record has been deleted.")
			.setCancelable(false)
			.setNegativeButton("OK",  new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					Intent intent = new Intent (UpdateFamilyMemberActivity.this, MainMenuActivity.class);
					startActivity(intent);
					dialog.cancel();
				}
			});				
			alert = builder.create();
			alert.show();
		}
		
	}
	
	/**
	 * Saves the form only after isValidInput passes. Each value is read again from its widget
	 * rather than from user.
	 */
	private void updateFamilyMember()
	{
		if (isValidInput())
		{	
			EditText fn = (EditText) findViewById(R.id.firstName);
			String first_name = fn.getText().toString();			
			EditText ln = (EditText) findViewById(R.id.lastName);
			String last_name =  ln.getText().toString();
			EditText e = (EditText) findViewById(R.id.email);
			String email = e.getText().toString();							
			EditText m = (EditText) findViewById(R.id.mobile);
			String mobile = m.getText().toString();
			
			RadioButton gm = (RadioButton) findViewById(R.id.genderMale);
			RadioButton gf = (RadioButton) findViewById(R.id.genderFemale);		
			// Stays empty only if neither button is checked, a case isValidInput has already
			// rejected.
			String gender = "";
			if (gm.isChecked())
			{
				gender = "Male";
			} 
			else if (gf.isChecked())
			{
				gender = "Female";
			} 
			
			DatePicker d = (DatePicker) findViewById(R.id.dob);
			d.clearFocus();
			StringBuilder sb = new StringBuilder();
			// getMonth is 0-based, hence the +1.
			sb.append(d.getDayOfMonth()).append("/").append(d.getMonth()+1).append("/").append(d.getYear());	    
			String dob = sb.toString();							
			// Splitting and zero-padding turn day 5 and month index 2, built above as
			// "5/3/<year>", into "05/03/<year>". That is the day/month/year form getPatient
			// parses.
			String[] separated = dob.split("/");
			String year = separated[2];
			String month = separated[1];
			if (month.length() == 1)
			{
				month = "0" + month;
			}
			String day = separated[0];
			if (day.length() == 1)
			{
				day = "0" + day;
			}
			String dob_formattted = day + "/" + month + "/" + year;	
			
			udb = new UsersDBAdapter(this);
			udb.open();
			// The two slots after last_name and the username and password slots are passed as
			// empty strings, and the user type is fixed to "family member".
			boolean updateUser = udb.updateUser(user.user_id, first_name, last_name, "", "", email, mobile, "family member", gender, dob_formattted, "", "");
			udb.close();			
			if (updateUser == true)
			{
				// Logs the unpadded dob, not the stored form.
				Log.i("UpdatePatient", "updatePatient dob = " + dob);				
				AlertDialog.Builder builder1 = new AlertDialog.Builder(UpdateFamilyMemberActivity.this);
				builder1.setTitle("Family Member Details Updated!")
				.setMessage("Your family member details have been updated.")
				.setCancelable(false)
				.setNegativeButton("OK",  new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						Intent intent = new Intent (UpdateFamilyMemberActivity.this, MainMenuActivity.class);
						startActivity(intent);
						dialog.cancel();
					}
				});				
				alert = builder1.create();
				alert.show();
			}
		}		
	}
		
	/**
	 * Checks fields in a fixed order and stops at the first failure: first name, last name, mobile
	 * (non-empty, then length), email (non-empty, then pattern), and finally gender. Each failure
	 * shows one alert, and every case except gender also focuses the field. Returns true only when
	 * all checks pass, after clearing focus and hiding the soft keyboard for each text field.
	 */
	private boolean isValidInput()
	{
		EditText fn = (EditText) findViewById(R.id.firstName);
		String first_name = fn.getText().toString();			
		EditText ln = (EditText) findViewById(R.id.lastName);
		String last_name =  ln.getText().toString();
		EditText e = (EditText) findViewById(R.id.email);
		String email = e.getText().toString();							
		EditText m = (EditText) findViewById(R.id.mobile);
		String mobile = m.getText().toString();
		
		RadioButton gm = (RadioButton) findViewById(R.id.genderMale);
		RadioButton gf = (RadioButton) findViewById(R.id.genderFemale);		
		String gender = "";
		if (gm.isChecked())
		{
			gender = "Male";
		} 
		else if (gf.isChecked())
		{
			gender = "Female";
		} 
		
		boolean isValid = false;	
		String error_heading = "Update Family Member";
		if (first_name == null || first_name.length() < 1)
		{
			showerror(error_heading, "Please enter your first name.");
			fn.requestFocus();
		}
		else if(last_name == null || last_name.length() < 1)
		{
			showerror(error_heading, "Please enter your last name.");
			ln.requestFocus();
		}
		else if (mobile == null || mobile.length() < 1)
		{
			showerror(error_heading, "Please provide your mobile number.");
			m.requestFocus();
		}
		else if (mobile.length() < 10)
		{
			showerror(error_heading, "Please provide a valid mobile number.");
			m.requestFocus();
		}
		else if (email == null || email.length() < 1)
		{
			showerror(error_heading, "Please enter your email address.");
			e.requestFocus();
		}
		else if (isValidEmail(email) == false)
		{
			showerror(error_heading, "Please enter a valid email address.");
			e.requestFocus();
		}
		else if (gender.length() < 1)
		{
			showerror("Register Patient", "Please provide your gender.");
		}	
		else
		{
			isValid = true;
			fn.clearFocus();
			ln.clearFocus();
			e.clearFocus();			
			m.clearFocus();
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);			
			imm.hideSoftInputFromWindow(fn.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(ln.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(e.getWindowToken(), 0);					
			imm.hideSoftInputFromWindow(m.getWindowToken(), 0);
		}
		return isValid;
	}
	
	public boolean isValidEmail(String email)
	{
		// matches() requires the whole string to fit Patterns.EMAIL_ADDRESS, not just a part of
		// it.
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		return pattern.matcher(email).matches();
	}
	
	/**
	 * Shows a single-button alert through MyConstants.showAlert, labelled "Ok".
	 */
	void showerror(String title, String msg)
	{
		MyConstants.showAlert(this, title, msg, "Ok");
	}	
}
