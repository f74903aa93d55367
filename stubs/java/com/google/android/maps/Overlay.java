/*
 * Stand-in for the Google Maps v1 add-on: something a MapView shows over its map.
 */
package com.google.android.maps;

public abstract class Overlay {
}
