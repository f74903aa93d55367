/*
 * Records the app's own patient: checks a registration form that includes a username and password,
 * saves it through UsersDBAdapter with the patient type string resource, and stores the returned
 * row id in shared preferences under "user_id". The add button calls addPatient, which runs
 * isValidInput first and only then reads the fields, pads the birth date to day/month/year and
 * opens the database. A record is written only when udb.count() returns 0; for any other count the
 * database is left as it is and no dialog appears. After a positive id, a dialog that cannot be
 * cancelled leads either to AddFamilyMemberActivity or to the main menu.
 */
package com.dorletia.docappointment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.regex.Pattern;

public class AddPatientActivity<MyActivity> extends Activity implements
		View.OnClickListener {

	/**
	 * Opened again in each addPatient call that passes validation, and closed at the end of that
	 * call whether or not a record was written.
	 */
	private UsersDBAdapter udb;
	private AlertDialog alert;
	/**
	 * Shared preferences file that holds "user_id"; AddFamilyMemberActivity declares the same
	 * name.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_patient);

		// listen for when Add Patient button is clicked
		View registerPatientBtnClick = findViewById(R.id.addPatientBtn);
		// Only the add button is wired up; onClick ignores every other id.
		registerPatientBtnClick.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this); // analytics
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this); // analytics
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addPatientBtn:
			addPatient();
			break;
		default:
			break;
		}
	}

	// Add the patient
	private void addPatient() {
		// On failure isValidInput has already shown its message, so nothing more is done here.
		if (isValidInput()) {
			EditText fn = (EditText) findViewById(R.id.firstName);
			String first_name = fn.getText().toString();
			EditText ln = (EditText) findViewById(R.id.lastName);
			String last_name = ln.getText().toString();
			EditText e = (EditText) findViewById(R.id.email);
			String email = e.getText().toString();
			EditText m = (EditText) findViewById(R.id.mobile);
			String mobile = m.getText().toString();
			RadioButton gm = (RadioButton) findViewById(R.id.genderMale);
			RadioButton gf = (RadioButton) findViewById(R.id.genderFemale);
			String gender = "";

			if (gm.isChecked()) {
				gender = "Male";
			} else if (gf.isChecked()) {
				gender = "Female";
			}

			DatePicker d = (DatePicker) findViewById(R.id.dob);
			d.clearFocus();

			StringBuilder sb = new StringBuilder();
			sb.append(d.getDayOfMonth()).append("/")
					.append(d.getMonth() + 1).append("/")
					.append(d.getYear());
			String dob = sb.toString();

			// Same padding as in AddFamilyMemberActivity: day 7 with zero-based month 10 gives
			// "7/11/<year>" and then "07/11/<year>", so both activities store birth dates in one
			// format.
			String[] separated = dob.split("/");
			String year = separated[2];
			String month = separated[1];
			if (month.length() == 1)
				month = "0" + month;
			String day = separated[0];
			if (day.length() == 1)
				day = "0" + day;			
			String dob_formattted = day + "/" + month + "/" + year;

			EditText u = (EditText) findViewById(R.id.username);
			String username = u.getText().toString();
			EditText p = (EditText) findViewById(R.id.password);
			String password = p.getText().toString();

			// Opened before the count check; the close at the end of the method runs on both
			// outcomes.
			udb = new UsersDBAdapter(this);
			udb.open();

			// check if a patient already exists!
			if (udb.count() == 0) {
				// add new patient to database
				long newUser = udb.createUser(first_name, last_name, "", "",
						email, mobile, getString(R.string.patient), gender,
						dob_formattted, username, password);

				// store the patient id in shared preferences
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
				// Saved before the result is checked, and commit() writes synchronously, so the
				// stored id is in place before the dialog is shown.
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("user_id", newUser);
				editor.commit();

				if (newUser > 0) {
					AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
					// Not cancelable; either button starts the next screen and then dismisses the
					// dialog.
					builder1.setTitle("Patient Details Recorded!")
							.setMessage(
									"Your details have been recorded.\r\r"
											+ "If you would like to add family members to your registration click the 'Family' button.\r\r"
											+ "Otherwise click 'Continue'.")
							.setCancelable(false)
							.setPositiveButton("Family",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Goes on to the family member form, whose records are
											// stored with the "family member" type instead of the
											// patient type.
											Intent intent = new Intent(
													AddPatientActivity.this,
													AddFamilyMemberActivity.class);
											AddPatientActivity.this
													.startActivity(intent);
											dialog.cancel();
										}
									})
							.setNegativeButton("Continue",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											Intent intent = new Intent(
													AddPatientActivity.this,
													MainMenuActivity.class);
											AddPatientActivity.this
													.startActivity(intent);
											dialog.cancel();
										}
									});
					alert = builder1.create();
					alert.show();
				}
			}
			// Runs whether or not a user was created, so the adapter opened above is always closed
			// here.
			udb.close();
		}

	}

	/**
	 * Uses the same order as the family member form, with username and then password checked after
	 * email. Only the first failing rule is shown, and focus moves to that field except for
	 * gender. Username and password only need to be non-empty. On success all six text fields lose
	 * focus and the keyboard is hidden for each one.
	 */
	private boolean isValidInput() {

		EditText fn = (EditText) findViewById(R.id.firstName);
		String first_name = fn.getText().toString();
		EditText ln = (EditText) findViewById(R.id.lastName);
		String last_name = ln.getText().toString();
		EditText e = (EditText) findViewById(R.id.email);
		String email = e.getText().toString();
		EditText m = (EditText) findViewById(R.id.mobile);
		String mobile = m.getText().toString();
		EditText u = (EditText) findViewById(R.id.username);
		String username = u.getText().toString();
		EditText p = (EditText) findViewById(R.id.password);
		String password = p.getText().toString();
		RadioButton gm = (RadioButton) findViewById(R.id.genderMale);
		RadioButton gf = (RadioButton) findViewById(R.id.genderFemale);
		String gender = "";

		if (gm.isChecked()) {
			gender = "Male";
		} else if (gf.isChecked()) {
			gender = "Female";
		}

		boolean return_value = false;

		// check first name entered
		if (first_name == null || first_name.length() < 1) {
			showerror("Register Patient", "Please enter your first name.");
			fn.requestFocus();
		}// check last name entered
		else if (last_name == null || last_name.length() < 1) {
			showerror("Register Patient", "Please enter your last name.");
			ln.requestFocus();
		}// check mobile entered
		else if (mobile == null || mobile.length() < 1) {
			showerror("Register Patient", "Please provide your mobile number.");
			m.requestFocus();
		}// check valid length of mobile number entered
		else if (mobile.length() < 10) {
			showerror("Register Patient",
					"Please provide a valid mobile number.");
			m.requestFocus();
		}// check email entered
		else if (email == null || email.length() < 1) {
			showerror("Register Patient", "Please enter your email address.");
			e.requestFocus();
		}// check email entered is valid
		else if (!isValidEmail(email)) {
			showerror("Register Patient",
					"Please enter a valid email address.");
			e.requestFocus();
		}// check username entered
		else if (username == null || username.length() < 1) {
			showerror("Register Patient", "Please enter your username.");
			u.requestFocus();
		}// check password entered
		else if (password == null || password.length() < 1) {
			showerror("Register Patient", "Please enter your password.");
			p.requestFocus();
		}// check gender entered
		else if (gender.length() < 1) {
			showerror("Register Patient", "Please provide your gender.");
		} else {

			return_value = true;

			fn.clearFocus();
			ln.clearFocus();
			e.clearFocus();
			m.clearFocus();
			u.clearFocus();
			p.clearFocus();

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(fn.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(ln.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(m.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(u.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(p.getWindowToken(), 0);
		}

		return return_value;
	}

	public boolean isValidEmail(String email) {
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		// Whole-string match against Patterns.EMAIL_ADDRESS, so an address with a trailing space
		// fails.
		return pattern.matcher(email).matches();
	}

	// Show error
	void showerror(String title, String msg) {
		MyConstants.showAlert(this, title, msg, "Ok");
	}

}
