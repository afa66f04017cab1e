/*
 * From the favorites list, renames a saved listing and a saved search on their edit screens and
 * changes their notification checkboxes. The setup saves both directly through SearchProvider
 * after searching zip 78701. The test then opens the list with SavedListTest.tapFavorites and
 * reaches each edit screen from its row. Afterwards it reads the server's saved items and
 * subscriptions for the guid to check the new names and frequencies. It reuses the search, save
 * and row helpers of SavePropertyTest and SavedItemsTest.
 */
package com.lorranix.android.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.AppActivity;
import com.lorranix.android.Host;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;

/** From "My Favorites", rename a saved listing and a saved search and change their notifications. */
@RunWith(RobolectricTestRunner.class)
public class EditSavedTest {

	@Test
	public void renamesAndChangesNotifications() throws Exception {
		Activity home = Host.home();
		String guid = ProjectUtil.getGuid((AppActivity) home);
		SearchProvider server = SearchProvider.getInstance();
		// The zip search gives saveCurrentSearch a current search to save as "Downtown homes".
		SavePropertyTest.search();
		server.saveProperty("1001", "Congress house", "LRX");
		server.saveCurrentSearch("Downtown homes", "LRX");
		SavedListTest.tapFavorites(home);
		Activity list = Host.next(10000);
		ExpandableListView lv = list.findViewById(R.id.favList);

		ViewGroup row = (ViewGroup) SavedItemsTest.row(lv, "Congress house");
		// The listing row has no id for its edit control, so this finds the child Button labelled
		// "Edit" and clicks it.
		for (int i = 0; i < row.getChildCount(); i++) {
			if (row.getChildAt(i) instanceof Button && "Edit".equals(((Button) row.getChildAt(i)).getText().toString())) {
				row.getChildAt(i).performClick();
			}
		}
		Activity edit = Host.next(10000);
		assertEquals(KWEditSavePropertyActivity.class, edit.getClass());
		// The one-character name "X" is answered with the alert_save_name_empty message, and the
		// screen stays open for the next attempt.
		assertEquals(edit.getString(R.string.alert_save_name_empty), SavePropertyTest.save(edit, "X"));
		// Both clicks act on the listing's notification switch and its weekly frequency before the
		// rename is saved.
		edit.findViewById(R.id.notification_on_off).performClick();
		edit.findViewById(R.id.weeklyCheckBox).performClick();
		assertTrue(SavePropertyTest.save(edit, "Congress favorite").contains("Congress favorite"));

		// The saved-search row opens its edit screen through its editNotification view rather than
		// a labelled button.
		SavedItemsTest.row(lv, "Downtown homes").findViewById(R.id.editNotification).performClick();
		edit = Host.next(10000);
		assertEquals(EditSaveSearchActivity.class, edit.getClass());
		edit.findViewById(R.id.notification_on_off).performClick();
		edit.findViewById(R.id.instantCheckBox).performClick();
		assertTrue(SavePropertyTest.save(edit, "Downtown daily").contains("Downtown daily"));

		List<Map<String, String>> saved = Host.server().savedItems(guid);
		// The two entries keep their order and take the new names, and the count stays 2, so
		// editing replaced the items rather than adding to them.
		assertEquals("Congress favorite", saved.get(0).get("name"));
		assertEquals("Downtown daily", saved.get(1).get("name"));
		assertEquals(2, saved.size());
		List<Map<String, String>> subs = Host.server().subscriptions(guid);
		// The last two subscriptions follow the order of the edits: weekly for the listing, then
		// instant and active for the search.
		assertEquals("true", subs.get(subs.size() - 2).get("frequency_weekly"));
		assertEquals("true", subs.get(subs.size() - 1).get("frequency_instant"));
		assertEquals("true", subs.get(subs.size() - 1).get("active"));
	}
}
