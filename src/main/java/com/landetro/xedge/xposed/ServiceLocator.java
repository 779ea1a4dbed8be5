/*
 * Finds system service objects from inside the hooked process. It prefers internal static getters
 * or local services and falls back to binder lookups through the hidden ServiceManager. Binder
 * fallbacks go through findServiceBinder, which maps a service name to its interface in the name
 * table. The binder is then converted with the interface's Stub.asInterface, unless it already
 * implements that interface. The ServiceManager and LocalServices classes are each looked up once
 * and cached in static fields.
 */
package com.landetro.xedge.xposed;

import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import de.robv.android.xposed.XposedHelpers;

import app.util.DebugLog;

class ServiceLocator extends XposedHelper {
    // pairs of service name and interface class name
    private static final String[] serviceNames = {
            "activity", "android.app.IActivityManager",
            "activity_task", "android.app.IActivityTaskManager",
            "package", "android.content.pm.IPackageManager",
            "window", "android.view.IWindowManager",
            "input", "android.hardware.input.IInputManager",
            "input_method", "com.android.internal.view.IInputMethodManager",
            "accessibility", "android.view.accessibility.IAccessibilityManager",
            "statusbar", "com.android.internal.statusbar.IStatusBarService",
    };

    private static Class<?> localServicesClass, serviceManagerClass;

    static Object getAccessibilityService() {
        return findServiceBinder("accessibility");
    }

    static Object getActivityService() {
        // From Android 8 the activity manager comes from ActivityManager.getService; a null result
        // or a failing call falls back to the binder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Object am = XposedHelpers.callStaticMethod(ActivityManager.class, "getService");
                if (am != null) return am;
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }
        return findServiceBinder("activity");
    }

    static Object getActivityTaskService() {
        // The task service exists only from Android 10, so earlier versions throw. When the static
        // getter fails or returns null, the activity binder is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new UnsupportedOperationException();
        } else {
            try {
                Object atm = XposedHelpers.callStaticMethod(ActivityManager.class, "getTaskService");
                if (atm != null) return atm;
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }
        return findServiceBinder("activity");
    }

    static Object getPackageService() {
        try {
            // AppGlobals is hidden and is loaded through the class loader that loaded
            // PackageManager.
            Class<?> appGlobals = XposedHelpers.findClass("android.app.AppGlobals", PackageManager.class.getClassLoader());
            Object pm = XposedHelpers.callStaticMethod(appGlobals, "getPackageManager");
            if (pm != null) return pm;
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        return findServiceBinder("package");
    }

    static Object getInputService() {
        return findServiceBinder("input");
    }

    static Object getInputMethodService() {
        return findServiceBinder("input_method");
    }

    private static Object findServiceBinder(String serviceName) {
        // The table alternates name and interface, so the loop steps by two and reads the
        // interface at i + 1; a name without an entry throws.
        for (int i = 0; i < serviceNames.length; i += 2) {
            if (serviceNames[i].equals(serviceName)) return asInterface(serviceNames[i + 1], serviceName);
        }
        throw new IllegalArgumentException("Interface name not added for: " + serviceName);
    }

    static Object asInterface(String interfaceName, String serviceName) {
        IBinder binder = ServiceLocator.getBinder(serviceName);
        Class<?> i = XposedHelpers.findClass(interfaceName, getClassLoader());
        // A binder that already implements the interface is returned as is; otherwise the
        // interface's Stub class converts it.
        return i.isInstance(binder) ? binder : XposedHelpers.callStaticMethod(XposedHelpers.findClass(interfaceName + ".Stub", getClassLoader()), "asInterface", binder);
    }

    static Object getLocalService(Class<?> interfaceClass) {
        // Resolved through the interface's class loader on first use and reused after that.
        if (localServicesClass == null) localServicesClass = XposedHelpers.findClass("com.android.server.LocalServices", interfaceClass.getClassLoader());
        return XposedHelpers.callStaticMethod(localServicesClass, "getService", interfaceClass);
    }

    static Object getLocalServiceByName(String serviceName) {
        return getLocalService(XposedHelpers.findClass(serviceName, getClassLoader()));
    }

    static IBinder getBinder(String serviceName) {
        if (serviceManagerClass == null) serviceManagerClass = XposedHelpers.findClass("android.os.ServiceManager", getClassLoader());
        return (IBinder) XposedHelpers.callStaticMethod(serviceManagerClass, "getService", serviceName);
    }

    static Object getStatusBarService() {
        return findServiceBinder("statusbar");
    }

    static Object getOuterInstance(String localServiceName) {
        // Returns the enclosing instance of the local service object, so that object must be an
        // inner-class instance.
        return XposedHelpers.getSurroundingThis(getLocalServiceByName(localServiceName));
    }

    static Object getWindowManagerService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // The internal interface is looked up under a different class name from Android 9
                // onward.
                String serviceName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                        "com.android.server.wm.WindowManagerInternal" :
                        "android.view.WindowManagerInternal";
                // First tries the outer instance of the window manager local service, then
                // WindowManagerGlobal's static getter, then the binder table.
                Object outer = getOuterInstance(serviceName);
                if (outer != null) return outer;
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }

            try {
                Class<?> c = XposedHelpers.findClass("android.view.WindowManagerGlobal", getClassLoader());
                Object wm = XposedHelpers.callStaticMethod(c, "getWindowManagerService");
                if (wm != null) return wm;
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }

        // Below Android 5, only the binder path is tried.
        return findServiceBinder("window");
    }
}
