package com.lorranix.android.mapper;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.lorranix.android.util.GPSManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * checks the user's location every 15 seconds and pans the map to it when it
 * is no longer visible. constructor takes a pointer to the parent map activity
 * that is being animated. can be terminated by calling stop()
 * */
public class LocationListener {

	private Timer _locationRefresh;
	private final int DELAY = 15000;
	private SearchMapper _mapHandle;
	private double _prevLat, _prevLon;
	boolean following;

	/** default constructor */
	protected LocationListener(SearchMapper mapper) {
		_mapHandle = mapper;
		_locationRefresh = new Timer();
		// first check runs after 15 s and then every 15 s, on the Timer's own background thread
		// rather than the UI thread.
		_locationRefresh.schedule(new mapRefresh(mapper.getApplicationContext()),
				DELAY, DELAY);
		following = true;
		// seeds _prevLat/_prevLon with the map's current center, so they hold a value before the
		// first timer run.
		updateLocation();
	}

	/** will shutdown the timer to refresh the map location */
	protected void stop() {
		following = false;
		// a cancelled Timer cannot be rescheduled, so following again needs a new
		// LocationListener. A run already in progress still completes.
		_locationRefresh.cancel();
	}

	public boolean isFollowing() {
		return following;
	}

	private void updateLocation() {

		GeoPoint radiusCenter = SearchMapper._mapper.getProjection().fromPixels(
				SearchMapper._mapper.getWidth() / 2,
				SearchMapper._mapper.getHeight() / 2);
		// converts microdegrees to degrees, e.g. 37422000 / 1E6 = 37.422.
		_prevLat = radiusCenter.getLatitudeE6() / 1E6;
		_prevLon = radiusCenter.getLongitudeE6() / 1E6;
	}

	/** whether the given location lies within the map's drawing rect */
	private boolean isCurrentLocationVisible(Location cl) {
		Rect mapPos = new Rect();
		Point loc = new Point();

		// converts degrees to integer microdegrees, truncating, e.g. 37.4220009 becomes 37422000.
		GeoPoint gp = new GeoPoint((int) (cl.getLatitude() * 1E6),
				(int) (cl.getLongitude() * 1E6));
		SearchMapper._mapper.getProjection().toPixels(gp, loc);
		SearchMapper._mapper.getDrawingRect(mapPos);
		return mapPos.contains(loc.x, loc.y);

	}

	/**
	 * TimerTask to pan the map to the current user's point when it has left
	 * the visible area
	 */
	private class mapRefresh extends TimerTask {

		final Context context;

		public mapRefresh(Context context) {
			this.context = context;
		}

		@Override
		public void run() {

			Location cl = GPSManager.getCurrentLocation();
			// a null location means no fix yet, so the map is left where it is.
			if (cl != null && !isCurrentLocationVisible(cl)) {

				_mapHandle.panToLocation();
				updateLocation();
			}
		}

	}

}
