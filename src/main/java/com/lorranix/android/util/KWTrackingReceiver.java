/*
 * Receives broadcasts and hands each one unchanged to TrackingReceiver's onReceive, adding no
 * behaviour of its own.
 */
package com.lorranix.android.util;

import android.content.Context;
import android.content.Intent;

import com.lorranix.android.receivers.TrackingReceiver;

public class KWTrackingReceiver extends TrackingReceiver
{
  @Override
  public void onReceive(Context context, Intent intent) 
  {
    super.onReceive(context, intent);
  }
}
