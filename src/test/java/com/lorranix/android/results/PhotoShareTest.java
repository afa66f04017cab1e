/*
 * Tests sharing from the gallery tab's menu. The test steps to the second place and waits for its
 * details. Each share call then opens the Share dialog through menuShare, taps one option, and
 * returns the next intent. Text message, email, Facebook and Twitter must each carry PITCH in
 * their own field. After switching to RECENTLY_SOLD, the dialog must list only Text Message, Email
 * and Cancel.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import com.lorranix.android.Host;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;

@RunWith(RobolectricTestRunner.class)
public class PhotoShareTest {
	/**
	 * Only this prefix is compared, through startsWith, so text after it may vary.
	 */
	private static final String PITCH = "Take a look at 100 Congress Ave, Austin, TX, 4 beds";

	@Test
	public void galleryMenuSharesThePlaceShown() throws Exception {
		Activity photos = Results.tab(Results.search("FOR_SALE", "city=Austin&state=TX", 15, 1, 10));
		photos.findViewById(R.id.nextPropertyLayout).performClick();
		Host.waitFor(() -> Host.texts(photos.findViewById(R.id.propertyDetails)).contains("Year Built\n2008"), 10000); // Share needs its details

		assertTrue(share(photos, "Text Message").getStringExtra("sms_body").startsWith(PITCH));
		assertTrue(share(photos, "Email").getStringExtra(Intent.EXTRA_TEXT).startsWith(PITCH));
		// The Facebook and Twitter intents carry the pitch as URI query parameters named t and
		// text.
		assertTrue(share(photos, "Facebook").getData().getQueryParameter("t").startsWith(PITCH));
		assertTrue(share(photos, "Twitter").getData().getQueryParameter("text").startsWith(PITCH));

		SearchProvider.getInstance().setApplication("RECENTLY_SOLD"); // no social sharing for sold homes
		// The dialog's texts are joined by newlines, and trim drops the surrounding whitespace.
		assertEquals("Share This Property\nText Message\nEmail\nCancel", Host.texts(menuShare(photos).getWindow().getDecorView()).trim());
	}

	/** Opens the share dialog from the screen's menu, as the menu key does. */
	private static AlertDialog menuShare(Activity photos) throws Exception {
		Menu menu = new RoboMenu(photos);
		photos.onCreateOptionsMenu(menu);
		photos.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if ("Share".contentEquals(menu.getItem(i).getTitle())) {
				photos.onOptionsItemSelected(menu.getItem(i));
			}
		}
		// Polls up to 5 s for the dialog to appear before returning it.
		Host.waitFor(() -> Host.alert() != null, 5000);
		return Host.alert();
	}

	private static Intent share(Activity photos, String how) throws Exception {
		Results.tap(menuShare(photos).getListView(), how);
		return Host.nextIntent(10000);
	}
}
