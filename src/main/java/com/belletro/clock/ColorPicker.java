/*
 * A color chooser view made of a saturation/value square, a vertical hue bar beside it and an
 * optional horizontal alpha bar beneath it. The color is kept as separate alpha, hue, saturation
 * and value fields. Touch, trackball and setColor change those fields, and each change is turned
 * back into an ARGB int for the listener and for getColor. onSizeChanged must run before drawing,
 * because it builds confineRect and lays out the three areas that the point conversions and
 * drawing read. The saturation/value gradient is drawn into a cached bitmap that is repainted only
 * when the hue differs from the one last painted.
 */
package com.belletro.clock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View {

	/**
	 * Holds the offscreen gradient bitmap, the canvas that draws into it and the hue it was last
	 * painted for, so drawSatVal can skip repainting while the hue is unchanged.
	 */
	private static class HueCache {
		public Bitmap bitmap;
		public Canvas canvas;
		public float lastHue;
	}

	static public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	/**
	 * These sizes are static, so all instances share them; each constructor rewrites them from
	 * DisplayUtil.density, and layout and measuring read them.
	 */
	public static int strokeOffset;
	public static int hueBarWidth;
	public static int alphaBarHeight;
	public static int spacing;
	public static int borderColor = ColorUtils.shade(45);

	private Rect confineRect;
	private Rect satValRect;
	private Rect hueRect;
	private Rect alphaRect;

	private Paint strokePaint;
	private Paint markerPaint;
	private Paint bitmapPaint;
	private Paint hueBarPaint;
	private Paint alphaBarPaint;
	private Paint borderPaint;

	private Shader valueShader;
	private Shader saturationShader;
	private Shader hueShader;
	private Shader alphaShader;

	/**
	 * The starting state of hue 360, saturation 0 and value 0 converts to opaque black.
	 */
	private int alpha = 0xFF;
	private float hue = 360f;
	private float saturation = 0f;
	private float value = 0f;
	private int markerColor = 0xFFBDBDBD;
	private HueCache satValCache;

	private OnColorChangedListener listener;
	private CheckerBackground alphaCheckerboard;

	/**
	 * How far the hue and alpha markers stick out past each side of their bar.
	 */
	private int markerOverhang;
	private int contentInset;
	private int selectorRadius;
	private boolean showAlpha;

	/**
	 * Which control the last touch went to: 0 is saturation/value, 1 is hue and 2 is alpha.
	 * onTrackballEvent uses it to pick what the trackball adjusts.
	 */
	private int dragMode = 0;
	/**
	 * Where the current touch began, or null once the finger lifts. handleTouch routes every event
	 * of a gesture to the area that contains this point.
	 */
	private Point touchDown = null;

	public ColorPicker(Context context) {
		super(context);
		initDimensions();
	}

	/**
	 * Maps a hue in 0..360 onto the bar, with 360 at the top and 0 at the bottom. Example: a bar
	 * 300 px tall and hue 120 give y = 300 - 100 + top, which is 200 px below the top.
	 */
	private Point hueToPoint(float hue) {
		float height = hueRect.height();
		Point pt = new Point();
		pt.y = (int) (height - (hue * height / 360f) + hueRect.top);
		pt.x = hueRect.left;
		return pt;
	}

	/**
	 * Saturation grows from left to right and value grows from bottom to top, so (0, 1) is the
	 * top-left corner and (1, 0) is the bottom-right corner.
	 */
	private Point satValToPoint(float saturation, float value) {
		final float height = satValRect.height();
		final float width = satValRect.width();
		Point pt = new Point();
		pt.x = (int) (saturation * width + satValRect.left);
		pt.y = (int) ((1f - value) * height + satValRect.top);
		return pt;
	}
	
	/**
	 * Full alpha 0xFF sits at the left edge and 0 at the right edge. This matches the alpha
	 * gradient, which runs from the opaque color on the left to the transparent one on the right.
	 */
	private Point alphaToPoint(int a) {
		final float width = alphaRect.width();
		Point pt = new Point();
		pt.x = (int) (width - (a * width / 0xff) + alphaRect.left);
		pt.y = alphaRect.top;
		return pt;
	}
	
	/**
	 * Converts the dp sizes to pixels. With density 2, the hue bar is 60 px wide and the spacing
	 * is 16 px; strokeOffset truncates to 0 for any density below about 1.43.
	 */
	private void initDimensions() {
		strokeOffset = (int) (0.7f * DisplayUtil.density);
		selectorRadius = (int) (5f * DisplayUtil.density);
		markerOverhang = (int) (2f * DisplayUtil.density);
		hueBarWidth = (int) (30f * DisplayUtil.density);
		alphaBarHeight = (int) (25f * DisplayUtil.density);
		spacing = (int) (8f * DisplayUtil.density);
		contentInset = spacing;
		initPaints();
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	private void drawSatVal(Canvas canvas) {
		Rect r = satValRect;
		borderPaint.setColor(borderColor);
		canvas.drawRect(confineRect.left, confineRect.top, r.right + strokeOffset, r.bottom + strokeOffset, borderPaint);

		// Built lazily. onSizeChanged and setAlphaSliderVisible null it so it is rebuilt for the
		// new rect. Both gradients paint the cache bitmap, so they start at its corner, not r's.
		if (valueShader == null) {
			valueShader = new LinearGradient(0, 0, 0, r.height(), 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
		}

		// If the hue changed, we need to regenerate the bitmap and shader.
		boolean hueChanged = satValCache == null || satValCache.lastHue != hue;
		if (hueChanged) {
			if(satValCache == null) {
				satValCache = new HueCache();
			}
			if(satValCache.bitmap == null) {
				satValCache.bitmap = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
			}
			if(satValCache.canvas == null) {
				satValCache.canvas = new Canvas(satValCache.bitmap);
			}
			// This is the hue at full saturation and value. The horizontal gradient runs from
			// white to it, and multiplying by the vertical white-to-black gradient darkens it
			// toward the bottom.
			int rgb = Color.HSVToColor(new float[] { hue, 1f, 1f });
			saturationShader = new LinearGradient(0, 0, r.width(), 0, 0xFFFFFFFF, rgb, Shader.TileMode.CLAMP);

			ComposeShader satValShader = new ComposeShader(valueShader, saturationShader, PorterDuff.Mode.MULTIPLY);
			bitmapPaint.setShader(satValShader);
			satValCache.canvas.drawRect(0, 0, satValCache.bitmap.getWidth(), satValCache.bitmap.getHeight(), bitmapPaint);
			satValCache.lastHue = hue;
		}
		// The cached bitmap is stretched to fill r.
		canvas.drawBitmap(satValCache.bitmap, null, r, null);
		Point p = satValToPoint(saturation, value);

		// The marker is a black ring drawn inside a light gray ring, so it stays visible on both
		// the light and the dark parts of the gradient.
		strokePaint.setColor(0xFF000000);
		canvas.drawCircle(p.x, p.y, selectorRadius - 1f * DisplayUtil.density, strokePaint);

		strokePaint.setColor(0xFFDDDDDD);
		canvas.drawCircle(p.x, p.y, selectorRadius, strokePaint);
	}

	/**
	 * Returns true only when the gesture began inside one of the areas. The new value comes from
	 * the current position, clamped to that area by the conversion helpers.
	 */
	private boolean handleTouch(MotionEvent event) {
		boolean handled = false;
		if (touchDown != null) {
			int startX = touchDown.x;
			int startY = touchDown.y;
	
			if (hueRect.contains(startX, startY)) {
				handled = true;
				dragMode = 1;
				hue = pointToHue(event.getY());
			} else if (satValRect.contains(startX, startY)) {
				handled = true;
				dragMode = 0;
				float[] result = satValFromPoint(event.getX(), event.getY());
				saturation = result[0];
				value = result[1];
			} else if (alphaRect != null && alphaRect.contains(startX, startY)) {
				handled = true;
				dragMode = 2;
				int x = (int) event.getX();
				alpha = pointToAlpha(x);
			}
		}
		return handled;
	}

	/**
	 * Clamps y into the bar, then inverts hueToPoint so the top gives 360 and the bottom gives 0.
	 * Example: a bar 300 px tall with y 75 px below its top gives 360 - 90 = 270.
	 */
	private float pointToHue(float y) {
		float height = hueRect.height();
		if (y < hueRect.top) {
			y = 0f;
		} else if (y > hueRect.bottom) {
			y = height;
		} else {
			y = y - hueRect.top;
		}
		return 360f - (y * 360f / height);
	}
	
	/**
	 * Uses integer arithmetic. Example: width 200 with x 100 px right of the left edge gives
	 * 100*255/200 = 127, so alpha becomes 128.
	 */
	private int pointToAlpha(int x) {
		final int width = alphaRect.width();
		if (x < alphaRect.left) {
			x = 0;
		} else if (x > alphaRect.right) {
			x = width;
		} else {
			x = x - alphaRect.left;
		}
		return 0xFF - (x * 0xFF / width);
	}

	private void initPaints() {
		bitmapPaint = new Paint();

		strokePaint = new Paint();
		hueBarPaint = new Paint();
		markerPaint = new Paint();
		alphaBarPaint = new Paint();
		borderPaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2f * DisplayUtil.density);
		strokePaint.setAntiAlias(true);

		markerPaint.setColor(markerColor);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(2f * DisplayUtil.density);
		markerPaint.setAntiAlias(true);
	}

	/**
	 * The hue gradient uses hueRect's absolute y coordinates, which is why onSizeChanged drops it
	 * and it is rebuilt after the bar moves.
	 */
	private void drawHueBar(Canvas canvas) {
		borderPaint.setColor(borderColor);
		canvas.drawRect(hueRect.left - strokeOffset, hueRect.top - strokeOffset, hueRect.right + strokeOffset, hueRect.bottom + strokeOffset, borderPaint);

		if (hueShader == null) {
			hueShader = new LinearGradient(0, hueRect.top, 0, hueRect.bottom, buildHueColors(), null, Shader.TileMode.CLAMP);
			hueBarPaint.setShader(hueShader);
		}

		canvas.drawRect(hueRect, hueBarPaint);
		// The marker is a rounded bar 4 dp tall, centered on the hue's y and reaching
		// markerOverhang past both sides of the bar.
		float markerLen = 4f * DisplayUtil.density;
		float halfMarkerLen = markerLen / 2f;
		Point p = hueToPoint(hue);
		RectF r = new RectF();
		r.left = hueRect.left - markerOverhang;
		r.right = hueRect.right + markerOverhang;
		r.top = p.y - halfMarkerLen;
		r.bottom = p.y + halfMarkerLen;
		canvas.drawRoundRect(r, 2f, 2f, markerPaint);
	}

	/**
	 * Clamps the point into satValRect and returns {saturation, value}, each in 0..1. Example: in
	 * a 200 x 100 rect, a point 50 px right of and 25 px below its corner gives saturation 0.25
	 * and value 0.75.
	 */
	private float[] satValFromPoint(float x, float y) {
		float[] result = new float[2];
		float width = satValRect.width();
		float height = satValRect.height();
		if (x < satValRect.left) {
			x = 0f;
		} else if (x > satValRect.right) {
			x = width;
		} else {
			x = x - satValRect.left;
		}
		if (y < satValRect.top) {
			y = 0f;
		} else if (y > satValRect.bottom) {
			y = height;
		} else {
			y = y - satValRect.top;
		}
		float s = 1f * (1f / width);
		float v = 1f - (y * (1f / height));
		result[0] = x * s;
		result[1] = v;
		return result;
	}

	/**
	 * The shader is rebuilt on every frame because its end colors follow the current hue,
	 * saturation and value. The checkerboard drawn beneath it shows through the transparent end.
	 */
	private void drawAlphaBar(Canvas canvas) {
		if (showAlpha && alphaRect != null && alphaCheckerboard != null) {
			borderPaint.setColor(borderColor);
			canvas.drawRect(alphaRect.left - strokeOffset, alphaRect.top - strokeOffset, alphaRect.right + strokeOffset,
			alphaRect.bottom + strokeOffset, borderPaint);
			alphaCheckerboard.draw(canvas);
			
			float[] hsv = new float[]{ hue, saturation, value };
			int color = Color.HSVToColor(hsv);
			int acolor = Color.HSVToColor(0, hsv);
			
			alphaShader = new LinearGradient(alphaRect.left, alphaRect.top, alphaRect.right, alphaRect.top, 
					color, acolor, Shader.TileMode.CLAMP);
			alphaBarPaint.setShader(alphaShader);
			
			canvas.drawRect(alphaRect, alphaBarPaint);
			
			float markerLen = 4f * DisplayUtil.density;
			float halfMarkerLen = markerLen / 2f;
			Point p = alphaToPoint(alpha);
			RectF r = new RectF();
			r.left = p.x - halfMarkerLen;
			r.right = p.x + halfMarkerLen;
			r.top = alphaRect.top - markerOverhang;
			r.bottom = alphaRect.bottom + markerOverhang;
			canvas.drawRoundRect(r, 2f, 2f, markerPaint);
		}
	}
	
	/**
	 * Builds 361 colors running from hue 360 down to 0. Index 0 is therefore the top of the bar,
	 * which matches hueToPoint placing 360 at the top.
	 */
	private int[] buildHueColors() {
		int[] colors = new int[361];
		int c = 0;
		for (int i = colors.length -1; i >= 0; i--, c++) {
			colors[c] = Color.HSVToColor(new float[] { i, 1f, 1f });
		}
		return colors;
	}

	/**
	 * The square takes what remains of confineRect after the hue bar and spacing on the right and,
	 * when shown, the alpha bar and spacing at the bottom. Example: confineRect 0..400 wide,
	 * hueBarWidth 60, spacing 16 and strokeOffset 1 give left 1 and right 323.
	 */
	private void layoutSatVal() {
		int left = confineRect.left + strokeOffset;
		int top = confineRect.top + strokeOffset;
		int bottom = confineRect.bottom - strokeOffset;
		int right = confineRect.right - strokeOffset - spacing - hueBarWidth;
		
		if (showAlpha) {
			bottom -= spacing + alphaBarHeight;
		}
		this.satValRect = new Rect(left, top, right, bottom);
	}

	/**
	 * A column hueBarWidth wide at the right of confineRect, with the same bottom as the square.
	 */
	private void layoutHue() {
		int left = confineRect.right - hueBarWidth + strokeOffset;
		int top = confineRect.top + strokeOffset;
		int bottom = confineRect.bottom - strokeOffset;
		if (showAlpha) {
			bottom -= spacing + alphaBarHeight;
		}
		int right = confineRect.right - strokeOffset;
		this.hueRect = new Rect(left, top, right, bottom);
	}
	
	/**
	 * The alpha bar spans the full width along the bottom of confineRect, with a CheckerBackground
	 * built for the same rect.
	 */
	private void layoutAlpha() {
		if (showAlpha) {
			int left = confineRect.left + strokeOffset;
			int top = confineRect.bottom - alphaBarHeight + strokeOffset;
			int bottom = confineRect.bottom - strokeOffset;
			int right = confineRect.right - strokeOffset;
			alphaRect = new Rect(left, top, right, bottom);
			alphaCheckerboard = new CheckerBackground((int) (5f * DisplayUtil.density), alphaRect);
		}
	}

	/**
	 * Splits the ARGB int into alpha and HSV fields. When notify is set, the listener receives the
	 * color rebuilt from those fields.
	 */
	public void setColorInternal(int rgb, boolean notify) {
		int a = Color.alpha(rgb);
		int r = Color.red(rgb);
		int b = Color.blue(rgb);
		int g = Color.green(rgb);

		float[] hsv = new float[3];
		Color.RGBToHSV(r, g, b, hsv);
		this.alpha = a;
		this.hue = hsv[0];
		this.saturation = hsv[1];
		this.value = hsv[2];

		if (notify && listener != null) {
			listener.onColorChanged(Color.HSVToColor(this.alpha, new float[] { this.hue, this.saturation, this.value }));
		}
		invalidate();
	}

	public int getColor() {
		return Color.HSVToColor(this.alpha, new float[] { this.hue, this.saturation, this.value });
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The size check skips drawing when the padding and inset leave no room.
		if (confineRect.width() > 0 && confineRect.height() > 0) {
			drawSatVal(canvas);
			drawHueBar(canvas);
			drawAlphaBar(canvas);
		}
	}

	/**
	 * Sizes the view so the saturation/value area can be square. A spec size that is not EXACTLY
	 * is treated as a maximum; when both sizes are EXACTLY, they are used as given.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		int minw = specWidth;
		int minh = specHeight;
		
		// Square
		if(specWidthMode != MeasureSpec.EXACTLY && specHeightMode != MeasureSpec.EXACTLY) {
			// Computes the width needed if the square takes the full height, and the height needed
			// if it takes the full width. Example, with no alpha bar: specWidth 400, hueBarWidth
			// 60 and spacing 16 give minh 324. The first candidate that fits wins; if neither
			// fits, the view measures 0 x 0.
			minw = specHeight + spacing + hueBarWidth;
			minh = specWidth - spacing - hueBarWidth;
			if(showAlpha) {
				minw -= spacing + alphaBarHeight;
				minh += spacing + alphaBarHeight;
			}

			if (minw <= specWidth) {
				minh = specHeight;
			} else if (minh <= specHeight) {
				minw = specWidth;
			} else {
				minh = 0;
				minw = 0;
			}
		}
		// Horiz rect
		else if(specWidthMode == MeasureSpec.EXACTLY && specHeightMode != MeasureSpec.EXACTLY) {
			// The height follows from the exact width and is capped at the spec height.
			minh = specWidth - spacing - hueBarWidth;
			if(showAlpha) {
				minh += spacing + alphaBarHeight;
			}

			if (minh > specHeight) minh = specHeight;
		}
		// Vert rect
		else if (specHeightMode == MeasureSpec.EXACTLY && specWidthMode != MeasureSpec.EXACTLY) {
			// The width follows from the exact height and is capped at the spec width.
			minw = specHeight + spacing + hueBarWidth;
			if (showAlpha) {
				minw -= spacing + alphaBarHeight;
			}
			
			if (minw > specWidth) minw = specWidth;
		}

		setMeasuredDimension(minw, minh);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Lays everything out inside the padding plus contentInset. The shaders are dropped
		// because they hold the old rect's coordinates.
		confineRect = new Rect();
		
		confineRect.left = contentInset + this.getPaddingLeft();
		confineRect.right = w - contentInset - this.getPaddingRight();

		confineRect.top = contentInset + this.getPaddingTop();
		confineRect.bottom = h - contentInset - this.getPaddingBottom();

		valueShader = null;
		saturationShader = null;
		hueShader = null;
		alphaShader = null;

		layoutSatVal();
		layoutHue();
		layoutAlpha();
	}

	/**
	 * touchDown is cleared before ACTION_UP is handled, so the lifting event changes no value and
	 * falls through to super. Each handled down or move event notifies the listener and redraws.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDown = new Point((int) event.getX(), (int) event.getY());
				handled = handleTouch(event);
				break;
			case MotionEvent.ACTION_UP:
				touchDown = null;
				handled = handleTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				handled = handleTouch(event);
				break;
		}
		
		if(handled) {
			if (listener != null) {
				listener.onColorChanged(Color.HSVToColor(alpha, new float[] { hue, saturation, value }));
			}
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * A trackball move nudges whichever control the last touch used and clamps it to its range.
	 * Saturation and value move by 1/50 per unit, hue and alpha by 10 per unit, and alpha moves
	 * only while its bar is shown.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		boolean handled = false;
		boolean update = false;

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			switch (dragMode) {
				case 0:
					saturation += x / 50f;
					value -= y / 50f;
					if (saturation < 0f) {
						saturation = 0f;
					} else if (saturation > 1f) {
						saturation = 1f;
					}
					if (value < 0f) {
						value = 0f;
					} else if (value > 1f) {
						value = 1f;
					}
					update = true;
					break;
				case 1:
					hue -= y * 10f;
					if (hue < 0f) {
						hue = 0f;
					} else if (hue > 360f) {
						hue = 360f;
					}
					update = true;
					break;
				case 2:
					if (showAlpha && alphaRect != null) {
						// The compound assignment narrows the float result back to int, which
						// drops the fraction.
						alpha -= x * 10f;
						if (alpha < 0) {
							alpha = 0;
						} else if (alpha > 0xFF) {
							alpha = 0xFF;
						}
						update = true;
					}
			}
		}

		if (update) {
			if (listener != null) {
				listener.onColorChanged(Color.HSVToColor(alpha, new float[] { hue, saturation, value }));
			}
			invalidate();
			handled = true;
		}

		return handled || super.onTrackballEvent(event);
	}

	/**
	 * Drops the cached shaders and requests a new layout, because measuring and all three rects
	 * depend on showAlpha.
	 */
	public void setAlphaSliderVisible(boolean visible) {
		if (showAlpha != visible) {
			showAlpha = visible;
			valueShader = null;
			saturationShader = null;
			hueShader = null;
			alphaShader = null;
			requestLayout();
		}
	}

	public void setColor(int color) {
		setColorInternal(color, false);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}
}
