/*
 * Wraps icon drawables in CircleDrawable instances whose icon tint and circle color depend on
 * whether the icon is selected and on settings read once at construction. Callers go through
 * getDrawable or wrapDrawable, which load or accept a Drawable and hand it to the subclass's
 * createDrawable; BadgeDrawable instances are returned unwrapped. ColorCycleFactory takes its mode
 * from an IntPrefs value and can rotate through a resource color array, so its output depends on
 * call order. StyleFactory takes fixed tints from EdgeSettings, and hasColors reports whether a
 * subclass paints a visible circle color.
 */
package app.drawable;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.landetro.xedge.R;

import app.EdgeSettings;
import app.IntPrefs;

@SuppressWarnings("WeakerAccess")
public abstract class DrawableFactory {
    /**
     * Holds mutable state: in palette mode each selected drawable takes the next palette color, so
     * the colors follow the order of createDrawable calls on one instance.
     */
    public static class ColorCycleFactory extends DrawableFactory {
        private final int primaryColor;
        private final int[] colors;
        /**
         * Has two roles: a position in colors when colors is non-null, otherwise the fixed circle
         * color itself.
         */
        private int colorIndex;

        public ColorCycleFactory(Resources resources) {
            super(resources);
            //noinspection ConstantConditions
            switch (IntPrefs.getInstance().get(4)) {
                // Palette mode: white icons over circles cycling through R.array.colors, starting
                // at the first entry.
                case 0:
                    colors = resources.getIntArray(R.array.colors);
                    primaryColor = Color.WHITE;
                    colorIndex = 0;
                    break;
                // Fixed circle mode: colorPrimary is stored in colorIndex as the circle color, and
                // icons stay white.
                case 1:
                    colors = null;
                    colorIndex = resources.getColor(R.color.colorPrimary);
                    primaryColor = Color.WHITE;
                    break;
                // Any other value: icons tinted with colorPrimary and colorIndex left at 0, which
                // equals Color.TRANSPARENT, so hasColors returns false.
                default:
                    colors = null;
                    primaryColor = resources.getColor(R.color.colorPrimary);
                    colorIndex = 0;
                    break;
            }
        }

        @Override
        public boolean hasColors() {
            return colors != null || colorIndex != Color.TRANSPARENT;
        }

        @Override
        Drawable createDrawable(final Drawable drawable, final boolean selected) {
            int c;
            if (colors == null) c = colorIndex;
            else if (selected) {
                c = colors[colorIndex];
                // Advances and wraps; with a 3-color array the indices run 0, 1, 2, 0. Unselected
                // drawables get gray and do not advance the index.
                colorIndex = ++colorIndex % colors.length;
            }
            else c = Color.GRAY;

            return new CircleDrawable(drawable, primaryColor, c);
        }
    }

    public static class StyleFactory extends DrawableFactory {
        private final int selectedIconTint;
        private final int iconTint;
        private final int selectedCircleColor;
        private final int circleColor;

        public StyleFactory(EdgeSettings settings, Resources resources) {
            super(resources);

            selectedIconTint = settings.getValueOr(31, Color.WHITE);
            iconTint = Color.GRAY;
            // Circles are drawn only with extended flag 42 set; circleColor contrasts the
            // background read from key 2, dark backgrounds getting DKGRAY and light ones LTGRAY.
            if (settings.isExtendedFlagSet(42)) {
                selectedCircleColor = settings.getValueOr(32, 0xFF167C80);
                circleColor = ViewUtils.isDarkColor(settings.getValueOr(2, 0xFF003037)) ? Color.DKGRAY : Color.LTGRAY;
            } else {
                // Both circle colors transparent makes hasColors return false.
                selectedCircleColor = circleColor = Color.TRANSPARENT;
            }
        }

        @Override
        public boolean hasColors() {
            return selectedCircleColor != Color.TRANSPARENT;
        }

        @Override
        Drawable createDrawable(final Drawable drawable, final boolean selected) {
            return selected ? new CircleDrawable(drawable, selectedIconTint, selectedCircleColor) :
                    new CircleDrawable(drawable, iconTint, circleColor);
        }
    }

    private final Resources resources;

    DrawableFactory(Resources resources) {
        this.resources = resources;
    }

    /**
     * The single-argument form treats the icon as selected.
     */
    public final Drawable getDrawable(int id) { return wrapDrawable(resources.getDrawable(id), true);
    }

    public final Drawable getDrawable(int id, boolean selected) { return wrapDrawable(resources.getDrawable(id), selected);
    }

    public abstract boolean hasColors();

    public final Drawable wrapDrawable(Drawable drawable) {
        // BadgeDrawable instances pass through untouched, so they never get a circle.
        return drawable instanceof BadgeDrawable ? drawable : createDrawable(drawable, true);
    }

    public final Drawable wrapDrawable(Drawable drawable, boolean selected) {
        return drawable instanceof BadgeDrawable ? drawable : createDrawable(drawable, selected);
    }

    abstract Drawable createDrawable(Drawable drawable, boolean selected);
}
