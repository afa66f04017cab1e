/*
 * Drives the favorites list: opening a saved listing, re-running a saved search and deleting saved
 * items. The test saves one listing and two searches directly through SearchProvider, the second
 * after a search on 78704, and then opens the list. row finds a shown list row by its text. tap
 * clicks it. started polls for the intent the app asks for without starting the activity. delete
 * presses a row's Delete button and dismisses the server's answer. The test ends by checking the
 * server's items and every row the list adapter still builds.
 */
package com.lorranix.android.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorranix.android.AppActivity;
import com.lorranix.android.Host;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;

/** From "My Favorites", open a saved listing, re-run a saved search, delete either. */
@RunWith(RobolectricTestRunner.class)
public class SavedItemsTest {

	/** The shown row whose saved item has the given name. */
	static View row(ExpandableListView lv, String name) {
		// Only the rows now shown are searched. Rows without a tag are passed over even when their
		// text matches.
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (Host.texts(lv.getChildAt(i)).contains(name) && lv.getChildAt(i).getTag() != null) {
				return lv.getChildAt(i);
			}
		}
		// No matching row fails the test with the name that was looked for.
		throw new AssertionError("no row " + name);
	}

	/** Presses the row's Delete button and confirms the server's answer. */
	static String delete(View row) throws Exception {
		for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
			View child = ((ViewGroup) row).getChildAt(i);
			// The Delete control is found by its label among the row's direct children.
			if (child instanceof Button && "Delete".equals(((Button) child).getText().toString())) {
				AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
				child.performClick();
				String message = SavePropertyTest.alertAfter(before);
				// The neutral button dismisses the server's answer, and runDue then runs the tasks
				// that update the list.
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
				Host.runDue();
				return message;
			}
		}
		// The failure message lists the row's texts to show what was there instead.
		throw new AssertionError("no Delete in " + Host.texts(row));
	}

	static void tap(ExpandableListView lv, View row) {
		// The click goes through the list view at the row's position, as a user tap does, with id
		// 0.
		lv.performItemClick(row, lv.getPositionForView(row), 0);
	}

	/** The next activity the app asks for, not started (the details screen has its own tests). */
	static Intent started(long millis) throws Exception {
		// The loop polls every 20 ms and runs due tasks between polls. It returns null if no
		// intent comes before the time is up.
		long end = System.currentTimeMillis() + millis;
		Intent intent;
		// The shadow application records started intents instead of launching them, so the details
		// screen is never created here.
		while ((intent = shadowOf(Host.app()).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			Host.runDue();
			Thread.sleep(20);
		}
		return intent;
	}

	@Test
	public void opensRerunsAndDeletes() throws Exception {
		Activity home = Host.home();
		String guid = ProjectUtil.getGuid((AppActivity) home);
		SearchProvider server = SearchProvider.getInstance();
		SavePropertyTest.search();
		server.saveProperty("1001", "Congress house", "LRX");
		server.saveCurrentSearch("Downtown homes", "LRX");
		SaveSearchTest.search("78704");
		// Saving after the 78704 search makes "South Congress" a second saved search with other
		// parameters.
		server.saveCurrentSearch("South Congress", "LRX");
		SavedListTest.tapFavorites(home);
		Activity list = Host.next(10000);
		ExpandableListView lv = list.findViewById(R.id.favList);

		tap(lv, row(lv, "Congress house"));
		Intent details = started(10000);
		assertEquals("ResultDetail", details.getAction());
		// The places shown on the details screen are read from DataDictionary under the key sent
		// as "chacheParam", at the sent "searchpos".
		PlaceResults shown = (PlaceResults) DataDictionary.getInstance().getData(details.getStringExtra("chacheParam"));
		assertEquals("100 Congress Ave", shown.getPlace(details.getIntExtra("searchpos", -1)).getStreet());

		// The last search ran on 78704; the saved one re-runs on its own parameters.
		tap(lv, row(lv, "Downtown homes"));
		// Tapping a saved search first opens an activity, which then asks for
		// CombinedResultScreen.
		Host.next(10000);
		Intent results = started(10000);
		assertEquals("CombinedResultScreen", results.getAction());
		shown = (PlaceResults) DataDictionary.getInstance().getData(results.getStringExtra("chacheParam"));
		assertTrue(shown.getTotalPlaces() > 0);
		for (int i = 0; i < shown.placeCount(); i++) {
			// Every place is in 78701 even though the last search before it ran on 78704.
			assertEquals("78701", shown.getPlace(i).getZip());
		}

		assertEquals("Deleted \"South Congress\".", delete(row(lv, "South Congress")));
		// Each delete returns the server's confirmation, and afterwards only "Downtown homes" is
		// left on the server.
		assertEquals("Deleted \"Congress house\".", delete(row(lv, "Congress house")));
		List<Map<String, String>> saved = Host.server().savedItems(guid);
		assertEquals(1, saved.size());
		assertEquals("Downtown homes", saved.get(0).get("name"));
		// What the list now holds, row by row.
		ExpandableListAdapter adapter = lv.getExpandableListAdapter();
		String texts = "";
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				texts += Host.texts(adapter.getChildView(g, c, false, null, lv));
			}
		}
		// The joined texts are also the failure message, to show what the list held.
		assertTrue(texts, !texts.contains("South Congress") && !texts.contains("Congress house") && texts.contains("Downtown homes"));
	}
}
