package com.belletro.clock;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Pixel sizes read by the hand-drawn rows and the crop editor. SectionView sets them before it
 * builds its rows.
 */
public class Dimensions {

	/**
	 * Label size of a row: SectionView.smallTextSize in sp.
	 */
	public static float textSize;

	/**
	 * Height of the system navigation bar, or 0 where the system defines none.
	 */
	public static int navBarHeight;

	static void init(Context context) {
		Resources res = context.getResources();
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, SectionView.smallTextSize, res.getDisplayMetrics());
		int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
		navBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;
	}
}
