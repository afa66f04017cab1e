/*
 * Drives the home screen through the Host helpers. It fixes a location, opens the default home and
 * checks the brand card in its drawer header, then starts a template-5 home through the "Home"
 * intent and checks the agent card that fills in later. Every call, e-mail or text tap is checked
 * against the next intent Host captures, so each tap must be followed by its Host.nextIntent
 * before the next tap. The SearchProvider singleton's login response is shared with the other home
 * tests, and its main menu is marked with setVirgin(true) before the second home starts.
 */
package com.lorranix.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.Host;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;

/** The agent card that GetLeadInfo gives for the user's place, and the brand's card; call, e-mail and text from them. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

	@Test
	public void agentAndBrandCardsContact() throws Exception {
		// The location is set before any home opens, since the agent card later depends on where
		// the user is.
		Host.locate(30.2672, -97.7431);
		Activity home = Host.home();
		// the KW home: the brand's card
		TextView brand = (TextView) home.findViewById(R.id.home_left_drawer_header).findViewById(R.id.agentName);
		assertEquals("Lorranix Realty", brand.getText().toString());
		home.findViewById(R.id.contact).performClick();
		// The brand card's contact button yields a tel: URI directly, with no dialog in between.
		assertEquals("tel:5125550100", Host.nextIntent(5000).getDataString());

		// a home of brand level 1 asks GetLeadInfo: the agent of the listing nearest the user
		SearchProvider.getInstance().getLoginServerResp().getMainMenu().setVirgin(true);
		// The action is "Home", the first category picks the template (here 5) and the second is
		// the app's package, the same form the other home tests use.
		Activity lead = Host.start(new Intent("Home").addCategory("5").addCategory(home.getPackageName()));
		View card = lead.findViewById(R.id.agentPhotoLayout);
		// The agent's name arrives after the activity starts, so this polls for up to 10 s until
		// the TextView holds text, before the header is read.
		Host.waitFor(() -> ((TextView) lead.findViewById(R.id.agentName)).getText().length() > 0, 10000);
		assertEquals("Jamie Rivera\nCall\nEmail\nText\n", Host.texts(lead.findViewById(R.id.home_left_drawer_header)));
		// A second wait, up to 20 s, holds the taps until the showInList control is visible.
		Host.waitFor(() -> lead.findViewById(R.id.showInList).getVisibility() == View.VISIBLE, 20000);
		card.findViewById(R.id.contact).performClick();
		Intent call = Host.nextIntent(5000);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:5125550111", call.getDataString());
		card.findViewById(R.id.email).performClick();
		Intent mail = Host.nextIntent(5000);
		// The e-mail intent is checked by the activity that resolves it, cut to its simple name by
		// stripping everything up to the last dot.
		assertEquals("ContactFormT2", Host.app().getPackageManager().resolveActivity(mail, 0).activityInfo.name.replaceAll(".*\\.", ""));
		assertEquals("jamie.rivera@lorranix-realty.example", mail.getStringExtra("to"));
		assertEquals("A1", mail.getStringExtra("brandCode"));
		card.findViewById(R.id.text).performClick();
		Intent text = Host.nextIntent(5000);
		assertEquals("sms:5125550111", text.getDataString());
		assertTrue(text.getStringExtra("sms_body").startsWith("Hi Jamie Rivera,"));
	}
}
