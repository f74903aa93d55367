/*
 * Stand-in for the Google Maps v1 add-on: moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {

	GeoPoint center;
	int zoom = 1;

	public void animateTo(GeoPoint point) {
		center = point;
	}

	public int setZoom(int zoomLevel) {
		zoom = Math.max(1, Math.min(21, zoomLevel));
		return zoom;
	}
}
