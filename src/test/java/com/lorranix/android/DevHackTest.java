/*
 * Exercises the developer screen that opens when "@debug" is searched and the right password is
 * entered. A guess and an upper-cased copy of the password open nothing; the right one opens
 * DevHackActivity, whose preset buttons fill in the server URL fields. Saving a second local
 * backend with an empty signature id fails validation and closes the screen. With the id put back,
 * the app restarts against that server and subscribes there under the device's GUID. Removing the
 * GUID and pressing Cancel then restarts the app with a new GUID.
 */
package com.lorranix.android;

import static com.lorranix.android.login.SignInTest.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorranix.android.lib.R;
import com.lorranix.android.login.SignInTest;
import com.lorranix.android.util.ProjectUtil;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class DevHackTest {

	/**
	 * Returns the first EditText met in a depth-first walk that checks the view itself before its
	 * children, or null when there is none.
	 */
	private static EditText field(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = field(((ViewGroup) v).getChildAt(i));
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	/** Types "@debug" into the home search, then the password into the dialog that asks for it. */
	private static void debug(Activity home, String password) throws InterruptedException {
		((EditText) home.findViewById(R.id.addressField)).setText("@debug");
		home.findViewById(R.id.search).performClick();
		Host.waitFor(SignInTest::showing, 5000);
		// The password goes into the first text field of the latest dialog, and the neutral button
		// submits it.
		field(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).setText(password);
		alert(DialogInterface.BUTTON_NEUTRAL);
	}

	private static String text(AlertDialog d, int id) {
		return ((EditText) d.findViewById(id)).getText().toString();
	}

	@Test
	public void developerSettingsPointTheAppAtAnotherServerAndRenewTheGuid() throws Exception {
		Activity home = Host.home();
		String guid = ProjectUtil.getGuid((AppActivity) home);
		debug(home, "guess");
		// A wrong password starts no activity.
		assertFalse(Host.hasNext());
		debug(home, home.getString(R.string.devPassword).toUpperCase());
		assertFalse(Host.hasNext());
		debug(home, home.getString(R.string.devPassword));
		Activity dev = Host.next(5000);
		assertEquals(DevHackActivity.class, dev.getClass());
		// The settings are edited in a dialog over DevHackActivity, not in the activity's own
		// layout.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Each preset button rewrites the URL fields; only one field is checked for each preset.
		d.findViewById(R.id.dev).performClick();
		assertEquals("http://dev-m.listings.example/rest/", text(d, R.id.serverURL));
		d.findViewById(R.id.qa).performClick();
		assertEquals("http://qa-api.listings.example/1.0/", text(d, R.id.apiServerURL));
		d.findViewById(R.id.prod).performClick();
		assertEquals("http://m.listings.example/rest/", text(d, R.id.serverURL));

		// a second stand-in server; without a signature id the check fails and the screen closes
		Backend other = Backend.start(0);
		String base = "http://localhost:" + other.port() + "/";
		((EditText) d.findViewById(R.id.serverURL)).setText(base);
		((EditText) d.findViewById(R.id.apiServerURL)).setText(base + "api/");
		// The signature id is kept so that the second attempt can put it back.
		String sig = text(d, R.id.sigId);
		((EditText) d.findViewById(R.id.sigId)).setText("");
		// The first neutral press saves; the second one closes the failure dialog raised by the
		// check.
		alert(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Validation check failed", alert(DialogInterface.BUTTON_NEUTRAL));
		assertTrue(dev.isFinishing());

		debug(home, home.getString(R.string.devPassword));
		dev = Host.next(5000);
		d = ShadowAlertDialog.getLatestAlertDialog();
		// The new server URL is still there after the failed check.
		assertEquals(base, text(d, R.id.serverURL));
		((EditText) d.findViewById(R.id.sigId)).setText(sig);
		alert(DialogInterface.BUTTON_NEUTRAL);
		// the app restarts and talks to the other server: its login, then the push registration
		assertEquals(LoginShim.class, Host.next(5000).getClass());
		assertEquals(AppLauncher.class, Host.next(5000).getClass());
		Activity again = Host.next(30000);
		// The subscription for this GUID turns up on the second backend, which shows the app now
		// talks to it.
		Host.waitFor(() -> other.subscriptions(guid).size() == 1, 20000);
		assertEquals(base, ProjectUtil.readPrefStringParam(again, "base_url"));

		// remove the guid: Cancel renews it and the app starts over as a new user
		debug(again, home.getString(R.string.devPassword));
		dev = Host.next(5000);
		// Removing the GUID and then pressing Cancel restarts at the launcher and leads to the
		// same home screen class, under a different GUID.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.removeGUID).performClick();
		alert(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(AppLauncher.class, Host.next(5000).getClass());
		Activity renewed = Host.next(30000);
		assertEquals(home.getClass(), renewed.getClass());
		assertNotEquals(guid, ProjectUtil.getGuid((AppActivity) renewed));
		other.stop();
	}
}
