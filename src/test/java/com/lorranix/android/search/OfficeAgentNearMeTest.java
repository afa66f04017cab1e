package com.lorranix.android.search;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;

/** Agents near the device: the location prompt's answer reaches the search screen, and the results carry their distance. */
@RunWith(RobolectricTestRunner.class)
public class OfficeAgentNearMeTest {

	@Test
	public void grantedLocationFindsNearbyAgentsWithTheirDistance() throws Exception {
		Activity home = Host.home();
		LocationManager lm = home.getSystemService(LocationManager.class);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(30.2700);
		here.setLongitude(-97.7430);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(here);
		// The user turned location off in the settings after the start: the device shows the rationale.
		shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
		home.findViewById(R.id.r2c1).performClick();
		Activity search = Host.next(20000);
		TextView address = search.findViewById(R.id.tab1).findViewById(R.id.addressField);
		search.findViewById(R.id.tab1).findViewById(R.id.GPSLocator).performClick();
		// The user reads the reason and grants the prompt; its answer must reach the screen's handler.
		Host.answer(AlertDialog.BUTTON_NEUTRAL, 10000);
		Host.waitFor(() -> search.getString(R.string.current_location).contentEquals(address.getText()), 10000);
		search.findViewById(R.id.agentSearch).performClick();
		Activity results = Host.next(20000);
		View root = results.getWindow().getDecorView();
		// Both agents of the office a tenth of a mile away, with their distance.
		assertTrue(Host.texts(root), Host.texts(root).matches("(?s)Jamie Rivera\n.*0\\.1 mi\nSam Okafor\n.*0\\.1 mi\n Viewing 2 +of 2\n"));
		// Sorted by last name, then by distance: the sort keeps the search's distance, so the same two come back.
		shadowOf(results).clickMenuItem(3);
		Ui.pick("Last Name (A to Z)");
		Host.waitFor(() -> Host.texts(root).matches("(?s)Sam Okafor\n.*Jamie Rivera\n.* Viewing 2 +of 2\n"), 10000);
		shadowOf(results).clickMenuItem(3);
		Ui.pick("Distance");
		Host.waitFor(() -> Host.texts(root).matches("(?s)Jamie Rivera\n.*0\\.1 mi\nSam Okafor\n.*0\\.1 mi\n.*"), 10000);

		// Offices near the device at any distance: one far away shows its whole distance in miles.
		View form = search.getWindow().getDecorView();
		Ui.click(form, "Office");
		((TextView) search.findViewById(R.id.officeName)).setText("Lorranix");
		Ui.choose(form, "Distance:", "Any");
		search.findViewById(R.id.officeSearch).performClick();
		View offices = Host.next(20000).getWindow().getDecorView();
		Host.waitFor(() -> Host.texts(offices).contains("Viewing"), 20000);
		assertTrue(Host.texts(offices), Host.texts(offices).matches("(?s)Lorranix Realty Austin\n.*0\\.1 mi\nLorranix Realty Toronto\n.*1365 mi\nLorranix Realty Portland\n.*1708 mi\n.*"));
	}
}
