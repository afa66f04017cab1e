package com.lorranix.android.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ZoomControls;

import java.time.Duration;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import com.lorranix.android.Host;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.AddressList;
import com.lorranix.android.xml.MenuItem;

/** The Maps v1 results map that the home menu's Map Search opens. */
@RunWith(RobolectricTestRunner.class)
public class MapperTest {

	static PropertyOverlayNew places(SearchMapper map) {
		for (Overlay o : SearchMapper._mapper.getOverlays())
			if (o instanceof PropertyOverlayNew)
				return (PropertyOverlayNew) o;
		return null;
	}

	static String streets(SearchMapper map) {
		java.util.List<String> out = new java.util.ArrayList<String>();
		for (int i = 0; i < map._mapResults.placeCount(); i++)
			out.add(map._mapResults.getPlace(i).getStreet());
		return out.toString();
	}

	/** Taps the map where the place's marker sits. */
	static void tap(AbstractPlace place) {
		Point p = new Point();
		SearchMapper._mapper.getProjection().toPixels(new GeoPoint((int) (place.getLatitude() * 1E6), (int) (place.getLongitude() * 1E6)), p);
		long t = SystemClock.uptimeMillis();
		SearchMapper._mapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		SearchMapper._mapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
	}

	/** Logs in and opens the home menu's Map Search around the device's fix; returns it once its places are shown. */
	static SearchMapper mapSearch() throws Exception {
		Activity home = Host.home();
		Host.locate(30.2672, -97.7431);
		ListView list = (ListView) home.findViewById(R.id.menuList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			MenuItem mi = (MenuItem) list.getAdapter().getItem(i);
			if (mi != null && "Map Search".equals(mi.getName()))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		}
		SearchMapper map = (SearchMapper) Host.next(10000);
		// the map view is static: wait for this screen's own
		Host.waitFor(() -> SearchMapper._mapper != null && SearchMapper._mapper.getContext() == map && places(map) != null, 20000);
		return map;
	}

	@Test
	public void mapSearchShowsPlacesOpensDetailsAndSearchesAgain() throws Exception {
		SearchMapper map = mapSearch();
		assertTrue(map._mapResults.placeCount() > 1);
		assertEquals(map._mapResults.placeCount(), places(map).size());

		// each marker -> its own place's bubble; the second's, tapped again so the map is centred where the drag below expects,
		// -> the listing's details
		for (int i = 0; i < map._mapResults.placeCount(); i++) {
			AbstractPlace place = map._mapResults.getPlace(i);
			tap(place);
			assertEquals(place.getStreet(), Host.texts(map.findViewById(R.id.addressLine)).trim());
		}
		AbstractPlace second = map._mapResults.getPlace(1);
		tap(second);
		map.findViewById(R.id.details).performClick();
		Activity details = Host.next(20000);
		assertTrue(Host.texts(details.getWindow().getDecorView()), Host.texts(details.getWindow().getDecorView()).contains(second.getStreet()));

		// drag the map, then search the area now shown: only places inside it
		long t = SystemClock.uptimeMillis();
		SearchMapper._mapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 190, 0));
		SearchMapper._mapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 100, 0));
		SearchMapper._mapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
		Object before = map._mapResults;
		assertEquals(View.VISIBLE, map.findViewById(R.id.reSearchLayout).getVisibility());
		map.findViewById(R.id.reSearch).performClick();
		Host.waitFor(() -> map._mapResults != before && places(map).size() == map._mapResults.placeCount(), 20000);
		assertEquals("[801 W 5th St, 100 Congress Ave, 2104 Barton Hills Dr] 8", streets(map) + " " + map._mapResults.getSearchType());

		// my location: the places around the device's fix
		Object area = map._mapResults;
		map.findViewById(R.id.GPSLocator).performClick();
		Host.waitFor(() -> map._mapResults != area && places(map).size() == map._mapResults.placeCount(), 20000);
		assertEquals(5, places(map).size());
		assertEquals(0, map._mapResults.getSearchType());

		// no address: the code's message; an address -> the address list for the map
		map.findViewById(R.id.search).performClick();
		assertEquals(map.getString(R.string.address_entry_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((EditText) map.findViewById(R.id.AddressField)).setText("52 Bramhall St");
		map.findViewById(R.id.search).performClick();
		Intent addr = Host.nextIntent(10000);
		assertEquals(AddressList.class.getName(), addr.getComponent().getClassName());
		assertEquals("52 Bramhall St", addr.getStringExtra("address"));
	}

	@Test
	public void aZoomOutIsKeptAfterItsReSearch() throws Exception {
		SearchMapper map = mapSearch();
		int zoom = SearchMapper._mapper.getZoomLevel();
		Object before = map._mapResults;
		ZoomControls controls = (ZoomControls) SearchMapper._mapper.getZoomButtonsController().getZoomControls();
		controls.getChildAt(0).performClick(); // -
		assertEquals(zoom - 1, SearchMapper._mapper.getZoomLevel());
		// the re-search of the wider area starts 800 ms after the tap
		ShadowSystemClock.advanceBy(Duration.ofMillis(800));
		Host.waitFor(() -> map._mapResults != before && ReflectionHelpers.getField(places(map), "places") == map._mapResults, 20000);
		assertEquals(8, map._mapResults.getSearchType());
		assertEquals(zoom - 1, SearchMapper._mapper.getZoomLevel());
	}
}
