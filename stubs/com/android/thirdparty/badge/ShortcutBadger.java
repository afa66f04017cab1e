// Bridge from the app's badge helper name to me.leolin ShortcutBadger, which sets the launcher icon badge.
package com.android.thirdparty.badge;

import android.content.Context;

public class ShortcutBadger {
	private final Context context;

	private ShortcutBadger(Context context) {
		this.context = context;
	}

	public static ShortcutBadger with(Context context) {
		return new ShortcutBadger(context);
	}

	/** A count of 0 removes the badge. */
	public void count(int badgeCount) {
		me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, badgeCount);
	}
}
