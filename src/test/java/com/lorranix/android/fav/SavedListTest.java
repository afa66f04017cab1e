package com.lorranix.android.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorranix.android.Host;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;

/** "My Favorites" on the home screen lists what the stand-in holds for this guid. */
@RunWith(RobolectricTestRunner.class)
public class SavedListTest {

	/** Taps "My Favorites": the fifth icon of the home grid (the stand-in menu's segment-1 items in order). */
	static void tapFavorites(Activity home) {
		home.findViewById(R.id.r2c2).performClick();
	}

	@Test
	public void listsSavedListingsAndSearchesOrSaysNothingIsSaved() throws Exception {
		Activity home = Host.home();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tapFavorites(home);
		assertEquals(home.getString(R.string.no_saves_error), SavePropertyTest.alertAfter(before));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		SearchProvider server = SearchProvider.getInstance();
		SavePropertyTest.search();
		server.saveProperty("1001", "Congress house", "LRX");
		server.saveProperty("1003", "Lake view", "LRX");
		server.saveCurrentSearch("Downtown homes", "LRX");
		tapFavorites(home);
		Activity list = Host.next(10000);
		assertEquals(KWSavedFavoritesV2.class, list.getClass());
		String texts = Host.texts(list.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Congress house") && texts.contains("100 Congress Ave") && texts.contains("Downtown homes"));
		// The second saved listing is below the screen's end: the row the list would show for it.
		ExpandableListView lv = list.findViewById(R.id.favList);
		int group = texts.indexOf("Saved Searches") < texts.indexOf("Saved Properties") ? 1 : 0;
		assertEquals(2, lv.getExpandableListAdapter().getChildrenCount(group));
		String row = Host.texts(lv.getExpandableListAdapter().getChildView(group, 1, true, null, lv));
		assertTrue(row, row.contains("Lake view") && row.contains("801 W 5th St"));
	}
}
