package com.belletro.clock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The settings app, started and tapped as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsAppTest {

	@Before
	public void setUp() throws Exception {
		Host.installIcon();
	}

	@After
	public void tearDown() throws Exception {
		Host.endProcess();
	}

	private static Bitmap screenshot(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void browsingShowsHelpThenEachClockInTurn() throws Exception {
		ActivityController<MainActivity> main = Host.startMain();
		assertEquals(View.VISIBLE, MainActivity.helpScroll.getVisibility());
		assertEquals(View.GONE, MainActivity.contentLayout.getVisibility());
		assertTrue(MainActivity.helpText.getText().toString().startsWith("Похоже, у вас нет настроенных часов."));
		main.pause();

		int first = Host.addWidget(100, 100);
		int second = Host.addWidget(120, 120);
		main.resume();
		Host.idle();
		assertEquals(View.GONE, MainActivity.helpScroll.getVisibility());
		assertEquals("1/2", MainActivity.titleText.getText().toString());
		assertEquals(first, MainActivity.settings.widgetId);
		Host.waitFor(() -> MainActivity.settings.faceBitmap != null);
		Bitmap screen = screenshot(MainActivity.clockPreview);
		int previewTop = DisplayUtil.dp(60), half = MainActivity.previewHeight / 2;
		assertEquals(Color.rgb(30, 30, 30), screen.getPixel(DisplayUtil.screenWidth / 2, previewTop + half));

		Host.tap(MainActivity.nextButton);
		assertEquals("2/2", MainActivity.titleText.getText().toString());
		assertEquals(second, MainActivity.settings.widgetId);
		Host.tap(MainActivity.nextButton);
		assertEquals("1/2", MainActivity.titleText.getText().toString());
		Host.tap(MainActivity.prevButton);
		assertEquals("2/2", MainActivity.titleText.getText().toString());
		Host.tap(MainActivity.prevButton);
		assertEquals(first, MainActivity.settings.widgetId);

		// the second widget's tap opens the settings on its own clock
		Intent tapIntent = Host.tapWidget(second);
		main.pause();
		main.newIntent(tapIntent);
		main.resume();
		Host.idle();
		assertEquals(second, MainActivity.settings.widgetId);
		assertEquals("2/2", MainActivity.titleText.getText().toString());
	}

	/**
	 * Taps the row and waits until the clock's face, without its hands, is drawn anew and differs.
	 */
	private static void tapChangesFace(SettingItem row) throws Exception {
		final Bitmap before = MainActivity.settings.backgroundBitmap.copy(Bitmap.Config.ARGB_8888, false);
		Host.tap(row);
		Host.waitFor(() -> !MainActivity.settings.backgroundBitmap.sameAs(before));
	}

	@Test
	public void generalTogglesChangeTheFaceAndAreSaved() throws Exception {
		int id = Host.addWidget(100, 100);
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100)
				.putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING);
		Host.app().sendStickyBroadcast(battery);
		ActivityController<MainActivity> main = Host.startMain();
		Host.waitFor(() -> MainActivity.settings.backgroundBitmap != null);
		SettingsView2 page = MainActivity.settingsPanel.listView;

		Host.tap(page.secondHandToggle);
		assertEquals(2, MainActivity.settings.handsNr);
		Host.tap(page.hourHandShadowToggle);
		assertFalse(MainActivity.settings.drawShadows);
		tapChangesFace(page.monthToggle);
		tapChangesFace(page.dayToggle);
		tapChangesFace(page.dateToggle);

		Host.tap(page.batteryToggle);
		Host.waitFor(() -> MainActivity.settings.batteryImage != null);
		// half charged: the left of the battery's fill is green
		Rect rect = MainActivity.settings.batteryRect;
		int green = 0;
		for (int x = rect.left; x < rect.centerX(); x++) {
			int pixel = MainActivity.settings.faceBitmap.getPixel(x, rect.centerY());
			if (Color.green(pixel) > 200 && Color.blue(pixel) < 130) green++;
		}
		assertTrue(green > rect.width() / 8);

		main.pause();
		SharedPreferences prefs = Host.app().getSharedPreferences("com.belletro.clockwidget.prefs.id_" + id, 0);
		assertEquals(2, prefs.getInt("handsNr", 3));
		assertFalse(prefs.getBoolean("drawShadows", true));
		assertTrue(prefs.getBoolean("drawBattery", false));
		assertTrue(prefs.getBoolean("drawMonth", false));
		assertTrue(prefs.getBoolean("drawDay", false));
		assertTrue(prefs.getBoolean("drawDate", false));
	}
}
