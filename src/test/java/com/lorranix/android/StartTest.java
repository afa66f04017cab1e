package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorranix.android.util.ProjectUtil;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunRegistersAndReachesHomeWithTheTerms() throws Exception {
		Activity home = Host.home();
		assertEquals(HomeScreen6.class, home.getClass());
		assertTrue(ProjectUtil.getGuid((AppActivity) home).length() > 5);
		assertTrue(ProjectUtil.readPrefBoolParam(home, "terms"));
		assertTrue(Host.texts(home.getWindow().getDecorView()).contains("Closest Properties"));
	}
}
