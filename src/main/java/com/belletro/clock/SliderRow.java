/*
 * Pairs a grey centred label above a SeekBar, adds both to the given OffsetLayout, and starts them
 * hidden. Callers then call layout to position them and show or hide to toggle them together.
 */
package com.belletro.clock;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SliderRow {

    public TextView label;
    public SeekBar slider;

    public SliderRow(Context context, OffsetLayout offsetLayout, int max) {
        slider = new SeekBar(context);
        label = new TextView(context);
        label.setTextSize(SectionView.smallTextSize);
        label.setTextColor(Color.LTGRAY);
        slider.setMax(max);
        label.setGravity(Gravity.CENTER);

        offsetLayout.addView(label);
        offsetLayout.addView(slider);

        hide();
    }

    /**
     * Places the label in a half-row band starting at top, then places the slider 32 dp high just
     * below it, and returns the next free top. Example with rowHeight 180, density 3 and
     * bottomMargin 24: from top 0 the slider starts at 90, and the method returns 90 + 96 + 24 =
     * 210.
     */
    public int layout(int top, int bottomMargin) {
        OffsetLayout.OffsetLayoutParams lp = new OffsetLayout.OffsetLayoutParams(SectionView.margin, top, SectionView.contentWidth, SectionView.rowHeight / 2);
        label.setLayoutParams(lp);

        top += SectionView.rowHeight / 2;
        lp = new OffsetLayout.OffsetLayoutParams(SectionView.margin, top, SectionView.contentWidth, DisplayUtil.dp(32));
        slider.setLayoutParams(lp);
        slider.setPadding(DisplayUtil.dp(17), 0, DisplayUtil.dp(17), 0);
        top += DisplayUtil.dp(32) + bottomMargin;

        return top;
    }

    public void hide() {
        slider.setVisibility(View.GONE);
        label.setVisibility(View.GONE);
    }

    public void show() {
        slider.setVisibility(View.VISIBLE);
        label.setVisibility(View.VISIBLE);
    }
}
