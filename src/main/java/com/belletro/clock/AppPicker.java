/*
 * Builds a scrollable list of the actions a widget tap can trigger and marks the one chosen for
 * the widget being edited. populate creates the rows once: two fixed actions first, then the
 * launcher apps other than this one, sorted by display name and stacked one below another. Tapping
 * a row saves the choice through ClockWidgetRenderer.saveIntent with a type of 0, 1 or 2.
 * restoreSelection reads the same type back from the widget's preferences to mark the matching
 * row. selectedIndex is the state both paths update.
 */
package com.belletro.clock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ScrollView;

import java.util.Collections;
import java.util.List;

public class AppPicker extends ScrollView {

    /**
     * Index 0 and 1 hold the fixed actions; index i from 2 on holds the app at position i - 2 of
     * the sorted launcher list.
     */
    AppItemView[] items;
    OffsetLayout layout;
    /**
     * Index into items of the highlighted row; select and restoreSelection unhighlight the old row
     * before marking a new one.
     */
    int selectedIndex;

    public AppPicker(Context context) {
        super(context);
        layout = new OffsetLayout(context);
        addView(layout);
    }

    /**
     * Rows are built only on the first call; later calls only re-read the saved choice, so apps
     * installed in between are not added.
     */
    public void populate(Context context) {
        if (items == null) {
            final PackageManager packageManager = context.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Asks for every activity that declares the main action with the launcher category.
            List<ResolveInfo> list = packageManager.queryIntentActivities(mainIntent, 0);
            // Leave this app itself out of the list.
            for(ResolveInfo info : list) {
                if(info.activityInfo.applicationInfo.packageName.equals("com.belletro.clock")) {
                    // Breaking right after the removal matters: going on with a for-each loop over
                    // a list after removing from it can throw ConcurrentModificationException.
                    list.remove(info);
                    break;
                }
            }
            Collections.sort(list, new ResolveInfo.DisplayNameComparator(packageManager));
            // The first two entries are the fixed actions, the launchable apps follow.
            items = new AppItemView[list.size() + 2];
            items[0] = new AppItemView(context, layout, packageManager, null, "Ничего не делать");
            items[1] = new AppItemView(context, layout, packageManager, null, "Открыть настройки");
            // Tapping the row that is already selected does nothing, so the choice is saved and
            // the clock refreshed only on a real change.
            items[0].listener = new SettingItem.ItemListener() {
                @Override
                public void onTap() {
                    if (selectedIndex != 0) {
                        ClockWidgetRenderer.saveIntent(context, MainActivity.settings.widgetId, 0, null);
                        select(context, 0);
                    }
                }

                @Override
                public void onRefresh() {

                }
            };
            items[1].listener = new SettingItem.ItemListener() {
                @Override
                public void onTap() {
                    if (selectedIndex != 1) {
                        ClockWidgetRenderer.saveIntent(context, MainActivity.settings.widgetId, 1, null);
                        select(context, 1);
                    }
                }

                @Override
                public void onRefresh() {

                }
            };
            // Item 1 shows this app's own icon; if the lookup fails the exception is only printed
            // and the row keeps no icon.
            try {
                BitmapDrawable drawable = (BitmapDrawable) packageManager.getApplicationIcon(packageManager.getApplicationInfo("com.belletro.clock", PackageManager.GET_META_DATA));
                items[1].icon = drawable.getBitmap();
                items[1].hasBitmap = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Rows are placed top to bottom: each placeWithPadding returns the y just below its
            // row, which becomes the next top, and the spacer separates the fixed actions from the
            // apps.
            int nextY = items[0].placeWithPadding(0, 0, DisplayUtil.screenWidth, SectionView.rowHeight);
            nextY = items[1].placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
            BlockView spacer = new BlockView(context, layout);
            nextY = spacer.layoutAt(nextY);
            Log.e("", String.valueOf(items.length));
            for (int i = 2; i < items.length; i++) {
                ActivityInfo activity = list.get(i - 2).activityInfo;
                items[i] = new AppItemView(context, layout, packageManager, activity.applicationInfo, packageManager.getApplicationLabel(activity.applicationInfo).toString());
                // The loop index is copied to a final local so each listener keeps its own row
                // number; type 2 is saved together with that row's package name.
                final int j = i;
                items[i].listener = new SettingItem.ItemListener() {
                    @Override
                    public void onTap() {
                        if (selectedIndex != j) {
                            ClockWidgetRenderer.saveIntent(context, MainActivity.settings.widgetId, 2, items[j].packageName);
                            select(context, j);
                        }
                    }

                    @Override
                    public void onRefresh() {

                    }
                };
                nextY = items[i].placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
            }
        }
        restoreSelection(context);
    }

    /**
     * Unhighlights the previous row, highlights the new one, then refreshes the widget and lets
     * the click-action row of the general settings page refresh itself.
     */
    public void select(Context context, int index) {
        if (selectedIndex != -1)
            items[selectedIndex].setSelected(false);
        selectedIndex = index;
        items[index].setSelected(true);
        ClockWidget.refreshClock(context);
        MainActivity.settingsPanel.generalView.clickActionItem.listener.onRefresh();
    }

    public void restoreSelection(Context context) {
        SharedPreferences widgetPreferences = context.getSharedPreferences("com.belletro.clockwidget.prefs.id_" + String.valueOf(MainActivity.settings.widgetId), Context.MODE_PRIVATE);
        // A widget with no stored choice reads as type 1, the action of item 1.
        int intentType = widgetPreferences.getInt("intentType", 1);
        if (selectedIndex != -1)
            items[selectedIndex].setSelected(false);
        boolean foundPackage = false;
        // Type 2 looks for the app row whose package matches the saved one; the search starts at
        // 2, skipping the fixed rows.
        if (intentType == 2) {
            String savedPackage = widgetPreferences.getString("intentPackage", "");
            if (savedPackage != null && !savedPackage.equals("")) {
                for (int i = 2; i < items.length; i++) {
                    if (savedPackage.equals(items[i].packageName)) {
                        items[i].setSelected(true);
                        selectedIndex = i;
                        foundPackage = true;
                        break;
                    }
                }
            }
            // Fall back to opening the settings when the saved app is gone.
            if (savedPackage == null || savedPackage.equals("") || !foundPackage) {
                // The fallback is written back to the preferences, so the next restore reads type
                // 1 directly.
                ClockWidgetRenderer.saveIntent(context, MainActivity.settings.widgetId, 1, null);
                select(context, 1);
            }
        } else if (intentType == 1) {
            // Types 1 and 0 only highlight their row, without saving or refreshing the widget; any
            // other stored type leaves every row unhighlighted.
            items[1].setSelected(true);
            selectedIndex = 1;
        } else if (intentType == 0) {
            items[0].setSelected(true);
            selectedIndex = 0;
        }
    }
}
