package com.lorranix.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lorranix.android.lib.R;

/**
 * Keeps a launch count, a first-launch time and a rating status per app version in the
 * "ratingprefs" file, and uses them to decide when to show the rating dialog.
 */
public class RatingAppUtil {

	protected SharedPreferences appPrefs;

	private static final String APP_VERSION = "appversion";
	private static final String APP_LOGIN_COUNT = "logincount";
	private static final String APP_LOGIN_DATE = "logindate";
	private static final String APP_RATING_STAUTS = "ratingstatus";
	private static final String RATING_PREFS = "ratingprefs";

	private static final int RATING_NOT_DONE = 0;
	private static final int RATING_DONE = 1;
	private static final int REMIND_ME_LATER = 2;

	private Activity parent = null;

	public RatingAppUtil(Activity _parentActivity) {
		parent = _parentActivity;
	}

	/**
	 * Clear all preferences
	 *
	 */
	public static void clearAllPreferences(Context context) {
		// Mode 0 is MODE_PRIVATE. Only these four keys are removed, and commit writes them
		// synchronously.
		SharedPreferences.Editor editor = context.getSharedPreferences(
				RATING_PREFS, 0).edit();
		editor.remove(APP_VERSION);
		editor.remove(APP_LOGIN_COUNT);
		editor.remove(APP_RATING_STAUTS);
		editor.remove(APP_LOGIN_DATE);
		editor.commit();
	}

	/**
	 * Is rating required for current build
	 *
	 */
	public static boolean isRatingAvailable(Activity act) {
		// Boolean.valueOf(String) is true only for "true" in any case, so a missing or empty
		// resource value disables rating.
		return Boolean
				.valueOf(act.getString(R.string.is_major_release));
	}

	/**
	 * Get version no
	 *
	 */
	public static String getVersionNo(Context context) {
		return getStringPreference(context, APP_VERSION);
	}

	/**
	 * Update app version to pref
	 *
	 */
	public static void updateAppVersionNo(Context context) {
		updateSharedPreference(context, APP_VERSION,
				ProjectUtil.getAppVersion(context));
	}

	/**
	 * Update logins count to pref
	 *
	 */
	public static void updateLoginCount(Context context) {
		// A missing key reads as 0, so the first call after a reset stores 1.
		updateSharedPreference(context, APP_LOGIN_COUNT,
				getIntPreference(context, APP_LOGIN_COUNT ) + 1);
	}


	public static int getLoginCount(Context context) {
		return getIntPreference(context, APP_LOGIN_COUNT);
	}

	/**
	 * Update latest login date to pref
	 *
	 */
	public static void updateLoginDate(Context context) {
		// Stored through the Long branch of updateSharedPreference, so getLongPreference can read
		// it back. Writing it as an int would make getLong throw ClassCastException.
		updateSharedPreference(context, APP_LOGIN_DATE,
				System.currentTimeMillis());
	}

	/**
	 * Get last login date from pref
	 *
	 */
	public long getLoginDate(Context context) {
		return getLongPreference(context ,APP_LOGIN_DATE);
	}

	/**
	 * Get Rating Status from pref
	 *
	 */
	public int getRatingStatus(Context context) {
		return getIntPreference(context , APP_RATING_STAUTS);
	}

	/**
	 * Update rating status to pref
	 *
	 */
	public void updateRatingStatus(int status) {
		updateSharedPreference(parent, APP_RATING_STAUTS, status);
	}

	/**
	 * Generic method to update shared preference
	 *
	 */
	public static void updateSharedPreference(Context context,String key, Object value) {

		// Only Boolean, Integer, String, Float and Long are written. Any other type, or null,
		// writes nothing, but commit still runs.
		SharedPreferences.Editor editor = context.getSharedPreferences(
				RATING_PREFS, 0).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		}
		editor.commit();
	}

	/**
	 * Get Stored Boolean Preference
	 *
	 */
	public static boolean getBooleanPreference(Context context, String key) {
		return context.getSharedPreferences(RATING_PREFS,0).getBoolean(key,false);
	}

	/**
	 * Get Stored String Preference
	 *
	 */
	public static String getStringPreference(Context context, String key) {
		return context.getSharedPreferences(RATING_PREFS,0).getString(key,"");
	}

	/**
	 * Get Stored Int Preference
	 *
	 */
	public static int getIntPreference(Context context, String key) {
		return context.getSharedPreferences(RATING_PREFS,0).getInt(key,0);
	}

	/**
	 * Get Stored Long Preference
	 *
	 */
	public static long getLongPreference(Context context,String key) {
		return context.getSharedPreferences(RATING_PREFS,0).getLong(key,0);
	}


	/**
	 * Method to clear old settings and save new settings
	 *
	 */
	public static void updateLaunchSettings(Context context) {
		// Order matters. Clearing first restarts the count so the increment stores 1, makes the
		// stored time the first launch of this version, and resets the rating status to 0
		// (RATING_NOT_DONE).
		clearAllPreferences(context);
		updateAppVersionNo(context);
		updateLoginDate(context);
		updateLoginCount(context);
	}

	/**
	 *
	 * Calculate number of days between now and past
	 *
	 */
	public int calculateDays(long pastInMillis) {
		long currentTime = System.currentTimeMillis();
		// Integer division truncates to whole days. For example, 36 hours is 129,600,000 ms, which
		// gives 1. A past value of 0 gives the days since the epoch, and a clock set back gives a
		// negative result.
		return (int) ((currentTime - pastInMillis) / (24 * 60 * 60 * 1000));
	}

	/**
	 * Main method which should be called to show rating dialog and handle process
	 *
	 */
	public void handleRatingProcess() {
		// doShowRating can reset the stored settings as a side effect, even when it returns false.
		boolean showRatingDialog = doShowRating();
		if (showRatingDialog) {
			showRatingDialog(parent);
		}
	}

	/**
	 *
	 * If app version changed then update launch settings
	 *
	 */
	public static void handleAppVersionChange(Context context){
		// Both values are trimmed and compared ignoring case, so whitespace or case differences do
		// not count as a version change.
		String oldVersionNo = RatingAppUtil.getVersionNo(context).trim();
		String currentVersionNo = ProjectUtil.getAppVersion(context).trim();
		if (! oldVersionNo.equalsIgnoreCase(currentVersionNo)) {
			updateLaunchSettings(context);
		}
	}

	/**
	 * Checking if current settings are meeting criteria to show rating dialog
	 *
	 */
	public boolean doShowRating() {

		// All stored values are read before any reset so they reflect the previous launch.
		String oldVersionNo = getVersionNo(parent).trim();
		long oldLoginDate = getLoginDate(parent);
		int oldRatingStatus = getRatingStatus(parent);
		int currentLoginCount = getLoginCount(parent);
		String currentVersionNo = ProjectUtil.getAppVersion(parent).trim();

		// Check if new version or fresh install and update settings
		if (!oldVersionNo.equalsIgnoreCase(currentVersionNo)) {
			// The first launch of a new version or a fresh install never prompts. It only resets
			// the counters.
			updateLaunchSettings(parent);
			return false;
		}
		// Not rated yet: show after more than 5 logins or 10 days since the first one
		if (oldRatingStatus == RATING_NOT_DONE) {
			// Triggers from a count of 6, or once 10 whole days have passed since the stored time.
			if ((currentLoginCount > 5) || calculateDays(oldLoginDate) >= 10)
				return true;
		}

		// Check if user has clicked on remind me later then load rest dialogs after 3 counts
		if (oldRatingStatus == REMIND_ME_LATER) {
			// For example, a count of 9 gives 9 - 5 - 1 = 3 and 3 % 3 == 0, so the dialog shows.
			// Counts of 7 and 8 do not.
			int countDiff = (currentLoginCount - 5) - 1;
			if ((countDiff % 3) == 0) {
				return true;
			}
		}

		// Check if user already done rating then do not show anymore
		if (oldRatingStatus == RATING_DONE) {
			return false;
		}
		return false;
	}

	/**
	 * Display rating dialog
	 *
	 */
	private void showRatingDialog(final Activity parent) {
		// Dismisses the dialog and records REMIND_ME_LATER, so later prompts follow the
		// every-third-count rule.
		DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				updateRatingStatus(REMIND_ME_LATER);
			}
		};
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ProjectUtil.disableNagging(parent);
				String appPackage = parent.getApplicationContext()
						.getPackageName();
				String marketWebUrl = "market://details?id=";
				// Amazon builds open the Amazon store web URL. All others use the market: scheme.
				// The package name is appended either way.
				if ("true".equalsIgnoreCase(parent.getString(
						R.string.is_amazon_build))) {
					marketWebUrl = "http://www.amazon.com/gp/mas/dl/android?p=";
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(marketWebUrl + appPackage));
				try {
					parent.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					return;
				}
				// RATING_DONE is stored only after startActivity returns. If no app handles the
				// URI, startActivity throws and the status is left unchanged.
				updateRatingStatus(RATING_DONE);
			}
		};
		DialogInterface.OnClickListener negListeber = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// "No thanks" also records RATING_DONE, so the dialog is never shown again for
				// this version.
				updateRatingStatus(RATING_DONE);
			}
		};

		// Not cancelable on both the builder and the dialog. Back or an outside tap cannot dismiss
		// it, so one of the three buttons always records a status.
		AlertDialog.Builder builder = new AlertDialog.Builder(parent).setCancelable(false);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(parent.getString(R.string.nag_title));
		builder.setMessage(parent.getString(R.string.market_nag));
		builder.setPositiveButton(R.string.dialog_yes,positiveListener);
		builder.setNegativeButton(R.string.no_thanks_str, negListeber);
		builder.setNeutralButton(R.string.not_now_str,neutralListener);

		AlertDialog alertDialog = builder.create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

}
