package com.belletro.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The host's part that Android plays on a device: the launcher, taps, and clean process state
 * between tests (Robolectric keeps the app's static fields from one test to the next).
 */
class Host {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * What Android's package manager answers on a device: the app's own launcher icon.
	 */
	static void installIcon() throws Exception {
		Bitmap icon = BitmapFactory.decodeResource(app().getResources(), R.drawable.ic_launcher);
		shadowOf(app().getPackageManager()).setApplicationIcon("com.belletro.clock", new BitmapDrawable(app().getResources(), icon));
	}

	/**
	 * A launcher adds a widget: binds an id to ClockWidget at the given size in dp (its portrait
	 * width and landscape height; the other sides are longer) and runs the configure activity,
	 * which must answer RESULT_OK with the id.
	 */
	static int addWidget(int widthDp, int heightDp) {
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		int id = shadowOf(manager).createWidget(ClockWidget.class, R.layout.clock_widget);
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp * 3 / 2);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp * 3 / 2);
		manager.updateAppWidgetOptions(id, options);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity activity = Robolectric.buildActivity(WidgetConfigurationActivity.class, configure).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		idle();
		return id;
	}

	/**
	 * The launcher starts the settings app.
	 */
	static ActivityController<MainActivity> startMain() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		idle();
		return controller;
	}

	/**
	 * A finger down and up inside the row.
	 */
	static void tap(View row) {
		long now = SystemClock.uptimeMillis();
		float x = row.getWidth() / 2f, y = row.getHeight() / 2f;
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds; the clocks tick on their own threads.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
	}

	/**
	 * A tap on the widget on the home screen; returns the activity intent it started, or null.
	 */
	static Intent tapWidget(int id) {
		View image = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id).findViewById(R.id.widget_imageview);
		image.performClick();
		return shadowOf(app()).getNextStartedActivity();
	}

	static Bitmap screenshot(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static Bitmap widgetBitmap(int id) {
		View view = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
		ImageView image = view.findViewById(R.id.widget_imageview);
		if (!(image.getDrawable() instanceof BitmapDrawable)) return null;
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/**
	 * The process dies: every clock thread and receiver stops and the static state goes. What
	 * Android keeps (preferences, files, alarms, bound widgets) stays.
	 */
	static void killProcess() throws Exception {
		DisplayUtil.running = false;
		if (MainActivity.tickThread != null) {
			MainActivity.tickThread.interrupt();
			MainActivity.tickThread.join(2000);
		}
		if (MainActivity.settings != null) stop(MainActivity.settings);
		if (ClockWidget.widgetMap != null) {
			for (ClockWidgetRenderer renderer : ClockWidget.widgetMap.values()) stop(renderer);
		}
		ClockWidget.setScreenReceivers(app(), false);
		ClockWidget.widgetMap = null;
		ClockWidget.updateAlarm = null;
		MainActivity.tickThread = null;
		MainActivity.settings = null;
		MainActivity.pausedClockId = -1911;
		MainActivity.pausedClockCount = -1;
		MainActivity.selectedIndex = 0;
		MainActivity.pendingAction = -1;
		MainActivity.previewBitmap = null;
		ClockWallpaperService.bgImage = null;
		ClockWallpaperService.sizeChanged = false;
		ClockWallpaperService.refreshRequested = false;
		ClockWallpaperService.prefsDirty = false;
		ClockWallpaperService.imageSavePending = false;
		ClockAssets.assets = null;
		ClockAssets.bitmapCache = null;
		ClockAssets.refCounts = null;
	}

	/**
	 * Between tests: the alarm goes too, then the process.
	 */
	static void endProcess() throws Exception {
		ClockWidget.setUpdateAlarm(app(), false);
		killProcess();
	}

	private static void stop(ClockWidgetRenderer renderer) throws Exception {
		Thread engine = renderer.engine;
		renderer.updateRunState(app(), false, false);
		if (engine != null) engine.join(2000);
	}

	/**
	 * The user picks a colour in the open picker: a touch at the top right of the
	 * saturation/value square, full saturation and value at the current hue.
	 */
	static int pickColor() {
		View picker = MainActivity.colorPicker.findViewById(R.id.cpv);
		int x = picker.getWidth() - DisplayUtil.dp(8 + 8 + 30) - 3, y = DisplayUtil.dp(8) + 3;
		long now = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shownAtTouch = screenshot(picker).getPixel(x, y);
		return MainActivity.colorPicker.getColor();
	}

	/**
	 * The colour the picker's square showed under the last pickColor touch.
	 */
	static int shownAtTouch;

	/**
	 * The gallery answers a pick with this image: a file of one colour, w by h.
	 */
	static Intent galleryResult(int color, int w, int h) throws Exception {
		File file = new File(app().getCacheDir(), "picked.png");
		Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		image.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Gallery.path = file.getPath();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		return new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"));
	}
}
