/*
 * Seeds the device's phone number and a Google account, starts a local server and the launcher
 * path, and reaches the settings screen from the options menu of a template-0 home. It checks that
 * settings show the seeded number and e-mail, that each pick in the view dialog is stored as an
 * int preference and written on the button, and that a freshly started settings screen reads the
 * stored pick back.
 */
package com.lorranix.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorranix.android.Host;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.login.SettingsActivity;
import com.lorranix.android.util.ProjectUtil;

/** The settings screen shows the device's number and e-mail that the launcher stored, and changes the default results view. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsShowTheUserAndChangeTheDefaultView() throws Exception {
		// The number is set with a leading 1, and settings are later expected to show 5125550142,
		// the same digits without it.
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("15125550142");
		shadowOf(AccountManager.get(Host.app())).addAccount(new Account("buyer@example.com", "com.google"));
		// granted before (the host answers one permission request at a time)
		shadowOf(Host.app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		// The server is started before the launch, since the launch path must reach the home
		// within the 30 s wait below.
		Host.server();
		Host.launch();
		Activity home = Host.next(30000);
		// Answers the positive button of the next dialog within 30 s, before the template-0 home
		// is started.
		Host.answer(android.app.AlertDialog.BUTTON_POSITIVE, 30000);
		// the settings of the menu list home (template 0), from its options menu
		SearchProvider.getInstance().getLoginServerResp().getMainMenu().setVirgin(true);
		Activity list = Host.start(new Intent("Home").addCategory("0").addCategory(home.getPackageName()));
		// Item 2 of the list home's options menu is the one that opens SettingsActivity.
		shadowOf(list).clickMenuItem(2);
		Activity settings = Host.next(5000);
		assertEquals(SettingsActivity.class, settings.getClass());
		String shown = Host.texts(settings.getWindow().getDecorView());
		assertTrue(shown, shown.contains("5125550142\n") && shown.contains("buyer@example.com\n") && shown.contains("Lorranix Realty\n"));
		Button view = (Button) settings.findViewById(R.id.viewSelectSpinner);
		assertEquals("List", view.getText().toString());
		// Map, then Photo
		for (int pick : new int[] {2, 1}) {
			view.performClick();
			Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 2000);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pick);
			// pick is the dialog's row index and is stored as is: 2 shows "Map", then 1 shows
			// "Photo".
			assertEquals(pick, ProjectUtil.readPrefIntParam(settings, SettingsActivity.DEFAULT_VIEW_PARAM));
			assertEquals(pick == 2 ? "Map" : "Photo", view.getText().toString());
		}
		// a new settings screen shows the stored choice
		Activity again = Host.start(new Intent().setClassName(settings, SettingsActivity.class.getName()));
		assertEquals("Photo", ((Button) again.findViewById(R.id.viewSelectSpinner)).getText().toString());
	}
}
