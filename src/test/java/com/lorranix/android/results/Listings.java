package com.lorranix.android.results;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.Host;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.DataDictionary;

/** Steps of the results tests: a zip search shown in the results list, rows opened as a user taps them. */
final class Listings {
	private static Activity home;

	private Listings() {
	}

	/** Logs in, searches a zip code and shows the results list as CombinedResultScreen hands it on. */
	static Activity list(String zip) throws Exception {
		if (home == null) {
			home = Host.home();
		}
		SearchProvider sp = SearchProvider.getInstance();
		sp.setAdvancedSearchParams("zip", zip);
		PlaceResults results = new PlaceResults();
		sp.search(5, 0, results);
		DataDictionary.getInstance().putData("searchresults", results);
		return Host.start(new Intent("SearchResultsList").addCategory(home.getPackageName())
				.putExtra("chacheParam", "searchresults").putExtra("searchtype", 5));
	}

	/** Taps a row of the results list and returns the screen that it opens. */
	static Activity open(Activity list, int row) throws Exception {
		shadowOf((ListView) list.findViewById(com.lorranix.android.lib.R.id.searchList)).performItemClick(row);
		return Host.next(20000);
	}

	/** Logs in again with the stand-in's appConfig key set to the value, as a run of another brand would. */
	static void config(String key, String value) throws Exception {
		System.setProperty("standin." + key, value);
		Host.launch();
		Host.next(30000);
	}

	static String texts(Activity a) {
		return Host.texts(a.getWindow().getDecorView());
	}

	/** Waits until the screen shows the text. */
	static void see(Activity a, String text) throws InterruptedException {
		Host.waitFor(() -> texts(a).contains(text), 20000);
	}

	/** Clicks the visible view that shows the text (or its nearest clickable parent), as a user's tap. */
	static void tap(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** The first visible view of the type on the screen. */
	static <T extends View> T view(Activity a, Class<T> type) {
		return type.cast(find(a.getWindow().getDecorView(), type));
	}

	private static View find(View v, Class<?> type) {
		if (v.getVisibility() != View.VISIBLE || type.isInstance(v)) {
			return v.getVisibility() == View.VISIBLE ? v : null;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), type);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}
}
