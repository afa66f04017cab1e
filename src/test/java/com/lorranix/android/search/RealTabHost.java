package com.lorranix.android.search;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The device's own TabHost: Robolectric's default shadow keeps the tabs in a list and never adds their
 * indicators to the TabWidget, which a device does. These empty shadows let the framework's code run.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
