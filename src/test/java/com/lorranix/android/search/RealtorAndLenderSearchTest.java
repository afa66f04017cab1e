/*
 * Drives the broker search and the mortgage search, each started straight by class name. The
 * address on the form is submitted and leads to a standardize screen. When several addresses
 * match, as "Congress" does, that screen lists them first, and a pick then shows the providers for
 * that place. rows waits until the TextView01 title equals the expected title before reading
 * StateListView. It waits because the same screen switches its title and list from the address
 * matches to the results. pick clicks a row by position alone.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.ancillary.BrokerSearch;
import com.lorranix.android.search.ancillary.BrokerStandardize;
import com.lorranix.android.search.ancillary.MortgageSearch;
import com.lorranix.android.search.ancillary.MortgageStandardize;

@RunWith(RobolectricTestRunner.class)
public class RealtorAndLenderSearchTest {

	private static Activity submit(Activity form, String text) throws Exception {
		((EditText) form.findViewById(R.id.SearchAddress)).setText(text);
		form.findViewById(R.id.SubmitButton).performClick();
		// Returns whichever screen the submit starts next.
		return Host.next(10000);
	}

	/** Waits for the list and returns its rows as shown, the title first. */
	private static List<String> rows(Activity screen, String title) throws Exception {
		Host.waitFor(() -> screen.findViewById(R.id.TextView01) != null
				&& title.equals(((TextView) screen.findViewById(R.id.TextView01)).getText().toString()), 20000);
		ListView list = (ListView) screen.findViewById(R.id.StateListView);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return rows;
	}

	private static void pick(Activity screen, int row) {
		ListView list = (ListView) screen.findViewById(R.id.StateListView);
		// The click passes a null view and uses the row position as the id as well.
		list.performItemClick(null, row, row);
	}

	@Test
	public void realtorsOfAPickedAddressAndLendersOfTheOnlyMatch() throws Exception {
		Activity home = Host.home();
		Activity brokers = Host.start(new Intent().setClassName(home, BrokerSearch.class.getName()));
		assertEquals("Find a Broker", ((TextView) brokers.findViewById(R.id.SearchPrompt)).getText().toString());
		((EditText) brokers.findViewById(R.id.SearchAddress)).setText("");
		brokers.findViewById(R.id.SubmitButton).performClick();
		assertEquals(brokers.getString(R.string.address_entry_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		Activity found = submit(brokers, "Congress");
		assertEquals(BrokerStandardize.class, found.getClass());
		List<String> addresses = rows(found, "Matching Addresses");
		assertEquals(Arrays.asList("100 Congress Ave, Austin TX", "200 Congress St, Portland ME"), addresses);
		// Row 1 is the Portland ME address, and its broker row then replaces the list on the same
		// screen.
		pick(found, 1);
		assertEquals(Arrays.asList("Casco Bay Homes - 100 Commercial St, Portland, ME 04101\nMae Thibodeau at Casco Bay Homes\n2075550130"),
				rows(found, "Find a Broker"));
		pick(found, 0);
		// Clicking the broker row fires an intent whose data is a tel: URI built from the row's
		// phone number.
		assertEquals("tel:2075550130", Host.nextIntent(10000).getDataString());

		Activity lenders = Host.start(new Intent().setClassName(home, MortgageSearch.class.getName()));
		// A single matching address skips the address list and goes straight to the lenders under
		// the "Mortgage Calculator" title.
		found = submit(lenders, "2104 Barton Hills Dr");
		assertEquals(MortgageStandardize.class, found.getClass());
		assertEquals(Arrays.asList("Hill Country Mortgage - 301 Congress Ave, Austin, TX 78701\nConventional, FHA and VA loans.\n5125550160"),
				rows(found, "Mortgage Calculator"));
		// no lender in Portland, Maine: the code's no-results message
		found = submit(lenders, "52 Bramhall St");
		// found is copied into a final local because the lambda below can capture only effectively
		// final variables, and found was reassigned.
		Activity none = found;
		// The wait needs the latest alert to be showing with the no_results_error message; the
		// test ends there without reading any list.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && none.getString(R.string.no_results_error)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20000);
	}
}
