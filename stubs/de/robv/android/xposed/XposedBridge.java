// Stand-in for the Xposed framework's API (not served by any registry here). It records the hooks
// per member, and callHooked runs a hooked member the way the framework does: the before-callbacks,
// the original unless a callback set a result or throwable, then the after-callbacks.
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> hooks = new HashMap<>();

    private XposedBridge() {
    }

    public static void log(String text) {
        Log.i("Xposed", text);
    }

    public static XC_MethodHook.Unhook hookMethod(Member hookMethod, XC_MethodHook callback) {
        // The framework also refuses abstract methods here, while this stub accepts them. A
        // callback on an abstract method would then fail only when callHooked runs the original.
        if (!(hookMethod instanceof Method) && !(hookMethod instanceof Constructor)) {
            throw new IllegalArgumentException("Only methods and constructors can be hooked: " + hookMethod);
        }
        synchronized (hooks) {
            List<XC_MethodHook> list = new ArrayList<>(hooks.getOrDefault(hookMethod, new ArrayList<>()));
            if (!list.contains(callback)) {
                int i = 0;
                while (i < list.size() && list.get(i).priority >= callback.priority) i++;
                list.add(i, callback);
            }
            hooks.put(hookMethod, list);
        }
        return callback.new Unhook(hookMethod);
    }

    public static void unhookMethod(Member hookMethod, XC_MethodHook callback) {
        synchronized (hooks) {
            List<XC_MethodHook> list = hooks.get(hookMethod);
            if (list == null) return;
            list = new ArrayList<>(list);
            list.remove(callback);
            if (list.isEmpty()) hooks.remove(hookMethod);
            else hooks.put(hookMethod, list);
        }
    }

    public static Set<XC_MethodHook.Unhook> hookAllMethods(Class<?> hookClass, String methodName, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> unhooks = new HashSet<>();
        for (Member method : hookClass.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) unhooks.add(hookMethod(method, callback));
        }
        return unhooks;
    }

    /** The callbacks on a member, highest priority first. */
    public static List<XC_MethodHook> getHooks(Member member) {
        synchronized (hooks) {
            return new ArrayList<>(hooks.getOrDefault(member, new ArrayList<>()));
        }
    }

    /**
     * Calls a member as the framework calls a hooked one. A throwable that a callback throws is logged
     * and the call goes on, as in the framework.
     */
    public static Object callHooked(Member method, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> callbacks = getHooks(method);
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;

        int ran = 0;
        while (ran < callbacks.size()) {
            try {
                callbacks.get(ran).beforeHookedMethod(param);
            } catch (Throwable t) {
                log("Error in beforeHookedMethod of " + method + ": " + t);
                param.setResult(null);
                param.returnEarly = false;
            }
            ran++;
            if (param.returnEarly) break;
        }

        if (!param.returnEarly) {
            try {
                ((AccessibleObject) method).setAccessible(true);
                if (method instanceof Constructor) {
                    param.thisObject = ((Constructor<?>) method).newInstance(param.args);
                    param.setResult(null);
                } else {
                    param.setResult(((Method) method).invoke(param.thisObject, param.args));
                }
            } catch (InvocationTargetException e) {
                param.setThrowable(e.getCause());
            }
        }

        for (int i = ran - 1; i >= 0; i--) {
            Object result = param.getResult();
            Throwable throwable = param.getThrowable();
            try {
                callbacks.get(i).afterHookedMethod(param);
            } catch (Throwable t) {
                log("Error in afterHookedMethod of " + method + ": " + t);
                if (throwable == null) param.setResult(result);
                else param.setThrowable(throwable);
            }
        }

        if (param.getThrowable() != null) throw param.getThrowable();
        return method instanceof Constructor ? param.thisObject : param.getResult();
    }
}
