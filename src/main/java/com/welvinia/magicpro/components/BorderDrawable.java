/*
 * Keeps a width and colour per side in two arrays indexed by the side constants; each setter
 * stores them and asks for a redraw. draw paints the background first, then four rectangles in the
 * order left, top, right, bottom with one shared Paint, so where two borders meet the later side
 * covers the corner. For bounds 0,0 to 100,50 with left width 2 and top width 3, both cover the
 * area 0..2 by 0..3, and the top colour shows there.
 */
package com.welvinia.magicpro.components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws an optional background, then a solid border of its own width and colour on each side
 * inside the bounds; a side of width 0 is not drawn.
 */
public class BorderDrawable extends Drawable {
    private static final int LEFT = 0;
    private static final int TOP = 1;
    private static final int RIGHT = 2;
    private static final int BOTTOM = 3;

    /**
     * All widths start at 0, so no side is drawn until a setter is called.
     */
    private final int[] widths = new int[4];
    private final int[] colors = new int[4];
    /**
     * Shared by every side, with draw setting its colour per side; alpha and colour filter apply
     * to all borders but not to the background.
     */
    private final Paint paint = new Paint();
    private Drawable background = null;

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

    private void setBorder(int side, int width, int color) {
        widths[side] = width;
        colors[side] = color;
        invalidateSelf();
    }

    public void setBackground(Drawable background) {
        this.background = background;
        if (background != null) {
            // Given the current bounds now, since onBoundsChange runs only when the bounds later
            // change.
            background.setBounds(getBounds());
        }
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (background != null) {
            background.setBounds(bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (background != null) {
            background.draw(canvas);
        }
        Rect b = getBounds();
        drawBorder(canvas, LEFT, b.left, b.top, b.left + widths[LEFT], b.bottom);
        drawBorder(canvas, TOP, b.left, b.top, b.right, b.top + widths[TOP]);
        drawBorder(canvas, RIGHT, b.right - widths[RIGHT], b.top, b.right, b.bottom);
        drawBorder(canvas, BOTTOM, b.left, b.bottom - widths[BOTTOM], b.right, b.bottom);
    }

    private void drawBorder(Canvas canvas, int side, int left, int top, int right, int bottom) {
        // A width of 0 or less skips the side.
        if (widths[side] > 0) {
            paint.setColor(colors[side]);
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
