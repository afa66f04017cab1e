package com.lorranix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.Backend;

/**
 * The host's part, as Android would do it, for tests and the start: Robolectric stands in for the device.
 * It starts the stand-in backend once, points the app at it, starts the activities that the app asks for
 * (resolved through the manifest) and waits for the app's own background work. No app logic.
 */
public final class Host {
	private static Backend server;
	private static Activity current;
	private static Intent pending;

	private Host() {
	}

	/** The stand-in backend of this run; the app's prefs point at it. */
	public static Backend server() throws Exception {
		if (server == null) {
			server = Backend.start(0);
		}
		// The device's runtime sets its HTTP user agent; a plain JVM has none.
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
		String base = "http://localhost:" + server.port() + "/";
		app().getSharedPreferences("saprefs", 0).edit().putString("base_url", base)
				.putString("api_base_url", base + "api/").putString("geocode_url", base + "maps/api/geocode/json").commit();
		return server;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the activity that answers the intent, as the device would. */
	public static Activity start(Intent intent) throws Exception {
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		if (info == null) {
			throw new AssertionError("no activity answers " + intent);
		}
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup() as Robolectric does it, but its visible() idles the main looper without a bound: made visible here,
		// the looper is run by the bounded pump.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
		current = controller.get();
		current.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
		ReflectionHelpers.setField(Activity.class, current, "mDecor", current.getWindow().getDecorView());
		ReflectionHelpers.callInstanceMethod(Activity.class, current, "makeVisible");
		runDue();
		controller.topActivityResumed(true);
		return current;
	}

	/** Starts the app by its launcher activity. */
	public static Activity launch() throws Exception {
		pending = null;
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(intent);
	}

	/** Logs in through the launcher as a new user (granting what it asks, accepting the terms) and returns the home screen. */
	public static Activity home() throws Exception {
		server();
		launch();
		answer(AlertDialog.BUTTON_NEUTRAL, 30000);
		Activity home = next(30000);
		answer(AlertDialog.BUTTON_POSITIVE, 30000);
		return home;
	}

	/** Runs the main looper until the condition holds, while the app's threads work; fails after the timeout. */
	public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				throw new AssertionError("timed out waiting" + (alert == null ? "" : ", alert: " + shadowOf(alert).getMessage()));
			}
			Thread.sleep(20);
		}
	}

	/** Runs what the main looper holds; answers a permission request as a user who grants it, keeps any other started intent. */
	private static void pump() {
		runDue();
		Intent intent;
		while (pending == null && (intent = shadowOf(app()).getNextStartedActivity()) != null) {
			if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
				pending = intent;
				return;
			}
			ShadowActivity.PermissionsRequest asked = shadowOf(current).getLastRequestedPermission();
			shadowOf(app()).grantPermissions(asked.requestedPermissions);
			current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
					new int[asked.requestedPermissions.length]);
			runDue();
		}
	}

	/**
	 * Runs what the main looper has due, a bounded number of tasks: a task that posts itself again while the clock
	 * stands (a gallery's fling) would keep idle() running for ever.
	 */
	public static void runDue() {
		org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 1000 && !main.isIdle(); i++) {
			main.runOneTask();
		}
	}

	/** Waits for the next activity that the app starts, and starts it. */
	public static Activity next(long millis) throws Exception {
		waitFor(() -> pending != null, millis);
		Intent intent = pending;
		pending = null;
		return start(intent);
	}

	/** True when the app has started an activity that is not running yet. */
	public static boolean hasNext() {
		return pending != null;
	}

	/** The alert dialog on the screen, or null. */
	public static AlertDialog alert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert != null && alert.isShowing() && !(alert instanceof android.app.ProgressDialog) ? alert : null;
	}

	/** Waits for an alert dialog and presses one of its buttons (DialogInterface.BUTTON_*), as a user would. */
	public static AlertDialog answer(int button, long millis) throws InterruptedException {
		waitFor(() -> alert() != null, millis);
		AlertDialog alert = alert();
		alert.getButton(button).performClick();
		pump();
		return alert;
	}

	/** The texts shown on the screen, in view order. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Waits for the next intent that the app starts, and returns it without starting it (a screen of another app). */
	public static Intent nextIntent(long millis) throws InterruptedException {
		waitFor(() -> pending != null, millis);
		Intent intent = pending;
		pending = null;
		return intent;
	}

	/** Gives the device a last known GPS fix, as a device that has located itself. */
	public static void locate(double lat, double lon) {
		android.location.LocationManager lm = (android.location.LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
	}
}
