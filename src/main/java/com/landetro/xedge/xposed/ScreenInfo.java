/*
 * Supplies display facts through the window manager service that the EventDispatcher reaches. The
 * density is cached after its first positive read. The screen size is fetched fresh on every call
 * and written into a Point the caller supplies.
 */
package com.landetro.xedge.xposed;

import android.content.pm.PackageManager;
import android.graphics.Point;

/**
 * Screen facts for the gestures: the density, and the real size of the default display in its
 * current rotation. The density is read once and again after a forced display size change.
 */
class ScreenInfo {
    private final EventDispatcher host;
    /**
     * Zero means unread: getDpi reads it again while it is zero or below, so onDisplaySizeChanged
     * only has to reset it.
     */
    private float dpi = 0;

    ScreenInfo(EventDispatcher host) {
        this.host = host;
    }

    float getDpi() {
        if (dpi <= 0) dpi = host.getWindowManagerService().getXdpi();
        return dpi;
    }

    /**
     * Nothing is cached here, so each call follows the current rotation.
     */
    void getScreenSize(Point out) {
        host.getWindowManagerService().getRealDisplaySize(out);
    }

    /** Called when the forced display size (Settings.Global display_size_forced) changes. */
    void onDisplaySizeChanged() {
        dpi = 0;
    }

    /** Whether the touchscreen reports more than one finger, so a recorded gesture may hold several. */
    boolean isMultiTouchEnabled() {
        return host.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
    }
}
