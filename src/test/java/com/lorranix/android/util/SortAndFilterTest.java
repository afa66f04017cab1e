/*
 * Checks two helpers behind the refine and city pickers. RefineOption sorts its pairs by value
 * only when it was built sortable. Country therefore ends as CA, MX, US (Canada, Mexico, United
 * States), while Price keeps the order the pairs were added. SearchableAdapter filters its cities
 * by the typed text and restores all of them on an empty filter, and the list it was given stays
 * whole.
 */
package com.lorranix.android.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.data.RefineOption;

@RunWith(RobolectricTestRunner.class)
public class SortAndFilterTest {

	@Test
	public void countryRefineSortsByNameOthersKeepTheServersOrder() {
		// DataParser makes COUNTRY options sortable and every other refine not
		RefineOption country = new RefineOption("Country", "COUNTRY", "country", true);
		RefineOption price = new RefineOption("Price", "PRICE", "minPrice", false);
		for (RefineOption o : new RefineOption[] {country, price}) {
			o.addKeyVal("US", "United States");
			o.addKeyVal("MX", "Mexico");
			o.addKeyVal("CA", "Canada");
			o.sortRefineData();
		}
		assertEquals(Arrays.asList("CA", "MX", "US"), country.getKeys());
		// After sorting, US is last at index 2, so value indexes follow the sorted order.
		assertEquals(2, country.getValueIndex("US"));
		assertEquals(Arrays.asList("US", "MX", "CA"), price.getKeys());
	}

	@Test
	public void cityPickerFiltersAndLeavesTheGivenListWhole() throws Exception {
		List<String> cities = new ArrayList<>(Arrays.asList("Austin", "Round Rock", "Portland"));
		SearchableAdapter adapter = new SearchableAdapter(Host.app(), cities);
		// HomeScreen6 upper-cases what is typed
		adapter.getFilter().filter("ROUND");
		// Filtering finishes later, so the count is polled; upper-case ROUND still matches Round
		// Rock.
		Host.waitFor(() -> adapter.getCount() == 1, 5000);
		assertEquals("Round Rock", adapter.getItem(0));
		assertEquals(0, adapter.getPosition("Round Rock"));
		// the spinner keeps this list as its tag to reopen the picker with every city
		assertEquals(3, cities.size());

		adapter.getFilter().filter("");
		Host.waitFor(() -> adapter.getCount() == 3, 5000);
		assertEquals("Austin", adapter.getItem(0));
	}
}
