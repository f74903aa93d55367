/*
 * Scans for Bluetooth beacons. When a beacon's first identifier matches UUID, its second
 * identifier is saved as the surgery id in the shared preferences file and the patient list screen
 * opens. onCreate registers a beacon layout, binds to the beacon service and calls
 * onBeaconServiceConnect directly. That method installs the range notifier and starts ranging in
 * region, and each ranging cycle delivers the beacons it has seen. onDestroy unbinds the service,
 * undoing the bind made in onCreate.
 */
package com.dorletia.docappointment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconActivity extends Activity implements BeaconConsumer, View.OnClickListener {
	protected static final String TAG = "RangingActivity";
	public static final String PREFS_NAME = "MyPrefsFile";

	private static final String UUID = "8A852ED3-5711-49DF-8B82-7074577E2BDB";
	/**
	 * Only the first identifier is fixed. The nulls for the second and third match any value, so a
	 * beacon with any surgery id falls inside the region.
	 */
	private static final Region region = new Region("DocAppointment", Identifier.parse(UUID), null, null);
	
	private BeaconManager beaconManager;
	private TextView arriveTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ranging);
		beaconManager = BeaconManager.getInstanceForApplication(this);
		
		View mainMenuBtnClick = findViewById(R.id.mainMenuBtn);
		mainMenuBtnClick.setOnClickListener(this);
		
		// This layout marks bytes 4 to 19 as the first identifier, 20 to 21 as the second and 22
		// to 23 as the third. The notifier compares the first with UUID and reads the second as
		// the surgery id.
		beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
		
		
		beaconManager.bind(this);
		// The library also calls this once the bind completes. Each call installs a fresh notifier
		// and starts ranging again.
		onBeaconServiceConnect();
		
		
		
		
		arriveTextView = (TextView) findViewById(R.id.arriveTextView);
		// This text stays on screen until a matching beacon opens the next screen or the user
		// leaves.
		arriveTextView.setText("Scanning for surgery.\n\nOne moment please.\n\nIf you are not taken to your list of family members within 15 seconds the self arrival option is not available at your surgery.\n\nPlease return to the main menu.");
		
	}
	
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the bind from onCreate, so the service stops serving this activity.
		beaconManager.unbind(this);
	}

	@Override 
	public void onBeaconServiceConnect() {
		Log.i(TAG, "onBeaconServiceConnect called" );
		beaconManager.setRangeNotifier(new RangeNotifier() {
			@Override 
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
				// Called once per ranging cycle, often with an empty collection when no beacon is
				// in range.
				if (beacons.size() > 0) {
					Log.i(TAG, "The first beacon I see is about "+beacons.iterator().next().getDistance()+" meters away." );
					
					for(Beacon beacon : beacons){
		                String id1 = beacon.getId1().toString();
		                String waiting_surgery_id = beacon.getId2().toString();
		                
		                Log.i(TAG, "The beacon surgery id = "+waiting_surgery_id);
						
						
						// equalsIgnoreCase, so upper- or lower-case hex text in the identifier
						// still matches the constant.
						if (id1.equalsIgnoreCase(UUID)) {
							// Ranging is stopped before navigating, so later cycles cannot open
							// the patient list a second time.
							try {
								//stop looking for beacons here..
								beaconManager.stopRangingBeaconsInRegion(region);
								
								
								SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
								// We need an Editor object to make preference changes.
							    SharedPreferences.Editor editor = settings.edit();
							    // ArrivingWhichPatient only logs this value; ArrivingDoctorList
							    // reads it and sends it with both of its requests.
							    editor.putString("waiting_surgery_id", waiting_surgery_id);
							    // Commit the edits!
							    editor.commit();
							    
							    // Read back only to log the stored value.
							    String test_waiting_surgery_id = settings.getString("waiting_surgery_id", "");
								Log.i("test_waiting_surgery_id","waiting_surgery_id = "+test_waiting_surgery_id);
								
								
								Intent intent = new Intent(BeaconActivity.this, ArrivingWhichPatient.class);
								startActivity(intent);
								// Ends after the first matching beacon, so any other beacons in
								// the same batch are ignored.
								return;
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						
						
		            }
					
				}
			}	
		});

		try {
			// If this throws, the exception is ignored: no ranging starts and the scanning text
			// stays on screen.
			beaconManager.startRangingBeaconsInRegion(region);
		} catch (RemoteException e) { }		
	}
	
	
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens a new main menu, leaving this activity and its binding in place until it is
		// destroyed.
		case R.id.mainMenuBtn:
			Intent mm = new Intent(BeaconActivity.this, MainMenuActivity.class);
			startActivity(mm);
			break;
		}
	}


}
