// Stand-in for the Maps v2 marker description handed to GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	public LatLng position;
	public BitmapDescriptor icon;
	/** Point of the icon, as fractions of its width and height, that sits on the position. */
	public float anchorU = 0.5f;
	public float anchorV = 1f;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}
}
