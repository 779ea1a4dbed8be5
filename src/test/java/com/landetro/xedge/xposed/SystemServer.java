/*
 * Builds the test's system server in a fixed order. The window manager, display content, display
 * policy and bar windows are made without constructors and tied to their shadows. The input and
 * status bar services are registered as recorders, and only then is the module loaded, so its
 * hooks find them. The PhoneWindowManagerHook is taken from the last hook on init and given the
 * activity manager, and then init and systemReady run through callHooked. Tests drive the result
 * through send and input, and read the shadows' state and the recorded calls.
 */
package com.landetro.xedge.xposed;

import android.app.IActivityTaskManager;
import android.app.IApplicationThread;
import android.app.ProfilerInfo;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.input.IInputManager;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserHandle;
import android.view.InputEvent;
import android.view.MotionEvent;

import com.android.internal.statusbar.IStatusBarService;
import com.android.internal.policy.IKeyguardDismissCallback;
import com.android.server.am.ActivityManagerService;
import com.android.server.input.InputManagerService;
import com.android.server.policy.PhoneWindowManager;
import com.android.server.policy.WindowManagerPolicy;
import com.android.server.wm.WindowManagerService;

import app.Action;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sun.misc.Unsafe;

import static org.robolectric.Shadows.shadowOf;

/**
 * The framework's and the system server's part in the module's tests, as examples/ModuleStart plays
 * it: HookMain loaded for "android", then the policy's init and systemReady through the hooks.
 * Robolectric runs neither WindowManagerService nor ActivityManagerService, so init gets a window
 * manager without its insides, and the activity manager (on a device ActivityManager.getService()
 * in the system server) is one too: the members the module calls on them and on the two bar
 * windows are played by the shadows below (a test's @Config names them). The input manager and
 * the status bar service, which the module looks up by name, record the calls the module makes
 * to the native input manager and to the status bar.
 */
final class SystemServer {
    /**
     * The module's object behind the hook on PhoneWindowManager.init, taken from the
     * lowest-priority callback there.
     */
    final PhoneWindowManagerHook hub;
    /**
     * These shadow instances are the ones set into the bare framework objects, so the tests read
     * their state straight from these fields.
     */
    final Display display = new Display();
    final Bar statusBar = new Bar(), navigationBar = new Bar();
    final Activities activities = new Activities();
    /**
     * Method names in call order, written by the proxies for NativeInputManagerService and
     * IStatusBarService. Nothing here clears them.
     */
    final List<String> inputCalls = new ArrayList<>(), statusBarCalls = new ArrayList<>();
    /**
     * The bare InputManagerService whose hooked filterInputEvent the input method calls.
     */
    private final Object inputManager;

    /**
     * This shadow instance is the one put into the bare activity manager, so the started list
     * belongs to this server only.
     */
    @Implements(ActivityManagerService.class)
    public static class Activities {
        final List<Intent> started = new ArrayList<>();

        @Implementation
        protected int startActivityAsUser(IApplicationThread caller, String callingPackage, Intent intent, String resolvedType, IBinder resultTo,
                                          String resultWho, int requestCode, int startFlags, ProfilerInfo profilerInfo, Bundle options, int userId) {
            // Every intent is recorded, and 0 is reported for each. The caller, flags, options and
            // user are ignored.
            started.add(intent);
            return 0;
        }

        /** Delivers the module's broadcast to the receivers of the user. */
        @Implementation
        protected int broadcastIntentLocked(@ClassName("com.android.server.am.ProcessRecord") Object callerApp, String callerPackage,
                                            String callerFeatureId, Intent intent, String resolvedType, IIntentReceiver resultTo, int resultCode,
                                            String resultData, Bundle resultExtras, String[] requiredPermissions, String[] excludedPermissions,
                                            String[] excludedPackages, int appOp, Bundle options, boolean ordered, boolean sticky, int callingPid,
                                            int callingUid, int realCallingUid, int realCallingPid, int userId) {
            // Only the intent and the user are used. The broadcast goes through the test
            // application, so receivers that a test registered there get it; permissions, ordering
            // and the result receiver are ignored.
            RuntimeEnvironment.getApplication().sendBroadcastAsUser(intent, UserHandle.of(userId));
            return 0;
        }
    }

    @Implements(WindowManagerService.class)
    public static class Display {
        /**
         * rotation answers getDefaultDisplayRotation. frozenRotation stays -1 until freezeRotation
         * is called.
         */
        int rotation, frozenRotation = -1;
        /**
         * The bare DisplayContent built by the constructor, which getDefaultDisplayContentLocked
         * returns and which the insets test puts into a provider.
         */
        Object content;

        @Implementation
        protected int getDefaultDisplayRotation() {
            return rotation;
        }

        @Implementation
        protected void freezeRotation(int rotation, String caller) {
            // Any value, a negative one included, is recorded, but only a non-negative one moves
            // the display.
            frozenRotation = rotation;
            if (rotation >= 0) this.rotation = rotation; // the display turns there
        }

        @Implementation
        protected Object getDefaultDisplayContentLocked() {
            return content;
        }
    }

    /**
     * Each bar window is a bare WindowState backed by its own Bar, so showing or hiding one never
     * changes the other. Both bars start out shown.
     */
    @Implements(className = "com.android.server.wm.WindowState")
    public static class Bar {
        boolean shown = true;

        @Implementation
        protected boolean show(boolean doAnimation, boolean requestAnim) {
            // The assignment's value is true, so show always reports success.
            return shown = true;
        }

        @Implementation
        protected boolean hide(boolean doAnimation, boolean requestAnim) {
            shown = false;
            return true;
        }
    }

    /**
     * The constructor must run before any test, because the module is loaded inside it, after the
     * services it looks up exist.
     */
    SystemServer(Context context) throws Throwable {
        // The Display shadow goes into the window manager's Robolectric data field, so its
        // shadowed members answer from display.
        Object windowManager = bare(WindowManagerService.class, display);
        // The skipped constructor would have set mGlobalLock, so it gets a bare
        // WindowManagerGlobalLock instead.
        XposedHelpers.findField(WindowManagerService.class, "mGlobalLock").set(windowManager, bare(Class.forName("com.android.server.wm.WindowManagerGlobalLock"), null));
        Class<?> windowState = Class.forName("com.android.server.wm.WindowState");
        // The display policy holds the two bar windows, each backed by its own Bar shadow.
        Object policy = bare(Class.forName("com.android.server.wm.DisplayPolicy"), null);
        XposedHelpers.setObjectField(policy, "mStatusBar", bare(windowState, statusBar));
        XposedHelpers.setObjectField(policy, "mNavigationBar", bare(windowState, navigationBar));
        display.content = bare(Class.forName("com.android.server.wm.DisplayContent"), null);
        XposedHelpers.setObjectField(display.content, "mDisplayPolicy", policy);

        // mNative is replaced by a recorder, so each call the module makes to the native input
        // manager lands in inputCalls as a name.
        inputManager = bare(InputManagerService.class, null);
        XposedHelpers.setObjectField(inputManager, "mNative", recorder(Class.forName("com.android.server.input.NativeInputManagerService"), inputCalls));
        // Both services are registered under the names the module looks them up by. The cast holds
        // because InputManagerService implements IInputManager.
        ShadowServiceManager.addBinderService("input", IInputManager.class, (IInputManager) inputManager);
        ShadowServiceManager.addBinderService("statusbar", IStatusBarService.class, (IStatusBarService) recorder(IStatusBarService.class, statusBarCalls));

        // Loading here, before init runs, is what lets init's hooks exist when init is called
        // below.
        loadModule();
        Method init = PhoneWindowManager.class.getDeclaredMethod("init", Context.class, WindowManagerPolicy.WindowManagerFuncs.class);
        // getHooks lists the highest priority first, so the last entry has the lowest.
        // getSurroundingThis then gives the PhoneWindowManagerHook that encloses that callback.
        List<XC_MethodHook> hooks = XposedBridge.getHooks(init);
        hub = (PhoneWindowManagerHook) XposedHelpers.getSurroundingThis(hooks.get(hooks.size() - 1));
        // The activity manager is a bare ActivityManagerService backed by the Activities shadow.
        // Its mContext is set by hand because no constructor ran.
        Object activityManager = bare(ActivityManagerService.class, activities);
        XposedHelpers.setObjectField(activityManager, "mContext", context);
        hub.getAppTasks().setInstance(activityManager);
        PhoneWindowManager phoneWindowManager = new PhoneWindowManager();
        // init runs before systemReady, as on a device. run drops what the originals throw once
        // the hooks have had their turn.
        run(init, phoneWindowManager, context, windowManager);
        run(PhoneWindowManager.class.getDeclaredMethod("systemReady"), phoneWindowManager);
        // Idling lets the work that init and systemReady posted run before a test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new boot (no hooks of an earlier test's module), then the framework's part for "android". */
    static void loadModule() throws Throwable {
        ((Map<?, ?>) XposedHelpers.findField(XposedBridge.class, "hooks").get(null)).clear();
        // HookMain's static hooked flag is cleared along with the hook table, so the new module
        // starts as on a fresh boot.
        XposedHelpers.findField(HookMain.class, "hooked").setBoolean(null, false);
        HookMain module = new HookMain();
        // initZygote gets an empty StartupParam. handleLoadPackage then gets the "android" package
        // with the test class loader, so the hooks land on the classes the tests use.
        module.initZygote(new IXposedHookZygoteInit.StartupParam());
        XC_LoadPackage.LoadPackageParam android = new XC_LoadPackage.LoadPackageParam();
        android.packageName = "android";
        android.classLoader = SystemServer.class.getClassLoader();
        module.handleLoadPackage(android);
    }

    /** An action of the picker's set (with its sub-action, or -1), sent as the app sends it. */
    void send(int id, int sub) {
        Action action = action(id);
        // A negative sub sends the action unchanged. Otherwise the action has to be Cyclable, or
        // the cast throws; for example, send(29, 1) sends action 29 withSub(1).
        send(sub < 0 ? action : ((Action.Cyclable) action).withSub(sub));
    }

    /** The action of the picker's set with the id. */
    static Action action(int id) {
        // The first action in the set with a matching id is returned.
        for (Action action : Action.createSet(0)) {
            if (action.actionId == id) return action;
        }
        // An unknown id fails the test instead of returning null.
        throw new AssertionError("no action " + id);
    }

    /** An action sent as the app sends it; the module has a second to carry it out. */
    void send(Action action) {
        Action.send(RuntimeEnvironment.getApplication(), action);
        // The broadcast and the module's handling run on the main looper, so a second of idle time
        // is what carries them out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** An input event through the input filter; true when the module took it from the apps. */
    boolean input(InputEvent event) throws Throwable {
        // The lookup is exact, so it finds only the overload that takes an event and an int.
        Method filter = XposedHelpers.findMethodExact(InputManagerService.class, "filterInputEvent", InputEvent.class, int.class);
        try {
            // Only a Boolean.FALSE result counts as taken. That result can come from a hook that
            // returned early or from anywhere else in the call, and any other result counts as let
            // through.
            return Boolean.FALSE.equals(XposedBridge.callHooked(filter, inputManager, event, 0));
        } catch (NullPointerException originalWithoutItsService) {
            // When no hook returns early, the original runs on the bare service and throws a
            // NullPointerException, which is read as the event not being taken.
            return false;
        }
    }

    /** The hub's part runs before the original, which needs the services that are missing here. */
    private static void run(Method method, Object thisObject, Object... args) {
        try {
            // callHooked already logs and survives throwables from callbacks, so what is dropped
            // here comes from the original members.
            XposedBridge.callHooked(method, thisObject, args);
        } catch (Throwable originalWithoutServices) {
        }
    }

    /** An object of the interface that writes down the name of each method called. */
    private static Object recorder(Class<?> type, List<String> calls) {
        // Every method is recorded and returns null. Object's equals, hashCode and toString also
        // go through the handler and are recorded.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            calls.add(method.getName());
            return null;
        });
    }

    /** An object of the class without its constructor's work, with the shadow that plays it. */
    static Object bare(Class<?> type, Object shadow) throws Exception {
        // theUnsafe is read reflectively, and allocateInstance runs no constructor or field
        // initializer, so every field starts as null, zero or false.
        Unsafe unsafe = (Unsafe) XposedHelpers.findField(Unsafe.class, "theUnsafe").get(null);
        Object object = unsafe.allocateInstance(type);
        // Robolectric's instrumented classes keep their shadow in __robo_data__, so setting it
        // makes the shadowed members dispatch to the given object. A null shadow leaves the field
        // unset.
        if (shadow != null) XposedHelpers.findField(type, "__robo_data__").set(object, shadow);
        return object;
    }

    /**
     * The activity task manager that ActivityManager.moveTaskToFront calls (Robolectric's does
     * nothing): the ids of the tasks moved to the front are recorded.
     */
    @Implements(className = "android.app.ActivityTaskManager")
    public static class Tasks {
        /**
         * The list is static, so it is shared by every server in the JVM, and nothing here clears
         * it.
         */
        static final List<Integer> movedToFront = new ArrayList<>();

        @Implementation
        protected static IActivityTaskManager getService() {
            // A fresh pair of proxies is built on each getService call. The deep proxy answers
            // every method with Robolectric's defaults.
            IActivityTaskManager rest = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
            return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(), new Class<?>[] { IActivityTaskManager.class }, (proxy, method, args) -> {
                // The third argument of moveTaskToFront is the task id. Every call, this one
                // included, is passed on to the deep proxy.
                if (method.getName().equals("moveTaskToFront")) movedToFront.add((Integer) args[2]);
                return method.invoke(rest, args);
            });
        }
    }

    /** Robolectric's package manager, but reinstalling an installed app for a user succeeds, as on a device. */
    @Implements(className = "android.app.ApplicationPackageManager")
    public static class Packages extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected int installExistingPackageAsUser(String packageName, int userId) throws PackageManager.NameNotFoundException {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // only a known package reports success. The user id is ignored.
            getPackageInfo(packageName, 0);
            return PackageManager.INSTALL_SUCCEEDED;
        }
    }

    /** Robolectric's widget manager, but the widgets bound for the app are seen from each of its contexts, as from a device's one widget service. */
    @Implements(AppWidgetManager.class)
    public static class Widgets extends ShadowAppWidgetManager {
        /**
         * The map is static, so every context and test shares it; tests fill it themselves.
         */
        static final Map<Integer, AppWidgetProviderInfo> bound = new HashMap<>();

        @Implementation
        @Override
        protected AppWidgetProviderInfo getAppWidgetInfo(int appWidgetId) {
            // An id that was never put in the map gives null.
            return bound.get(appWidgetId);
        }
    }

    /** The events injected through the input manager; a motion event is kept as a copy. */
    @Implements(InputManager.class)
    public static class Input extends ShadowInputManager {
        final List<InputEvent> injected = new ArrayList<>();

        @Implementation
        @Override
        protected boolean injectInputEvent(InputEvent event, int mode) {
            // MotionEvent.obtain copies the event, so a later recycle or change by the sender does
            // not alter the recorded one. Other events are kept as they are.
            injected.add(event instanceof MotionEvent ? MotionEvent.obtain((MotionEvent) event) : event);
            return true;
        }
    }

    /** Going to sleep and waking up change the power manager's interactive state. */
    @Implements(PowerManager.class)
    public static class Power extends ShadowPowerManager {
        @Implementation
        protected void goToSleep(long time) {
            // The time is ignored, and the state changes at once.
            setIsInteractive(false);
        }

        @Implementation
        protected void wakeUp(long time) {
            // The time is ignored here too.
            setIsInteractive(true);
        }
    }

    /** The policy's members that the module calls, recorded by name. */
    @Implements(PhoneWindowManager.class)
    public static class Policy {
        final List<String> calls = new ArrayList<>();

        @Implementation
        protected void showGlobalActions() {
            // Only the call's name is recorded.
            calls.add("showGlobalActions");
        }

        @Implementation
        protected void dismissKeyguardLw(IKeyguardDismissCallback callback, CharSequence message) {
            // The callback and message are ignored, so no callback is ever answered.
            calls.add("dismissKeyguardLw");
        }
    }

    /** The screenshot types that the display policy was asked for. */
    @Implements(className = "com.android.server.wm.DisplayPolicy")
    public static class Screenshots {
        final List<Integer> types = new ArrayList<>();

        @Implementation
        protected void takeScreenshot(int type, int source) {
            // The source is ignored; only the type is kept, in call order.
            types.add(type);
        }
    }

    /** The tasks started from recents, with the windowing mode of their options. */
    @Implements(className = "com.android.server.wm.ActivityTaskManagerService")
    public static class Recents {
        final List<int[]> started = new ArrayList<>();

        @Implementation
        protected int startActivityFromRecents(int taskId, Bundle options) {
            // options must not be null here. getInt gives 0 when the windowing mode key is
            // missing.
            started.add(new int[] { taskId, options.getInt("android.activity.windowingMode") });
            return 0;
        }
    }
}
