/*
 * Tests the arrival flow from the main menu's arrive button through the beacon scan, the choice of
 * person and the doctor list to the server's answer. atSurgery feeds a beacon to the scan screen
 * by hand, and each test then works against the server that serverUp waits for.
 */
package com.dorletia.docappointment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.util.Collections;
import java.util.HashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.BeforeClass;
import org.junit.Test;

/** Arriving at the surgery: its beacon, the person, the doctor and the waiting room. */
public class ArrivalTest extends AppTest {

	@BeforeClass
	public static void server() {
		// Runs once before the tests, since the doctor list and arrival requests need the server
		// to accept connections.
		serverUp();
	}

	/** The surgery's beacon is ranged: it is handed to the notifier the screen set. */
	static ArrivingWhichPatient atSurgery(String surgeryId) {
		MainMenuActivity menu = start(MainMenuActivity.class);
		click(menu, R.id.arriveBtn);
		BeaconActivity scan = next(menu, BeaconActivity.class);
		Beacon beacon = new Beacon.Builder().setId1("8a852ed3-5711-49df-8b82-7074577e2bdb").setId2(surgeryId).setId3("1").build();
		// The scan screen's notifier is taken from the shared BeaconManager and called directly
		// with one beacon whose second id is the surgery id.
		RangeNotifier notifier = BeaconManager.getInstanceForApplication(scan).getRangingNotifiers().iterator().next();
		notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), new Region("DocAppointment", null, null, null));
		idle();
		assertEquals(surgeryId, prefs().getString("waiting_surgery_id", ""));
		return next(scan, ArrivingWhichPatient.class);
	}

	@Test
	public void arriveWithTheFirstDoctor() {
		addUser("Gus", "Arriver", "patient", "Male", "05/02/1980", "gus");
		ArrivingWhichPatient who = atSurgery("1");
		clickRow(who, 0);
		ArrivingDoctorList doctors = next(who, ArrivingDoctorList.class);
		// Surgery 1 is expected to list two doctors.
		waitFor(() -> rows(doctors) == 2);
		clickRow(doctors, 0);
		waitForTitle("Arrival Successful!");
		assertTrue(message().startsWith("Gus Arriver is number "));
		assertTrue(message().endsWith(" in Dr Jane Smith's waiting room."));
		press(AlertDialog.BUTTON_NEGATIVE);
		next(doctors, MainMenuActivity.class);

		// An error page in place of JSON is read as an empty reply
		doctors.arrivePatientResultHandler(ERROR_PAGE);
		doctors.loadJSONResult(ERROR_PAGE);
		assertEquals(0, rows(doctors));
	}

	@Test
	public void arrivalNeedsGenderAndTheDoctorsCode() {
		addUser("Hal", "Arriver", "patient", "Male", "05/02/1980", "hal");
		addUser("Ivy", "Arriver", "family member", "", "01/03/2010", "");
		ArrivingWhichPatient who = atSurgery("1");
		// Row 1 is the family member added without a gender, which is refused before any request.
		clickRow(who, 1);
		assertEquals("No Gender!", title());

		clickRow(who, 0);
		ArrivingDoctorList doctors = next(who, ArrivingDoctorList.class);
		waitFor(() -> rows(doctors) == 2);
		@SuppressWarnings("unchecked")
		HashMap<String, String> doctor = (HashMap<String, String>) doctors.getListView().getItemAtPosition(1);
		// The row's map is edited in place before the tap, so the arrival request carries a doctor
		// code the server does not accept.
		doctor.put("DoctorCode", "XX00");
		clickRow(doctors, 1);
		waitForTitle("Arrival Failed!");
	}
}
