/*
 * Covers the agent and office search opened from the home's r2c1 button. It checks an empty agent
 * search's message, then an office name search whose three results are re-sorted Z to A and open
 * an office page. Last comes an agent search for an address two places share. The search screen
 * stays open throughout, so later steps still click through its root after results screens have
 * opened. Ui.pick answers list dialogs by their item text.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.results.OfficeAgentSearchResult;

/** Agents and offices: the home's menu item -> DynamicOfficeAgentSearch -> OfficeAgentSearchResult -> a result's page. */
@RunWith(RobolectricTestRunner.class)
public class OfficeAgentSearchTest {

	@Test
	public void officeNameListsSortsAndOpensAPageAndAnAmbiguousAddressTakesThePick() throws Exception {
		Activity home = Host.home();
		home.findViewById(R.id.r2c1).performClick();
		Activity search = Host.next(20000);
		View root = search.getWindow().getDecorView();
		search.findViewById(R.id.agentSearch).performClick();
		AlertDialog alert = Host.answer(AlertDialog.BUTTON_NEUTRAL, 10000);
		// The message is compared with the app's string resource.
		assertEquals(search.getString(R.string.enter_first_name_last_or_address), shadowOf(alert).getMessage().toString());

		Ui.click(root, "Office");
		((TextView) search.findViewById(R.id.officeName)).setText("Lorranix");
		search.findViewById(R.id.officeSearch).performClick();
		Activity results = Host.next(20000);
		String shown = Host.texts(results.getWindow().getDecorView());
		// Before any sort the offices come A to Z and the footer reads 3 of 3. The (?s) flag lets
		// .* span the lines between names.
		assertTrue(shown, shown.matches("(?s)Lorranix Realty Austin\n.*Lorranix Realty Portland\n.*Lorranix Realty Toronto\n.*Viewing 3 +of 3\n"));
		// Menu item 3 opens the sort choices answered by the pick below.
		shadowOf(results).clickMenuItem(3);
		Ui.pick("Office Name (Z to A)");
		Host.waitFor(() -> Host.texts(results.getWindow().getDecorView()).startsWith("Lorranix Realty Toronto"), 10000);
		ListView list = results.findViewById(R.id.resultList);
		// After the Z to A sort the order is Toronto, Portland, Austin, so child 1 is Portland,
		// whose page ends in id O2.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Activity page = Host.next(10000);
		assertEquals(SAWebView.class, page.getClass());
		assertTrue(page.getIntent().getStringExtra("url").endsWith("Office.jsp?id=O2"));

		// Two places are called Portland: the first one picked; its one agent opens his page at once.
		Ui.click(root, "Agent");
		((TextView) search.findViewById(R.id.tab1).findViewById(R.id.addressField)).setText("Portland");
		// The agent address field in tab1 of the same search screen now holds "Portland".
		search.findViewById(R.id.agentSearch).performClick();
		Ui.pick("Portland");
		// The first next call takes the screen the pick starts; the lone agent's page opens right
		// after it.
		Host.next(10000);
		page = Host.next(10000);
		assertTrue(page.getIntent().getStringExtra("url").endsWith("Agent.jsp?id=A3"));
	}
}
