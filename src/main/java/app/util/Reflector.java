package app.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Looks up framework members, hidden ones included, by reflection. Declared members come back
 * accessible.
 */
public class Reflector {
    private static final Reflector current = new Reflector();

    public static Reflector getCurrent() {
        return current;
    }

    public Method getDeclaredMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method = cls.getDeclaredMethod(name, parameterTypes);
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
}
