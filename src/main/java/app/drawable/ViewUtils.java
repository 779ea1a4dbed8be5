/*
 * Static helpers for Android drawing and layout work: colour maths, dp and px conversion,
 * rendering a Drawable into a Bitmap, screen and status bar sizes, ripple and rounded backgrounds,
 * grayscale tinting and animations timed by the system scale settings. The colour helpers feed one
 * another: blendColors supplies the pressed colour for createRoundedRipple, and isDarkDrawable
 * reduces a drawable to one pixel and hands it to isDarkColor. Most helpers use
 * Resources.getSystem() metrics, while the Context variants use that context's own resources.
 */
package app.drawable;

import app.Action;
import app.util.AppUtils;
import app.util.AppConstants;
import app.util.DebugLog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;

public class ViewUtils implements AppConstants {
    /**
     * One saturation-zero matrix is built in the static block and shared by every setGrayscale
     * call, so no filter is allocated per drawable.
     */
    static final ColorMatrixColorFilter GRAYSCALE_FILTER;
    static final Drawable[] EMPTY_DRAWABLES = new Drawable[0];

    static {
        ColorMatrix grayscaleMatrix = new ColorMatrix();
        grayscaleMatrix.setSaturation(0f);
        GRAYSCALE_FILTER = new ColorMatrixColorFilter(grayscaleMatrix);
    }

    public static Bitmap iconToBitmap(Action action, Context context) {
        Drawable drawable = action.getIcon(context);
        int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
        // Each side is capped on its own, so a 300x150 icon is drawn at 192x150 and its aspect
        // ratio changes.
        w = Math.min(w, 192);
        h = Math.min(h, 192);
        return ViewUtils.drawToBitmap(drawable, w, h);
    }

    public static void setWindowTitle(WindowManager.LayoutParams lp, String title) {
    }

    public static int adjustBrightness(int color, int change) {
        int a = Color.alpha(color), r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        // The alpha channel is passed through unchanged; only red, green and blue shift.
        return addToChannels(a, r, g, b, change);
    }

    public static int addToChannels(int a, int r, int g, int b, int change) {
        r += change;
        g += change;
        b += change;

        // The sign of change decides which bound to clamp, because adding a positive value can
        // only overflow 255 and a negative one can only go below 0. For example, 0xFF102030 with
        // change -40 gives r=-24→0, g=-8→0 and b=8, which is 0xFF000008.
        if (change > 0) {
            if (r > 255) r = 255;
            if (g > 255) g = 255;
            if (b > 255) b = 255;
        } else {
            if (r < 0) r = 0;
            if (g < 0) g = 0;
            if (b < 0) b = 0;
        }

        return Color.argb(a, r, g, b);
    }

    public static boolean replaceSelection(EditText field, CharSequence replacement) {
        if (field == null || replacement == null) return false;
        // Without focus the selection indices may not reflect what the user is editing, so nothing
        // is inserted and false is returned.
        if (!field.isFocused()) return false;
        int start = field.getSelectionStart();
        int end = field.getSelectionEnd();
        // If start is greater than end (a backwards selection), Editable.replace still receives
        // the pair as given.
        if (start < 0 || end < 0) return false;
        Editable text = field.getEditableText();
        if (text == null) return false;
        text.replace(start, end, replacement);
        return true;
    }

    // Composites sourceArgb over destArgb (source-over alpha blending).
    public static int blendColors(int sourceArgb, int destArgb) {
        int sourceAlpha = sourceArgb >> 24 & 0xFF;
        // The two shortcuts skip the division: an opaque source hides the destination, and a fully
        // transparent one leaves it as it was.
        if (sourceAlpha == 0xff) {
            return sourceArgb;
        }

        if (sourceAlpha == 0x00) {
            return destArgb;
        }

        int destAlpha = destArgb >> 24 & 0xFF;

        // Result alpha is 1-(1-Sa)(1-Da) in 0..255 integers; it is 0 only when both inputs are
        // fully transparent, which would otherwise divide by zero below.
        int a = 255 - (255 - destAlpha) * (255 - sourceAlpha) / 255;
        if (a == 0) {
            return 0;
        }

        int mul255a = a * 255;

        int destAlpha2 = destAlpha * (255 - sourceAlpha);
        int sourceAlpha2 = sourceAlpha * 255;

        // Each channel is (Cs·Sa·255 + Cd·Da·(255-Sa)) / (a·255). For example, 0x80FF0000 over
        // 0xFF0000FF gives a=255, r=255·32640/65025=128 and b=255·32385/65025=127, so the result
        // is 0xFF80007F.
        int r = ((sourceArgb >> 16 & 0xFF) * sourceAlpha2 + (destArgb >> 16 & 0xFF) * destAlpha2) / mul255a;
        int g = ((sourceArgb >> 8 & 0xFF) * sourceAlpha2 + (destArgb >> 8 & 0xFF) * destAlpha2) / mul255a;
        int b = ((sourceArgb & 0xFF) * sourceAlpha2 + (destArgb & 0xFF) * destAlpha2) / mul255a;

        // Shifting 255 left by 24 sets the sign bit; the int is still the correct ARGB bit
        // pattern.
        a <<= 24;
        r <<= 16;
        g <<= 8;
        a |= r | g | b;
        return a;
    }

    public static int dpToPx(int dp_) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10dp at density
        // 2.75 gives 27.5+0.5, which truncates to 28.
        return (int) (dp_ * scale + 0.5f);
    }

    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bm = (BitmapDrawable) drawable;
            // The drawable's own bitmap is returned rather than a copy, so changes to it show in
            // the drawable.
            return bm.getBitmap();
        }
        return drawToBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    public static Bitmap drawToBitmap(Drawable drawable, int W, int H) {
        // An opaque drawable needs no alpha channel, so it uses RGB_565 at two bytes per pixel
        // instead of four.
        Bitmap.Config format = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(W, H, format);
        Canvas canvas = new Canvas(bitmap);
        // This overwrites the caller's drawable bounds, which stay at W×H after the method
        // returns.
        drawable.setBounds(0, 0, W, H);
        drawable.draw(canvas);
        return bitmap;
    }

    public static float getDisplayXdpi() {
        return Resources.getSystem().getDisplayMetrics().xdpi;
    }

    public static Point getRealScreenSize(Context context, Point out) {
        if (context != null) {
            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    // getRealSize gives the full display size, including areas taken by system
                    // decorations.
                    wm.getDefaultDisplay().getRealSize(out);
                    return out;
                }
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }
        // Fallback used when there is no context, no WindowManager or a thrown error: the system
        // resources' metrics, which may leave out decoration areas.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        out.x = dm.widthPixels;
        out.y = dm.heightPixels;
        return out;
    }

    public static Drawable createRippleDrawable() {
        int color = 0x3f7f7f7f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With no content layer, only the ripple is drawn; the opaque white ColorDrawable is
            // the mask that sets where the ripple may appear.
            return new RippleDrawable(ColorStateList.valueOf(color), null, new ColorDrawable(0xffffffff));
        } else {
            StateListDrawable sld = new StateListDrawable();
            Drawable colorDrawableF = new ColorDrawable(color);
            Drawable colorDrawableN = new ColorDrawable(0);

            // StateListDrawable picks the first entry whose states match, so the empty catch-all
            // set must be added last or it would hide the highlighted states.
            sld.addState(new int[]{android.R.attr.state_activated}, colorDrawableF);
            sld.addState(new int[]{android.R.attr.state_pressed}, colorDrawableF);
            sld.addState(new int[]{android.R.attr.state_focused}, colorDrawableF);
            sld.addState(new int[]{}, colorDrawableN);

            return sld;
        }
    }

    public static float getContextXdpi(Context context) {
        return context.getResources().getDisplayMetrics().xdpi;
    }

    public static Point getScreenSize(Context context, Point out) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        out.x = dm.widthPixels;
        out.y = dm.heightPixels;
        return out;
    }

    public static Drawable createRoundedRipple(int backgroundColor, float cornerRadius) {
        final int color = 0x3f7f7f7f;
        // On older platforms there is no ripple, so the translucent overlay is composited onto the
        // background once here to give a solid pressed colour.
        final int blendedColor = ViewUtils.blendColors(color, backgroundColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A white round rectangle with the same radius is the mask, which keeps the ripple
            // inside the rounded corners of the background layer.
            return new RippleDrawable(ColorStateList.valueOf(blendedColor), new RoundRectDrawable(backgroundColor, cornerRadius),
                    new RoundRectDrawable(0xffffffff, cornerRadius));
        } else {
            StateListDrawable sld = new StateListDrawable();
            Drawable colorDrawableF = new RoundRectDrawable(blendedColor, cornerRadius);
            Drawable colorDrawableN = new RoundRectDrawable(backgroundColor, cornerRadius);

            sld.addState(new int[]{android.R.attr.state_activated}, colorDrawableF);
            sld.addState(new int[]{android.R.attr.state_pressed}, colorDrawableF);
            sld.addState(new int[]{android.R.attr.state_focused}, colorDrawableF);
            sld.addState(new int[]{}, colorDrawableN);

            return sld;
        }
    }

    public static int getStatusBarHeight() {
        return AppUtils.getSystemDimen("status_bar_height");
    }

    public static int getStatusBarHeightOrEstimate() {
        final int statusBarHeight = getStatusBarHeight();
        // A value of 0 or less is treated as unavailable.
        if (statusBarHeight > 0) {
            return statusBarHeight;
        }
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // The estimate is 2.5% of width plus height. For example, 1080+1920=3000 gives 75 pixels.
        return (int) ((displayMetrics.widthPixels + displayMetrics.heightPixels) * .025f);
    }

    public static boolean isDarkColor(int argb) {
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        // Alpha is ignored. The threshold is a mean channel below 128: 0xFF7F7F7F sums to 381 and
        // is dark, while 0xFF808080 sums to 384 and is not.
        return (r + g + b) < (3 * 128);
    }

    public static boolean isDarkDrawable(Drawable drawable) {
        int colorPixel;

        if (drawable instanceof ColorDrawable) {
            colorPixel = ((ColorDrawable) drawable).getColor();
        } else {
            // The drawable is scaled into a single pixel, so its colours are averaged by the
            // drawing. Its bounds are left at 1×1 afterwards, and a fully transparent result (0)
            // counts as dark.
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, 1, 1);
            drawable.draw(new Canvas(bitmap));
            colorPixel = bitmap.getPixel(0, 0);
        }

        return isDarkColor(colorPixel);
    }

    public static int pxToDp(int px) {
        // Same rounding as dpToPx in reverse. For example, 28px at density 2.75 gives 10.18+0.5,
        // which truncates to 10.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static Bitmap centerCropBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();
        final float widthScale = (float) targetWidth / bitmapWidth;
        final float heightScale = (float) targetHeight / bitmapHeight;
        final Matrix matrix = new Matrix();
        // The crop has the target aspect ratio, centred on the longer side, scaled by the
        // larger ratio.
        if (widthScale > heightScale) {
            matrix.postScale(widthScale, widthScale);
            final int cropHeight = Math.round(targetHeight / widthScale);
            // For example, 200x400 to 100x100: widthScale 0.5 beats heightScale 0.25, so
            // cropHeight=round(100/0.5)=200, the crop starts at y=100, and 200x200 scaled by 0.5
            // gives 100x100.
            bitmap = Bitmap.createBitmap(bitmap, 0, (bitmapHeight - cropHeight) / 2, bitmapWidth, cropHeight, matrix, false);
        } else {
            matrix.postScale(heightScale, heightScale);
            final int cropWidth = Math.round(targetWidth / heightScale);
            bitmap = Bitmap.createBitmap(bitmap, (bitmapWidth - cropWidth) / 2, 0, cropWidth, bitmapHeight, matrix, false);
        }
        return bitmap;
    }

    public static void setGrayscale(Drawable drawable, boolean grayscale) {
        if (drawable != null) {
            // BadgeDrawable is switched through setDarkBackground and never gets the colour
            // filter; for other drawables a null filter removes any previous grayscale.
            if (drawable instanceof BadgeDrawable)
                ((BadgeDrawable) drawable).setDarkBackground(grayscale);
            else
                drawable.setColorFilter(grayscale ? GRAYSCALE_FILTER : null);
        }
    }

    public static void setRoundedBackground(View view, int backgroundColor, float cornerRadius) {
        if (view == null)
            return;
        view.setBackground(new RoundRectDrawable(backgroundColor, cornerRadius));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clipping to the outline keeps the view's content inside the rounded background.
            view.setClipToOutline(true);
            // The unsigned shift yields the alpha as 0..255, so only nearly opaque backgrounds
            // (alpha 240 or more) get a 4dp shadow.
            if ((backgroundColor >>> 24) >= 0xf0) {
                float density = view.getResources().getDisplayMetrics().density;
                view.setElevation(4 * density);
            }
        }
    }

    private static void startScaledAnimation(View view, Animation animation, long time, String animationScaleSetting) {
        // A missing setting counts as 1. A scale of 0 gives a zero duration, and 1.5 turns 200ms
        // into 300ms.
        final float scale = Settings.Global.getFloat(view.getContext().getContentResolver(), animationScaleSetting, 1f);
        animation.setDuration((long) (time * scale));
        view.startAnimation(animation);
    }

    public static void startTransitionAnimation(View view, Animation animation) {
        startScaledAnimation(view, animation, 200, Settings.Global.TRANSITION_ANIMATION_SCALE);
    }

    public static void startWindowAnimation(View view, Animation animation, long time) {
        // The requested time is capped at 200ms before the window animation scale is applied.
        startScaledAnimation(view, animation, time > 200 ? 200 : time, Settings.Global.WINDOW_ANIMATION_SCALE);
    }
}
