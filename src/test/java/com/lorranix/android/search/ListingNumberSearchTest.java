/*
 * Checks two ways to search by listing number: the ListingSearch screen from the home menu, and
 * the popup started by the "ListingNumberSearch" action. Each path first submits an empty field
 * and compares the alert with the app's string resource, then submits a number and follows the
 * results. The alert helper reads the latest alert's message and dismisses it so it does not stay
 * open.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.DataDictionary;

@RunWith(RobolectricTestRunner.class)
public class ListingNumberSearchTest {

	private static String alert() {
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		return message;
	}

	@Test
	public void listingNumberFromTheMenuAndFromThePopup() throws Exception {
		Activity home = Host.home();
		Menus.choose(home, "Listing Number Search");
		Activity form = Host.next(10000);
		assertEquals(ListingSearch.class, form.getClass());
		form.findViewById(R.id.SubmitButton).performClick();
		assertEquals(form.getString(R.string.listing_number_len_error), alert());
		((EditText) form.findViewById(R.id.SearchNumber)).setText("ML1003");
		form.findViewById(R.id.SubmitButton).performClick();
		Activity results = Host.next(10000);
		// Both paths must carry 6 in the "searchtype" extra for a listing number search.
		assertEquals(6, results.getIntent().getIntExtra("searchtype", -1));
		// The result list fills in after the screen starts, so the test waits for it before
		// reading its texts.
		Host.waitFor(() -> results.findViewById(R.id.ResultList) != null, 20000);
		String texts = Host.texts((ListView) results.findViewById(R.id.ResultList));
		assertTrue(texts, texts.contains("$615,000") && texts.contains("801 W 5th St"));

		// the popup that the advanced search opens for "MLS"
		Activity popup = Host.start(new Intent("ListingNumberSearch").addCategory(home.getPackageName()));
		popup.findViewById(R.id.listingSearchGo).performClick();
		assertEquals(popup.getString(R.string.listing_number_req), alert());
		((EditText) popup.findViewById(R.id.listingNumberField)).setText("PD2002");
		popup.findViewById(R.id.listingSearchGo).performClick();
		// After a valid number the popup finishes itself, and the search goes on in
		// AddressValidateAndSearch.
		assertTrue(popup.isFinishing());
		assertEquals(AddressValidateAndSearch.class, Host.next(10000).getClass());
		// The intent fired after validation is checked for search type 6, and the results are read
		// from DataDictionary under the "searchresults" key rather than from a screen.
		Intent shown = Host.nextIntent(20000);
		assertEquals(6, shown.getIntExtra("searchtype", -1));
		PlaceResults found = (PlaceResults) DataDictionary.getInstance().getData("searchresults");
		assertEquals(1, found.placeCount());
		// PD2002 must match exactly one place, the Portland street.
		assertEquals("2345 SW Vista Ave", found.getPlace(0).getStreet());
	}
}
