package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.util.ProjectUtil;

/** Advanced search in the stand-in's default template "3" (KWAdvanceFilterSearchV2, built from RefineSettingsFlex). */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchFlexTest {

	@Test
	public void addressBedsAndBathsGiveTheFilteredListingsAndKeepTheDefaults() throws Exception {
		Activity screen = Ui.advancedSearch(null);
		assertEquals(KWAdvanceFilterSearchV2.class, screen.getClass());
		Host.waitFor(() -> screen.findViewById(R.id.addressField) != null, 10000);
		View root = screen.getWindow().getDecorView();
		((TextView) screen.findViewById(R.id.addressField)).setText("Austin, TX");
		Ui.click(root, "Beds", "3+");
		Ui.click(root, "Baths", "3+");
		List<AbstractPlace> places = Ui.results(() -> screen.findViewById(R.id.search).performClick());
		assertEquals(3, places.size());
		for (AbstractPlace place : places) {
			assertEquals("Austin", place.getCity());
			assertTrue(Integer.parseInt(place.getDisplayAttr().getBeds()) >= 3);
			assertTrue(Double.parseDouble(place.getDisplayAttr().getBaths()) >= 3);
		}
		// The choices are kept per data type as the next search's defaults.
		String kept = ProjectUtil.readPrefStringParam(screen, "adv_search_defaults");
		assertTrue(kept, kept.startsWith("{\"FOR_SALE\":{") && kept.contains("\"beds\":\"3\"") && kept.contains("\"address\":\"Austin, TX\""));
	}
}
