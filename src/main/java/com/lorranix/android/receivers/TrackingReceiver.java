/*
 * Handles the Play Store install-referrer broadcast. It checks that the extras can be read and
 * that the action matches, reads the "referrer" extra and URL-decodes it, then stores it in
 * private preferences under "REFERRER" and passes it to BrandingObserver observers.
 */
package com.lorranix.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.UnsupportedCharsetException;

public class TrackingReceiver extends BroadcastReceiver {

    public static final String REFERAL_PARAM = "REFERRER";

    private static final String TAG = "TrackingReceiver";

    private static final String PREFS_FILE_NAME = "saprefs";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.i(TAG, "Received referral URL Event");
        try {

            Bundle b = intent.getExtras();
            if (b != null) {
                // containsKey makes the Bundle unparcel its contents, so bad extras fail here,
                // inside the try, and the broadcast is ignored.
                b.containsKey(null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            return;
        }
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            Log.i(TAG, "This is not the Right intent. exiting");
            return;
        }

        String referrerUri = intent.getStringExtra("referrer");
        if (referrerUri == null || referrerUri.length() == 0) {
            Log.i(TAG, "Referrer is null. exiting");
            return;
        }
        Log.i(TAG, "Referrer:" + referrerUri);
        try {
            // If decoding fails, referrerUri keeps its raw value, and that value is still stored
            // below.
            referrerUri = URLDecoder.decode(referrerUri, "UTF-8");
            Log.i(TAG, "Decoded referrer:" + referrerUri);
        } catch (UnsupportedEncodingException e) {
            // do nothing;
        } catch (UnsupportedCharsetException u) {
            // do nothing
        } catch (IllegalArgumentException i) {
            Log.e(TAG, "Malformed referrer", i);
        }
        storeReferralParams(context, referrerUri);
    }

    public static void storeReferralParams(final Context context, String referrerUri) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("REFERRER", referrerUri);
        // Observers receive the value directly as the notify argument; the preference is written
        // afterwards by commit, synchronously.
        BrandingObserver.getInstance().updateValue(referrerUri);
        edit.commit();
        Log.i(TAG, "REFERRER:" + referrerUri + " Stored...");
    }

}
