package com.lorranix.android.search;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.DataDictionary;

import org.robolectric.shadows.ShadowAlertDialog;

/** A user's look at a screen: finding and clicking what it shows; the search that it hands to its results screen. */
final class Ui {
	private Ui() {
	}

	/** Logs in and taps the home grid's search, which opens the advanced search of the template (null: the stand-in's own). */
	static Activity advancedSearch(String template) throws Exception {
		if (template != null) {
			System.setProperty("standin.ADVANCED_SEARCH_SCREEN_TEMPLATE", template);
		}
		Host.home().findViewById(R.id.r1c2).performClick();
		return Host.next(20000);
	}

	/** The first visible view showing the text. */
	static TextView find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the first view showing the text: the tap goes to it or to the clickable view around it. */
	static void click(View root, String text) {
		View view = find(root, text);
		if (view == null) {
			throw new AssertionError("no view shows " + text);
		}
		while (!view.hasOnClickListeners() && view.getParent() instanceof View && !view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** Clicks the first view showing the text in the rows from the label's row on. */
	static void click(View root, String label, String text) {
		View row = find(root, label);
		while (row.getParent() != null && ((ViewGroup) row.getParent()).getChildCount() < 2) {
			row = (View) row.getParent();
		}
		ViewGroup rows = (ViewGroup) row.getParent();
		for (int i = rows.indexOfChild(row); i < rows.getChildCount(); i++) {
			if (find(rows.getChildAt(i), text) != null) {
				find(rows.getChildAt(i), text).performClick();
				return;
			}
		}
		throw new AssertionError("no " + text + " after " + label);
	}

	/** Taps what starts a search, waits for the search that the app hands to its results screen (left closed: another part), and returns its places. */
	static List<AbstractPlace> results(Runnable tap) throws Exception {
		Object before = DataDictionary.getInstance().getData("searchresults");
		tap.run();
		Host.next(20000);
		Host.waitFor(() -> DataDictionary.getInstance().getData("searchresults") != before, 20000);
		if (!"searchresults".equals(Host.nextIntent(20000).getStringExtra("chacheParam"))) {
			throw new AssertionError("the results screen is not handed the search");
		}
		PlaceResults results = (PlaceResults) DataDictionary.getInstance().getData("searchresults");
		List<AbstractPlace> places = new ArrayList<>();
		for (int i = 0; i < results.getTotalPlaces() && results.getPlace(i) != null; i++) {
			places.add(results.getPlace(i));
		}
		return places;
	}

	/** Waits for a dialog with a list (its own or in its view) and picks the first item whose text starts so. */
	static void pick(String text) throws InterruptedException {
		Host.waitFor(() -> list() != null, 10000);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = list();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			if (Host.texts(item).startsWith(text)) {
				list.performItemClick(item, i, list.getAdapter().getItemId(i));
				Host.runDue();
				return;
			}
		}
		throw new AssertionError("no " + text + " in " + shadowOf(alert).getTitle());
	}

	private static ListView list() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert == null || !alert.isShowing()) {
			return null;
		}
		return alert.getListView() != null ? alert.getListView() : list(alert.getWindow().getDecorView());
	}

	/** The first list in the view, or null. */
	static ListView list(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = list(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Drags the seek bar under the label until its status shows the text. */
	static void seek(View root, String label, String text) {
		ViewGroup layout = (ViewGroup) find(root, label).getParent().getParent();
		SeekBar bar = (SeekBar) layout.getChildAt(1);
		for (int progress = 0; progress <= bar.getMax(); progress++) {
			bar.setProgress(progress);
			if (find(layout, text) != null) {
				return;
			}
		}
		throw new AssertionError("no " + text + " on " + label);
	}

	/** Chooses the text in the spinner of the label's row. */
	static void choose(View root, String label, String text) {
		ViewGroup row = (ViewGroup) find(root, label).getParent();
		for (int i = 0; i < row.getChildCount(); i++) {
			if (row.getChildAt(i) instanceof Spinner) {
				Spinner spinner = (Spinner) row.getChildAt(i);
				for (int item = 0; item < spinner.getAdapter().getCount(); item++) {
					if (Host.texts(spinner.getAdapter().getView(item, null, spinner)).equals(text + "\n")) {
						spinner.setSelection(item);
						Host.runDue();
						return;
					}
				}
			}
		}
		throw new AssertionError("no " + text + " for " + label);
	}
}
