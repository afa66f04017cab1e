// Stand-in for a Maps v2 marker on a GoogleMap stand-in; its info window view comes from the map's adapter.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	public final MarkerOptions options;
	private final GoogleMap map;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		if (isInfoWindowShown())
			map.infoWindowMarker = null;
	}

	public boolean isInfoWindowShown() {
		return map.infoWindowMarker == this;
	}
}
