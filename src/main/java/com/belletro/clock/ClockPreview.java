package com.belletro.clock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * The preview above the settings panel: the selected clock's face, previewHeight square, centred
 * across the width with its top at previewTop. Behind the wallpaper clock it draws the wallpaper's
 * background, the chosen image or the gradient that MainActivity.updateTitleColor sets.
 */
public class ClockPreview extends View {

	/**
	 * The preview area, the whole view: the screen less the settings panel.
	 */
	Rect bounds;
	Paint shaderPaint;
	private Rect faceRect;

	/**
	 * Posted by MainActivity's tick loop each tick: draws the next frame of the clock and shows it.
	 */
	Runnable drawTask = new Runnable() {
		@Override
		public void run() {
			MainActivity.settings.update(getContext());
			invalidate();
		}
	};

	public ClockPreview(Context context, int screenWidth, int screenHeight, int previewTop) {
		super(context);
		bounds = new Rect(0, 0, screenWidth, screenHeight - MainActivity.bottomPanelHeight);
		shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		int left = screenWidth / 2 - MainActivity.previewHeight / 2;
		faceRect = new Rect(left, previewTop, left + MainActivity.previewHeight, previewTop + MainActivity.previewHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (MainActivity.settings.widgetId == -1915) {
			if (ClockWallpaperService.drawImage) ClockWallpaperService.reloadImage(getContext());
			if (ClockWallpaperService.drawImage && ClockWallpaperService.bgImage != null) {
				canvas.drawBitmap(ClockWallpaperService.bgImage, null, bounds, ClockAssets.bitmapPaint);
			} else {
				canvas.drawRect(bounds, shaderPaint);
			}
		}
		if (MainActivity.settings.faceBitmap != null) {
			canvas.drawBitmap(MainActivity.settings.faceBitmap, null, faceRect, ClockAssets.bitmapPaint);
		}
	}
}
