/*
 * Checks that the sort sheet offers two price orders, and that choosing low to high reruns the
 * Austin search with the cheaper listings first. sortLines makes the option check independent of
 * the order in which the sheet lists them.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;

@RunWith(RobolectricTestRunner.class)
public class SortTest {

	@Test
	public void sortSheetRunsTheSameSearchSorted() throws Exception {
		Activity list = Results.tab(Results.search("FOR_SALE", "city=Austin&state=TX", 15, 0, 10));
		String newest = Results.rows((ListView) list.findViewById(R.id.searchList));
		// Baseline order before sorting; the sorted list checked below must move the first of
		// these two listings behind the cheaper ones.
		assertTrue(newest, newest.indexOf("100 Congress Ave") < newest.indexOf("1800 S 1st St"));

		list.findViewById(R.id.sortButton).performClick();
		// The sheet is read right after the click, with no wait, so it must already be showing
		// when performClick returns.
		Dialog sheet = ShadowDialog.getLatestDialog();
		ListView options = sheet.findViewById(R.id.contactOptions);
		assertEquals("Price (High to Low)\nPrice (Low to High)\n", sortLines(Results.rows(options)));
		Results.tap(options, "Price (Low to High)");
		Host.next(10000);
		Activity sorted = Results.tab((TabActivity) Host.next(30000));
		String rows = Results.rows((ListView) sorted.findViewById(R.id.searchList));
		assertTrue(rows, rows.indexOf("$389,000") < rows.indexOf("1800 S 1st St"));
		assertTrue(rows, rows.indexOf("1800 S 1st St") < rows.indexOf("1510 Travis Heights Blvd")
				&& rows.indexOf("2104 Barton Hills Dr") < rows.indexOf("100 Congress Ave"));
	}

	private static String sortLines(String rows) {
		// Each row ends in a newline and may keep a trailing space, which is dropped before
		// splitting. Sorting then puts High to Low before Low to High whatever order the sheet
		// used, and trim plus one newline restores the shape of the expected string.
		String[] lines = rows.replace(" \n", "\n").split("\n");
		java.util.Arrays.sort(lines);
		return String.join("\n", lines).trim() + "\n";
	}
}
