/*
 * Tests the zip search path into the older SearchResults list. A four-digit zip must raise the
 * length error alert, which is answered with its positive button. A five-digit zip opens
 * SearchResults, whose rows must be the 78704 sale places only. The list's options menu is built
 * into a RoboMenu and its Sort results item chosen. Picking Price (High to Low) reruns the search
 * in the tabbed results, whose list must keep the expected order.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import com.lorranix.android.Host;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.results.SearchResults;

@RunWith(RobolectricTestRunner.class)
public class OlderListTest {

	@Test
	public void zipSearchOpensTheOlderResultsListWhoseMenuSorts() throws Exception {
		Host.home();
		// The application is set before the zip screen opens, so the search returns sale listings.
		SearchProvider.getInstance().setApplication("FOR_SALE");
		Activity zip = Host.start(new Intent().setClassName(Host.app(), "com.lorranix.android.search.ZipSearch"));
		((EditText) zip.findViewById(R.id.SearchZip)).setText("7870");
		zip.findViewById(R.id.SubmitButton).performClick();
		String alert = Host.texts(Host.answer(DialogInterface.BUTTON_POSITIVE, 5000).getWindow().getDecorView());
		assertTrue(alert, alert.contains(zip.getString(R.string.zipcode_len_error)));
		((EditText) zip.findViewById(R.id.SearchZip)).setText("78704");
		zip.findViewById(R.id.SubmitButton).performClick();
		Activity results = Host.next(10000);
		assertEquals(SearchResults.class, results.getClass());
		// The loop waits until the list exists and has rows; lookups can return null while the
		// screen is still filling.
		Host.waitFor(() -> results.findViewById(R.id.ResultList) != null && ((ListView) results.findViewById(R.id.ResultList)).getCount() > 0, 30000);
		String rows = Results.rows((ListView) results.findViewById(R.id.ResultList));
		assertTrue(rows, rows.contains("1510 Travis Heights Blvd") && rows.contains("2104 Barton Hills Dr")
				&& rows.contains("1800 S 1st St") && !rows.contains("100 Congress Ave")); // 78704, for sale

		// The menu's sort: the dialog's choice reruns the search sorted, in the newer results screens.
		Menu menu = new RoboMenu(results);
		results.onCreateOptionsMenu(menu);
		// Every item is scanned, and any whose title is "Sort results" is selected.
		for (int i = 0; i < menu.size(); i++) {
			if ("Sort results".contentEquals(menu.getItem(i).getTitle())) {
				results.onOptionsItemSelected(menu.getItem(i));
			}
		}
		Host.waitFor(() -> Host.alert() != null, 5000);
		Results.tap(Host.alert().getListView(), "Price (High to Low)");
		// The first screen opened after the choice is passed over; the second is the tab host
		// holding the sorted list.
		Host.next(10000);
		Activity sorted = Results.tab((TabActivity) Host.next(30000));
		String prices = Results.rows((ListView) sorted.findViewById(R.id.searchList));
		// Barton's index must be at least 0; a missing later address gives -1 and breaks the
		// ordering comparisons.
		assertTrue(prices, prices.indexOf("2104 Barton Hills Dr") >= 0 && prices.indexOf("2104 Barton Hills Dr") < prices.indexOf("1510 Travis Heights Blvd")
				&& prices.indexOf("1510 Travis Heights Blvd") < prices.indexOf("1800 S 1st St"));
	}
}
