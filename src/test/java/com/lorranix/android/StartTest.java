/*
 * Drives the app's launch under Robolectric through the Host helpers and checks what a user meets
 * on first and later starts. The first test runs a fresh start to HomeScreen6 and checks that a
 * guid was stored and the terms were accepted. The second relaunches and checks that the same guid
 * is kept and no alert shows. The last two call Host.server() before Host.launch(), then decline
 * the terms or remove the network, and check that the home screen finishes or the no_connection
 * alert appears.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.util.ProjectUtil;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunRegistersAndReachesHomeWithTheTerms() throws Exception {
		Activity home = Host.home();
		assertEquals(HomeScreen6.class, home.getClass());
		// A guid longer than five characters shows the start stored a generated id rather than an
		// empty one.
		assertTrue(ProjectUtil.getGuid((AppActivity) home).length() > 5);
		assertTrue(ProjectUtil.readPrefBoolParam(home, "terms"));
		assertTrue(Host.texts(home.getWindow().getDecorView()).contains("Closest Properties"));
	}

	@Test
	public void returningLaunchLogsInWithTheKeptGuid() throws Exception {
		Activity first = Host.home();
		String guid = ProjectUtil.getGuid((AppActivity) first);
		// The second launch runs with the guid the first start saved in preferences.
		Host.launch();
		Activity home = Host.next(30000);
		assertEquals(HomeScreen6.class, home.getClass());
		assertEquals(guid, ProjectUtil.getGuid((AppActivity) home));
		// No alert on the returning launch means the terms are not asked again once accepted.
		assertTrue(Host.alert() == null);
	}

	@Test
	public void decliningTheTermsLeavesTheApp() throws Exception {
		Host.server();
		Host.launch();
		// BUTTON_NEUTRAL answers the first dialog of the launch. BUTTON_NEGATIVE on the dialog
		// over the home screen declines the terms, so home must be finishing and the terms
		// preference must stay false.
		Host.answer(AlertDialog.BUTTON_NEUTRAL, 10000);
		Activity home = Host.next(30000);
		Host.answer(AlertDialog.BUTTON_NEGATIVE, 10000);
		assertTrue(home.isFinishing());
		assertFalse(ProjectUtil.readPrefBoolParam(home, "terms"));
	}

	@Test
	public void withoutAConnectionTheLauncherSaysSo() throws Exception {
		Host.server();
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the shadowed ConnectivityManager report no connection, the
		// case that should lead the launcher to its no_connection alert.
		shadowOf(cm).setActiveNetworkInfo(null);
		Host.launch();
		// The alert comes up asynchronously after launch, so this polls for it instead of checking
		// right away.
		Host.waitFor(() -> Host.alert() != null, 10000);
		assertEquals(Host.app().getString(com.lorranix.android.lib.R.string.no_connection), shadowOf(Host.alert()).getMessage());
	}
}
