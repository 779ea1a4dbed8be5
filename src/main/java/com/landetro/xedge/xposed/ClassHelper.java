/*
 * Wraps one reflected class for hooking code, delegating lookups, static calls and hook
 * installation to XposedHelpers and XposedBridge. The class is either given directly or found by
 * name. If the name lookup fails, the error is logged and the wrapped class stays null, so later
 * calls on that instance fail. The declared-method array is fetched on first use and cached for
 * both name-based lookups.
 */
package com.landetro.xedge.xposed;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;
import java.util.Set;

class ClassHelper {
    private Method[] declaredMethods = null;
    private Class<?> clazz = null;

    ClassHelper(Class<?> clazz) {
        this.clazz = clazz;
    }

    ClassHelper(String className, ClassLoader classLoader) {
        try {
            clazz = XposedHelpers.findClass(className, classLoader);
        } catch (Throwable t) {
            XposedHelper.logError(t);
        }
    }

    final Object callStatic(String methodName, Object... args) {
        return XposedHelpers.callStaticMethod(clazz, methodName, args);
    }

    final Method findBestMethod(String methodName, Class<?>... parameterTypes) {
        return XposedHelpers.findMethodBestMatch(clazz, methodName, parameterTypes);
    }

    final Method findExactMethod(String methodName, Class<?>... parameterTypes) {
        return XposedHelpers.findMethodExact(clazz, methodName, parameterTypes);
    }

    final Method getDeclaredMethod(String methodName) {
        // Returns the first declared method with that name, in reflection order, which is
        // unspecified among overloads; the method is made accessible before it is returned.
        if (declaredMethods == null) declaredMethods = clazz.getDeclaredMethods();
        for (Method method : declaredMethods) {
            if (method.getName().equals(methodName)) {
                method.setAccessible(true);
                return method;
            }
        }
        // Only methods declared by this class itself are searched, not inherited ones.
        throw new NoSuchMethodError(clazz.getName() + "." + methodName);
    }

    final Method getLongestMethod(String methodName) {
        int paramCount = -1;
        Method m = null;
        if (declaredMethods == null) declaredMethods = clazz.getDeclaredMethods();
        for (Method method : declaredMethods) {
            if (method.getName().equals(methodName)) {
                // Picks the overload with the most parameters; on a tie the first one seen wins,
                // because the comparison is strict.
                int count = method.getParameterTypes().length;
                if (count > paramCount) {
                    paramCount = count;
                    m = method;
                }
            }
        }
        if (m == null) throw new NoSuchMethodError(clazz.getName() + "." + methodName);
        m.setAccessible(true);
        return m;
    }

    final Class<?> getWrappedClass() {
        return clazz;
    }

    /**
     * The trailing varargs must hold the parameter types followed by the hook callback, as
     * XposedHelpers expects.
     */
    final XC_MethodHook.Unhook findAndHookMethod(String methodName, Object... parameterTypesAndCallback) {
        return XposedHelpers.findAndHookMethod(clazz, methodName, parameterTypesAndCallback);
    }

    final Set<XC_MethodHook.Unhook> hookAllMethods(String methodName, XC_MethodHook callback) {
        return XposedBridge.hookAllMethods(clazz, methodName, callback);
    }

    /**
     * These select the target by name alone: hookMethod takes the first match, hookMethodByName
     * the longest overload, and hookAllMethods hooks every overload.
     */
    final XC_MethodHook.Unhook hookMethod(String methodName, XC_MethodHook callback) {
        return XposedBridge.hookMethod(getDeclaredMethod(methodName), callback);
    }

    final XC_MethodHook.Unhook hookMethodByName(String methodName, XC_MethodHook callback) {
        return XposedBridge.hookMethod(getLongestMethod(methodName), callback);
    }

}
