/*
 * Drives MainActivity under Robolectric the way a user would: widgets are added through Host, then
 * come the launcher start, taps on rows, dialog answers and activity results. The tests check the
 * shown views, the selected renderer's fields, the rendered bitmaps and what was written to
 * SharedPreferences and files. Each test gives the package manager a launcher icon first and ends
 * with Host.endProcess, which cancels the alarm, stops the clock threads and clears the static
 * state that would otherwise survive between tests. Faces draw on their own threads, so checks on
 * bitmaps go through Host.waitFor rather than a single idle.
 */
package com.belletro.clock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.widget.ListView;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The settings app, started and tapped as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsAppTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so the package manager already has a BitmapDrawable icon for the
		// app when anything asks for it.
		Host.installIcon();
	}

	@After
	public void tearDown() throws Exception {
		// Without this, static fields, clock threads, screen receivers and the update alarm from
		// one test would carry into the next.
		Host.endProcess();
	}

	@Test
	public void browsingShowsHelpThenEachClockInTurn() throws Exception {
		// Started with no widget bound, the app shows its help text instead of the settings.
		ActivityController<MainActivity> main = Host.startMain();
		assertEquals(View.VISIBLE, MainActivity.helpScroll.getVisibility());
		assertEquals(View.GONE, MainActivity.contentLayout.getVisibility());
		assertTrue(MainActivity.helpText.getText().toString().startsWith("Похоже, у вас нет настроенных часов."));
		// Paused while widgets are added, as when the user goes to the home screen; the checks
		// after resume show that both clocks were picked up.
		main.pause();

		int first = Host.addWidget(100, 100);
		int second = Host.addWidget(120, 120);
		main.resume();
		Host.idle();
		assertEquals(View.GONE, MainActivity.helpScroll.getVisibility());
		assertEquals("1/2", MainActivity.titleText.getText().toString());
		assertEquals(first, MainActivity.settings.widgetId);
		// The face is drawn on the tick thread, so the test waits for the first bitmap before
		// taking a screenshot.
		Host.waitFor(() -> MainActivity.settings.faceBitmap != null);
		Bitmap screen = Host.screenshot(MainActivity.clockPreview);
		// The checked pixel is the centre of the face square that ClockPreview places at
		// previewTop with side previewHeight, across the middle of the width; at density 3,
		// previewTop is 180 px.
		int previewTop = DisplayUtil.dp(60), half = MainActivity.previewHeight / 2;
		assertEquals(Color.rgb(30, 30, 30), screen.getPixel(DisplayUtil.screenWidth / 2, previewTop + half));

		// Next and previous wrap: next from 2/2 goes to 1/2, and previous from 1/2 goes to 2/2.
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
		// The widget's intent reaches the running activity as a new intent, between pause and
		// resume as Android delivers it.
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
		// A copy keeps the old pixels whatever the renderer later does with its bitmap; sameAs
		// then compares pixels.
		final Bitmap before = MainActivity.settings.backgroundBitmap.copy(Bitmap.Config.ARGB_8888, false);
		Host.tap(row);
		Host.waitFor(() -> !MainActivity.settings.backgroundBitmap.sameAs(before));
	}

	@Test
	public void generalTogglesChangeTheFaceAndAreSaved() throws Exception {
		int id = Host.addWidget(100, 100);
		// A sticky broadcast at 50 of 100, discharging, so the battery drawn later has a known
		// half fill.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100)
				.putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING);
		Host.app().sendStickyBroadcast(battery);
		ActivityController<MainActivity> main = Host.startMain();
		Host.waitFor(() -> MainActivity.settings.backgroundBitmap != null);
		// The general page; its toggles act on MainActivity.settings, the selected clock.
		SettingsView2 page = MainActivity.settingsPanel.generalView;

		// The second-hand toggle drops the third hand: handsNr goes from the default 3 to 2.
		Host.tap(page.secondHandToggle);
		assertEquals(2, MainActivity.settings.handsNr);
		Host.tap(page.handShadowToggle);
		assertFalse(MainActivity.settings.drawShadows);
		tapChangesFace(page.monthToggle);
		tapChangesFace(page.dayToggle);
		tapChangesFace(page.dateToggle);

		Host.tap(page.batteryToggle);
		// The battery image appears later on the clock's thread, so the test waits before it reads
		// pixels.
		Host.waitFor(() -> MainActivity.settings.batteryImage != null);
		// half charged: the left of the battery's fill is green
		Rect rect = MainActivity.settings.batteryRect;
		// Counts strongly green pixels along the middle row of the left half; at half charge more
		// than an eighth of the width must be green, for example at least 13 of a 100 px wide
		// rect.
		int green = 0;
		for (int x = rect.left; x < rect.centerX(); x++) {
			int pixel = MainActivity.settings.faceBitmap.getPixel(x, rect.centerY());
			if (Color.green(pixel) > 200 && Color.blue(pixel) < 130) green++;
		}
		assertTrue(green > rect.width() / 8);

		// Kept so the test can check below that the tick thread from before the pause ends.
		Thread ticking = MainActivity.tickThread;
		main.pause();
		// The pause saves the clock into a prefs file named by the widget id; each default is the
		// opposite of the expected value, so a missing key fails.
		SharedPreferences prefs = Host.app().getSharedPreferences("com.belletro.clockwidget.prefs.id_" + id, 0);
		assertEquals(2, prefs.getInt("handsNr", 3));
		assertFalse(prefs.getBoolean("drawShadows", true));
		assertTrue(prefs.getBoolean("drawBattery", false));
		assertTrue(prefs.getBoolean("drawMonth", false));
		assertTrue(prefs.getBoolean("drawDay", false));
		assertTrue(prefs.getBoolean("drawDate", false));

		// the widget reloads with the battery on at each save and keeps one pair of screen receivers
		ClockWidgetRenderer widget = ClockWidget.widgetMap.get(id);
		// The count is taken after the first reload, so a count that grows after the second save
		// would show the receivers registered twice.
		waitForReload(widget);
		int receivers = screenReceivers();
		main.resume();
		// the preview's tick thread from before the pause, asleep till the minute, ends once woken
		ticking.interrupt();
		ticking.join(2000);
		assertFalse(ticking.isAlive());
		// A second edit and pause, to compare the receiver count after another reload.
		Host.tap(page.monthToggle);
		main.pause();
		waitForReload(widget);
		assertEquals(receivers, screenReceivers());
	}

	/**
	 * Waits until the widget's ticking thread has reloaded its prefs and sleeps again.
	 */
	private static void waitForReload(ClockWidgetRenderer widget) throws Exception {
		// TIMED_WAITING means the engine thread is back in its timed sleep, so no reload is still
		// running.
		Host.waitFor(() -> !widget.reloadPrefs && !widget.batteryPending && widget.engine.getState() == Thread.State.TIMED_WAITING);
	}

	private static int screenReceivers() {
		// Counts registered receivers whose filter has screen on or screen off; a filter with both
		// actions counts once.
		int count = 0;
		for (ShadowApplication.Wrapper receiver : shadowOf(Host.app()).getRegisteredReceivers()) {
			if (receiver.intentFilter.hasAction(Intent.ACTION_SCREEN_ON) || receiver.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)) count++;
		}
		return count;
	}

	@Test
	public void aThemeAppliesAllItsColours() throws Exception {
		Host.addWidget(100, 100);
		Host.startMain();
		Host.waitFor(() -> MainActivity.settings.backgroundBitmap != null);
		// The style button opens the theme menu, page 5.
		Host.tap(MainActivity.settingsPanel.generalView.styleButton);
		assertEquals(5, MainActivity.settingsPanel.currentPage);
		assertEquals(View.VISIBLE, MainActivity.settingsPanel.menuView.getVisibility());
		// The label check makes sure the third menu item is the Red theme before it is tapped.
		SettingItem red = MainActivity.settingsPanel.menuView.items[2];
		assertEquals("Red", red.label);
		Host.tap(red);
		ClockWidgetRenderer clock = MainActivity.settings;
		assertEquals(0xffc42424, clock.bezelColor);
		assertEquals(3, clock.graduationType);
		assertEquals(0xffd21e1e, clock.handColors[2]);
		assertEquals(4, clock.arabicFontNr);
		// A theme marks the clock dirty, so MainActivity saves it on pause or on switching clocks.
		assertTrue(DisplayUtil.dirty);
		final int size = clock.size;
		// The bezel is sampled at the top centre of the face, 4 percent down: for a size of 500 px
		// that is pixel (250, 20).
		Host.waitFor(() -> MainActivity.settings.backgroundBitmap.getPixel(size / 2, size * 4 / 100) == 0xffc42424);
	}

	@Test
	public void adsNeverShowAndNothingWaitsForThem() throws Exception {
		Host.addWidget(100, 100);
		Host.startMain();
		assertEquals(View.GONE, MainActivity.adView.getVisibility());
		Host.tap(MainActivity.settingsPanel.generalView.styleButton);
		assertEquals(5, MainActivity.settingsPanel.currentPage);
		// pendingAction stays at its reset value -1, so nothing is queued behind the menu.
		assertEquals(-1, MainActivity.pendingAction);
		// Back on the general page, so the time zone row can be tapped.
		MainActivity.settingsPanel.goHome(true);
		Host.tap(MainActivity.settingsPanel.generalView.timeZoneRow);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, MainActivity.adView.getVisibility());
	}

	@Test
	public void manualSetupEditsTheFace() throws Exception {
		Host.addWidget(100, 100);
		Host.startMain();
		Host.tap(MainActivity.settingsPanel.generalView.manualSetupButton);
		assertEquals(2, MainActivity.settingsPanel.currentPage);
		SettingsView page = MainActivity.settingsPanel.manualView;
		ClockWidgetRenderer clock = MainActivity.settings;

		// OK keeps the picked colour, on the clock and the row's swatch
		Host.tap(page.frameColorRow);
		assertEquals(View.VISIBLE, MainActivity.colorPicker.getVisibility());
		// pickColor touches the corner of full saturation and value, which differs from the
		// current bezel colour.
		int picked = Host.pickColor();
		assertNotEquals(clock.bezelColor, picked);
		// the square shows the picked colour under the finger
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals(picked >> shift & 0xFF, Host.shownAtTouch >> shift & 0xFF, 2);
		}
		Host.tap(MainActivity.colorPicker.okButton);
		assertEquals(View.GONE, MainActivity.colorPicker.getVisibility());
		assertEquals(picked, clock.bezelColor);
		assertEquals(picked, page.frameColorRow.swatchPaint.getColor());

		// Cancel drops it
		int text = clock.textColor;
		Host.tap(page.digitsColorRow);
		Host.pickColor();
		Host.tap(MainActivity.colorPicker.cancelButton);
		assertEquals(text, clock.textColor);

		Host.tap(page.dialColorRow);
		picked = Host.pickColor();
		Host.tap(MainActivity.colorPicker.okButton);
		assertEquals(picked, clock.faceColor);
		Host.tap(page.centerColorRow);
		picked = Host.pickColor();
		Host.tap(MainActivity.colorPicker.okButton);
		assertEquals(picked, clock.buttonColor);

		// the combined rows set both hands, and both kinds of marks
		Host.tap(page.handsColorRow);
		picked = Host.pickColor();
		Host.tap(MainActivity.colorPicker.okButton);
		assertEquals(picked, clock.handColors[0]);
		assertEquals(picked, clock.handColors[1]);
		assertEquals(picked, page.minuteHandColorRow.swatchPaint.getColor());
		// The graduations row writes both graduationColor and graduationAddColor, and the extra
		// graduation row's swatch follows.
		Host.tap(page.graduationColorsRow);
		picked = Host.pickColor();
		Host.tap(MainActivity.colorPicker.okButton);
		assertEquals(picked, clock.graduationColor);
		assertEquals(picked, clock.graduationAddColor);
		assertEquals(picked, page.extraGraduationColorRow.swatchPaint.getColor());

		// graduation styles 1..5 then back to 0; numbers 0..4 then back to 0
		for (int type = 2; type <= 5; type++) {
			// The loop starts at 2 because the style starts at 1; the sixth tap wraps to 0 and the
			// label shows none.
			Host.tap(page.styleRow);
			assertEquals(type, clock.graduationType);
		}
		Host.tap(page.styleRow);
		assertEquals(0, clock.graduationType);
		assertEquals("Стиль:none", page.styleRow.label);
		for (int type = 1; type <= 4; type++) {
			Host.tap(page.digitsRow);
			assertEquals(type, clock.numbersType);
		}
		// The font row is disabled at numbers type 4 and enabled again at 0.
		assertFalse(page.fontRow.enabled);
		Host.tap(page.digitsRow);
		assertEquals(0, clock.numbersType);
		assertTrue(page.fontRow.enabled);

		// The frame starts drawn and number shadows start off, so one tap flips each.
		Host.tap(page.frameRow);
		assertFalse(clock.drawBezel);
		Host.tap(page.shadowRow);
		assertTrue(clock.numberShadows);

		// arabic numbers pick from page 3, roman ones from page 7
		Host.tap(page.fontRow);
		assertEquals(3, MainActivity.settingsPanel.currentPage);
		// The sixth arabic font sets arabicFontNr to 5 and highlights that row.
		Host.tap(MainActivity.settingsPanel.arabicFontView.items[5]);
		assertEquals(5, clock.arabicFontNr);
		assertTrue(MainActivity.settingsPanel.arabicFontView.items[5].highlighted);
		MainActivity.settingsPanel.goHome(false);
		// One tap moves the numbers type from 0 to 1, after which the font row opens the roman
		// list on page 7.
		Host.tap(page.digitsRow);
		Host.tap(page.fontRow);
		assertEquals(7, MainActivity.settingsPanel.currentPage);
		// only the fonts with roman numerals: n_a, n_bebas, ...
		Host.tap(MainActivity.settingsPanel.romanFontView.items[1]);
		// The roman list holds fewer fonts, so its second item maps to font 3.
		assertEquals(3, clock.romanFontNr);
	}

	/**
	 * The permission dialog covers the app while it asks, and the user answers.
	 */
	private static void answerPermission(ActivityController<MainActivity> main, int answer) {
		String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE };
		// The app asked for storage read permission with request code 1.
		assertEquals(1, shadowOf(main.get()).getLastRequestedPermission().requestCode);
		// the system's permission dialog
		shadowOf(main.get()).getNextStartedActivityForResult();
		if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(Host.app()).grantPermissions(permissions);
		main.pause();
		// The answer arrives while paused, as when the system dialog closes.
		main.get().onRequestPermissionsResult(1, permissions, new int[] { answer });
		main.resume();
		Host.idle();
	}

	@Test
	public void aFaceImageIsCroppedOntoTheFaceAndSavedWithTheClock() throws Exception {
		int id = Host.addWidget(100, 100);
		ActivityController<MainActivity> main = Host.startMain();
		Host.tap(MainActivity.settingsPanel.generalView.manualSetupButton);
		SettingsView page = MainActivity.settingsPanel.manualView;
		// The face-image row stays disabled until an image has been picked.
		assertFalse(page.dialRow.enabled);

		Host.tap(page.dialPickRow);
		answerPermission(main, PackageManager.PERMISSION_DENIED);
		assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
		// Denied: a toast, and no gallery pick is started.
		assertNull(shadowOf(main.get()).getNextStartedActivityForResult());

		Host.tap(page.dialPickRow);
		answerPermission(main, PackageManager.PERMISSION_GRANTED);
		Intent pick = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// a picked file that is no image: the crop screen does not stay open
		Intent notAnImage = Host.galleryResult(Color.RED, 4, 4);
		// Overwrites the PNG with plain text, so decoding fails.
		Files.write(Paths.get(Gallery.path), "text".getBytes());
		main.pause();
		shadowOf(main.get()).receiveResult(pick, Activity.RESULT_OK, notAnImage);
		main.resume();
		Host.idle();
		assertEquals(View.GONE, MainActivity.clockEditor.getVisibility());

		main.pause();
		// A 400 by 300 image is not square, so the crop editor opens on it, in circle mode.
		shadowOf(main.get()).receiveResult(pick, Activity.RESULT_OK, Host.galleryResult(Color.rgb(200, 30, 30), 400, 300));
		main.resume();
		Host.idle();
		assertEquals(View.VISIBLE, MainActivity.clockEditor.getVisibility());
		assertTrue(MainActivity.clockEditor.circleShape);

		Host.tap(MainActivity.okButton);
		assertEquals(View.GONE, MainActivity.clockEditor.getVisibility());
		assertTrue(page.dialRow.enabled);
		assertTrue(page.dialRow.checked);
		final int size = MainActivity.settings.size;
		// At 60 percent of the size, inside the face circle, the face shows the picked red: for a
		// size of 500 that is pixel (300, 300).
		Host.waitFor(() -> MainActivity.settings.backgroundBitmap.getPixel(size * 6 / 10, size * 6 / 10) == Color.rgb(200, 30, 30));

		main.pause();
		// The cropped image is saved in a file named by the widget id, with prefs flags that turn
		// it on.
		Bitmap saved = BitmapFactory.decodeStream(Host.app().openFileInput(id + ".png"));
		assertEquals(Color.rgb(200, 30, 30), saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
		SharedPreferences prefs = Host.app().getSharedPreferences("com.belletro.clockwidget.prefs.id_" + id, 0);
		assertTrue(prefs.getBoolean("faceHasImg", false));
		assertTrue(prefs.getBoolean("drawFaceImg", false));
	}

	@Test
	public void theTimeZoneIsChosenAndReset() throws Exception {
		Host.addWidget(100, 100);
		Host.startMain();
		SettingsView2 page = MainActivity.settingsPanel.generalView;
		String device = TimeZone.getDefault().getID();
		// A zone other than the device's, so choosing it changes timeZoneId and turns on the reset
		// button.
		String zone = device.equals("Asia/Tokyo") ? "America/Lima" : "Asia/Tokyo";

		Host.tap(page.timeZoneRow);
		// The row is disabled while the picker is open and enabled again once it closes.
		assertFalse(page.timeZoneRow.enabled);
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int position = 0;
		while (!list.getAdapter().getItem(position).toString().startsWith(zone + "\n")) position++;
		list.performItemClick(null, position, position);
		Host.idle();
		assertEquals(zone, MainActivity.settings.timeZoneId);
		assertTrue(page.resetTimezoneButton.enabled);
		assertTrue(page.timeZoneRow.enabled);
		// Neither zone uses daylight time, so each offset is fixed all year.
		String offset = zone.equals("Asia/Tokyo") ? "GMT+09:00" : "GMT-05:00";
		assertTrue(page.timeZoneText.getText().toString().endsWith("(" + offset + ")"));
		final TimeZone chosen = TimeZone.getTimeZone(zone);
		// Waits until the clock's private hours field equals the 12-hour hour (0 to 11) in the
		// chosen zone.
		Host.waitFor(() -> (int) ReflectionHelpers.getField(MainActivity.settings, "hours") == Calendar.getInstance(chosen).get(Calendar.HOUR));

		Host.tap(page.resetTimezoneButton);
		assertEquals(device, MainActivity.settings.timeZoneId);
		assertFalse(page.resetTimezoneButton.enabled);

		// closed without a choice, the row comes back
		Host.tap(page.timeZoneRow);
		// Cancelling closes the picker without a choice, so its callback runs and enables the row
		// again.
		ShadowDialog.getLatestDialog().cancel();
		Host.idle();
		assertTrue(page.timeZoneRow.enabled);
		assertEquals(device, MainActivity.settings.timeZoneId);
	}

	@Test
	public void editsAreSavedOnSwitchingAndLeavingAndBackReturnsUp() throws Exception {
		final int first = Host.addWidget(100, 100);
		final int second = Host.addWidget(100, 100);
		ActivityController<MainActivity> main = Host.startMain();
		SettingsView2 page = MainActivity.settingsPanel.generalView;

		Host.tap(page.secondHandToggle);
		Host.tap(MainActivity.nextButton);
		// Switching clocks saves the first one at once, before any pause.
		assertEquals(2, Host.app().getSharedPreferences("com.belletro.clockwidget.prefs.id_" + first, 0).getInt("handsNr", 3));
		// The first widget's renderer picks up the saved value, while the newly selected second
		// clock keeps the default 3.
		Host.waitFor(() -> ClockWidget.widgetMap.get(first).handsNr == 2);
		assertEquals(3, MainActivity.settings.handsNr);

		Host.tap(page.monthToggle);
		main.pause();
		assertTrue(Host.app().getSharedPreferences("com.belletro.clockwidget.prefs.id_" + second, 0).getBoolean("drawMonth", false));
		Host.waitFor(() -> ClockWidget.widgetMap.get(second).drawMonth);
		// The month edit reached the second clock only.
		assertFalse(ClockWidget.widgetMap.get(first).drawMonth);
		main.resume();

		MainActivity activity = main.get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		Host.tap(page.manualSetupButton);
		Host.tap(MainActivity.settingsPanel.manualView.fontRow);
		assertEquals(3, MainActivity.settingsPanel.currentPage);
		// Back steps up from a font list to the manual page, then to the general page; onKeyDown
		// returns true each time, showing that the key was handled.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(2, MainActivity.settingsPanel.currentPage);
		Host.tap(MainActivity.settingsPanel.manualView.digitsRow);
		Host.tap(MainActivity.settingsPanel.manualView.fontRow);
		assertEquals(7, MainActivity.settingsPanel.currentPage);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(2, MainActivity.settingsPanel.currentPage);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(0, MainActivity.settingsPanel.currentPage);
		assertEquals(View.VISIBLE, page.getVisibility());
	}
}
