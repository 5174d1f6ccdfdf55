/*
 * Draws a live wallpaper: the renderer's clock face bitmap placed on the screen, over either a
 * stored background image or a radial gradient. Settings live in static fields that other code
 * also sets: onSurfaceChanged loads them from shared preferences, then builds the gradient and the
 * face rectangles. onVisibilityChanged applies any pending flags, saving preferences, rebuilding
 * the gradient or writing the image and resizing, before it starts or interrupts the renderer's
 * engine; hiding stops the engine. drawFrame paints the background and then the face.
 */
package com.belletro.clock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ClockWallpaperService extends WallpaperService{
	
	public static int wallpaperSize;
	public static int bgColor;
	public static Bitmap bgImage;
	
	public static Paint paint;
	
	public static int offsetX, offsetY;
	public static int screenWidth, screenHeight;
	
	/**
	 * Pending-change flags that other code sets; onVisibilityChanged applies them when the
	 * wallpaper becomes visible and then clears them.
	 */
	public static boolean sizeChanged = false;
	public static boolean refreshRequested = false;
	public static boolean prefsDirty = false;
	public static boolean hasImage = false;			//if there is yet a saved image
	public static boolean drawImage = false;			//if user choose image or gradient background
	public static boolean imageSavePending = false;	//if user has unsaved image
	
	@Override
	public Engine onCreateEngine() {
		return(new WallpaperEngine());
	}
	
	public class WallpaperEngine extends Engine {
		
		public ClockWidgetRenderer clock;
		Canvas canvas;
		Rect screenRect;
		Rect srcRect, dstRect;
		
		boolean surfaceReady = false;
		SurfaceHolder holder = getSurfaceHolder();
		
		public WallpaperEngine() {
			// The shared static paint is replaced for each new engine, so updateGradient must run
			// afterwards to put the gradient shader back on it.
			paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		}
		
		/**
		 * Percentage of the shorter screen side that the clock face takes up.
		 */
		static final int defaultWallpaperSize = 90;
		
		/**
		 * Sizes the face as wallpaperSize percent of the shorter side, and treats offsets as
		 * percentages of the free margin. On a 1080x1920 screen at 90 with offsets 0 and -30:
		 * imageSize 972, margins 54 and 474, x = 54 + 0 = 54, y = 474 + 474*(-0.3) = 331. An
		 * offset of -100 touches the top or left edge and 100 the bottom or right. Returns
		 * imageSize.
		 */
		public int layoutBitmap() {
			int screenSize;
			if (screenWidth > screenHeight) screenSize = screenHeight;
			else screenSize = screenWidth;
			int imageSize = (int) (screenSize * wallpaperSize / 100.0f);
			float xMargin = (screenWidth - imageSize) / 2.0f;	//center
			float yMargin = (screenHeight - imageSize) / 2.0f;
			//adjust by offset
			int x = (int) ((screenWidth / 2.0f - imageSize / 2.0f) + xMargin * ((float) offsetX / 100.0f));
			int y = (int) ((screenHeight / 2.0f - imageSize / 2.0f) + yMargin * ((float) offsetY / 100.0f));
			dstRect = new Rect(x, y, x + imageSize, y + imageSize);
			// Source is the top-left imageSize square of the renderer's face bitmap, which is
			// drawn unscaled into dstRect.
			srcRect = new Rect(0, 0, imageSize, imageSize);
			//change wallpaper widget size also (-1915 is the wallpaper clock's id)
			ClockWidgetRenderer.setSize(getApplicationContext(), -1915, imageSize);
			return(imageSize);
		}
		
		/**
		 * Draws nothing until onSurfaceChanged has set surfaceReady. The clock updates before the
		 * canvas is locked, and a null canvas skips the frame.
		 */
		public void drawFrame() { //acts as onDraw()
			if (surfaceReady) {
				clock.update(getApplicationContext());
				
				canvas = holder.lockCanvas();
				if (canvas != null) {
					// A stored image is stretched over the whole screen. Otherwise the screen is
					// filled with the gradient paint, and that fallback also covers an image that
					// failed to load.
					if (drawImage && bgImage != null) {
						canvas.drawBitmap(bgImage, null, screenRect, ClockAssets.bitmapPaint);
					} else {
						canvas.drawRect(0, 0, screenWidth, screenHeight, paint);
					}
					// The face bitmap is read under this engine's monitor, the same engine object
					// that is handed to the renderer's engine when it starts.
					synchronized(this) {
						if (clock.faceBitmap != null) {
							canvas.drawBitmap(clock.faceBitmap, srcRect, dstRect, ClockAssets.bitmapPaint);
						}
					}
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			
			loadPreferences(getApplicationContext());
			screenWidth = width;
			screenHeight = height;
			screenRect = new Rect(0, 0, screenWidth, screenHeight);
			reloadImage(getApplicationContext());
			if (!drawImage) updateGradient();
			layoutBitmap();
			
			//create the renderer on first use
			if (clock == null) {
				// Built only once per engine. layoutBitmap has already stored this id's size, so
				// the renderer can read it.
				clock = new ClockWidgetRenderer(getApplicationContext(), -1915, false);
			}
			surfaceReady = true;
			clock.reloadPrefs = true;
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// Cleared before the surface goes away so that drawFrame stops locking it, then the
			// renderer is stopped.
			surfaceReady = false;
			
			super.onSurfaceDestroyed(holder);
			
			clock.updateRunState(getApplicationContext(), false, true);
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				// Loads wp.png only when an image is flagged and none is in memory yet.
				reloadImage(getApplicationContext());
				if (prefsDirty) {
					//update preferences
					saveDrawImageFlag(getApplicationContext());
					saveHasImageFlag(getApplicationContext());
					//update image
					if (!drawImage || !hasImage) {
						// Either no image is wanted or none is stored, so the gradient stands in
						// for it.
						updateGradient();
					} else if (imageSavePending) {
						imageSavePending = false;
						saveImage(getApplicationContext());
					}
				}
				clock.reloadPrefs = refreshRequested;
				// Recomputes the rectangles for the new percentage and passes the new pixel size
				// to the renderer.
				if (sizeChanged) {
					clock.applySize(layoutBitmap());
					Log.e("", "new wp size");
				}
				//update clock
				if (clock.engine == null) {
					// On the first showing the engine is started and given this wallpaper engine
					// to draw through.
					clock.updateRunState(getApplicationContext(), true, false); //start engine
					clock.engine.engine = this;
				} else if (prefsDirty || sizeChanged || refreshRequested) {
					clock.engine.interrupt();
				}
				
				// Cleared after being applied so that later visibility changes don't repeat the
				// work.
				sizeChanged = false;
				prefsDirty = false;
				refreshRequested = false;
			} else { //is invisible
				// On hiding, the engine is stopped but the renderer object is kept for the next
				// showing.
				if (clock.engine != null) {
					clock.updateRunState(getApplicationContext(), false, false);
				}
			}
		}
	}
	
	static final int defaultBgColor = Color.argb(255, 20, 21, 23);
	
	/**
	 * The gradient is centred on the screen with a radius equal to the longer side. It runs from
	 * bgColor at the centre to a colour shifted by -60 at the radius, and CLAMP holds the edge
	 * colour beyond it. At 1080x1920 the centre is (540, 960) and r is 1920.
	 */
	public static void updateGradient() {
		int cx = screenWidth / 2;
		int cy = screenHeight / 2;
		int r;
		if (screenWidth > screenHeight) r = screenWidth;
		else r = screenHeight;
		RadialGradient gradient = new RadialGradient(cx, cy, r, bgColor,
				ColorUtils.shiftColor(bgColor, -60), Shader.TileMode.CLAMP);
		paint.setShader(gradient);
	}
	
	/**
	 * Reads the global preferences file. The defaults are no image, size 90, offsets 0 and -30,
	 * and the default dark colour.
	 */
	public static void loadPreferences(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs_global", Context.MODE_PRIVATE);
		drawImage = prefs.getBoolean("drawImg", false);
		hasImage = prefs.getBoolean("wpHasImg", false);
		wallpaperSize = prefs.getInt("wpSize", WallpaperEngine.defaultWallpaperSize); //load last size
		bgColor = prefs.getInt("wpBgColor", defaultBgColor);
		offsetX = prefs.getInt("x", 0);
		offsetY = prefs.getInt("y", -30);
	}
	
	/**
	 * Writes bgImage as PNG to the app-private wp.png, then persists the current hasImage value.
	 * Any exception is printed and swallowed, and in that case the flag is not saved.
	 */
	public static void saveImage(Context context) {
		try (FileOutputStream out = context.openFileOutput("wp.png", Context.MODE_PRIVATE)) {
			bgImage.compress(Bitmap.CompressFormat.PNG, 100, out);
			saveHasImageFlag(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each save method writes a single key from its static field with commit, which writes
	 * synchronously.
	 */
	public static void saveDrawImageFlag(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs_global", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("drawImg", ClockWallpaperService.drawImage).commit();
	}
	
	public static void saveHasImageFlag(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs_global", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("wpHasImg", ClockWallpaperService.hasImage).commit();
	}
	
	public static void saveSize(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs_global", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("wpSize", ClockWallpaperService.wallpaperSize).commit();
	}
	
	public static void saveBgColor(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs_global", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("wpBgColor", ClockWallpaperService.bgColor).commit();
	}
	
	public static void saveOffsetX(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs_global", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("x", ClockWallpaperService.offsetX).commit();
	}
	
	public static void saveOffsetY(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs_global", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("y", ClockWallpaperService.offsetY).commit();
	}
	
	public static void reloadImage(Context context) {
		Log.e("", "RELOAD WPIMG: " + hasImage + ", " + bgImage);
		// Reads only when an image is flagged and none is cached, so repeated calls are cheap.
		if (hasImage && bgImage == null) {
			try (InputStream in = context.openFileInput("wp.png")) {
				bgImage = BitmapFactory.decodeStream(in);
				Log.e("", "IMAGE RELOADED");
			} catch (FileNotFoundException e) {
				// A missing file resets both flags and persists them, so later calls stop trying
				// and the gradient is used.
				drawImage = false;
				hasImage = false;
				saveHasImageFlag(context);
				saveDrawImageFlag(context);
				Log.e("", "IMAGE NOT RELOADED, ERROR!!!");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
