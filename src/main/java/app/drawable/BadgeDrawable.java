/*
 * Wraps another drawable and draws it, grayscaled on a dark background, with a round HOT or NEW
 * badge in its bottom-left corner. draw first paints the content through drawContent, which either
 * scales a cached bitmap into the bounds or draws the wrapped drawable directly, then adds the
 * badge through drawBadge. Per-instance settings (alpha, dark background, cache switch) are packed
 * into flags. The badge type, the wrapped drawable's constant state and the cached light and dark
 * bitmaps live in a BadgeState shared by every drawable made from it. The static rects and paint
 * are reused by all instances and are set again before each use.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.util.DebugLog;

/**
 * 带有角标的图标
 */

public final class BadgeDrawable extends Drawable {
    /**
     * Scratch objects shared by all instances so drawing does not allocate; each use sets them
     * fully before reading, so they carry nothing between calls.
     */
    private static final Rect srcRect = new Rect();
    private static final RectF tmpOval = new RectF();
    private static final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Desaturated forms of the light-background NEW orange and HOT blue, computed once when the
     * class loads; computeBadgeColor holds the arithmetic.
     */
    private static final int darkNewBadgeColor = computeBadgeColor(0xFFFF9126);
    private static final int darkHotBadgeColor = computeBadgeColor(0xFF1A73E7);

    /**
     * Shared with every drawable built from the same state through mutate or newDrawable, so the
     * badge type and cached bitmaps are common to them.
     */
    private final BadgeState constantState;
    /**
     * Starts null for drawables made by BadgeState.newDrawable and is filled lazily by
     * getWrappedDrawable, so read it through that method.
     */
    private Drawable wrappedDrawable;
    /**
     * Bits 0-7 hold alpha, 0x100 marks a dark background and 0x200 enables light-bitmap caching;
     * the start value is opaque, light and uncached.
     */
    private int flags = 0xFF; // low byte holds alpha

    static {
        // Round caps give the white arc stroke in drawBadge rounded ends.
        badgePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * An invalid badge value is logged by BadgeState and replaced with BADGE_NONE.
     */
    public BadgeDrawable(Drawable wrapped) {this(wrapped, new BadgeState(BadgeState.BADGE_NONE));}
    public BadgeDrawable(Drawable wrapped, int badge) {this(wrapped, new BadgeState(badge));}
    private BadgeDrawable(Drawable wrapped, BadgeState state) {
        wrappedDrawable = wrapped;
        constantState = state;
    }

    /**
     * The badge circle is 37.5% of the bounds width, touching the left and bottom edges. For 48 px
     * wide bounds: diameter 18, radius 9, center 9 px in from left and bottom, arc radius 3.15,
     * stroke 1.575. The arc starts at 30 degrees and sweeps 150 degrees counterclockwise on an
     * oval shifted one stroke width right and up; the dot is then moved two stroke widths left and
     * down, ending one stroke width down-left of the circle center.
     */
    private void drawBadge(Canvas canvas, int argb) {
        final Rect bounds = getBounds();

        float diameter = 0.375f * bounds.width();
        float radius = diameter / 2;
        float cx = bounds.left + radius;
        float cy = bounds.bottom - radius;
        float fanExternalRadius = 0.35f * radius;
        float strokeWidth = 0.5f * fanExternalRadius;

        Paint paint = getPaint();

        // setColor replaces the alpha that getPaint just set, so argb must already carry this
        // drawable's alpha; draw puts it in the top byte.
        paint.setColor(argb);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        RectF oval = tmpOval;
        oval.set(cx - fanExternalRadius + strokeWidth, cy - fanExternalRadius - strokeWidth,cx + fanExternalRadius + strokeWidth, cy + fanExternalRadius - strokeWidth);
        canvas.drawArc(oval, 30, -150f, false, paint);

        oval.offset(-strokeWidth * 2, strokeWidth * 2);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawCircle(oval.centerX(), oval.centerY(), fanExternalRadius, paint);
    }

    /**
     * A cached bitmap is reused unless it is under half the bounds width: a 40 px bitmap in 96 px
     * bounds is dropped (80 < 96) and rendered again. Dark bitmaps are always cached, light ones
     * only after enableCache; with no bitmap the wrapped drawable draws itself.
     */
    private void drawContent(Canvas canvas) {
        final boolean darkBackground = isDarkBackground();
        final int alpha = getAlpha();
        final Rect bounds = getBounds();
        final BadgeState state = constantState;

        Bitmap bitmap = darkBackground ? state.darkBitmap : state.lightBitmap;
        if (bitmap == null || bitmap.getWidth() * 2 < bounds.width()) bitmap = null;

        if (bitmap == null && shouldCacheBitmap()) {
            Drawable wrapped = getWrappedDrawable();
            if (wrapped == null) return;
            // The grayscale filter is set before rendering so the dark cache holds the gray image,
            // and cleared after so the wrapped drawable keeps its own colors; the result goes into
            // the shared state for other drawables to reuse.
            if (darkBackground) wrapped.setColorFilter(ViewUtils.GRAYSCALE_FILTER);
            bitmap = ViewUtils.drawToBitmap(wrapped, bounds.width(), bounds.height());
            if (darkBackground) {
                state.darkBitmap = bitmap;
                wrapped.clearColorFilter();
            } else {
                state.lightBitmap = bitmap;
            }
        }

        if (bitmap != null) {
            final Rect srcRect = BadgeDrawable.srcRect;
            // The whole bitmap is scaled into the bounds and drawn with the shared paint carrying
            // this drawable's alpha.
            srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, srcRect, bounds, getPaint());
            return;
        }

        Drawable wrapped = getWrappedDrawable();
        if (wrapped == null) return;
        // Filter and alpha apply only to this draw; both are reset afterwards, alpha to 0xFF.
        wrapped.setBounds(bounds);
        if (darkBackground) wrapped.setColorFilter(ViewUtils.GRAYSCALE_FILTER);
        wrapped.setAlpha(alpha);
        wrapped.draw(canvas);
        if (darkBackground) wrapped.clearColorFilter();
        wrapped.setAlpha(0xFF);
    }

    /**
     * Returns the shared static paint with its alpha taken from flags; callers set color and style
     * themselves.
     */
    private Paint getPaint() {
        Paint paint = badgePaint;
        paint.setAlpha(getAlpha());
        return paint;
    }

    /**
     * Each channel becomes (3c + the other two) / 5, pulling it toward the gray mean while staying
     * within 0-255; alpha is kept. For 0xFFFF9126 (255,145,38), sum 438: R = 948/5 = 189, G =
     * 728/5 = 145, B = 514/5 = 102.
     */
    private static int computeBadgeColor(int color) {
        int alpha = Color.alpha(color);
        int R = Color.red(color);
        int G = Color.green(color);
        int B = Color.blue(color);
        int rgb = R + G + B;
        R = (rgb + R + R) / 5;
        G = (rgb + G + G) / 5;
        B = (rgb + B + B) / 5;
        return Color.argb(alpha, R, G, B);
    }

    /**
     * Dark-background drawing always goes through a bitmap; light drawing does so only after
     * enableCache has set bit 0x200.
     */
    private boolean shouldCacheBitmap() {
        if (isDarkBackground()) return true;
        return (flags & 0x200) != 0;
    }

    public void enableCache() {flags |= 0x200;}
    public int getBadgeType() {return constantState.badgeType;}

    @Override
    public void draw(Canvas canvas) {
        drawContent(canvas);
        final int badgeType = getBadgeType();
        switch (badgeType) {
            case BadgeState.BADGE_HOT:
            case BadgeState.BADGE_NEW: {
                final boolean darkBackground = isDarkBackground();
                final int alpha = getAlpha();
                int rgb;
                if (darkBackground) {
                    // On a dark background HOT uses the desaturated blue and NEW the desaturated
                    // orange.
                    rgb = badgeType == BadgeState.BADGE_HOT ? darkHotBadgeColor : darkNewBadgeColor;
                } else {
                    rgb = badgeType == BadgeState.BADGE_HOT ? 0xFF1A73E7 : 0xFFFF9126;
                }
                // Keeps the color's RGB and puts this drawable's alpha in the top byte: alpha 0x80
                // with 0xFF1A73E7 gives 0x801A73E7.
                drawBadge(canvas, (rgb & 0x00FFFFFF) | (alpha << 24));
            } break;
        }
    }

    @Override
    public void setAlpha(int alpha) {flags = (alpha & 0xFF) | (flags & 0xFFFFFF00);}

    @Override
    public int getAlpha() {return (flags & 0xFF);}

    /**
     * Color filters and tints are ignored; the content is colored only by the dark-background
     * grayscale and the badge only by its type.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    @Override
    public void setTintList(ColorStateList tint) {}

    @Override
    public int getOpacity(){return PixelFormat.TRANSPARENT;}

    /**
     * Intrinsic sizes come from the wrapped drawable, and are -1 (no intrinsic size) when there is
     * none.
     */
    @Override
    public int getIntrinsicHeight() {
        Drawable drawable = getWrappedDrawable();
        return drawable != null ? drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public int getIntrinsicWidth() {
        Drawable drawable = getWrappedDrawable();
        return drawable != null ? drawable.getIntrinsicWidth() : -1;
    }

    /**
     * The wrapped drawable gets these bounds first so its outline matches what draw renders.
     */
    @Override
    public void getOutline (Outline outline) {
        Drawable drawable = getWrappedDrawable();
        if (drawable != null) {
            final Rect bounds = getBounds();
            drawable.setBounds(bounds);
            drawable.getOutline(outline);
        } else {
            super.getOutline(outline);
        }
    }

    /**
     * Returns this when there is no wrapped drawable or its mutate returns the same object;
     * otherwise it wraps the mutated copy with the same BadgeState, so badge type and bitmaps stay
     * shared, and copies flags so alpha, dark and cache settings carry over.
     */
    @Override
    public Drawable mutate() {
        Drawable drawable = getWrappedDrawable();
        if (drawable == null) return this;

        Drawable mutableDrawable = drawable.mutate();
        if (mutableDrawable == drawable) return this;

        BadgeDrawable bd = new BadgeDrawable(mutableDrawable, constantState);
        bd.flags = flags;
        return bd;
    }

    /**
     * Captures the wrapped drawable's constant state on the first call; returns null when none is
     * available, so no copy can then be made from a state.
     */
    @Override
    public BadgeState getConstantState() {
        if (constantState.wrappedState == null && wrappedDrawable != null) {
            constantState.wrappedState = wrappedDrawable.getConstantState();
        }
        if (constantState.wrappedState == null) return null;
        return constantState;
    }

    /**
     * Recreates the wrapped drawable from the captured state on first use after newDrawable;
     * returns null when neither exists.
     */
    public Drawable getWrappedDrawable() {
        Drawable drawable = wrappedDrawable;
        if (drawable == null && constantState.wrappedState != null) {
            wrappedDrawable = drawable = constantState.wrappedState.newDrawable();
        }
        return drawable;
    }

    boolean isDarkBackground() {return (flags & 0x100) != 0;}
    /**
     * Setting the value it already has skips invalidateSelf, so a redraw is requested only on a
     * real change.
     */
    void setDarkBackground(boolean darkBackground) {
        int old = flags;
        flags &= 0xFFFFFEFF;
        if (darkBackground) flags |= 0x100;
        if (old != flags) invalidateSelf();
    }

    /**
     * Holds what related drawables share: badge type, the wrapped drawable's state and the cached
     * light and dark bitmaps.
     */
    public static final class BadgeState extends ConstantState {
        public static final int BADGE_NONE = 0;
        public static final int BADGE_HOT = 1;
        public static final int BADGE_NEW = 2;
        private Bitmap lightBitmap;
        private Bitmap darkBitmap;

        private ConstantState wrappedState;
        private int badgeType;

        /**
         * Values other than the three constants are logged and treated as BADGE_NONE, not thrown.
         */
        private BadgeState(int badge) {
            if (badge != BADGE_NONE && badge != BADGE_HOT && badge != BADGE_NEW) {
                DebugLog.logThrowable(new IllegalArgumentException("badge=" + badge));
                badge = BADGE_NONE;
            }
            badgeType = badge;
        }

        /**
         * The new drawable has a null wrapped drawable and default flags (opaque, light, uncached)
         * and shares this state and its bitmaps.
         */
        @Override
        public BadgeDrawable newDrawable() {return new BadgeDrawable(null, this);}

        /**
         * The same type reuses this state; another type gets a new state around a fresh wrapped
         * drawable, with no cached bitmaps. That branch needs wrappedState, which only
         * getConstantState sets.
         */
        public BadgeDrawable createBadge(int badge) {
            if (badge == badgeType) {
                return newDrawable();
            } else {
                return new BadgeDrawable(wrappedState.newDrawable(), badge);
            }
        }

        @Override
        public int getChangingConfigurations() {return 0;}
    }
}
