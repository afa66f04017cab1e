/*
 * Saves a listing and then a search on the SaveSearch screen, opened by class name with the extra
 * "savetype". Before each intent, SaveSearch.setSaveName gives the screen its subject: a single
 * place for the listing, or the whole results for the search. After each save the server's answer
 * appears on a message screen with a dialog, and the save screen finishes. The saved items are
 * then read back from the server for the guid.
 */
package com.lorranix.android.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorranix.android.AppActivity;
import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.util.ProjectUtil;

/** Saving a listing and a search on the older save screen that the older results screens open by class (savetype 0 listing, 1 search). */
@RunWith(RobolectricTestRunner.class)
public class OldSaveScreenTest {

	@Test
	public void savesAListingAndASearch() throws Exception {
		Activity home = Host.home();
		String guid = ProjectUtil.getGuid((AppActivity) home);
		PlaceResults results = SavePropertyTest.search();

		// Place 1 of the 78701 results is the subject of the listing save.
		SaveSearch.setSaveName(null, results.getPlace(1));
		// savetype 0 with saveid "1001" opens the screen for a listing.
		ProjectUtil.sendIntent(home, "com.lorranix.android.search.SaveSearch", "savetype", 0, "saveid", "1001");
		Activity save = Host.next(10000);
		((EditText) save.findViewById(R.id.EditSearchName)).setText("");
		// The dialog shown before the click is kept so alertAfter waits for a different one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		save.findViewById(R.id.SaveButton).performClick();
		// An empty name is answered with no_savename_error and nothing is sent.
		assertEquals(save.getString(R.string.no_savename_error), SavePropertyTest.alertAfter(before));
		((EditText) save.findViewById(R.id.EditSearchName)).setText("Old screen pick");
		save.findViewById(R.id.SaveButton).performClick();
		// The screen shows the server's answer on the message screen (ErrorAction's dialog) and closes.
		Host.next(10000);
		// The dialog's message carries the saved name, and the save screen is finishing.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Old screen pick"));
		assertTrue(save.isFinishing());

		// For a search save, the whole results are the subject and no single place is set.
		SaveSearch.setSaveName(results, null);
		ProjectUtil.sendIntent(home, "com.lorranix.android.search.SaveSearch", "savetype", 1);
		Activity save2 = Host.next(10000);
		// The name editor starts with a default name built from the last search's zip, "Zipcode -
		// 78701", and it is saved unchanged.
		assertEquals("Zipcode - 78701", ((EditText) save2.findViewById(R.id.EditSearchName)).getText().toString());
		save2.findViewById(R.id.SaveButton).performClick();
		Host.next(10000);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Zipcode - 78701"));

		List<Map<String, String>> saved = Host.server().savedItems(guid);
		// The listing is kept with its propId "1001" and brand code "LRX"; the search follows it.
		assertEquals("Old screen pick", saved.get(0).get("name"));
		assertEquals("1001", saved.get(0).get("propId"));
		assertEquals("LRX", saved.get(0).get("brandCode"));
		assertEquals("Zipcode - 78701", saved.get(1).get("name"));
	}
}
