/*
 * Tracks which displays are usable, so callers can ask whether more than one is attached. On
 * Android Q and later, registerListener() subscribes to display add, change and remove events on
 * the host's handler and rescans once right away. Each event triggers a full rescan that replaces
 * displayIdList. Before registration, or below Q, the list stays as just the default display. The
 * DisplayManager is fetched lazily from the host context and cached.
 */
package com.landetro.xedge.xposed;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import app.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 监控显示设备变化，及时刷新可用屏幕列表
 */
class DisplayMonitor {
    /** 当前设备版本是否 >= Android Q */
    static final boolean IS_Q_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    /**
     * Shared single-entry array used whenever only the default display is present, so that case
     * allocates nothing.
     */
    private static final int[] DEFAULT_DISPLAY_ONLY = {Display.DEFAULT_DISPLAY};

    private final EventDispatcher host;
    /**
     * Scratch list reused across rescans; it is cleared once its ids have been copied into the new
     * array.
     */
    private final List<Integer> pendingDisplayIds = new ArrayList<>(); // 待定屏幕的 displayId 列表
    private DisplayManager displayManager = null;
    private DisplayManager.DisplayListener displayListener = null;
    private int[] displayIdList = DEFAULT_DISPLAY_ONLY;

    DisplayMonitor(EventDispatcher eventDispatcher) {
        host = eventDispatcher;
    }

    private void refreshDisplays() {
        try {
            Display[] displays = getDisplayManager().getDisplays();
            List<Integer> pendingDisplayIds = this.pendingDisplayIds;
            for (Display display : displays) {
                // The default display is kept even when isValid() is false, so a scan normally
                // yields at least one id.
                if ((display.getDisplayId() == Display.DEFAULT_DISPLAY) || (display.isValid())) {
                    pendingDisplayIds.add(display.getDisplayId()); // 有效的屏幕
                }
            }
            int size = pendingDisplayIds.size();
            int[] displayIdArray;
            // Example: a scan giving [0], or an empty scan, maps to DEFAULT_DISPLAY_ONLY. A scan
            // giving [0, 2] becomes a new two-element array, and hasMultipleDisplays() then
            // returns true.
            if ((size == 0) || ((size == 1) && (pendingDisplayIds.get(0) == Display.DEFAULT_DISPLAY))) {
                displayIdArray = DEFAULT_DISPLAY_ONLY;
            } else {
                displayIdArray = new int[size];
                for (int i=0; i<size; ++i) displayIdArray[i] = pendingDisplayIds.get(i);
            }
            pendingDisplayIds.clear();
            // The array is fully built before it replaces the old one; if the scan throws, the
            // previous list stays in place.
            displayIdList = displayIdArray;
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    /**
     * 获取屏幕数量
     */
    int getDisplayCount() {
        return displayIdList.length;
    }

    DisplayManager getDisplayManager() {
        if (displayManager == null) displayManager = (DisplayManager) host.getContext().getSystemService(Context.DISPLAY_SERVICE);
        return displayManager;
    }

    /**
     * 判断当前是否有多个屏幕
     */
    boolean hasMultipleDisplays() {
        return getDisplayCount() > 1;
    }

    void registerListener() {
        // 注册可能抛出异常，需捕获
        if (IS_Q_OR_LATER && displayListener == null) {
            DisplayManager.DisplayListener listener = new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {
                    refreshDisplays();
                }

                @Override
                public void onDisplayChanged(int displayId) {
                    refreshDisplays();
                }

                @Override
                public void onDisplayRemoved(int displayId) {
                    refreshDisplays();
                }
            };

            try {
                getDisplayManager().registerDisplayListener(listener, host.getHandler());
                // The field is set only after registration succeeds, so a later call can retry
                // after a failed attempt.
                displayListener = listener;
                // Displays connected before registering send no event.
                refreshDisplays();
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }
    }
}    // DisplayMonitor
