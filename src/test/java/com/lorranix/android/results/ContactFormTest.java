/*
 * Sends a lead through each lead form type. For each type it opens listing details, picks the
 * contact sheet's e-mail row, checks which form class opens and waits for the prefilled notes. It
 * then fills name, e-mail and phone, sends, and compares the lead the server received. How each
 * form ends is then checked: type 4 finishes, type 0 hands off to the mail app through SendEmail,
 * and the rest show the message_sent alert. Last, a property id the server does not know is shown
 * to still produce a lead.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.lorranix.android.Host;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class ContactFormTest {

	@Test
	public void eachLeadFormSendsTheLeadFromTheDetails() throws Exception {
		// The server object exposes the leads it has received, in order.
		Backend server = Host.server();
		// LEAD_FORM_TYPE of the listing agent's brand, the form it opens, and the row opened.
		String[][] forms = {{"2", "ContactFormT2", "78704", "0", "1008"}, {"3", "ContactFormT3", "78704", "1", "1006"},
				{"4", "ContactFormT4", "78704", "2", "1007"}, {"5", "ContactFormT5", "78664", "0", "1009"}, {"0", "ContactForm", "78664", "1", "1010"}};
		// Each row holds the form type, the expected form class, the ZIP code searched, the result
		// row opened and the expected propId.
		for (String[] f : forms) {
			// Set before the details open, so the e-mail row opens the form for this type.
			System.setProperty("standin.LEAD_FORM_TYPE", f[0]);
			Activity d = Listings.open(Listings.list(f[2]), Integer.parseInt(f[3]));
			d.findViewById(com.lorranix.android.kw.lib.R.id.callButton).performClick();
			// Unlike the contact helper in AgentContactTest, this waits for any latest dialog and
			// does not check that it is showing.
			Host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000);
			// The contact sheet: its header, then call, e-mail and text.
			shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.contactOptions)).performItemClick(2);
			Activity form = Host.next(10000);
			assertEquals(f[1], form.getClass().getSimpleName());
			EditText notes = form.findViewById(R.id.editNotes);
			// Notes starting with "Hello " mark the prefill as done, so typing does not race with
			// it.
			Host.waitFor(() -> notes.getText().toString().startsWith("Hello "), 10000);
			// The lead count before sending; the new lead is then read at this index.
			int leads = server.leads().size();
			if (f[0].equals("2")) {
				// A harmless mistake: the form's own message, nothing sent.
				form.findViewById(R.id.send).performClick();
				// Type 2 is first sent with an empty name, which gives a name error and no lead.
				assertEquals(form.getString(R.string.name_not_empty), ((TextView) form.findViewById(R.id.name)).getError().toString());
				assertEquals(leads, server.leads().size());
			}
			// ContactForm's e-mail has a '+', which must reach the lead as it is.
			String email = f[0].equals("0") ? "pat+1@example.com" : "pat@example.com";
			((EditText) form.findViewById(R.id.name)).setText("Pat Lee");
			((EditText) form.findViewById(R.id.email)).setText(email);
			((EditText) form.findViewById(R.id.phone)).setText("5125550123");
			// Only ContactForm has a confirm e-mail field to fill.
			if (f[0].equals("0")) {
				((EditText) form.findViewById(R.id.cemail)).setText(email);
			}
			form.findViewById(R.id.send).performClick();
			Host.waitFor(() -> server.leads().size() > leads, 10000);
			Map<String, String> lead = server.leads().get(leads);
			assertEquals("Pat Lee|" + email + "|5125550123|" + f[4], lead.get("name") + "|" + lead.get("email") + "|" + lead.get("phone") + "|" + lead.get("propId"));
			String agent = lead.get("to");
			// Only the recipient's domain and part of the message are checked, not the exact
			// agent.
			assertTrue(agent, agent.endsWith("@lorranix-realty.example") && lead.get("message").contains("I would like more information"));
			if (f[0].equals("4")) {
				// The type 4 form closes itself after sending.
				Host.waitFor(form::isFinishing, 10000);
			} else if (f[0].equals("0")) {
				// ContactForm hands the message to the mail app through SendEmail.
				assertEquals("SendEmail", Host.next(10000).getClass().getSimpleName());
				Intent mail = Host.nextIntent(10000);
				assertEquals(Intent.ACTION_SEND, mail.getAction());
				// The mail goes to the same recipient as the lead, and its text carries the name
				// as "Name:Pat Lee".
				assertEquals(agent, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
				assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Name:Pat Lee"));
			} else {
				sent(form);
			}
		}
		// A listing gone from the server: the prefill fails, the form still sends.
		Activity d = Listings.list("78704");
		// Opens the lead form directly for id 9999, which the server has no listing for.
		ProjectUtil.emailRealtor(d, null, null, null, "9999", SearchProvider.getHomeBrand(), "P");
		Activity form = Host.next(10000);
		// Waits up to 10000 ms until no alert is showing before filling in the form.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
		int leads = server.leads().size();
		((EditText) form.findViewById(R.id.name)).setText("Pat Lee");
		((EditText) form.findViewById(R.id.email)).setText("pat@example.com");
		((EditText) form.findViewById(R.id.phone)).setText("5125550123");
		form.findViewById(R.id.send).performClick();
		sent(form);
		// The lead keeps the unknown id as its propId.
		assertEquals("9999", server.leads().get(leads).get("propId"));
	}

	/** Waits for the form's answer that the message was sent. */
	private static void sent(Activity form) throws InterruptedException {
		// Waits for an alert that is showing the message_sent text, then presses its positive
		// button.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& form.getString(R.string.message_sent).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
		Host.answer(AlertDialog.BUTTON_POSITIVE, 1000);
	}
}
