package com.lorranix.android.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.HashMap;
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

/** Saving a listing with notifications enabled (the stand-in's default): the JSON subscription POST. */
@RunWith(RobolectricTestRunner.class)
public class SavePropertyTest {

	/** Searches zip 78701 as the app does; place 0 is the building (a Location with units), place 1 a house. */
	static PlaceResults search() {
		PlaceResults results = new PlaceResults();
		SearchProvider.getInstance().setAdvancedSearchParams("zip", "78701");
		SearchProvider.getInstance().search(SearchProvider.SEARCH_ZIPCODE, 0, results);
		return results;
	}

	/** Opens the save screen with the extras the details screen sends for "SaveProperty". */
	static Activity openSave(Activity from, PlaceResults results, int pos, int unit) throws Exception {
		DataDictionary.getInstance().putData("searchresults", results);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("searchpos", pos);
		params.put("unitpos", unit);
		params.put("chacheParam", "searchresults");
		ProjectUtil.sendIntentWithFilters(from, "SaveProperty", params, false);
		return Host.next(10000);
	}

	/** Types a name into the name editor and presses Save; returns the alert that follows. */
	static String save(Activity save, String name) throws Exception {
		if (save.findViewById(R.id.saveNameEdit).getVisibility() != android.view.View.VISIBLE) {
			save.findViewById(R.id.editSaveName).performClick();
		}
		((EditText) save.findViewById(R.id.saveNameEdit)).setText(name);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		save.findViewById(R.id.button).performClick();
		return alertAfter(before);
	}

	/** Waits for an alert other than the given one and the progress dialogs, and returns its message. */
	static String alertAfter(AlertDialog before) throws Exception {
		Host.waitFor(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return latest != before && !(latest instanceof ProgressDialog) && latest.isShowing();
		}, 10000);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void savesAHouseAndAUnitAsSubscriptions() throws Exception {
		Activity home = Host.home();
		String guid = ProjectUtil.getGuid((AppActivity) home);
		PlaceResults results = search();

		Activity save = openSave(home, results, 1, -1);
		assertEquals(KWSavePropertyActivity.class, save.getClass());
		assertEquals(save.getString(R.string.alert_save_name_empty), save(save, "A"));
		assertTrue(save(save, "Downtown pick").contains("Downtown pick"));
		assertTrue(ProjectUtil.readPrefBoolParam(home, SaveFavoriteActivity.UPDATED_FAVORITE));

		// The unit list fills the building, then the unit, before showing it.
		results.getPlace(0).forwardFill();
		results.getPlace(0).getPlace(1).forwardFill();
		save = openSave(home, results, 0, 1);
		save.findViewById(R.id.openHouseCheckBox).performClick();
		// Instant is the only frequency checked: it can't be turned off.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		save.findViewById(R.id.instantCheckBox).performClick();
		assertEquals(save.getString(R.string.notif_select_freq), alertAfter(before));
		assertTrue(((CheckBox) save.findViewById(R.id.instantCheckBox)).isChecked());
		assertTrue(save(save, "Monarch unit").contains("Monarch unit"));

		List<Map<String, String>> subs = Host.server().subscriptions(guid);
		assertEquals("1001", subs.get(subs.size() - 2).get("subscribe_for_id"));
		assertEquals("price_change,open_house", subs.get(subs.size() - 2).get("notification_method"));
		assertEquals("price_change", subs.get(subs.size() - 1).get("notification_method"));
		assertEquals("LRX", subs.get(subs.size() - 1).get("leadBrand"));
		List<Map<String, String>> saved = Host.server().savedItems(guid);
		assertEquals("Downtown pick", saved.get(0).get("name"));
		assertEquals("1003", saved.get(1).get("propId"));
	}
}
