/*
 * Holds the markers for a map overlay and, on a tap, opens a dialog whose positive button routes
 * by the hosting screen's type. The title of each marker is split at '#' into a name and an id. On
 * the surgery map the id and name go to preferences before the doctors list opens; elsewhere the
 * id goes as the pharmacy_id extra to a pathology or pharmacy details screen.
 */
package com.dorletia.docappointment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Markers of the map screens. Each title is "name#id". A tap shows the name and the snippet; its
 * button goes on with the id: a surgery to its doctors, a pharmacy or pathology centre to its
 * details.
 */
public class CustomItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	public static final String PREFS_NAME = "MyPrefsFile";
	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	private Context context;

	public CustomItemizedOverlay(Drawable defaultMarker, Context context) {
		super(defaultMarker);
		this.context = context;
	}

	public void addOverlay(OverlayItem overlay) {
		items.add(overlay);
		// populate() makes the base class read size() and createItem() again; without it an added
		// marker is not drawn or tappable.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = items.get(index);
		String[] title = item.getTitle().split("#");
		final String name = title[0];
		// The text between the first and any second '#' is the id: a title "Central#7" gives name
		// Central and id 7.
		final String id = title[1];

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(name)
		.setMessage(item.getSnippet())
		.setPositiveButton(context instanceof GMapsActivity ? "Doctors" : "Details", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (context instanceof GMapsActivity) {
					SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("surgery_id", id);
					editor.putString("surgery_name", name);
					editor.commit();
					context.startActivity(new Intent(context, DoctorsListActivity.class));
				} else {
					// Both details screens receive the id under the same pharmacy_id key.
					Intent details = new Intent(context, context instanceof PathologyMapActivity ? PathologyDetailsActivity.class : PharmacyDetailActivity.class);
					details.putExtra("pharmacy_id", id);
					context.startActivity(details);
				}
				dialog.cancel();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
		// true marks the tap as handled.
		return true;
	}
}
