/*
 * For detail templates 3, 1 and 0, opens the same listing and reaches its comparable sales. It
 * checks that a sold comparable is shown and that the listing's own street appears only once.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.lib.R;

@RunWith(RobolectricTestRunner.class)
public class CompsTest {

	@Test
	public void comparableSalesOpenFromTheDetails() throws Exception {
		Activity list = Listings.list("78704");
		for (String t : new String[] {"3", "1", "0"}) {
			Listings.config("DETAIL_SCREEN_TEMPLATE", t);
			Activity d = Listings.open(list, 1);
			Listings.see(d, "1510 Travis Heights Blvd");
			// Template 0 has no "Comparable Sales" entry to tap, so row 5 of its list is clicked
			// and then selected.
			if (t.equals("0")) {
				// ResultDetail's fifth row holds the comparables.
				ListView rows = d.findViewById(R.id.DetailList);
				shadowOf(rows).performItemClick(5);
				rows.setSelection(5);
			} else {
				Listings.tap(d, "Comparable Sales");
			}
			// The nearest sold homes come first, then active listings; the listing itself is not among them.
			Listings.see(d, "1505 Travis Heights Blvd");
			String shown = Listings.texts(d);
			// indexOf equal to lastIndexOf means the street occurs exactly once, because the
			// screen was already seen showing it.
			assertTrue(t, shown.contains("1700 Kinney Ave") && shown.contains("Sold") && shown.indexOf("1510 Travis") == shown.lastIndexOf("1510 Travis"));
		}
	}
}
