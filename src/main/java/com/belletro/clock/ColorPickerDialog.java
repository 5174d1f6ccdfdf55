/*
 * Full-screen overlay for choosing a color. A half-transparent black backdrop holds a panel with
 * the color picker, a pair of swatches with an arrow image between them (the left shows the
 * starting color, the right the live color), and OK and Cancel items. The constructor builds the
 * views and sizes the swatches once. show then records the SettingItem being edited, loads its
 * color, toggles the alpha slider and lays everything out for the orientation and alpha setting.
 * The picker reports each change through onColorChanged, and getColor reads the current choice.
 */
package com.belletro.clock;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class ColorPickerDialog extends OffsetLayout implements ColorPicker.OnColorChangedListener {
	private int viewWidth;
	private int viewHeight;

    ImageView arrowView;

	OffsetLayout panel;
	private int panelWidth;
	private int panelHeight;
	private ColorPicker colorPicker;
	private ColorSwatchView leftSwatch;
	private ColorSwatchView rightSwatch;
	public SettingItem okButton;
	public SettingItem cancelButton;
	private int margin;
	private int buttonWidth;
	private int buttonHeight;
	private int rowHeight;
	private int swatchWidth;
	private int bottomInset;
	public SettingItem target;

	public ColorPickerDialog(Context context, int viewWidth, int viewHeight) {
		super(context);
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;

		setBackgroundColor(Color.argb(125, 0, 0, 0));
		setLayoutParams(new OffsetLayoutParams(0, 0, this.viewWidth, this.viewHeight));

		panel = new OffsetLayout(context);
		panel.setBackgroundColor(ColorUtils.grayOf(100));
		addView(panel);

		colorPicker = new ColorPicker(context);
		leftSwatch = new ColorSwatchView(context);
		rightSwatch = new ColorSwatchView(context);
        arrowView = new ImageView(context);

		okButton = new SettingItem(context, context.getString(android.R.string.ok), panel, null, false, false, null);
		cancelButton = new SettingItem(context, context.getString(android.R.string.cancel), panel, null, false, false, null);
		okButton.compact = true;
		cancelButton.compact = true;

		margin = ColorPicker.spacing;
		bottomInset = ColorPicker.hueBarWidth - ColorPicker.alphaBarHeight;
		rowHeight = (int) (0.75f * SectionView.rowHeight);
		// Swatch and arrow heights are always 30 dp.
		buttonHeight = DisplayUtil.dpToPx(30.0f);
		// Despite its name, this local is a width: it equals what show computes as panelWidth in
		// landscape with alpha, taken from the shorter side of the view. It shadows the
		// panelHeight field, which stays 0 until show runs.
		int panelHeight = (int) (0.95f * (this.viewHeight < this.viewWidth ? this.viewHeight : this.viewWidth) - bottomInset - DisplayUtil.dpToPx(60.0f)) - margin - rowHeight - margin - buttonHeight + bottomInset;
		buttonWidth = (int) ((panelHeight - margin * 3) / 2.0f);
		// Two swatches, the buttonHeight-wide arrow gap and two margins span that width, and show
		// does not recompute this. Example: a width of 600 with margin 10 and buttonHeight 90
		// gives (600 - 20 - 90) / 2 = 245.
		swatchWidth = (panelHeight - margin * 2 - buttonHeight) / 2;

		leftSwatch.layout(swatchWidth, buttonHeight);
		rightSwatch.layout(swatchWidth, buttonHeight);

		panel.addView(colorPicker);
		panel.addView(leftSwatch);
		panel.addView(rightSwatch);
        panel.addView(arrowView);

        AssetManager assets = context.getAssets();
        try (InputStream in = assets.open("gfx/color_arrow.png")) {
            arrowView.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException ex) {
            ex.printStackTrace();
        }

		colorPicker.setId(R.id.cpv);
		leftSwatch.setId(R.id.cpo);
		rightSwatch.setId(R.id.cpn);

		colorPicker.setOnColorChangedListener(this);
		leftSwatch.setColor(0x00000000);
		colorPicker.setColorInternal(0x0, false);
	}

	@Override
	public void onColorChanged(int color) {
		rightSwatch.setColor(color);
	}

	public void show(SettingItem item, int color, boolean enableAlpha) {
		setVisibility(View.VISIBLE);
		target = item;
		setColor(color);
		setAlphaSliderVisible(enableAlpha);

		int top;
		// In landscape the panel sits 60 dp from the top and its height is fixed first. The width
		// is what remains after the swatch row, the button row and the margins; hiding the alpha
		// slider adds alphaBarHeight plus one margin of width.
		if (viewHeight < viewWidth) {
			panelHeight = (int) (0.95f * viewHeight - bottomInset) - DisplayUtil.dpToPx(60.0f);
			if (enableAlpha)
				panelWidth = panelHeight - margin - rowHeight - margin - buttonHeight + bottomInset;
			else
				panelWidth = panelHeight - margin - rowHeight - margin - buttonHeight + bottomInset + ColorPicker.alphaBarHeight + margin;
			top = DisplayUtil.dpToPx(60.0f);
		} else {
			panelWidth = (int) (0.8f * viewWidth);
			if (enableAlpha)
				panelHeight = panelWidth + margin + rowHeight + margin + buttonHeight - bottomInset;
			else
				panelHeight = panelWidth + rowHeight + margin + buttonHeight - bottomInset - ColorPicker.alphaBarHeight;
			top = viewHeight / 2 - panelHeight / 2;
		}

		// Centred horizontally. Example: viewWidth 1080 and panelWidth 864 give 108.
		int left = viewWidth / 2 - panelWidth / 2;
		// Two buttons and three margins (left edge, middle, right edge) share the panel width;
		// this replaces the constructor's value.
		buttonWidth = (int) ((panelWidth - margin * 3) / 2.0f);

		OffsetLayout.OffsetLayoutParams panelLayout = new OffsetLayout.OffsetLayoutParams(left, top, panelWidth, panelHeight);
		panel.setLayoutParams(panelLayout);

		if (enableAlpha) {
			OffsetLayout.OffsetLayoutParams colorPickerLayout = new OffsetLayout.OffsetLayoutParams(0, 0, panelWidth, panelWidth - bottomInset);
			colorPicker.setLayoutParams(colorPickerLayout);
		} else {
			OffsetLayout.OffsetLayoutParams colorPickerLayout = new OffsetLayout.OffsetLayoutParams(0, 0, panelWidth, panelWidth - bottomInset - ColorPicker.alphaBarHeight - margin);
			colorPicker.setLayoutParams(colorPickerLayout);
		}

		// The swatches sit one margin above the button row and flank the centred arrow: the left
		// one ends and the right one starts half an arrow width from the centre line.
		OffsetLayout.OffsetLayoutParams leftSwatchLayout = new OffsetLayout.OffsetLayoutParams(panelWidth / 2 - swatchWidth - buttonHeight / 2, panelHeight - margin - rowHeight - margin - buttonHeight, swatchWidth, buttonHeight);
		leftSwatch.setLayoutParams(leftSwatchLayout);

		OffsetLayout.OffsetLayoutParams rightSwatchLayout = new OffsetLayout.OffsetLayoutParams(panelWidth / 2 + buttonHeight / 2, panelHeight - margin - rowHeight - margin - buttonHeight, swatchWidth, buttonHeight);
		rightSwatch.setLayoutParams(rightSwatchLayout);

		okButton.place(panelWidth - margin - buttonWidth, panelHeight - margin - rowHeight, buttonWidth, rowHeight);
		cancelButton.place(margin, panelHeight - margin - rowHeight, buttonWidth, rowHeight);

        int arrowSize = buttonHeight;
        OffsetLayout.OffsetLayoutParams arrowLayout = new OffsetLayout.OffsetLayoutParams(panelWidth / 2 - arrowSize / 2,
                panelHeight - margin - rowHeight - margin - buttonHeight, arrowSize, arrowSize);
        arrowView.setLayoutParams(arrowLayout);
	}

	public int getColor() {
		return colorPicker.getColor();
	}

	/**
	 * Consumes every touch that reaches the overlay, so taps on the backdrop do not fall through
	 * to views underneath.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return true;
	}

	public void setAlphaSliderVisible(boolean enable) {
		colorPicker.setAlphaSliderVisible(enable);
	}

	public void setColor(int color) {
		leftSwatch.setColor(color);
		colorPicker.setColorInternal(color, true);
	}
}
