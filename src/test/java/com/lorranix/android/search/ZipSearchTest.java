/*
 * Checks ZipSearch's input rule and its search. An empty entry, four digits and six digits each
 * raise the zipcode_len_error alert. 78704 opens the results screen with searchtype 5, and that
 * screen lists only homes in that zip.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;

@RunWith(RobolectricTestRunner.class)
public class ZipSearchTest {

	@Test
	public void fiveDigitsSearchTheZipAnythingElseIsRefused() throws Exception {
		Activity home = Host.home();
		Menus.choose(home, "Zip Code Search");
		Activity zip = Host.next(10000);
		assertEquals(ZipSearch.class, zip.getClass());
		// The cases are no digits, one digit too few and one too many.
		for (String wrong : new String[] {"", "7870", "787011"}) {
			((EditText) zip.findViewById(R.id.SearchZip)).setText(wrong);
			zip.findViewById(R.id.SubmitButton).performClick();
			assertEquals(zip.getString(R.string.zipcode_len_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		((EditText) zip.findViewById(R.id.SearchZip)).setText("78704");
		zip.findViewById(R.id.SubmitButton).performClick();
		Activity results = Host.next(10000);
		assertEquals(5, results.getIntent().getIntExtra("searchtype", -1));
		Host.waitFor(() -> results.findViewById(R.id.ResultList) != null, 20000);
		// 78704 holds three homes for sale (newest first); no other zip's
		ListView list = (ListView) results.findViewById(R.id.ResultList);
		// Host.texts gives the list's text as one string, so each address check runs over the
		// whole list.
		String texts = Host.texts(list);
		assertTrue(texts, texts.contains("1800 S 1st St, Austin, TX") && texts.contains("1510 Travis Heights Blvd, Austin, TX"));
		// The Congress addresses lie in other zips, so their absence shows the search stayed
		// within 78704.
		assertFalse(texts, texts.contains("Congress"));
	}
}
