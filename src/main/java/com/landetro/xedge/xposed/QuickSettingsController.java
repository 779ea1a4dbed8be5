/*
 * Calls methods by name on the object it is given, through ServiceHookBase, to add or remove quick
 * settings tiles and to expand the notification or settings panel. Tile changes act only on
 * Android N and later and show a toast through the EventDispatcher. The panel methods return
 * whether the call succeeded and log any failure.
 */
package com.landetro.xedge.xposed;

import android.content.ComponentName;
import android.os.Build;

import com.landetro.xedge.R;

import app.util.AppConstants;
import app.util.DebugLog;

class QuickSettingsController extends ServiceHookBase {
    private final EventDispatcher callback;

    QuickSettingsController(Object instance, EventDispatcher callback) {
        super(instance.getClass(), instance);
        this.callback = callback;
    }

    void addTile(ComponentName tile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            callMethod("addTile", tile);
            callback.showToast(R.string.tile_added);
        }
    }

    /**
     * The tile component always uses AppConstants.PACKAGE_NAME as its package, so cls names a
     * class in that package.
     */
    void addTileByName(String cls) {
        addTile(new ComponentName(AppConstants.PACKAGE_NAME, cls));
    }

    boolean expandNotificationsPanel() {
        try {
            callMethod("expandNotificationsPanel");
            return true;
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        return false;
    }

    /**
     * On N and later the one-argument overload is tried first with a null argument. If it throws,
     * the no-argument form is called, and only a failure of that call returns false.
     */
    boolean expandSettingsPanel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    callMethod("expandSettingsPanel", new Object[]{ null });
                    return true;
                } catch (Throwable ignore) {
                }
            }
            callMethod("expandSettingsPanel");
            return true;
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        return false;
    }

    void removeTile(ComponentName tile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            callMethod("remTile", tile);
            callback.showToast(R.string.tile_removed);
        }
    }

    void removeTileByName(String cls) {
        removeTile(new ComponentName(AppConstants.PACKAGE_NAME, cls));
    }
}
