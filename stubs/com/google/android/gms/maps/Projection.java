// Stand-in for the Maps v2 projection: Web Mercator mapping between lat/lng and pixels of the map view for one camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Projection {
	/** The whole world is 256 pixels wide at zoom 0 and doubles with each zoom level. */
	static final int TILE_SIZE = 256;
	private final double centerX;
	private final double centerY;
	private final double scale;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		centerX = worldX(camera.target.longitude);
		centerY = worldY(camera.target.latitude);
		scale = TILE_SIZE * Math.pow(2, camera.zoom);
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round((worldX(location.longitude) - centerX) * scale + width / 2.0),
				(int) Math.round((worldY(location.latitude) - centerY) * scale + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = centerX + (point.x - width / 2.0) / scale;
		double y = centerY + (point.y - height / 2.0) / scale;
		return new LatLng(latitude(y), x * 360 - 180);
	}

	/** World x from 0 (180 W) to 1 (180 E). */
	static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	/** World y from 0 at the top to 1 at the bottom; 0.5 is the equator. */
	static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double latitude(double worldY) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
	}
}
