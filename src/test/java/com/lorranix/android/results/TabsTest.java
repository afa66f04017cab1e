/*
 * Walks the tabbed results screen through its list, photo and map tabs. It then reruns searches
 * from the same TabActivity to reach three outcomes: no results, listings the brand may show only
 * as its own, and sold data after a sign-in that lapses at once. The searches read static state in
 * DataProvider and SearchProvider, so each step sets SERVER_PARAMS or the application before
 * callSearchResults, and the steps must keep their order.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.lorranix.android.Host;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.login.SignInTest;
import com.lorranix.android.lib.R;
import com.lorranix.android.results.activities.KWSearchResultListV2;
import com.lorranix.android.results.enhancedui.SearchResultsGallery;
import com.lorranix.android.results.map.KWSearchResultsMap;
import com.lorranix.android.util.ProjectUtil;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	@Test
	public void tabsShowListMapAndPhotosAndErrorsLeadOn() throws Exception {
		TabActivity tabs = Results.search("FOR_SALE", "city=Austin&state=TX", 15, 0, 10);
		assertEquals(KWSearchResultListV2.class, Results.tab(tabs).getClass());
		// A tab button swaps the activity in the local activity manager, so Results.tab is read
		// again after every click.
		tabs.findViewById(R.id.photoButton).performClick();
		Activity photos = Results.tab(tabs);
		assertEquals(SearchResultsGallery.class, photos.getClass());
		assertTrue(Host.texts(photos.getWindow().getDecorView()).contains("$1,490,000")); // the first place
		// The gallery fetches the next place in the background; its requests reset the status that the searches below read.
		Host.waitFor(() -> {
			// The thread field is read by reflection; a null or finished thread means no
			// background fetch is still running.
			Thread fetch = ReflectionHelpers.getField(photos, "propertyDownloadThread");
			return fetch == null || !fetch.isAlive();
		}, 30000);
		tabs.findViewById(R.id.mapButton).performClick();
		assertEquals(KWSearchResultsMap.class, Results.tab(tabs).getClass());
		tabs.findViewById(R.id.listButton).performClick();
		assertEquals(KWSearchResultListV2.class, Results.tab(tabs).getClass());

		// A search that finds nothing: the screen says so and closes.
		DataProvider.SERVER_PARAMS = "city=Nowhere&state=TX";
		ProjectUtil.callSearchResults(tabs, 15, 0, 10);
		Host.next(10000);
		Activity none = Host.next(30000);
		AlertDialog said = Host.answer(AlertDialog.BUTTON_NEUTRAL, 10000);
		assertEquals(none.getString(R.string.no_results_error), shadowOf(said).getMessage());
		// After reporting no results, the screen is finishing rather than left open.
		assertTrue(none.isFinishing());

		// Listings that only their own brokerage may show: Yes repeats the search as the brand's showcase.
		DataProvider.SERVER_PARAMS = "city=Georgetown&state=TX";
		ProjectUtil.callSearchResults(tabs, 15, 0, 10);
		Host.next(10000);
		// Two Host.next calls as in Results.search, but the screen reached shows a dialog instead
		// of a results list.
		Host.next(30000);
		said = Host.answer(AlertDialog.BUTTON_NEUTRAL, 10000);
		assertTrue(String.valueOf(shadowOf(said).getMessage()), shadowOf(said).getMessage().toString().startsWith("Lorranix Realty can show only its own listings here."));
		// Once the dialog is answered, another pair of screens follows for the repeated search,
		// whose single row is checked.
		Host.next(10000);
		String shown = Results.rows((ListView) Results.tab((TabActivity) Host.next(30000)).findViewById(R.id.searchList));
		assertTrue(shown, shown.contains("807 S Main St") && shown.contains("Viewing 1 of 1"));

		// Sold listings once the sign-in has lapsed: the screen asks to sign in again.
		System.setProperty("standin.signInMinutes", "0");
		// The 0-minute sign-in lifetime is set before signing in, so the session counts as lapsed
		// by the time the sold search runs.
		Host.start(new Intent("ProAuthenticate").addCategory(tabs.getPackageName()));
		Host.next(5000);
		Activity user = Host.next(5000);
		SignInTest.type(user, R.id.username, "buyer@example.com");
		SignInTest.type(user, R.id.password, "house123");
		user.findViewById(R.id.login).performClick();
		// The sign-in's dialog is answered before the sold search starts.
		Host.answer(AlertDialog.BUTTON_NEUTRAL, 20000);
		SearchProvider.getInstance().setApplication("RECENTLY_SOLD");
		DataProvider.SERVER_PARAMS = "city=Austin&state=TX";
		ProjectUtil.callSearchResults(tabs, 15, 0, 10);
		Host.next(10000);
		Host.next(30000);
		// No results list follows; the next intent is a ProAuthenticate request whose message
		// extra is the session-expired string.
		Intent again = Host.nextIntent(10000);
		assertEquals("ProAuthenticate", again.getAction());
		assertEquals(tabs.getString(R.string.pro_session_expired), again.getStringExtra("message"));
	}
}
