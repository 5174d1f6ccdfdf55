/*
 * Paints clock decorations from the fields of a ClockWidgetRenderer. drawBattery redraws the
 * renderer's cached batteryImage bitmap, while drawDate draws month, date and weekday boxes onto a
 * caller-supplied canvas. Both choose dark or light ink from ClockAssets.luminance of the face
 * color, split at 130. The battery is built in layers: a gradient fill, a transparent cut for the
 * drained part, an optional charging bolt, then the cap and outline. drawDate sizes each box from
 * measured text and hands it to drawTextBox, which shades a rectangle through drawGradientBox and
 * centers the text in it.
 */
package com.belletro.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.BatteryManager;

/**
 * Draws the battery icon and the date boxes from a ClockWidgetRenderer's state.
 */
public class ClockRenderer {
    /**
     * Three gradient start/end pairs indexed by charge tier: row 0 for high charge or not
     * charging, row 1 for middle, row 2 for low.
     */
    static final int[][] gradientColors = {
            {Color.argb(255, 0xd1, 0xfa, 0x6e), Color.argb(255, 0xb3, 0xf1, 0x62)},
            {Color.argb(255, 0xfd, 0xcb, 0x57), Color.argb(255, 0xe2, 0xb1, 0x0e)},
            {Color.argb(255, 0xe1, 0x00, 0x00), Color.argb(255, 0xd1, 0x00, 0x00)}};

    /**
     * Indexed by cw.month starting at 0; a value outside 0..11 throws.
     */
    static final String[] monthNames = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN",
            "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};

    /**
     * Indexed by cw.dayOfWeek starting at 0 with Sun.
     */
    static final String[] dayNames = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    public static void drawBattery(ClockWidgetRenderer cw) {
        int wid = cw.batteryWidth * 2;
        int hgt = cw.batteryHeight * 2;
        // A size change or a missing bitmap allocates a new one at twice batteryWidth by
        // batteryHeight and clears sizeUpdated; otherwise the old bitmap is wiped to transparent
        // and reused.
        if (cw.sizeUpdated || cw.batteryImage == null) {
            cw.sizeUpdated = false;
            cw.batteryImage = Bitmap.createBitmap(wid, hgt, Bitmap.Config.ARGB_8888);
        } else {
            cw.batteryImage.eraseColor(0x00000000);
        }
        Canvas canvas = new Canvas(cw.batteryImage);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // Geometry scales with the bitmap; for wid 200 and hgt 100 this gives border 17, barEnd
        // 26, capRad 7, corner 19, rectWid 190, sw 8, inset 10 and so 4.
        final int border = (int) (0.085f * wid);
        final int barEnd = (int) (0.26f * hgt);
        final int capRad = (int) (0.27f * barEnd);
        final int corner = (int) (0.095f * wid);
        // Body width leaves room for the cap, which overlaps the body by capRad: 200 - 17 + 7 =
        // 190.
        int rectWid = wid - border + capRad;
        final int sw = (int) (0.047f * rectWid);
        final int inset = (int) (0.055f * rectWid);
        final int so = (int) (sw / 2f);

        // The outline is inset by half the stroke so the stroke stays inside the bitmap; in the
        // example the body spans x 4..186 and y 4..96.
        RectF rect = new RectF(so, so, rectWid - so, hgt - so);
        // The cap starts capRad inside the body's right edge and is centered vertically; in the
        // example it spans x 183..200 and y 37..63, ending exactly at wid.
        RectF botCap = new RectF(rect.right + so - capRad, rect.top +
                (rect.bottom - rect.top) / 2f - barEnd / 2, 0f, 0f);
        botCap.right = botCap.left + border;
        botCap.bottom = botCap.top + barEnd;

        // The fill sits inside the outline, spanning x 14..176 and y 14..86 in the example.
        RectF fill = new RectF(inset + so, inset + so, rectWid - inset - so, hgt - inset - so);

        int gray;
        // Dark gray 55 on light faces and near-white 248 on dark ones, used for the cap and
        // outline.
        if (ClockAssets.luminance(cw.faceColor) >= 130)
            gray = 55;
        else
            gray = 248;
        // The tier varies only while charging: above 0.4 uses row 0, below 0.15 row 2, otherwise
        // row 1. When not charging, row 0 is always used. The whole fill is painted first and
        // trimmed below.
        if (cw.batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
            if (cw.batteryFraction > 0.4f) {
                p.setShader(new LinearGradient(0, fill.top, 0, fill.bottom,
                        gradientColors[0][0], gradientColors[0][1],
                        Shader.TileMode.CLAMP));
            } else if (cw.batteryFraction < 0.15f) {
                p.setShader(new LinearGradient(0, fill.top, 0, fill.bottom,
                        gradientColors[2][0], gradientColors[2][1],
                        Shader.TileMode.CLAMP));
            } else {
                p.setShader(new LinearGradient(0, fill.top, 0, fill.bottom,
                        gradientColors[1][0], gradientColors[1][1],
                        Shader.TileMode.CLAMP));
            }
        } else {
            p.setShader(new LinearGradient(0, fill.top, 0, fill.bottom,
                    gradientColors[0][0], gradientColors[0][1],
                    Shader.TileMode.CLAMP));
        }
        // The fill's corner radius shrinks by the inset.
        canvas.drawRoundRect(fill, corner - inset, corner - inset, p);

        p.setShader(null);
        // CLEAR makes the covered pixels fully transparent, erasing part of the fill instead of
        // painting over it.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The drained width is cut from the right edge; fill width 162 at fraction 0.25 gives 121,
        // clearing x 55..176 and leaving the charge on the left.
        int levWid = (int) (fill.width() * (1 - cw.batteryFraction));    // drained part
        RectF empty = new RectF(fill.right - levWid, fill.top, 0f, fill.bottom);
        empty.right = empty.left + levWid;
        canvas.drawRect(empty, p);
        // The xfermode is reset here; otherwise the bolt, cap and outline would erase instead of
        // paint.
        p.setXfermode(null);

        // Bolt ink is 248 unless the face is very light (luminance 220 or more), then 210; it is
        // drawn after the cut, so it also shows over the drained area.
        if (cw.batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
            p.setColor(ColorUtils.grayOf(
                    (ClockAssets.luminance(cw.faceColor) < 220) ? 248 : 210));

            final float bl = rectWid * 0.16f;   // left arrow tip x
            final float br = rectWid * 0.50f;   // right arrow tip x
            final float aw = rectWid * 0.04f;   // arrow waist horiz offset b from arrow tip
            final float bm = hgt * 0.50f;   // both arrow tip y
            final float tt = hgt * 0.30f;   // top arrow tip height
            final float th = bm * 0.15f; // top long offset
            final float cG = rectWid * 0.002f;  // horiz offset to concave waist from b
            final float sh = hgt * 0.10f;  // short vertical offset
            // Two half-bolts: the second mirrors the first tip to rectWid - bl and negates the
            // short offset sh.
            ClockAssets.drawTriangle(canvas, p,
                    bl, bm, br + aw + cG, bm - tt, br + aw, bm - th, sh); // top left
            ClockAssets.drawTriangle(canvas, p,
                    rectWid - bl, bm, br - aw, bm + th, br - aw - cG, bm + tt, -sh); // bot right
        }

        // The shader was cleared above, so the cap is solid gray.
        p.setColor(Color.argb(255, gray, gray, gray));
        canvas.drawRoundRect(botCap, capRad, capRad, p);

        // The outline is drawn last, over the fill edge, in the same gray at stroke width sw.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(sw);
        canvas.drawRoundRect(rect, corner, corner, p);
    }

    /**
     * Draw the month, date and day boxes around the given center.
     */
    public static void drawDate(ClockWidgetRenderer cw, Canvas canvas, float center) {
        String month = monthNames[cw.month];
        String day = dayNames[cw.dayOfWeek];
        String date = String.valueOf(cw.dayOfMonth);
        // Pads to two digits, e.g. 7 becomes 07.
        if (date.length() == 1)
            date = "0" + date;

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        // A typeface is created from the first ClockAssets font on every call.
        p.setTypeface(Typeface.createFromAsset(ClockAssets.assets, ClockAssets.fonts[0].label + ".ttf"));
        p.setTextAlign(Paint.Align.CENTER);
        Rect tBounds = new Rect();

        // Same 130 split as the battery: near-black ink on light faces, near-white on dark ones.
        boolean blackFont = ClockAssets.luminance(cw.faceColor) >= 130;

        if (blackFont)
            p.setColor(Color.argb(255, 15, 15, 15));
        else
            p.setColor(Color.argb(255, 250, 250, 250));
        // Box height th comes from the month's bounds at 9% of size; the font then drops to 75% so
        // the text fits inside boxes of that height. For size 400, text is measured at 36 and
        // drawn at 27.
        float h = cw.size * 0.09f;
        p.setTextSize(h);
        p.getTextBounds(month, 0, month.length() - 1, tBounds);
        float th = tBounds.height();

        // shrink font a bit
        h *= 0.75f;
        p.setTextSize(h);

        if (cw.drawMonth) {
            // Month gradient box
            float offset = cw.size * -0.27f;
            float w = p.measureText(month, 0, month.length()) * 1.2f;
            drawTextBox(canvas, p, cw.faceColor, month, center + offset, center - 0.5f * th, w, th, blackFont);
        }

        // Date and day boxes end at center + 0.27 * size; with both shown, the day sits right next
        // to the date on its left. The same center value is used for x and y, and each box's top
        // is half a box height above it.
        float wd = p.measureText(date, 0, date.length()) * 1.2f;
        float bw = p.measureText(day, 0, day.length()) * 1.2f;

        float offset = 0.27f * cw.size;
        if (cw.drawDate && cw.drawDay) {
            drawTextBox(canvas, p, cw.faceColor, date, center + offset - wd, center - 0.5f * th, wd, th, blackFont);
            drawTextBox(canvas, p, cw.faceColor, day, center + offset - wd - bw, center - 0.5f * th, bw, th, blackFont);
        } else if (cw.drawDate && !cw.drawDay)
            drawTextBox(canvas, p, cw.faceColor, date, center + offset - wd, center - 0.5f * th, wd, th, blackFont);
        else if (!cw.drawDate && cw.drawDay)
            drawTextBox(canvas, p, cw.faceColor, day, center + offset - bw, center - 0.5f * th, bw, th, blackFont);
    }

    private static void drawTextBox(Canvas canvas, Paint p, int color, String text,
                                    float loff, float toff, float wd, float th, boolean light) {
        // The box rectangle is truncated to whole pixels; the Rect is then reused to hold the text
        // bounds.
        Rect bounds = new Rect((int) loff, (int) toff, (int) (loff + wd), (int) (toff + th));
        drawGradientBox(canvas, bounds, color, light);
        p.getTextBounds(text, 0, text.length(), bounds);
        float h = bounds.height();
        // CENTER alignment centers the text horizontally; the baseline sits half the text height
        // below the box middle, so the glyphs appear vertically centered.
        float x = wd * 0.5f + loff;
        float y = h * 0.5f + (th * 0.5f + toff);
        canvas.drawText(text, x, y, p);
    }

    /**
     * Fills a vertical gradient between two shifted versions of color and adds an outline only
     * when color is opaque.
     */
    private static void drawGradientBox(Canvas canvas, Rect bounds, int color, boolean complement) {
        Paint p = new Paint(Paint.DITHER_FLAG);
        // Stroke is 4% of the box height, truncated, so boxes under 25 px get width 0.
        int stroke = (int) (0.08f * bounds.height() * 0.5f);

        int topShift = 30, bottomShift = 22;
        // Translucent colors get 40% of the shift: 12 and 8 after truncation.
        if (Color.alpha(color) != 255) {
            // weaker shading on translucent colors
            topShift = (int) (30 * 0.4f);
            bottomShift = (int) (22 * 0.4f);
        }

        int top, bottom;
        // complement negates both shifts; drawDate passes true for light faces.
        if (complement) {
            top = ColorUtils.shiftColor(color, -topShift);
            bottom = ColorUtils.shiftColor(color, -bottomShift);
        } else {
            top = ColorUtils.shiftColor(color, topShift);
            bottom = ColorUtils.shiftColor(color, bottomShift);
        }

        // Translucent boxes also halve the alpha of both gradient ends.
        if (Color.alpha(color) != 255) {
            top = Color.argb(Color.alpha(top) / 2, Color.red(top), Color.green(top), Color.blue(top));
            bottom = Color.argb(Color.alpha(bottom) / 2, Color.red(bottom), Color.green(bottom), Color.blue(bottom));
        }

        // While the shader is set, the fill shows the gradient; this color appears only in the
        // outline.
        p.setColor(complement ? Color.DKGRAY : Color.GRAY);
        p.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                top, bottom, Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, p);

        // outline only on opaque colors
        if (Color.alpha(color) == 255) {
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(stroke);
            canvas.drawRect(bounds, p);
        }
    }


}
