package com.belletro.clock;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/**
 * Text between rows: a section title, or a smaller hint paragraph that wraps to the content width.
 * It adds itself to the layout.
 */
public class SectionHeader extends TextView {

	public SectionHeader(Context context, OffsetLayout layout, String text, boolean title) {
		super(context);
		if (title) {
			setTextSize(SectionView.baseTextSize);
			setTypeface(Typeface.DEFAULT_BOLD);
			setTextColor(ColorUtils.lighterGray);
		} else {
			setTextSize(SectionView.hintTextSize);
			setTextColor(ColorUtils.lightGray);
		}
		setPadding(0, SettingItem.pad4, 0, SettingItem.pad4);
		setText(text);
		layout.addView(this);
	}

	/**
	 * Places the header at top, as tall as its text at the content width, and returns its bottom.
	 * A hidden header takes no room and returns top.
	 */
	public int layoutAt(int top) {
		if (getVisibility() == View.GONE) return top;
		measure(MeasureSpec.makeMeasureSpec(SectionView.contentWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setLayoutParams(new OffsetLayout.OffsetLayoutParams(SectionView.margin, top, SectionView.contentWidth, getMeasuredHeight()));
		return top + getMeasuredHeight();
	}
}
