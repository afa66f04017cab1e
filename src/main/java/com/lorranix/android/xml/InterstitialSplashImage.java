package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

/**
 * Splash shown between screens; type 12 is its key in the image cache.
 */
public class InterstitialSplashImage extends Image implements CacheEnable {

	private static final long serialVersionUID = 1L;
	public static final int INTERSTITIAL_SPLASH_TYPE = 12;

	/**
	 * Sized to the device's screen, like the login splash.
	 */
	public InterstitialSplashImage() {
		super(INTERSTITIAL_SPLASH_TYPE);
		setImageHeight(ProjectUtil.DEVICE_HEIGHT);
		setImageWidth(ProjectUtil.DEVICE_WIDTH);
	}
}
