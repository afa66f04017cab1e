/*
 * Declares the app's custom permission names, for messaging and map receiving, as plain string
 * constants.
 */
package com.lorranix.android.kw;

public final class Manifest
{
  public static final class permission
  {
    public static final java.lang.String C2D_MESSAGE = "com.lorranix.android.kw.permission.C2D_MESSAGE";
    public static final java.lang.String MAPS_RECEIVE = "com.lorranix.android.kw.permission.MAPS_RECEIVE";
  }
}
