/*
 * Provides one shared Reflector for reflective lookups, a one-time setup flag for the process, and
 * a base class for java.lang.reflect.Proxy handlers that routes interface calls by method name.
 * The declared-member lookups search only the given class itself, while the public ones also find
 * inherited public members.
 */
package app.util;

import android.app.Application;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Looks up framework members, hidden ones included, by reflection. Declared members come back
 * accessible.
 */
public class Reflector {
    private static final Reflector current = new Reflector();
    private static boolean initialized = false;

    public static Reflector getCurrent() {
        return current;
    }

    public Method getDeclaredMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method = cls.getDeclaredMethod(name, parameterTypes);
        // setAccessible lets the caller use the method even when it is private.
        method.setAccessible(true);
        return method;
    }

    public Field getDeclaredField(Class<?> cls, String name) throws NoSuchFieldException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public Method getPublicMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        return cls.getMethod(name, parameterTypes);
    }

    public Constructor<?> getPublicConstructor(Class<?> cls, Class<?>... parameterTypes) throws NoSuchMethodException {
        return cls.getConstructor(parameterTypes);
    }

    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

    /**
     * Marks this process as set up for the module. Returns true when it was before, so the
     * caller's one-time work is already done.
     */
    public static boolean initialize(ClassLoader classLoader) {
        // A static flag: the second and later calls in a process return true without any further
        // effect.
        if (initialized) return true;
        initialized = true;
        return false;
    }

    /** A listener that provides no assist data. */
    public static Application.OnProvideAssistDataListener createAssistListener() {
        return (activity, data) -> {
        };
    }

    /**
     * Receives the calls made on a proxy of a listener interface, by method name. The methods of
     * Object are answered for the proxy itself.
     */
    public abstract static class InterfaceHandler implements InvocationHandler {
        /**
         * The return value goes back to the proxy's caller, so it must fit the interface method's
         * return type. Returning null for a primitive return type throws there.
         */
        protected abstract Object dispatch(String methodName, Object[] args);

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        // Equal only to the very same proxy object.
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        // Any other Object method reaching here, which for a proxy is toString,
                        // gets the class name and the identity hash.
                        return proxy.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                }
            }
            return dispatch(method.getName(), args);
        }
    }
}
