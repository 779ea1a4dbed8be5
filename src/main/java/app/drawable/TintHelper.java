/*
 * Applies solid-color tints to drawables through one process-wide instance chosen by platform
 * level: from Lollipop on it sets a single-color ColorStateList tint, before that a PorterDuff
 * SRC_ATOP color filter of the same color. The public methods ignore a null drawable, send color 0
 * to resetTint and any other color to applyTintColor. Black and gray use tint objects built once
 * per instance. The primary color is read from resources on the first applyPrimaryTint call and
 * reused by later calls, and by tint when that same color is passed.
 */
package app.drawable;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.landetro.xedge.R;

public abstract class TintHelper {

    /**
     * The instance is created when getInstance first touches this holder class, and class
     * initialization makes that happen once.
     */
    private static class TintHelperHolder {
        static final TintHelper instance =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new ColorStateListTintHelper() : new PorterDuffTintHelper();
    }

    private static class ColorStateListTintHelper extends TintHelper {
        private final ColorStateList grayTint = ColorStateList.valueOf(Color.GRAY);
        private final ColorStateList blackTint = ColorStateList.valueOf(Color.BLACK);
        private ColorStateList primaryTint;
        private int primaryColor;

        @Override
        void resetTint(Drawable drawable) {
            drawable.setTintList(null);
        }

        /**
         * Any other color reuses primaryTint only when applyPrimaryTint has loaded it and the
         * color equals primaryColor; otherwise a new list is made on each call.
         */
        @Override
        void applyTintColor(Drawable drawable, int color) {
            ColorStateList tintList;
            if (color == Color.BLACK) {
                tintList = blackTint;
            } else if (color == Color.GRAY) {
                tintList = grayTint;
            } else {
                tintList = primaryTint;
                if (tintList == null || color != primaryColor) {
                    tintList = ColorStateList.valueOf(color);
                }
            }
            drawable.setTintList(tintList);
        }

        /**
         * Loads colorPrimary once, so later calls reuse it even with other Resources; a null
         * drawable still triggers the load.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void applyPrimaryTint(Drawable drawable, Resources resources) {
            if (primaryTint == null) {
                primaryColor = resources.getColor(R.color.colorPrimary);
                primaryTint = ColorStateList.valueOf(primaryColor);
            }
            if (drawable != null) drawable.setTintList(primaryTint);
        }
    }

    private static class PorterDuffTintHelper extends TintHelper {
        /**
         * SRC_ATOP keeps the drawable's alpha shape and replaces its colors with the filter color.
         */
        private final ColorFilter grayFilter = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        private final ColorFilter blackFilter = new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        private ColorFilter primaryFilter;
        private int primaryColor;

        @Override
        void resetTint(Drawable drawable) {
            drawable.setColorFilter(null);
        }

        /**
         * Same choice as the tint-list variant: a color other than black, gray or the loaded
         * primary gets a new filter on each call.
         */
        @Override
        void applyTintColor(Drawable drawable, int color) {
            ColorFilter filter;
            if (color == Color.BLACK) {
                filter = blackFilter;
            } else if (color == Color.GRAY) {
                filter = grayFilter;
            } else {
                filter = primaryFilter;
                if (filter == null || color != primaryColor) {
                    filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            }
            drawable.setColorFilter(filter);
        }

        /**
         * Reads colorPrimary once per instance, like the tint-list variant.
         */
        @Override
        public void applyPrimaryTint(Drawable drawable, Resources resources) {
            if (primaryFilter == null) {
                primaryColor = resources.getColor(R.color.colorPrimary);
                primaryFilter = new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
            }
            if (drawable != null) drawable.setColorFilter(primaryFilter);
        }
    }

    public static TintHelper getInstance() {return TintHelperHolder.instance;}

    abstract void resetTint(Drawable drawable);
    public final void clearTint(Drawable drawable) {
        if (drawable != null) resetTint(drawable);
    }

    abstract void applyTintColor(Drawable drawable, int color);
    /**
     * Color 0, fully transparent, means no tint and clears any existing one.
     */
    public final void tint(Drawable drawable, int color) {
        if (drawable != null) {
            if (color == 0) {
                clearTint(drawable);
            } else {
                applyTintColor(drawable, color);
            }
        }
    }

    public final void tintGray(Drawable drawable) {
        if (drawable != null) tint(drawable, Color.GRAY);
    }

    public final void tintBlack(Drawable drawable) {
        if (drawable != null) tint(drawable, Color.BLACK);
    }

    public abstract void applyPrimaryTint(Drawable drawable, Resources resources);
}
