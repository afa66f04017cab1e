// Stand-in for the Maps v2 line description handed to GoogleMap.addPolyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	public final List<LatLng> points = new ArrayList<LatLng>();
	/**
	 * Colour and width start at 0, not black and 10.
	 */
	public int color;
	public float width;

	public PolylineOptions addAll(Iterable<LatLng> morePoints) {
		for (LatLng p : morePoints)
			points.add(p);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}
}
