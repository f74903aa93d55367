/*
 * Stand-in for the Google Maps v1 add-on: an overlay of markers. populate() takes the items from
 * the subclass; the map (here the caller) reports a tap on a marker through onTap(index).
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	protected boolean onTap(int index) {
		return false;
	}
}
