/*
 * Draws an optional filled circle centered in the bounds, then scales the wrapped drawable into a
 * square at the same center. A tinted drawable is rendered once into a cached bitmap, and later
 * draws reuse that bitmap. The circle color controls both the drawing and, in getOutline, whether
 * a rounded outline is reported. Outside requests for a color filter or tint list are only logged.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import app.util.DebugLog;

public final class CircleDrawable extends Drawable {

    /**
     * Zero means no circle is drawn, and the inner drawable then takes a larger share of the
     * bounds.
     */
    private final int circleColor;

    private final int tint;
    private final Drawable drawable;
    /**
     * Holds the tinted drawable rendered at a fixed size; it is reused until the bounds grow to
     * more than twice its width.
     */
    private Bitmap cachedBitmap;
    /**
     * These are shared by every instance and overwritten on each draw, so their contents only
     * matter within a single draw call.
     */
    private static final Rect DST_RECT = new Rect();
    private static final Rect SRC_RECT = new Rect();
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        PAINT.setStyle(Paint.Style.FILL);
    }

    public CircleDrawable(Drawable drawable, int tint, int circleColor) {
        this.drawable = drawable;
        this.tint = tint;
        this.circleColor = circleColor;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        int w =  b.width();
        // The shorter side sets the circle diameter and the inner square, so both fit inside
        // non-square bounds.
        int contentSize = Math.min(w, b.height());

        int centerX = b.centerX();
        int centerY = b.centerY();

        boolean hasCircle = this.circleColor != 0;

        if (hasCircle) {
            int circleSize = contentSize / 2;
            Paint p = PAINT;
            p.setColor(this.circleColor);
            canvas.drawCircle(centerX, centerY, circleSize, p);
        }

        if (this.drawable == null) return;

        float widthFraction = 0.8f;
        if (hasCircle) { widthFraction = 0.6f; }

        // Example: bounds of 100x80 give contentSize 80 and a circle of radius 40; with the
        // circle, halfWidth is (int)(80*0.6/2)=24, a 48x48 square, and without it 32, a 64x64
        // square.
        int halfWidth = (int) (contentSize * widthFraction / 2.0f);

        Rect dstBounds = DST_RECT;
        dstBounds.set(centerX - halfWidth, centerY - halfWidth, centerX + halfWidth, centerY + halfWidth);

        // Tints 0 and -1 draw the drawable directly. Any other tint is applied only while drawing
        // to a cached bitmap, then removed.
        if (this.tint == 0 || this.tint == -1){
            this.drawable.setBounds(dstBounds);
            this.drawable.draw(canvas);
        } else {
            Bitmap bitmap = this.cachedBitmap;
            // Example: a 48px cached bitmap is rebuilt only once the bounds grow wider than 96px.
            // The tint is cleared right after rendering, so it survives only in the bitmap.
            if (bitmap == null || bitmap.getWidth() * 2 < w){
                TintHelper.getInstance().tint(this.drawable, this.tint);
                bitmap = ViewUtils.drawToBitmap(this.drawable, dstBounds.width(), dstBounds.height());
                this.cachedBitmap = bitmap;
                TintHelper.getInstance().clearTint(this.drawable);
            }
            Rect srcBounds = SRC_RECT;
            srcBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, srcBounds, dstBounds, PAINT);
        }
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        DebugLog.logThrowable(new UnsupportedOperationException("set color filter!"));
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void getOutline(Outline outline){
        if (this.circleColor != 0) {
            Rect b = this.getBounds();
            int w = b.width();
            int contentSize = Math.min(w, b.height());
            // The radius is half the shorter side, applied over the whole bounds, so square bounds
            // give a circle and wider bounds give a pill.
            outline.setRoundRect(b, contentSize / 2);
        } else {
            super.getOutline(outline);
        }
    }

    @Override
    public void setTintList(ColorStateList tint) {
        DebugLog.logThrowable(new UnsupportedOperationException("set tint list!"));
    }
}
