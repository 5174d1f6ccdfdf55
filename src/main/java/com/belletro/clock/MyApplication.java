/*
 * Keeps the current screen orientation in a static field and, when a configuration change alters
 * it, re-submits each ClockWidget instance's current options so the widgets redraw for the new
 * orientation. onCreate seeds the field from the resources' configuration, so the first change is
 * compared against a real value.
 */
package com.belletro.clock;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.res.Configuration;
import android.os.Bundle;

public class MyApplication extends Application {

    /**
     * Shared static state; it holds 0 until onCreate runs.
     */
    public static int currentOrientation;

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation = newConfig.orientation;
        // pokud se změnila orientace displeje, překresli widgety
        if (currentOrientation != newOrientation) {
            // zapamatuj si novou orientaci a aktualizuj widgety
            currentOrientation = newOrientation;
            AppWidgetManager mgr = AppWidgetManager.getInstance(this);
            ComponentName widget = new ComponentName(this, ClockWidget.class);
            int[] ids = mgr.getAppWidgetIds(widget);
            for (int n : ids) {
                Bundle options = mgr.getAppWidgetOptions(n);
                // Writing back the unchanged bundle makes the manager send an options-changed
                // update, which forces the widget to redraw.
                mgr.updateAppWidgetOptions(n, options);
            }
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        currentOrientation = this.getResources().getConfiguration().orientation;
    }
}
