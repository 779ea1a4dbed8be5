/*
 * Holds one object of the wrapped class and routes field reads and reflective calls to it.
 * getInstance is the single access path: it fills the cached object lazily from findInstance, and
 * every helper here goes through it, so the first field read or call triggers the lookup. A null
 * lookup result is not kept, so the next access tries again.
 */
package com.landetro.xedge.xposed;

import android.content.Context;

import de.robv.android.xposed.XposedHelpers;

import app.util.Reflector;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * A ClassHelper that also holds one object of the wrapped class, usually a system service. The
 * object is either given, set by a hook that sees it, or looked up on first use by findInstance.
 */
class ServiceHookBase extends ClassHelper {
    /**
     * Stays null until it is passed in, set by setInstance, or found by findInstance; setInstance
     * can replace or clear it at any time.
     */
    private Object instance = null;

    ServiceHookBase(String className, ClassLoader classLoader) {
        super(className, classLoader);
    }

    ServiceHookBase(Class<?> clazz, Object instance) {
        super(clazz);
        this.instance = instance;
    }

    /**
     * Where the object is found when none was set; subclasses know their service. The base has
     * none.
     */
    protected Object findInstance() {
        return null;
    }

    Object getInstance() {
        // Only a non-null result sticks. With the base findInstance, every call returns null.
        if (instance == null) instance = findInstance();
        return instance;
    }

    /** The object if it is already known, without looking it up. */
    Object peekInstance() {
        return instance;
    }

    void setInstance(Object instance) {
        this.instance = instance;
    }

    Object getObjectField(String fieldName) {
        return XposedHelpers.getObjectField(getInstance(), fieldName);
    }

    int getIntField(String fieldName) {
        return XposedHelpers.getIntField(getInstance(), fieldName);
    }

    /** Calls the method on the object; see XposedHelper.callMethod. */
    Object callMethod(String methodName, Object... args) {
        return XposedHelper.callMethod(getInstance(), methodName, args);
    }

    /** The service's own context. */
    Context getContext() {
        // Reads the object's mContext field, so, like the other field reads, it triggers the
        // lookup if no object is known yet.
        return (Context) getObjectField("mContext");
    }

    /**
     * Calls the method whose first parameter is a listener interface, passing a proxy of that
     * interface whose calls go to the handler, followed by the extra arguments. Returns what the
     * method returns.
     */
    final Object callWithListener(String methodName, Reflector.InterfaceHandler handler, Object... extraArgs)
            throws IllegalAccessException, InvocationTargetException {
        // The method is looked up on the wrapped class, and its first parameter type is taken as
        // the listener interface.
        Method method = getDeclaredMethod(methodName);
        Class<?> listenerClass = method.getParameterTypes()[0];
        // The proxy is defined in the interface's own class loader, so it implements the exact
        // interface type the method declares.
        Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass}, handler);
        // With two extra arguments, this gives a three-element array with the proxy at index 0.
        Object[] args = new Object[extraArgs.length + 1];
        args[0] = listener;
        System.arraycopy(extraArgs, 0, args, 1, extraArgs.length);
        // An exception thrown by the called method arrives wrapped in InvocationTargetException
        // and passes to the caller.
        return method.invoke(getInstance(), args);
    }
}
