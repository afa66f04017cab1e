/*
 * Finds the 1510 Travis Heights Blvd row in the list tab and taps its open house area. From the
 * two entries offered it picks the second, a broker open, and checks the resulting calendar edit
 * intent. The event must be a calendar item beginning at 10:00 local time four days from today and
 * lasting two hours. It must also carry the title, the location, and a description holding the
 * listing link and the note.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;

@RunWith(RobolectricTestRunner.class)
public class OpenHouseTest {

	@Test
	public void pickedOpenHouseGoesToTheCalendar() throws Exception {
		Activity list = Results.tab(Results.search("FOR_SALE", "city=Austin&state=TX", 15, 0, 10));
		ListView rows = list.findViewById(R.id.searchList);
		View row = null;
		// Row views are built straight from the adapter with no view to reuse, one position at a
		// time, until one's text contains the address.
		for (int i = 0; row == null; i++) {
			View v = rows.getAdapter().getView(i, null, rows);
			row = Host.texts(v).contains("1510 Travis Heights Blvd") ? v : null;
		}
		row.findViewById(R.id.openHouseLayout).performClick();
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, pick.getListView().getAdapter().getCount());
		// String.valueOf compares the item by its text, whatever type the adapter holds.
		assertTrue(String.valueOf(pick.getListView().getAdapter().getItem(1)).startsWith("Broker Open"));
		shadowOf(pick).clickOnItem(1);

		Intent event = Host.nextIntent(10000);
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		// The expected start is today plus four days at 10:00 in the system zone, in epoch
		// milliseconds; the end adds 2 × 3,600,000, that is two hours.
		long start = LocalDate.now().plusDays(4).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		assertEquals(start, event.getLongExtra("beginTime", 0));
		assertEquals(start + 2 * 3600000, event.getLongExtra("endTime", 0));
		assertEquals("Open House", event.getStringExtra("title"));
		assertTrue(event.getStringExtra("eventLocation"), event.getStringExtra("eventLocation").contains("1510 Travis Heights Blvd"));
		assertTrue(event.getStringExtra("description"), event.getStringExtra("description").contains("Listing.jsp?propId=1006")
				&& event.getStringExtra("description").endsWith("Note: Broker open"));
	}
}
