// Stand-in for the Maps v2 map: keeps markers, shapes and the camera over its view and reports taps, drags and camera moves; draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;
	/** Size of a marker's touch area when its icon is a resource rather than a bitmap. */
	private static final int DEFAULT_ICON_SIZE = 48;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public final List<Marker> markers = new ArrayList<Marker>();
	public final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	public final List<PolygonOptions> polygons = new ArrayList<PolygonOptions>();
	public int mapType = MAP_TYPE_NORMAL;
	public boolean myLocationEnabled;
	/** The marker whose info window is open, and that window's view. */
	public Marker infoWindowMarker;
	public View infoWindow;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private final UiSettings uiSettings = new UiSettings();
	private final View view;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private InfoWindowAdapter infoWindowAdapter;
	private float downX, downY, lastX, lastY;

	GoogleMap(View view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/** The device's last known GPS fix while the my-location layer is on, else null. */
	public Location getMyLocation() {
		if (!myLocationEnabled)
			return null;
		LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
		return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
	}

	public void addPolygon(PolygonOptions options) {
		polygons.add(options);
	}

	/** Removes every marker and shape and closes the info window. */
	public void clear() {
		markers.clear();
		polylines.clear();
		polygons.clear();
		infoWindowMarker = null;
		infoWindow = null;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.applyTo(camera, view.getWidth(), view.getHeight());
		reportCameraChange();
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	/** Jumps to the new camera; the change and then the callback's onFinish are reported after the current UI task. */
	public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			view.post(new Runnable() {
				@Override
				public void run() {
					callback.onFinish();
				}
			});
		}
	}

	/** Like the real map, listeners hear of camera changes on a later pass of the UI thread. */
	void reportCameraChange() {
		view.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null)
					cameraChangeListener.onCameraChange(camera);
			}
		});
	}

	/**
	 * Asks the adapter for the window view: getInfoWindow first, then getInfoContents. A marker for
	 * which both give null has no window, as it has no title to show by default.
	 */
	public void showInfoWindow(Marker marker) {
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null)
				window = infoWindowAdapter.getInfoContents(marker);
		}
		if (window != null) {
			infoWindowMarker = marker;
			infoWindow = window;
		}
	}

	/** Touches on the map view: a drag pans the camera, a tap goes to an info window, a marker or the map. */
	boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (uiSettings.scrollGesturesEnabled) {
				Point center = new Point((int) (view.getWidth() / 2 - (x - lastX)), (int) (view.getHeight() / 2 - (y - lastY)));
				camera = new CameraPosition(getProjection().fromScreenLocation(center), camera.zoom);
				reportCameraChange();
			}
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
			if (Math.abs(x - downX) < slop && Math.abs(y - downY) < slop)
				tap((int) x, (int) y);
			break;
		}
		return true;
	}

	/**
	 * The open info window is hit first, then markers from the top one down, then the map. A marker
	 * whose listener does not consume the click opens its info window and is centred.
	 */
	private void tap(int x, int y) {
		Projection projection = getProjection();
		if (infoWindowMarker != null && windowRect(infoWindowMarker, projection).contains(x, y)) {
			if (infoWindowClickListener != null)
				infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
			return;
		}
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			if (iconRect(marker, projection).contains(x, y)) {
				if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
					marker.showInfoWindow();
					animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
				}
				return;
			}
		}
		infoWindowMarker = null;
		if (mapClickListener != null)
			mapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
	}

	private Rect iconRect(Marker marker, Projection projection) {
		MarkerOptions o = marker.options;
		int w = (o.icon != null && o.icon.bitmap != null) ? o.icon.bitmap.getWidth() : DEFAULT_ICON_SIZE;
		int h = (o.icon != null && o.icon.bitmap != null) ? o.icon.bitmap.getHeight() : DEFAULT_ICON_SIZE;
		Point p = projection.toScreenLocation(o.position);
		int left = p.x - (int) (o.anchorU * w);
		int top = p.y - (int) (o.anchorV * h);
		return new Rect(left, top, left + w, top + h);
	}

	/** The info window sits centred above the marker's icon, at its measured size. */
	private Rect windowRect(Marker marker, Projection projection) {
		Rect icon = iconRect(marker, projection);
		infoWindow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int w = infoWindow.getMeasuredWidth();
		int left = icon.centerX() - w / 2;
		return new Rect(left, icon.top - infoWindow.getMeasuredHeight(), left + w, icon.top);
	}
}
