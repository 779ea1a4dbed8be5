/*
 * A Drawable that fills its bounds with a single-color rounded rectangle and reports the same
 * shape as its outline, so shadows and clipping match. A tint replaces the paint color, and
 * clearing the tint list restores the color given at construction.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundRectDrawable extends Drawable {
    /**
     * A scratch rectangle shared by every instance, overwritten on each draw.
     */
    private static final RectF bounds = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int color;
    private final float radius;

    public RoundRectDrawable(int color, float radius) {
        paint.setColor(color);
        this.color = color;
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Drawn at the bounds, including any offset.
        RoundRectDrawable.bounds.set(bounds);
        canvas.drawRoundRect(RoundRectDrawable.bounds, radius, radius, paint);
    }

    @Override
    public int getOpacity() {
        // The rounded corners leave transparent pixels, so the drawable cannot report itself as
        // opaque.
        return PixelFormat.TRANSPARENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public void setTint(int tintColor) {
        // setColor also sets the paint's alpha, so a tint replaces any alpha set earlier.
        paint.setColor(tintColor);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        // Only the default color of the list is used; state-specific colors are not applied.
        if (tint == null)
            paint.setColor(color);
        else
            paint.setColor(tint.getDefaultColor());
    }

    @Override
    public void getOutline(Outline outline) {
        // The outline uses the real bounds including their offset, like draw().
        outline.setRoundRect(getBounds(), radius);
    }
}
