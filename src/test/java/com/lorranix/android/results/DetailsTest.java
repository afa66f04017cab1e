/*
 * Checks each detail template, set through the DETAIL_SCREEN_TEMPLATE config, against the same
 * listing. For each one it checks the screen class, the texts that template shows, and stepping
 * Next and back with Prev. Template 0 also goes to the map and back through the map's View menu.
 * The loop leaves template 1 set, so the final step opens ResultDetailNew and expects a sign-in
 * screen for a section that needs one.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.login.ProAuthHandlerActivity;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

	/** Each template (appConfig DETAIL_SCREEN_TEMPLATE) with what it shows of 1510 Travis Heights Blvd beyond price and street. */
	private static final String[][] TEMPLATES = {
			{"4", "PropertyDetailsV2", "$759,000", "New listing", "Open House", "Baths", "Property Details", "Listed By"},
			{"3", "PropertyDetails", "$759,000", "3 Beds", "Open House", "Property Details", "Renovated bungalow", "Comparable Sales"},
			{"2", "ResultDetailV2", "$759,000", "New listing", "Open House", "Property Details", "Sam Okafor"},
			{"0", "ResultDetail", "3 Beds, 2+ Baths", "Property Information", "Single Family"},
			{"1", "ResultDetailNew", "3 Beds, 2+ Baths", "Price Reduced", "Open House", "Property Details", "Renovated bungalow"}};

	@Test
	public void eachDetailTemplateShowsTheListingAndSteps() throws Exception {
		Activity list = Listings.list("78704");
		// In each row, t[0] is the config value and t[1] the class's simple name; everything after
		// that is text the screen must show.
		for (String[] t : TEMPLATES) {
			// Template "4" is never set; being first, it relies on the starting config giving
			// PropertyDetailsV2.
			if (!t[0].equals("4")) {
				Listings.config("DETAIL_SCREEN_TEMPLATE", t[0]);
			}
			Activity d = Listings.open(list, 1);
			assertEquals(t[1], d.getClass().getSimpleName());
			Listings.see(d, "1510 Travis Heights Blvd");
			String shown = Listings.texts(d);
			for (int i = 2; i < t.length; i++) {
				assertTrue(t[0] + " " + t[i], shown.contains(t[i]));
			}
			// Every template must also show this amount.
			assertTrue(shown.contains("$725,000"));
			// Next moves to the following listing and Prev returns, so each template shows both
			// listings' prices.
			Listings.tap(d, "Next");
			Listings.see(d, "2104 Barton Hills Dr");
			assertTrue(Listings.texts(d).contains("$959,000"));
			Listings.tap(d, "Prev");
			Listings.see(d, "1510 Travis Heights Blvd");
			if (t[0].equals("0")) {
				// ResultDetail's map, and from the map's View menu back to the listing's details.
				shadowOf(d).clickMenuItem(0);
				Activity map = Host.next(10000);
				assertEquals("SearchMapper", map.getClass().getSimpleName());
				shadowOf(map).clickMenuItem(7);
				org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
				Activity back = Host.next(10000);
				assertEquals(ResultDetail.class, back.getClass());
				Listings.see(back, "1510 Travis Heights Blvd");
			}
		}
		// ResultDetailNew asks a user who is not signed in to sign in for a section that needs it.
		Activity d = Listings.open(list, 1);
		Listings.see(d, "Pro Information");
		Listings.tap(d, "Pro Information");
		// Tapping the section starts ProAuthHandlerActivity rather than showing the section.
		assertEquals(ProAuthHandlerActivity.class, Host.next(10000).getClass());
	}
}
