/*
 * Finds the "Homes by Type" menu row by its text, which opens PopupRefineActivity. A search with
 * no type checked must show the code's message. With rows 0 and 2 checked, the search must return
 * only Austin homes of those types. Ui.results runs the click and gives back the places found.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;

/** A menu item with refine settings opens PopupRefineActivity: the chosen values make the search. */
@RunWith(RobolectricTestRunner.class)
public class PopupRefineTest {

	@Test
	public void menuItemsRefineChoicesMakeTheSearch() throws Exception {
		Activity home = Host.home();
		ListView menu = home.findViewById(R.id.menuList);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			// Rows are matched by the text they contain, and the loop does not stop, so every row
			// holding the text is clicked.
			if (Host.texts(row).contains("Homes by Type")) {
				menu.performItemClick(row, i, i);
			}
		}
		Activity screen = Host.next(10000);
		assertEquals(PopupRefineActivity.class, screen.getClass());
		((TextView) screen.findViewById(R.id.addressField)).setText("Austin, TX");
		// Nothing chosen: the code's message.
		screen.findViewById(R.id.searchbtn).performClick();
		AlertDialog alert = Host.answer(AlertDialog.BUTTON_NEUTRAL, 10000);
		assertEquals("Please select one Property type to perform a search.", shadowOf(alert).getMessage().toString());
		ListView list = screen.findViewById(R.id.refinelist);
		// Rows 0 and 2 are checked directly on the ListView and row 1 is left unchecked, which the
		// expected streets below read as no condos.
		list.setItemChecked(0, true);
		list.setItemChecked(2, true);
		// Every place must be in Austin; the streets are joined with semicolons in result order,
		// so both the set and the order are fixed.
		List<AbstractPlace> places = Ui.results(() -> screen.findViewById(R.id.searchbtn).performClick());
		StringBuilder streets = new StringBuilder();
		for (AbstractPlace place : places) {
			assertEquals("Austin", place.getCity());
			streets.append(place.getStreet()).append(';');
		}
		// Austin's single- and multi-family homes for sale: no condos.
		assertEquals("100 Congress Ave;1510 Travis Heights Blvd;2104 Barton Hills Dr;", streets.toString());
	}
}
