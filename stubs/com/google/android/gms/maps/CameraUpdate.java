// Stand-in for a Maps v2 camera move: either to a new centre, or to fit bounds inside the map view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	static final float MAX_ZOOM = 21;
	private final LatLng target;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
		this.target = target;
		this.bounds = bounds;
		this.padding = padding;
	}

	/**
	 * The camera after this move. A centre move keeps the zoom. Fitting bounds centres on them and
	 * takes the largest zoom at which they fit within the view less the padding on each side, so
	 * it needs a laid-out map.
	 */
	CameraPosition applyTo(CameraPosition camera, int width, int height) {
		if (bounds == null)
			return new CameraPosition(target, camera.zoom);
		if (width == 0 || height == 0)
			throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
		double west = Projection.worldX(bounds.southwest.longitude);
		double east = Projection.worldX(bounds.northeast.longitude);
		double north = Projection.worldY(bounds.northeast.latitude);
		double south = Projection.worldY(bounds.southwest.latitude);
		double zoomX = Math.log((width - 2 * padding) / (Projection.TILE_SIZE * (east - west))) / Math.log(2);
		double zoomY = Math.log((height - 2 * padding) / (Projection.TILE_SIZE * (south - north))) / Math.log(2);
		LatLng center = new LatLng(Projection.latitude((north + south) / 2), (west + east) / 2 * 360 - 180);
		return new CameraPosition(center, (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY))));
	}
}
