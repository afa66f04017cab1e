// Stand-in for the Maps v1 my-location layer: follows the device's location providers and keeps the last fix; draws nothing.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final MapView mapView;
	private boolean enabled;
	/** The last fix received, or null. */
	public Location myLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Listens to every enabled provider; false when none is enabled. */
	public boolean enableMyLocation() {
		enabled = true;
		boolean any = false;
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, 0, 0, this);
			any = true;
		}
		return any;
	}

	public void disableMyLocation() {
		enabled = false;
		locationManager.removeUpdates(this);
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	@Override
	public void onLocationChanged(Location location) {
		myLocation = location;
		mapView.postInvalidate();
	}
}
