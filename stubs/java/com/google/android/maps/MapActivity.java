/*
 * Stand-in for the Google Maps v1 add-on, which no package registry serves: an Activity that holds
 * a MapView. No map is drawn.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
