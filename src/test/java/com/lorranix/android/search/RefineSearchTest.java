/*
 * Runs an address search for Austin, then refines it on RefineSearch. The screen is opened with
 * the same intent the results list's Refine sends, and its spinners are set through Ui.choose. A
 * max price below the min price must be refused with a dialog before any search runs. Once the max
 * is corrected, Ui.results captures the refined search, and every place is checked against the
 * chosen bounds.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;

/** Refining the current results: RefineSearch, one spinner per refine option, then a new search. */
@RunWith(RobolectricTestRunner.class)
public class RefineSearchTest {

	@Test
	public void spinnersRefineTheCurrentSearchAfterThePriceMessage() throws Exception {
		Activity search = Ui.advancedSearch(null);
		Host.waitFor(() -> search.findViewById(R.id.addressField) != null, 10000);
		((TextView) search.findViewById(R.id.addressField)).setText("Austin, TX");
		List<AbstractPlace> places = Ui.results(() -> search.findViewById(R.id.search).performClick());

		// The intent of the results list's Refine (SearchResultsList.onRefine; that screen is another part's).
		Intent refine = new Intent().setClassName(search, "com.lorranix.android.search.RefineSearch");
		// These extras copy the results list's Refine intent, so the screen starts as it would
		// from that list.
		refine.putExtra("searchtype", 2).putExtra("chacheParam", "refineParams");
		Activity screen = Host.start(refine);
		View root = screen.getWindow().getDecorView();
		Host.waitFor(() -> Ui.find(root, "Beds") != null, 10000);
		Ui.choose(root, "Min Price", "$500,000");
		Ui.choose(root, "Max Price", "$300,000");
		screen.findViewById(R.id.submit).performClick();
		// A min of $500,000 with a max of $300,000 is refused. The neutral button only closes the
		// alert, and no search starts.
		AlertDialog alert = Host.answer(AlertDialog.BUTTON_NEUTRAL, 10000);
		assertEquals("Max. Price should be greater than or equal to Min. Price", shadowOf(alert).getMessage().toString());
		Ui.choose(root, "Max Price", "No Max");
		Ui.choose(root, "Beds", "3+");
		Ui.choose(root, "Distance", "25 miles");
		List<AbstractPlace> refined = Ui.results(() -> screen.findViewById(R.id.submit).performClick());
		assertEquals(5, places.size());
		assertEquals(4, refined.size());
		for (AbstractPlace place : refined) {
			assertEquals("Austin", place.getCity());
			assertTrue(Integer.parseInt(place.getDisplayAttr().getBeds()) >= 3);
			// Prices arrive as display text such as "$650,000"; stripping "$" and "," leaves
			// digits that parseInt accepts.
			assertTrue(Integer.parseInt(place.getPrice().replaceAll("[$,]", "")) >= 500000);
		}
	}
}
