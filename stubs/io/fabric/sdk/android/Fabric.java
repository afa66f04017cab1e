// Stand-in for the Fabric kit loader: records the kits it is started with, sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {
	public static final List<Crashlytics> kits = Collections.synchronizedList(new ArrayList<Crashlytics>());

	public static void with(Context context, Crashlytics... startKits) {
		Collections.addAll(kits, startKits);
	}
}
