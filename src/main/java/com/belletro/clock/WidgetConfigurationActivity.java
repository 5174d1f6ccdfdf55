/*
 * Completes widget configuration without showing any UI. It reads the widget id from the launching
 * intent, pushes the base clock layout, and re-submits the widget's existing options to trigger a
 * redraw. It then returns RESULT_OK with the id, refreshes all widgets, and finishes.
 */
package com.belletro.clock;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

public class WidgetConfigurationActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // When the extras are missing or lack the id, INVALID_APPWIDGET_ID is passed to the
        // updates below.
        int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // kreslení manuálně zde
        RemoteViews remoteViews = new RemoteViews(
                getPackageName(),
                R.layout.clock_widget);

        AppWidgetManager.getInstance(this).updateAppWidget(widgetId, remoteViews);

        // aktualizuj widget se stávajícím nastavením
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        Bundle options = mgr.getAppWidgetOptions(widgetId);
        mgr.updateAppWidgetOptions(widgetId, options);

        // vrať výsledek s ID widgetu
        Intent resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The host adds the new widget only if this result carries RESULT_OK and the same id.
        setResult(Activity.RESULT_OK, resultIntent);
        ClockWidget.refreshWidgets(getApplicationContext(), true);
        finish();

    }
}
