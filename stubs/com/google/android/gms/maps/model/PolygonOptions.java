// Stand-in for the Maps v2 polygon description handed to GoogleMap.addPolygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
	public final List<LatLng> points = new ArrayList<LatLng>();
	public boolean geodesic;
	public int fillColor;
	/**
	 * Stroke colour and width start at 0, not the real defaults, black and 10.
	 */
	public int strokeColor;
	public float strokeWidth;

	public PolygonOptions addAll(Iterable<LatLng> morePoints) {
		for (LatLng p : morePoints)
			points.add(p);
		return this;
	}

	public PolygonOptions geodesic(boolean geodesic) {
		this.geodesic = geodesic;
		return this;
	}

	public PolygonOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}
}
