/*
 * Drives the list tab of search results from start to finish. A search started as a menu item does
 * is paged with the next-page button, and a row is opened into details through the data
 * dictionary. A sold-data search as a guest then shows masked rows and leads to sign-in. The
 * second test starts from the home screen's address field instead and pages from 20 of 25 to 25.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.lib.R;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.activities.KWSearchResultListV2;
import com.lorranix.android.results.details.PropertyDetailsV2;
import com.lorranix.android.util.ProjectUtil;

@RunWith(RobolectricTestRunner.class)
public class ResultsListTest {

	@Test
	public void listPagesAndOpensDetails() throws Exception {
		// Type 15, view 0 and 3 per page: with five matches, the first page holds 3 rows and the
		// footer offers the other 2.
		TabActivity tabs = Results.search("FOR_SALE", "city=Austin&state=TX", 15, 0, 3);
		Activity list = Results.tab(tabs);
		assertEquals(KWSearchResultListV2.class, list.getClass());
		ListView rows = list.findViewById(R.id.searchList);
		assertTrue(Host.texts(list.getWindow().getDecorView()).contains("8 listings for sale in Austin, TX"));
		String shown = Results.rows(rows);
		// The regex allows any spacing between Load, the count and more. The shown string is
		// passed as the failure message, so a mismatch prints every row.
		assertTrue(shown, shown.contains("Viewing 3 of 5") && shown.matches("(?s).*Load +2 +more.*") && shown.contains("100 Congress Ave"));
		// The adapter holds one row beyond the listings, so 4 items mean 3 listings. After paging,
		// the same difference must reach 5.
		assertEquals(3, rows.getAdapter().getCount() - 1);

		// The extra rows are not checked at once after the click; the next line polls the adapter
		// count for up to 10 seconds.
		list.findViewById(R.id.nextPageButton).performClick();
		Host.waitFor(() -> rows.getAdapter().getCount() - 1 == 5, 10000);
		shown = Results.rows(rows);
		assertTrue(shown, shown.contains("Viewing 5 of 5") && shown.contains("2104 Barton Hills Dr"));
		// Once 5 of 5 are shown, the next-page button is GONE, so no further page can be asked
		// for.
		assertEquals(View.GONE, list.findViewById(R.id.nextPageButton).getVisibility());

		Results.tap(rows, "2104 Barton Hills Dr");
		Intent details = Host.nextIntent(10000);
		// The intent is resolved through the package manager rather than read from a component, so
		// an implicit intent that maps to the details activity also passes.
		assertEquals(PropertyDetailsV2.class.getName(), Host.app().getPackageManager().resolveActivity(details, 0).activityInfo.name);
		// The results are not carried in the intent: the chacheParam extra is the key into
		// DataDictionary, and searchpos picks the tapped place, with -1 if it is absent.
		PlaceResults results = (PlaceResults) DataDictionary.getInstance().getData(details.getStringExtra("chacheParam"));
		assertEquals("1007", ((Property) results.getPlace(details.getIntExtra("searchpos", -1))).getPropertyId());

		// Sold data is for signed-in users: a guest is asked to sign in.
		SearchProvider.getInstance().setApplication("RECENTLY_SOLD");
		// The search is relaunched from the list activity rather than from home, with the same
		// type, view and page size. The two Host.next calls match those in Results.search.
		ProjectUtil.callSearchResults(list, 15, 0, 3);
		Host.next(10000);
		Activity sold = Results.tab((TabActivity) Host.next(30000));
		ListView masked = sold.findViewById(R.id.searchList);
		// Each row's text ends with a newline, so three masked rows with no text give three
		// leading newlines before the footer.
		assertTrue(Results.rows(masked).startsWith("\n\n\nViewing 3 of 3")); // rows without their data
		// No row view is passed; the click reaches the handler with position 0 alone.
		masked.performItemClick(null, 0, 0);
		AlertDialog ask = Host.answer(AlertDialog.BUTTON_NEUTRAL, 10000);
		assertEquals("Please sign in to view this listing.", shadowOf(ask).getMessage());
		// After the prompt, the next intent carries the ProAuthenticate action.
		assertEquals("ProAuthenticate", Host.nextIntent(10000).getAction());
	}

	@Test
	public void homeBarSearchPagesItsResults() throws Exception {
		// The two Host.next calls below mirror those in Results.search, but here the search starts
		// from the address bar.
		Activity home = Host.home();
		((EditText) home.findViewById(R.id.addressField)).setText("San Antonio, TX");
		home.findViewById(R.id.search).performClick();
		Host.next(10000);
		Activity list = Results.tab((TabActivity) Host.next(30000));
		ListView rows = list.findViewById(R.id.searchList);
		String shown = Results.rows(rows);
		// Here the page holds 20: 25 matches leave 5 for the footer, and one next-page tap must
		// bring the listing count to 25.
		assertTrue(shown, shown.contains("Viewing 20 of 25") && shown.matches("(?s).*Load +5 +more.*"));
		list.findViewById(R.id.nextPageButton).performClick();
		Host.waitFor(() -> rows.getAdapter().getCount() - 1 == 25, 10000);
		assertTrue(Results.rows(rows).contains("Viewing 25 of 25"));
	}
}
