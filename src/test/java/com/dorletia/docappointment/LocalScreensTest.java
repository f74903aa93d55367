package com.dorletia.docappointment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The screens that need no server: registering, details, family, stored appointments, push messages. */
public class LocalScreensTest extends AppTest {

	static Cursor user(long id) {
		UsersDBAdapter udb = new UsersDBAdapter(RuntimeEnvironment.getApplication());
		udb.open();
		return udb.getUser(id);
	}

	@Test
	public void registerMainPatientCheckingEachFieldInOrder() {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.registerPatientBtn);
		AddPatientActivity add = next(main, AddPatientActivity.class);

		click(add, R.id.addPatientBtn);
		assertEquals("Please enter your first name.", message());
		type(add, R.id.firstName, "Ann");
		type(add, R.id.lastName, "Citizen");
		type(add, R.id.mobile, "041234567");
		click(add, R.id.addPatientBtn);
		assertEquals("Please provide a valid mobile number.", message());
		type(add, R.id.mobile, "0412345678");
		type(add, R.id.email, "ann@");
		click(add, R.id.addPatientBtn);
		assertEquals("Please enter a valid email address.", message());
		type(add, R.id.email, "ann@example.com");
		click(add, R.id.addPatientBtn);
		assertEquals("Please enter your username.", message());
		type(add, R.id.username, "ann");
		type(add, R.id.password, "secret");
		click(add, R.id.addPatientBtn);
		assertEquals("Please provide your gender.", message());

		((RadioButton) add.findViewById(R.id.genderFemale)).setChecked(true);
		((DatePicker) add.findViewById(R.id.dob)).updateDate(1980, 1, 5);
		click(add, R.id.addPatientBtn);
		assertEquals("Patient Details Recorded!", title());
		Cursor row = user(prefs().getLong("user_id", 0));
		assertEquals("Ann", row.getString(1));
		assertEquals("patient", row.getString(7));
		assertEquals("Female", row.getString(8));
		assertEquals("05/02/1980", row.getString(9));
		assertEquals("ann", row.getString(10));

		press(AlertDialog.BUTTON_POSITIVE);
		next(add, AddFamilyMemberActivity.class);
		MainActivity later = start(MainActivity.class);
		assertTrue(later.isFinishing());
		next(later, MainMenuActivity.class);
	}

	@Test
	public void changeMyDetails() {
		long id = addUser("Ann", "Citizen", "patient", "Female", "05/02/1980", "ann");
		MainMenuActivity menu = start(MainMenuActivity.class);
		click(menu, R.id.changeDetailsBtn);
		UpdatePatientDetailsActivity update = next(menu, UpdatePatientDetailsActivity.class);
		assertEquals("Ann", ((TextView) update.findViewById(R.id.firstName)).getText().toString());
		assertTrue(((RadioButton) update.findViewById(R.id.genderFemale)).isChecked());
		assertEquals(1980, ((DatePicker) update.findViewById(R.id.dob)).getYear());

		type(update, R.id.email, "not an email");
		click(update, R.id.updatePatientBtn);
		assertEquals("Please enter a valid email address.", message());
		type(update, R.id.email, "ann@example.org");
		type(update, R.id.lastName, "Jones");
		click(update, R.id.updatePatientBtn);
		assertEquals("Patient Details Updated!", title());
		Cursor row = user(id);
		assertEquals("Jones", row.getString(2));
		assertEquals("ann@example.org", row.getString(5));
		assertEquals("05/02/1980", row.getString(9));
		press(AlertDialog.BUTTON_NEGATIVE);
		next(update, MainMenuActivity.class);
	}

	@Test
	public void addUpdateAndDeleteFamilyMembers() {
		addUser("Ann", "Citizen", "patient", "Female", "05/02/1980", "ann");
		MainMenuActivity menu = start(MainMenuActivity.class);
		click(menu, R.id.myFamilyMembersBtn);
		FamilyMembersActivity family = next(menu, FamilyMembersActivity.class);
		assertEquals(0, rows(family));
		click(family, R.id.addFamilyMemberBtn);
		AddFamilyMemberActivity add = next(family, AddFamilyMemberActivity.class);
		fillMember(add, "Bob");
		click(add, R.id.addFamilyMemberBtn);
		assertEquals("Family Member Added!", title());

		// Born on the 1st: the same name and date of birth again is refused
		press(AlertDialog.BUTTON_POSITIVE);
		AddFamilyMemberActivity again = next(add, AddFamilyMemberActivity.class);
		fillMember(again, "Bob");
		click(again, R.id.addFamilyMemberBtn);
		assertEquals("Family Member Already Exists!", title());

		family = start(FamilyMembersActivity.class);
		assertEquals(1, rows(family));
		clickRow(family, 0);
		UpdateFamilyMemberActivity member = next(family, UpdateFamilyMemberActivity.class);
		assertEquals("Bob", ((TextView) member.findViewById(R.id.firstName)).getText().toString());
		type(member, R.id.mobile, "");
		click(member, R.id.updateFamilyMemberBtn);
		assertEquals("Please provide your mobile number.", message());
		type(member, R.id.mobile, "0498765432");
		type(member, R.id.firstName, "Robert");
		click(member, R.id.updateFamilyMemberBtn);
		assertEquals("Family Member Details Updated!", title());
		assertEquals("Robert", ((TextView) start(FamilyMembersActivity.class).getListView().getChildAt(0).findViewById(R.id.textView2)).getText().toString());

		click(member, R.id.deleteFamilyMemberBtn);
		assertEquals("Family Member Deleted!", title());
		assertEquals(0, rows(start(FamilyMembersActivity.class)));
	}

	static void fillMember(AddFamilyMemberActivity add, String first) {
		type(add, R.id.firstName, first);
		type(add, R.id.lastName, "Citizen");
		type(add, R.id.mobile, "0412345678");
		type(add, R.id.email, "bob@example.com");
		((RadioButton) add.findViewById(R.id.genderMale)).setChecked(true);
		((DatePicker) add.findViewById(R.id.dob)).updateDate(2010, 2, 1);
	}

	@Test
	public void listMyStoredAppointments() {
		AppointmentsDBAdapter adb = new AppointmentsDBAdapter(RuntimeEnvironment.getApplication());
		adb.open();
		adb.createAppointment("11-20261221-0915", "Hobart City Medical", "Dr Jane Smith", "Ann Citizen", "Booked", "Monday 21 December 2026 9:15 AM", "", "1");
		adb.close();
		MyAppointmentsActivity mine = start(MyAppointmentsActivity.class);
		assertEquals(1, rows(mine));
		android.view.View row = mine.getListView().getChildAt(0);
		assertEquals("Ann Citizen", ((TextView) row.findViewById(R.id.ApptInfo)).getText().toString());
		assertEquals("Monday 21 December 2026 9:15 AM", ((TextView) row.findViewById(R.id.ApptDescription)).getText().toString());
		assertEquals("Dr Jane Smith", ((TextView) row.findViewById(R.id.doctorName)).getText().toString());
		assertEquals("Hobart City Medical", ((TextView) row.findViewById(R.id.surgeryName)).getText().toString());
		assertEquals("Booked", ((TextView) row.findViewById(R.id.ApptStatus)).getText().toString());
	}

	@Test
	public void pushMessageShowsOnceOnTheNextMainMenu() {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("title", "Flu Clinic");
		push.putExtra("message", "Flu shots are available this week.");
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		idle();

		start(MainMenuActivity.class);
		AlertDialog shown = dialog();
		assertEquals("Flu Clinic", title());
		assertEquals("Flu shots are available this week.", message());
		start(MainMenuActivity.class);
		assertSame(shown, dialog());
	}
}
