package com.lorranix.android.search;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lorranix.android.lib.R;
import com.lorranix.android.xml.MenuItem;

/** The user's part on the home screen: choosing a menu item by its name in the side drawer. */
final class Menus {
	private Menus() {
	}

	static void choose(Activity home, String name) {
		ListView list = (ListView) home.findViewById(R.id.menuList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.getTag() instanceof MenuItem && name.equals(((MenuItem) row.getTag()).getName())) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no menu item " + name);
	}
}
