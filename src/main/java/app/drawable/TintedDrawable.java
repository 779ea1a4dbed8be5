/*
 * Base drawable that records the alpha, color filter and tint list set on it and applies them to
 * another drawable for one draw only. Subclasses call drawWithTint from their draw; afterwards the
 * drawable is reset to full alpha, no filter and no tint.
 */
package app.drawable;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * 支持ColorFilter和Tint的Drawable
 */
public abstract class TintedDrawable extends Drawable {

    private int alpha = 0xFF;
    private ColorFilter colorFilter;
    private ColorStateList tintList;

    /**
     * Tint lists exist only from Lollipop, so setting and clearing them is guarded by the runtime
     * level; a null canvas or drawable draws nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void drawWithTint(Canvas canvas, Drawable drawable) {
        if (canvas == null || drawable == null) return;
        drawable.setAlpha(alpha);
        drawable.setColorFilter(colorFilter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) drawable.setTintList(tintList);
        drawable.draw(canvas);
        drawable.setAlpha(0xFF);
        drawable.setColorFilter(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) drawable.setTintList(null);
    }

    @Override
    public final int getOpacity() {return PixelFormat.TRANSPARENT;}

    /**
     * Stored as given, with no clamping to 0-255.
     */
    @Override
    public final void setAlpha(int alpha) {this.alpha = alpha;}

    @Override
    public int getAlpha() {return alpha;}

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {this.colorFilter = colorFilter;}

    @Override
    public final ColorFilter getColorFilter() {return colorFilter;}

    @Override
    public final void setTintList(ColorStateList tint) {tintList = tint;}
}
