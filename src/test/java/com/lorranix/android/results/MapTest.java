/*
 * Tests the map screen's markers and info bubble. Page shadows WebView and records each one that
 * registers a JavaScript interface, so the test can call the page's bridge itself. The test
 * switches to the map and waits for the markers. It installs a fake activity for http views so the
 * bubble offers directions, then taps the Barton Hills marker. Through press it hits the bubble's
 * navigate, street view and street areas in turn, checking each resulting intent. icon and press
 * turn marker positions into screen points for the wrapper view.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.results.map.KWSearchResultsMap;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/** The device's web view, remembered so the test can answer for the page's script. */
	@Implements(WebView.class)
	public static class Page extends ShadowWebView {
		/**
		 * Static so the test can reach it; each registration overwrites it, so it holds the latest
		 * web view.
		 */
		static WebView last;
		@RealObject
		WebView real;

		@Implementation
		@Override
		public void addJavascriptInterface(Object object, String name) {
			// The web view is recorded before delegating, so the base shadow still stores the
			// interface for getJavascriptInterface to find.
			last = real;
			super.addJavascriptInterface(object, name);
		}
	}

	@Test
	public void markersBubbleNavigationStreetViewAndDetails() throws Exception {
		TabActivity tabs = Results.search("FOR_SALE", "city=Austin&state=TX", 15, 0, 10);
		tabs.findViewById(R.id.mapButton).performClick();
		Activity map = Results.tab(tabs);
		assertEquals(KWSearchResultsMap.class, map.getClass());
		GoogleMap g = ((SupportMapFragment) ((FragmentActivity) map).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		Host.waitFor(() -> g.markers.size() == 5 && g.infoWindowMarker != null, 10000); // one a location: the building's units share one
		long settled = System.currentTimeMillis() + 1000;
		Host.waitFor(() -> System.currentTimeMillis() > settled, 2000); // the first bubble opens as the map is fitted

		// An exact latitude match picks the marker; get() throws if no marker has it.
		Marker barton = g.markers.stream().filter(m -> m.getPosition().latitude == 30.259).findFirst().get();
		View wrapper = map.findViewById(R.id.mapView);
		assertTrue(Host.texts(g.infoWindow).contains("801 W 5th St") && !Host.texts(g.infoWindow).contains("Directions")); // no maps app yet
		// A maps app is installed: the bubble offers directions.
		ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Maps");
		// The registered activity handles ACTION_VIEW with the DEFAULT category on http, the same
		// kind of intent the directions button sends below.
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(maps);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(maps, web);
		touch(wrapper, icon(g, barton));
		Host.waitFor(() -> g.infoWindowMarker == barton, 5000);
		View bubble = g.infoWindow;
		bubble.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED); // the map lays the bubble out to draw it
		// Laying the bubble out gives each child a left and top, which press sums to locate its
		// buttons.
		bubble.layout(0, 0, bubble.getMeasuredWidth(), bubble.getMeasuredHeight());
		assertTrue(Host.texts(bubble), Host.texts(bubble).contains("2104 Barton Hills Dr") && Host.texts(bubble).contains("$959,000"));

		press(wrapper, g, barton, bubble.findViewById(R.id.navigateBtn));
		assertEquals("http://maps.google.com/maps?q=2104 Barton Hills Dr+Austin+TX+78704", Host.nextIntent(5000).getDataString());

		press(wrapper, g, barton, bubble.findViewById(R.id.streetView));
		// The "Android" interface's hasStreetview is invoked by reflection, as the page's script
		// would call it, before the street view intent is expected.
		Object page = shadowOf(Page.last).getJavascriptInterface("Android");
		page.getClass().getMethod("hasStreetview").invoke(page);
		assertEquals("google.streetview:cbll=30.259,-97.774&cbp=1,99.56,,1,-5.27&mz=21", Host.nextIntent(5000).getDataString());

		press(wrapper, g, barton, bubble.findViewById(R.id.street)); // the bubble itself
		Intent details = Host.nextIntent(10000);
		assertEquals("ResultDetail", details.getAction());
		// The detail intent carries the tapped place's position in the results, 4 for this one.
		assertEquals(4, details.getIntExtra("searchpos", -1));
	}

	/** The centre of a marker's icon on the screen. */
	static Point icon(GoogleMap g, Marker m) {
		Point p = g.getProjection().toScreenLocation(m.getPosition());
		// The projected position is the anchor; subtracting anchorV times the icon height reaches
		// the icon's top, and adding half the height reaches its centre. With anchorV 1, height 40
		// and anchor y 500, the result is y 480.
		return new Point(p.x, p.y - (int) (m.options.anchorV * m.options.icon.bitmap.getHeight()) + m.options.icon.bitmap.getHeight() / 2);
	}

	/** Presses a button of the open bubble where the map shows it: centred above the marker, 35 px over it. */
	static void press(View wrapper, GoogleMap g, Marker m, View button) {
		Point p = g.getProjection().toScreenLocation(m.getPosition());
		int x = button.getWidth() / 2, y = button.getHeight() / 2;
		// The loop sums offsets from the button up to the bubble root, giving the button's centre
		// in bubble coordinates.
		for (View v = button; v != g.infoWindow; v = (View) v.getParent()) {
			x += v.getLeft();
			y += v.getTop();
		}
		// The bubble is centred on the marker's x with its bottom 35 px above it. For a 200 by 100
		// bubble, a marker at (300, 400) and a button centre at (50, 60), the tap lands at (250,
		// 325).
		touch(wrapper, new Point(x + p.x - g.infoWindow.getWidth() / 2, y + p.y - g.infoWindow.getHeight() - 35));
	}

	/**
	 * A DOWN and an UP at one point 50 ms apart form a single tap.
	 */
	static void touch(View v, Point p) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
	}
}
