package com.landetro.xedge.xposed;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.Toast;

import de.robv.android.xposed.XposedHelpers;

import app.util.DebugLog;

import java.io.File;
import java.lang.reflect.Constructor;

class MiuiFlingFix {
    private static final String flagPath = XposedHelper.cacheDir + "miui_fling_fix"; // NON-NLS
    // state: -1 = unknown, 0 = not a MIUI bug or fix failed, 1 = MIUI bug
    private static int state = new File(flagPath).exists() ? 1 : -1;
    private static Constructor<?> flingConstructor = null;

    // true if the stack trace passes through MIUI's DynamicAnimation
    private boolean isMiuiAnimationError(Throwable target) {
        for (StackTraceElement e : target.getStackTrace()) {
            if ("com.miui.internal.dynamicanimation.animation.DynamicAnimation".equals(e.getClassName())) {
                return true;
            }
        }

        // not the MIUI system fling error
        return false;
    }

    /**
     * Only active once the MIUI bug has been confirmed. Replaces the list's fling runnable with a
     * fresh AbsListView.FlingRunnable. On any failure, state is set to 0, which disables the fix
     * for the rest of the process.
     */
    void fixFlingRunnable(AbsListView listView) {
        if (state != 1) {
            return;
        }

        try {
            if (flingConstructor == null) {
                String flingClassName = AbsListView.class.getName() + "$FlingRunnable";
                Class<?> flingClass = XposedHelpers.findClass(flingClassName, AbsListView.class.getClassLoader());
                flingConstructor = flingClass.getDeclaredConstructor(AbsListView.class);
                flingConstructor.setAccessible(true);
            }
            XposedHelpers.setObjectField(listView, "mFlingRunnable", flingConstructor.newInstance(listView));
        } catch (Throwable t) {
            state = 0;
            DebugLog.logThrowable(t);
        }
    }

    private final Context context;
    private final int hookId;

    MiuiFlingFix(Context context, int hookId) {
        this.context = context;
        this.hookId = hookId;
    }

    private boolean handled = false;

    /**
     * Runs at most once per instance. The first error decides the shared state; later errors only
     * get the overlay hidden, and only on that first call.
     */
    void handleFlingError(Throwable error) {
        if (handled) {
            return;
        } // else

        handled = true;

        if (state == -1) {
            if (isMiuiAnimationError(error)) {
                // Recorded in the flag file so later processes apply the fix right from startup.
                state = 1;
                // write flag file
                String msg = "MIUI system bug has occurred! Try to fix it."; // NON-NLS
                DebugLog.info(msg);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                try {
                    File flag = new File(flagPath);
                    //noinspection ResultOfMethodCallIgnored
                    flag.createNewFile();
                } catch (Throwable t) {
                    DebugLog.logThrowable(t);
                }
            } else {
                state = 0;
            }
        }

        OverlayManager.getInstance().hide(hookId);
    }

    boolean isHandled() {
        return handled;
    }
}
