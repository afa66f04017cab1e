/*
 * Checks the two ways the home brand changes: an agent code entered on the link screen, and an
 * install-referrer broadcast. brand() reads the current name from SearchProvider's home brand, so
 * the name is compared before and after each change. Once a code is accepted, the link screen
 * finishes and the app goes back through LoginShim and AppLauncher to a new home of the same
 * class; the broadcast likewise brings up a new home and finishes the one before it.
 */
package com.lorranix.android.login;

import static com.lorranix.android.login.SignInTest.alert;
import static com.lorranix.android.login.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.AppLauncher;
import com.lorranix.android.Host;
import com.lorranix.android.LoginShim;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;

@RunWith(RobolectricTestRunner.class)
public class BrandingTest {

	private static String brand() {
		return SearchProvider.getHomeBrand().getBrinfoXmlObject().getName();
	}

	@Test
	public void installReferrerAndAgentCodeRebrandTheHomeScreen() throws Exception {
		Activity home = Host.home();
		String own = brand();
		SignInTest.menu(home, "Connect with My Agent");
		Activity link = Host.next(5000);
		assertEquals(BrandUserActivity.class, link.getClass());
		// Pressing OK with the field empty sets an error on the field instead of showing an alert.
		SignInTest.press(link.getWindow().getDecorView(), "OK");
		EditText code = (EditText) link.findViewById(R.id.textCode);
		assertEquals(link.getString(R.string.agent_code_needed), code.getError().toString());
		type(link, R.id.textCode, "NOPE9");
		SignInTest.press(link.getWindow().getDecorView(), "OK");
		// An unknown code is answered with an alert, dismissed through its neutral button, and the
		// screen stays open for another try.
		assertEquals("That code was not recognized.", alert(DialogInterface.BUTTON_NEUTRAL));
		type(link, R.id.textCode, "JAMIE1");
		SignInTest.press(link.getWindow().getDecorView(), "OK");
		assertEquals("You are now connected with Jamie Rivera.", alert(DialogInterface.BUTTON_NEUTRAL));
		assertTrue(link.isFinishing());
		// the app restarts and logs in again under the agent's brand
		assertEquals(LoginShim.class, Host.next(5000).getClass());
		assertEquals(AppLauncher.class, Host.next(5000).getClass());
		Activity again = Host.next(30000);
		assertEquals(home.getClass(), again.getClass());
		assertEquals("Jamie Rivera", brand());
		// own is the assertion's message, so a failure shows the brand that was expected to
		// change.
		assertTrue(own, !own.equals(brand()));
		// the store hands the install referrer to the app's receiver
		Host.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(Host.app().getPackageName())
				.putExtra("referrer", "textcode%3DSAM2"));
		assertEquals(home.getClass(), Host.next(20000).getClass());
		// The home from the code change is finishing, replaced by the one the broadcast started.
		assertTrue(again.isFinishing());
		assertEquals("Sam Okafor", brand());
	}
}
