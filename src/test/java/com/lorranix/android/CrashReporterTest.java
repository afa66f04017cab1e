/*
 * Checks that CrashReporter passes each uncaught exception on to the handler it wraps, and that it
 * keeps a text report in preferences only once the developer setting is on.
 */
package com.lorranix.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.util.ProjectUtil;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

	@Test
	public void crashIsStoredForHomeOnlyWhenTheDeveloperSettingIsOn() {
		Context app = Host.app();
		Throwable[] seen = new Throwable[1];
		// The lambda acts as the earlier default handler and records what reaches it.
		CrashReporter reporter = new CrashReporter((t, e) -> seen[0] = e,
				(ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE), app);
		IllegalStateException first = new IllegalStateException("first crash");
		reporter.uncaughtException(Thread.currentThread(), first);
		// With the setting off, nothing is stored, yet the exception is still passed on.
		assertNull(ProjectUtil.readPrefStringParam(app, "CRASHREPORT"));
		assertSame(first, seen[0]);

		// DevHackActivity's check box
		ProjectUtil.updatePrefBoolParam(app, "CRASHEMAIL_SETTING", true);
		reporter.uncaughtException(Thread.currentThread(), new IllegalStateException("second crash"));
		String report = ProjectUtil.readPrefStringParam(app, "CRASHREPORT");
		// The report holds the exception's toString and its stack frames, and since the exception
		// was created here, a frame names this test class.
		assertTrue(report, report.contains("java.lang.IllegalStateException: second crash"));
		assertTrue(report, report.contains("at com.lorranix.android.CrashReporterTest"));
	}
}
