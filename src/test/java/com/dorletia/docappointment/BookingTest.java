/*
 * Tests the booking flows end to end: finding a surgery by state and signing in, choosing a doctor
 * and a day, booking, the own-patients code, cancelling and the health-information screen. Helpers
 * write the preferences the earlier screens would, open AppointmentListActivity and wait for its
 * spinner, and read row text from the list adapters. Each flow runs against the server that
 * serverUp waits for, and several end by calling a result handler directly with ERROR_PAGE to
 * check what an unreadable reply leaves on screen.
 */
package com.dorletia.docappointment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Finding a surgery, a doctor and a day, booking and cancelling, against the booking server stand-in. */
public class BookingTest extends AppTest {

	/**
	 * Today as yyyy-MM-dd, the same pattern the app uses for selectedDate and the calendar's date
	 * extra.
	 */
	static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

	@BeforeClass
	public static void server() {
		serverUp();
	}

	/** The surgery, doctor and day that the earlier screens store. */
	static void chosen(String doctorId, String doctorName) {
		// The surgery id is the doctor id's first character: "11" and "12" belong to surgery "1",
		// "22" to "2". firstAppointments "no" with today's date selects one doctor's day.
		prefs().edit().putString("surgery_id", doctorId.substring(0, 1)).putString("surgery_name", "Hobart City Medical")
				.putString("surgery_make_appointment_alert", "Please arrive 10 minutes before your appointment.")
				.putString("surgery_cancel_appointment_alert", "Thank you for letting us know.")
				.putString("doctor_id", doctorId).putString("doctor_name", doctorName)
				.putString("firstAppointments", "no").putString("selectedDate", TODAY).commit();
	}

	static String info(Activity list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.ApptInfo)).getText().toString();
	}

	static View row(Activity list, int position) {
		android.widget.ListView view = (android.widget.ListView) list.findViewById(android.R.id.list);
		// The row view is built from the adapter rather than taken from the screen, so rows past
		// the visible area can be read too.
		return view.getAdapter().getView(position, null, view);
	}

	static AppointmentListActivity appointments() {
		AppointmentListActivity list = start(AppointmentListActivity.class);
		// The spinner closes once the appointment reply has been handled, so the rows are in place
		// after this.
		waitFor(() -> !list.pd.isShowing());
		return list;
	}

	static int firstFree(Activity list) {
		int position = 0;
		// Scans rows from the top until the first whose text starts with Available.
		while (!info(list, position).startsWith("Available")) {
			position++;
		}
		return position;
	}

	/** Taps the first free appointment of the list: the screen asking who it is for. */
	static AppointmentForActivity forFirstFree(AppointmentListActivity list) {
		clickRow(list, firstFree(list));
		return next(list, AppointmentForActivity.class);
	}

	/**
	 * Both lists are waited on because their rows arrive with the server's replies; tapping a
	 * surgery signs the patient in there and titles the answer with the surgery name.
	 */
	@Test
	public void findSurgeryByStateAndSignIn() {
		addUser("Ann", "State", "patient", "Female", "05/02/1980", "ann.state");
		MainMenuActivity menu = start(MainMenuActivity.class);
		click(menu, R.id.findDoctorBtn);
		FindDoctorActivity find = next(menu, FindDoctorActivity.class);
		click(find, R.id.listSurgeriesBtn);
		SurgeryStatesActivity states = next(find, SurgeryStatesActivity.class);
		waitFor(() -> rows(states) == 2);
		clickRow(states, 0);
		SurgeryListActivity surgeries = next(states, SurgeryListActivity.class);
		waitFor(() -> rows(surgeries) == 2);
		clickRow(surgeries, 0);

		waitForTitle("Hobart City Medical");
		assertEquals("1", prefs().getString("surgery_id", ""));
		// A non-empty patient_id shows the sign-in stored the id from the reply.
		assertNotEquals("", prefs().getString("patient_id", ""));
		press(AlertDialog.BUTTON_POSITIVE);
		next(surgeries, DoctorsListActivity.class);

		// An error page in place of JSON is read as an empty reply
		states.loadJSONResult(ERROR_PAGE);
		surgeries.loadJSONResult(ERROR_PAGE);
		surgeries.registerResultHandler(ERROR_PAGE);
		// After the error page both lists show no rows.
		assertEquals(0, rows(states));
		assertEquals(0, rows(surgeries));
	}

	/**
	 * Signing in twice at one surgery returns the same patient_id; changing the stored username
	 * while keeping the email is refused and clears it.
	 */
	@Test
	public void signInAnswersNewIdLogInAndInUse() {
		addUser("Bea", "Heading", "patient", "Female", "05/02/1980", "bea.heading");
		Intent tas = new Intent().putExtra("surgery_state", "TAS");
		SurgeryListActivity surgeries = org.robolectric.Robolectric.buildActivity(SurgeryListActivity.class, tas).setup().get();
		waitFor(() -> rows(surgeries) == 2);
		clickRow(surgeries, 1);
		waitForTitle("Launceston Family Practice");
		String id = prefs().getString("patient_id", "");
		press(AlertDialog.BUTTON_NEGATIVE);

		clickRow(surgeries, 1);
		waitForTitle("Launceston Family Practice");
		assertEquals(id, prefs().getString("patient_id", ""));
		press(AlertDialog.BUTTON_NEGATIVE);

		// Another patient with the same email but a new username
		UsersDBAdapter udb = new UsersDBAdapter(surgeries);
		udb.open();
		// The same row is rewritten with a new username and the same email address.
		udb.updateUser((int) prefs().getLong("user_id", 0), "Bea", "Heading", "", "", "bea@example.com", "0400000000", "patient", "Female", "05/02/1980", "bea.other", "secret");
		udb.close();
		clickRow(surgeries, 1);
		waitForTitle("Username and/or Email In Use!");
		assertEquals("", prefs().getString("patient_id", ""));
		press(AlertDialog.BUTTON_POSITIVE);
		// The refusal's positive button leads to editing the patient's details.
		next(surgeries, UpdatePatientDetailsActivity.class);

		// A handcrafted reply shows its heading and message as the dialog's title and text.
		surgeries.registerResultHandler("{\"result\":[{\"heading\":\"Surgery Closed!\",\"message\":\"Try tomorrow.\",\"patient_id\":\"\"}]}");
		assertEquals("Surgery Closed!", title());
		assertEquals("Try tomorrow.", message());
	}

	/**
	 * Doctor 11 belongs to surgery 1, whose doctor list has three rows: the first-available row
	 * and two doctors.
	 */
	@Test
	public void chooseDoctorAndDay() {
		addUser("Cal", "Chooser", "patient", "Male", "05/02/1980", "cal");
		chosen("11", "");
		DoctorsListActivity doctors = start(DoctorsListActivity.class);
		waitFor(() -> rows(doctors) == 3);
		clickRow(doctors, 1);
		assertEquals("11", prefs().getString("doctor_id", ""));
		CalendarView calendar = next(doctors, CalendarView.class);
		TextView month = (TextView) calendar.findViewById(R.id.title);
		String thisMonth = month.getText().toString();
		assertEquals(new SimpleDateFormat("MMMM yyyy").format(Calendar.getInstance().getTime()), thisMonth);
		// Next then previous must bring back the same month title.
		click(calendar, R.id.next);
		assertNotEquals(thisMonth, month.getText().toString());
		click(calendar, R.id.previous);
		assertEquals(thisMonth, month.getText().toString());

		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Grid position of today: blanks for the weekdays before the 1st, then day minus one. With
		// the 1st on a Tuesday (3) there are two blanks, and day 10 gives 2 + 9 = 11.
		int today = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;
		GridView grid = (GridView) calendar.findViewById(R.id.gridview);
		// The view may be null because the calendar reads only the position.
		grid.performItemClick(null, today, today);
		assertEquals(TODAY, prefs().getString("selectedDate", ""));
		next(calendar, AppointmentListActivity.class);
		AppointmentListActivity list = appointments();
		assertTrue(rows(list) >= 12);
		assertEquals("Available with Dr Jane Smith", info(list, 0));
		// An available slot is drawn in black.
		assertEquals(Color.BLACK, ((TextView) row(list, 0).findViewById(R.id.ApptInfo)).getCurrentTextColor());

		// The first row of the doctor list asks for the first free appointment of each doctor: two
		// rows here.
		clickRow(doctors, 0);
		next(doctors, AppointmentListActivity.class);
		AppointmentListActivity firsts = appointments();
		assertEquals(2, rows(firsts));
		assertEquals("Available with Dr Jane Smith", info(firsts, 0));
		assertEquals("Available with Dr Peter Brown", info(firsts, 1));

		chosen("22", "Dr Sam Patel");
		AppointmentListActivity none = start(AppointmentListActivity.class);
		waitForTitle("No Appointments!");
		press(AlertDialog.BUTTON_NEGATIVE);
		// With no appointments, the dialog's button closes the list screen.
		assertTrue(none.isFinishing());

		// An error page in place of JSON is read as an empty reply
		doctors.loadJSONResult(ERROR_PAGE);
		list.appointmentsResultHandler(ERROR_PAGE);
		// The error page leaves only the doctor list's fixed first row; the appointment list is
		// emptied and its spinner closed.
		assertEquals(1, rows(doctors));
		assertEquals(0, rows(list));
		assertFalse(list.pd.isShowing());
	}

	/**
	 * My Doctor's Appointment needs a chosen doctor; a doctor not taking new patients asks for a
	 * code, here the same as the doctor id, and once it is given the code is not asked again.
	 */
	@Test
	public void myDoctorAppointmentAsksOwnPatientsForTheCode() {
		addUser("Dot", "Own", "patient", "Female", "05/02/1980", "dot");
		MainMenuActivity menu = start(MainMenuActivity.class);
		click(menu, R.id.myDocAppointmentBtn);
		assertEquals("No Doctor Selected!", title());

		prefs().edit().putString("doctor_id", "12").putString("DoctorNewPatients", "no").commit();
		click(menu, R.id.myDocAppointmentBtn);
		assertEquals("Doctor's Own Patients", title());
		((EditText) shadowOf(dialog()).getView()).setText("99");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Incorrect Doctor Code!"));
		// A wrong code starts no screen.
		assertNull(shadowOf(menu).getNextStartedActivity());

		click(menu, R.id.myDocAppointmentBtn);
		((EditText) shadowOf(dialog()).getView()).setText("12");
		press(AlertDialog.BUTTON_POSITIVE);
		// The right code flips DoctorNewPatients to yes, so the next press opens the calendar
		// without asking.
		assertEquals("yes", prefs().getString("DoctorNewPatients", ""));
		assertEquals(TODAY, next(menu, CalendarView.class).getIntent().getStringExtra("date"));
		click(menu, R.id.myDocAppointmentBtn);
		next(menu, CalendarView.class);
	}

	/**
	 * Books the first free slot for the only stored person, checks the calendar event handed to
	 * the device and the slot's new look, then tries the same slot again.
	 */
	@Test
	public void bookFreeAppointmentAndRefuseItTwice() {
		addUser("Eve", "Booker", "patient", "Female", "05/02/1980", "eve");
		chosen("11", "Dr Jane Smith");
		AppointmentListActivity list = appointments();
		int free = firstFree(list);
		AppointmentForActivity who = forFirstFree(list);
		String when = who.getIntent().getStringExtra("appt_time");
		assertEquals(1, rows(who));
		clickRow(who, 0);

		waitForTitle("Appointment Successful!");
		assertTrue(message().endsWith("Please arrive 10 minutes before your appointment."));
		Intent event = shadowOf(who).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, event.getAction());
		long begin = event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
		// The event lasts 15 minutes and begins at the time in the appt_time extra, read with the
		// pattern EEEE d MMMM yyyy h:mm a.
		assertEquals(15 * 60 * 1000, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - begin);
		assertEquals(when, new SimpleDateFormat("EEEE d MMMM yyyy h:mm a").format(begin));
		press(AlertDialog.BUTTON_NEGATIVE);
		next(who, MyDrAlertActivity.class);

		AppointmentListActivity after = appointments();
		assertEquals("Eve Booker [DOB: 05/02/1980] [Ph: 0400000000]", info(after, free));
		// A booked slot shows the patient's name, DOB and phone in red.
		assertEquals(Color.parseColor("#EE2F24"), ((TextView) row(after, free).findViewById(R.id.ApptInfo)).getCurrentTextColor());

		// The same slot from the stale list is refused, and nothing goes into the calendar
		AppointmentForActivity again = org.robolectric.Robolectric.buildActivity(AppointmentForActivity.class, who.getIntent()).setup().get();
		// Rebuilding the booking screen from the old intent asks for the slot a second time.
		clickRow(again, 0);
		waitForTitle("Appointment Unavailable!");
		assertNull(shadowOf(again).getNextStartedActivity());

		// An error page in place of JSON shows no answer and adds nothing to the calendar
		again.makeAppointmentResultHandler(ERROR_PAGE);
		// The error page starts no calendar event.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	/**
	 * This doctor's weekday slot needs the own-patients code to book; tapping the booking
	 * afterwards offers cancellation straight away.
	 */
	@Test
	public void ownPatientsDoctorAsksTheCodeToBookButNotToCancel() {
		addUser("Gil", "Own", "patient", "Male", "05/02/1980", "gil");
		chosen("12", "Dr Peter Brown");
		// A Monday: this doctor sees only his own patients, on weekdays
		prefs().edit().putString("selectedDate", "2030-01-07").commit();
		AppointmentListActivity list = appointments();
		clickRow(list, 0);
		assertEquals("Doctor's Own Patients", title());
		((EditText) shadowOf(dialog()).getView()).setText("12");
		press(AlertDialog.BUTTON_POSITIVE);
		clickRow(next(list, AppointmentForActivity.class), 0);
		waitForTitle("Appointment Successful!");

		AppointmentListActivity booked = appointments();
		assertTrue(info(booked, 0).startsWith("Gil Own"));
		clickRow(booked, 0);
		assertEquals("Cancel Appointment!", title());
	}

	/**
	 * Books the first free slot, cancels it from a fresh list and waits until the row reads
	 * available again.
	 */
	@Test
	public void cancelOwnBooking() {
		addUser("Fay", "Canceller", "patient", "Female", "05/02/1980", "fay");
		chosen("11", "Dr Jane Smith");
		AppointmentListActivity list = appointments();
		int slot = firstFree(list);
		clickRow(forFirstFree(list), 0);
		waitForTitle("Appointment Successful!");

		AppointmentListActivity booked = appointments();
		assertTrue(info(booked, slot).startsWith("Fay Canceller"));
		clickRow(booked, slot);
		assertEquals("Cancel Appointment!", title());
		press(AlertDialog.BUTTON_POSITIVE);
		waitForTitle("Cancellation Successful!");
		assertTrue(message().endsWith("Thank you for letting us know."));
		// The list is reloaded after the cancellation, so the test waits for both the spinner and
		// the row's text.
		waitFor(() -> !booked.pd.isShowing() && info(booked, slot).equals("Available with Dr Jane Smith"));
		press(AlertDialog.BUTTON_NEGATIVE);
		next(booked, MyDrAlertActivity.class);

		// An error page in place of JSON leaves the list as it was
		booked.cancelAppointmentResultHandler(ERROR_PAGE);
		// The error page does not undo the refreshed row.
		assertTrue(info(booked, slot).startsWith("Available"));
	}

	/**
	 * The health-information button opens a web view on the client page; the close button opens
	 * the main menu.
	 */
	@Test
	public void healthInformation() {
		MyDrAlertActivity alert = start(MyDrAlertActivity.class);
		click(alert, R.id.myDr_btn);
		MyDrActivity myDr = next(alert, MyDrActivity.class);
		assertEquals("http://www.mydr.com.au/?client=1", shadowOf((android.webkit.WebView) myDr.findViewById(R.id.webView1)).getLastLoadedUrl());
		click(alert, R.id.mydr_close_btn);
		next(alert, MainMenuActivity.class);
	}
}
