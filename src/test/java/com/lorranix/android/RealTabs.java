package com.lorranix.android;

import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's own tabs: Robolectric's default TabActivity/TabHost shadows hand out a detached tab host and start no tab
 * activity. Named in robolectric.properties, these shadows are in every run:
 * the framework's tab code runs, and each tab's intent starts (resolved through the manifest) the activity inside the tab.
 */
public final class RealTabs {
	private RealTabs() {
	}

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	/** Starts a tab's activity as the device's LocalActivityManager would, its parent being the tab activity. */
	@Implements(LocalActivityManager.class)
	public static class Manager {
		@RealObject
		private LocalActivityManager real;
		private final Map<String, android.app.Activity> started = new LinkedHashMap<>();
		private String current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			current = id;
			android.app.Activity a = started.get(id);
			if (a == null) {
				ResolveInfo info = com.lorranix.android.Host.app().getPackageManager().resolveActivity(intent, 0);
				Class<? extends android.app.Activity> type = Class.forName(info.activityInfo.name).asSubclass(android.app.Activity.class);
				org.robolectric.android.controller.ActivityController<? extends android.app.Activity> c = Robolectric.buildActivity(type, intent);
				a = c.get();
				started.put(id, a);
				c.create();
				ReflectionHelpers.setField(android.app.Activity.class, a, "mParent", ReflectionHelpers.getField(real, "mParent"));
				c.start().postCreate(null).resume();
			}
			return a.getWindow();
		}

		@Implementation
		protected android.app.Activity getActivity(String id) {
			return started.get(id);
		}

		@Implementation
		protected android.app.Activity getCurrentActivity() {
			return started.get(current);
		}
	}
}
