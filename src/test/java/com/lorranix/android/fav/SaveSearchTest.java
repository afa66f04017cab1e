/*
 * Saves searches on SaveSearchActivity, opened the way the results screen opens it, and checks
 * what the server keeps for the guid. openSave leaves the results in DataDictionary under
 * "searchresults" and passes that key in the intent, and search(zip) runs a zip search through the
 * shared SearchProvider. The first test saves two searches, the second with its notification
 * switch toggled, and compares their parameters and daily frequency. The second test points the
 * API URL at a port with no listener, then at one that never answers, and expects
 * problem_save_search each time. It restores DataProvider.api_server_url in finally.
 */
package com.lorranix.android.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.lorranix.android.AppActivity;
import com.lorranix.android.Host;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;

/** Save a search (the "SaveSearch" action) with notifications enabled: the stand-in keeps it with its parameters. */
@RunWith(RobolectricTestRunner.class)
public class SaveSearchTest {

	/** Opens the save screen with the extras the results screen sends for "SaveSearch". */
	static Activity openSave(Activity from, PlaceResults results) throws Exception {
		// The save screen reads the results back from DataDictionary under the key sent as
		// "chacheParam".
		DataDictionary.getInstance().putData("searchresults", results);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("searchpos", 0);
		// The brand code comes from the results, so it matches the brand of the search being
		// saved.
		params.put("brandCode", results.getBrand().getBrandCode());
		params.put("chacheParam", "searchresults");
		ProjectUtil.sendIntentWithFilters(from, "SaveSearch", params, false);
		return Host.next(10000);
	}

	/**
	 * Each call sets only the zip parameter before searching, so other filters left on the
	 * provider also apply.
	 */
	static PlaceResults search(String zip) {
		PlaceResults results = new PlaceResults();
		SearchProvider.getInstance().setAdvancedSearchParams("zip", zip);
		SearchProvider.getInstance().search(SearchProvider.SEARCH_ZIPCODE, 0, results);
		return results;
	}

	@Test
	public void savesTwoSearchesWithTheirParameters() throws Exception {
		Activity home = Host.home();
		String guid = ProjectUtil.getGuid((AppActivity) home);

		PlaceResults results = search("78701");
		Activity save = openSave(home, results);
		assertEquals(SaveSearchActivity.class, save.getClass());
		// The name field starts with the results' summary text.
		assertEquals(results.getSummaryText(), ((TextView) save.findViewById(R.id.saveName)).getText().toString());
		// An empty name is answered with alert_save_name_empty.
		assertEquals(save.getString(R.string.alert_save_name_empty), SavePropertyTest.save(save, ""));
		assertTrue(SavePropertyTest.save(save, "Downtown").contains("Downtown"));

		save = openSave(home, search("78704"));
		// The notification switch is toggled before the second save, so its subscription has
		// frequency_daily "false".
		save.findViewById(R.id.notification_on_off).performClick();
		assertTrue(SavePropertyTest.save(save, "South Congress").contains("South Congress"));

		List<Map<String, String>> saved = Host.server().savedItems(guid);
		assertEquals("search", saved.get(0).get("kind"));
		// The params string is also the failure message, so a failed check shows what was stored.
		assertTrue(saved.get(0).get("params"), saved.get(0).get("params").contains("zip=78701"));
		assertEquals("South Congress", saved.get(1).get("name"));
		assertTrue(saved.get(1).get("params").contains("zip=78704"));
		List<Map<String, String>> subs = Host.server().subscriptions(guid);
		// The next-to-last subscription belongs to "Downtown", the first save, which keeps the
		// daily frequency.
		assertEquals("true", subs.get(subs.size() - 2).get("frequency_daily"));
		assertEquals("false", subs.get(subs.size() - 1).get("frequency_daily"));
	}

	@Test
	public void saveWithTheServerUnreachableSaysSoAndFreesTheScreen() throws Exception {
		Activity home = Host.home();
		Activity save = openSave(home, search("78701"));
		int closed;
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
		// so connections to it are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		// The api base URL setting points at a port where nothing listens.
		String api = DataProvider.api_server_url;
		// Both the preference and the static URL are changed so that the save's request goes to
		// the closed port.
		ProjectUtil.updatePrefStringParam(home, "api_base_url", "http://localhost:" + closed + "/api/");
		DataProvider.api_server_url = "http://localhost:" + closed + "/api/";
		try {
			// The refused connection gives problem_save_search, and no progress dialog may stay
			// showing after it.
			assertEquals(save.getString(R.string.problem_save_search), SavePropertyTest.save(save, "Downtown"));
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				assertFalse(d instanceof ProgressDialog && d.isShowing());
			}
			// a server that takes the connection and never answers: the save gives up within a minute
			try (ServerSocket stalled = new ServerSocket(0)) {
				// The socket is bound but never accepts, so the request waits with no reply.
				DataProvider.api_server_url = "http://localhost:" + stalled.getLocalPort() + "/api/";
				Dialog before = ShadowDialog.getLatestDialog();
				save.findViewById(R.id.button).performClick();
				// The wait lasts up to 60000 ms, until a dialog other than the earlier one and
				// other than a progress dialog appears.
				Host.waitFor(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 60000);
				assertEquals(save.getString(R.string.problem_save_search), String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
			}
		} finally {
			// The static URL goes back to its earlier value even when an assertion fails.
			DataProvider.api_server_url = api;
		}
	}
}
