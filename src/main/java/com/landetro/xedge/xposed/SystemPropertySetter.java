package com.landetro.xedge.xposed;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class SystemPropertySetter {
    static final Class<?> systemPropertiesClass = XposedHelpers.findClass("android.os.SystemProperties", SystemPropertySetter.class.getClassLoader());
    /**
     * Only slot 4, the (String, String) "set" method, is used. It is looked up lazily on first
     * call, and the unguarded check can let two threads look it up concurrently.
     */
    private static final Method[] cachedSetters = new Method[5];

    private static Method findPropertyMethod(String name, Class<?> type) {
        return XposedHelpers.findMethodExact(systemPropertiesClass, name, String.class, type);
    }

    /**
     * Invokes the static SystemProperties.set(String, String) by reflection. Exceptions from the
     * call are rethrown to the caller.
     */
    static void setProperty(String key, String value) throws IllegalAccessException, InvocationTargetException {
        if (cachedSetters[4] == null) {
            cachedSetters[4] = findPropertyMethod("set", String.class);
        }
        cachedSetters[4].invoke(null, key, value);
    }
}
