/*
 * Builds a scrolling column with one tappable row for each arabic font in ClockAssets.fonts and
 * stores each font's row number in its arabicRow field, which updateSelection uses to find the row
 * for settings.arabicFontNr. Choosing a font other than the current one saves its index to
 * settings, moves the highlight, requests a redraw and sets DisplayUtil.dirty.
 */
package com.belletro.clock;

import android.content.Context;
import android.widget.ScrollView;

/**
 * Lists only fonts marked arabic, one row each, and keeps the row for settings.arabicFontNr
 * highlighted.
 */
public class FaceListView extends ScrollView {

	OffsetLayout container;
	SettingItem [] items;
	int selectedIndex;


	public FaceListView(Context context) {
		super(context);
		container = new OffsetLayout(context);
		this.addView(container);
		
		// Counting first sizes items exactly, because the fill loop applies the same arabic test
		// in the same order.
		int visibleCount = 0;
		for (int i= 0;i<ClockAssets.fonts.length;i++) {
			if (ClockAssets.fonts[i].arabic) visibleCount++;
		}
		items = new SettingItem[visibleCount];

		int top = 0;
		int listIndex = 0;

		for (int i= 0;i<ClockAssets.fonts.length;i++) {
			if (ClockAssets.fonts[i].arabic) {

				items[listIndex] = new SettingItem(context,"",container,null,false,false,null);
				items[listIndex].applyFont(i,true); 
				
				// Maps font to row, e.g. arabic fonts at indices 1 and 4 get rows 0 and 1, so font
				// 4 has arabicRow 1.
				ClockAssets.fonts[i].arabicRow = listIndex;
				
				final int fontIndex = i;
				items[listIndex].listener = new SettingItem.ItemListener() {
					@Override
					public void onTap() {
						if (MainActivity.settings.arabicFontNr != fontIndex) {
							MainActivity.settings.arabicFontNr = fontIndex;
							updateSelection();
							MainActivity.requestRedraw(true);
							DisplayUtil.dirty = true;
						}
					}
					@Override
					public void onRefresh() {}			
				};
				top = items[listIndex].placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);

				listIndex++;
			}
		}
	}

	/**
	 * arabicFontNr must name an arabic font, because only those get an arabicRow in the constructor.
	 */
	public void updateSelection() {

		// On the first call selectedIndex still holds its default 0, so row 0 is cleared before
		// the current font's row is highlighted.
		if (selectedIndex != -1) items[selectedIndex].setSelected(false);
		selectedIndex = ClockAssets.fonts[MainActivity.settings.arabicFontNr].arabicRow;
		items[selectedIndex].setSelected(true);
		
	}	




}
