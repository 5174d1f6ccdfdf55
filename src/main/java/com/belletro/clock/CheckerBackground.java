/*
 * Paints a light gray and white checkerboard once into an offscreen bitmap the size of the given
 * bounds, then copies that bitmap into the bounds on each draw call.
 */
package com.belletro.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class CheckerBackground {
    private int columns;
    private int rows;
    private Bitmap gridBitmap;
    private int cellSize;
    Rect bounds;

    /**
     * Shared by every instance and created on first construction; buildGrid sets its color to the
     * checker gray.
     */
    public static Paint gridPaint;

    public CheckerBackground(int cellSize, Rect bounds) {
        if (gridPaint == null)
            gridPaint = new Paint();
        this.cellSize = cellSize;
        this.bounds = bounds;
        // A cellSize of 0 throws ArithmeticException here.
        columns = (int) Math.ceil(this.bounds.width() / this.cellSize);
        rows = (int) Math.ceil(this.bounds.height() / this.cellSize);
        buildGrid();
    }

    private void buildGrid() {
        gridBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas gridBitmapCanvas = new Canvas(gridBitmap);

        gridBitmap.eraseColor(0xffffffff);
        gridPaint.setColor(0xffcbcbcb);

        boolean lastCellDrawn = true;
        Rect cell = new Rect();

        // The inclusive bounds add one row and one column, so a partial cell at the edge is still
        // covered and the bitmap clips the overflow. Example: width 23 and cellSize 5 give 4
        // columns, and c = 4 draws x 20 to 25, clipped at 23.
        for (int r = 0; r <= rows; r++) {
            // Each row starts with the opposite of the previous row's first cell, which produces
            // the checker pattern.
            boolean draw = lastCellDrawn;
            for (int c = 0; c <= columns; c++) {
                if (draw) {
                    cell.top = r * cellSize;
                    cell.left = c * cellSize;
                    cell.bottom = cell.top + cellSize;
                    cell.right = cell.left + cellSize;
                    gridBitmapCanvas.drawRect(cell, gridPaint);
                }
                draw = !draw;
            }
            lastCellDrawn = !lastCellDrawn;
        }
    }

    public void draw(Canvas canvas) {
        canvas.drawBitmap(gridBitmap, null, bounds, gridPaint);
    }
}
