/*
 * Drives the agent login screen, which is started directly by its class name. It submits a short
 * password, a wrong password and a non-agent account, and for each one reads the text that appears
 * on the status line. A correct login is then checked through its alert, the screen's result, the
 * agent id and session saved in preferences, and the static session id.
 */
package com.lorranix.android.login;

import static com.lorranix.android.login.SignInTest.alert;
import static com.lorranix.android.login.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;

@RunWith(RobolectricTestRunner.class)
public class PriorityLoginTest {

	/**
	 * Does not wait for an answer. It is used on its own for the successful login, which answers
	 * with an alert rather than status text.
	 */
	private static TextView submit(Activity a, String user, String password) {
		type(a, R.id.userName, user);
		type(a, R.id.password, password);
		a.findViewById(R.id.login).performClick();
		return (TextView) a.findViewById(R.id.status);
	}

	/** The status line once the screen has an answer. */
	private static String status(Activity a, String user, String password) throws InterruptedException {
		TextView status = submit(a, user, password);
		// Waits up to 20000 ms for any text to appear on the status line.
		Host.waitFor(() -> status.getText().length() > 0, 20000);
		return status.getText().toString();
	}

	@Test
	public void agentSignsInWithTheSaltedHash() throws Exception {
		Host.home();
		// nothing in the app opens this screen; it is started by its class
		Activity login = Host.start(new Intent().setClassName(Host.app(), PriorityLoginActivity.class.getName()));
		// A two-character password gets the app's resource message, unlike the server's texts that
		// follow.
		assertEquals(login.getString(R.string.invalid_user_pass), status(login, "jrivera", "ab"));
		assertEquals("The user name or password is incorrect.", status(login, "jrivera", "wrongpw"));
		assertEquals("This account is not an agent account.", status(login, "buyer@example.com", "house123"));
		// None of the three failures stored an agent id.
		assertNull(ProjectUtil.readPrefStringParam(login, "agentid"));
		submit(login, "jrivera", "agentpass");
		assertEquals("Login Successful.", alert(DialogInterface.BUTTON_NEUTRAL));
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("jrivera", ProjectUtil.readPrefStringParam(login, "agentid"));
		// The current session id is saved under SECURE_SESSION and also copied into the static
		// field checked next.
		assertEquals(DataProvider._jsessionid, ProjectUtil.readPrefStringParam(login, "SECURE_SESSION"));
		assertEquals(DataProvider._jsessionid, DataProvider.SECURE_LOGIN_SESSION_ID);
	}
}
