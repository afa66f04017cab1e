/*
 * Turns a push broadcast into a system notification. onReceive copies the intent extras into a
 * JSON payload together with a time-based message id. generateNotification then ensures the
 * channel exists, builds the notification from the "message" value, attaches a view intent when
 * "notification_url" is present, vibrates, and posts it under the message id.
 */
package com.lorranix.android.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lorranix.android.lib.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {
    public static final String BADGE_COUNT = "notificationcount";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                try {
                    JSONObject payLoad = new JSONObject();
                    // The low 32 bits of the clock are masked to 28 bits, so the id always lies
                    // between 0 and 268435455 and is never negative.
                    payLoad.put("messageid", ((int) System.currentTimeMillis()) & 0xfffffff);
                    Log.i("NotificationService", "Message id:" + payLoad.getInt("messageid"));
                    for (String key : extras.keySet()) {
                        // Each extra is read as a string; an extra named "messageid" overwrites
                        // the generated id because it is put afterwards.
                        payLoad.put(key, extras.getString(key));
                    }
                    generateNotification(context, payLoad, true);
                } catch (JSONException e) {
                    // A JSON error, including a payload with no "message" key, is only printed and
                    // no notification is shown.
                    e.printStackTrace();
                }
            } else {
                Log.i("NotificationService", " No Data for push");
            }
        }
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, JSONObject msgPayload, boolean vibrate) throws JSONException {
        if (msgPayload != null && msgPayload.length() > 0) {
            int icon = R.drawable.icon;
            String appName = context.getString(R.string.app_name);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android 8 a notification shows only on a channel of the app.
            if (Build.VERSION.SDK_INT >= 26) {
                // The app name serves as both channel id and channel name; creating a channel
                // whose id already exists does not replace it, so this can run for every message.
                notificationManager.createNotificationChannel(new NotificationChannel(appName, appName, NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, appName).setSmallIcon(icon)
                    .setContentTitle(appName).setContentText(msgPayload.getString("message"));
            // optString gives "" when the key is missing, so the notification then has no tap
            // action.
            String url = msgPayload.optString("notification_url");
            if (url.length() > 0) {
                Intent targetIntent = new Intent(android.content.Intent.ACTION_VIEW);
                targetIntent.setData(Uri.parse(url));
                // The message id is the request code; FLAG_IMMUTABLE keeps other apps that hold
                // the PendingIntent from changing the intent.
                PendingIntent contentIntent = PendingIntent.getActivity(context, msgPayload.getInt("messageid"), targetIntent,
                        PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(contentIntent);
            }
            builder.setAutoCancel(true);
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // onReceive always passes true, so the cancel branch is not reached from there.
            if (vibrate) {
                v.vibrate(500L);
            } else {
                v.cancel();
            }
            // Posting reuses the message id, so a later notification with the same id replaces
            // this one.
            notificationManager.notify(msgPayload.getInt("messageid"), builder.build());
        }
    }
}
