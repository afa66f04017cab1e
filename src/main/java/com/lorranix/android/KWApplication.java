/*
 * Application subclass whose onCreate only calls SAApplication's, adding no work.
 */
package com.lorranix.android;

public class KWApplication extends SAApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
