package com.lorranix.android.results;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.widget.AdapterView;

import com.lorranix.android.Host;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.util.ProjectUtil;

/** Steps the results tests share: a search as the home screen's menu starts it, and taps in the results. */
final class Results {
	private Results() {
	}

	/** Logs in, runs a search of the given kind and parameters as a menu item does, and returns the tabbed results screen. */
	static TabActivity search(String application, String params, int type, int view, int perPage) throws Exception {
		Activity home = Host.home();
		SearchProvider.getInstance().setApplication(application);
		DataProvider.SERVER_PARAMS = params;
		ProjectUtil.callSearchResults(home, type, view, perPage);
		Host.next(10000);
		return (TabActivity) Host.next(30000);
	}

	/** The activity shown in the current tab. */
	static Activity tab(TabActivity tabs) {
		return tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** The texts of every row of a list, its header and footer rows included, one row a line. */
	static String rows(AdapterView<?> list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			out.append(Host.texts(list.getAdapter().getView(i, null, list)).replace('\n', ' ')).append('\n');
		}
		return out.toString();
	}

	/** Taps the row of a list that shows the text. */
	static void tap(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (Host.texts(row).contains(text)) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row shows " + text + ":\n" + rows(list));
	}
}
