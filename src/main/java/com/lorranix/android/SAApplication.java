package com.lorranix.android;

import android.app.Application;

/**
 * Base Application of the apps. Startup work is done by AppLauncher and ProjectUtil.initApp, so
 * nothing is added here.
 */
public class SAApplication extends Application {
}
