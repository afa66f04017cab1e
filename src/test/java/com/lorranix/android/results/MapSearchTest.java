/*
 * Tests the map tab's rent and sale toggle and its re-search of a panned area. For Rent must
 * reload a single marker, and For Sale the five again. With any bubble closed, a westward drag on
 * the map wrapper must reveal the research button. Pressing it reloads markers only from the new
 * area, and the count text must agree with them. settle pauses a second between steps so marker
 * updates finish first.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;

@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {

	@Test
	public void forRentForSaleAndResearchOfThePannedArea() throws Exception {
		Activity map = Results.tab(Results.search("FOR_SALE", "city=Austin&state=TX", 15, 2, 10));
		GoogleMap g = ((SupportMapFragment) ((FragmentActivity) map).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		Host.waitFor(() -> g.markers.size() == 5 && g.infoWindowMarker != null, 10000);
		settle();

		map.findViewById(R.id.forRent).performClick();
		Host.waitFor(() -> g.markers.size() == 1, 10000);
		// The latitude is compared within 1e-9 to absorb floating-point noise.
		assertEquals(30.262, g.markers.get(0).getPosition().latitude, 1e-9); // 1600 Barton Springs Rd, to rent
		map.findViewById(R.id.forSale).performClick();
		Host.waitFor(() -> g.markers.size() == 5, 10000);
		settle();
		if (g.infoWindowMarker != null) {
			map.onBackPressed(); // closes the bubble
		}

		View wrapper = map.findViewById(R.id.mapView);
		// The research button starts hidden and only appears after a pan.
		assertEquals(View.GONE, map.findViewById(R.id.research).getVisibility());
		long t = SystemClock.uptimeMillis();
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 120, 0));
		// Moves run from x 180 down to 60 in 20 px steps, timed at t+70 through t+190 because the
		// offset is 250 - x.
		for (int x = 180; x >= 60; x -= 20) { // drags the map west: the view goes east
			wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 250 - x, MotionEvent.ACTION_MOVE, x, 120, 0));
			Host.waitFor(() -> true, 100);
		}
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 60, 120, 0));
		Host.waitFor(() -> map.findViewById(R.id.research).getVisibility() == View.VISIBLE, 5000);
		map.findViewById(R.id.research).performClick();
		Host.waitFor(() -> !g.markers.isEmpty(), 10000);
		settle();
		String count = ((TextView) map.findViewById(R.id.count)).getText().toString();
		// For N markers the count text must end with " N of N "; for example, 3 markers need "...
		// 3 of 3 ".
		assertTrue(count, count.endsWith(" " + g.markers.size() + " of " + g.markers.size() + " "));
		for (Marker m : g.markers) {
			assertTrue(m.getPosition().longitude > -97.770); // 2104 Barton Hills Dr, west, is out of the area now
		}
		// At least one place must have dropped out, so the reload truly used the panned area.
		assertTrue(g.markers.size() < 5);
	}

	/**
	 * One-second pause: the check turns true once the deadline passes, and waitFor's 2000 ms limit
	 * caps it.
	 */
	private static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 1000;
		Host.waitFor(() -> System.currentTimeMillis() > end, 2000);
	}
}
