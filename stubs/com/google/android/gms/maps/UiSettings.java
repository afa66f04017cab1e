// Stand-in for the Maps v2 gesture and control switches: keeps what was set.
package com.google.android.gms.maps;

public final class UiSettings {
	public boolean zoomGesturesEnabled = true;
	public boolean rotateGesturesEnabled = true;
	public boolean scrollGesturesEnabled = true;
	public boolean tiltGesturesEnabled = true;
	public boolean myLocationButtonEnabled = true;
	public boolean zoomControlsEnabled = true;

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGesturesEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	/**
	 * Only stores the flag; no zoom buttons exist here, while the real map shows or hides them.
	 */
	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
