package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.lorranix.android.Host;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.kw.lib.R;

@RunWith(RobolectricTestRunner.class)
public class ShareSaveRefineTest {

	@Test
	public void shareSaveAndRefineFromTheDetails() throws Exception {
		Activity d = Listings.open(Listings.list("78704"), 1);
		// Share: by text, then by e-mail, with the stand-in's texts about this listing.
		share(d, 0);
		Intent text = Host.nextIntent(10000);
		assertEquals(Intent.ACTION_SENDTO, text.getAction());
		assertTrue(text.getStringExtra("sms_body"), text.getStringExtra("sms_body").startsWith("Take a look at 1510 Travis Heights Blvd"));
		share(d, 1);
		Intent mail = Host.nextIntent(10000);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Take a look at 1510 Travis Heights Blvd, Austin, TX", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Save: a signed-in user (the session a sign-in leaves) goes to the save screen with the listing.
		DataProvider.SECURE_LOGIN_SESSION_ID = DataProvider._jsessionid;
		d.findViewById(R.id.saveButton).performClick();
		Listings.see(Host.next(10000), "$725,000\n1510 Travis Heights Blvd\nAustin, TX\nMLS# ML1006");
		// Refine opens the advanced search of the stand-in's template for this search.
		d.findViewById(R.id.refineButton).performClick();
		Activity refine = Host.next(10000);
		assertEquals("KWAdvanceFilterSearchV2", refine.getClass().getSimpleName());
		assertEquals(5, refine.getIntent().getIntExtra("searchType", -1));
		Listings.see(refine, "78704");
		// A user who has not signed in is asked to before saving.
		DataProvider.SECURE_LOGIN_SESSION_ID = null;
		d.findViewById(R.id.saveButton).performClick();
		assertEquals("ProAuthHandlerActivity", Host.next(10000).getClass().getSimpleName());
	}

	/** Opens the details' share sheet and picks a row: text, e-mail, Facebook, Twitter. */
	private static void share(Activity d, int row) throws Exception {
		d.findViewById(R.id.shareButton).performClick();
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.contactOptions)).performItemClick(row);
	}
}
