package com.lorranix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of the app on the stand-in device (README): starts the stand-in backend, runs the launcher activity,
 * starts each activity that the app asks for, as Android would, answers each dialog with its first button, as a
 * first-time user would, and prints each screen reached (class and visible texts) and draws it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.server();
		Activity screen = Host.launch();
		new File("target/screens").mkdirs();
		for (int n = 1; ; n++) {
			show(screen, n);
			try {
				Host.waitFor(() -> Host.hasNext() || Host.alert() != null, 15000);
			} catch (AssertionError quiet) {
				return;
			}
			AlertDialog alert = Host.alert();
			if (alert != null) {
				System.out.println("  dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
				int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL };
				for (int button : buttons) {
					if (alert.getButton(button) != null && alert.getButton(button).getVisibility() == View.VISIBLE) {
						Host.answer(button, 1000);
						break;
					}
				}
			} else {
				screen = Host.next(1000);
			}
		}
	}

	private static void show(Activity screen, int n) throws Exception {
		View root = screen.getWindow().getDecorView();
		System.out.println("screen " + n + ": " + screen.getClass().getName() + "\n" + Host.texts(root));
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screens/" + n + "-" + screen.getClass().getSimpleName() + ".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
