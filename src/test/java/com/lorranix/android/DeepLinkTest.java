/*
 * Drives each kind of link the app accepts through its launcher and checks where it leads. open()
 * starts the launcher with a VIEW intent on the app's link scheme and steps on to the home screen;
 * the steps that follow read the next intent, screens or dialogs. Listing and office/agent links
 * hand their data to the next screen through DataDictionary, under the key in the "chacheParam"
 * extra. Login and register links open the sign-in screens. Profile and web sign-in links store
 * tickets and settings in preferences, and logout clears them and restarts at the launcher.
 */
package com.lorranix.android;

import static com.lorranix.android.login.SignInTest.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.login.AppLogin;
import com.lorranix.android.login.AppLoginT3;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Response;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

	/** Opens a link to the app, as the browser hands it over; returns the home screen it reaches. */
	private static Activity open(String link) throws Exception {
		// Host.start throws when no activity in the manifest answers this scheme.
		Activity launcher = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("com.lorranix.android.kw://" + link)));
		assertEquals(AppLauncher.class, launcher.getClass());
		Activity home = Host.next(30000);
		assertEquals(HomeScreen6.class, home.getClass());
		return home;
	}

	private static String pref(String name) {
		return ProjectUtil.readPrefStringParam(Host.app(), name);
	}

	@Test
	public void linksOpenDetailsLoginRegisterProfileWebSignInAndLogout() throws Exception {
		// Host.home() finishes the first-run dialogs, so every link is opened by an app that is
		// already set up.
		Host.home();
		open("open?type=LISTING_DETAILS&propertyid=1001");
		// nextIntent does not start the details screen; the test resolves the intent's activity
		// itself and reads the cached results from the extra's key.
		Intent details = Host.nextIntent(20000);
		assertEquals("ResultDetail", details.getAction());
		assertEquals("PropertyDetailsV2", Host.app().getPackageManager().resolveActivity(details, 0).activityInfo.name.replaceAll(".*\\.", ""));
		PlaceResults shown = (PlaceResults) DataDictionary.getInstance().getData(details.getStringExtra("chacheParam"));
		assertEquals("100 Congress Ave", shown.getPlace(0).getStreet());

		open("open?type=SEARCH_OFFICE_AGENT");
		Intent search = Host.nextIntent(20000);
		assertEquals("OfficeAgentSearch", search.getAction());
		Response screen = (Response) DataDictionary.getInstance().getData(search.getStringExtra("chacheParam"));
		assertTrue(screen.getError() == null && screen.getOfficeagentRefines().getAgentSearch() != null);

		open("open?type=LOGIN");
		// After LOGIN, the first screen started carries from=Deep Linking, and AppLogin and then
		// AppLoginT3 follow in that order.
		assertEquals("Deep Linking", Host.next(5000).getIntent().getStringExtra("from"));
		assertEquals(AppLogin.class, Host.next(5000).getClass());
		assertEquals(AppLoginT3.class, Host.next(5000).getClass());
		// REGISTER also opens three screens in turn; only the second one is checked, for its
		// sign-up button.
		open("open?type=REGISTER");
		Host.next(5000);
		Activity register = Host.next(5000);
		Host.next(5000);
		assertTrue(register.findViewById(R.id.signup) != null);

		// UPDATE_PROFILE copies tgt, units and currency from the query into preferences; st is
		// sent as well but is not checked here.
		open("open?type=UPDATE_PROFILE&tgt=TGT-7&st=ST-7&units=metric&currency=EUR");
		assertEquals("TGT-7", pref("tgt"));
		assertEquals("metric", pref(ProjectUtil.UNITS_STRING_CONF));
		assertEquals("EUR", pref(ProjectUtil.CURRENCY_STRING_CONF));

		// the web sign-in hands back its ticket and the server action that confirms it
		open("Authenticate/TGT?action=WebAuthenticate.action&userid=nobody@example.com&tgt=TGT-8&st=ST-8");
		// An unknown user gets the server's error in a dialog, and no secure session id is set.
		assertEquals("The user name or password is incorrect.", alert(DialogInterface.BUTTON_NEUTRAL));
		assertNull(DataProvider.SECURE_LOGIN_SESSION_ID);
		open("Authenticate/TGT?action=WebAuthenticate.action&userid=buyer@example.com&tgt=TGT-9&st=ST-9");
		assertEquals("Welcome back, Alex.", alert(DialogInterface.BUTTON_NEUTRAL));
		// A known user gets a welcome, the secure session id equals the current session id, and
		// the service ticket is stored.
		assertEquals(DataProvider._jsessionid, DataProvider.SECURE_LOGIN_SESSION_ID);
		assertEquals("ST-9", pref("st"));

		// LOGOUT clears the ticket, the units preference and the secure session, then the app
		// starts over at the launcher.
		open("open?type=LOGOUT");
		assertEquals("You have been signed out.", alert(DialogInterface.BUTTON_NEUTRAL));
		assertNull(pref("tgt"));
		assertNull(pref(ProjectUtil.UNITS_STRING_CONF));
		assertNull(DataProvider.SECURE_LOGIN_SESSION_ID);
		assertEquals(AppLauncher.class, Host.next(5000).getClass());
	}
}
