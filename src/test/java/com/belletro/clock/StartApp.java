package com.belletro.clock;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test (its name keeps it out of `mvn test`): the app in its host, Robolectric, as
 * a phone runs it. A launcher adds a clock widget, then the settings app starts from the launcher
 * and ticks; the screen and the widget are written as PNG files under target/start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@After
	public void tearDown() throws Exception {
		Host.endProcess();
	}

	@Test
	public void start() throws Exception {
		Host.installIcon();
		final int id = Host.addWidget(180, 180);
		ActivityController<MainActivity> main = Host.startMain();
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			Host.idle();
			Thread.sleep(50);
		}
		Host.waitFor(() -> Host.widgetBitmap(id) != null);

		Bitmap shot = Host.screenshot(main.get().getWindow().getDecorView());
		File folder = new File("target/start");
		folder.mkdirs();
		System.out.println("Screen: " + write(shot, new File(folder, "screen.png")));
		System.out.println("Widget: " + write(Host.widgetBitmap(id), new File(folder, "widget.png")));
	}

	private static String write(Bitmap bitmap, File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsolutePath();
	}
}
