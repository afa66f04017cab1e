/*
 * Checks template 2's advanced search. A min price above the max gives the min-over-max message. A
 * valid range with 2+ beds and the condo/townhouse type then returns two listings in the city,
 * each within both price bounds.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;

/** Advanced search in template "2" (KWAdvanceFilterSearch): seek bars, type check boxes, the price rule. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchKWTest {

	@Test
	public void priceBedsAndTypeGiveTheFilteredListingsAfterTheMinOverMaxMessage() throws Exception {
		Activity screen = Ui.advancedSearch("2");
		assertEquals(KWAdvanceFilterSearch.class, screen.getClass());
		View root = screen.getWindow().getDecorView();
		Host.waitFor(() -> Ui.find(root, "Min Price") != null, 10000);
		((TextView) screen.findViewById(R.id.AddrField)).setText("Austin, TX");
		Ui.seek(root, "Min Price", "$500,000");
		Ui.seek(root, "Max Price", "$300,000");
		Ui.click(root, "Search");
		AlertDialog alert = Host.answer(AlertDialog.BUTTON_NEUTRAL, 10000);
		// The message is compared as a literal here, whereas the template 1 test reads it from a
		// string resource.
		assertEquals("Max price should be greater than Min price.", shadowOf(alert).getMessage().toString());

		Ui.seek(root, "Max Price", "$1,000,000");
		Ui.seek(root, "Beds", "2+");
		// The type check box is clicked by its label text.
		Ui.click(root, "Condo / Townhouse");
		List<AbstractPlace> places = Ui.results(() -> Ui.click(root, "Search"));
		assertEquals(2, places.size());
		for (AbstractPlace place : places) {
			assertEquals("Austin", place.getCity());
			assertTrue(Integer.parseInt(place.getDisplayAttr().getBeds()) >= 2);
			// $1,000,000 becomes 1000000 once $ and commas are stripped, then both bounds are
			// checked.
			int price = Integer.parseInt(place.getPrice().replaceAll("[$,]", ""));
			assertTrue(price >= 500000 && price <= 1000000);
		}
	}
}
