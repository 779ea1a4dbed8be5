/*
 * Reflection accessors for the window manager's WindowState objects, with branches for each
 * Android version. Each Field, Method and the WindowState class are looked up once on first use
 * and kept in static fields for every later call. getActivityRecord and getPackageName catch
 * errors, log them and return null. The other getters rethrow any failure unchanged through
 * sneakyThrow, and those from Method.invoke arrive wrapped in InvocationTargetException.
 */
package com.landetro.xedge.xposed;

import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.view.WindowManager;

import de.robv.android.xposed.XposedHelpers;

import app.util.DebugLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

class WindowStateHelper {

    /**
     * On R and later the record comes from the mActivityRecord field. Earlier versions read it
     * from the weak reference in the layout params' token, and only when the token's class name
     * ends in ActivityRecord$Token. Returns null for other windows, for a collected reference and
     * on failure.
     */
    static Object getActivityRecord(Object windowState) {
        Object instance = null;
        try {
            if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
                if (activityRecordField == null) {
                    activityRecordField = XposedHelpers.findField(getWindowStateClass(windowState), "mActivityRecord");
                }
                instance = activityRecordField.get(windowState);

            } else {
                WindowManager.LayoutParams attrs = getLayoutParams(windowState);
                if (attrs != null && attrs.token != null && attrs.token.getClass().getName().endsWith("ActivityRecord$Token")) {
                    if (weakActivityField == null) {
                        weakActivityField = XposedHelpers.findField(attrs.token.getClass(), "weakActivity");
                    }
                    //noinspection unchecked
                    WeakReference<Object> ref = (WeakReference<Object>) weakActivityField.get(attrs.token);
                    instance = ref.get();
                }
            }
        } catch (Throwable e) {
            DebugLog.logThrowable(e);
        }
        return instance;
    }

    /**
     * The packageName from the layout params wins. When it is null or reading it fails, the name
     * is taken from the window's activity record, and null is returned when that fails too.
     */
    static String getPackageName(Object windowState) {
        try {
            String pkg = getLayoutParams(windowState).packageName;
            if (pkg != null) {
                return pkg;
            }
        } catch (Throwable e) {
            DebugLog.logThrowable(e);
        }

        try {
            if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
                Object activityRecord = XposedHelpers.getObjectField(windowState, "mActivityRecord");
                if (activityRecord != null) {
                    return ActivityRecordReflector.getPackageName(activityRecord);
                }
            } else {
                // Before R the activity record is reached through getAppToken and its weakActivity
                // reference.
                Object apptoken = XposedHelpers.callMethod(windowState, "getAppToken");
                if (apptoken != null) {
                    WeakReference weakref = (WeakReference) XposedHelpers.getObjectField(apptoken, "weakActivity");
                    Object activityRecord = weakref.get();
                    return (String) XposedHelpers.getObjectField(activityRecord, "packageName");
                }
            }
        } catch (Throwable e2) {
            DebugLog.logThrowable(e2);
        }

        return null;
    }

    private static Field attrsField;
    /**
     * A failed field lookup is thrown straight out, because it sits outside the try.
     */
    static WindowManager.LayoutParams getLayoutParams(Object windowState) {
        if (attrsField == null) {
            attrsField = XposedHelpers.findField(getWindowStateClass(windowState), "mAttrs");
        }
        try {
            return (WindowManager.LayoutParams) attrsField.get(windowState);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static Method displayIdMethod;
    static int getDisplayId(Object windowState) {
        if (displayIdMethod == null) {
            displayIdMethod = XposedHelpers.findMethodExact(getWindowStateClass(windowState), "getDisplayId");
        }
        try {
            return (int) displayIdMethod.invoke(windowState);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static Method touchableRegionMethod;
    /**
     * Fills the caller's region and returns that same object.
     */
    static Region getTouchableRegion(Object windowState, Region region) {
        if (touchableRegionMethod == null) {
            touchableRegionMethod = XposedHelpers.findMethodExact(getWindowStateClass(windowState), "getTouchableRegion", Region.class);
        }
        try {
            touchableRegionMethod.invoke(windowState, region);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
        return region;
    }

    private static Class<?> windowStateClass;
    /**
     * The first object's class is used when it is exactly WindowState, otherwise WindowState is
     * looked up through that object's class loader. The result is cached for every later call, as
     * are the members found through it.
     */
    private static Class<?> getWindowStateClass(Object windowState) {
        if (windowStateClass == null) {
            windowStateClass = windowState.getClass();
            if (!"com.android.server.wm.WindowState".equals(windowStateClass.getName())) {
                windowStateClass = XposedHelpers.findClass("com.android.server.wm.WindowState", windowStateClass.getClassLoader());
            }
        }
        return windowStateClass;
    }

    private static Method getFrameMethod, contentFrameMethod, givenInsetsMethod;
    /**
     * On S and later the frame argument is unused and the Rect returned by getFrame comes back.
     * Before S the content frame is grown by the given insets. Example: content (0,100,1080,2000)
     * with insets top 100 and bottom 40 gives (0,0,1080,2040).
     */
    static Rect getFrame(Object windowState, Rect frame) {
        try {
            if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
                if (getFrameMethod == null) {
                    getFrameMethod = XposedHelpers.findMethodExact(getWindowStateClass(windowState), "getFrame");
                }
                return (Rect) getFrameMethod.invoke(windowState);

            } else {
                // Both methods are found together under one null check, so they are always cached
                // as a pair.
                if (contentFrameMethod == null) {
                    Class<?> cls = getWindowStateClass(windowState);
                    contentFrameMethod = XposedHelpers.findMethodExact(cls, "getContentFrameLw");
                    givenInsetsMethod = XposedHelpers.findMethodExact(cls, "getGivenContentInsetsLw");
                }
                Rect contentFrame = (Rect) contentFrameMethod.invoke(windowState);
                Rect insets = (Rect) givenInsetsMethod.invoke(windowState);
                frame.left = contentFrame.left - insets.left;
                frame.top = contentFrame.top - insets.top;
                frame.right = contentFrame.right + insets.right;
                frame.bottom = contentFrame.bottom + insets.bottom;
                return frame;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static Method isFocusedMethod;
    static boolean isFocused(Object windowState) {
        if (isFocusedMethod == null) {
            isFocusedMethod = XposedHelpers.findMethodExact(getWindowStateClass(windowState), "isFocused");
        }
        try {
            return (boolean) isFocusedMethod.invoke(windowState);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static Method isVisibleNowMethod;
    static boolean isVisibleNow(Object windowState) {
        if (isVisibleNowMethod == null) {
            isVisibleNowMethod = XposedHelpers.findMethodExact(getWindowStateClass(windowState), "isVisibleNow");
        }
        try {
            return (boolean) isVisibleNowMethod.invoke(windowState);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows the original throwable unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to a type variable is erased and never checked, so checked exceptions pass
        // through undeclared; the RuntimeException return type lets callers write throw
        // sneakyThrow(e) so the compiler sees that path end.
        throw (T) thrown;
    }

    /**
     * Lazily cached by getActivityRecord, one field for each version branch.
     */
    private static Field activityRecordField;
    private static Field weakActivityField;
}
