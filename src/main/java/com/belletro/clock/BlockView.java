/*
 * A dark grey view that adds itself to an OffsetLayout at construction and is placed by layoutAt
 * using static left, width, height and topBase values that all instances share.
 */
package com.belletro.clock;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class BlockView extends View{

	public static int left;
	public static int topBase;
	public static int width, height;
	
	public BlockView(Context context, OffsetLayout layout) {
		super(context);
        setBackgroundColor(Color.DKGRAY);
        layout.addView(this);
	}
	
	/**
	 * Shifts top down by topBase, then returns top plus another topBase. With topBase 10, calls at
	 * 0 and then 20 place views at 10 and 30, so tops end up 2*topBase apart whatever the height
	 * is.
	 */
	public int layoutAt(int top) {
		top += topBase;
		setLayoutParams(new OffsetLayout.OffsetLayoutParams(left, top, width, height));
		return(top + topBase);
	}
}
