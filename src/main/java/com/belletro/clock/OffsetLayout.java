/*
 * Lays out children at absolute x/y offsets from the padded top-left corner, each at its measured
 * size, with the offsets carried in OffsetLayoutParams. Measuring sizes the layout to the furthest
 * child right and bottom edges, resolved against the parent's specs. GONE children are ignored in
 * both passes.
 */
package com.belletro.clock;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class OffsetLayout extends ViewGroup {
	
	public OffsetLayout(Context context) {
		super(context);
	}

	/**
	 * Both layout passes cast child params to OffsetLayoutParams, so only that type is accepted.
	 */
	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return (p instanceof OffsetLayoutParams);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new OffsetLayoutParams(0 , 0, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				OffsetLayoutParams lp = (OffsetLayoutParams) child.getLayoutParams();
				int left = lp.offsetX + getPaddingLeft();
				int top = lp.offsetY + getPaddingTop();
				int right = left + child.getMeasuredWidth();
				int bottom = top + child.getMeasuredHeight();
				child.layout(left, top, right, bottom);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int finalW = 0;
		int finalH = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				OffsetLayoutParams lp = (OffsetLayoutParams) child.getLayoutParams();
				// A child at offset (10, 20) measuring 50x30 needs 60x50; padding isn't added
				// here.
				int tempW = lp.offsetX + child.getMeasuredWidth();
				int tempH = lp.offsetY + child.getMeasuredHeight();
				finalW = Math.max(finalW, tempW);
				finalH = Math.max(finalH, tempH);
			}
		}
		// resolveSize lets an EXACTLY spec override the content size and caps it under AT_MOST.
		finalW = resolveSize(finalW, widthMeasureSpec);
		finalH = resolveSize(finalH, heightMeasureSpec);
		setMeasuredDimension(finalW, finalH);
	}
	
	@Override
	public boolean shouldDelayChildPressedState() {
		return(false);
	}
	
	public static class OffsetLayoutParams extends ViewGroup.LayoutParams {
		
		public int offsetX, offsetY;
		
		public OffsetLayoutParams(int x, int y, int width, int height) {
			super(width, height);
			offsetX = x;
			offsetY = y;
		}
	}
}
