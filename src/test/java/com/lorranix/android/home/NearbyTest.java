/*
 * Fixes a location, waits for the home's gallery of nearby listings, and taps controls inside rows
 * built directly from the gallery's adapter. Each tap is checked through the next intent: screen()
 * resolves it to an activity's simple name, and the objects it hands on are read back from
 * DataDictionary under the "chacheParam" key. A template-5 home is started last, to check that its
 * list button follows the gallery's selection rather than a tapped row.
 */
package com.lorranix.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.DataDictionary;

/** The listings near the user on the home screen open their details, the results map and list. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

	@Test
	public void nearbyListingsOpenDetailsAndMap() throws Exception {
		Host.locate(30.2672, -97.7431);
		Activity home = Host.home();
		Gallery gallery = (Gallery) home.findViewById(R.id.propGallery);
		// The gallery is filled after the home opens, so this polls for up to 20 s until it holds
		// more than one item.
		Host.waitFor(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() > 1, 20000);
		// the stand-in's listings, nearest first
		assertEquals(5, gallery.getAdapter().getCount());
		// Rows are built straight from the adapter, so their text can be checked whether or not
		// the gallery has laid them out.
		assertTrue(Host.texts(gallery.getAdapter().getView(0, null, gallery)).contains("100 Congress Ave\nAustin, TX\n"));
		assertTrue(Host.texts(gallery.getAdapter().getView(2, null, gallery)).contains("1510 Travis Heights Blvd\n"));
		// a listing -> its details screen (the configured template), with the listing handed on
		gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.showInDetail).performClick();
		Intent details = Host.nextIntent(20000);
		assertEquals("PropertyDetailsV2", screen(details));
		PlaceResults handed = (PlaceResults) DataDictionary.getInstance().getData(details.getStringExtra("chacheParam"));
		// searchpos is the tapped listing's index inside the handed PlaceResults; for row 0 it
		// must point at "100 Congress Ave".
		assertEquals("100 Congress Ave", handed.getPlace(details.getIntExtra("searchpos", -1)).getStreet());
		// a building -> its units
		gallery.getAdapter().getView(1, null, gallery).findViewById(R.id.showInDetail).performClick();
		Intent units = Host.nextIntent(20000);
		assertEquals("AdvancedUIPropertyList", screen(units));
		// For a building, the cache holds the single place rather than a result set.
		AbstractPlace building = (AbstractPlace) DataDictionary.getInstance().getData(units.getStringExtra("chacheParam"));
		assertEquals("801 W 5th St", building.getStreet());
		// "Map" -> the results screen showing the map at that listing
		gallery.getAdapter().getView(2, null, gallery).findViewById(R.id.showInMap).performClick();
		Intent map = Host.nextIntent(20000);
		assertEquals("CombinedResultScreen", screen(map));
		assertEquals(2, map.getIntExtra("defaultView", -1));
		// position matches the tapped row, 2.
		assertEquals(2, map.getIntExtra("position", -1));
		// An identity check: the map tap must reuse the same PlaceResults object that was cached
		// for the details tap, not an equal copy.
		assertTrue(DataDictionary.getInstance().getData(map.getStringExtra("chacheParam")) == handed);
		// the home of template 5: "show in list" for the chosen listing
		SearchProvider.getInstance().getLoginServerResp().getMainMenu().setVirgin(true);
		Activity five = Host.start(new Intent("Home").addCategory("5").addCategory(home.getPackageName()));
		Host.waitFor(() -> five.findViewById(R.id.showInList).getVisibility() == View.VISIBLE, 20000);
		((Gallery) five.findViewById(R.id.propGallery)).setSelection(3);
		five.findViewById(R.id.showInList).performClick();
		Intent list = Host.nextIntent(5000);
		assertEquals("CombinedResultScreen", screen(list));
		assertEquals(0, list.getIntExtra("defaultView", -1));
		assertEquals(3, list.getIntExtra("position", -1));
	}

	static String screen(Intent intent) {
		// Resolves the intent through the package manager and keeps the class name after its last
		// dot.
		return Host.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name.replaceAll(".*\\.", "");
	}
}
