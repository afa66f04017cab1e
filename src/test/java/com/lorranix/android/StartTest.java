package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.util.ProjectUtil;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunRegistersAndReachesHome() throws Exception {
		Host.server();
		Host.launch();
		Host.answer(AlertDialog.BUTTON_NEUTRAL, 10000);
		Activity home = Host.next(30000);
		System.out.println(home.getClass() + "\n" + Host.texts(home.getWindow().getDecorView()));
		assertEquals(HomeScreen6.class, home.getClass());
		assertTrue(ProjectUtil.getGuid((AppActivity) home).length() > 5);
	}
}
