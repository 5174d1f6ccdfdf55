/*
 * Robolectric tests that drive the clock widget provider the way the home screen and system would,
 * with broadcasts for adding, deleting, disabling, screen on and off, process death and rotation,
 * and that check the settings app's resolution and tap-action pages. The drawing happens on each
 * renderer's engine thread, so checks on the face go through Host.waitFor rather than reading the
 * bitmap at once. Each test reads the static ClockWidget.widgetMap and MainActivity panels, plus
 * the shared preference files, to see what the code under test did.
 */
package com.belletro.clock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The home-screen side: widgets as Android drives them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

	@After
	public void tearDown() throws Exception {
		// JUnit calls this after every test, a failed one included, so each test ends with
		// Host.endProcess whatever its asserts did.
		Host.endProcess();
	}

	@Test
	public void addingAWidgetRegistersItAndShowsItsFace() throws Exception {
		final int id = Host.addWidget(150, 150);
		// The registry file maps each id's string to the id itself; the default of 0 makes a
		// missing key fail.
		assertEquals(id, Host.app().getSharedPreferences("com.belletro.clockwidget.prefs", 0).getInt(String.valueOf(id), 0));
		final int size = ClockWidgetRenderer.getSize(Host.app(), id);
		// No density qualifier here, so Robolectric's default mdpi gives 1 px per dp: 150 dp is
		// 150 px.
		assertEquals(150, size);
		// The first frame comes from the engine thread, so wait until a bitmap of the final width
		// exists.
		Host.waitFor(() -> Host.widgetBitmap(id) != null && Host.widgetBitmap(id).getWidth() == size);
		Bitmap face = Host.widgetBitmap(id);
		// the default face: a dark bezel ring around the dial, the hands' hub at the centre
		assertEquals(Color.rgb(15, 15, 15), face.getPixel(size / 2, size * 4 / 100));
		assertEquals(Color.rgb(30, 30, 30), face.getPixel(size / 2, size / 2));
		// The corner lies outside the round face and stays fully transparent; drawsNewFrames
		// relies on this pixel too.
		assertEquals(0, Color.alpha(face.getPixel(1, 1)));

		Intent opened = Host.tapWidget(id);
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		// The click intent carries the id, so the settings open on this widget.
		assertEquals(id, opened.getIntExtra("widgetId", 0));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void sizeFollowsTheWidgetAndTheChosenMaximum() throws Exception {
		// bound with no size yet: 72 dp
		int unsized = shadowOf(AppWidgetManager.getInstance(Host.app())).createWidget(ClockWidget.class, R.layout.clock_widget);
		// With xhdpi the density is 2, so the 72 dp default gives 144 px.
		assertEquals(144, ClockWidgetRenderer.getSize(Host.app(), unsized));
		assertEquals(144, ClockWidget.widgetMap.get(unsized).size);

		final int id = Host.addWidget(250, 180);
		// the smaller side, 180 dp, at density 2
		assertEquals(360, ClockWidgetRenderer.getSize(Host.app(), id));
		ClockWidgetRenderer renderer = ClockWidget.widgetMap.get(id);
		assertEquals(2, renderer.sizeIndex);
		Host.waitFor(() -> Host.widgetBitmap(id) != null && Host.widgetBitmap(id).getWidth() == 360);

		Host.installIcon();
		Host.startMain();
		Host.tap(MainActivity.settingsPanel.generalView.resolutionRow);
		// The resolution row switches the panel to page 4, the size list.
		assertEquals(4, MainActivity.settingsPanel.currentPage);
		SizeListView page = MainActivity.settingsPanel.sizeView;
		// rows run from the largest size down: row 3 is 256 px
		assertEquals("256px", page.items[3].label);
		Host.tap(page.items[3]);
		// Row 3 (256 px) maps to index 1, and the live renderer takes it at once.
		assertEquals(1, renderer.sizeIndex);
		// The default of 4 makes a missing key fail; the saved number matches the renderer's
		// index.
		assertEquals(1, Host.app().getSharedPreferences("com.belletro.clockwidget.prefs_global", 0).getInt("maxWidgetSizeNr", 4));
		assertEquals("Максимальное разрешение:256px", MainActivity.settingsPanel.generalView.resolutionRow.label);
		// The 256 px cap now beats the 360 px the widget's size would give.
		Host.waitFor(() -> Host.widgetBitmap(id).getWidth() == 256);
	}

	@Test
	public void removingWidgetsClearsThemAndTheLastStopsTheTicking() throws Exception {
		int kept = Host.addWidget(100, 100);
		int removed = Host.addWidget(100, 100);
		// A file named after the removed id, so the test can see deletion remove it.
		try (FileOutputStream out = Host.app().openFileOutput(removed + ".png", Context.MODE_PRIVATE)) {
			out.write(1);
		}
		ClockWidgetRenderer renderer = ClockWidget.widgetMap.get(removed);
		// Kept before the delete, because the renderer's engine field is set to null when it
		// stops.
		Thread engine = renderer.engine;
		ComponentName provider = new ComponentName(Host.app(), ClockWidget.class);

		// Aimed at the provider component, as the system's own delete broadcast is.
		Host.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, removed));
		Host.idle();
		SharedPreferences registry = Host.app().getSharedPreferences("com.belletro.clockwidget.prefs", 0);
		assertFalse(registry.contains(String.valueOf(removed)));
		assertTrue(registry.contains(String.valueOf(kept)));
		assertTrue(Host.app().getSharedPreferences("com.belletro.clockwidget.prefs.id_" + removed, 0).getAll().isEmpty());
		assertFalse(Host.app().getFileStreamPath(removed + ".png").exists());
		assertFalse(ClockWidget.widgetMap.containsKey(removed));
		assertNull(renderer.engine);
		// The thread may still be finishing a frame, so wait up to 2 s before checking that it
		// ended.
		engine.join(2000);
		assertFalse(engine.isAlive());

		AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		// While one widget is left, the tick alarm stays scheduled.
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
		Host.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, kept));
		// DISABLED after the last delete: no alarm and no screen on or off receivers may remain.
		Host.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
		Host.idle();
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		assertTrue(shadowOf(Host.app()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
		assertTrue(shadowOf(Host.app()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
	}

	@Test
	public void widgetsKeepTickingAcrossRestartsScreenAndRotation() throws Exception {
		final int id = Host.addWidget(100, 100);
		AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);

		// the process dies; the 10 s alarm starts UpdateService, which brings the widget back
		Host.killProcess();
		// getNextScheduledAlarm also takes the alarm off Robolectric's queue, unlike
		// peekNextScheduledAlarm; its PendingIntent is fired directly.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		Intent service = shadowOf(Host.app()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records started services, so the test builds UpdateService from the
		// recorded intent and runs its start command.
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		ClockWidgetRenderer renderer = ClockWidget.widgetMap.get(id);
		assertTrue(renderer.engine.isAlive());
		Host.waitFor(() -> Host.widgetBitmap(id) != null && Host.widgetBitmap(id).getWidth() == 100);

		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		assertNull(renderer.engine);
		// Screen off stops the engine thread and cancels the alarm.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idle();
		// Screen on starts a new thread on the same renderer and schedules the alarm again.
		assertTrue(renderer.engine.isAlive());
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

		// a rotation re-sends the widgets' options, which redraws them
		Host.killProcess();
		Configuration rotated = new Configuration(Host.app().getResources().getConfiguration());
		rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// A copy of the current configuration set to landscape, passed to the application as a
		// rotation would be.
		Host.app().onConfigurationChanged(rotated);
		Host.idle();
		assertTrue(ClockWidget.widgetMap.get(id).engine.isAlive());
		// The restored widget keeps its 100 px size after the rotation.
		assertEquals(100, ClockWidget.widgetMap.get(id).size);
	}

	/**
	 * Marks the widget's face and waits until its clock draws a new frame over the mark.
	 */
	private static void drawsNewFrames(int id) throws Exception {
		// The bitmap is read once; a new frame drawn into it turns the transparent corner back
		// from magenta.
		final Bitmap face = ClockWidget.widgetMap.get(id).faceBitmap;
		face.eraseColor(Color.MAGENTA);
		Host.waitFor(() -> Color.alpha(face.getPixel(1, 1)) == 0);
	}

	@Test
	public void smallWidgetKeepsDrawingWhileTheSettingsAppComesAndGoes() throws Exception {
		Host.installIcon();
		// under 128 px, next to a larger one
		int small = Host.addWidget(100, 110);
		Host.addWidget(150, 150);
		// At 100 dp the smaller side is 100 px, so this widget takes index 0 while the 150 dp one
		// sits beside it.
		assertEquals(0, ClockWidget.widgetMap.get(small).sizeIndex);
		ActivityController<MainActivity> main = Host.startMain();
		drawsNewFrames(small);
		main.get().onBackPressed();
		// The full teardown after the back press; the small widget must go on drawing with no
		// activity.
		main.pause().stop().destroy();
		drawsNewFrames(small);
		Host.startMain();
		drawsNewFrames(small);
	}

	@Test
	public void pinnedNoticeShowsAToast() {
		// An explicit intent with no action reaches the receiver just as the pin callback would.
		Host.app().sendBroadcast(new Intent().setComponent(new ComponentName(Host.app(), WidgetPinnedReceiver.class)));
		Host.idle();
		assertEquals("Widget added", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Another app on the phone, with a launcher activity and an icon.
	 */
	private static void installApp(String packageName, String label) throws Exception {
		PackageManager pm = Host.app().getPackageManager();
		ApplicationInfo info = new ApplicationInfo();
		info.packageName = packageName;
		info.name = label;
		info.nonLocalizedLabel = label;
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		packageInfo.applicationInfo = info;
		// The package is registered first; its activity, launcher filter and icon are then
		// attached to it.
		shadowOf(pm).installPackage(packageInfo);
		ComponentName activity = new ComponentName(packageName, packageName + ".Main");
		shadowOf(pm).addActivityIfNotPresent(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(activity, filter);
		// A bitmap icon, which the app picker can show as it is.
		shadowOf(pm).setApplicationIcon(packageName, new BitmapDrawable(Host.app().getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void tapActionIsChosenPerWidget() throws Exception {
		installApp("org.example.notes", "Notes");
		// an app whose icon is no bitmap, as adaptive and vector icons are
		installApp("org.example.paint", "Paint");
		// Replaces Paint's icon with one that is no bitmap.
		shadowOf(Host.app().getPackageManager()).setApplicationIcon("org.example.paint", new ColorDrawable(Color.BLUE));
		Host.installIcon();
		int id = Host.addWidget(100, 100);
		ActivityController<MainActivity> main = Host.startMain();
		Host.tap(MainActivity.settingsPanel.generalView.clickActionItem);
		assertEquals(1, MainActivity.settingsPanel.currentPage);
		AppPicker page = MainActivity.settingsPanel.appPicker;
		// Four rows: do nothing, open the settings (selected at first), then the two installed
		// apps.
		assertEquals(4, page.items.length);
		assertEquals(1, page.selectedIndex);

		Host.tap(page.items[0]);
		assertEquals("При нажатии: ничего не делать", MainActivity.settingsPanel.generalView.clickActionItem.label);
		// With nothing chosen, tapping the widget starts no activity.
		assertNull(Host.tapWidget(id));

		assertEquals("org.example.notes", page.items[2].packageName);
		Host.tap(page.items[2]);
		assertEquals("org.example.notes", Host.tapWidget(id).getComponent().getPackageName());
		Host.tap(page.items[3]);
		// The label for an app joins the launcher word and the app's label with no space.
		assertEquals("При нажатии: ЛаунчерPaint", MainActivity.settingsPanel.generalView.clickActionItem.label);
		assertEquals("org.example.paint", Host.tapWidget(id).getComponent().getPackageName());

		Host.tap(page.items[1]);
		Intent opened = Host.tapWidget(id);
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(id, opened.getIntExtra("widgetId", 0));

		// the chosen app is uninstalled: after a restart the widget falls back to the settings
		Host.tap(page.items[2]);
		// The activity is paused before the package goes, so the choice of Notes is left in place
		// for the restart.
		main.pause();
		shadowOf(Host.app().getPackageManager()).deletePackage("org.example.notes");
		Host.killProcess();
		Host.startMain();
		// After the restart the missing package is no longer offered and the settings action shows
		// again.
		assertEquals("При нажатии: Открыть настройки", MainActivity.settingsPanel.generalView.clickActionItem.label);
		assertEquals(MainActivity.class.getName(), Host.tapWidget(id).getComponent().getClassName());
	}
}
