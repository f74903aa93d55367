package com.dorletia.docappointment;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Surgeries on a map, pharmacies and pathology near the phone's location fix. */
public class MapsTest extends AppTest {

	@BeforeClass
	public static void server() {
		serverUp();
	}

	/** The device reports a location fix in central Hobart. */
	static void fixInHobart() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-42.8821);
		fix.setLongitude(147.3272);
		fix.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(fix);
		idle();
	}

	static MapView map(Activity screen) {
		return (MapView) screen.findViewById(R.id.map_view);
	}

	/** The marker overlays on the map, each once. */
	static List<CustomItemizedOverlay> markers(Activity screen) {
		List<CustomItemizedOverlay> markers = new ArrayList<CustomItemizedOverlay>();
		for (Overlay overlay : map(screen).getOverlays()) {
			if (overlay instanceof CustomItemizedOverlay && !markers.contains(overlay)) {
				markers.add((CustomItemizedOverlay) overlay);
			}
		}
		return markers;
	}

	/** The screen listens for location fixes only while it is shown. */
	static void listensOnlyWhileShown(Activity screen) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
		getInstrumentation().callActivityOnPause(screen);
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
		getInstrumentation().callActivityOnResume(screen);
		assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}

	static CustomItemizedOverlay last(Activity screen) {
		List<CustomItemizedOverlay> markers = markers(screen);
		return markers.get(markers.size() - 1);
	}

	@Test
	public void surgeriesWithCoordinatesOnTheMapLeadToTheirDoctors() {
		FindDoctorActivity find = start(FindDoctorActivity.class);
		click(find, R.id.mapAustraliaBtn);
		GMapsActivity australia = next(find, GMapsActivity.class);
		assertEquals(5, map(australia).getZoomLevel());
		assertEquals(-25363882, map(australia).getMapCenter().getLatitudeE6());
		waitFor(() -> !australia.pd.isShowing());
		assertEquals(2, markers(australia).size());

		markers(australia).get(0).onTap(0);
		assertEquals("Hobart City Medical", title());
		assertEquals("12 Elizabeth Street\nHobart TAS 7000", message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("1", prefs().getString("surgery_id", ""));
		assertEquals("Hobart City Medical", prefs().getString("surgery_name", ""));
		next(australia, DoctorsListActivity.class);

		click(find, R.id.currentLocationBtn);
		GMapsActivity here = next(find, GMapsActivity.class);
		fixInHobart();
		assertEquals(10, map(here).getZoomLevel());
		assertEquals(-42882100, map(here).getMapCenter().getLatitudeE6());
		listensOnlyWhileShown(here);
	}

	@Test
	public void pharmaciesNearMeByDistance() {
		MainMenuActivity menu = start(MainMenuActivity.class);
		click(menu, R.id.pharmaciesBtn);
		PharmaciesMapActivity pharmacies = next(menu, PharmaciesMapActivity.class);
		fixInHobart();
		waitFor(() -> pharmacies.haveLocation);
		assertEquals(3, markers(pharmacies).get(0).size());
		assertEquals(14, map(pharmacies).getZoomLevel());
		// One overlay holds the markers, beside the location overlay
		assertEquals(2, map(pharmacies).getOverlays().size());
		listensOnlyWhileShown(pharmacies);

		// Each distance asks again and sets its own zoom
		Spinner distance = (Spinner) pharmacies.findViewById(R.id.distance_spinner);
		distance.setSelection(1);
		waitFor(() -> last(pharmacies).size() == 1 && map(pharmacies).getZoomLevel() == 16);
		distance.setSelection(2);
		waitFor(() -> last(pharmacies).size() == 2 && map(pharmacies).getZoomLevel() == 15);
		assertEquals(2, map(pharmacies).getOverlays().size());

		last(pharmacies).onTap(0);
		assertEquals("Elizabeth Street Pharmacy", title());
		press(AlertDialog.BUTTON_POSITIVE);
		PharmacyDetailActivity details = next(pharmacies, PharmacyDetailActivity.class);
		TextView text = (TextView) details.findViewById(R.id.pharmacyDetail);
		waitFor(() -> text.getText().toString().startsWith("Elizabeth Street Pharmacy\n20 Elizabeth Street\nHobart TAS 7000\nPhone: 03 6200 0001"));
	}

	@Test
	public void tasmanianPathologyNearMe() {
		MainMenuActivity menu = start(MainMenuActivity.class);
		click(menu, R.id.myAppHistoryBtn);
		assertEquals("Tasmanian Pathology Only!", title());
		press(AlertDialog.BUTTON_POSITIVE);
		PathologyMapActivity pathology = next(menu, PathologyMapActivity.class);
		fixInHobart();
		waitFor(() -> pathology.haveLocation);
		assertEquals(1, markers(pathology).get(0).size());
		assertEquals(2, map(pathology).getOverlays().size());
		listensOnlyWhileShown(pathology);
		Spinner distance = (Spinner) pathology.findViewById(R.id.distance_spinner);
		distance.setSelection(1);
		waitFor(() -> map(pathology).getZoomLevel() == 16);
		distance.setSelection(3);
		waitFor(() -> last(pathology).size() == 2 && map(pathology).getZoomLevel() == 13);
		assertEquals(2, map(pathology).getOverlays().size());

		last(pathology).onTap(0);
		assertEquals("Hobart Pathology Collection Centre", title());
		press(AlertDialog.BUTTON_POSITIVE);
		PathologyDetailsActivity details = next(pathology, PathologyDetailsActivity.class);
		TextView text = (TextView) details.findViewById(R.id.pharmacyDetail);
		waitFor(() -> text.getText().toString().contains("Phone: 03 6200 1001"));
		assertTrue(text.getText().toString().startsWith("Hobart Pathology Collection Centre"));
	}
}
