/*
 * Loads the module class named in assets/xposed_init and feeds it the zygote callback and the
 * "android" package callback. It then finds the object that owns the hooks on
 * PhoneWindowManager.init and drives init and systemReady through them. Afterwards it lists that
 * object's non-static reference fields with the runtime type each holds, showing which parts the
 * hooks created.
 */
package com.landetro.xedge;

import android.content.Context;
import android.os.Looper;

import com.android.server.policy.PhoneWindowManager;
import com.android.server.policy.WindowManagerPolicy;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * The module's start, with the stand-in in stubs/ doing the framework's part: load the class named
 * in assets/xposed_init, initZygote, handleLoadPackage for "android", then the system server's
 * start of PhoneWindowManager (init, systemReady) through the hooks. Prints what the hub created.
 * An example, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModuleStart {
    @Test
    public void start() throws Throwable {
        Context system = RuntimeEnvironment.getApplication();
        String entry;
        try (InputStream in = system.getAssets().open("xposed_init")) {
            // Trimmed because the asset may end in a newline, which would otherwise become part of
            // the class name.
            entry = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        System.out.println("xposed_init: " + entry);
        // The entry class needs an accessible no-argument constructor and must implement both hook
        // interfaces, or the casts below fail.
        Object module = Class.forName(entry).getDeclaredConstructor().newInstance();
        ((IXposedHookZygoteInit) module).initZygote(new IXposedHookZygoteInit.StartupParam());
        XC_LoadPackage.LoadPackageParam android = new XC_LoadPackage.LoadPackageParam();
        android.packageName = "android";
        android.classLoader = ModuleStart.class.getClassLoader();
        ((IXposedHookLoadPackage) module).handleLoadPackage(android);

        Method init = PhoneWindowManager.class.getDeclaredMethod("init", Context.class, WindowManagerPolicy.WindowManagerFuncs.class);
        Object hub = null;
        // The enclosing instance of each hook is taken and the last one is kept, so hub is the
        // object whose inner-class hooks were registered; with no hooks it stays null.
        for (XC_MethodHook hook : XposedBridge.getHooks(init)) hub = XposedHelpers.getSurroundingThis(hook);
        System.out.println("Hooks on PhoneWindowManager.init: " + XposedBridge.getHooks(init).size() + ", hub: " + hub.getClass().getName());

        PhoneWindowManager policy = new PhoneWindowManager();
        run(init, policy, system, null);
        run(PhoneWindowManager.class.getDeclaredMethod("systemReady"), policy);
        // Runs the tasks the hooks posted to the main looper, so whatever they create exists
        // before the fields are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Walks from the hub's class up to Object, so fields declared in superclasses are listed
        // too; null fields print as "-".
        for (Class<?> c = hub.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType().isPrimitive() || java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object part = field.get(hub);
                System.out.println("  " + field.getName() + ": " + (part == null ? "-" : part.getClass().getSimpleName()));
            }
        }
    }

    /** Runs the member as the framework does; the original needs services that are missing here. */
    private static void run(Member member, Object thisObject, Object... args) {
        try {
            // Failures are printed rather than thrown, so systemReady still runs after init fails.
            XposedBridge.callHooked(member, thisObject, args);
        } catch (Throwable t) {
            System.out.println(member.getName() + " (the original, without the system's services): " + t);
        }
    }
}
