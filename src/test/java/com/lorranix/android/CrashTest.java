/*
 * Follows a crash from the home search to the offer to mail it on the next start. Searching
 * "@CRASH" makes the click throw. The test hands the exception to the app's default handler, as
 * the runtime would, and checks that the report is stored. It then relaunches, presses the
 * positive button of the "App Failure" dialog and expects a send intent carrying the report, with
 * the stored report gone.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorranix.android.lib.R;
import com.lorranix.android.login.SignInTest;
import com.lorranix.android.util.ProjectUtil;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

	@Test
	public void anUncaughtCrashIsOfferedByMailOnTheNextStart() throws Exception {
		Activity home = Host.home();
		// the developer setting that keeps crash reports (DevHackActivity's toggle)
		ProjectUtil.updatePrefBoolParam(home, "CRASHEMAIL_SETTING", true);
		((EditText) home.findViewById(R.id.addressField)).setText("@CRASH");
		try {
			home.findViewById(R.id.search).performClick();
			// Reached only if the click returns normally, which fails the test.
			fail("no crash");
		} catch (RuntimeException e) {
			// the runtime hands what nobody caught to the default handler that the app installed
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
		}
		assertTrue(ProjectUtil.readPrefStringParam(home, "CRASHREPORT").contains("You ask me to crash"));

		// A fresh launch reads the stored report; the test waits for SignInTest.showing before
		// taking the latest dialog.
		Host.launch();
		Host.next(30000);
		Host.waitFor(SignInTest::showing, 10000);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("App Failure", shadowOf(offer).getTitle().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click's posted work so that the started mail intent can be read.
		Host.runDue();
		Intent mail = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("You ask me to crash"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("CrashTest"));
		// The report is cleared once it has been handed to the mail intent.
		assertNull(ProjectUtil.readPrefStringParam(home, "CRASHREPORT"));
	}
}
