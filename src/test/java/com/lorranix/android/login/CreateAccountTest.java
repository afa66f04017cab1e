/*
 * Creates accounts from the two sign-in screens that the home menu's Sign In opens. On each
 * screen, the registration form is submitted with one mistake at a time, and the test checks the
 * field error each mistake raises. Then it submits valid data and reads the server's answer from
 * the alert. The user screen finishes with RESULT_OK after its account is created. The pro screen
 * reuses the same e-mail address, gets the server's "already exists" answer and stays open.
 */
package com.lorranix.android.login;

import static com.lorranix.android.login.SignInTest.alert;
import static com.lorranix.android.login.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

	/**
	 * Returns the field's error text as a String, or null when no error is set, so it can be
	 * compared directly with a resource string.
	 */
	private static String error(Activity a, int id) {
		CharSequence e = ((EditText) a.findViewById(id)).getError();
		return e == null ? null : e.toString();
	}

	/**
	 * Only the username is left untouched, so a value typed once stays in place for every later
	 * submit on that screen.
	 */
	private static void fill(Activity a, String first, String email, String cemail, String password, String cpassword) {
		type(a, R.id.firstName, first);
		type(a, R.id.lastName, "Lee");
		type(a, R.id.email, email);
		type(a, R.id.cemail, cemail);
		type(a, R.id.password, password);
		type(a, R.id.cpassword, cpassword);
	}

	@Test
	public void createsAnAccountWithTheServersPasswordRule() throws Exception {
		// The first of the three screens started is the chooser and is not needed here; the pro
		// screen starts before the user screen.
		Activity home = Host.home();
		SignInTest.menu(home, "Sign In");
		Host.next(5000);
		Activity pro = Host.next(5000);
		Activity user = Host.next(5000);

		user.findViewById(R.id.registerLink).performClick();
		// Everything is valid except the confirmation address, which ends in .org instead of .com.
		fill(user, "Pat", "pat@example.com", "pat@example.org", "secret1", "secret1");
		type(user, R.id.username, "patlee");
		user.findViewById(R.id.signup).performClick();
		assertEquals(user.getString(R.string.conf_email_invalid), error(user, R.id.cemail));
		// the server's rule asks for six characters
		fill(user, "Pat", "pat@example.com", "pat@example.com", "abc12", "abc12");
		user.findViewById(R.id.signup).performClick();
		// "abc12" has five characters, one short of the six the rule asks for.
		assertEquals(user.getString(R.string.password_length), error(user, R.id.password));
		// The two passwords differ only in their last character.
		fill(user, "Pat", "pat@example.com", "pat@example.com", "secret1", "secret2");
		user.findViewById(R.id.signup).performClick();
		assertEquals(user.getString(R.string.conf_pass_invalid), error(user, R.id.cpassword));
		// Only the confirmation changes; the other fields keep the values from the previous fill.
		type(user, R.id.cpassword, "secret1");
		user.findViewById(R.id.signup).performClick();
		assertEquals("Your account has been created.", alert(DialogInterface.BUTTON_NEUTRAL));
		assertTrue(user.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(user).getResultCode());

		// the other template: its own checks, then the server knows the new address
		pro.findViewById(R.id.registerLink).performClick();
		// An empty first name, with every other field valid.
		fill(pro, "", "pat@example.com", "pat@example.com", "secret1", "secret1");
		pro.findViewById(R.id.signup).performClick();
		assertEquals(pro.getString(R.string.first_name_req), error(pro, R.id.firstName));
		fill(pro, "Kim", "pat@example.com", "pat@example.com", "secret1", "secret9");
		pro.findViewById(R.id.signup).performClick();
		assertEquals(pro.getString(R.string.conf_pass_invalid), error(pro, R.id.cpassword));
		type(pro, R.id.cpassword, "secret1");
		pro.findViewById(R.id.signup).performClick();
		// The same address was registered on the user screen above, so the server refuses it and
		// the screen does not finish.
		assertEquals("An account with this email address already exists.", alert(DialogInterface.BUTTON_NEUTRAL));
		assertTrue(!pro.isFinishing());
	}
}
