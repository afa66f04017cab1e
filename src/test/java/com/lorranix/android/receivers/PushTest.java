/*
 * Checks that opening home registers the device with the server. Registration status must become
 * accepted, and exactly one device_registration subscription must exist whose token matches the
 * stored one. Then two push broadcasts are sent, and each must become its own notification with a
 * channel and an intent that views the message's link.
 */
package com.lorranix.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.AppActivity;
import com.lorranix.android.Host;
import com.lorranix.android.util.ProjectUtil;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void homeRegistersTheDeviceAndAPushBecomesANotification() throws Exception {
		Backend server = Host.server();
		Activity home = Host.home();
		String guid = ProjectUtil.getGuid((AppActivity) home);
		// Waits up to 20000 ms for the registration status preference to read accepted.
		Host.waitFor(() -> "accepted".equals(ProjectUtil.readPrefStringParam(home, "reg_status")), 20000);
		List<Map<String, String>> regs = server.subscriptions(guid);
		assertEquals(1, regs.size());
		assertEquals("device_registration", regs.get(0).get("notification_type"));
		String token = ProjectUtil.readPrefStringParam(home, "device_token");
		// The stored token must start with "gcm:" followed by the package name.
		assertTrue(token, token.startsWith("gcm:" + home.getPackageName()));
		assertEquals(token, regs.get(0).get("device_token"));

		// two messages from the push service, each its own notification that opens its link
		for (String id : new String[] {"1001", "1002"}) {
			// A C2DM receive broadcast addressed to the app's package, carrying the text and the
			// link that the notification must show and open.
			Host.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(home.getPackageName())
					.putExtra("message", "Price changed on " + id).putExtra("notification_url", "http://localhost/l/" + id));
			Host.waitFor(() -> true, 0);
			Thread.sleep(5);
		}
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(2, shown.size());
		for (Notification n : shown) {
			// Recovers each notification's id by stripping the message prefix, so its link is
			// checked against its own id rather than by position.
			String id = shadowOf(n).getContentText().toString().replace("Price changed on ", "");
			assertTrue(nm.getNotificationChannel(n.getChannelId()) != null);
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals("http://localhost/l/" + id, open.getDataString());
		}
		// Different texts show that the two entries are separate notifications, not one
		// notification shown twice.
		assertTrue(!shadowOf(shown.get(0)).getContentText().equals(shadowOf(shown.get(1)).getContentText()));
	}
}
