/*
 * Builds a scrolling column with one tappable row for each roman font in ClockAssets.fonts and
 * records each font's row in its romanRow field, which is how updateSelection finds the row for
 * settings.romanFontNr. Tapping a font other than the current one stores its index in settings,
 * moves the highlight, requests a redraw and sets DisplayUtil.dirty.
 */
package com.belletro.clock;

import android.content.Context;
import android.widget.ScrollView;

/**
 * Lists only fonts marked roman, one row each, and keeps the row for settings.romanFontNr
 * highlighted.
 */
public class DialListView extends ScrollView {

	OffsetLayout container;
	SettingItem [] items;
	int selectedIndex;


	public DialListView(Context context) {
		super(context);
		container = new OffsetLayout(context);
		this.addView(container);
		
		// The first pass only counts roman fonts so the array is sized exactly, and the fill loop
		// below uses the same test in the same order, so listIndex stays within it.
		int visibleCount = 0;
		for (int i= 0;i<ClockAssets.fonts.length;i++) {
			if (ClockAssets.fonts[i].roman) visibleCount++;
		}
		items = new SettingItem[visibleCount];

		int top = 0;
		int listIndex = 0;

		for (int i= 0;i<ClockAssets.fonts.length;i++) {
			if (ClockAssets.fonts[i].roman) {

				items[listIndex] = new SettingItem(context,"",container,null,false,false,null);
				items[listIndex].applyFont(i,false); 
				
				// Maps font to row, e.g. roman fonts at indices 0 and 2 get rows 0 and 1, so font
				// 2 has romanRow 1.
				ClockAssets.fonts[i].romanRow = listIndex;
				
				final int fontIndex = i;
				items[listIndex].listener = new SettingItem.ItemListener() {
					@Override
					public void onTap() {
						if (MainActivity.settings.romanFontNr != fontIndex) {
							MainActivity.settings.romanFontNr = fontIndex;
							updateSelection();
							MainActivity.requestRedraw(true);
							DisplayUtil.dirty = true;
						}
					}
					@Override
					public void onRefresh() {}			
				};
				// placeWithPadding returns the top for the next row, so rows stack in font order.
				top = items[listIndex].placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);

				listIndex++;
			}
		}
	}

	/**
	 * romanFontNr must name a roman font, because only those get a romanRow in the constructor.
	 */
	public void updateSelection() {

		// selectedIndex starts at 0 as an int field, so the first call clears row 0 before it
		// highlights the current font's row.
		if (selectedIndex != -1) items[selectedIndex].setSelected(false);
		selectedIndex = ClockAssets.fonts[MainActivity.settings.romanFontNr].romanRow;
		items[selectedIndex].setSelected(true);
		
	}	




}
