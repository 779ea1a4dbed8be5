/*
 * Draws one horizontal line along the bottom of its bounds in the given EditText's highlight
 * color, forced opaque.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

/**
 * 下划线Drawable
 */

public class UnderlineDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int strokeWidth;

    /**
     * The color is read once here, so later changes to the EditText's highlight color do not show.
     */
    public UnderlineDrawable(EditText textEdit, int strokeWidth) {
        paint.setColor(textEdit.getHighlightColor() | 0xFF000000);
        this.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);
    }

    /**
     * The line sits one stroke width above the bounds' height: height 40 and stroke 2 give y 38, a
     * stroke covering 37 to 39. x and y start at 0, not at bounds.left or top.
     */
    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        float y = bounds.height() - strokeWidth;
        canvas.drawLine(0f, y, width, y, paint);
    }

    /**
     * Changes the paint's alpha, replacing the opaque alpha set in the constructor.
     */
    @Override
    public void setAlpha(int alpha) {paint.setAlpha(alpha);}

    @Override
    public void setColorFilter(ColorFilter colorFilter) {paint.setColorFilter(colorFilter);}

    @Override
    public int getOpacity() {return PixelFormat.TRANSPARENT;}

}
