/*
 * Stand-in for the BorderDrawable library (no registry serves it): draws the wrapped drawable,
 * then a border of its own width and colour along each side that was given one.
 */
package com.khandelwal.library.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BorderDrawable extends Drawable {
    private static final int LEFT = 0, TOP = 1, RIGHT = 2, BOTTOM = 3;

    private final Drawable inner;
    private final int[] widths = new int[4];
    private final int[] colors = new int[4];
    private final Paint paint = new Paint();

    public BorderDrawable(Drawable inner) {
        this.inner = inner;
    }

    private void setBorder(int side, int width, int color) {
        widths[side] = width;
        colors[side] = color;
        invalidateSelf();
    }

    public void setLeftBorder(int width, int color) {
        setBorder(LEFT, width, color);
    }

    public void setTopBorder(int width, int color) {
        setBorder(TOP, width, color);
    }

    public void setRightBorder(int width, int color) {
        setBorder(RIGHT, width, color);
    }

    public void setBottomBorder(int width, int color) {
        setBorder(BOTTOM, width, color);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        inner.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        inner.draw(canvas);
        Rect b = getBounds();
        Rect[] sides = {
            new Rect(b.left, b.top, b.left + widths[LEFT], b.bottom),
            new Rect(b.left, b.top, b.right, b.top + widths[TOP]),
            new Rect(b.right - widths[RIGHT], b.top, b.right, b.bottom),
            new Rect(b.left, b.bottom - widths[BOTTOM], b.right, b.bottom)
        };
        for (int side = 0; side < 4; side++) {
            if (widths[side] > 0) {
                paint.setColor(colors[side]);
                canvas.drawRect(sides[side], paint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        inner.setAlpha(alpha);
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        inner.setColorFilter(colorFilter);
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
