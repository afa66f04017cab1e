package com.lorranix.android.util;

import android.location.Location;

/**
 * Receives the locations found by GPSManager.
 */
public interface GPSCallback
{
	void onGPSUpdate(Location location);
}
