/*
 * Checks the home screen's r1c1 button in two states. With no location it shows the app's GPS
 * error. Once a location is simulated it starts AddressValidateAndSearch, sends a GpsSearch
 * request carrying the device position, and stores results ordered by nearness. The test swaps
 * ProjectUtil's shared OkHttpClient for one with a recording interceptor and puts the original
 * back after the results intent arrives.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;

@RunWith(RobolectricTestRunner.class)
public class NearMeSearchTest {

	@Test
	public void homesNearMeSearchesAroundTheDeviceLocation() throws Exception {
		Activity home = Host.home();
		// no location yet: the code's own message
		home.findViewById(R.id.r1c1).performClick();
		// The message goes through String.valueOf so that a null message keeps the wait going
		// instead of throwing.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && home.getString(R.string.gps_error_text)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(30.2650);
		here.setLongitude(-97.7450);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// the requests as they leave the app
		List<String> sent = new CopyOnWriteArrayList<>();
		OkHttpClient given = ProjectUtil.getOkHttpInstance();
		// newBuilder keeps the given client's settings and only adds the interceptor, which
		// records each URL and then passes the request on unchanged.
		ProjectUtil.okHttpClient = given.newBuilder().addInterceptor(chain -> {
			sent.add(chain.request().url().toString());
			return chain.proceed(chain.request());
		}).build();
		home.findViewById(R.id.r1c1).performClick();
		Activity search = Host.next(10000);
		assertEquals(AddressValidateAndSearch.class, search.getClass());
		Intent results = Host.nextIntent(20000);
		// The original client is restored before any assertion below runs.
		ProjectUtil.okHttpClient = given;
		// the search carries the device's place and platform
		assertTrue(sent.toString(), sent.stream().anyMatch(u -> u.contains("GpsSearch.action")
				&& u.contains("deviceLat=30.265") && u.contains("deviceLon=-97.745") && u.contains("platform=Android")));
		assertEquals("CombinedResultScreen", results.getAction());
		assertEquals(0, results.getIntExtra("searchtype", -1));
		// The cache key comes from the intent's "chacheParam" extra, and that spelling must be
		// used as it stands to find the results.
		PlaceResults found = (PlaceResults) DataDictionary.getInstance().getData(results.getStringExtra("chacheParam"));
		// Downtown Austin: the house on Congress Ave first, then the building on W 5th St; Zilker and beyond are farther.
		assertTrue(found.placeCount() >= 2);
		assertEquals("100 Congress Ave", found.getPlace(0).getStreet());
		assertEquals("801 W 5th St", found.getPlace(1).getStreet());
		for (int i = 0; i < found.placeCount(); i++) {
			assertEquals("Austin", found.getPlace(i).getCity());
		}
	}
}
