/*
 * Walks the Community Search browse path from the home menu, checking the exact rows at each step
 * and the listings the results screen shows. The path runs through the states, the cities grouped
 * by first letter, an options screen for the chosen city, and the neighborhood letters. rows waits
 * for the StateListView and renders each adapter row to read its text. pick finds a row by that
 * text, clicks it and returns the screen started next. results waits for the ResultList and
 * returns its texts.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.results.SearchResults;

@RunWith(RobolectricTestRunner.class)
public class CommunitySearchTest {

	/** Waits for the screen's list and returns its rows as shown. */
	private static List<String> rows(Activity screen) throws Exception {
		Host.waitFor(() -> screen.findViewById(R.id.StateListView) != null, 20000);
		ListView list = (ListView) screen.findViewById(R.id.StateListView);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row view built by getView is cast to TextView, so a row's layout must be a
			// single TextView.
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return rows;
	}

	private static Activity pick(Activity screen, String row) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.StateListView);
		// An absent row gives -1 here and getView then fails, so a wrong label stops the test at
		// the pick itself.
		int i = rows(screen).indexOf(row);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		return Host.next(20000);
	}

	private static String results(Activity screen) throws Exception {
		assertEquals(SearchResults.class, screen.getClass());
		Host.waitFor(() -> screen.findViewById(R.id.ResultList) != null, 20000);
		return Host.texts(screen.findViewById(R.id.ResultList));
	}

	@Test
	public void browseStateCityAndNeighborhoodToTheirListings() throws Exception {
		Activity home = Host.home();
		Menus.choose(home, "Community Search");
		Activity states = Host.next(10000);
		assertEquals(CommunitySearch.class, states.getClass());
		assertEquals(Arrays.asList("Colorado", "Maine", "Ontario", "Oregon", "Texas"), rows(states));
		Activity cities = pick(states, "Texas");
		// Letter rows carry their city count, e.g. "A (1 cities)" stands for Austin alone.
		assertEquals(Arrays.asList("A (1 cities)", "G (1 cities)", "R (1 cities)", "S (1 cities)"), rows(cities));
		// one city under the letter: it is taken without a list
		assertEquals(CommunityLetterList.class, pick(cities, "A (1 cities)").getClass());
		// With a single city under the letter, the letter screen goes on to CommunityInterstitial
		// by itself, so a second next call is needed to get it.
		Activity options = Host.next(10000);
		assertEquals(CommunityInterstitial.class, options.getClass());
		assertEquals(Arrays.asList("Search all of Austin", "Neighborhoods", "Advanced (Refine)"), rows(options));
		String austin = results(pick(options, "Search all of Austin"));
		// The citywide search must list Austin addresses and no Round Rock ones, though both
		// cities sit in the same Texas list.
		assertTrue(austin, austin.contains(", Austin, TX") && !austin.contains("Round Rock"));

		Activity letters = pick(options, "Neighborhoods");
		assertEquals(HoodLetterList.class, letters.getClass());
		assertEquals(Arrays.asList("B (1 Neighborhoods)", "D (1 Neighborhoods)", "T (1 Neighborhoods)", "Z (1 Neighborhoods)"), rows(letters));
		// With one neighborhood under T, HoodList starts the results screen in the same way, so
		// the following next call gets that screen.
		assertEquals(HoodList.class, pick(letters, "T (1 Neighborhoods)").getClass());
		String hood = results(Host.next(20000));
		assertTrue(hood, hood.contains("1510 Travis Heights Blvd, Austin, TX"));
		assertFalse(hood, hood.contains("Congress"));
	}
}
