/*
 * Draws one settings row as a custom View: a background rectangle, an optional icon or check box,
 * a label, and for bordered rows an outlined color swatch. The row handles its own touches,
 * showing a pressed color while held and calling its ItemListener's onTap on release inside it,
 * after flipping the check state of checkable rows. place or placeWithPadding must run before
 * drawing, since they create the rectangles onDraw fills. The static bitmaps, bitmapBounds and
 * renderer are shared by every row and must be set before rows are built or drawn.
 */
package com.belletro.clock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SettingItem extends View {

    /**
     * A checkable row built without an asset path starts with uncheckedBitmap, so these images
     * must be loaded before such rows are constructed.
     */
    public static Bitmap checkedBitmap, uncheckedBitmap;
    public Paint swatchPaint;
    /**
     * Drawn between the swatch outline and the swatch color in every bordered row.
     */
    static CheckerBackground renderer;
    public static final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /**
     * Where icons and swatches go in non-compact rows, with labels starting pad7 to the right of
     * its right edge; shared by all rows, so it must be set before a non-compact row draws.
     */
    public static Rect bitmapBounds;
    Bitmap icon;
    public String label;
    public Paint fillPaint;
    public Paint textPaint;
    /**
     * Half the width of the text drawn centered; subtracting it from the view's horizontal middle
     * centers that text.
     */
    float textOffset;
    public static final int pad10 = DisplayUtil.dpToPx(10.0F);
    public static final int pad14 = DisplayUtil.dpToPx(14.0F);
    public static final int pad4 = DisplayUtil.dpToPx(4.0F);
    protected static final int pad7 = DisplayUtil.dpToPx(7.0F);
    /**
     * Height of a lowercase a in the current paint; the baseline is put at (height + textHeight) /
     * 2, e.g. 90 for a 150 px row with textHeight 30, which centers the letters vertically.
     */
    public float textHeight;
    public boolean checked = false;
    private boolean pressed = false;
    private boolean checkable;
    public ItemListener listener;
    public boolean hasBitmap = false;
    public boolean compact = false;
    static int outlineWidth = 1;
    static Paint outlinePaint = new Paint();
    public Rect outerBounds;
    /**
     * Set by applyFont; from then on a non-compact row draws a digit or Roman numeral sample in
     * its font instead of its label.
     */
    boolean formatted = false;
    boolean bordered;
    boolean highlighted;
    protected Rect innerBounds;

    /**
     * digitsMode picks which sample is measured and drawn; enabled gates tap handling and pressed
     * feedback and is kept apart from View's own enabled flag.
     */
    boolean digitsMode, enabled = true;

    public SettingItem(Context context, String label, OffsetLayout parent, String bitmapPath, boolean checkable, boolean bordered, ArrayList<SettingItem> items) {
        super(context);
        if (items != null)
            items.add(this);
        this.bordered = bordered;
        // Only bordered rows get a swatchPaint, so only they may have their swatch color set
        // through it.
        if(bordered) {
            swatchPaint = new Paint();
        }
        this.checkable = checkable;
        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(false);
        setBackgroundColor(Color.TRANSPARENT);
        fillPaint = new Paint();
        fillPaint.setColor(ColorUtils.itemBackground);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setColor(ColorUtils.itemText);
        textPaint.setTextSize(Dimensions.textSize);
        Rect bounds = new Rect();
        textPaint.getTextBounds("a", 0, 1, bounds);
        textHeight = (float) bounds.height();
        setText(label);
        parent.addView(this);
        // An asset image takes precedence over the check box, so a checkable row with a path shows
        // that image until setChecked swaps it.
        if (bitmapPath != null) {
            hasBitmap = true;
            try (InputStream in = MainActivity.assetManager.open(bitmapPath)) {
                icon = BitmapFactory.decodeStream(in);
            } catch (IOException e)  {
                e.printStackTrace();
            }
        } else if(this.checkable){
            hasBitmap = true;
            icon = uncheckedBitmap;
        }
    }

    /**
     * Uses the whole row for both rectangles, unlike placeWithPadding; the rectangles are in the
     * view's own coordinates while the layout params position the view in the parent.
     */
    public void place(int left, int top, int width, int height) {
        outerBounds = new Rect(0, 0, width, height);
        innerBounds = new Rect(0, 0, width, height);
        setLayoutParams(new OffsetLayout.OffsetLayoutParams(left, top, width, height));
    }

    /**
     * Loads the font's label plus .ttf from the assets and scales the text size by a per-font
     * factor, row 0 of fontWidths for digits and row 1 otherwise, then re-measures offset and
     * height so the sample stays centered.
     */
    public void applyFont(int fontID, boolean numbers) {
        digitsMode = numbers;
        textPaint.setColor(ColorUtils.itemText);
        Log.e("", ClockAssets.fonts[fontID].label + ".ttf");
        textPaint.setTypeface(Typeface.createFromAsset(MainActivity.assetManager, ClockAssets.fonts[fontID].label + ".ttf"));
        if(numbers) {
            textPaint.setTextSize(Dimensions.textSize * ClockAssets.fontWidths[0][fontID]);
            textOffset = textPaint.measureText("1 2 3 4 5 6 7 8 9") / 2.0f;
        } else {
            textPaint.setTextSize(Dimensions.textSize * ClockAssets.fontWidths[1][fontID]);
            textOffset = textPaint.measureText("I V X") / 2.0f;
        }
        Rect bounds = new Rect();
        textPaint.getTextBounds("a", 0, 1, bounds);
        textHeight = (float) bounds.height();
        formatted = true;
        invalidate();
    }

    public int placeWithPadding(int left, int top, int width, int height) {
        // Example: if pad4 is 12 px, a 1080 by 150 row gets outer bounds 12,12 to 1068,138 and
        // inner bounds 24,24 to 1056,126, and the method returns top + 150 as the next row's top.
        outerBounds = new Rect(pad4, pad4, width - pad4, height - pad4);
        innerBounds = new Rect(pad4 * 2, pad4 * 2, width - pad4 * 2, height - pad4 * 2);
        setLayoutParams(new OffsetLayout.OffsetLayoutParams(left, top, width, height));
        return top + height;
    }

    public static interface ItemListener {
        public void onTap();
        public void onRefresh();
    }

    // A tap only counts when it is released inside the view's bounds.
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getX() > getScrollX() && motionEvent.getX() < getScrollX() + getWidth() && motionEvent.getY() > getScrollY() && motionEvent.getY() < getScrollY() + getHeight()) {
            // Masking drops the pointer index bits; only the primary down, up and cancel actions
            // are handled, and others fall through.
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    pressed = true;
                    if(enabled) {
                        fillPaint.setColor(ColorUtils.itemPressedBackground);
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Requiring pressed means a release without a matching press inside the row
                    // fires nothing; the check state flips before onTap so the listener reads the
                    // new value.
                    if (enabled && pressed) {
                        if(checkable) {
                            setChecked(!checked);
                        }
                        fillPaint.setColor(ColorUtils.itemBackground);
                        // Called with no null check, so every enabled row that can be tapped needs
                        // a listener.
                        listener.onTap();
                        invalidate();
                    }
                    pressed = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    pressed = false;
                    if(enabled) {
                        fillPaint.setColor(ColorUtils.itemBackground);
                        invalidate();
                    }
                    break;
            }
        } else {
            // Leaving the row clears pressed, so sliding back in and releasing does not count as a
            // tap.
            pressed = false;
            if(enabled) {
                fillPaint.setColor(ColorUtils.itemBackground);
                invalidate();
            }
        }
        // Returning true consumes every event, including ones outside the row.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(outerBounds != null) canvas.drawRect(outerBounds, fillPaint);
        else Log.e("", "ASDASDASD + " + label);
        if (hasBitmap) {
            // Non-compact rows draw the icon into the shared bitmapBounds; compact rows stretch it
            // over innerBounds and center the label instead.
            if (!compact) canvas.drawBitmap(icon, null, bitmapBounds, bitmapPaint);
            else canvas.drawBitmap(icon, null, innerBounds, bitmapPaint);
        }
        if(!compact) {
            if(!formatted) {
                canvas.drawText(label, pad7 + bitmapBounds.right, getScrollY() + (getHeight() + textHeight) / 2.0f, textPaint);
            } else {
                if(digitsMode) {
                    canvas.drawText("1 2 3 4 5 6 7 8 9", getScrollX() + getWidth() / 2 - textOffset, getScrollY() + (getHeight() + textHeight) / 2.0f, textPaint);
                } else {
                    canvas.drawText("I V X", getScrollX() + getWidth() / 2 - textOffset, getScrollY() + (getHeight() + textHeight) / 2.0f, textPaint);
                }
            }
            // The swatch is drawn in three layers: an outline outlineWidth wider on each side, the
            // renderer's background, then swatchPaint's color, so a translucent color lets that
            // background show.
            if(bordered) {
                canvas.drawRect(bitmapBounds.left - outlineWidth, bitmapBounds.top - outlineWidth, bitmapBounds.right + outlineWidth, bitmapBounds.bottom + outlineWidth, outlinePaint);
                renderer.draw(canvas);
                canvas.drawRect(bitmapBounds, swatchPaint);
            }
        } else {
            canvas.drawText(label, getScrollX() + getWidth() / 2 - textOffset, getScrollY() + (getHeight() + textHeight) / 2.0f, textPaint);
        }
    }

    /**
     * Only swaps the flag and icon without invalidating; the caller's following invalidate or
     * redraw shows the change.
     */
    void setChecked(boolean checked) {
        this.checked = checked;
        icon = checked ? checkedBitmap : uncheckedBitmap;
    }

    /**
     * Text color comes from three cases: disabled, enabled and highlighted, or plainly enabled.
     */
    @Override  public void setEnabled(boolean enabled){
        this.enabled = enabled;
        fillPaint.setColor(enabled ? ColorUtils.itemBackground : ColorUtils.itemDisabledBackground);
        textPaint.setColor(enabled ? highlighted ? ColorUtils.itemSelectedText : ColorUtils.itemText : ColorUtils.itemDisabledText);
        invalidate();
    }

    /**
     * A selected row also stops responding to taps, and deselecting enables it again, overwriting
     * any earlier setEnabled(false).
     */
    @Override  public void setSelected(boolean selected){
        enabled = !selected;
        highlighted = selected;
        fillPaint.setColor(selected ? ColorUtils.itemSelectedBackground : ColorUtils.itemBackground);
        textPaint.setColor(selected ? ColorUtils.itemSelectedText : ColorUtils.itemText);
        invalidate();
    }

    public void setText(String text) {
        label = text;
        textOffset = textPaint.measureText(label) / 2.0f;
        invalidate();
    }
}
