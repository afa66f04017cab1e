// Stand-in for the Crashlytics crash reporter: records logged messages and exceptions, sends nothing.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Crashlytics {
	public static final List<String> loggedMessages = Collections.synchronizedList(new ArrayList<String>());
	public static final List<Throwable> loggedExceptions = Collections.synchronizedList(new ArrayList<Throwable>());

	public static void log(String message) {
		loggedMessages.add(message);
	}

	public static void logException(Throwable throwable) {
		loggedExceptions.add(throwable);
	}
}
