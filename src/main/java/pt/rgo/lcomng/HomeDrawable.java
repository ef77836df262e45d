/*
 * Draws a button face: a rectangle filled with the fill colour over the whole bounds, then a
 * stroked house outline in the ink colour, centred and sized to 24/44 of the shorter side. The
 * drawable's alpha scales each colour's own alpha at draw time, and colors() repaints only when a
 * colour actually changes.
 */
package pt.rgo.lcomng;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class HomeDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int fill;
    private int ink;
    /**
     * Drawable-level alpha, 0 to 255, starting fully opaque and combined with each colour's alpha
     * in draw.
     */
    private int alpha = 255;

    HomeDrawable(int fill, int ink) {
        this.fill = fill;
        this.ink = ink;
    }

    /**
     * Returns early when both colours are unchanged, so no redraw is requested.
     */
    void colors(int newFill, int newInk) {
        if (fill == newFill && ink == newInk) return;
        fill = newFill;
        ink = newInk;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        // A fill alpha of 200 with drawable alpha 128 gives 200*128/255 = 100 after integer
        // division.
        paint.setAlpha(Color.alpha(fill) * alpha / 255);
        canvas.drawRect(bounds, paint);

        // House icon drawn on a 24x24 grid, scaled to fit the bounds
        float size = Math.min(bounds.width(), bounds.height()) * 24f / 44f;
        // With 88x66 bounds, size is 66*24/44 = 36, so the grid is scaled by 1.5 and the 2-unit
        // stroke becomes 3 px; save and restore keep this translate and scale from reaching later
        // drawing.
        canvas.save();
        canvas.translate(bounds.exactCenterX() - size / 2f, bounds.exactCenterY() - size / 2f);
        canvas.scale(size / 24f, size / 24f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(ink);
        paint.setAlpha(Color.alpha(ink) * alpha / 255);

        // The first subpath is the roof line; the second traces the walls with a door notch
        // between x 10 and 14 that rises to y 15.
        Path path = new Path();
        path.moveTo(3f, 11f);
        path.lineTo(12f, 3f);
        path.lineTo(21f, 11f);
        path.moveTo(5f, 10f);
        path.lineTo(5f, 21f);
        path.lineTo(10f, 21f);
        path.lineTo(10f, 15f);
        path.lineTo(14f, 15f);
        path.lineTo(14f, 21f);
        path.lineTo(19f, 21f);
        path.lineTo(19f, 10f);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // Stored only; it takes effect at the next draw.
        this.alpha = alpha;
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
