/*
 * Collects a family member's details from a form, checks them, and stores them as a new user
 * record tagged "family member", unless one with the same first name, last name and date of birth
 * already exists. A click on the add button runs addPatient, which first calls isValidInput. Only
 * when that passes are the fields read again, the birth date padded to day/month/year, and
 * UsersDBAdapter opened, queried, written to and closed. A dialog that cannot be cancelled then
 * offers to add another family member or return to the main menu, while input errors are shown
 * through MyConstants.showAlert.
 */
package com.dorletia.docappointment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.regex.Pattern;

public class AddFamilyMemberActivity extends Activity implements View.OnClickListener {

	/**
	 * Created and opened again on each add that passes validation, and closed before any dialog is
	 * shown, so it is not held open between clicks.
	 */
	private UsersDBAdapter udb;
	/**
	 * Holds the result dialog most recently shown by addPatient.
	 */
	private AlertDialog alert;
	/**
	 * Name of the shared preferences file; AddPatientActivity declares the same value and stores
	 * "user_id" in it.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_family_member);

		// listen for when Add Family Member button is clicked
		View registerPatientBtnClick = findViewById(R.id.addFamilyMemberBtn);
		// Both buttons route to onClick on this activity, which switches on the clicked view's id.
		registerPatientBtnClick.setOnClickListener(this);
		
		// listen for when main menu button is clicked
		View mainMenuBtnClick = findViewById(R.id.mainMenuBtn);
		mainMenuBtnClick.setOnClickListener(this);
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
		case R.id.mainMenuBtn:
			// Starts the main menu on top of this activity without finishing it.
			Intent mm = new Intent(this, MainMenuActivity.class);
			startActivity(mm);
			break;
		case R.id.addFamilyMemberBtn:
			addPatient();
			break;
		default:
			break;
		}
	}

	// Add the family member
	private void addPatient() {
		// Nothing happens when validation fails, because isValidInput has already shown its error.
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
			// Can stay empty only when neither radio button is checked, a case isValidInput has
			// already rejected.
			String gender = "";

			if (gm.isChecked()) {
				gender = "Male";
			} else if (gf.isChecked()) {
				gender = "Female";
			}

			DatePicker d = (DatePicker) findViewById(R.id.dob);
			d.clearFocus();

			// DatePicker months are zero-based
			StringBuilder sb = new StringBuilder();
			sb.append(d.getDayOfMonth()).append("/").append(d.getMonth() + 1)
					.append("/").append(d.getYear());
			String dob = sb.toString();

			// The date is built without padding and then split back into parts so that single
			// digits can be zero padded: day 5 with zero-based month 2 gives "5/3/<year>" and then
			// "05/03/<year>". Records are stored and looked up in this padded form.
			String[] separated = dob.split("/");
			String year = separated[2];
			String month = separated[1];
			if (month.length() == 1)
				month = "0" + month;
			String day = separated[0];
			if (day.length() == 1)
				day = "0" + day;
			String dob_formattted = day + "/" + month + "/" + year;

			// A new adapter is opened here; a getUserByNameDOB result of 0 is taken to mean no
			// match, and any other value leads to the "already exists" dialog.
			udb = new UsersDBAdapter(this);
			udb.open();

			// check if patient already exists!
			if (udb.getUserByNameDOB(first_name, last_name, dob_formattted) == 0) {
				// add new patient to database
				long newUser = udb.createUser(first_name, last_name, "", "", email,
						mobile, "family member", gender, dob_formattted, "", "");
				// Closed as soon as the insert returns and before the dialog; the else branch
				// closes it as well, so each path closes the adapter once.
				udb.close();
				// A non-positive id skips the dialog, leaving the form as it was with no message.
				if (newUser > 0) {
					AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
					// Not cancelable, so the user must pick one of the two buttons; each one
					// starts an activity and then dismisses the dialog.
					builder1.setTitle("Family Member Added!")
							.setMessage(
									"Your family member has been added.\r\r"
											+ "If you would like to add other family members to your registration click the family button.\r\r"
											+ "Otherwise click 'Continue'.")
							.setCancelable(false)
							.setPositiveButton("Family",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Starts a new copy of this activity with an empty
											// form, stacked over the current one.
											Intent intent = new Intent(
													AddFamilyMemberActivity.this,
													AddFamilyMemberActivity.class);
											AddFamilyMemberActivity.this
													.startActivity(intent);
											dialog.cancel();
										}
									})
							.setNegativeButton("Continue",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											Intent intent = new Intent(
													AddFamilyMemberActivity.this,
													MainMenuActivity.class);
											AddFamilyMemberActivity.this
													.startActivity(intent);
											dialog.cancel();
										}
									});
					alert = builder1.create();
					alert.show();
				}
			} else {
				udb.close();
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				// Only an OK button that dismisses the dialog, so the entered values stay in place
				// for editing.
				builder1.setTitle("Family Member Already Exists!")
				.setMessage("A family member with this first name, last name and date of birth has already been added.")
				.setCancelable(false)
				.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				alert = builder1.create();
				alert.show();
			}
		}

	}

	/**
	 * Checks the fields in a fixed order and reports only the first failure, moving focus to that
	 * field (except for gender, which has no field to focus). For the mobile number only its
	 * length of at least 10 characters is checked, and the email must match the whole of
	 * Patterns.EMAIL_ADDRESS. On success it clears focus and hides the soft keyboard for every
	 * text field before returning true.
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
		RadioButton gm = (RadioButton) findViewById(R.id.genderMale);
		RadioButton gf = (RadioButton) findViewById(R.id.genderFemale);
		String gender = "";

		if (gm.isChecked()) {
			gender = "Male";
		} else if (gf.isChecked()) {
			gender = "Female";
		}

		boolean return_value = false;
		// Shared title for every validation error dialog in this form.
		String error_heading = "Add Family Member";

		// check first name entered
		if (first_name == null || first_name.length() < 1) {
			showerror(error_heading, "Please enter your first name.");
			fn.requestFocus();
		}// check last name entered
		else if (last_name == null || last_name.length() < 1) {
			showerror(error_heading, "Please enter your last name.");
			ln.requestFocus();
		}// check mobile entered
		else if (mobile == null || mobile.length() < 1) {
			showerror(error_heading, "Please provide your mobile number.");
			m.requestFocus();
		}// check valid length of mobile number entered
		else if (mobile.length() < 10) {
			showerror(error_heading, "Please provide a valid mobile number.");
			m.requestFocus();
		}// check email entered
		else if (email == null || email.length() < 1) {
			showerror(error_heading, "Please enter your email address.");
			e.requestFocus();
		}// check email entered is valid
		else if (!isValidEmail(email)) {
			showerror(error_heading, "Please enter a valid email address.");
			e.requestFocus();
		}// check gender entered
		else if (gender.length() < 1) {
			showerror(error_heading, "Please provide your gender.");
		} else {

			return_value = true;

			fn.clearFocus();
			ln.clearFocus();
			e.clearFocus();
			m.clearFocus();

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(fn.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(ln.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(m.getWindowToken(), 0);
		}

		return return_value;
	}

	public boolean isValidEmail(String email) {
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		// matches() requires the whole string to fit the pattern, so leading or trailing spaces
		// make it fail.
		return pattern.matcher(email).matches();
	}

	// Show error
	void showerror(String title, String msg) {
		// Shows the message with a single "Ok" button through MyConstants.showAlert.
		MyConstants.showAlert(this, title, msg, "Ok");
	}
}
