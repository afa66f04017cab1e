package com.lorranix.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorranix.android.Host;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Authenticate;
import com.lorranix.android.xml.MenuItem;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/** Chooses a home menu entry by its name, as the user taps it in the drawer. */
	public static void menu(Activity home, String name) {
		ListView list = (ListView) home.findViewById(R.id.menuList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((MenuItem) row.getTag()).getName())) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		fail("no menu entry " + name);
	}

	/** True while the app shows an alert (not its progress dialog). */
	public static boolean showing() {
		return Host.alert() != null;
	}

	/** Waits for the app's alert, presses a button and returns the alert's message. */
	public static String alert(int button) throws InterruptedException {
		Host.waitFor(SignInTest::showing, 20000);
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		String message = String.valueOf(shadowOf(a).getMessage());
		a.getButton(button).performClick();
		Host.waitFor(() -> true, 0);
		return message;
	}

	/** Presses the button that shows the text. */
	public static void press(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			v.performClick();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			press(((ViewGroup) v).getChildAt(i), text);
		}
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void signInOffersTheServersActionsAndReturnsSignedInToHome() throws Exception {
		Activity home = Host.home();
		menu(home, "Sign In");
		ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
		assertEquals("ProAuthenticate", asked.intent.getAction());
		Activity chooser = Host.next(5000);
		// one screen for each of the server's actions, USER (template 3) first, PRO (template 1) on top
		Activity pro = Host.next(5000);
		Activity user = Host.next(5000);
		assertTrue(chooser.isFinishing());
		assertEquals(AppLogin.class, pro.getClass());
		assertEquals(AppLoginT3.class, user.getClass());
		assertEquals("Sign In", user.getIntent().getStringExtra("from"));
		// the first screen takes over the request of home, so its result reaches home
		assertTrue((user.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

		// the agent signs in by user name on the top screen
		type(pro, R.id.email, "jrivera");
		type(pro, R.id.password, "agentpass");
		pro.findViewById(R.id.login).performClick();
		assertEquals("Welcome back, Jamie.", alert(DialogInterface.BUTTON_NEUTRAL));
		assertTrue(pro.isFinishing());

		user.findViewById(R.id.login).performClick();
		assertEquals(user.getString(R.string.email_req), ((EditText) user.findViewById(R.id.username)).getError().toString());
		type(user, R.id.username, "buyer@example.com");
		type(user, R.id.password, "wrong1");
		user.findViewById(R.id.login).performClick();
		assertEquals("The user name or password is incorrect.", alert(DialogInterface.BUTTON_NEUTRAL));
		assertEquals(null, DataProvider.SECURE_LOGIN_SESSION_ID);
		type(user, R.id.password, "house123");
		user.findViewById(R.id.login).performClick();
		assertEquals("Welcome back, Alex.", alert(DialogInterface.BUTTON_NEUTRAL));
		assertTrue(user.isFinishing());
		assertEquals(DataProvider._jsessionid, DataProvider.SECURE_LOGIN_SESSION_ID);
		assertTrue(SearchProvider.getInstance().getLoginServerResp().getAuthenticate().isAuthenticated());

		// the device hands the forwarded result to home, which opens itself again
		Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		result.invoke(home, asked.requestCode, shadowOf(user).getResultCode(), shadowOf(user).getResultIntent());
		assertTrue(home.isFinishing());
		assertEquals(home.getClass(), Host.next(5000).getClass());

		// a server may instead send the user to its web page or to the browser
		SearchProvider.getInstance().getLoginServerResp().setAuthenticate(new Persister().read(Authenticate.class,
				"<authentication><authenticationAction><userType>USER</userType><type>WEB_VIEW_NO_HEADER</type><action><url>http://localhost/Login.jsp</url>"
						+ "<parameters>a=1</parameters></action></authenticationAction><authenticationAction><userType>PRO</userType><type>BROWSER</type>"
						+ "<action><url>http://localhost/Pro.jsp</url><parameters>{jsessionid}</parameters></action></authenticationAction></authentication>"));
		Host.start(new Intent("ProAuthenticate").addCategory(home.getPackageName()));
		Intent browser = Host.nextIntent(5000);
		Intent web = Host.nextIntent(5000);
		assertEquals(ProjectUtil.getWebViewActivityClass(), web.getComponent().getClassName());
		assertEquals("http://localhost/Login.jsp?a=1", web.getStringExtra("url"));
		assertEquals(false, web.getBooleanExtra("header", true));
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost/Pro.jsp?jsessionid=" + DataProvider._jsessionid, browser.getDataString());
	}
}
