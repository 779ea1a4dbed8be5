// Stand-in for the Xposed framework's API (not served by any registry here): reflection helpers.
// Lookups that find nothing throw the Errors the framework throws (NoSuchMethodError,
// NoSuchFieldError, ClassNotFoundError), and a call that throws is reported as InvocationTargetError.
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XposedHelpers {
    private static final List<Class<?>> WIDENING = Arrays.asList(byte.class, short.class, int.class, long.class, float.class, double.class);

    private XposedHelpers() {
    }

    public static final class ClassNotFoundError extends Error {
        public ClassNotFoundError(Throwable cause) {
            super(cause);
        }
    }

    public static final class InvocationTargetError extends Error {
        public InvocationTargetError(Throwable cause) {
            super(cause);
        }
    }

    /** A nested class may be written with dots: "$" is tried in place of the last dots in turn. */
    public static Class<?> findClass(String className, ClassLoader classLoader) {
        ClassNotFoundException notFound = null;
        for (String name = className; ; ) {
            try {
                return Class.forName(name, false, classLoader != null ? classLoader : XposedBridge.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                if (notFound == null) notFound = e;
                int dot = name.lastIndexOf('.');
                if (dot < 0) throw new ClassNotFoundError(notFound);
                name = name.substring(0, dot) + '$' + name.substring(dot + 1);
            }
        }
    }

    /** A field of the class or of one of its superclasses. */
    public static Field findField(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldError(clazz.getName() + "#" + fieldName);
    }

    /** A method that the class itself declares, with exactly these parameter types. */
    public static Method findMethodExact(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try {
            Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName + Arrays.toString(parameterTypes) + "#exact");
        }
    }

    /**
     * The most specific method of the class or its superclasses that takes these types; a null type
     * stands for any object.
     */
    public static Method findMethodBestMatch(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        List<Executable> candidates = new ArrayList<>();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName)) candidates.add(m);
            }
        }
        Method method = (Method) bestMatch(candidates, parameterTypes);
        if (method == null) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName + Arrays.toString(parameterTypes) + "#bestmatch");
        }
        return method;
    }

    /** The most specific method that these arguments can be passed to. */
    public static Method findMethodBestMatch(Class<?> clazz, String methodName, Object... args) {
        return findMethodBestMatch(clazz, methodName, typesOf(args));
    }

    /**
     * Each parameter type here must be a Class, and any other object throws ClassCastException; in
     * Xposed, findAndHookMethod also takes a class name as a String and looks it up through the
     * hooked class's loader.
     */
    public static XC_MethodHook.Unhook findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
        int count = parameterTypesAndCallback.length - 1;
        if (count < 0 || !(parameterTypesAndCallback[count] instanceof XC_MethodHook)) {
            throw new IllegalArgumentException("no callback defined");
        }
        Class<?>[] types = new Class<?>[count];
        for (int i = 0; i < count; i++) types[i] = (Class<?>) parameterTypesAndCallback[i];
        return XposedBridge.hookMethod(findMethodExact(clazz, methodName, types), (XC_MethodHook) parameterTypesAndCallback[count]);
    }

    public static Object callMethod(Object obj, String methodName, Object... args) {
        return invoke(findMethodBestMatch(obj.getClass(), methodName, args), obj, args);
    }

    public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
        return invoke(findMethodBestMatch(clazz, methodName, args), null, args);
    }

    public static Object newInstance(Class<?> clazz, Object... args) {
        Constructor<?> constructor = (Constructor<?>) bestMatch(Arrays.asList(clazz.getDeclaredConstructors()), typesOf(args));
        if (constructor == null) {
            throw new NoSuchMethodError(clazz.getName() + Arrays.toString(typesOf(args)) + "#bestmatch");
        }
        try {
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new InvocationTargetError(e.getCause());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new InvocationTargetError(e);
        }
    }

    public static Object getObjectField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setObjectField(Object obj, String fieldName, Object value) {
        try {
            findField(obj.getClass(), fieldName).set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static int getIntField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).getInt(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setIntField(Object obj, String fieldName, int value) {
        try {
            findField(obj.getClass(), fieldName).setInt(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setBooleanField(Object obj, String fieldName, boolean value) {
        try {
            findField(obj.getClass(), fieldName).setBoolean(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static int getStaticIntField(Class<?> clazz, String fieldName) {
        try {
            return findField(clazz, fieldName).getInt(null);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    /** The outer instance of an inner class's object. */
    public static Object getSurroundingThis(Object obj) {
        return getObjectField(obj, "this$0");
    }

    private static Object invoke(Method method, Object obj, Object[] args) {
        try {
            return method.invoke(obj, args);
        } catch (InvocationTargetException e) {
            throw new InvocationTargetError(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    private static Class<?>[] typesOf(Object[] args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) types[i] = args[i] == null ? null : args[i].getClass();
        return types;
    }

    /** Of the candidates that take these types, the one whose parameters all fit every other's. */
    private static Executable bestMatch(List<? extends Executable> candidates, Class<?>[] types) {
        Executable best = null;
        for (Executable e : candidates) {
            if (!fits(e.getParameterTypes(), types)) continue;
            if (best == null || (fits(best.getParameterTypes(), e.getParameterTypes()) && !fits(e.getParameterTypes(), best.getParameterTypes()))) {
                best = e;
            }
        }
        if (best != null) best.setAccessible(true);
        return best;
    }

    private static boolean fits(Class<?>[] params, Class<?>[] types) {
        if (params.length != types.length) return false;
        for (int i = 0; i < params.length; i++) {
            if (!isAssignable(params[i], types[i])) return false;
        }
        return true;
    }

    private static boolean isAssignable(Class<?> param, Class<?> type) {
        if (type == null) return !param.isPrimitive();
        if (param.isAssignableFrom(type)) return true;
        Class<?> from = type.isPrimitive() ? type : unbox(type);
        if (!param.isPrimitive() || from == null) return false;
        if (from == param) return true;
        int f = WIDENING.indexOf(from == char.class ? short.class : from), t = WIDENING.indexOf(param);
        return f >= 0 && t > f;
    }

    private static Class<?> unbox(Class<?> type) {
        if (type == Integer.class) return int.class;
        if (type == Long.class) return long.class;
        if (type == Boolean.class) return boolean.class;
        if (type == Float.class) return float.class;
        if (type == Double.class) return double.class;
        if (type == Short.class) return short.class;
        if (type == Byte.class) return byte.class;
        if (type == Character.class) return char.class;
        return null;
    }
}
