/*
 * Holds the process-wide drawing state for the clock: shared Paints and the AssetManager, set up
 * lazily by initResources, plus a bitmap cache addressed by size tier and slot, and per-tier
 * reference counts that decide when cached bitmaps are recycled. Callers change tiers through
 * switchSize, which allocates the arrays via ensureBuffers and then loads or releases a tier
 * through loadSize and unloadSize, both synchronized on the class. initResources must run before
 * any bitmap is decoded, because decodeAsset reads the static assets field. The class also carries
 * the font and theme tables, and applyTheme copies one numbered preset into a
 * ClockWidgetRenderer's fields.
 */
package com.belletro.clock;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ClockAssets {
	/**
	 * These stay null until initResources runs, and every caller shares the same instances, so
	 * changing a setting on one changes it everywhere.
	 */
	public static Paint bitmapPaint;
	public static Paint darkPaint;
	/**
	 * Taken from the first Context passed to initResources and never replaced; decodeAsset throws
	 * NullPointerException if it is used before then.
	 */
	static AssetManager assets;

	/**
	 * ensureBuffers allocates this as sizes.length rows of ten slots. loadSize fills slots 0, 1
	 * and 5 to 9, and a null slot means not loaded yet or already recycled.
	 */
	static Bitmap[][] bitmapCache; // [size index][bitmap slot]
	/**
	 * Pixel sizes of the asset tiers. A size index picks one and names the asset folder, so index
	 * 2 reads from clock_gfx/512/.
	 */
	public static final int[] sizes = new int[] { 128, 256, 512, 1024, 2048 };

	public static final Item[] fonts = new Item[] {
		new Item("n_a",	true, true),
		new Item("n_alex_brush", true, false),
		new Item("n_amble", true, false),
		new Item("n_bebas", true, true),
		new Item("n_caviar_dreams", true, true),
		new Item("n_old_london", true, false),
		new Item("n_olde_english", true, false),
		new Item("n_optimus_princeps", true, true),
		new Item("n_ostrich_sans", true, true),
		new Item("n_pixel_arial", true, true),
	};

	/**
	 * Two rows, each with one value per entry of fonts, ten in all.
	 */
	public static  final float[][] fontWidths = new float[][] {
		{ 1.359375f, 1.2265625f, 1.4179688f, 1.0820312f, 1.2285156f, 1.5566406f, 1.7265625f, 1.5214844f, 1.453125f, 1.0f },
		{ 1.3886719f, 1.2753906f, 1.4863281f, 1.1210938f, 1.2285156f, 1.4511719f, 1.0820312f, 1.3027344f, 1.453125f, 1.0f },
	};

	/**
	 * Display names in theme-number order: index n names the preset that applyTheme(w, n) sets, so
	 * the 23 names cover themes 0 to 22, and a new theme needs both an entry here and a branch
	 * there.
	 */
	public static final String[] themeNames = new String[] {
		"Black", "White", "Red", "Glass", "Minimal Orange", "Minimal Purple", "Minimal White", "Roman Black",
		"Minimal Pixel", "Roman Prime", "Victorian", "London", "Old London", "Blue", "Newgate", "Orange", "Pink",
		"Paper Red", "Gray", "Chronometer", "Modern", "Plain White", "Transparent",
	};

	/**
	 * Perceived brightness, taken as the square root of a weighted sum of squared channels. Alpha
	 * is ignored and the weights add up to 1, so the result stays within 0 to 255. Example: pure
	 * red 0xffff0000 gives sqrt(255² × 0.241) ≈ 125.2, truncated to 125; pure green gives 211.
	 */
	public static int luminance(int color) {
		int r = ((color >> 16) & 0xff);
		int g = ((color >> 8) & 0xff);
		int b = ((color >> 0) & 0xff);

		return (int)Math.sqrt(g * g * 0.691 + r * r * 0.241 + b * b * 0.068);
	}

	/**
	 * Returns null when the asset cannot be opened (the stack trace is printed, not rethrown) or
	 * when BitmapFactory cannot decode it; try-with-resources closes the stream either way.
	 */
	public static Bitmap decodeAsset(String filename) {
		Bitmap bmp = null;
		try (InputStream in = assets.open(filename)) {
			bmp = BitmapFactory.decodeStream(in);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return bmp;
	}

	/**
	 * One count per entry of sizes: how many loadSize calls on that tier are not yet matched by an
	 * unloadSize. A tier's bitmaps are recycled only while its count is 0.
	 */
	public volatile static int[] refCounts; // [sizes]

	/**
	 * Each array is created only when null, so repeated calls keep the cached bitmaps and counts.
	 * switchSize calls this first; loadSize, unloadSize and recycleBitmap index these arrays
	 * directly and throw NullPointerException if it has not run.
	 */
	public static void ensureBuffers() {
		if (ClockAssets.bitmapCache == null)
			ClockAssets.bitmapCache = new Bitmap[ClockAssets.sizes.length][10];
		if (ClockAssets.refCounts == null) {
			ClockAssets.refCounts = new int[ClockAssets.sizes.length];
		}
	}

	/**
	 * Frees a slot only when no references remain on its tier. Clearing the slot to null lets a
	 * later loadBitmap decode it again instead of handing out a recycled bitmap.
	 */
	static void recycleBitmap(int sizeIdx, int itemIndex) {
		if (refCounts[sizeIdx] == 0 && bitmapCache[sizeIdx][itemIndex] != null) {
			bitmapCache[sizeIdx][itemIndex].recycle();
			bitmapCache[sizeIdx][itemIndex] = null;
		}
	}

	/**
	 * Decodes only empty slots, so repeated loads of a tier reuse what is cached. Example: sizeIdx
	 * 2 with hour_round reads clock_gfx/512/hour_round.png. A failed decode leaves the slot null,
	 * so the next load tries again.
	 */
	static void loadBitmap(int sizeIdx, int itemIndex, String assetName) {
		if (bitmapCache[sizeIdx][itemIndex] == null)
			bitmapCache[sizeIdx][itemIndex] = decodeAsset("clock_gfx/" + sizes[sizeIdx] + "/" + assetName + ".png");
	}

	/**
	 * Each field is set only while it is still null, so repeated calls keep the first instances
	 * and only the first Context's AssetManager.
	 */
	static void initResources(Context context) {
		if (bitmapPaint == null) {
			bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		}

		if (darkPaint == null) {
			darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			// LightingColorFilter multiplies each color channel by the matching channel of
			// 0xff000000, which is 0, and adds 0, so bitmaps drawn with darkPaint keep their alpha
			// but turn solid black.
			darkPaint.setColorFilter(new LightingColorFilter(0xff000000, 0));
		}

		if (assets == null) {
			assets = context.getAssets();
		}
	}

	/**
	 * Builds a new Path on every call and shifts all three points down by yOffset, so the same
	 * triangle coordinates can be drawn at several heights.
	 */
	public static void drawTriangle(Canvas canvas, Paint paint, float p1x, float p1y, float p2x, float p2y, float p3x, float p3y, float yOffset) {
		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(p1x, p1y + yOffset);
		path.lineTo(p2x, p2y + yOffset);
		path.lineTo(p3x, p3y + yOffset);
		path.close();
		canvas.drawPath(path, paint);
	}

	/**
	 * Every branch writes the same set of renderer fields, so switching presets fully replaces the
	 * previous one. A theme outside 0 to 22 matches no branch and leaves the renderer unchanged.
	 */
	public static void applyTheme(ClockWidgetRenderer w, int theme) {
		// Themes 0 and 1 spell colors with Color.argb and the others with hex ARGB literals; both
		// forms give the same ints, e.g. Color.argb(255, 15, 15, 15) is 0xff0f0f0f.
		if (theme == 0) { // BLACK
			w.drawGraduationAdd = true;
			w.graduationType = 1;
			w.numbersType = 0;
			w.drawBezel = true;
			w.bezelColor = Color.argb(255, 15, 15, 15);
			w.textColor = Color.argb(255, 15, 15, 15);
			w.graduationColor = Color.argb(255, 15, 15, 15);
			w.graduationAddColor = Color.argb(255, 15, 15, 15);
			w.faceColor = Color.argb(255, 245, 245, 245);
			w.setHandColor(0, Color.argb(255, 35, 35, 35));
			w.setHandColor(1, Color.argb(255, 35, 35, 35));
			w.setHandColor(2, Color.argb(255, 210, 30, 30));
			w.arabicFontNr = 0;
			w.romanFontNr = 0;
			w.numberShadows = false;
			w.setButtonColor(Color.argb(255, 50, 50, 50));
		} else if (theme == 1) { // WHITE
			w.drawGraduationAdd = true;
			w.graduationType = 1;
			w.numbersType = 0;
			w.drawBezel = true;
			w.bezelColor = Color.argb(255, 250, 250, 250);
			w.textColor = Color.argb(255, 245, 245, 245);
			w.graduationColor = Color.argb(255, 245, 245, 245);
			w.graduationAddColor = Color.argb(255, 245, 245, 245);
			w.faceColor = Color.argb(255, 35, 35, 35);
			w.setHandColor(0, Color.argb(255, 235, 235, 235));
			w.setHandColor(1, Color.argb(255, 235, 235, 235));
			w.setHandColor(2, Color.argb(255, 210, 30, 30));
			w.arabicFontNr = 0;
			w.romanFontNr = 0;
			w.numberShadows = false;
			w.setButtonColor(Color.argb(255, 225, 225, 225));
		} else if (theme == 2) { // RED
			w.drawGraduationAdd = true;
			w.graduationType = 3;
			w.numbersType = 0;
			w.drawBezel = true;
			w.bezelColor = 0xffc42424;
			w.textColor = 0xff0f0f0f;
			w.graduationColor = 0xff0f0f0f;
			w.graduationAddColor = 0xff0f0f0f;
			w.faceColor = 0xfff5f5f5;
			w.setHandColor(0, 0xff232323);
			w.setHandColor(1, 0xff232323);
			w.setHandColor(2, 0xffd21e1e);
			w.arabicFontNr = 4;
			w.romanFontNr = 4;
			w.numberShadows = false;
			w.setButtonColor(0xff323232);
		} else if (theme == 3) { // GLASS
			w.drawGraduationAdd = true;
			w.graduationType = 2;
			w.numbersType = 0;
			w.drawBezel = true;
			w.bezelColor = 0xff313131;
			w.textColor = 0xff0f0f0f;
			w.graduationColor = 0xff0f0f0f;
			w.graduationAddColor = 0xff0f0f0f;
			// An alpha byte of 0x67 (103 of 255) makes this face color partly transparent.
			w.faceColor = 0x67b6dfff;
			w.setHandColor(0, 0xff232323);
			w.setHandColor(1, 0xff232323);
			w.setHandColor(2, 0xffd21e1e);
			w.arabicFontNr = 3;
			w.romanFontNr = 3;
			w.numberShadows = false;
			w.setButtonColor(0xff323232);
		} else if (theme == 4) { // MINIMAL ORANGE
			w.drawGraduationAdd = true;
			w.graduationType = 0;
			w.numbersType = 2;
			w.drawBezel = false;
			w.bezelColor = 0xff0f0f0f;
			w.textColor = 0xff0f0f0f;
			w.graduationColor = 0xff0f0f0f;
			w.graduationAddColor = 0xff0f0f0f;
			w.faceColor = 0xffffb43b;
			w.setHandColor(0, 0xff232323);
			w.setHandColor(1, 0xff232323);
			w.setHandColor(2, 0xffe9e9e9);
			w.arabicFontNr = 8;
			w.romanFontNr = 8;
			w.numberShadows = false;
			w.setButtonColor(0xff323232);
		} else if (theme == 5) { // MINIMAL PURPLE
			w.drawGraduationAdd = true;
			w.graduationType = 0;
			w.numbersType = 2;
			w.drawBezel = false;
			w.bezelColor = 0xff0f0f0f;
			w.textColor = 0xff0f0f0f;
			w.graduationColor = 0xff0f0f0f;
			w.graduationAddColor = 0xff0f0f0f;
			w.faceColor = 0xffc567d8;
			w.setHandColor(0, 0xff232323);
			w.setHandColor(1, 0xff232323);
			w.setHandColor(2, 0xffe9e9e9);
			w.arabicFontNr = 8;
			w.romanFontNr = 8;
			w.numberShadows = false;
			w.setButtonColor(0xff383838);
		} else if (theme == 6) { // MINIMAL WHITE
			w.drawGraduationAdd = true;
			w.graduationType = 0;
			w.numbersType = 2;
			w.drawBezel = false;
			w.bezelColor = 0xff0f0f0f;
			w.textColor = 0xff0f0f0f;
			w.graduationColor = 0xff0f0f0f;
			w.graduationAddColor = 0xff0f0f0f;
			w.faceColor = 0xffe8e8e8;
			w.setHandColor(0, 0xff232323);
			w.setHandColor(1, 0xff232323);
			w.setHandColor(2, 0xffd21e1e);
			w.arabicFontNr = 4;
			w.romanFontNr = 8;
			w.numberShadows = false;
			w.setButtonColor(0xff323232);
		} else if (theme == 7) { // ROMAN BLACK
			w.drawGraduationAdd = true;
			w.graduationType = 4;
			w.numbersType = 1;
			w.drawBezel = true;
			w.bezelColor = 0xff0f0f0f;
			w.textColor = 0xff0f0f0f;
			w.graduationColor = 0xff0f0f0f;
			w.graduationAddColor = 0xff0f0f0f;
			w.faceColor = 0xfff5f5f5;
			w.setHandColor(0, 0xff232323);
			w.setHandColor(1, 0xff232323);
			w.setHandColor(2, 0xffd21e1e);
			w.arabicFontNr = 0;
			w.romanFontNr = 0;
			w.numberShadows = false;
			w.setButtonColor(0xff323232);
		} else if (theme == 8) { // MINIMAL PIXEL
			w.drawGraduationAdd = true;
			w.graduationType = 0;
			w.numbersType = 0;
			w.drawBezel = false;
			w.bezelColor = 0xfffafafa;
			w.textColor = 0xfff5f5f5;
			w.graduationColor = 0xfff5f5f5;
			w.graduationAddColor = 0xfff5f5f5;
			// Alpha 0 makes this face color fully transparent, and the button color set below is
			// transparent as well.
			w.faceColor = 0x00232323;
			w.setHandColor(0, 0xffebebeb);
			w.setHandColor(1, 0xffebebeb);
			w.setHandColor(2, 0xffebebeb);
			w.arabicFontNr = 9;
			w.romanFontNr = 9;
			w.numberShadows = true;
			w.setButtonColor(0x00000000);
		} else if (theme == 9) { // ROMAN PRIME
			w.drawGraduationAdd = false;
			w.graduationType = 5;
			w.numbersType = 1;
			w.drawBezel = true;
			w.bezelColor = 0xff595959;
			w.textColor = 0xff383838;
			w.graduationColor = 0xff1f1f1f;
			w.graduationAddColor = 0xff1f1f1f;
			w.faceColor = 0xfff5f5f5;
			w.setHandColor(0, 0xffa0a0a0);
			w.setHandColor(1, 0xffa0a0a0);
			w.setHandColor(2, 0xff7fb0ff);
			w.arabicFontNr = 7;
			w.romanFontNr = 7;
			w.numberShadows = false;
			w.setButtonColor(0xff323232);
		} else if (theme == 10) { // VICTORIAN
			w.drawGraduationAdd = true;
			w.graduationType = 4;
			w.numbersType = 0;
			w.drawBezel = true;
			w.bezelColor = 0xff3b2309;
			w.textColor = 0xff0f0f0f;
			w.graduationColor = 0xff0f0f0f;
			w.graduationAddColor = 0xff0f0f0f;
			w.faceColor = 0xffe4dfd4;
			w.setHandColor(0, 0xff232323);
			w.setHandColor(1, 0xff232323);
			w.setHandColor(2, 0xff8a1818);
			w.arabicFontNr = 5;
			w.romanFontNr = 7;
			w.numberShadows = false;
			w.setButtonColor(0xff323232);
		} else if (theme == 11) { // LONDON
			w.drawGraduationAdd = true;
			w.graduationType = 1;
			w.numbersType = 0;
			w.drawBezel = false;
			w.bezelColor = 0xff0f0f0f;
			w.textColor = 0xff0f0f0f;
			w.graduationColor = 0xff323232;
			w.graduationAddColor = 0xff0f0f0f;
			w.faceColor = 0xfff5f5f5;
			w.setHandColor(0, 0xff232323);
			w.setHandColor(1, 0xff232323);
			w.setHandColor(2, 0xffd21e1e);
			w.arabicFontNr = 5;
			w.romanFontNr = 8;
			w.numberShadows = false;
			w.setButtonColor(0xff323232);
		} else if (theme == 12) { // OLD LONDON
			w.drawGraduationAdd = true;
			w.graduationType = 4;
			w.numbersType = 0;
			w.drawBezel = false;
			w.bezelColor = 0xfffafafa;
			w.textColor = 0xffece8de;
			w.graduationColor = 0xffeee8e1;
			w.graduationAddColor = 0xffeee8e1;
			w.faceColor = 0xff504c47;
			w.setHandColor(0, 0xffdddddd);
			w.setHandColor(1, 0xffdddddd);
			w.setHandColor(2, 0xffdddddd);
			w.arabicFontNr = 6;
			w.romanFontNr = 0;
			w.numberShadows = false;
			w.setButtonColor(0xff25140a);
		} else if (theme == 13) { // BLUE
			w.drawGraduationAdd = false;
			w.graduationType = 3;
			w.numbersType = 4;
			w.drawBezel = true;
			w.bezelColor = 0xffebebeb;
			w.textColor = 0xfff5f5f5;
			w.graduationColor = 0xfff5f5f5;
			w.graduationAddColor = 0xfff5f5f5;
			w.faceColor = 0xff4483b6;
			w.setHandColor(0, 0xffebebeb);
			w.setHandColor(1, 0xffebebeb);
			w.setHandColor(2, 0xffececec);
			w.arabicFontNr = 0;
			w.romanFontNr = 0;
			w.numberShadows = false;
			w.setButtonColor(0x00000000);
		} else if (theme == 14) { // NEWGATE
			w.drawGraduationAdd = true;
			w.graduationType = 2;
			w.numbersType = 0;
			w.drawBezel = true;
			w.bezelColor = 0xff0f0f0f;
			w.textColor = 0xff0f0f0f;
			w.graduationColor = 0xff0f0f0f;
			w.graduationAddColor = 0xff0f0f0f;
			w.faceColor = 0xfff1ede1;
			w.setHandColor(0, 0xff48a13d);
			w.setHandColor(1, 0xffd93131);
			w.setHandColor(2, 0xff0f0f0f);
			w.arabicFontNr = 2;
			w.romanFontNr = 0;
			w.numberShadows = false;
			w.setButtonColor(0xffe6e6e6);
		} else if (theme == 15) { // ORANGE
			w.drawGraduationAdd = true;
			w.graduationType = 0;
			w.numbersType = 0;
			w.drawBezel = true;
			w.bezelColor = 0xff4d4d4d;
			w.textColor = 0xff0f0f0f;
			w.graduationColor = 0xff0f0f0f;
			w.graduationAddColor = 0xff0f0f0f;
			w.faceColor = 0xffd28733;
			w.setHandColor(0, 0xff232323);
			w.setHandColor(1, 0xff232323);
			w.setHandColor(2, 0xffd4cb4a);
			w.arabicFontNr = 8;
			w.romanFontNr = 8;
			w.numberShadows = false;
			w.setButtonColor(0xff4c4c4c);
		} else if (theme == 16) { // PINK
			w.drawGraduationAdd = true;
			w.graduationType = 3;
			w.numbersType = 0;
			w.drawBezel = true;
			w.bezelColor = 0xffeaa6e5;
			w.textColor = 0xff0f0f0f;
			w.graduationColor = 0xff0f0f0f;
			w.graduationAddColor = 0xff0f0f0f;
			w.faceColor = 0xfff5f5f5;
			w.setHandColor(0, 0xff232323);
			w.setHandColor(1, 0xff232323);
			w.setHandColor(2, 0xffeaafea);
			w.arabicFontNr = 1;
			w.romanFontNr = 0;
			w.numberShadows = false;
			w.setButtonColor(0xff323232);
		} else if (theme == 17) { // PAPER RED
			w.drawGraduationAdd = true;
			w.graduationType = 0;
			w.numbersType = 0;
			w.drawBezel = false;
			w.bezelColor = 0xff0f0f0f;
			w.textColor = 0xffc63939;
			w.graduationColor = 0xff171717;
			w.graduationAddColor = 0xff171717;
			w.faceColor = 0xfff5f5f5;
			w.setHandColor(0, 0xff232323);
			w.setHandColor(1, 0xff232323);
			w.setHandColor(2, 0xff656565);
			w.arabicFontNr = 0;
			w.romanFontNr = 0;
			w.numberShadows = false;
			w.setButtonColor(0xffe1e1e1);
		} else if (theme == 18) { // GRAY
			w.drawGraduationAdd = true;
			w.graduationType = 0;
			w.numbersType = 4;
			w.drawBezel = true;
			w.bezelColor = 0xff6b6b6b;
			w.textColor = 0xff0f0f0f;
			w.graduationColor = 0xff0f0f0f;
			w.graduationAddColor = 0xff0f0f0f;
			w.faceColor = 0xffbababa;
			w.setHandColor(0, 0xff646464);
			w.setHandColor(1, 0xff646464);
			w.setHandColor(2, 0xffb0b0b0);
			w.arabicFontNr = 0;
			w.romanFontNr = 0;
			w.numberShadows = false;
			w.setButtonColor(0xff727272);
		} else if (theme == 19) { // CHRONOMETER
			w.drawGraduationAdd = true;
			w.graduationType = 2;
			w.numbersType = 0;
			w.drawBezel = false;
			w.bezelColor = 0xfffafafa;
			w.textColor = 0xffc23c3c;
			w.graduationColor = 0xfff5f5f5;
			w.graduationAddColor = 0xfff5f5f5;
			w.faceColor = 0xff232323;
			w.setHandColor(0, 0xffefefef);
			w.setHandColor(1, 0xffefefef);
			w.setHandColor(2, 0xffd21e1e);
			w.arabicFontNr = 3;
			w.romanFontNr = 0;
			w.numberShadows = false;
			w.setButtonColor(0xffe1e1e1);
		} else if (theme == 20) { // MODERN
			w.drawGraduationAdd = true;
			w.graduationType = 0;
			w.numbersType = 0;
			w.drawBezel = true;
			w.bezelColor = 0xff3d3d3d;
			w.textColor = 0xfff5f5f5;
			w.graduationColor = 0xfff5f5f5;
			w.graduationAddColor = 0xfff5f5f5;
			w.faceColor = 0xff232323;
			w.setHandColor(0, 0xffebebeb);
			w.setHandColor(1, 0xffebebeb);
			w.setHandColor(2, 0xffb97a7a);
			w.arabicFontNr = 4;
			w.romanFontNr = 0;
			w.numberShadows = false;
			w.setButtonColor(0xff515151);
		} else if (theme == 21) { // PLAIN WHITE
			w.drawGraduationAdd = true;
			w.graduationType = 0;
			w.numbersType = 4;
			w.drawBezel = true;
			w.bezelColor = 0xfff2f2f2;
			w.textColor = 0xff0f0f0f;
			w.graduationColor = 0xff0f0f0f;
			w.graduationAddColor = 0xff0f0f0f;
			w.faceColor = 0xfff5f5f5;
			w.setHandColor(0, 0xff232323);
			w.setHandColor(1, 0xff232323);
			w.setHandColor(2, 0xffd21e1e);
			w.arabicFontNr = 0;
			w.romanFontNr = 0;
			w.numberShadows = false;
			w.setButtonColor(0xff323232);
		} else if (theme == 22) { // TRANSPARENT
			w.drawGraduationAdd = true;
			w.graduationType = 2;
			w.numbersType = 0;
			w.drawBezel = false;
			w.bezelColor = 0xfffafafa;
			w.textColor = 0xfff5f5f5;
			w.graduationColor = 0xfff5f5f5;
			w.graduationAddColor = 0xfff5f5f5;
			// As in theme 8, the face color has alpha 0.
			w.faceColor = 0x00232323;
			w.setHandColor(0, 0xffebebeb);
			w.setHandColor(1, 0xffebebeb);
			w.setHandColor(2, 0xffd21e1e);
			w.arabicFontNr = 0;
			w.romanFontNr = 0;
			w.numberShadows = false;
			w.setButtonColor(0xffe1e1e1);
		}
	}

	/**
	 * Fills slots 0, 1 and 5 to 9 of the tier, skipping slots already present, and then counts one
	 * more reference. Each call must later be matched by one unloadSize for the bitmaps to be
	 * freed. It is synchronized on the class together with unloadSize, so a load and an unload do
	 * not interleave.
	 */
	static synchronized void loadSize(int sizeIdx) {
		Log.e("", "LOAD: " + sizeIdx);
		loadBitmap(sizeIdx, 0, "bezel_default_raw");
		loadBitmap(sizeIdx, 1, "bezel_default_shading");
		loadBitmap(sizeIdx, 5, "center_default_small");
		loadBitmap(sizeIdx, 6, "center_default_big");
		loadBitmap(sizeIdx, 7, "hour_round");
		loadBitmap(sizeIdx, 8, "minute_round");
		loadBitmap(sizeIdx, 9, "second_round");

		// Incremented even when every slot was already cached, so the count tracks callers rather
		// than decodes.
		refCounts[sizeIdx]++;
	}

	/**
	 * If newSize has no references yet, it is loaded and lastSize is left as it is. If newSize is
	 * already referenced and equals lastSize, nothing changes and no reference is added. A lastSize
	 * of -1 (nothing held yet) releases nothing. Example: after (-1, 2), refCounts[2] is 1; a later
	 * (2, 2) does nothing.
	 */
	static void switchSize(int lastSize, int newSize) {
		ClockAssets.ensureBuffers();

		// newSize must be a valid index into sizes (0 to 4); -1 is accepted only as lastSize.
		if (refCounts[newSize] == 0) {
			Log.e("", "IMG_REF_NULL, LOAD: " + newSize);
			loadSize(newSize);
		} else if (lastSize != newSize) {
			// asset switch
			Log.e("", "UNLOAD: " + lastSize + " - LOAD: " + newSize);
			if (lastSize != -1) unloadSize(lastSize);
			// Here newSize already holds references, so loadBitmap decodes nothing and this call
			// only adds one. Example: with refCounts[2] = 1 and refCounts[3] = 1, switchSize(2, 3)
			// drops tier 2 to 0 and recycles it, and raises tier 3 to 2.
			loadSize(newSize);
		}
	}

	/**
	 * Decrements before recycling, so only the release that brings the count to 0 frees the tier's
	 * slots. Example: a count of 2 becomes 1 and nothing is freed; the next call reaches 0, and
	 * every loaded slot is recycled and cleared.
	 */
	static synchronized void unloadSize(int sizeIdx) {
		Log.e("", "UNLOAD: " + sizeIdx);
		refCounts[sizeIdx]--;

		recycleBitmap(sizeIdx,0);
		recycleBitmap(sizeIdx,1);
		recycleBitmap(sizeIdx,5);
		recycleBitmap(sizeIdx,6);
		recycleBitmap(sizeIdx,7);
		recycleBitmap(sizeIdx,8);
		recycleBitmap(sizeIdx,9);
	}
}
