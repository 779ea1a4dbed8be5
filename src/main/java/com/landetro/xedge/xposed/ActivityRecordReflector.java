/*
 * Reads fields and calls methods on a framework activity record by reflection, and keeps each
 * looked-up Field or Method in a static so that later calls skip the search. The first lookup uses
 * the class of whichever record is passed first, and later records are read through that same
 * member. The field name is chosen by SDK level where it differs. Token and intent reads let any
 * failure propagate unchanged. The other readers log the failure and fall back: the default
 * display, a package taken from the intent, a null task, or user 0.
 */
package com.landetro.xedge.xposed;

import app.util.DebugLog;
import app.util.PackageUtils;

import android.content.Intent;
import android.os.Build;
import android.view.Display;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class ActivityRecordReflector {
    private static Field tokenField;
    private static Method getDisplayIdMethod;
    private static Field intentField;
    private static Field packageNameField;
    private static Field taskField;
    private static Field userIdField;

    /**
     * From TIRAMISU on, the field is named "token"; on older releases it is "appToken". A lookup
     * or access failure reaches the caller as the original throwable through rethrow.
     */
    static Object getToken(Object activityRecord) {
        try {
            if (tokenField == null) {
                String name = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "token" : "appToken";
                tokenField = XposedHelpers.findField(activityRecord.getClass(), name);
            }

            return tokenField.get(activityRecord);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Below O, or when DisplayMonitor.IS_Q_OR_LATER is false, no reflection is done and the
     * default display is returned. A failed lookup or invoke is logged and gives the same result.
     */
    static int getDisplayId(Object activityRecord) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && DisplayMonitor.IS_Q_OR_LATER) {
            try {
                if (getDisplayIdMethod == null) {
                    getDisplayIdMethod = XposedHelper.findMethod(activityRecord.getClass(), "getDisplayId");
                }

                Object result = getDisplayIdMethod.invoke(activityRecord);
                // Unboxing a null result throws here, and the catch below turns that into the
                // default display.
                int displayId = (Integer) result;
                // -1 表示无效显示器，退回默认显示器
                return displayId != Display.INVALID_DISPLAY ? displayId : Display.DEFAULT_DISPLAY;
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
                return Display.DEFAULT_DISPLAY;
            }
        } else {
            return Display.DEFAULT_DISPLAY;
        }
    }

    /**
     * Like getToken, failures propagate unchanged, so getPackageName's fallback can fail in its
     * own right.
     */
    static Intent getIntent(Object activityRecord) {
        try {
            if (intentField == null) {
                intentField = XposedHelpers.findField(activityRecord.getClass(), "intent");
            }

            return (Intent) intentField.get(activityRecord);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * When the field cannot be read, the package is derived from the record's intent. Null is
     * returned only if that fallback throws as well.
     */
    static String getPackageName(Object activityRecord) {
        try {
            if (packageNameField == null) {
                packageNameField = XposedHelpers.findField(activityRecord.getClass(), "packageName");
            }

            return (String) packageNameField.get(activityRecord);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
            try {
                return PackageUtils.getTargetPackage(getIntent(activityRecord));
            } catch (Throwable t2) {
                DebugLog.logThrowable(t2);
                return null;
            }
        }
    }

    /**
     * Returns null on failure, and getTaskId passes that null straight to ActivityTaskAccessor.
     */
    private static Object getTask(Object activityRecord) {
        try {
            if (taskField == null) {
                taskField = XposedHelpers.findField(activityRecord.getClass(), "task");
            }

            return taskField.get(activityRecord);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
            return null;
        }
    }

    static int getTaskId(Object activityRecord) {
        return ActivityTaskAccessor.getTaskId(getTask(activityRecord));
    }

    /**
     * After P the field is "mUserId", and up to P it is "userId". A failure is logged and reported
     * as user 0.
     */
    static int getUserId(Object activityRecord) {
        try {
            if (userIdField == null) {
                String name = (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) ? "mUserId" : "userId";
                userIdField = XposedHelpers.findField(activityRecord.getClass(), name);
            }

            return userIdField.getInt(activityRecord);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
            return 0;
        }
    }

    // 将受检异常原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown without wrapping. The
        // RuntimeException return type only lets callers write "throw rethrow(t)", which the
        // compiler needs for the method to end. The method never returns normally.
        throw (T) thrown;
    }
}
