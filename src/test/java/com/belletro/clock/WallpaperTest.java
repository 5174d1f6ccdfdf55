package com.belletro.clock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The live wallpaper, driven through Android's order of surface and visibility calls, and its
 * settings on the wallpaper clock's page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

	private ClockWallpaperService.WallpaperEngine engine;

	@After
	public void tearDown() throws Exception {
		if (engine != null && engine.clock != null && engine.clock.engine != null) {
			Thread thread = engine.clock.engine;
			engine.onVisibilityChanged(false);
			thread.join(2000);
		}
		Host.endProcess();
	}

	private static SharedPreferences global() {
		return Host.app().getSharedPreferences("com.belletro.clockwidget.prefs_global", 0);
	}

	/**
	 * A new wallpaper surface: Android reports it changed, visible, invisible, then visible when
	 * shown.
	 */
	private BitmapHolder showWallpaper(int width, int height) throws Exception {
		// A device ignores updateAppWidget for an id that no widget has, as the wallpaper clock's
		// renderer sends for -1915; Robolectric throws, so the host gives that id a slot of its own.
		shadowOf(AppWidgetManager.getInstance(Host.app())).bindAppWidgetId(-1915, new ComponentName("host", "host.Nothing"));
		ClockWallpaperService service = Robolectric.setupService(ClockWallpaperService.class);
		engine = (ClockWallpaperService.WallpaperEngine) service.onCreateEngine();
		BitmapHolder holder = new BitmapHolder(width, height);
		engine.holder = holder;
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		return holder;
	}

	private static void waitForFrame(final BitmapHolder holder) throws Exception {
		final int frames = holder.frames;
		Host.waitFor(() -> holder.frames > frames + 1);
	}

	private static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 4 && Math.abs(Color.green(expected) - Color.green(actual)) < 4
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 4;
	}

	@Test
	public void wallpaperDrawsItsBackgroundAndTheClock() throws Exception {
		int bg = Color.rgb(90, 140, 200);
		global().edit().putInt("wpBgColor", bg).putInt("wpSize", 50).putInt("x", 20).putInt("y", -30).commit();
		BitmapHolder holder = showWallpaper(320, 480);
		waitForFrame(holder);
		// 50% of 320 is 160; x = 80 + 80 * 20%, y = 160 - 160 * 30%
		assertEquals(new Rect(96, 112, 256, 272), engine.dstRect);
		Bitmap screen = holder.screen;
		assertEquals(Color.rgb(15, 15, 15), screen.getPixel(176, 112 + 160 * 4 / 100));
		assertEquals(Color.rgb(30, 30, 30), screen.getPixel(176, 192));
		// the radial gradient, halfway from the centre to its radius at the bottom edge
		assertTrue(near(ColorUtils.shiftColor(bg, -30), screen.getPixel(160, 479)));

		// the settings app saves a larger size: it applies when the wallpaper shows again
		engine.onVisibilityChanged(false);
		ClockWallpaperService.wallpaperSize = 75;
		ClockWallpaperService.saveSize(Host.app());
		ClockWallpaperService.sizeChanged = true;
		engine.onVisibilityChanged(true);
		waitForFrame(holder);
		assertEquals(240, engine.dstRect.width());
		assertEquals(240, engine.clock.size);

		// an image the prefs name but the files lack: back to the gradient, and the flags say so
		global().edit().putBoolean("drawImg", true).putBoolean("wpHasImg", true).commit();
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 320, 480);
		assertFalse(global().getBoolean("drawImg", true));
		assertFalse(global().getBoolean("wpHasImg", true));
		waitForFrame(holder);
		assertTrue(near(ColorUtils.shiftColor(bg, -30), holder.screen.getPixel(160, 479)));

		// with a stored image it is the background instead
		try (FileOutputStream out = Host.app().openFileOutput("wp.png", Context.MODE_PRIVATE)) {
			Bitmap image = Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888);
			image.eraseColor(Color.rgb(200, 40, 40));
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		global().edit().putBoolean("drawImg", true).putBoolean("wpHasImg", true).commit();
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 320, 480);
		waitForFrame(holder);
		assertEquals(Color.rgb(200, 40, 40), holder.screen.getPixel(160, 479));
	}

	/**
	 * A drag on a slider that ends at progress.
	 */
	private static void drag(SeekBar slider, int progress) {
		SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(slider);
		slider.setProgress(progress);
		listener.onStopTrackingTouch(slider);
	}

	@Test
	public void wallpaperSettingsAreSavedAndShown() throws Exception {
		Host.installIcon();
		// the system's wallpaper picker sets this app's live wallpaper
		shadowOf(Host.app()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
		WallpaperManager.getInstance(Host.app()).setWallpaperComponent(new ComponentName(Host.app(), ClockWallpaperService.class));
		BitmapHolder holder = showWallpaper(320, 480);
		ActivityController<MainActivity> main = Host.startMain();
		assertEquals(-1915, MainActivity.settings.widgetId);
		assertEquals("Живые обои", MainActivity.titleText.getText().toString());
		SettingsView2 page = MainActivity.settingsPanel.generalView;

		drag(page.sizeSlider.slider, 30);
		drag(page.horizontalOffsetSlider.slider, 120);
		drag(page.verticalOffsetSlider.slider, 50);
		assertEquals("Размер часов:80%", page.sizeSlider.label.getText().toString());
		assertEquals(80, global().getInt("wpSize", 0));
		assertEquals(20, global().getInt("x", 0));
		assertEquals(-50, global().getInt("y", 0));
		Host.tap(page.resetPositionButton);
		assertEquals(90, global().getInt("wpSize", 0));
		assertEquals(0, global().getInt("x", 1));
		assertEquals(-30, global().getInt("y", 0));
		assertEquals(40, page.sizeSlider.slider.getProgress());
		assertEquals(70, page.verticalOffsetSlider.slider.getProgress());

		Host.tap(page.backgroundColorItem);
		int color = Host.pickColor();
		Host.tap(MainActivity.colorPicker.okButton);
		assertEquals(color, global().getInt("wpBgColor", 0));
		assertEquals(color, page.backgroundColorItem.swatchPaint.getColor());

		// a background image: picked, cropped freely, then saved when the wallpaper shows again
		shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Host.tap(page.wallpaperPickButton);
		MainActivity activity = main.get();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		main.pause();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Host.galleryResult(Color.rgb(20, 160, 60), 300, 400));
		main.resume();
		Host.idle();
		assertTrue(MainActivity.clockEditor.freeform);
		Host.tap(MainActivity.okButton);
		assertTrue(page.backgroundImageToggle.checked);
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		Bitmap saved = BitmapFactory.decodeStream(Host.app().openFileInput("wp.png"));
		assertEquals(Color.rgb(20, 160, 60), saved.getPixel(5, 5));
		assertTrue(global().getBoolean("drawImg", false));
		assertTrue(global().getBoolean("wpHasImg", false));

		Host.tap(page.backgroundImageToggle);
		assertFalse(global().getBoolean("drawImg", true));
		Host.tap(page.backgroundImageToggle);
		assertTrue(global().getBoolean("drawImg", false));

		// an edit of the wallpaper clock is saved on leaving, and the wallpaper picks it up
		Host.tap(page.secondHandToggle);
		main.pause();
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		Host.waitFor(() -> engine.clock.handsNr == 2);
	}
}
