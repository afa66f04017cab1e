/*
 * Opens the share dialog from the drawer four times, choosing a different row each time, and keeps
 * each resulting intent to check its action, text and link afterwards. It then drives
 * RatingAppUtil directly through its "ratingprefs" preferences: the test writes logincount and
 * reads ratingstatus to follow when handleRatingProcess shows a prompt and what each answer
 * stores. The rating steps must run in the order shown, since each depends on the count and status
 * the one before left behind.
 */
package com.lorranix.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;

/** Share the app by text, e-mail, Facebook and Twitter with the stand-in's message; the rating prompt's rules. */
@RunWith(RobolectricTestRunner.class)
public class ShareAppTest {

	@Test
	public void shareTheAppFourWays() throws Exception {
		Activity home = Host.home();
		// The guid is read from the home so the text message can be checked to end with it.
		String guid = ProjectUtil.getGuid((com.lorranix.android.AppActivity) home);
		ListView menu = (ListView) home.findViewById(R.id.menuList);
		Intent[] sent = new Intent[4];
		String[] labels = {"Text Message", "Email", "Facebook", "Twitter"};
		// Each pass opens a new share dialog, so row pick is read from the latest dialog, not from
		// one kept across passes.
		for (int pick = 0; pick < 4; pick++) {
			MenuItemsTest.click(menu, "Share This App");
			ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.contactOptions);
			assertEquals(labels[pick] + "\n", Host.texts(options.getAdapter().getView(pick, null, options)));
			options.performItemClick(options.getAdapter().getView(pick, null, options), pick, pick);
			sent[pick] = Host.nextIntent(10000);
		}
		String pitch = "Search homes for sale with the Lorranix Realty app: ";
		assertEquals(Intent.ACTION_SENDTO, sent[0].getAction());
		// The text message must start with the pitch and end with the guid parameter.
		assertTrue(sent[0].getStringExtra("sms_body").startsWith(pitch) && sent[0].getStringExtra("sms_body").endsWith("guid=" + guid));
		assertEquals(Intent.ACTION_SEND, sent[1].getAction());
		assertEquals("Try the Lorranix Realty app", sent[1].getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(sent[1].getStringExtra(Intent.EXTRA_TEXT).startsWith(pitch));
		// The Facebook and Twitter picks send web links with the text URL-encoded, spaces as plus
		// signs.
		assertTrue(sent[2].getDataString().startsWith("http://m.facebook.com/sharer.php?u=http"));
		assertTrue(sent[2].getDataString().contains("&t=Search+homes+for+sale"));
		assertTrue(sent[3].getDataString().startsWith("https://twitter.com/intent/tweet?text=Search+homes+for+sale"));

		// the rating prompt (this build is no major release, so its home never asks): not on a fresh version
		assertFalse(RatingAppUtil.isRatingAvailable(home));
		SharedPreferences rating = home.getSharedPreferences("ratingprefs", 0);
		// Cleared so the count starts at zero; the single call below raises logincount to 1 and
		// shows no prompt.
		rating.edit().clear().commit();
		ShadowAlertDialog.reset();
		new RatingAppUtil(home).handleRatingProcess();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, rating.getInt("logincount", 0));
		// after the sixth start it asks; "not now" asks again three starts later, "yes" opens the store
		rating.edit().putInt("logincount", 6).commit();
		new RatingAppUtil(home).handleRatingProcess();
		Host.answer(AlertDialog.BUTTON_NEUTRAL, 2000);
		assertEquals(2, rating.getInt("ratingstatus", 0));
		ShadowAlertDialog.reset();
		// At logincount 7 with status 2, no prompt is shown.
		rating.edit().putInt("logincount", 7).commit();
		new RatingAppUtil(home).handleRatingProcess();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		rating.edit().putInt("logincount", 9).commit();
		// no store app on the device: "yes" opens nothing and the status stays "not now"
		shadowOf(Host.app()).checkActivities(true);
		new RatingAppUtil(home).handleRatingProcess();
		Host.answer(AlertDialog.BUTTON_POSITIVE, 2000);
		shadowOf(Host.app()).checkActivities(false);
		assertEquals(2, rating.getInt("ratingstatus", 0));
		ShadowAlertDialog.reset();
		// With activity checks off, the positive answer opens the market: link and moves
		// ratingstatus to 1.
		new RatingAppUtil(home).handleRatingProcess();
		Host.answer(AlertDialog.BUTTON_POSITIVE, 2000);
		assertEquals("market://details?id=com.lorranix.android.kw", Host.nextIntent(2000).getDataString());
		assertEquals(1, rating.getInt("ratingstatus", 0));
	}
}
