package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;

/** Country, province and city through the dialogs of the advanced search (InternationalLocations' countryList). */
@RunWith(RobolectricTestRunner.class)
public class InternationalLocationsTest {

	@Test
	public void countryProvinceAndCitySearchThere() throws Exception {
		Activity screen = Ui.advancedSearch(null);
		Host.waitFor(() -> screen.findViewById(R.id.countrySelect) != null, 10000);
		View root = screen.getWindow().getDecorView();
		screen.findViewById(R.id.countrySelect).performClick();
		Ui.pick("Canada");
		// No province chosen: the code's own message.
		Host.answer(AlertDialog.BUTTON_NEGATIVE, 10000);
		Ui.click(root, "Search");
		AlertDialog alert = Host.answer(AlertDialog.BUTTON_NEUTRAL, 10000);
		assertEquals(screen.getString(R.string.select_prov_city), shadowOf(alert).getMessage().toString());
		// A touch on the place spinner opens the province list again, then the city list.
		View spinner = screen.findViewById(R.id.citySpinner);
		long now = SystemClock.uptimeMillis();
		spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Ui.pick("Ontario");
		Ui.pick("Toronto");
		List<AbstractPlace> places = Ui.results(() -> Ui.click(root, "Search"));
		assertEquals(2, places.size());
		for (AbstractPlace place : places) {
			assertEquals("Toronto", place.getCity());
			assertEquals("ON", place.getState());
		}
	}
}
