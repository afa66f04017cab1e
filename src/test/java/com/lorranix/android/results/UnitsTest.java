/*
 * Taps a building in the Austin results and checks that its unit list shows four prices. It then
 * opens one unit, whose details intent leads through the data dictionary to property 1004.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.enhancedui.AdvancedUIPropertyList;
import com.lorranix.android.util.DataDictionary;

@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

	@Test
	public void buildingShowsItsUnitsAndOpensOne() throws Exception {
		Activity list = Results.tab(Results.search("FOR_SALE", "city=Austin&state=TX", 15, 0, 10));
		Results.tap((ListView) list.findViewById(R.id.searchList), "801 W 5th St");
		Activity units = Host.next(10000);
		assertEquals(AdvancedUIPropertyList.class, units.getClass());
		ListView rows = units.findViewById(R.id.ResultList);
		String shown = Results.rows(rows);
		assertTrue(shown, shown.contains("$389,000") && shown.contains("$615,000") && shown.contains("$845,000") && shown.contains("$1,490,000"));

		// Rows are matched by their text, so tapping by price works whatever order the unit list
		// uses.
		Results.tap(rows, "$845,000");
		Intent details = Host.nextIntent(10000);
		assertEquals("ResultDetail", details.getAction());
		// The unit is reached in two steps: searchpos selects the building among the cached
		// results and unitpos the unit inside it, with -1 for a missing extra.
		Property unit = (Property) ((com.lorranix.android.model.PlaceResults) DataDictionary.getInstance().getData(details.getStringExtra("chacheParam")))
				.getPlace(details.getIntExtra("searchpos", -1)).getPlace(details.getIntExtra("unitpos", -1));
		assertEquals("1004", unit.getPropertyId());
	}
}
