/*
 * Checks that the share sheet on the results list hands the first listing to four targets: text
 * message, e-mail, Facebook and Twitter, each opening with the same pitch. The share helper opens
 * a new sheet for each target, taps the row by its label and returns the intent that the tap
 * starts.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private static final String PITCH = "Take a look at 801 W 5th St";

	@Test
	public void sharesTheListingByTextEmailFacebookAndTwitter() throws Exception {
		// Search type 5 by zip with 10 per page; the first row must be the building that gets
		// shared.
		Activity list = Results.tab(Results.search("FOR_SALE", "zip=78701", 5, 0, 10));
		String rows = Results.rows((ListView) list.findViewById(R.id.searchList));
		assertTrue(rows, rows.startsWith("New listing Luxury $1,490,000 801 W 5th St")); // a building: its units are fetched to share the first

		Intent sms = share(list, "Text Message");
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The body must hold the pitch followed by the unit's beds, baths and list price.
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").startsWith(PITCH) && sms.getStringExtra("sms_body").contains("3 beds, 3 baths, listed at $1,490,000"));

		Intent mail = share(list, "Email");
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(PITCH));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(PITCH));

		Uri facebook = share(list, "Facebook").getData();
		assertEquals("m.facebook.com", facebook.getHost());
		// Facebook's u parameter points at the listing page for propId 1005, and t holds the
		// pitch.
		assertTrue(facebook.getQueryParameter("u"), facebook.getQueryParameter("u").endsWith("Listing.jsp?propId=1005"));
		assertTrue(facebook.getQueryParameter("t").startsWith(PITCH));

		Uri twitter = share(list, "Twitter").getData();
		assertEquals("twitter.com", twitter.getHost());
		assertTrue(twitter.getQueryParameter("text").startsWith(PITCH));
	}

	private static Intent share(Activity list, String how) throws Exception {
		// The previous dialog is kept so that the wait below ends only on a sheet opened by this
		// click, not on the one left from the last share.
		Dialog before = ShadowDialog.getLatestDialog();
		list.findViewById(R.id.shareButton).performClick();
		// The contactOptions check also makes sure the sheet's list exists before it is tapped.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.contactOptions) != null, 10000);
		Dialog sheet = ShadowDialog.getLatestDialog();
		Results.tap((ListView) sheet.findViewById(R.id.contactOptions), how);
		return Host.nextIntent(10000);
	}
}
