/*
 * Stand-in for the Google Maps v1 add-on: an overlay of markers, which the subclass holds. With no
 * map drawn, populate() has nothing to refresh; the caller reports a tap through onTap(index).
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
	}

	protected boolean onTap(int index) {
		return false;
	}
}
