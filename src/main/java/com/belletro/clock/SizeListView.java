/*
 * Builds a scrolling list with one row for each entry of ClockAssets.sizes and keeps the row for
 * ClockWidgetRenderer.maxWidgetSize highlighted. A tap on a different size moves the highlight,
 * stores and saves the size index, reapplies each widget renderer's stored size, and rewrites the
 * resolution row label in the general settings view.
 */
package com.belletro.clock;

import android.content.Context;
import android.util.Log;
import android.widget.ScrollView;

public class SizeListView extends ScrollView {

	OffsetLayout container;
	SettingItem [] items;
	int selectedIndex;


	public SizeListView(Context context) {
		super(context);
		container = new OffsetLayout(context);
		this.addView(container);

		items = new SettingItem[ClockAssets.sizes.length];

		int top = 0;
		for (int i= 0;i<items.length;i++) {

			// list shows the sizes from largest to smallest
			final int sizeIndex = (items.length-1)-i;
			
			items[i] = new SettingItem(context,String.valueOf(ClockAssets.sizes[sizeIndex]) + "px",container,null,false,false,null);
			final int position = i;
			items[i].listener = new SettingItem.ItemListener() {
				@Override
				public void onTap() {

					if (ClockWidgetRenderer.maxWidgetSize != sizeIndex) {
						
						if (selectedIndex != -1) items[selectedIndex].setSelected(false);
						
						selectedIndex = position;

						items[selectedIndex].setSelected(true);

						ClockWidgetRenderer.maxWidgetSize = sizeIndex;

						ClockWidgetRenderer.saveMaxSize(MainActivity.activity);

						for (ClockWidgetRenderer renderer : ClockWidget.widgetMap.values()){
							renderer.applySize(renderer.storedSize);
						}

						MainActivity.settingsPanel.generalView.resolutionRow.label = "Максимальное разрешение:" + items[position].label;


					}
				} 
				@Override
				public void onRefresh() {}			
			};
			top = items[i].placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);

		}
		updateSelection();
	}

	public void updateSelection() {
		
		if (selectedIndex != -1) items[selectedIndex].setSelected(false);
		selectedIndex = (ClockAssets.sizes.length -1) - ClockWidgetRenderer.maxWidgetSize;
		items[selectedIndex].setSelected(true);
		Log.e("", "MAXSIZENR: " + String.valueOf(ClockWidgetRenderer.maxWidgetSize) + " , SELECTEDNR: " + String.valueOf(selectedIndex));
	}	




}
