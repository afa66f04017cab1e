/*
 * Types into the home screen's address bar and follows AddressValidateAndSearch to the results for
 * three inputs. These are a city with one match, a city name shared by two states that needs a
 * pick, and a street with two matches. After each search the found places are read from the data
 * dictionary under searchresults, and the userdata preference keeps the history of searched texts.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;

@RunWith(RobolectricTestRunner.class)
public class AddressBarSearchTest {

	/**
	 * Every address-bar search first lands on the validation screen; the helper checks that before
	 * the caller waits for what follows.
	 */
	private static void search(Activity home, String text) throws Exception {
		((EditText) home.findViewById(R.id.addressField)).setText(text);
		home.findViewById(R.id.search).performClick();
		assertEquals(AddressValidateAndSearch.class, Host.next(10000).getClass());
	}

	@Test
	public void typedAddressSearchesWithOneMatchOrAPickedOne() throws Exception {
		Activity home = Host.home();
		// one match: straight to the results, the typed text kept in the history
		search(home, "Round Rock");
		Intent results = Host.nextIntent(20000);
		// Search type 2 is the single-match address-bar search.
		assertEquals(2, results.getIntExtra("searchtype", -1));
		PlaceResults found = (PlaceResults) DataDictionary.getInstance().getData("searchresults");
		assertEquals(2, found.placeCount());
		assertEquals("Round Rock", found.getPlace(0).getCity());
		// With one search done, the history preference holds just the typed text.
		assertEquals("Round Rock", ProjectUtil.readPrefStringParam(home, "userdata"));

		// two cities named Portland: the pick dialog, then the search with the picked one
		search(home, "Portland");
		// The pick dialog counts as ready only once its addressList is found, so the wait polls
		// for both.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.addressList) != null, 20000);
		ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.addressList);
		assertEquals(2, list.getCount());
		// The order of the two choices is not fixed, so the ME entry's position is found and the
		// other entry must be OR.
		int me = String.valueOf(list.getItemAtPosition(0)).equals("Portland ME") ? 0 : 1;
		assertEquals("Portland OR", String.valueOf(list.getItemAtPosition(1 - me)));
		list.performItemClick(null, me, me);
		results = Host.nextIntent(20000);
		found = (PlaceResults) DataDictionary.getInstance().getData("searchresults");
		assertEquals(2, found.placeCount());
		assertEquals("ME", found.getPlace(0).getState());
		assertEquals("Portland", found.getPlace(1).getCity());
		// a picked street: its house number and street are searched around its point
		search(home, "Congress");
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.addressList) != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.addressList) != list, 20000);
		ListView streets = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.addressList);
		int austin = String.valueOf(streets.getItemAtPosition(0)).equals("100 Congress Ave, Austin TX") ? 0 : 1;
		streets.performItemClick(null, austin, austin);
		Host.nextIntent(20000);
		found = (PlaceResults) DataDictionary.getInstance().getData("searchresults");
		assertEquals("100 Congress Ave", found.getPlace(0).getStreet());
		assertEquals("801 W 5th St", found.getPlace(1).getStreet());
		// getCollectionRepresentation turns the stored history into a list. The two picks are
		// stored as their picked texts, not the typed words, so three searches give these three
		// entries.
		assertEquals(Arrays.asList("100 Congress Ave, Austin TX", "Portland ME", "Round Rock"),
				ProjectUtil.getCollectionRepresentation(ProjectUtil.readPrefStringParam(home, "userdata")));
	}
}
