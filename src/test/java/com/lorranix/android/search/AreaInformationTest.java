/*
 * Exercises the Area Information screen (NeighborhoodSearch) through four paths: the spinner and
 * zip validation messages, a zip search and a state-and-city search that each open a web page for
 * the right area, a STATS start whose Population row opens a stats page, and a locator press with
 * no location fix. Helpers share one pattern. loaded waits until the state spinner shows text,
 * submit reads and dismisses the latest alert, choose goes through the index list and back, and
 * page returns the URL last loaded into the web view together with the body read from it.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.results.GroupMenu;
import com.lorranix.android.xml.MenuItem;

@RunWith(RobolectricTestRunner.class)
public class AreaInformationTest {

	private static Activity loaded(Activity screen) throws Exception {
		assertEquals(NeighborhoodSearch.class, screen.getClass());
		// A non-empty state spinner text is taken as the sign that the screen has filled in. Every
		// screen a helper returns passes through this wait.
		Host.waitFor(() -> ((TextView) screen.findViewById(R.id.stateSpinner)).getText().length() > 0, 20000);
		return screen;
	}

	private static String submit(Activity screen, String zip) {
		((EditText) screen.findViewById(R.id.ZipEntry)).setText(zip);
		screen.findViewById(R.id.submit).performClick();
		// String.valueOf turns a null message into text instead of failing. The dialog is
		// dismissed after reading so it does not stay open over the form.
		String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		return message;
	}

	/** Opens the index list of the spinner and picks the row. */
	private static Activity choose(Activity screen, int spinner, String row) throws Exception {
		screen.findViewById(spinner).performClick();
		Activity index = Host.next(10000);
		ListView list = (ListView) index.findViewById(R.id.ListView01);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Unlike the pick in the other tests, this loop does not stop at a match and raises
			// nothing when no row matches, so a missing row only shows later in loaded.
			if (row.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
			}
		}
		return loaded(Host.next(10000));
	}

	/** The page that the web view loads, as the stand-in serves it. */
	private static String page(Activity web) throws Exception {
		assertEquals(SAWebView.class, web.getClass());
		String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
		// Returns the URL, a newline, then the UTF-8 body, so one assertion can check both the JSP
		// name and the page text.
		return url + "\n" + new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void areaPagesByZipOrByStateAndCityAndTheStatsMenu() throws Exception {
		Activity home = Host.home();
		Menus.choose(home, "Area Information");
		Activity area = loaded(Host.next(10000));
		area.findViewById(R.id.citySpinner).performClick();
		// The city spinner is refused until a state has been chosen.
		assertEquals("Please select a State before selecting a city", shadowOf(Host.answer(AlertDialog.BUTTON_NEUTRAL, 10000)).getMessage().toString());
		assertEquals("Please select State and City or enter zip.", submit(area, ""));
		// "787" has only three digits and gets the invalid-zip message, while the empty field
		// above gets the select-or-enter message.
		assertEquals("Please enter valid zip.", submit(area, "787"));
		((EditText) area.findViewById(R.id.ZipEntry)).setText("78704");
		area.findViewById(R.id.submit).performClick();
		String wiki = page(Host.next(20000));
		// The page for zip 78704 must name the Travis Heights address and no Congress address, so
		// it covers that zip only.
		assertTrue(wiki, wiki.contains("Wiki.jsp") && wiki.contains("1510 Travis Heights Blvd") && !wiki.contains("Congress"));

		// choose is nested: the state pick returns a reloaded screen, and the city is picked on
		// that one.
		area = choose(choose(area, R.id.stateSpinner, "Oregon"), R.id.citySpinner, "Portland");
		assertEquals("Portland", ((TextView) area.findViewById(R.id.citySpinner)).getText().toString());
		area.findViewById(R.id.submit).performClick();
		wiki = page(Host.next(20000));
		assertTrue(wiki, wiki.contains("1120 NW Marshall St, Portland OR") && !wiki.contains(" ME "));

		// the area stats menu, as a STATS menu item opens it
		area = loaded(Host.start(new Intent().setClassName(home, NeighborhoodSearch.class.getName()).putExtra("searchType", "STATS")));
		((EditText) area.findViewById(R.id.ZipEntry)).setText("04101");
		area.findViewById(R.id.submit).performClick();
		Activity stats = Host.next(20000);
		assertEquals(GroupMenu.class, stats.getClass());
		ListView menu = (ListView) stats.findViewById(R.id.listView);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			// Each row's tag is cast to MenuItem. The row named "Population" is clicked, and the
			// loop goes on after it.
			if ("Population".equals(((MenuItem) row.getTag()).getName())) {
				menu.performItemClick(row, i, i);
			}
		}
		String population = page(Host.next(10000));
		assertTrue(population, population.contains("StatsPopulation.jsp") && population.contains("200 Congress St, Portland ME"));
	}

	@Test
	public void theLocatorWithNoFixLeavesTheScreenOpen() throws Exception {
		Menus.choose(Host.home(), "Area Information");
		Activity area = loaded(Host.next(10000));
		area.findViewById(R.id.GPSLocator).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		// The latest dialog right after the locator click is taken as the loading dialog, and the
		// test waits for it to close. After that no new screen may be queued and the state must
		// still read "Select".
		Host.waitFor(() -> !loading.isShowing(), 20000);
		assertFalse(area.isFinishing());
		assertFalse(Host.hasNext());
		assertEquals("Select", ((TextView) area.findViewById(R.id.stateSpinner)).getText().toString());
	}
}
