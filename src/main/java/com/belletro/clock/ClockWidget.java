/*
 * Keeps a static map from widget id to ClockWidgetRenderer, which is rebuilt from the ids saved in
 * preferences when the process has lost it. While any widget exists, a repeating alarm starts
 * UpdateService every 10 seconds. Screen-off and screen-on receivers stop and restart both the
 * renderers and that alarm. Size comes from options changes, from the stored size or from a 72dp
 * default. Deleting a widget removes its preferences, its id.png file and its renderer, and
 * disabling cancels the alarm and the receivers. Id -1915 is the wallpaper clock and is skipped.
 */
package com.belletro.clock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ClockWidget extends AppWidgetProvider{

	/**
	 * A null map means it has not been restored in this process yet; restoreWidgets creates it.
	 */
	public static HashMap<Integer, ClockWidgetRenderer> widgetMap;
	/**
	 * Null whenever no alarm is scheduled, which keeps setUpdateAlarm from scheduling twice.
	 */
	static PendingIntent updateAlarm;
	private static BroadcastReceiver screenOffReceiver, screenOnReceiver;
	
	/**
	 * Converts using the display density; at density 2.0, 72dp gives 144 px.
	 */
	public static int dpToPx(Context context, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * The first call builds the map from every value in the widget preferences file and expects
	 * each value to be an Integer widget id. Later calls only check whether the map is empty. The
	 * alarm and the receivers start only when at least one widget exists.
	 */
	public static void restoreWidgets(Context context) {
		boolean widgetsActive = false;
		if (widgetMap == null) { //if not created already
			Log.e("", "widgetMap NULL !!!");
			widgetMap = new HashMap<Integer, ClockWidgetRenderer>();
			SharedPreferences prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs", Context.MODE_PRIVATE);
			Map<String, ?> savedPrefs = prefs.getAll();
			for (Integer id : (Collection<Integer>) savedPrefs.values()) {
				if (id != -1915) { //skip the wallpaper clock
					Log.e("", "restored: " + id);
					widgetMap.put(id, new ClockWidgetRenderer(context, id, false));
					widgetsActive = true;
				}
			}
		} else {
			if (widgetMap.size() != 0) widgetsActive = true;
		}
		if (widgetsActive) {
			setUpdateAlarm(context, true);
			setScreenReceivers(context, true);
		}
	}
	
	/**
	 * Requires widgetMap to exist, which is why callers run restoreWidgets first.
	 */
	private void setWidgetSize(Context context, int id, int widgetWidth) {
		//get widget size, provide default
		int storedSize = ClockWidgetRenderer.getSize(context, id);
		int size = storedSize;
		//default size check, used in place of onAppWidgetResized()
		if (widgetWidth != 0) size = widgetWidth;
		else if (size == 0) size = dpToPx(context, 72);
		// The size is chosen in order: a nonzero widgetWidth, then the stored size, then 72dp.
		// onUpdate passes 0, so a new widget with nothing stored gets 72dp.
		ClockWidgetRenderer.setSize(context, id, size);
		//store widget
		if (!widgetMap.containsKey(id)) {
			Log.e("", "added in SET SIZE: " + id);
			widgetMap.put(id, new ClockWidgetRenderer(context, id, false));
		}
		Log.e("", "SET WIDGET SIZE: " + widgetWidth + ", " + storedSize + ", " + size);
	}
	
	/**
	 * When the map is missing it is restored and this method recurses with true, whatever enabled
	 * was. The recursion ends because restoreWidgets always leaves the map non-null.
	 */
	public static void refreshWidgets(Context context, boolean enabled) {
		if (widgetMap != null) {
			for (ClockWidgetRenderer clock : widgetMap.values()) {
				if (clock.widgetId != -1915) clock.updateRunState(context, enabled, false);
			}
		} else {
			restoreWidgets(context);
			refreshWidgets(context, true);
		}
	}
	
	/**
	 * Redraws only the widget currently selected in MainActivity's settings, and does nothing if
	 * it isn't in the map.
	 */
	public static void refreshClock(Context context) {
		if (widgetMap != null && widgetMap.get(MainActivity.settings.widgetId) != null) {
			widgetMap.get(MainActivity.settings.widgetId).updateWidget(context);
		}
	}
	
	public static void setUpdateAlarm(Context context, boolean active) {
		if (active) {
			if (updateAlarm == null) {
				AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(context, UpdateService.class);
				updateAlarm = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				// The first trigger is the current second count times 1000, read as RTC
				// milliseconds since the epoch. That time is already past, so the alarm is due at
				// once and then repeats every 10000 ms.
				Calendar cal = Calendar.getInstance();
				int ms = cal.get(Calendar.SECOND) * 1000;
				alarm.setRepeating(AlarmManager.RTC, ms, 10000L, updateAlarm);
			}
		} else {
			if (updateAlarm != null) {
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(updateAlarm);
			}
			// Nulled even when nothing was scheduled, so the next activation always schedules
			// afresh.
			updateAlarm = null;
		}
	}
	
	private static void registerScreenOff(final Context appContext) {
		screenOffReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.e("", "WIDGET SCREEN OFF");
				refreshWidgets(appContext, false);
				setUpdateAlarm(appContext, false);
			}
		};
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// Registered on the application context, so the receiver isn't tied to the short-lived
		// context passed to a broadcast.
		appContext.getApplicationContext().registerReceiver(screenOffReceiver, intentFilter);
	}
	
	public static void setScreenReceivers(Context context, boolean on) {
		if (on) {
			// Each receiver is registered only if it is absent, so repeated calls don't register
			// duplicates.
			if (screenOnReceiver == null) {
				registerScreenOn(context);
			}
			if (screenOffReceiver == null) {
				registerScreenOff(context);
			}
		} else {
			// An IllegalArgumentException from unregistering is swallowed, and in that case the
			// fields are left non-null.
			try {
				if (screenOnReceiver != null) {
					context.getApplicationContext().unregisterReceiver(screenOnReceiver);
				}
				if (screenOffReceiver != null) {
					context.getApplicationContext().unregisterReceiver(screenOffReceiver);
				}
				screenOnReceiver = null;
				screenOffReceiver = null;
			} catch (IllegalArgumentException e) {}
		}
	}
	
	private static void registerScreenOn(final Context appContext) {
		screenOnReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.e("", "WIDGET SCREEN ON");
				refreshWidgets(appContext, true);
				setUpdateAlarm(appContext, true);
			}
		};
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		appContext.getApplicationContext().registerReceiver(screenOnReceiver, intentFilter);
	}
	
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		// The options report sizes in dp, so both are converted to pixels and the smaller one is
		// used to keep the face square. For example, 110x40 dp at density 2 gives 220 and 80 px,
		// so 80 is used.
		int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		minWidth = dpToPx(context, minWidth);
		minHeight = dpToPx(context, minHeight);
		int min;
		if (minWidth < minHeight) min = minWidth;
		else min = minHeight;
		
		restoreWidgets(context); //make sure the widget map exists
		setWidgetSize(context, appWidgetId, min);
		// Records the new size on the renderer and then resizes it right away.
		widgetMap.get(appWidgetId).storedSize = min;
		widgetMap.get(appWidgetId).applySize(min);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			Log.e("", "DELETED: " + appWidgetIds[i]);
			ClockWidgetRenderer.deletePrefs(context, appWidgetIds[i]);
			context.deleteFile(appWidgetIds[i] + ".png");
			
			if (widgetMap != null && widgetMap.containsKey(appWidgetIds[i])) {
				synchronized(this) {
					widgetMap.get(appWidgetIds[i]).updateRunState(context, false, true);
				}
				widgetMap.remove(appWidgetIds[i]);
			}
		}
	}
	
	@Override
	public void onDisabled(Context context) { //deleted last widget
		Log.e("", "DISABLED");
		setUpdateAlarm(context, false);
		setScreenReceivers(context, false);
	}
	
	@Override
	public void onEnabled(Context context) {
		Log.e("", "ENABLED");
		restoreWidgets(context);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		restoreWidgets(context);
		for (int i = 0; i < appWidgetIds.length; i++) {
			setWidgetSize(context, appWidgetIds[i], 0);
			Log.e("", "UPDATE: " + appWidgetIds[i]);
		}
	}
}
