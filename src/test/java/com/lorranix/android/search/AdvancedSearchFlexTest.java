/*
 * Covers template 3's advanced search, reached with a null template. The first test filters by
 * city, beds and baths and checks that the choices are saved as JSON defaults keyed by data type.
 * The second picks a status in a choice dialog, runs the search and checks that Refine reopens the
 * screen with that status still chosen.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.util.ProjectUtil;

/** Advanced search in the stand-in's default template "3" (KWAdvanceFilterSearchV2, built from RefineSettingsFlex). */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchFlexTest {

	@Test
	public void addressBedsAndBathsGiveTheFilteredListingsAndKeepTheDefaults() throws Exception {
		Activity screen = Ui.advancedSearch(null);
		assertEquals(KWAdvanceFilterSearchV2.class, screen.getClass());
		// The address field is awaited before use, for up to 10 seconds.
		Host.waitFor(() -> screen.findViewById(R.id.addressField) != null, 10000);
		View root = screen.getWindow().getDecorView();
		((TextView) screen.findViewById(R.id.addressField)).setText("Austin, TX");
		Ui.click(root, "Beds", "3+");
		Ui.click(root, "Baths", "3+");
		List<AbstractPlace> places = Ui.results(() -> screen.findViewById(R.id.search).performClick());
		assertEquals(3, places.size());
		for (AbstractPlace place : places) {
			assertEquals("Austin", place.getCity());
			assertTrue(Integer.parseInt(place.getDisplayAttr().getBeds()) >= 3);
			// Baths are parsed as a double, so a value such as 2.5 still compares with 3.
			assertTrue(Double.parseDouble(place.getDisplayAttr().getBaths()) >= 3);
		}
		// The choices are kept per data type as the next search's defaults.
		String kept = ProjectUtil.readPrefStringParam(screen, "adv_search_defaults");
		// The kept JSON starts with the FOR_SALE key, and beds is stored as 3 although the button
		// read 3+.
		assertTrue(kept, kept.startsWith("{\"FOR_SALE\":{") && kept.contains("\"beds\":\"3\"") && kept.contains("\"address\":\"Austin, TX\""));
	}

	@Test
	public void aStatusChosenForTheSearchIsStillChosenOnRefine() throws Exception {
		Activity screen = Ui.advancedSearch(null);
		Host.waitFor(() -> screen.findViewById(R.id.addressField) != null, 10000);
		((TextView) screen.findViewById(R.id.addressField)).setText("Austin, TX");
		TextView status = status(screen);
		((View) status.getParent()).performClick();
		Ui.pick("Active");
		Ui.pick("Sold");
		// Toggling Active and Sold, then confirming, must leave Pending as the shown selection,
		// which the refine screen has to keep.
		Host.answer(AlertDialog.BUTTON_POSITIVE, 10000);
		assertEquals("Pending", status.getText().toString());
		screen.findViewById(R.id.search).performClick();
		Host.next(10000);
		// The results open as a TabActivity, and its current activity is the list that holds the
		// refine button.
		Activity list = ((TabActivity) Host.next(30000)).getLocalActivityManager().getCurrentActivity();
		list.findViewById(R.id.refineButton).performClick();
		Activity refine = Host.next(10000);
		assertEquals(KWAdvanceFilterSearchV2.class, refine.getClass());
		Host.waitFor(() -> refine.findViewById(R.id.addressField) != null, 10000);
		assertEquals("Pending", status(refine).getText().toString());
	}

	/** The selection shown in the Status row. */
	private static TextView status(Activity screen) {
		// The Status label's parent row holds the selection view, looked up by id inside that row
		// so that other rows' selection views are not matched.
		return (TextView) ((View) Ui.find(screen.getWindow().getDecorView(), "Status").getParent()).findViewById(R.id.selection);
	}
}
