/*
 * Exercises the address search form. An empty submit gives the entry error, a street with one
 * match goes through AddressList to the results around it, and a street with two matches shows a
 * pick list whose choice limits the results to that city. Last, AddressList started directly with
 * the gomap extra sends its match to the map screen. submit and results hold the steps that every
 * case repeats.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.results.SearchResults;

@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {

	private static Activity submit(Activity form, String text) throws Exception {
		// The field is clicked before its text is set, as a user taps before typing.
		form.findViewById(R.id.SearchAddress).performClick();
		((EditText) form.findViewById(R.id.SearchAddress)).setText(text);
		form.findViewById(R.id.SubmitButton).performClick();
		return Host.next(10000);
	}

	private static String results(Activity screen) throws Exception {
		assertEquals(SearchResults.class, screen.getClass());
		// Search type 12 marks an address search, both for these results and for the map intent at
		// the end.
		assertEquals(12, screen.getIntent().getIntExtra("searchtype", -1));
		// The result list appears after the screen opens, so it is polled for up to 20 seconds
		// before its texts are read.
		Host.waitFor(() -> screen.findViewById(R.id.ResultList) != null, 20000);
		return Host.texts(screen.findViewById(R.id.ResultList));
	}

	@Test
	public void streetAddressGoesOnWithOneMatchOrAPickFromSeveral() throws Exception {
		Activity home = Host.home();
		Activity form = Host.start(new Intent().setClassName(home, AddressSearch.class.getName()));
		// the untouched prompt counts as no entry
		form.findViewById(R.id.SubmitButton).performClick();
		assertEquals(form.getString(R.string.address_entry_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// one match: straight to the listings around it
		Activity list = submit(form, "801 W 5th St");
		// One match shows AddressList first; the results screen is the next one after it.
		assertEquals(AddressList.class, list.getClass());
		String near = results(Host.next(20000));
		assertTrue(near, near.contains("801 W 5th St, Austin, TX"));

		// two streets named Congress: the pick list, then the listings around the picked one
		Activity picks = submit(form, "Congress");
		Host.waitFor(() -> picks.findViewById(R.id.StateListView) != null, 20000);
		ListView rows = (ListView) picks.findViewById(R.id.StateListView);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("Matching Addresses", ((TextView) picks.findViewById(R.id.TextView01)).getText().toString());
		// The order of the picks is not fixed, so the Portland entry's position is found and the
		// other row must be the Austin one.
		int me = "200 Congress St, Portland ME".equals(rows.getAdapter().getItem(0)) ? 0 : 1;
		assertEquals("100 Congress Ave, Austin TX", rows.getAdapter().getItem(1 - me));
		rows.performItemClick(null, me, me);
		String portland = results(Host.next(20000));
		// Only the chosen match is searched: its city appears and the other city does not.
		assertTrue(portland, portland.contains("200 Congress St, Portland, ME") && !portland.contains("Austin"));

		// from the map: the match opens the map screen
		Host.start(new Intent().setClassName(home, AddressList.class.getName()).putExtra("addresshack", true)
				.putExtra("address", "52 Bramhall St").putExtra("gomap", true));
		// With gomap set, AddressList leads to an intent for the mapper, checked by class name,
		// instead of to SearchResults.
		Intent map = Host.nextIntent(20000);
		assertEquals("com.lorranix.android.mapper.SearchMapper", map.getComponent().getClassName());
		assertEquals(12, map.getIntExtra("searchtype", -1));
	}
}
