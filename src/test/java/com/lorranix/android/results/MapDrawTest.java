/*
 * Covers the map tab's draw-to-search and tapped-point search. Each pass waits for the five
 * markers and the open bubble, then pauses a second for the map to settle. It projects marker
 * positions to screen pixels to build a box and feeds a touch stroke around it to drawView.
 * Finally it asserts that the markers that come back lie inside the box. The second test repeats
 * the draw with a four-corner square and a 100-point circle. It hooks ShadowLog's time supplier so
 * that a stroke which never ends can still be stopped.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import java.util.Set;
import java.util.TreeSet;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;

@RunWith(RobolectricTestRunner.class)
public class MapDrawTest {

	@Test
	public void drawnAreaOrTappedPointFindsOnlyThePlacesInside() throws Exception {
		Activity map = Results.tab(Results.search("FOR_SALE", "city=Austin&state=TX", 15, 2, 10));
		SupportMapFragment fragment = (SupportMapFragment) ((FragmentActivity) map).getSupportFragmentManager().findFragmentById(R.id.map);
		GoogleMap g = fragment.getMap();
		Host.waitFor(() -> g.markers.size() == 5 && g.infoWindowMarker != null, 10000);
		// Waiting until a deadline one second ahead has passed is a plain one-second pause,
		// bounded by the 2000 ms timeout.
		long end = System.currentTimeMillis() + 1000;
		Host.waitFor(() -> System.currentTimeMillis() > end, 2000);
		// A box around every place east of 2104 Barton Hills Dr, the westmost.
		int west = Integer.MAX_VALUE, east = 0, north = Integer.MAX_VALUE, south = 0;
		for (Marker m : g.markers) {
			Point p = g.getProjection().toScreenLocation(m.getPosition());
			// The marker at latitude 30.259 is left out of the west edge only, so the box's west
			// side lands east of it and the drawn outline excludes it.
			if (m.getPosition().latitude != 30.259) {
				west = Math.min(west, p.x);
			}
			east = Math.max(east, p.x);
			north = Math.min(north, p.y);
			south = Math.max(south, p.y);
		}
		// West gets only a 5 px margin so it stays east of the excluded marker; the other edges
		// get 20 px. For example, places spanning x 100 to 300 give west 95 and east 320.
		west -= 5;
		east += 20;
		north -= 20;
		south += 20;
		// The padded corners are turned back into coordinates so the containment check below works
		// in latitude and longitude, not pixels.
		LatLng nw = g.getProjection().fromScreenLocation(new Point(west, north));
		LatLng se = g.getProjection().fromScreenLocation(new Point(east, south));

		map.findViewById(R.id.drawButton).performClick();
		View pad = map.findViewById(R.id.drawView);
		assertEquals(View.VISIBLE, pad.getVisibility());
		// The stroke has eight points, the four corners and four edge midpoints, running clockwise
		// from the north-west corner.
		int[][] stroke = {{west, north}, {(west + east) / 2, north}, {east, north}, {east, (north + south) / 2}, {east, south},
				{(west + east) / 2, south}, {west, south}, {west, (north + south) / 2}};
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < stroke.length; i++) {
			// All events share the down time t and are spaced 20 ms apart; only the first is
			// ACTION_DOWN, the rest are moves.
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, stroke[i][0], stroke[i][1], 0));
		}
		// The lift comes one pixel below the starting corner, closing the outline next to where it
		// began.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, west, north + 1, 0));
		Host.waitFor(() -> !g.markers.isEmpty(), 10000);
		long later = System.currentTimeMillis() + 1000;
		Host.waitFor(() -> System.currentTimeMillis() > later, 2000);
		assertEquals(View.VISIBLE, map.findViewById(R.id.drawButton).getVisibility());
		assertTrue(!g.polygons.isEmpty()); // the drawn outline, drawn again from the answer
		assertEquals(4, g.markers.size());
		for (Marker m : g.markers) {
			LatLng p = m.getPosition();
			// In Austin, north means a higher latitude and west a lower, more negative longitude,
			// so each marker must satisfy all four inequalities.
			assertTrue(p.toString(), p.latitude <= nw.latitude && p.latitude >= se.latitude && p.longitude >= nw.longitude && p.longitude <= se.longitude);
		}

		// A tapped point (type 13): its pin and the places within a mile, 1510 Travis Heights Blvd and 1800 S 1st St.
		map.findViewById(R.id.pointSearch).performClick();
		// The point is projected to the screen, and a DOWN and UP at the same spot 50 ms apart
		// make a tap on the fragment's view.
		Point at = g.getProjection().toScreenLocation(new LatLng(30.2480, -97.7445));
		fragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		fragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
		Host.waitFor(() -> g.markers.size() > 1, 10000);
		// The TreeSet sorts the latitudes, formatted to four places, and merges duplicates, so the
		// result does not depend on marker order.
		Set<String> near = new TreeSet<>();
		for (Marker m : g.markers) {
			near.add(String.format("%.4f", m.getPosition().latitude));
		}
		assertEquals("[30.2475, 30.2480]", near.toString());
	}

	/** A square drawn by its corners only, then a long round stroke (100 points), each around all five places: both find all five. */
	@Test(timeout = 120000)
	public void aDrawnSquareOrLongRoundStrokeFindsEveryPlaceInside() throws Exception {
		// A stroke that never ends spins the main thread, which the timeout only interrupts: a log line ends it.
		ShadowLog.setTimeSupplier(() -> {
			// The supplier runs whenever ShadowLog stamps a line. On the main looper's thread, a
			// pending interrupt from the timeout is cleared and turned into a failure.
			if (Looper.getMainLooper().isCurrentThread() && Thread.interrupted()) {
				throw new AssertionError("the drawn stroke never ended");
			}
			return null;
		});
		Activity map = Results.tab(Results.search("FOR_SALE", "city=Austin&state=TX", 15, 2, 10));
		GoogleMap g = ((SupportMapFragment) ((FragmentActivity) map).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		Host.waitFor(() -> g.markers.size() == 5 && g.infoWindowMarker != null, 10000);
		// There are two passes over the same five places: the bare square, then a 100-point
		// circle.
		for (int points : new int[] {4, 100}) {
			long end = System.currentTimeMillis() + 1000;
			Host.waitFor(() -> System.currentTimeMillis() > end, 2000);
			// Here the box is every marker padded by 20 px on each side, so all five places are
			// inside.
			int west = Integer.MAX_VALUE, east = 0, north = Integer.MAX_VALUE, south = 0;
			for (Marker m : g.markers) {
				Point p = g.getProjection().toScreenLocation(m.getPosition());
				west = Math.min(west, p.x - 20);
				east = Math.max(east, p.x + 20);
				north = Math.min(north, p.y - 20);
				south = Math.max(south, p.y + 20);
			}
			// the square's corners clockwise from the north-west, or a circle around that square
			int[][] stroke = {{west, north}, {east, north}, {east, south}, {west, south}};
			if (points > 4) {
				// The radius is half the box's diagonal, so the circle passes through the square's
				// corners and encloses it. A 200 by 100 box gives r = hypot(200, 100) / 2, about
				// 111.8.
				double r = Math.hypot(east - west, south - north) / 2;
				stroke = new int[points][];
				for (int i = 0; i < points; i++) {
					// The angle advances by 2π/points per point; because screen y grows downward,
					// increasing angles run clockwise.
					double a = 2 * Math.PI * i / points;
					stroke[i] = new int[] {(int) Math.round((west + east) / 2 + r * Math.cos(a)), (int) Math.round((north + south) / 2 + r * Math.sin(a))};
				}
			}
			map.findViewById(R.id.drawButton).performClick();
			View pad = map.findViewById(R.id.drawView);
			long t = SystemClock.uptimeMillis();
			for (int i = 0; i < stroke.length; i++) {
				pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, stroke[i][0], stroke[i][1], 0));
			}
			// The lift time follows the last move, and its point is one pixel below the first
			// point.
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + points * 10, MotionEvent.ACTION_UP, stroke[0][0], stroke[0][1] + 1, 0));
			Host.waitFor(() -> !g.markers.isEmpty(), 10000);
			long later = System.currentTimeMillis() + 1000;
			Host.waitFor(() -> System.currentTimeMillis() > later, 2000);
			assertTrue(!g.polygons.isEmpty());
			// The message names the pass, so a failure shows whether the 4-point or the 100-point
			// stroke found the wrong count.
			assertEquals(points + " points", 5, g.markers.size());
		}
		ShadowLog.setTimeSupplier(null);
	}
}
