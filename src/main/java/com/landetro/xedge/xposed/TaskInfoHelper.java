/*
 * Reads task details that RunningTaskInfo does not expose publicly on every release (display,
 * user, stack id and windowing mode) through reflection, choosing the field or method by Android
 * version. Reflective handles are looked up on first use and cached in static fields shared by all
 * calls. The display, user and windowing-mode getters log failures and return a default, while
 * getStackId rethrows. The pinned and split-screen checks build on these getters and return false
 * on any error.
 */
package com.landetro.xedge.xposed;

import android.app.ActivityManager;
import android.app.TaskInfo;
import android.os.Build;
import android.view.Display;

import de.robv.android.xposed.XposedHelpers;

import app.util.DebugLog;
import app.util.UserHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class TaskInfoHelper {
    // Reads hidden task info fields and methods via reflection

    private static Field displayIdField, userIdField, stackIdField, configurationField, windowConfigurationField;
    private static Method getWindowingModeMethod, windowingModeMethod;

    static int getDisplayId(ActivityManager.RunningTaskInfo taskInfo) {
        // Requires both the platform level and the display monitor's own Android 10 flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DisplayMonitor.IS_Q_OR_LATER) {
            try {
                if (displayIdField == null) {
                    displayIdField = XposedHelpers.findField(TaskInfo.class, "displayId");
                }
                int displayId = displayIdField.getInt(taskInfo);
                // A stored -1 is reported as the default display.
                return displayId == -1 ? Display.DEFAULT_DISPLAY : displayId;
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }
        return Display.DEFAULT_DISPLAY;
    }

    static int getStackId(ActivityManager.RunningTaskInfo taskInfo) {
        try {
            if (stackIdField == null) {
                stackIdField = XposedHelpers.findField(ActivityManager.RunningTaskInfo.class, "stackId");
            }
            return stackIdField.getInt(taskInfo);
        } catch (Throwable t) {
            // rethrow raises the caught throwable itself, checked or not, so callers see the
            // original failure; its return type lets it appear after throw.
            throw rethrow(t);
        }
    }

    static int getUserId(ActivityManager.RunningTaskInfo taskInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                if (userIdField == null) {
                    userIdField = XposedHelpers.findField(TaskInfo.class, "userId");
                }
                return userIdField.getInt(taskInfo);
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }
        // Before Android 10, or if the field read fails, the main user is assumed.
        return UserHelper.getMainUserId();
    }

    static int getWindowingMode(ActivityManager.RunningTaskInfo taskInfo) {
        try {
            // Android 12 exposes getWindowingMode on TaskInfo; Android 9 to 11 reach it through
            // configuration.windowConfiguration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (getWindowingModeMethod == null) {
                    getWindowingModeMethod = XposedHelpers.findMethodExact(TaskInfo.class, "getWindowingMode");
                }
                return (int) getWindowingModeMethod.invoke(taskInfo);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (configurationField == null) {
                    configurationField = XposedHelpers.findField(ActivityManager.RunningTaskInfo.class, "configuration");
                }
                if (windowConfigurationField == null) {
                    // Field types are taken from the reflected fields, so no hidden class has to
                    // be named.
                    windowConfigurationField = XposedHelpers.findField(configurationField.getType(), "windowConfiguration");
                }
                if (windowingModeMethod == null) {
                    windowingModeMethod = XposedHelpers.findMethodExact(windowConfigurationField.getType(), "getWindowingMode");
                }
                Object configuration = configurationField.get(taskInfo); // android.content.res.Configuration
                Object windowConfiguration = windowConfigurationField.get(configuration); // android.app.WindowConfiguration
                return (int) windowingModeMethod.invoke(windowConfiguration);
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        // Below Android 9, or on failure, the mode reads as undefined.
        return 0 /* WINDOWING_MODE_UNDEFINED */;
    }

    static boolean isPinnedWindow(ActivityManager.RunningTaskInfo taskInfo) {
        try {
            // From Android 9 windowing modes are compared, on Android 7 and 8 the fixed stack ids;
            // below Android 7 the answer is false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return getWindowingMode(taskInfo) == 2 /* WINDOWING_MODE_PINNED */;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // getStackId may throw; the catch below turns that into false and logs only the
                // exception's string form.
                return getStackId(taskInfo) == 4 /* PINNED_STACK_ID */;
            }
        } catch (Throwable t) {
            DebugLog.info(t.toString());
        }
        return false;
    }

    static boolean isSplitScreen(ActivityManager.RunningTaskInfo taskInfo) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int windowingMode = getWindowingMode(taskInfo);
                // From Android 13 the generic multi-window mode counts as split screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return windowingMode == 6 /* WINDOWING_MODE_MULTI_WINDOW */;
                } else {
                    // WINDOWING_MODE_SPLIT_SCREEN_PRIMARY or WINDOWING_MODE_SPLIT_SCREEN_SECONDARY
                    return windowingMode == 3 || windowingMode == 4;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return getStackId(taskInfo) == 3 /* DOCKED_STACK_ID */;
            }
        } catch (Throwable t) {
            DebugLog.info(t.toString());
        }
        return false;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so the throwable passes through
        // unchanged.
        throw (T) thrown;
    }
}
