/*
 * Checks template 1's advanced search. A min price above the max brings the max-price error, and a
 * valid range returns only listings in the typed city within it. The listing-number field searches
 * by number, and an empty entry gives the invalid-number message.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;

/** Advanced search in template "1" (AdvanceFilterSearch): type spinner, seek bars, the price rule and the listing number. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchFilterTest {

	@Test
	public void addressAndPriceGiveTheFilteredListingsAndTheListingNumberItsListing() throws Exception {
		Activity screen = Ui.advancedSearch("1");
		assertEquals(AdvanceFilterSearch.class, screen.getClass());
		View root = screen.getWindow().getDecorView();
		// The price rows are found by their labels, so the test waits for Min Price to appear
		// before touching them.
		Host.waitFor(() -> Ui.find(root, "Min Price") != null, 10000);
		assertEquals("For Sale", ((Spinner) screen.findViewById(R.id.searchTypeSpinner)).getSelectedItem().toString());
		((TextView) screen.findViewById(R.id.addressField)).setText("Portland, OR");
		// Unlike the template 2 test, the values passed here end in a space.
		Ui.seek(root, "Min Price", "$500,000 ");
		Ui.seek(root, "Max Price", "$300,000 ");
		Ui.click(root, "Search");
		AlertDialog alert = Host.answer(AlertDialog.BUTTON_NEUTRAL, 10000);
		assertEquals(screen.getString(R.string.max_price_error), shadowOf(alert).getMessage().toString());

		Ui.seek(root, "Max Price", "$1,000,000 ");
		List<AbstractPlace> places = Ui.results(() -> Ui.click(root, "Search"));
		assertEquals(2, places.size());
		for (AbstractPlace place : places) {
			assertEquals("Portland OR", place.getCity() + " " + place.getState());
			// Prices are strings; stripping $ and commas turns $1,000,000 into 1000000 for the
			// range check.
			int price = Integer.parseInt(place.getPrice().replaceAll("[$,]", ""));
			assertTrue(price >= 500000 && price <= 1000000);
		}

		// The listing number: empty gives the code's message, a number its listing.
		TextView mls = screen.findViewById(R.id.mlsNumber);
		// The IME search action on the empty field runs the number check without pressing Search.
		mls.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		alert = Host.answer(AlertDialog.BUTTON_NEUTRAL, 10000);
		assertEquals(screen.getString(R.string.invalid_mls_number), shadowOf(alert).getMessage().toString());
		mls.setText("PD2003");
		// With a number in the field, Search must return that one listing.
		places = Ui.results(() -> Ui.click(root, "Search"));
		assertEquals(1, places.size());
		assertTrue(places.get(0).getAddress().startsWith("3021 NE 18th Ave"));
	}
}
