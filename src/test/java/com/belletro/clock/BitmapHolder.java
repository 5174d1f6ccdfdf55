/*
 * Serves as the wallpaper engine's SurfaceHolder in tests. Each lockCanvas wraps the same screen
 * bitmap, so what the engine draws stays there to be read afterwards. Each unlockCanvasAndPost
 * counts one frame, which tests can wait on.
 */
package com.belletro.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * The wallpaper's surface as the host hands it to the engine: each frame is drawn on one bitmap.
 */
class BitmapHolder implements SurfaceHolder {

	final Bitmap screen;
	/**
	 * volatile, so a count raised by the drawing thread is seen by the test thread that polls it.
	 */
	volatile int frames;

	BitmapHolder(int width, int height) {
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	@Override
	public Canvas lockCanvas() {
		return new Canvas(screen);
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		frames++;
	}

	@Override
	public void addCallback(Callback callback) {
	}

	@Override
	public void removeCallback(Callback callback) {
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void setType(int type) {
	}

	@Override
	public void setFixedSize(int width, int height) {
	}

	@Override
	public void setSizeFromLayout() {
	}

	@Override
	public void setFormat(int format) {
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}

	@Override
	public Rect getSurfaceFrame() {
		// The frame matches the bitmap, so the engine sizes its drawing to it.
		return new Rect(0, 0, screen.getWidth(), screen.getHeight());
	}

	@Override
	public Surface getSurface() {
		return null;
	}
}
