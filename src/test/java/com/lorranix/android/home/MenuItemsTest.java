/*
 * Opens the default home, clicks drawer entries by name and checks where each one leads, mostly by
 * resolving the captured intent to its activity's simple class name. click, find and index all
 * locate an entry by its MenuItem name through the ListView's adapter, so a renamed entry fails
 * with "no item" instead of hitting the wrong row. Some entries are checked by their intent's
 * extras or action instead, and a few by the dialog they open. Every step uses the same home and
 * list, and each opened() call waits for the next intent, so every click must yield its intent
 * before the next one.
 */
package com.lorranix.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.xml.MenuItem;

/** Each menu item of the home screen's drawer opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuItemsTest {

	static void click(ListView list, String name) {
		int i = index(list, name);
		// The row view is built fresh by the adapter because the row may not be laid out in the
		// list; position and id are both the index.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	static MenuItem find(ListView list, String name) {
		return (MenuItem) list.getAdapter().getItem(index(list, name));
	}

	static int index(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			MenuItem mi = (MenuItem) list.getAdapter().getItem(i);
			// Null entries are skipped; an entry that is not a MenuItem would fail the cast.
			if (mi != null && mi.getName().equals(name)) {
				return i;
			}
		}
		// Throwing AssertionError makes a missing name fail as an assertion rather than as an
		// index error.
		throw new AssertionError("no item " + name);
	}

	/** The class that answers the next intent the app sends. */
	static String opened(ListView list, String name) throws Exception {
		click(list, name);
		Intent intent = Host.nextIntent(10000);
		// Keeps only the text after the last dot of the resolving activity's class name.
		return Host.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name.replaceAll(".*\\.", "");
	}

	@Test
	public void eachMenuItemOpensItsScreen() throws Exception {
		Activity home = Host.home();
		ListView list = (ListView) home.findViewById(R.id.menuList);

		// no fix yet: the code's own message
		click(list, "Homes Near Me");
		// Without a fix this item raises an alert instead of an intent, which is why Host.locate
		// only comes after this check.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		assertEquals(home.getString(R.string.gps_error_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Host.locate(30.2672, -97.7431);
		for (String item : new String[] {"Homes Near Me", "Hot Picks Near Me", "New Listings in Austin", "Rentals Near Me"}) {
			assertEquals(item, "AddressValidateAndSearch", opened(list, item));
		}
		assertEquals("KWAdvanceFilterSearchV2", opened(list, "Search by Address, City or Zip"));
		assertEquals("KWAdvanceFilterSearchV2", opened(list, "Address Search"));
		assertEquals("SearchMapper", opened(list, "Map Search"));
		assertEquals("ZipSearch", opened(list, "Zip Code Search"));
		assertEquals("CommunitySearch", opened(list, "Community Search"));
		assertEquals("ListingSearch", opened(list, "Listing Number Search"));
		assertEquals("NeighborhoodSearch", opened(list, "Area Information"));
		// modes[i] pairs with people[i]: all three entries resolve to the same activity with the
		// same cache key, and they differ only in the mode extra.
		int[] modes = {16, 19, 18};
		String[] people = {"Find an Agent or Office", "Find an Agent", "Find an Office"};
		for (int i = 0; i < 3; i++) {
			click(list, people[i]);
			Intent intent = Host.nextIntent(10000);
			assertEquals("officeagentScreenXML", intent.getStringExtra("chacheParam"));
			assertEquals(modes[i], intent.getIntExtra("mode", 0));
			assertTrue(Host.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name.endsWith("DynamicOfficeAgentSearch"));
		}
		assertEquals("BrandUserActivity", opened(list, "Connect with My Agent"));
		assertEquals("ProAuthHandlerActivity", opened(list, "Settings"));
		assertEquals("ProAuthHandlerActivity", opened(list, "Sign In"));
		assertEquals("SAWebView", opened(list, "Mortgage Calculator"));
		click(list, "Market Report");
		Intent web = Host.nextIntent(5000);
		assertTrue(web.getStringExtra("url").contains("/Market.jsp;"));
		// The default of true makes a missing "header" extra fail the check, so the flag must be
		// sent explicitly as false.
		assertTrue(!web.getBooleanExtra("header", true));
		click(list, "Our Website");
		Intent browser = Host.nextIntent(5000);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().endsWith("/About.jsp?"));
		click(list, "Send Feedback");
		Intent mail = Host.nextIntent(5000);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// nothing saved yet: the code's own message
		ShadowAlertDialog.reset();
		click(list, "My Favorites");
		Host.waitFor(() -> Host.alert() != null, 10000); // past the progress dialog
		assertEquals(home.getString(R.string.no_saves_error), shadowOf(Host.alert()).getMessage());
		click(list, "Call Us");
		// Call Us opens a plain dialog, read through ShadowDialog rather than ShadowAlertDialog,
		// and its row 1 must be the call option.
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.contactOptions);
		assertTrue(Host.texts(options.getAdapter().getView(1, null, options)).startsWith("Call"));
		// a login-only item (the server marks it) asks for login first
		find(list, "Market Report").setAuthenticate(true);
		assertEquals("ProAuthHandlerActivity", opened(list, "Market Report"));
	}
}
