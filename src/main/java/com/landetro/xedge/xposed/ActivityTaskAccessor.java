/*
 * Reads details from system server activity and task records through reflection, picking member
 * names by SDK level. Each Field or Method is looked up on the first call against that object's
 * class, then cached in a static for every later call. getActivityIntent and getStack rethrow
 * lookup failures unchecked. getTaskId and getUserId instead log them and return -1 or the main
 * user ID. getDisplayId picks between a direct method, the record's stack and the default display,
 * depending on the platform.
 */
package com.landetro.xedge.xposed;

import android.content.Intent;
import android.os.Build;
import android.view.Display;

import app.util.DebugLog;
import app.util.UserHelper;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ActivityTaskAccessor {
    private static Field taskIdField;
    private static Field userIdField;
    private static Method getDisplayIdMethod;
    private static Method getBaseIntentMethod;
    private static Field stackField;

    /**
     * From 5.0 the intent comes from getBaseIntent. Earlier it is read from the intent field,
     * falling back to affinityIntent when that field is null.
     */
    static Intent getActivityIntent(Object activityRecord) {
        try {
            Object intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Android 5.0
                if (getBaseIntentMethod == null) {
                    getBaseIntentMethod = XposedHelper.findMethod(activityRecord.getClass(), "getBaseIntent");
                }
                intent = getBaseIntentMethod.invoke(activityRecord);
            }
            else {
                intent = XposedHelpers.getObjectField(activityRecord, "intent");
                if (intent == null) intent = XposedHelpers.getObjectField(activityRecord, "affinityIntent");
            }
            return (Intent) intent;
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }

    static int getDisplayId(Object activityRecord) throws IllegalAccessException, InvocationTargetException {
        // When this flag is false, the default display is reported without any reflection.
        if (!DisplayMonitor.IS_Q_OR_LATER) return Display.DEFAULT_DISPLAY;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (getDisplayIdMethod == null) {
                getDisplayIdMethod = XposedHelper.findMethod(activityRecord.getClass(), "getDisplayId");
            }
            int displayId = (int) getDisplayIdMethod.invoke(activityRecord);
            // INVALID_DISPLAY is mapped to the default display, so callers always receive a usable
            // ID.
            return displayId == Display.INVALID_DISPLAY ? Display.DEFAULT_DISPLAY : displayId;
        }
        else {
            // Below R the display ID is read through the record's stack by DisplayIdReader.
            return DisplayIdReader.getDisplayId(getStack(activityRecord));
        }
    }

    static Object getStack(Object activityRecord) {
        try {
            if (stackField == null) {
                // The stack field is named mStack from 8.0 and stack before that.
                String name = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "mStack" : "stack"); // Android 8.0
                stackField = XposedHelpers.findField(activityRecord.getClass(), name);
            }
            return stackField.get(activityRecord);
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }

    static int getTaskId(Object objectTaskRecord) {
        try {
            // A null task returns -1 without any lookup; failures below also return -1.
            if (objectTaskRecord == null) return -1;
            if (taskIdField == null) {
                // Above Q the field is mTaskId, and before that it is taskId.
                String name = (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? "mTaskId" : "taskId"); // Android 11
                taskIdField = XposedHelpers.findField(objectTaskRecord.getClass(), name);
            }
            return taskIdField.getInt(objectTaskRecord);
        }
        catch (Throwable e) {
            DebugLog.logThrowable(e);
            return -1;
        }
    }

    static int getUserId(Object activityRecord) {
        try {
            // A null record yields the main user ID, the same value returned on failure.
            if (activityRecord == null) return UserHelper.getMainUserId();
            if (userIdField == null) {
                String name = (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? "mUserId" : "userId"); // Android 11
                userIdField = XposedHelpers.findField(activityRecord.getClass(), name);
            }
            return userIdField.getInt(activityRecord);
        }
        catch (Throwable e) {
            DebugLog.logThrowable(e);
            return UserHelper.getMainUserId();
        }
    }

    // rethrows the original throwable unchanged, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

}
