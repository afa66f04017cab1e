// Stand-in for Google Cloud Messaging: register() makes a device token from its input, contacts no server.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** The token names this app and the senders, e.g. "gcm:com.example.app:1234567890". */
	public String register(String... senderIds) throws IOException {
		return "gcm:" + context.getPackageName() + ":" + TextUtils.join(",", senderIds);
	}
}
