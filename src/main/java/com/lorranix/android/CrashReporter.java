/*
 * Builds a plain-text crash report when a thread dies with an uncaught exception, logs it at error
 * level, stores it only when the preference allows, and then passes the same exception on to the
 * handler that was installed before. buildReport gathers time, package, device, Android version,
 * active network and thread name, then appends the trace from getStackTrace. The static helpers
 * give other code a debug log and Crashlytics logging that does nothing while
 * BuildConfig.enableCrashlytics is off.
 */
package com.lorranix.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lorranix.android.lib.BuildConfig;
import com.lorranix.android.util.ProjectUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Default uncaught exception handler. When the developer setting CRASHEMAIL_SETTING is on, the
 * crash report is stored under CRASHREPORT, and HomeActivity offers to e-mail it on the next
 * start. The previous handler then still sees the exception.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashReporter";

	/**
	 * May be null, in which case the exception stops here.
	 */
	private final Thread.UncaughtExceptionHandler previousHandler;
	private final ConnectivityManager connectivityManager;
	private final Context context;

	public CrashReporter(Thread.UncaughtExceptionHandler previousHandler, ConnectivityManager connectivityManager, Context context) {
		this.previousHandler = previousHandler;
		this.connectivityManager = connectivityManager;
		this.context = context;
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		// The report is built and logged before the preference check, so logcat gets it even when
		// the setting is off.
		String report = buildReport(thread, ex);
		Log.e(TAG, report);
		if (ProjectUtil.readPrefBoolParam(context, "CRASHEMAIL_SETTING")) {
			ProjectUtil.updatePrefStringParam(context, "CRASHREPORT", report);
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}

	private String buildReport(Thread thread, Throwable ex) {
		// A null manager gives "Network: none", the same text as having no active network.
		NetworkInfo network = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		StringBuilder sb = new StringBuilder();
		sb.append("Time: ").append(new Date());
		sb.append("\nPackage: ").append(context.getPackageName());
		sb.append("\nDevice: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL);
		// Release name, then API level, e.g. "Android: 10 (29)".
		sb.append("\nAndroid: ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(')');
		sb.append("\nNetwork: ").append(network != null ? network.getTypeName() + " " + network.getState() : "none");
		sb.append("\nThread: ").append(thread.getName());
		sb.append("\n\n").append(getStackTrace(ex));
		return sb.toString();
	}

	/**
	 * Inside this method, Log.d still means android.util.Log, because a qualified name like Log.d
	 * is resolved as a type, not as this method.
	 */
	public static void Log(String message) {
		Log.d(TAG, message);
	}

	/**
	 * When Crashlytics is disabled the message is dropped without any other logging.
	 */
	public static void logCrashLyticsLog(String message) {
		if (BuildConfig.enableCrashlytics) {
			Crashlytics.log(message);
		}
	}

	public static void logCrashLyticsException(Exception e) {
		if (BuildConfig.enableCrashlytics) {
			Crashlytics.logException(e);
		}
	}

	/**
	 * printStackTrace also writes each "Caused by" cause, so the text holds the whole chain; t
	 * must not be null.
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
