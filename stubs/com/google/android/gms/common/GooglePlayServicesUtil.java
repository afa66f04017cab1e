// Stand-in for the Google Play services availability check: reports the status held in `status`.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
	/** What the check reports; SUCCESS unless set otherwise. */
	public static int status = ConnectionResult.SUCCESS;

	public static int isGooglePlayServicesAvailable(Context context) {
		return status;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (error " + errorCode + ").")
				.create();
	}
}
