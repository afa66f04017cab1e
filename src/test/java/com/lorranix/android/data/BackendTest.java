/*
 * Checks the Backend server's rules through the same SearchProvider calls the app makes: filtered
 * and paged search with recovery from a lost session, saving and deleting favorites, and password
 * sign-in through a passthrough action. Every test starts with login(). login() starts the server
 * and the app only while the static guid is null, so later tests in the same class reuse that
 * server, guid and provider session. Saved-item counts are read back from the server with
 * server.savedItems(guid).
 */
package com.lorranix.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.AppActivity;
import com.lorranix.android.Host;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Action;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedData;
import com.lorranix.android.xml.SavedProperty;

import standin.Backend;

/** The stand-in backend's rules, through the app's own SearchProvider calls as the app makes them. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	/**
	 * Handle from Host.server(), used to read what the server keeps for guid.
	 */
	private static Backend server;
	/**
	 * Guid of the first app start; null means login() has not run yet.
	 */
	private static String guid;

	/** The app's own start: AppLauncher gets a guid and registers; its SearchProvider holds the session. */
	private static SearchProvider login() throws Exception {
		// Only the first call starts the server and the home screen, since AppLauncher registers
		// the guid on that start.
		if (guid == null) {
			server = Host.server();
			guid = ProjectUtil.getGuid((AppActivity) Host.home());
		}
		// Later calls reuse the provider instance that the app's start set up.
		return SearchProvider.getInstance();
	}

	@Test
	public void searchFiltersPagesAndRecoversAnExpiredSession() throws Exception {
		SearchProvider sp = login();
		sp.setAdvancedSearchParams("zip", "78704");
		PlaceResults results = new PlaceResults();
		// The last argument limits this call to 2 places. Zip 78704 has 3 properties, so
		// getLastPage is 2.
		sp.search(SearchProvider.SEARCH_ZIPCODE, 0, results, 2);
		assertEquals(2, results.placeCount());
		assertEquals(3, results.getTotalProperties());
		assertEquals(2, results.getLastPage());
		// Page 1 fills the same PlaceResults, and placeCount goes from 2 to 3, so pages add to
		// what is already held.
		sp.search(SearchProvider.SEARCH_ZIPCODE, 1, results);
		assertEquals(3, results.placeCount());

		// the session is gone on the server: 02001, the app logs in again from its cached login and repeats the search
		DataProvider._jsessionid = "expired";
		// beds=4 is added to the zip filter still set above, leaving one match.
		sp.setAdvancedSearchParams("beds", "4");
		PlaceResults big = new PlaceResults();
		sp.search(SearchProvider.SEARCH_ZIPCODE, 0, big, 2);
		assertEquals(1, big.placeCount());
		assertEquals("2104 Barton Hills Dr", big.getPlace(0).getStreet());
		// The session id was replaced by the login the app repeated on its own.
		assertNotEquals("expired", DataProvider._jsessionid);

		sp.setListingNumber("ML9999");
		PlaceResults none = new PlaceResults();
		// An unknown listing number marks the results as an error, and DataProvider.getLastError()
		// returns the server's message.
		sp.search(SearchProvider.SEARCH_NUMBER, 0, none);
		assertTrue(none.isError());
		assertEquals("No listing was found with the number ML9999.", DataProvider.getLastError());
	}

	@Test
	public void savedItemsComeBackAndGoOnDelete() throws Exception {
		SearchProvider sp = login();
		// saveProperty returns the server's confirmation text for the saved name.
		assertEquals("Saved \"Travis Heights\" to your favorites.", sp.saveProperty("1006", "Travis Heights", "LRX"));
		sp.saveProperty("2001", "Pearl", "LRX");
		sp.clearAdvancedSearchParams();
		sp.setAdvancedSearchParams("city", "Denver");
		sp.setAdvancedSearchParams("state", "CO");
		// Running the Denver search first gives saveCurrentSearch a current search to save.
		sp.search(SearchProvider.IMMEDIATE_SEARCH, 0, new PlaceResults());
		sp.saveCurrentSearch("Denver", "LRX");

		SavedData saved = sp.getSavedSearchListNew().getSaveddata();
		SavedProperty travis = saved.getPropertiesList().get(0);
		assertEquals("1510 Travis Heights Blvd", travis.getProp().getStreet());
		// SavedFavoritesV2 shows a down arrow for direction "D"
		Indicator priceCut = travis.getProp().getIndicators().getIndicators().get(1);
		// Index 1 of the indicators is the price-change one ("PR").
		assertEquals("PR", priceCut.getType());
		assertEquals("D", priceCut.getPchange().getChangeDirection());
		assertEquals("3 listings for sale in Denver, CO", saved.getSearchList().get(0).getSummary());
		// Three items are kept: two listings and one search.
		assertEquals(3, server.savedItems(guid).size());

		sp.setSavedSearchName("Denver");
		PlaceResults again = new PlaceResults();
		// SEARCH_SAVED re-runs the search named by setSavedSearchName, here giving Denver's 3
		// places.
		sp.search(SearchProvider.SEARCH_SAVED, 0, again);
		assertEquals(3, again.placeCount());

		// Deletion identifies the listing by the name and application type the server returned for
		// it.
		assertEquals("Deleted \"Travis Heights\".", sp.deleteListing(travis.getName(), travis.getApplicationType()));
		sp.deleteFav(new SavedSearches("Denver", 1, "FOR_SALE"));
		saved = sp.getSavedSearchListNew().getSaveddata();
		assertEquals("Pearl", saved.getPropertiesList().get(0).getName());
		// With its only saved search gone, getSearchList is null rather than an empty list.
		assertNull(saved.getSearchList());
		assertEquals(1, server.savedItems(guid).size());
	}

	@Test
	public void signInAsAppLoginT3SendsItRejectsAWrongPassword() throws Exception {
		SearchProvider sp = login();
		// The sign-in action is the first action of the first authentication action list in the
		// login response.
		Action signIn = sp.getLoginServerResp().getAuthenticate().getAuthenticationActionList().get(0).getActionList().get(0);
		Map<String, String> form = new HashMap<>();
		form.put("userid", "buyer@example.com");
		form.put("password", "wrong");
		// The passthrough call sends the action's URL and parameters together with the form
		// fields.
		Response denied = sp.initiateServerActionWithPassthrough(signIn.getUrl(), signIn.getParameters(), form);
		assertEquals("The user name or password is incorrect.", denied.getError().getErrorMessage());
		// A wrong password returns status code "01002" with the server's message.
		assertEquals("01002", denied.getError().getStatusCode());

		form.put("password", "house123");
		Response ok = sp.initiateServerActionWithPassthrough(signIn.getUrl(), signIn.getParameters(), form);
		// A correct password returns no error and only the welcome message.
		assertNull(ok.getError());
		assertEquals("Welcome back, Alex.", ok.getMessage());
	}
}
