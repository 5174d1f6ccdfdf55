/*
 * Draws one color sample as a bordered box: the border fills the whole area, a checkerboard covers
 * the inset interior, and the color is painted over the checks so transparent colors let them
 * show.
 */
package com.belletro.clock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class ColorSwatchView extends View {

    private Rect innerRect;
    private Rect outerRect;
    public Paint borderPaint;
    private Paint fillPaint;
    private CheckerBackground grid;

    public ColorSwatchView(Context context) {
        super(context);
        this.initPaints();
    }

    private void initPaints() {
        this.borderPaint = new Paint();
        this.fillPaint = new Paint();
        this.borderPaint.setColor(ColorPicker.borderColor);
    }

    /**
     * Must run before the view draws, because onDraw uses both rects without a null check. The
     * interior is inset by ColorPicker.strokeOffset on every side, and each call builds a new
     * checkerboard with 5 dp cells.
     */
    public void layout(int width, int height) {
        this.outerRect = new Rect();
        this.outerRect.left = 0;
        this.outerRect.right = width;
        this.outerRect.top = 0;
        this.outerRect.bottom = height;
        this.innerRect = new Rect(
                this.outerRect.left + ColorPicker.strokeOffset,
                this.outerRect.top + ColorPicker.strokeOffset,
                this.outerRect.right - ColorPicker.strokeOffset,
                this.outerRect.bottom - ColorPicker.strokeOffset);
        this.grid = new CheckerBackground((int) (5f * DisplayUtil.density), this.innerRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(this.outerRect, this.borderPaint);
        if (this.grid != null)
            this.grid.draw(canvas);
        canvas.drawRect(this.innerRect, this.fillPaint);
    }

    public void setColor(int color) {
        this.fillPaint.setColor(color);
        this.invalidate();
    }
}
