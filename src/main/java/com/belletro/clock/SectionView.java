/*
 * Hosts the settings pages as seven children that share one full-width rectangle, and showPage
 * keeps exactly one of them visible. The constructor also fills static sizes, bitmaps and paints
 * that SettingItem, BlockView and SliderRow read, so it has to run before those classes build or
 * draw rows. Page numbers are fixed: 0 general, 1 app picker, 2 manual, 3 Arabic font list, 4 size
 * list, 5 theme menu, 7 Roman font list. goHome maps each page to its parent.
 */
package com.belletro.clock;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class SectionView extends OffsetLayout {
    public SettingsView2 generalView;
    public FaceListView arabicFontView;
    public DialListView romanFontView;
    public SettingsView manualView;
    public AppPicker appPicker;
    public SizeListView sizeView;
    public MenuScroll menuView;

    /**
     * Holds the index last passed to showPage. goHome reads it to decide where "back" leads.
     */
    public int currentPage = 0;

    public static int rowHeight;

    static float baseTextSize;
    static float smallTextSize;
    static int margin;
    static int contentWidth;
    static float hintTextSize;
    static float iconSize;

    public SectionView(Context context) {
        super(context);

        // Text sizes stay plain numbers because TextView.setTextSize reads them as sp, while the
        // pixel sizes go through dp(). For example, at density 3 on a 1080 px screen, margin is 24
        // and contentWidth is 1032.
        iconSize = DisplayUtil.dp(20);
        baseTextSize = 20;
        hintTextSize = baseTextSize * 0.75f;
        smallTextSize = baseTextSize * 0.75f;
        margin = DisplayUtil.dp(8);
        contentWidth = DisplayUtil.screenWidth - margin * 2;
        rowHeight = DisplayUtil.dp(60);
        Dimensions.init(context);

        SettingItem.outlinePaint.setColor(ColorPicker.borderColor);
        BlockView.height = DisplayUtil.dp(1);
        BlockView.width = contentWidth;
        BlockView.topBase = DisplayUtil.dp(5);
        BlockView.left = margin;

        // Try-with-resources closes both asset streams. If either open fails, the toggle bitmaps
        // keep whatever values they held before.
        try (InputStream on = MainActivity.assetManager.open("gfx/toggle_on.png");
                InputStream off = MainActivity.assetManager.open("gfx/toggle_off.png")) {
            SettingItem.checkedBitmap = BitmapFactory.decodeStream(on);
            SettingItem.uncheckedBitmap = BitmapFactory.decodeStream(off);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Defines a square of side rowHeight − 2·pad10, inset pad14 from the left and centred
        // vertically in a row. This is the area where the toggle image sits.
        SettingItem.bitmapBounds = new Rect(SettingItem.pad14, SettingItem.pad10, SettingItem.pad14 + rowHeight - SettingItem.pad10 * 2, rowHeight - SettingItem.pad10);
        SettingItem.renderer = new CheckerBackground((int) (DisplayUtil.density * 5), SettingItem.bitmapBounds);

        setBackgroundColor(ColorUtils.panelColor);

        // A single params object is shared by all seven pages, so each page fills the same
        // screen-wide, bottom-panel-high area.
        OffsetLayout.OffsetLayoutParams lp = new OffsetLayout.OffsetLayoutParams(0, 0, DisplayUtil.screenWidth, MainActivity.bottomPanelHeight);

        generalView = new SettingsView2(context);
        generalView.setLayoutParams(lp);
        addView(generalView);

        menuView = new MenuScroll(context);
        menuView.setLayoutParams(lp);
        addView(menuView);

        arabicFontView = new FaceListView(context);
        arabicFontView.setLayoutParams(lp);
        addView(arabicFontView);

        romanFontView = new DialListView(context);
        romanFontView.setLayoutParams(lp);
        addView(romanFontView);

        appPicker = new AppPicker(context);
        appPicker.setLayoutParams(lp);
        addView(appPicker);

        sizeView = new SizeListView(context);
        sizeView.setLayoutParams(lp);
        addView(sizeView);

        manualView = new SettingsView(context);
        manualView.setLayoutParams(lp);
        addView(manualView);

        // Only generalView starts visible, matching currentPage 0.
        menuView.setVisibility(View.GONE);
        arabicFontView.setVisibility(View.GONE);
        romanFontView.setVisibility(View.GONE);
        appPicker.setVisibility(View.GONE);
        sizeView.setVisibility(View.GONE);
        manualView.setVisibility(View.GONE);
    }

    // Scroll position that centres the row at index in the panel.
    public static int scrollOffset(int index) {
        // Example with rowHeight 180 and panel height 900: index 10 gives 1800 − 450 + 90 = 1440.
        // Row 10 spans 1800–1980, and its centre 1890 lands at 1440 + 450, the middle of the
        // panel.
        return rowHeight * index - MainActivity.bottomPanelHeight / 2 + rowHeight / 2;
    }

    /**
     * Re-syncs the font list selections and re-runs onRefresh on every dependent item of the
     * general page, invalidating each one so it redraws. It then lays out the general rows again
     * for the current widgetId. Passing reset also returns that page to the top.
     */
    void refresh(boolean reset) {
        arabicFontView.updateSelection();
        romanFontView.updateSelection();

        for (int i = 0; i < generalView.dependentItems.size(); ++i) {
            generalView.dependentItems.get(i).listener.onRefresh();
            generalView.dependentItems.get(i).invalidate();
        }

        if (reset) generalView.scrollTo(0, 0);
        generalView.layoutRows(MainActivity.settings.widgetId);
    }

    /**
     * Hides every page first and then shows the requested one, so only one page is ever visible.
     * An index outside 0–5 and 7, such as 6, leaves every page hidden but is still stored in
     * currentPage.
     */
    void showPage(int index) {
        generalView.setVisibility(View.GONE);
        menuView.setVisibility(View.GONE);
        arabicFontView.setVisibility(View.GONE);
        romanFontView.setVisibility(View.GONE);
        appPicker.setVisibility(View.GONE);
        sizeView.setVisibility(View.GONE);
        manualView.setVisibility(View.GONE);

        if (index == 0) {
            generalView.setVisibility(View.VISIBLE);
        } else if (index == 5) {
            menuView.setVisibility(View.VISIBLE);
            menuView.scrollTo(0, 0);
        } else if (index == 3) {
            arabicFontView.setVisibility(View.VISIBLE);
            // The scroll is posted because the list has only just become visible. Deferring it
            // lets the list be laid out before it scrolls to centre the selected row.
            arabicFontView.post(new Runnable() {
                @Override
                public void run() {
                    arabicFontView.scrollTo(0, scrollOffset(arabicFontView.selectedIndex));
                }
            });
        } else if (index == 7) {
            romanFontView.setVisibility(View.VISIBLE);
            romanFontView.post(new Runnable() {
                @Override
                public void run() {
                    romanFontView.scrollTo(0, scrollOffset(romanFontView.selectedIndex));
                }
            });
        } else if (index == 1) {
            appPicker.setVisibility(View.VISIBLE);
            appPicker.scrollTo(0, 0);
        } else if (index == 4) {
            sizeView.setVisibility(View.VISIBLE);
            sizeView.post(new Runnable() {
                @Override
                public void run() {
                    sizeView.scrollTo(0, scrollOffset(sizeView.selectedIndex));
                }
            });
        } else if (index == 2) {
            // Refreshes and invalidates each manual row before the page is shown, so the page
            // opens with current values.
            for (int i = 0; i < manualView.rows.size(); ++i) {
                manualView.rows.get(i).listener.onRefresh();
                manualView.rows.get(i).invalidate();
            }
            manualView.setVisibility(View.VISIBLE);
        }

        currentPage = index;
    }

    /**
     * Without force, pages 1, 2, 4 and 5 return to page 0, while the two font lists (3 and 7)
     * return to page 2. Page 0 and any other index stay put. With force, the result is always page
     * 0.
     */
    public void goHome(boolean force) {
        if (!force) {
            if (currentPage == 2 || currentPage == 5 || currentPage == 4 || currentPage == 1) {
                showPage(0);
            } else if (currentPage == 3 || currentPage == 7) {
                showPage(2);
            }
        } else {
            showPage(0);
        }
    }
}
