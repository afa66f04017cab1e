package com.lorranix.android.search;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.lorranix.android.Host;
import com.lorranix.android.lib.R;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
	@Test
	public void explore() throws Exception {
		Activity home = Host.home();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		home.findViewById(R.id.r1c2).performClick();
		Activity a0 = Host.next(20000); Activity a = a0;
		Host.waitFor(() -> a0.findViewById(R.id.addressField) != null, 10000);
		View root = a.getWindow().getDecorView();
		((TextView) a.findViewById(R.id.addressField)).setText("Austin, TX");
		Ui.click(root, "3+");
		a.findViewById(R.id.search).performClick();
		a = Host.next(20000); a = Host.next(20000);
		final Activity r = a;
		try { Host.waitFor(() -> false, 4000); } catch (AssertionError e) {}
		System.out.println("SCREEN " + a.getClass() + "\n" + Host.texts(a.getWindow().getDecorView()));
	}
}
