/*
 * Walks the country, province and city dialogs of the template-9 home, then the search they feed.
 * Each dialog() call waits for the newest showing AlertDialog that is not a progress dialog, then
 * clears the shadow's record, so the next call can only return a dialog opened after it; the steps
 * must therefore open exactly one dialog per call, in order. The search intent is replayed with
 * Host.start, and its results are read from DataDictionary under the key that the results intent
 * carries in "chacheParam".
 */
package com.lorranix.android.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorranix.android.Host;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.DataDictionary;

/** The international search bar of the home (template 9): country, province, city, search. */
@RunWith(RobolectricTestRunner.class)
public class InternationalSearchTest {

	/** The next dialog to choose in (a list of choices). */
	static AlertDialog dialog() throws InterruptedException {
		// Progress dialogs are excluded, otherwise a loading dialog could be returned in place of
		// the list of choices.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog), 10000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Clearing the latest-dialog record keeps a later wait from being satisfied by this same
		// dialog.
		ShadowAlertDialog.reset();
		return d;
	}

	@Test
	public void countryProvinceCitySearch() throws Exception {
		// Set before Host.home() and the template-9 start, so both run with the flag on.
		System.setProperty("standin.INTERNATIONAL_APP", "true");
		Activity home = Host.home();
		SearchProvider.getInstance().getLoginServerResp().getMainMenu().setVirgin(true);
		Activity h9 = Host.start(new Intent("Home").addCategory("9").addCategory(home.getPackageName()));
		View country = h9.findViewById(R.id.countrySelect);
		assertEquals(View.VISIBLE, country.getVisibility());
		// Canada, but no province yet: the code's own message
		country.performClick();
		AlertDialog countries = dialog();
		assertEquals("Select Country", shadowOf(countries).getTitle().toString());
		assertEquals(2, countries.getListView().getAdapter().getCount());
		// After item 1 is chosen, the follow-up dialog is dismissed with its negative button, so
		// no province is picked before the search is tried.
		shadowOf(countries).clickOnItem(1);
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		h9.findViewById(R.id.search).performClick();
		assertEquals(h9.getString(R.string.select_province_city), shadowOf(dialog()).getMessage().toString());
		// Canada -> Ontario -> Toronto, then search
		country.performClick();
		shadowOf(dialog()).clickOnItem(1);
		AlertDialog provinces = dialog();
		assertEquals("Select Province", shadowOf(provinces).getTitle().toString());
		shadowOf(provinces).clickOnItem(0);
		ListView cities = (ListView) dialog().findViewById(R.id.list);
		// Item 0 of the city list is a prompt entry, so the first real city sits at position 1.
		assertEquals("[Select City, Toronto, Ottawa]", java.util.Arrays.asList(cities.getAdapter().getItem(0), cities.getAdapter().getItem(1), cities.getAdapter().getItem(2)).toString());
		// performItemClick needs a row view, so one is built by the adapter for position 1 and
		// passed in with position and id 1.
		cities.performItemClick(cities.getAdapter().getView(1, null, cities), 1, 1);
		h9.findViewById(R.id.search).performClick();
		Intent search = Host.nextIntent(5000);
		// Checks the type code that the city search puts on its intent.
		assertEquals(3, search.getIntExtra("searchtype", -1));
		Host.start(search);
		// the search's results, handed to the results screen
		Intent shown = Host.nextIntent(20000);
		PlaceResults found = (PlaceResults) DataDictionary.getInstance().getData(shown.getStringExtra("chacheParam"));
		// Both results must lie in the chosen city, which shows that the city reached the query.
		assertEquals(2, found.getTotalPlaces());
		for (int i = 0; i < 2; i++) {
			assertEquals("Toronto", found.getPlace(i).getCity());
		}
	}
}
