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
import com.lorranix.android.util.DataDictionary;

/** Country, province and city through the dialogs of the advanced search (InternationalLocations' countryList). */
@RunWith(RobolectricTestRunner.class)
public class InternationalLocationsTest {

	@Test
	public void countryProvinceAndCitySearchThere() throws Exception {
		Activity home = Host.home();
		home.findViewById(R.id.r1c2).performClick();
		Activity screen = Host.next(20000);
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
		Object before = DataDictionary.getInstance().getData("searchresults");
		Ui.click(root, "Search");
		Host.next(20000);
		List<AbstractPlace> places = Ui.results(before);
		assertEquals(2, places.size());
		for (AbstractPlace place : places) {
			assertEquals("Toronto", place.getCity());
			assertEquals("ON", place.getState());
		}
	}
}
