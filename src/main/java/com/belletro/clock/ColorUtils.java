/*
 * Static color helpers, plus interface grays built from them; these constants are computed once,
 * when the class is loaded.
 */
package com.belletro.clock;

import android.graphics.Color;

public class ColorUtils {
	public static final int panelColor = shade(30);
	static final int shadowColor = shade(15);
	static final int lightGray = grayOf(195);
	static final int lighterGray = grayOf(205);
	static final int itemDisabledText = grayOf(100);
	static final int itemBackground = shade(60);
	static final int itemSelectedBackground = Color.argb(255, 61, 102, 163);
	static final int itemText = shade(215);
	static final int itemDisabledBackground = shade(35); 
	static final int itemPressedBackground = shade(85);
	static final int itemSelectedText = grayOf(255);

	static public int grayOf(int val) {
		return Color.argb(255, val, val, val);
	}

	/**
	 * Scales each RGB channel by a percentage, clamps it to 0..255 and forces full alpha. For
	 * example, rf 10 turns red 200 into 220, and rf -100 sets red to 0.
	 */
	static public int scaleColor(int color, float rf, float gf, float bf) {
		int r = (int) (Color.red(color) * ((rf / 100) + 1f));
		int g = (int) (Color.green(color) * ((gf / 100) + 1f));
		int b = (int) (Color.blue(color) * ((bf / 100) + 1f));
		return Color.argb(255, clampChannel(r), clampChannel(g), clampChannel(b));
	}

	/**
	 * Adds the same shift to each RGB channel, clamped to 0..255, and keeps the original alpha.
	 */
	static public int shiftColor(int color, int shift) {
		int a = (color >> 24) & 0xFF;
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = (color & 0xFF);
		return Color.argb(a, clampChannel(r + shift), clampChannel(g + shift), clampChannel(b + shift));
	}
	
	static public int clamp(int val, int min, int max) {
		return Math.max(min, Math.min(val, max));
	}
	
	/**
	 * Returns a gray with green raised 1% and blue raised 4%, which gives it a slight blue tint;
	 * shade(45) is (45, 45, 46).
	 */
	static public int shade(int delta) {
		int color = grayOf(delta);
		return scaleColor(color, 0f, 1f, 4f);
	}
	
	static public int clampChannel(int val) {
		return clamp(val, 0, 255);
	}


}
