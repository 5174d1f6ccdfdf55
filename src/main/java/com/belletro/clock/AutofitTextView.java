package com.belletro.clock;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text shrinks to fit its width within its maximum lines, through AutofitHelper.
 */
public class AutofitTextView extends TextView {

	private AutofitHelper helper;

	public AutofitTextView(Context context) {
		super(context);
		helper = AutofitHelper.create(this, null, 0);
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		// TextView's own constructor may call this before the helper exists.
		if (helper != null) helper.setMaxLines(maxLines);
	}

	/**
	 * The largest size, in sp, that the text is fitted from.
	 */
	public void setMaxTextSize(float size) {
		helper.setTextSize(size);
	}

	/**
	 * The smallest size, in sp, that the text may shrink to.
	 */
	public void setMinTextSize(int minSize) {
		helper.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, minSize);
	}
}
