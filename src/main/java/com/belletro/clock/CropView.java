/*
 * Shows an image under a dimmed overlay and lets the user move and resize a crop region over it,
 * then renders that region into bitmaps shared with the rest of the app. loadImage must run first:
 * it decodes the file, fits it into displayRect, and sets the crop size limits and the starting
 * crop. Touches set cropLeft, cropTop, cropWidth and cropHeight freely, and onDraw calls
 * clampCropRect to pull them back within the limits and the image. applyCrop fills
 * MainActivity.previewBitmap, which saveCropToFile stores, while publishCrop renders the region at
 * screen size for ClockWallpaperService.
 */
package com.belletro.clock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;

public class CropView extends View {
	Paint borderPaint;
	
	Paint imagePaint;
	
	/**
	 * The radius of the filled resize handle at the crop's bottom-right corner, set to 1.5% of the
	 * screen width.
	 */
	int handleRadius;
	
	
	boolean circleShape;
	
	/**
	 * sourceRect covers the whole bitmap, displayRect is where the bitmap is drawn, and cropRect
	 * mirrors the crop fields after clamping.
	 */
	Rect sourceRect;
	Rect displayRect;
	Rect cropRect;
	
	
	/**
	 * True when vertical drag sets the height and the width follows; loadImage sets it in freeform
	 * mode when the screen is taller than it is wide.
	 */
	boolean widthLimited = true;
	
	/**
	 * widthRatio is width/height and heightRatio is height/width of the crop shape. Both are 1 for
	 * a square crop; in freeform mode they follow the screen's proportions.
	 */
	float widthRatio;
	float heightRatio;
	boolean freeform;
	
	Bitmap sourceBitmap;
	
	int imageWidth, imageHeight;
	
	/**
	 * The crop in view coordinates; the four min/max fields bound its size.
	 */
	int cropLeft, cropTop, cropWidth, cropHeight;
	int minWidth, minHeight, maxWidth, maxHeight;
	
	
	/**
	 * dragMode holds one of these two values.
	 */
	int modeResize = 1;
	int modeMove = 0;
	
	int dragMode;
	int dragOffsetX;
	int dragOffsetY;
	
	/**
	 * Set at touch down: the room from the crop's top-left corner to the right and bottom of
	 * displayRect, and the crop size at that moment.
	 */
	int limitWidth;
	int limitHeight;
	int startWidth;
	int startHeight;
	
	public CropView(Context context) {
		super(context);
		
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		borderPaint.setStrokeWidth(DisplayUtil.dpToPx(1f));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.argb(255, 225, 225, 225));

		
		sourceRect = new Rect();
		displayRect = new Rect();
		cropRect = new Rect();
		
		imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// SRC_IN keeps the image only where something is already drawn, scaled by that pixel's
		// alpha; onDraw relies on this.
		imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		
		handleRadius = (int) (DisplayUtil.screenWidth * 0.015f);
	}
	
	/**
	 * Maps the crop from view to image pixels with a single ratio, which holds for both axes
	 * because displayRect keeps the image's aspect. Example: an image 2000 px wide shown 800 px
	 * wide gives ratio 2.5, so an edge 100 px inside displayRect maps to pixel 250. The region is
	 * then stretched to a screen-sized bitmap.
	 */
	public void publishCrop() {
		float ratio = (float) imageWidth / displayRect.width();
		
		Bitmap newBitmap = Bitmap.createBitmap(DisplayUtil.screenWidth, DisplayUtil.screenHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		
		Rect destRect = new Rect(0, 0, DisplayUtil.screenWidth, DisplayUtil.screenHeight);
		
		Rect sourceRect = new Rect((int)((cropLeft-displayRect.left)*ratio), (int) ((cropTop-displayRect.top)*ratio), (int) ((cropLeft+cropWidth-displayRect.left)*ratio), (int) ((cropTop+cropHeight-displayRect.top)*ratio));
		
		canvas.drawBitmap(sourceBitmap, sourceRect, destRect, borderPaint);
		
		ClockWallpaperService.bgImage = newBitmap;
	}
	
	/**
	 * Writes the bitmap that applyCrop produced, as a PNG named by faceId, into app-private
	 * storage. If any exception occurs, it is printed and the two updates after close are skipped.
	 */
	public void saveCropToFile(Context context, int faceId) {
		try {
			String filename = String.valueOf(faceId) + ".png";
			FileOutputStream fo = context.openFileOutput(filename, Context.MODE_PRIVATE);
			MainActivity.previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
			fo.close();
			ClockWidgetRenderer.setFaceHasImg(context, faceId);
			MainActivity.settings.faceInMemory = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void loadImage(String uri, boolean freeform) {
		this.freeform = freeform;
		// A file that cannot be decoded gives null: the editor closes again.
		sourceBitmap = BitmapFactory.decodeFile(uri);
		if (sourceBitmap == null) {
			MainActivity.hideClockEditor();
			return;
		}
		
		
		
		imageWidth = sourceBitmap.getWidth();
		imageHeight = sourceBitmap.getHeight();
		
		sourceRect.left = 0;
		sourceRect.top = 0;
		sourceRect.right = imageWidth;
		sourceRect.bottom = imageHeight;
		
		// Fits the image to 80% of the screen width, centered vertically in the screen above the
		// nav bar. Example: screen 1000 x 2000, nav bar 100 and image 1000 x 500 give width 800,
		// halfHeight 200 and centerH 950, so top 750 and bottom 1150.
		int margin = (int) (DisplayUtil.screenWidth*0.1f);
		int center = (int) (DisplayUtil.screenWidth*0.5f);
		int centerH = (int) ((DisplayUtil.screenHeight-Dimensions.navBarHeight)*0.5f);
		displayRect.left = margin;
		displayRect.right = DisplayUtil.screenWidth-margin;
		
		
		int halfHeight = (int) (imageHeight*((float)displayRect.width()/(float)imageWidth)/2f);
		
		
		displayRect.top = centerH-halfHeight;
		displayRect.bottom = centerH+halfHeight;
		
		// If the image is too tall for the screen minus the margins and nav bar, it is fitted to
		// that height instead and centered horizontally.
		if(halfHeight*2 > DisplayUtil.screenHeight-margin*2-Dimensions.navBarHeight) {
			displayRect.top = margin;
			displayRect.bottom = DisplayUtil.screenHeight-margin-Dimensions.navBarHeight;
			int newWidth = (int) (imageWidth*((float)displayRect.height()/(float)imageHeight));
			displayRect.left = center-newWidth/2;
			displayRect.right = center+newWidth/2;

		}
		
		
		// Square crop: the minimum side is 10% of the screen width, reduced if displayRect is
		// smaller. The maximum and starting side is displayRect's shorter side.
		if(!freeform) {
			minHeight = (int) (DisplayUtil.screenWidth*0.1f);
			minWidth = (int) (DisplayUtil.screenWidth*0.1f);
			
			
			widthRatio = heightRatio = 1;
			if(displayRect.width() < minWidth) {
				minWidth = displayRect.width(); minHeight = minWidth;
			}
			if(displayRect.height() < minWidth) {
				minHeight = displayRect.height(); minWidth = minHeight;
			}
			
			if(displayRect.width() < displayRect.height()) {
				maxHeight = displayRect.width(); maxWidth = maxHeight;
			} else {
				maxHeight = displayRect.height(); maxWidth = maxHeight;
			}
			
			cropWidth = maxWidth;
			cropHeight = maxHeight;
			
		} else {
		
		
			// A freeform crop keeps the screen's aspect ratio. The minimums are 30% of the screen
			// size in that orientation, scaled from image to view by xRatio and yRatio. The
			// maximum is the largest screen-shaped rect that fits displayRect.
			widthRatio = (float)DisplayUtil.screenWidth/(float)DisplayUtil.screenHeight;
			heightRatio = (float)DisplayUtil.screenHeight/(float)DisplayUtil.screenWidth; 
			widthLimited = heightRatio > widthRatio;
			
			double xRatio = (double)displayRect.width()/(double)imageWidth;
			double yRatio = (double)displayRect.height()/(double)imageHeight;
			
			
			if(widthLimited) {
				minWidth = (int) (DisplayUtil.screenWidth*0.3f*xRatio);
				minHeight = (int) (DisplayUtil.screenHeight*0.3f*yRatio);
			} else {
				minWidth = (int) (DisplayUtil.screenHeight*0.3f*xRatio);
				minHeight = (int) (DisplayUtil.screenWidth*0.3f*yRatio);
			}
			
			if(minWidth > displayRect.width()) {
				minWidth = displayRect.width();
				minHeight = (int) (minWidth*heightRatio);
			}
			if(minHeight > displayRect.height()) {
				minHeight = displayRect.height();
				minWidth = (int) (minHeight*widthRatio);
			}
			
			
			Log.e("", String.valueOf(displayRect.width()) + " " + String.valueOf(imageWidth) + " " + String.valueOf(xRatio));
			Log.e("", String.valueOf(minWidth) + " - " + String.valueOf(minHeight));
			Log.e("", String.valueOf(minWidth/xRatio) + " - " + String.valueOf(minHeight/yRatio));
			Log.e("", "HBIGGER: " + String.valueOf(widthLimited));
			
			
			if(displayRect.width() < displayRect.height()) {
				maxWidth = displayRect.width();
				maxHeight = (int) (maxWidth*heightRatio);
			}
			else {
				maxHeight = displayRect.height();
				maxWidth = (int) (maxHeight*widthRatio);
			}
			
			if(maxHeight > displayRect.height()) {
				maxHeight = displayRect.height();
				maxWidth = (int) (maxHeight*widthRatio);
			}
			if(maxWidth > displayRect.width()) {
				maxWidth = displayRect.width();
				maxHeight = (int) (maxWidth*heightRatio);
			}
			Log.e("", "CPW: " + String.valueOf(minWidth) + " " + String.valueOf(maxWidth) + " - " + displayRect.width());
			Log.e("", "CPH: " + String.valueOf(minHeight) + " " + String.valueOf(maxHeight) + " - " + displayRect.height());
			cropWidth = maxWidth;
			cropHeight = maxHeight;
		}
		// Square crops are shown as circles.
		circleShape = !freeform;
		
		// The crop starts centered on displayRect's center.
		cropLeft = center-cropWidth/2;
		cropTop = centerH-cropHeight/2;
		
		
		
		this.invalidate();
	}
	
	/**
	 * Copies the crop at the image's own resolution into MainActivity.previewBitmap, using the
	 * same view-to-image mapping as publishCrop. It then sets the face image flags and marks the
	 * display dirty so the preview redraws with the image.
	 */
	public void applyCrop() {
		float ratio = (float) imageWidth / displayRect.width();
		
		MainActivity.previewBitmap = Bitmap.createBitmap((int) (cropWidth*ratio), (int) (cropHeight*ratio), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(MainActivity.previewBitmap);
		
		Rect destRect = new Rect(0, 0, (int) (cropWidth*ratio), (int) (cropHeight*ratio));
		
		Rect sourceRect = new Rect((int)((cropLeft-displayRect.left)*ratio), (int) ((cropTop-displayRect.top)*ratio), (int) ((cropLeft+cropWidth-displayRect.left)*ratio), (int) ((cropTop+cropHeight-displayRect.top)*ratio));
		
		canvas.drawBitmap(sourceBitmap, sourceRect, destRect, borderPaint);
		
		MainActivity.settings.faceInMemory = true;
		MainActivity.settings.faceHasImg = true;
		MainActivity.settings.faceImagePending = true;
		MainActivity.settings.drawFaceImg = true;
		MainActivity.requestRedraw(true);
		MainActivity.settings.imageChanged = true;
		DisplayUtil.dirty = true;
		
		
	}
	
	
	/**
	 * Size is clamped before position, so the position checks use the final size. The left and top
	 * checks run before the right and bottom ones, so a crop larger than displayRect ends flush
	 * with its right or bottom edge.
	 */
	public void clampCropRect() {
		
		if(cropWidth < minWidth) cropWidth = minWidth;
		if(cropWidth > maxWidth) cropWidth = maxWidth;
		if(cropHeight < minHeight) cropHeight = minHeight;
		if(cropHeight > maxHeight) cropHeight = maxHeight;
		
		if(cropLeft < displayRect.left) cropLeft = displayRect.left;
		if(cropTop < displayRect.top) cropTop = displayRect.top;
		
		if(cropLeft+cropWidth > displayRect.right) cropLeft = displayRect.right-cropWidth;
		if(cropTop+cropHeight > displayRect.bottom) cropTop = displayRect.bottom-cropHeight;
		
		cropRect.left = cropLeft; cropRect.top = cropTop; cropRect.right = cropLeft+cropWidth; cropRect.bottom = cropTop+cropHeight;
	}
	
	/**
	 * Handles touches at dispatch and returns true for down, up, cancel and move, and false for
	 * other actions. A down above and to the left of the crop's bottom-right corner starts a move;
	 * a down anywhere else starts a resize from that corner.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = true;
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		switch(event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			startWidth = cropWidth;
			startHeight = cropHeight;
			if(x < cropLeft+cropWidth && y < cropTop+cropHeight) {
				// Keeps the finger's offset from the corner, so the crop does not jump to the
				// touch point.
				dragOffsetX = cropLeft-x;
				dragOffsetY = cropTop-y;
				dragMode = modeMove;
			} else {
				// Resizing uses only vertical motion, measured from this y.
				dragOffsetY = y;
				dragMode = modeResize;
				limitWidth = displayRect.right-cropLeft;
				limitHeight = displayRect.bottom-cropTop;
			}
			break;
			
		
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			break;
			
		case MotionEvent.ACTION_MOVE:
			if(dragMode == modeMove) {
				cropLeft = x+dragOffsetX;
				cropTop = y+dragOffsetY;
			}
			if(dragMode == modeResize) {
				int txw = 0, txh = 0;
				// New size = start size + vertical drag, with the other side taken from the aspect
				// ratio. Example, widthLimited with widthRatio 0.5: startHeight 400 dragged down
				// 50 gives 450 x 225. Past limitHeight or limitWidth the crop pins to that limit;
				// past both, it keeps its previous size.
				if(widthLimited) {
					txh = startHeight+y-dragOffsetY;
					txw = (int) (txh*widthRatio);
					if(txh <= limitHeight) {
						if(txw > limitWidth) {
							cropWidth = limitWidth;
							cropHeight = (int) (cropWidth*heightRatio);
						} else {
							cropWidth = txw;
							cropHeight = txh;
						}
					} else {
						if(txw <= limitWidth) {
							cropHeight = limitHeight;
							cropWidth = (int) (cropHeight*widthRatio);
						}
					}
				} else {
					txw = startWidth+y-dragOffsetY;
					txh = (int) (txw*heightRatio);
					
					if(txw <= limitWidth) {
						if(txh > limitHeight) {
							cropHeight = limitHeight;
							cropWidth = (int) (cropHeight*widthRatio);
						} else {
							cropWidth = txw;
							cropHeight = txh;
						}
					} else {
						if(txh <= limitHeight) {
							cropWidth = limitWidth;
							cropHeight = (int) (cropWidth*heightRatio);
						}
					}
				}
			}
			invalidate();
			
			break;
			
		default:
			handled = false;
		}
		
		return handled;
	}
	
	/**
	 * Clamps first, then draws in layers: a clear, a dim layer over the whole view, and the opaque
	 * crop shape. The image then goes on with SRC_IN, so it shows fully inside the shape and
	 * faintly under the dim layer. The corner handle and outlines go on top.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		clampCropRect();
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawColor(Color.argb(125, 0, 0, 0));
		

		
		
		borderPaint.setStyle(Paint.Style.FILL);
		
		if(circleShape) canvas.drawCircle(cropLeft+(cropWidth/2), cropTop+(cropHeight/2), cropWidth/2, borderPaint);
		else canvas.drawRect(cropRect, borderPaint);
		

		if(sourceBitmap != null) canvas.drawBitmap(sourceBitmap, sourceRect, displayRect, imagePaint);
		
		canvas.drawCircle(cropLeft+cropWidth, cropTop+cropHeight, handleRadius, borderPaint);
		borderPaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(cropRect, borderPaint);
		if(circleShape) canvas.drawCircle(cropLeft+cropWidth/2, cropTop+cropHeight/2, cropWidth/2, borderPaint);
		


		
	}
}
