// Stand-in for one item of a Maps v1 ItemizedOverlay: a point on the map.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	/** The item has no marker of its own; subclasses supply one. */
	public Drawable getMarker(int stateBitset) {
		return null;
	}
}
