package com.lorranix.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.HomeActivity;
import com.lorranix.android.Host;
import com.lorranix.android.MenuListNew;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;

/** A menu item with a submenu opens a new home screen with the submenu's items. */
@RunWith(RobolectricTestRunner.class)
public class SubmenuTest {

	static void click(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof com.lorranix.android.xml.MenuItem
					&& name.equals(((com.lorranix.android.xml.MenuItem) list.getAdapter().getItem(i)).getName())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no item " + name);
	}

	/** The same intent as a build of another home template sends it. */
	static Intent asTemplate(Intent sent, String template) {
		return new Intent(sent.getAction()).addCategory(Host.app().getPackageName()).addCategory(template);
	}

	@Test
	public void submenusOpenWithTheirItems() throws Exception {
		Activity home = Host.home();
		// the drawer home of this build (template 4 lists the first group): the new home is this build's, and it builds
		SearchProvider.getInstance().getLoginServerResp().getMainMenu().setVirgin(true);
		Activity four = Host.start(new Intent("Home").addCategory("4").addCategory(home.getPackageName()));
		click((ListView) four.findViewById(R.id.menuList), "More Searches");
		Intent again = Host.nextIntent(5000);
		assertEquals(1, Host.app().getPackageManager().queryIntentActivities(again, 0).size());
		assertEquals(2, HomeActivity.curMenu.getMenuItems().size());
		Activity next = Host.start(again);
		assertTrue(HomeTemplatesTest.names(next.getWindow().getDecorView(), new StringBuilder()).contains("Rentals Near Me,Area Information,"));
		// the list home (template 0, which regroups the login menu, so it comes last): "More Searches" -> a new home listing its two items
		SearchProvider.getInstance().getLoginServerResp().getMainMenu().setVirgin(true);
		Activity list = Host.start(new Intent("Home").addCategory("0").addCategory(home.getPackageName()));
		click((ListView) list.findViewById(R.id.listView), "More Searches");
		Intent sent = Host.nextIntent(5000);
		assertEquals("Home", sent.getAction());
		assertTrue(sent.hasCategory(list.getString(R.string.home_template)));
		Activity sub = Host.start(asTemplate(sent, "0"));
		ListView items = (ListView) sub.findViewById(R.id.listView);
		assertEquals(2, items.getAdapter().getCount());
		assertEquals("Rentals Near Me\nArea Information\n", HomeTemplatesTest.names(items, new StringBuilder()).replace(',', '\n'));
		assertTrue(MenuListNew.curMenu.getMenuItems().size() == 2);

	}
}
