// Stand-in for the Maps v1 projection: Web Mercator mapping between GeoPoints and pixels of a MapView at its current centre and zoom.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/** Fills and returns out, or a new Point when out is null. */
	public Point toPixels(GeoPoint in, Point out) {
		Point p = (out != null) ? out : new Point();
		double scale = scale(mapView.zoom);
		GeoPoint c = mapView.center;
		p.x = (int) Math.round((worldX(in.getLongitudeE6()) - worldX(c.getLongitudeE6())) * scale + mapView.getWidth() / 2.0);
		p.y = (int) Math.round((worldY(in.getLatitudeE6()) - worldY(c.getLatitudeE6())) * scale + mapView.getHeight() / 2.0);
		return p;
	}

	public GeoPoint fromPixels(int x, int y) {
		double scale = scale(mapView.zoom);
		GeoPoint c = mapView.center;
		double wx = worldX(c.getLongitudeE6()) + (x - mapView.getWidth() / 2.0) / scale;
		double wy = worldY(c.getLatitudeE6()) + (y - mapView.getHeight() / 2.0) / scale;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round((wx * 360 - 180) * 1E6));
	}

	/** World width in pixels: 256 at zoom 0, doubling with each level. */
	static double scale(int zoom) {
		return 256 * Math.pow(2, zoom);
	}

	/** World x from 0 (180 W) to 1 (180 E). */
	static double worldX(int longitudeE6) {
		return (longitudeE6 / 1E6 + 180) / 360;
	}

	/** World y from 0 at the top to 1 at the bottom; 0.5 is the equator. */
	static double worldY(int latitudeE6) {
		double sin = Math.sin(Math.toRadians(latitudeE6 / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
