package com.landetro.xedge.xposed;

import android.content.Context;
import android.os.Environment;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import app.util.AppConstants;
import app.util.DebugLog;

import java.lang.reflect.Method;

class XposedHelper implements AppConstants {
    static final String xedgeDataDir = Environment.getDataDirectory() + "/system/xedge/"; // NON-NLS
    private static final String logTag = "[" + APP_NAME + "]"; // NON-NLS

    static final String cacheDir; // NON-NLS
    static {
        String s = null;
        try {
            s = System.getenv("ANDROID_CACHE"); // NON-NLS
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }

        // Always ends with a slash so file names can be appended directly, for example
        // "/cache/miui_fling_fix".
        cacheDir = s == null ? "/cache/" : s + "/"; // NON-NLS
    }

    private static Context appContext = null;
    private static ClassLoader classLoader = null;

    /**
     * Like XposedHelpers.callMethod, but on NoSuchMethodError it retries on each superclass in
     * turn. If none match, it rethrows the first error. Checked exceptions from the call propagate
     * unwrapped.
     */
    static Object callMethod(Object thisObject, String name, Object... args) {
        try {
            Class<?> clazz = thisObject.getClass();
            NoSuchMethodError err = null;
            while (true) {
                try {
                    return XposedHelpers.findMethodBestMatch(clazz, name, args).invoke(thisObject, args);
                } catch (NoSuchMethodError e) {
                    if (err == null) {
                        err = e;
                    }
                    clazz = clazz.getSuperclass();
                    // The search stops before Object, so methods declared only on Object are never
                    // found here.
                    if (clazz == Object.class || clazz == null) {
                        throw err;
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Exact-signature lookup that walks superclasses, again stopping before Object, and rethrows
     * the first NoSuchMethodError if nothing matches.
     */
    static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        NoSuchMethodError err = null;
        while (true) {
            try {
                return XposedHelpers.findMethodExact(clazz, methodName, parameterTypes);
            } catch (NoSuchMethodError e) {
                if (err == null) {
                    err = e;
                }
                clazz = clazz.getSuperclass();
                if (clazz == Object.class || clazz == null) {
                    throw err;
                }
            }
        }
    }

    static ClassLoader getClassLoader() {
        return classLoader == null ? XposedHelper.class.getClassLoader() : classLoader;
    }

    /**
     * The first call records the caller's class loader, unless one was already set. Every call
     * re-creates the package context, and a failure there keeps the previous value, which may be
     * null.
     */
    static Context getAppContext(Context context) {
        if (appContext == null && classLoader == null) {
            setClassLoader(context.getClassLoader());
        }

        try {
            appContext = context.createPackageContext(PACKAGE_NAME, Context.CONTEXT_IGNORE_SECURITY);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        return appContext;
    }

    static void setClassLoader(ClassLoader cl) {
        classLoader = cl;
    }

    static void logInfo(String message) {
        XposedBridge.log(logTag + " " + message);
        DebugLog.appendToBuffer(message);
    }

    static void logError(Throwable t) {
        String s = t.getClass().getName() + ": " + t.getMessage();
        XposedBridge.log(logTag + " " + s);
        DebugLog.appendToBuffer(s);
    }

    // rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception be thrown without declaring it. The declared
        // return type lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
