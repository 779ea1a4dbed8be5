/*
 * Builds ActivityOptions bundles used to launch tasks with a direction-dependent animation, and
 * lazily caches them in static fields. getActivityOptions picks one of three sources. Directions 0
 * to 3 with main user id 0 use slide animations from the module's own resources. Other users on M
 * or later get rect-style bundles written key by key for the "android" package. Everything else
 * uses a framework fade. The caches are built from the first context and screen size seen and are
 * never rebuilt. withDisplayId and withWindowingMode add launch keys to any bundle, creating one
 * when given null.
 */
package com.landetro.xedge.xposed;

import app.drawable.ViewUtils;
import app.util.UserHelper;

import android.app.ActivityOptions;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;

import com.landetro.xedge.R;

class AnimationOptions {
    /**
     * Eight slots indexed by direction. Slots 0 to 3 pair each slide-in with a fade-out, and slots
     * 4 to 7 pair it with the opposite slide-out.
     */
    private static Bundle[] slideBundles;
    /**
     * Slots 0 to 3 hold portrait-sized rectangles and slots 4 to 7 hold landscape-sized ones,
     * whatever the orientation was when they were built.
     */
    private static Bundle[] rectBundles;
    private static Bundle fadeBundle;
    /**
     * Reused as the output Point for every screen-size query, so no new Point is made per call.
     */
    private static Point screenSize;

    /**
     * Slots offset+0..3 hold left, right, top and bottom; slideOut picks a matching slide-out
     * instead of a fade-out.
     */
    private static void fillSlideAnimations(Bundle[] bundles, Context context, int offset, boolean slideOut) {
        bundles[offset + 0] = makeCustomAnimation(context, R.anim.slide_in_left, slideOut ? R.anim.slide_out_right : R.anim.fade_out);
        bundles[offset + 1] = makeCustomAnimation(context, R.anim.slide_in_right, slideOut ? R.anim.slide_out_left : R.anim.fade_out);
        bundles[offset + 2] = makeCustomAnimation(context, R.anim.slide_in_top, slideOut ? R.anim.slide_out_bottom : R.anim.fade_out);
        bundles[offset + 3] = makeCustomAnimation(context, R.anim.slide_in_bottom, slideOut ? R.anim.slide_out_top : R.anim.fade_out);
    }

    /**
     * Each rectangle is 70% of the given size and is centred on the other axis, starting one full
     * width or height off screen. For example, with width 1000 and height 2000, shortX is 150,
     * shortY is 300, and the size is 700x1400. Slot 0 starts at (-1000, 300), slot 1 at (1000,
     * 300), slot 2 at (150, -2000) and slot 3 at (150, 2000).
     */
    private static void fillRectAnimations(Bundle[] bundles, int offset, int width, int height) {
        int shortX = (int) (width * 0.15F);
        int shortY = (int) (height * 0.15F);
        int shortWidth = (int) (width * 0.70F);
        int shortHeight = (int) (height * 0.70F);
        bundles[offset + 0] = makeRectAnimation(-width, shortY, shortWidth, shortHeight);
        bundles[offset + 1] = makeRectAnimation(width, shortY, shortWidth, shortHeight);
        bundles[offset + 2] = makeRectAnimation(shortX, -height, shortWidth, shortHeight);
        bundles[offset + 3] = makeRectAnimation(shortX, height, shortWidth, shortHeight);
    }

    static Bundle makeScaleUpAnimation(View view) {
        return ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
    }

    static Bundle getActivityOptions(AppTaskManager appTask, int direction) {
        Bundle options;

        // Any direction outside 0 to 3, including negatives, takes the fade path below.
        if (direction >= 0 && direction <= 3) {
            if (UserHelper.getMainUserId() == 0) {
                if (slideBundles == null) {
                    slideBundles = new Bundle[8];
                    Context context = appTask.getContext();
                    // The context is switched to the module's app context before loading the slide
                    // resources.
                    context = XposedHelper.getAppContext(context);

                    fillSlideAnimations(slideBundles, context, 0, false);
                    fillSlideAnimations(slideBundles, context, 4, true);
                }

                // With a reversed task the fade-out variants in slots 0 to 3 are used, and
                // otherwise the slide-out ones in 4 to 7. For example, direction 2 not reversed
                // picks slot 6, which is slide_in_top with slide_out_bottom.
                options = appTask.isReversed() ? slideBundles[direction] : slideBundles[direction + 4];
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean portrait;

                    if (screenSize == null) {
                        screenSize = new Point();
                    }
                    Point point = ViewUtils.getRealScreenSize(appTask.getContext(), screenSize);

                    portrait = point.x < point.y;

                    if (rectBundles == null) {
                        rectBundles = new Bundle[8];

                        // Both branches put the short side as width into slots 0 to 3 and the long
                        // side into 4 to 7. Only the order in which the slots are filled differs.
                        if (portrait) {
                            fillRectAnimations(rectBundles, 0, point.x, point.y);
                            fillRectAnimations(rectBundles, 4, point.y,  point.x);
                        } else {
                            fillRectAnimations(rectBundles, 4, point.x, point.y);
                            fillRectAnimations(rectBundles, 0, point.y, point.x);
                        }
                    }

                    // Orientation is measured again on every call, so the cached sets still match
                    // after a rotation.
                    options = portrait ? rectBundles[direction] : rectBundles[direction + 4];
                } else {
                    if (fadeBundle == null) {
                        Context context = appTask.getContext();
                        // This shared fade bundle is created by whichever path first needs it.
                        fadeBundle = makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                    options = fadeBundle;
                }
            }
        } else {
            if (fadeBundle == null) {
                Context context = appTask.getContext();
                fadeBundle = makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out);
            }
            options = fadeBundle;
        }

        return options;
    }

    static Bundle withDefaultDisplay(Bundle bundle) {
        return withDisplayId(bundle, Display.DEFAULT_DISPLAY);
    }

    static Bundle withDisplayId(Bundle bundle, int displayId) {
        // Below O, or when DisplayMonitor.IS_Q_OR_LATER is false, the bundle is returned untouched
        // and may still be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && DisplayMonitor.IS_Q_OR_LATER) {
            if (bundle == null) {
                bundle = new Bundle();
            }

            bundle.putInt("android.activity.launchDisplayId", displayId);
        }

        return bundle;
    }

    private static Bundle makeCustomAnimation(Context context, int enterResId, int exitResId) {
        Bundle bundle = ActivityOptions.makeCustomAnimation(context, enterResId, exitResId).toBundle();

        // On S and later, the override flag is added to every custom animation bundle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bundle.putBoolean("android:activity.overrideTaskTransition", true);
        }

        return bundle;
    }

    /**
     * Builds the options bundle directly from string keys instead of through an ActivityOptions
     * factory, naming "android" as the package.
     */
    private static Bundle makeRectAnimation(int startX, int startY, int width, int height) {
        Bundle bundle = new Bundle();

        bundle.putString("android:activity.packageName", "android");
        bundle.putInt("android:activity.animType", 2);
        bundle.putInt("android:activity.animStartX", startX);
        bundle.putInt("android:activity.animStartY", startY);
        bundle.putInt("android:activity.animWidth", width);
        bundle.putInt("android:activity.animHeight", height);

        return bundle;
    }

    static Bundle withWindowingMode(Bundle bundle, int windowingMode) {
        // Below P nothing is added, and a null bundle stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putInt("android.activity.windowingMode", windowingMode);
        }

        return bundle;
    }
}
