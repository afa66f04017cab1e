/*
 * Drives the advanced search from an empty submit to a city search. The empty submit must raise
 * the code's alert. The state and then the city are chosen through the SideIndex list screen, and
 * the search must return only places in the chosen city. The pick helper finds the exact row text
 * in the list's adapter and clicks it. It then checks that the index screen is finishing and hands
 * back the screen that follows, so each later step works on that new screen.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;

/** Advanced search in template "0" (AdvancedSearch): state and city through the SideIndex picker, a refine spinner. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchPickersTest {

	@Test
	public void stateAndCityPickedThroughTheSideIndexSearchThere() throws Exception {
		// Template "0" is passed to Ui.advancedSearch, and the next line checks that it yields the
		// AdvancedSearch class.
		Activity screen = Ui.advancedSearch("0");
		assertEquals(AdvancedSearch.class, screen.getClass());
		// The submit below is clicked only once a "Search" text is found in the view tree, so the
		// form has been laid out first.
		Host.waitFor(() -> Ui.find(screen.getWindow().getDecorView(), "Search") != null, 10000);
		// Neither an address, a place nor a number: the code's message.
		screen.findViewById(R.id.submit).performClick();
		// The message of the answered dialog is compared with the app's own string resource, not
		// with a literal.
		AlertDialog alert = Host.answer(AlertDialog.BUTTON_NEUTRAL, 10000);
		assertEquals(screen.getString(R.string.address_or_listingNUmber), shadowOf(alert).getMessage().toString());

		screen.findViewById(R.id.stateSpinner).performClick();
		Activity picked = pick(Host.next(10000), "Texas");
		// Waits until the returned screen shows the state Texas with the city still at "Select".
		// The city spinner is then clicked on that new screen, not on the first one.
		Host.waitFor(() -> Host.texts(picked.getWindow().getDecorView()).contains("State\nTexas\nCity\nSelect\n"), 10000);
		picked.findViewById(R.id.citySpinner).performClick();
		Activity picked2 = pick(Host.next(10000), "Round Rock");
		Host.waitFor(() -> Host.texts(picked2.getWindow().getDecorView()).contains("State\nTexas\nCity\nRound Rock\n"), 10000);
		List<AbstractPlace> places = Ui.results(() -> picked2.findViewById(R.id.submit).performClick());
		// Exactly two places are expected, and each city and state must join to "Round Rock TX",
		// so results carry the two-letter state.
		assertEquals(2, places.size());
		for (AbstractPlace place : places) {
			assertEquals("Round Rock TX", place.getCity() + " " + place.getState());
		}
	}

	/** Picks the item in the SideIndex list and returns the screen it goes back to. */
	private static Activity pick(Activity index, String text) throws Exception {
		assertEquals(SideIndex.class, index.getClass());
		ListView list = index.findViewById(R.id.ListView01);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are compared with equals against the adapter's objects, so an adapter item
			// must equal the label string exactly.
			if (text.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				// The index screen must already be finishing right after the click, before the
				// next screen is taken.
				assertTrue(index.isFinishing());
				Activity back = Host.next(10000);
				Host.waitFor(() -> Ui.find(back.getWindow().getDecorView(), "Search") != null, 10000);
				return back;
			}
		}
		// Reached only when no adapter item equals the text.
		throw new AssertionError("no " + text);
	}
}
