/*
 * Opens the first row of the 78701 list, a building, and taps its first two units in turn. Each
 * unit must open a details screen showing the building's street with that unit's position, price
 * and listing number.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;

@RunWith(RobolectricTestRunner.class)
public class UnitDetailsTest {

	@Test
	public void aBuildingsUnitOpensItsDetails() throws Exception {
		// 78701: The Monarch at 801 W 5th St (four units) comes first; its units open the details screen with unitpos.
		Activity units = Listings.open(Listings.list("78701"), 0);
		assertEquals("AdvancedUIPropertyList", units.getClass().getSimpleName());
		Listings.see(units, "Units 3003");
		// Expected texts for each tapped row: row 0 is listing 1 of 5 and row 1 is listing 2 of 5.
		String[][] shown = {{"1 of 5 listings", "$1,490,000", "ML1005"}, {"2 of 5 listings", "$615,000", "ML1003"}};
		for (int row = 0; row < 2; row++) {
			shadowOf((ListView) units.findViewById(R.id.ResultList)).performItemClick(row);
			// Each pass taps the unit list again without closing the details screen opened by the
			// pass before.
			Activity d = Host.next(20000);
			Listings.see(d, "801 W 5th St");
			for (String text : shown[row]) {
				assertTrue(text, Listings.texts(d).contains(text));
			}
		}
	}
}
