/*
 * Builds a scrolling list with one row per entry in ClockAssets.themeNames, stacked top to bottom
 * inside an OffsetLayout. Tapping a row applies that theme to the shared MainActivity settings,
 * then requests a redraw and refreshes the settings panel and time zone text.
 */
package com.belletro.clock;

import android.content.Context;
import android.widget.ScrollView;

public class MenuScroll extends ScrollView {
    SettingItem[] items;
    OffsetLayout content;

    public MenuScroll(Context context) {
        super(context);
        content = new OffsetLayout(context);
        addView(content);

        items = new SettingItem[ClockAssets.themeNames.length];
        for (int i = 0, y = 0; i < items.length; ++i) {
            items[i] = new SettingItem(context, ClockAssets.themeNames[i], content, null, false, false, null);
            // Copies the loop counter into a final local so that each listener applies its own
            // theme index rather than the last value of i.
            final int index = i;
            items[i].listener = new SettingItem.ItemListener() {
                @Override
                public void onRefresh() { }
                @Override
                public void onTap() {
                    ClockAssets.applyTheme(MainActivity.settings, index);
                    MainActivity.settings.backgroundDirty = true;
                    MainActivity.requestRedraw(true);
                    MainActivity.settingsPanel.refresh(false);
                    MainActivity.updateTimeZoneText();

                    DisplayUtil.dirty = true;
                }
            };
            // Threads y through the loop. Each row's return value becomes the top of the next row,
            // so the rows stack without overlap at rowHeight spacing plus padding.
            y = items[i].placeWithPadding(0, y, DisplayUtil.screenWidth, SectionView.rowHeight);
        }
    }
}
