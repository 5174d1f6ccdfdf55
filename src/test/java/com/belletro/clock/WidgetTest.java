package com.belletro.clock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		Host.endProcess();
	}

	@Test
	public void addingAWidgetRegistersItAndShowsItsFace() throws Exception {
		final int id = Host.addWidget(150, 150);
		assertEquals(id, Host.app().getSharedPreferences("com.belletro.clockwidget.prefs", 0).getInt(String.valueOf(id), 0));
		final int size = ClockWidgetRenderer.getSize(Host.app(), id);
		assertEquals(150, size);
		Host.waitFor(() -> Host.widgetBitmap(id) != null && Host.widgetBitmap(id).getWidth() == size);
		Bitmap face = Host.widgetBitmap(id);
		// the default face: a dark bezel ring around the dial, the hands' hub at the centre
		assertEquals(Color.rgb(15, 15, 15), face.getPixel(size / 2, size * 4 / 100));
		assertEquals(Color.rgb(30, 30, 30), face.getPixel(size / 2, size / 2));
		assertEquals(0, Color.alpha(face.getPixel(1, 1)));

		View image = shadowOf(AppWidgetManager.getInstance(Host.app())).getViewFor(id).findViewById(R.id.widget_imageview);
		assertTrue(image.performClick());
		Intent opened = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(id, opened.getIntExtra("widgetId", 0));
	}
}
