/*
 * Checks the spoken-address path from the home screen's mic. speak() opens
 * VoiceRecognitionActivity, takes the recognizer intent it sends, and answers it with the given
 * words as if the user had said them. Words that match no address bring up the
 * address_not_recognized dialog and close the voice screen. Words that match two addresses bring
 * up a picker list. The chosen Address is returned as a serializable extra, and the home screen
 * writes it into its address field.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lorranix.android.Host;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.VoiceRecognitionActivity;
import com.lorranix.android.xml.Address;

@RunWith(RobolectricTestRunner.class)
public class VoiceAddressTest {

	/** Opens the voice entry from the home's mic and answers the recognizer with the words heard. */
	private static Activity speak(Activity home, String... heard) throws Exception {
		home.findViewById(R.id.voiceReco).performClick();
		Activity voice = Host.next(10000);
		assertEquals(VoiceRecognitionActivity.class, voice.getClass());
		// receiveResult answers this very intent, so the voice screen gets RESULT_OK as it would
		// from a real recognizer.
		Intent recognizer = Host.nextIntent(10000);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
		// Each heard phrase goes into EXTRA_RESULTS in the given order, as a recognizer lists its
		// guesses.
		shadowOf(voice).receiveResult(recognizer, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(heard))));
		return voice;
	}

	@Test
	public void spokenAddressIsGeocodedPickedAndReturnedToTheSearchBar() throws Exception {
		// the device has a speech recognizer
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.speech";
		recognizer.activityInfo.name = "com.example.speech.Recognizer";
		// Robolectric's package manager resolves no intent by default, so this entry is what lets
		// the recognize-speech intent resolve.
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		Activity home = Host.home();

		// nothing matches: the code's own message, and the screen closes
		Activity voice = speak(home, "zzyzx");
		// Polls because the lookup answers later. The dialog must be showing and must carry the
		// text of the app's own address_not_recognized resource.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& home.getString(R.string.address_not_recognized).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20000);
		Host.answer(android.content.DialogInterface.BUTTON_NEUTRAL, 1000);
		assertTrue(voice.isFinishing());

		// two streets named Congress: pick the one in Austin; it comes back to the search bar
		voice = speak(home, "Congress", "Congress Street");
		Host.waitFor(() -> Ui.list(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()) != null, 20000);
		ListView rows = Ui.list(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
		assertEquals(2, rows.getAdapter().getCount());
		// The test does not rely on the list order. If row 0 is the Austin address, austin is 0
		// and row 1 must be Portland; otherwise austin is 1 and row 0 must be Portland.
		int austin = "100 Congress Ave, Austin TX".equals(rows.getAdapter().getItem(0)) ? 0 : 1;
		assertEquals("200 Congress St, Portland ME", rows.getAdapter().getItem(1 - austin));
		rows.performItemClick(null, austin, austin);
		ShadowActivity done = shadowOf(voice);
		assertEquals(Activity.RESULT_OK, done.getResultCode());
		Address picked = (Address) done.getResultIntent().getSerializableExtra(VoiceRecognitionActivity.ADDRESS_RET_PARAM);
		assertEquals("100 Congress Ave", picked.getStreet());
		// Robolectric does not send a finished activity's result back to its caller, so the result
		// is handed to the home screen by hand.
		shadowOf(home).receiveResult(new Intent().setClassName(home, VoiceRecognitionActivity.class.getName()), done.getResultCode(), done.getResultIntent());
		assertEquals("100 Congress Ave, Austin TX", ((EditText) home.findViewById(R.id.addressField)).getText().toString());
	}
}
