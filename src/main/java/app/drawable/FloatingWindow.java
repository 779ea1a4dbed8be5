/*
 * Manages one overlay View added straight to the WindowManager, reusing a single LayoutParams
 * object for adding, moving and resizing it. addToWindow must come first: moveTo and resize do
 * nothing while no view is attached. addToWindow removes any previous view before adding the new
 * one, so at most one view is attached per instance.
 */
package app.drawable;

import app.util.AppConstants;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

public class FloatingWindow implements AppConstants {
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;

    private View view = null;

    public FloatingWindow(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Picks the window type by API level: APPLICATION_OVERLAY from O onward, TYPE_TOAST below
        // N, and TYPE_PHONE for the releases in between.
        final int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? WindowManager.LayoutParams.TYPE_TOAST :
                WindowManager.LayoutParams.TYPE_PHONE;

        // FLAG_NOT_FOCUSABLE keeps key input going to the window beneath the overlay.
        layoutParams = new WindowManager.LayoutParams(
                type,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.RGBA_8888);
        ViewUtils.setWindowTitle(layoutParams, "Floating");
    }

    public void moveTo(int x, int y) {
        if (view != null) {
            layoutParams.x = x;
            layoutParams.y = y;
            windowManager.updateViewLayout(view, layoutParams);
        }
    }

    public void removeFromWindow() {
        if (view != null) {
            windowManager.removeView(view);
            // Cleared so later moveTo and resize calls do nothing until the next addToWindow.
            view = null;
        }
    }

    public void resize(int width, int height) {
        if (view != null) {
            layoutParams.width = width;
            layoutParams.height = height;
            windowManager.updateViewLayout(view, layoutParams);
        }
    }

    public void addToWindow(View view, int width, int height, int x, int y) {
        // Also resets to a clean state when the same instance is reused for a new view.
        removeFromWindow();
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.x = x;
        layoutParams.y = y;
        windowManager.addView(view, layoutParams);
        this.view = view;
    }
}
