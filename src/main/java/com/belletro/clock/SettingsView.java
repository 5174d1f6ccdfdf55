/*
 * Builds the clock appearance settings screen: each row is a SettingItem whose listener edits a
 * field of MainActivity.settings, and layoutRows stacks the rows under five section headers with
 * spacers between sections. Toggle rows rely on SettingItem flipping checked before onTap, copy
 * that value into the settings, then request a redraw and set DisplayUtil.dirty. Color rows open
 * MainActivity.colorPicker with the row and its current color, and their onRefresh copies the
 * stored color into the swatch. onRefresh brings a row's look back in line with the settings.
 */
package com.belletro.clock;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.ScrollView;

import java.util.ArrayList;

public class SettingsView extends ScrollView {

    /**
     * Rows built with a null list are left out: the font, dial picker, hands color and graduation
     * color actions, whose onRefresh is empty.
     */
    ArrayList<SettingItem> rows;
    /**
     * One field per row; the screen order differs from the construction order and is set only by
     * layoutRows.
     */
    SettingItem styleRow, frameColorRow, digitsColorRow, graduationColorRow, digitsRow,
            dialRow, dialColorRow, hourHandColorRow, minuteHandColorRow, secondHandColorRow,
            frameRow, fontRow, dialPickRow, extraGraduationColorRow, extraGraduationRow,
            handsColorRow, graduationColorsRow, shadowRow, centerColorRow;
    SectionHeader graduationHeader, digitsHeader, frameHeader, dialHeader, handsHeader;
    /**
     * Four spacers, one between each pair of the five sections.
     */
    BlockView[] spacers;
    OffsetLayout layout;

    public SettingsView(Context context) {
        super(context);
        layout = new OffsetLayout(context);
        addView(layout);
        rows = new ArrayList<>();
        // Starts with an empty label that onRefresh fills in with the current graduation type
        // name; until then the row shows no text.
        styleRow = new SettingItem(context, "", layout, null, true, false, rows);
        styleRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                // Cycles graduationType through 0 to 5, wrapping from 5 to 0; calling onRefresh
                // right after replaces the check state SettingItem just flipped with one derived
                // from the new type, checked for any type but 0.
                if (MainActivity.settings.graduationType == 5) {
                    MainActivity.settings.graduationType = 0;
                } else {
                    MainActivity.settings.graduationType++;
                }
                // The battery position is recomputed for the new graduation type before the redraw
                // is requested.
                MainActivity.settings.updateBatteryPosition();
                onRefresh();
                MainActivity.requestRedraw(true);
                DisplayUtil.dirty = true;
            }

            @Override
            public void onRefresh() {
                styleRow.setChecked(MainActivity.settings.graduationType != 0);
                // The label is assigned directly and indexes graduationTypeNames by the type, so
                // that array needs an entry for each value from 0 to 5.
                styleRow.label = "Стиль:" + ClockWidgetRenderer.graduationTypeNames[MainActivity.settings.graduationType];
            }
        };
        // Bordered color rows show the current color in their swatch through swatchPaint. The
        // color picker is handed the row and its starting color.
        frameColorRow = new SettingItem(context, "Цвет обрамления", layout, null, false, true, rows);
        frameColorRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                // The last argument is false only for this row; every other color row passes true.
                MainActivity.colorPicker.show(frameColorRow, MainActivity.settings.bezelColor, false);
            }

            @Override
            public void onRefresh() {
                frameColorRow.swatchPaint.setColor(MainActivity.settings.bezelColor);
            }
        };
        digitsColorRow = new SettingItem(context, "Цвет числа", layout, null, false, true, rows);
        digitsColorRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                MainActivity.colorPicker.show(digitsColorRow, MainActivity.settings.textColor, true);
            }

            @Override
            public void onRefresh() {
                digitsColorRow.swatchPaint.setColor(MainActivity.settings.textColor);
            }
        };
        // graduationColor is also compared with graduationAddColor when graduationColorsRow picks
        // its starting color.
        graduationColorRow = new SettingItem(context, "Цвет градации", layout, null, false, true, rows);
        graduationColorRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                MainActivity.colorPicker.show(graduationColorRow, MainActivity.settings.graduationColor, true);
            }

            @Override
            public void onRefresh() {
                graduationColorRow.swatchPaint.setColor(MainActivity.settings.graduationColor);
            }
        };
        digitsRow = new SettingItem(context, "", layout, null, true, false, rows);
        digitsRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                // Cycles numbersType 0 to 4, wrapping from 4 to 0; e.g. tapping at 3 gives 4,
                // which unchecks this row and disables the font row.
                if (MainActivity.settings.numbersType == 4) {
                    MainActivity.settings.numbersType = 0;
                } else {
                    MainActivity.settings.numbersType++;
                }
                onRefresh();
                MainActivity.requestRedraw(true);
                DisplayUtil.dirty = true;
            }

            @Override
            public void onRefresh() {
                // fontRow is created further down this constructor, so this onRefresh must not run
                // before construction has finished.
                fontRow.setEnabled(MainActivity.settings.numbersType != 4);
                digitsRow.setChecked(MainActivity.settings.numbersType != 4);
                digitsRow.label = "Числа:" + ClockWidgetRenderer.numbersTypeNames[MainActivity.settings.numbersType];
            }
        };
        dialRow = new SettingItem(context, "Изображение циферблата", layout, null, true, false, rows);
        dialRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                // dialRow.checked already holds the flipped value, since SettingItem toggles
                // checkable rows before calling onTap.
                MainActivity.settings.drawFaceImg = dialRow.checked;
                MainActivity.requestRedraw(true);
                DisplayUtil.dirty = true;
            }

            @Override
            public void onRefresh() {
                // The dial image toggle is enabled only when an image exists, either flagged by
                // faceHasImg or held in memory.
                dialRow.setEnabled(MainActivity.settings.faceHasImg || MainActivity.settings.faceInMemory);
                dialRow.setChecked(MainActivity.settings.drawFaceImg);
            }
        };
        dialColorRow = new SettingItem(context, "Цвет циферблата", layout, null, false, true, rows);
        dialColorRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                MainActivity.colorPicker.show(dialColorRow, MainActivity.settings.faceColor, true);
            }

            @Override
            public void onRefresh() {
                dialColorRow.swatchPaint.setColor(MainActivity.settings.faceColor);
            }
        };
        hourHandColorRow = new SettingItem(context, "Цвет часовой стрелки", layout, null, false, true, rows);
        hourHandColorRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                // handColors index 0 belongs to the hour hand row, 1 to the minute row and 2 to
                // the second row.
                MainActivity.colorPicker.show(hourHandColorRow, MainActivity.settings.handColors[0], true);
            }

            @Override
            public void onRefresh() {
                hourHandColorRow.swatchPaint.setColor(MainActivity.settings.handColors[0]);
            }
        };
        minuteHandColorRow = new SettingItem(context, "Цвет минутной стрелки", layout, null, false, true, rows);
        minuteHandColorRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                MainActivity.colorPicker.show(minuteHandColorRow, MainActivity.settings.handColors[1], true);
            }

            @Override
            public void onRefresh() {
                minuteHandColorRow.swatchPaint.setColor(MainActivity.settings.handColors[1]);
            }
        };
        secondHandColorRow = new SettingItem(context, "Цвет секундной стрелки", layout, null, false, true, rows);
        secondHandColorRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                MainActivity.colorPicker.show(secondHandColorRow, MainActivity.settings.handColors[2], true);
            }

            @Override
            public void onRefresh() {
                secondHandColorRow.swatchPaint.setColor(MainActivity.settings.handColors[2]);
            }
        };
        // Toggles drawBezel; frameColorRow edits bezelColor separately.
        frameRow = new SettingItem(context, "Обрамление", layout, null, true, false, rows);
        frameRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                MainActivity.settings.drawBezel = frameRow.checked;
                MainActivity.requestRedraw(true);
                DisplayUtil.dirty = true;
            }

            @Override
            public void onRefresh() {
                frameRow.setChecked(MainActivity.settings.drawBezel);
            }
        };
        // Built with a null list, so it is outside rows; its enabled state is set by digitsRow's
        // onRefresh instead.
        fontRow = new SettingItem(context, "Выбрать шрифт", layout, null, false, false, null);
        fontRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                // Display type 0 opens page 3 and type 1 opens page 7; any other value opens no
                // page.
                if (MainActivity.settings.getNumbersDisplayType() == 0) {
                    MainActivity.settingsPanel.showPage(3);
                } else if (MainActivity.settings.getNumbersDisplayType() == 1) {
                    MainActivity.settingsPanel.showPage(7);
                }
                Log.e("", String.valueOf(MainActivity.settings.getNumbersDisplayType()));
            }

            @Override
            public void onRefresh() {

            }
        };
        dialPickRow = new SettingItem(context, "Выберите изображение циферблата", layout, null, false, false, null);
        dialPickRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                // Disabled before the picker opens so further taps do nothing; no code in this
                // view enables it again.
                dialPickRow.setEnabled(false);
                MainActivity.pickImage(false);
            }

            @Override
            public void onRefresh() {

            }
        };
        extraGraduationColorRow = new SettingItem(context, "Дополнительный цвет градуировки", layout, null, false, true, rows);
        extraGraduationColorRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                MainActivity.colorPicker.show(extraGraduationColorRow, MainActivity.settings.graduationAddColor, true);
            }

            @Override
            public void onRefresh() {
                extraGraduationColorRow.swatchPaint.setColor(MainActivity.settings.graduationAddColor);
            }
        };
        // Toggles drawGraduationAdd; the matching color is edited by extraGraduationColorRow.
        extraGraduationRow = new SettingItem(context, "Дополнительная градация", layout, null, true, false, rows);
        extraGraduationRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                MainActivity.settings.drawGraduationAdd = extraGraduationRow.checked;
                MainActivity.requestRedraw(true);
                DisplayUtil.dirty = true;
            }

            @Override
            public void onRefresh() {
                extraGraduationRow.setChecked(MainActivity.settings.drawGraduationAdd);
            }
        };
        handsColorRow = new SettingItem(context, "Установите цвет часовой и минутной стрелки", layout, null, false, false, null);
        handsColorRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                // Starts the picker at the hour hand color when the hour and minute colors match,
                // otherwise at the fixed dark gray 30, 30, 30.
                MainActivity.colorPicker.show(handsColorRow, MainActivity.settings.handColors[0] == MainActivity.settings.handColors[1] ? MainActivity.settings.handColors[0] : Color.argb(255, 30, 30, 30), true);
            }

            @Override
            public void onRefresh() {

            }
        };
        graduationColorsRow = new SettingItem(context, "Установить цвет градиента", layout, null, false, false, null);
        graduationColorsRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                // Same rule for the graduation colors: the shared color when main and additional
                // match, otherwise the fixed gray 15, 15, 15.
                MainActivity.colorPicker.show(graduationColorsRow, MainActivity.settings.graduationColor == MainActivity.settings.graduationAddColor ? MainActivity.settings.graduationColor : Color.argb(255, 15, 15, 15), true);
            }

            @Override
            public void onRefresh() {

            }
        };
        // Stored in numberShadows; layoutRows puts this row in the numbers section.
        shadowRow = new SettingItem(context, "Тени", layout, null, true, false, rows);
        shadowRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                MainActivity.settings.numberShadows = shadowRow.checked;
                MainActivity.requestRedraw(true);
                DisplayUtil.dirty = true;
            }

            @Override
            public void onRefresh() {
                shadowRow.setChecked(MainActivity.settings.numberShadows);
            }
        };
        // Edits buttonColor; this is the last row layoutRows places.
        centerColorRow = new SettingItem(context, "Цвет центра", layout, null, false, true, rows);
        centerColorRow.listener = new SettingItem.ItemListener() {
            @Override
            public void onTap() {
                MainActivity.colorPicker.show(centerColorRow, MainActivity.settings.buttonColor, true);
            }

            @Override
            public void onRefresh() {
                centerColorRow.swatchPaint.setColor(MainActivity.settings.buttonColor);
            }
        };
        // Headers and spacers are created here but positioned only in layoutRows.
        graduationHeader = new SectionHeader(context, layout, "Градация", true);
        digitsHeader = new SectionHeader(context, layout, "Числа", true);
        frameHeader = new SectionHeader(context, layout, "Обрамление", true);
        dialHeader = new SectionHeader(context, layout, "Циферблат", true);
        handsHeader = new SectionHeader(context, layout, "Стрелки", true);
        spacers = new BlockView[4];
        for (int i = 0; i < spacers.length; i++) {
            spacers[i] = new BlockView(context, layout);
        }
        // Must run after every row exists, since it positions all of them; a row it skips gets no
        // bounds or layout params.
        layoutRows();
    }

    /**
     * Stacks everything from a 5 dp top margin; each call returns the y just below what it placed,
     * e.g. with a 150 px rowHeight the five graduation rows take 750 px below their header.
     */
    public void layoutRows() {
        int nextY = DisplayUtil.dpToPx(5.0F);
        nextY = graduationHeader.layoutAt(nextY);
        nextY = styleRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
        nextY = extraGraduationRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
        nextY = graduationColorRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
        nextY = extraGraduationColorRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
        nextY = graduationColorsRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
        nextY = spacers[0].layoutAt(nextY);
        nextY = digitsHeader.layoutAt(nextY);
        nextY = digitsRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
        nextY = digitsColorRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
        nextY = fontRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
        nextY = shadowRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
        nextY = spacers[1].layoutAt(nextY);
        nextY = frameHeader.layoutAt(nextY);
        nextY = frameRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
        nextY = frameColorRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
        nextY = spacers[2].layoutAt(nextY);
        nextY = dialHeader.layoutAt(nextY);
        // In the dial section the color row comes before the image toggle and the image picker
        // row.
        nextY = dialColorRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
        nextY = dialRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
        nextY = dialPickRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
        nextY = spacers[3].layoutAt(nextY);
        nextY = handsHeader.layoutAt(nextY);
        // Hand rows run second, minute, hour, then the combined hour and minute color row.
        nextY = secondHandColorRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
        nextY = minuteHandColorRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
        nextY = hourHandColorRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
        nextY = handsColorRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
        // Its returned bottom is dropped; a row added below needs this call's return value as its
        // top.
        centerColorRow.placeWithPadding(0, nextY, DisplayUtil.screenWidth, SectionView.rowHeight);
    }
}
