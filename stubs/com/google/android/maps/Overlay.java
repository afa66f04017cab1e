// Stand-in for the Maps v1 overlay base: a layer of a MapView that may handle touches and taps; draws nothing.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
	/** Returns whether the overlay needs drawing again soon; it never does here. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		return false;
	}

	/** Sees every touch on the map before the map pans; true consumes it. */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	/** A tap on the map at point; true if this overlay handled it. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
