/*
 * Drives the gallery tab of an Austin sale search. On the first place there is no previous arrow.
 * After stepping to the next place, the test books its single open house through a dialog, which
 * must yield a calendar edit intent. It then taps the second photo strip item, which opens
 * PhotoShow with that place's address and price. Details load in the background, so each check
 * polls with Host.waitFor and a timeout rather than asserting at once.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.results.PhotoShow;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	@Test
	public void galleryStepsThroughPlacesAndOpensAPhoto() throws Exception {
		android.app.TabActivity tabs = Results.search("FOR_SALE", "city=Austin&state=TX", 15, 1, 10);
		Activity photos = Results.tab(tabs);
		assertEquals(View.INVISIBLE, photos.findViewById(R.id.preiousPropertyLayout).getVisibility()); // the first place
		Host.waitFor(() -> Host.texts(photos.findViewById(R.id.propertyDetails)).contains("Units:1504"), 10000); // the building's units, fetched

		photos.findViewById(R.id.nextPropertyLayout).performClick();
		Host.waitFor(() -> Host.texts(photos.findViewById(R.id.propertyDetails)).contains("Year Built\n2008"), 10000); // its details, fetched
		// The whole screen's text must begin with "Prev", so the previous arrow is now shown,
		// followed by the second place's price and street.
		assertTrue(Host.texts(photos.getWindow().getDecorView()).startsWith("Prev\n$1,250,000\n100 Congress Ave"));
		// its one open house is offered and goes to the calendar
		Listings.tap(photos, "Open House");
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		// A count of 1 shows only one open house is on offer, so clicking item 0 picks it.
		assertEquals(1, pick.getListView().getAdapter().getCount());
		shadowOf(pick).clickOnItem(0);
		assertEquals(Intent.ACTION_EDIT, Host.nextIntent(10000).getAction());
		Gallery g = photos.findViewById(R.id.photos);
		assertEquals(4, g.getAdapter().getCount());

		// The arguments are no view, position 1 and id 1, which selects the second of the four
		// photos.
		g.performItemClick(null, 1, 1);
		Activity show = Host.next(10000);
		assertEquals(PhotoShow.class, show.getClass());
		assertTrue(Host.texts(show.getWindow().getDecorView()).startsWith("100 Congress Ave\nAustin, TX 78701\n$1,250,000"));
	}
}
