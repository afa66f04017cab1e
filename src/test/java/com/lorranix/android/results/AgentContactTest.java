/*
 * Opens listing details from the results for 78704 and uses the details' contact sheet to reach
 * the listing agent. The test checks the call intent and the SMS intent with its prefilled body.
 * It then switches to the plain lead form and checks that cancelling it hands a prefilled e-mail
 * to the mail app through SendEmail. Contact sheet rows are 0 for the header, 1 for call, 2 for
 * e-mail and 3 for text.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;

@RunWith(RobolectricTestRunner.class)
public class AgentContactTest {

	@Test
	public void callTextAndMailTheListingAgent() throws Exception {
		Activity list = Listings.list("78704");
		// 1510 Travis Heights Blvd, listed by Sam Okafor.
		Activity d = Listings.open(list, 1);
		contact(d, 1);
		Intent call = Host.nextIntent(10000);
		// Either a dial or a direct call intent is accepted, as long as it targets the agent's
		// number.
		assertTrue(call.getAction(), Intent.ACTION_DIAL.equals(call.getAction()) || Intent.ACTION_CALL.equals(call.getAction()));
		assertEquals("tel:5125550112", call.getDataString());
		contact(d, 3);
		Intent text = Host.nextIntent(10000);
		assertEquals(Intent.ACTION_SENDTO, text.getAction());
		assertEquals("sms:5125550112", text.getDataString());
		// The SMS body names the agent and the listing's address, with the listing id in
		// parentheses.
		assertEquals("Hi Sam Okafor, I'm interested in 1510 Travis Heights Blvd, Austin, TX (ML1006). Is it still available?",
				text.getStringExtra("sms_body"));
		// E-mail through the mail app: the plain lead form hands its prefilled message on when cancelled.
		System.setProperty("standin.LEAD_FORM_TYPE", "0");
		// The property is set before these details open, so the e-mail row opens the plain form
		// (type 0).
		d = Listings.open(list, 2);
		contact(d, 2);
		Activity form = Host.next(10000);
		EditText notes = form.findViewById(R.id.editNotes);
		// Cancelling is only done once the notes hold the prefilled message, since that message is
		// what gets handed on.
		Host.waitFor(() -> notes.getText().length() > 0, 10000);
		form.findViewById(R.id.cancel).performClick();
		assertEquals("SendEmail", Host.next(10000).getClass().getSimpleName());
		// The mail intent carries the agent's address, a subject with the listing's address and
		// id, and the prefilled body.
		Intent mail = Host.nextIntent(10000);
		assertEquals("jamie.rivera@lorranix-realty.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Inquiry about 2104 Barton Hills Dr, Austin, TX (ML1007)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("I would like more information about 2104 Barton Hills Dr"));
	}

	/** Opens the details' contact sheet and picks a row: its header, then call, e-mail and text. */
	private static void contact(Activity d, int row) throws Exception {
		// The contact button's id comes from a different R class than the other views here.
		d.findViewById(com.lorranix.android.kw.lib.R.id.callButton).performClick();
		// Waits up to 5000 ms for a dialog that is actually showing, then clicks the chosen row of
		// its option list.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.contactOptions)).performItemClick(row);
	}
}
