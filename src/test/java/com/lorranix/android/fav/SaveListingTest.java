/*
 * Saves a listing and a search while notifications are switched off through a system property. The
 * listing goes through SavePropertyTest.openSave and the search through SaveSearchTest.openSave,
 * and both are named and confirmed with SavePropertyTest.save. The server must keep both items and
 * hold no subscriptions for the guid.
 */
package com.lorranix.android.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.AppActivity;
import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.ProjectUtil;

/** Saving a listing and a search where the server's appConfig turns notifications off: SaveListing and SaveSearch requests. */
@RunWith(RobolectricTestRunner.class)
public class SaveListingTest {

	@Test
	public void savesAListingAndASearchWithTheBrand() throws Exception {
		// The property is set before Host.home() so that it is already in place when the app
		// starts.
		System.setProperty("standin.NOTIFICATIONS_ENABLED", "false");
		Activity home = Host.home();
		String guid = ProjectUtil.getGuid((AppActivity) home);
		PlaceResults results = SavePropertyTest.search();

		// Position 1 is the house and unit -1 means no unit is chosen.
		Activity save = SavePropertyTest.openSave(home, results, 1, -1);
		// With notifications off, the save screen hides its notification settings.
		assertEquals(android.view.View.GONE, save.findViewById(R.id.notificationConfigLayout).getVisibility());
		assertTrue(SavePropertyTest.save(save, "Congress house").contains("Congress house"));
		save = SaveSearchTest.openSave(home, results);
		assertTrue(SavePropertyTest.save(save, "Downtown homes").contains("Downtown homes"));

		List<Map<String, String>> saved = Host.server().savedItems(guid);
		assertEquals("1001", saved.get(0).get("propId"));
		assertEquals("LRX", saved.get(0).get("brandCode"));
		assertEquals("Downtown homes", saved.get(1).get("name"));
		// The saved search keeps the zip from its parameters.
		assertTrue(saved.get(1).get("params").contains("zip=78701"));
		// No subscription reaches the server for either save.
		assertTrue(Host.server().subscriptions(guid).isEmpty());
	}
}
