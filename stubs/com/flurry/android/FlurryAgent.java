// Stand-in for the Flurry analytics SDK: records calls, sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
	/** Every call in order, e.g. "onStartSession key", "onEvent Search {type=map}". */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static long continueSessionMillis;
	/** Sessions started and not yet ended. */
	public static int openSessions;

	private FlurryAgent() {
	}

	public static void setContinueSessionMillis(long millis) {
		continueSessionMillis = millis;
		calls.add("setContinueSessionMillis " + millis);
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		openSessions++;
		calls.add("onStartSession " + apiKey);
	}

	public static synchronized void onEndSession(Context context) {
		openSessions--;
		calls.add("onEndSession");
	}

	public static void onEvent(String event) {
		calls.add("onEvent " + event);
	}

	public static void onEvent(String event, Map<String, String> parameters) {
		calls.add("onEvent " + event + " " + parameters);
	}
}
