// Stand-in for the Maps v1 camera controller: moves and zooms its MapView at once, without animation.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point, mapView.zoom);
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mapView.moveTo(mapView.center, zoomLevel);
		return mapView.zoom;
	}

	public boolean zoomIn() {
		return mapView.moveTo(mapView.center, mapView.zoom + 1);
	}

	public boolean zoomOut() {
		return mapView.moveTo(mapView.center, mapView.zoom - 1);
	}

	/**
	 * Takes the largest zoom at which a span of this many microdegrees around the centre fits in
	 * the view. Before the view has a size, the span is applied once it gets one.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
			mapView.pendingSpan = new int[] {latSpanE6, lonSpanE6};
			return;
		}
		int lat = mapView.center.getLatitudeE6();
		double dx = lonSpanE6 / 1E6 / 360;
		double dy = Projection.worldY(lat - latSpanE6 / 2) - Projection.worldY(lat + latSpanE6 / 2);
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM && (dx * Projection.scale(zoom) > mapView.getWidth() || dy * Projection.scale(zoom) > mapView.getHeight()))
			zoom--;
		mapView.moveTo(mapView.center, zoom);
	}
}
