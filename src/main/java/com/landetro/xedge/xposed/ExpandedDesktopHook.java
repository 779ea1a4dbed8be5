/*
 * Hooks the system window policy and window manager so the status and navigation bars can be
 * hidden on demand, and tracks bar visibility and screen rotation, reporting each change to the
 * PhoneWindowManagerHook callbacks. The constructor installs hooks chosen by SDK level. Below R,
 * it rewrites the system-UI and window flags that policy-control classes or the focused window
 * report. On every level, it listens for bar-window and rotation changes. The hook callbacks share
 * the hide flags, legacyPolicy and the four-way rotation mapping with the public setters. init or
 * start supplies the Handler that rotateTo needs, and onResume resolves the rotation mapping and
 * registers a rotation watcher.
 */
package com.landetro.xedge.xposed;

import app.EdgeSettings;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.Reflector;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Field;

class ExpandedDesktopHook extends ServiceHookBase {

    /**
     * Names of the policy's per-rotation nav bar size arrays, chosen once at class load;
     * updateBarInsets reads and writes them.
     */
    private static final String navWidthRotationKey = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? "mNavigationBarWidthForRotationDefault" : "mNavigationBarWidthForRotation";
    private static final String navHeightRotationKey = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? "mNavigationBarHeightForRotationDefault" : "mNavigationBarHeightForRotation";
    /**
     * Chooses between showing or hiding the bar windows directly (updateBarVisibility) and asking
     * the policy to recompute rotation after a hide flag changes.
     */
    private static final boolean isApi30Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

    private final PhoneWindowManagerHook      callbacks;
    private final WindowManagerHook           displayController;
    /**
     * Slot 0 mirrors the nav bar mode setting, so readNavBarMode has a value before EdgeSettings
     * is loaded; syncNavBarModeSetting keeps it current.
     */
    private final IntSettings                 navBarModeStore  = new IntSettings();
    private Handler                           handler;
    private boolean                           hideStatusBar  = false;
    private boolean                           hideNavBar     = false;
    /**
     * When true, the nav bar is hidden by zeroing the per-rotation size arrays rather than by
     * flags; the constructor clears it once it finds a policy class or method that the flag hooks
     * can use.
     */
    private boolean                           legacyPolicy   = Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    /**
     * Bar sizes read from framework dimen resources, in whole pixels; setHideNavBar writes them
     * back into the size arrays when legacy hiding is turned off.
     */
    private int                               navBarWidth;
    private int                               navBarHeight;
    private int                               navBarHeightLandscape;
    private boolean                           navBarRotatedHidden = false; // 屏幕旋转使 nav bar 变成 0 宽或者高
    /**
     * statusBarVisible and navBarShown are the last values reported to the callbacks;
     * navBarVisible is the raw reported nav bar state before rotation is taken into account.
     */
    private boolean                           statusBarVisible    = true;
    private boolean                           navBarVisible  = false;
    private boolean                           navBarShown  = false;
    /**
     * Caches the last value sent to onBarsHiddenChanged, so that callback fires only on a real
     * change.
     */
    private boolean                           barsHiddenFlag = false;
    /**
     * Surface rotation for each of the four orientations, with defaults for a portrait-natural
     * display; computeRotationLayout replaces them, and rotateTo, setRotation and updateBarInsets
     * index by them.
     */
    private int portraitRotation  = Surface.ROTATION_0;
    private int landscapeRotation = Surface.ROTATION_90;
    private int upsideDownRotation= Surface.ROTATION_180;
    private int seascapeRotation  = Surface.ROTATION_270;
    /**
     * volatile so that isLandscape() callers on other threads see the value the rotation hooks
     * last wrote.
     */
    private volatile boolean isLandscape    = false;
    /**
     * Fallback returned by getRotation when the display controller cannot report the rotation.
     */
    private int                               lastRotation   = Surface.ROTATION_0;
    /**
     * Set the first time setRotationLw is seen; after that, the updateRotationUnchecked hook stops
     * querying the rotation itself.
     */
    private boolean rotationWatched = false;
    private boolean rotationResolved = false;
    private Field cachedField = null;
    /**
     * -1 means no restore is pending; rotateTo sets it and restoreRotation consumes it.
     */
    private int pendingRotation = -1;
    /**
     * A single Runnable instance, so removeCallbacks in rotateTo can cancel a restore that was
     * scheduled earlier.
     */
    private final Runnable resetRotationTask = () -> restoreRotation();

    /**
     * Rewrites the focused window's mSystemUiVisibility only for the duration of one hooked call:
     * the before step swaps in the expanded flags and the after step puts the saved value back.
     * savedFlags of -1 means there is nothing to restore.
     */
    private class FocusedWindowUiFlagsHook extends XC_MethodHook {
        int savedFlags = -1;
        @Override
        protected void afterHookedMethod(MethodHookParam param) {
            // The after step does nothing unless the before step actually changed the flags.
            if (savedFlags == -1) return;
            try {
                final Object mFocusedWindow = getObjectField("mFocusedWindow");
                if (mFocusedWindow == null) return;
                XposedHelpers.setIntField(mFocusedWindow, "mSystemUiVisibility", savedFlags);
                savedFlags = -1;
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }

        @Override
        protected void beforeHookedMethod(MethodHookParam param) {
            // Cleared first, so a skipped or failed before step never causes a stale restore in
            // the after step.
            savedFlags = -1;
            if (!hideStatusBar) return;
            try {
                final Object mFocusedWindow = getObjectField("mFocusedWindow");
                if (mFocusedWindow == null) return;
                int flags = XposedHelpers.getIntField(mFocusedWindow, "mSystemUiVisibility");
                int flags2 = applyExpandedSystemUiFlags(flags);
                // savedFlags is recorded only when the value changed; unchanged flags leave it at
                // -1.
                if (flags != flags2) {
                    XposedHelpers.setIntField(mFocusedWindow, "mSystemUiVisibility", flags2);
                    savedFlags = flags;
                }
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
                savedFlags = -1;
            }
        }
    }

    ExpandedDesktopHook(Class<?> clz, ClassLoader cl, final PhoneWindowManagerHook callbacks, final EdgeSettings settings) {
        super(clz, null);
        this.callbacks = callbacks;
        displayController = new WindowManagerHook(cl, callbacks);

        // 按设置覆盖 qemu.hw.mainkeys
        final int navBarMode = readNavBarMode(settings);
        // Modes 1 and 2 force reads of qemu.hw.mainkeys to return "1" or "0" respectively; any
        // other mode leaves property reads alone. Only the single-String get overload is hooked.
        if (navBarMode == 1 || navBarMode == 2) {
            final String forcedValue = navBarMode == 1 ? "1" : "0";
            try {
                XposedHelpers.findAndHookMethod(SystemPropertySetter.systemPropertiesClass, "get", String.class, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        if ("qemu.hw.mainkeys".equals(param.args[0])) param.setResult(forcedValue);
                    }
                });
            }
            catch (Throwable t)
            {
                XposedHelper.logError(t);
            }
        }

        // Flag rewriting is installed only below R; from R on, hiding goes through
        // updateBarVisibility instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Class<?> policyControlClass = null;
                try {
                    // Finding this class means nav bar hiding can also be done through flags, so
                    // legacyPolicy is cleared.
                    policyControlClass = XposedHelpers.findClass("android.view.WindowManagerPolicyControl", cl);
                    legacyPolicy = false;
                }
                catch (Throwable t) {
                    // Falls back to the PolicyControl class for the SDK level. Only on N and later
                    // does this clear legacyPolicy, so on L and M the nav bar is still hidden
                    // through the size arrays.
                    try {
                        policyControlClass = XposedHelpers.findClass(
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                        ? "com.android.internal.policy.impl.PolicyControl"
                                        : Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                                        ? "com.android.server.policy.PolicyControl"
                                        : "com.android.server.wm.PolicyControl",
                                cl);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            legacyPolicy = false;
                        }
                    }
                    catch (Throwable t2) {
                        XposedHelper.logError(t2);
                    }
                }
                if (policyControlClass != null) {
                    try {
                        XC_MethodHook hider = new XC_MethodHook() {
                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                // Runs after every getSystemUiVisibility overload and replaces the
                                // result only when applyExpandedSystemUiFlags changes it.
                                if (hideStatusBar || (hideNavBar && !legacyPolicy)) {
                                    int flags = (int) param.getResult();
                                    int flags2 = applyExpandedSystemUiFlags(flags);
                                    if (flags != flags2) param.setResult(flags2);
                                }
                            }
                        };
                        XposedBridge.hookAllMethods(policyControlClass, "getSystemUiVisibility", hider);
                        XC_MethodHook hider2 = new XC_MethodHook() {
                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                // Same pattern as above for getWindowFlags, using
                                // applyExpandedWindowFlags.
                                if (hideStatusBar || (hideNavBar && !legacyPolicy)) {
                                    int flags = (int) param.getResult();
                                    int flags2 = applyExpandedWindowFlags(flags);
                                    if (flags != flags2) param.setResult(flags2);
                                }
                            }
                        };
                        XposedBridge.hookAllMethods(policyControlClass, "getWindowFlags", hider2);
                    }
                    catch (Throwable t) {
                        XposedHelper.logError(t);
                    }
                }
            }
            else {
                // Below Lollipop, the policy's expanded desktop queries are forced to true while
                // the matching hide flag is set.
                try {
                    findAndHookMethod("expandedDesktopHidesStatusBar", new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) {
                            if (hideStatusBar) param.setResult(true);
                        }
                    });
                    findAndHookMethod("expandedDesktopHidesNavigationBar", new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) {
                            if (hideNavBar) param.setResult(true);
                        }
                    });
                    // Reached only when both methods were found and hooked.
                    legacyPolicy = false;
                }
                catch (Throwable t) {
                    // 没有 expanded desktop 方法时改写焦点窗口的 mSystemUiVisibility
                    try {
                        // The same FocusedWindowUiFlagsHook instance is not shared. Each hooked method
                        // gets its own, so their savedFlags values stay separate.
                        findAndHookMethod("updateSystemUiVisibilityLw", new FocusedWindowUiFlagsHook());
                        hookMethod("layoutWindowLw", new FocusedWindowUiFlagsHook());
                    }
                    catch (Throwable t2) {
                        XposedHelper.logError(t2);
                    }
                }
            }
        }

        try {
            // From R on, bar visibility is read from InsetsSourceProvider.updateVisibility, after
            // the provider has applied its new state.
            if (isApi30Plus) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Android 11: 监听 mStatusBar 和 mNavigationBar 的可见性变动
                    final Class<?> ispClass = XposedHelpers.findClass("com.android.server.wm.InsetsSourceProvider", cl);
                    XposedHelpers.findAndHookMethod(ispClass, "updateVisibility", new XC_MethodHook() {
                        Field displayContentField;
                        Field sourceField;
                        Field typeField;
                        Field visibleField;
                        @Override
                        protected void afterHookedMethod(MethodHookParam mh) {
                            try {
                                // Reflective fields are looked up on the first call and kept in
                                // this hook object for later calls.
                                if (null == displayContentField) {
                                    displayContentField = XposedHelpers.findField(ispClass, "mDisplayContent");
                                }
                                Object displayContent = displayContentField.get(mh.thisObject);
                                // Providers belonging to other displays are ignored, by comparing
                                // identity with the controller's display content.
                                if (displayContent != getDisplayController().getDisplayContent()) return;
                                if (null == sourceField) {
                                    sourceField = XposedHelpers.findField(ispClass, "mSource");
                                }
                                Object source = sourceField.get(mh.thisObject);
                                if (null == visibleField) {
                                    // mVisible is looked up on the runtime class of the first
                                    // source seen.
                                    visibleField = XposedHelpers.findField(source.getClass(), "mVisible");
                                }
                                if (null == typeField) {
                                    typeField = XposedHelpers.findField(sourceField.getType(), "mType");
                                }
                                int type = typeField.getInt(source);
                                // Type 0 is the status bar and type 1 the navigation bar; from
                                // Android 14 on the type is WindowInsets.Type's. Other types are
                                // ignored.
                                boolean publicTypes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
                                if (type == (publicTypes ? WindowInsets.Type.statusBars() : 0)) {
                                    setStatusBarShown(visibleField.getBoolean(source));
                                }
                                else if (type == (publicTypes ? WindowInsets.Type.navigationBars() : 1)) {
                                    setNavBarShown(visibleField.getBoolean(source));
                                }
                            }
                            catch (Throwable t) {
                                DebugLog.logThrowable(t);
                            }
                        }
                    });
                }
            }
            else {
                // Below R, bar visibility comes from BarController, whose mTag tells status and
                // navigation controllers apart.
                final Class<?> barControllerClass = XposedHelpers.findClass(
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                ? "com.android.internal.policy.impl.BarController"
                                : Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                                ? "com.android.server.policy.BarController"
                                : "com.android.server.wm.BarController",
                        cl);
                final Field tagField = XposedHelpers.findField(barControllerClass, "mTag");
                tagField.setAccessible(true);
                // 监听 mStatusBar 和 mNavigationBar 的可见性变动
                XposedBridge.hookAllMethods(barControllerClass, "setWindow", new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        try {
                            // A non-null window argument is reported as the bar being shown, and a
                            // null one as hidden.
                            onBarWindowChanged((String) tagField.get(param.thisObject), param.args[0] != null);
                        } catch (Throwable t) {
                            DebugLog.logThrowable(t);
                        }
                    }
                });
                XposedHelpers.findAndHookMethod(barControllerClass, "setBarShowingLw", boolean.class, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        if ((boolean) param.getResult()) { // 有变化
                            try {
                                onBarWindowChanged((String) tagField.get(param.thisObject), (boolean) param.args[0]);
                            } catch (Throwable t) {
                                DebugLog.logThrowable(t);
                            }
                        }
                    }
                });
            }
        } catch (Throwable t) {
            XposedHelper.logError(t);
        }

        // 监测并记录屏幕方向变化
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                try {
                    // setRotationLw receives the new rotation directly, so its argument is
                    // recorded as is.
                    findAndHookMethod("setRotationLw", int.class, new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            rotationWatched = true;
                            setRotation((int)param.args[0]);
                        }
                    });
                    displayController.findAndHookMethod(
                            "updateRotationUnchecked",
                            boolean.class, boolean.class, new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            // Each of these hooks records the window manager instance in
                            // displayController before doing anything else.
                            displayController.setInstance(param.thisObject);
                            if (rotationWatched) return;
                            int rotation = getRotation();
                            setRotation(rotation);
                        }
                    });
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                        displayController.findAndHookMethod(
                                "updateOrientationFromAppTokensLocked",
                                boolean.class, int.class, new XC_MethodHook() {
                                    @Override
                                    protected void afterHookedMethod(MethodHookParam param) {
                                        displayController.setInstance(param.thisObject);
                                        // Acts only when the method returned true and the display
                                        // argument is the default display; the display id is the
                                        // second argument in this overload and the first in the
                                        // other.
                                        if (rotationWatched && (boolean)param.getResult() && (int)param.args[1] == Display.DEFAULT_DISPLAY) {
                                            int rotation = getRotation();
                                            setRotation(rotation);
                                        }
                                    }
                                });
                    }
                    else {
                        displayController.findAndHookMethod(
                                "updateOrientationFromAppTokensLocked",
                                int.class, boolean.class, new XC_MethodHook() {
                                    @Override
                                    protected void afterHookedMethod(MethodHookParam param) {
                                        displayController.setInstance(param.thisObject);
                                        if (rotationWatched && (boolean)param.getResult() && (int)param.args[0] == Display.DEFAULT_DISPLAY) {
                                            int rotation = getRotation();
                                            setRotation(rotation);
                                        }
                                    }
                                });
                    }
                }
                catch (Throwable t) {
                    XposedHelper.logError(t);
                }
            }
        }
        else {
            // Below O, the rotation is read from the hooked object's mRotation after
            // updateRotationUncheckedLocked.
            try {
                displayController.findAndHookMethod(
                        "updateRotationUncheckedLocked",
                        boolean.class, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        displayController.setInstance(param.thisObject);
                        int mRotation = XposedHelpers.getIntField(param.thisObject, "mRotation");
                        setRotation(mRotation);
                    }
                });
            }
            catch (Throwable t) {
                XposedHelper.logError(t);
                // Used only if updateRotationUncheckedLocked could not be hooked.
                try {
                    findAndHookMethod("setRotationLw", int.class, new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            int rotation = (int) param.args[0];
                            setRotation(rotation);
                        }
                    });
                }
                catch (Throwable t2) {
                    XposedHelper.logError(t2);
                }
            }
        }

        // 屏幕旋转使 nav bar 变为 0 宽或高时更新 nav bar 显示状态
        try {
            // Below N, after updateRotation(boolean), the nav bar is treated as rotated away when
            // a size slot is 0. While landscape, the portrait slots are checked, and otherwise the
            // landscape slots.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            {
                XC_MethodHook updateRotationHook = new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        int[] mNavigationBarWidthForRotation = (int[])getObjectField("mNavigationBarWidthForRotation");
                        int[] mNavigationBarHeightForRotation = (int[])getObjectField("mNavigationBarHeightForRotation");
                        boolean rotatedHidden =
                                isLandscape
                                          ? mNavigationBarHeightForRotation[portraitRotation ] == 0 || mNavigationBarWidthForRotation[portraitRotation ] == 0
                                          : mNavigationBarHeightForRotation[landscapeRotation] == 0  || mNavigationBarWidthForRotation[landscapeRotation] == 0;
                        if (navBarRotatedHidden != rotatedHidden) {
                            navBarRotatedHidden = rotatedHidden;
                            // Recomputes the shown state from the last reported visibility,
                            // because only the rotation part changed.
                            setNavBarShown(navBarVisible);
                        }
                    }
                };
                findAndHookMethod("updateRotation", boolean.class, updateRotationHook);
            }
        }
        catch (Throwable t) {
            XposedHelper.logError(t);
        }
    }

    /**
     * Reads mStatusBar or mNavigationBar from the display policy; a missing bar is logged and
     * returned as null, which setBarVisible ignores.
     */
    Object getBarWindow(boolean isStatusBar) {
        final Object ins = getDisplayController().getDisplayPolicy();
        String field = isStatusBar ? "mStatusBar" : "mNavigationBar";
        Object window = XposedHelpers.getObjectField(ins, field);
        if (null == window) {
            DebugLog.info(field + " not exists.");
        }
        return window;
    }

    /**
     * Centre of the focused window's frame, using integer halves; if there is no focused window or
     * the lookup throws, it falls back to the display centre. For example, a 1080x2400 display
     * gives (540, 1200).
     */
    Point getCenterPoint() {
        try {
            Object focusedWindow = getDisplayController().getFocusedWindow();
            if (focusedWindow != null) {
                Rect rect = WindowStateHelper.getFrame(focusedWindow, new Rect());
                return new Point((rect.left + rect.right) / 2, (rect.top + rect.bottom) / 2);
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        Point size = getDisplayController().getRealDisplaySize(new Point());
        return new Point(size.x / 2, size.y / 2);
    }

    WindowManagerHook getDisplayController() {
        return displayController;
    }

    /**
     * A successful read refreshes lastRotation, and a failed one returns the last known value.
     */
    private int getRotation() {
        try {
            final int rotation = getDisplayController().getRotation();
            lastRotation = rotation;
            return rotation;
        }
        catch (Throwable ignore) {}
        return lastRotation;
    }

    /**
     * Dimensions are loaded only while navBarHeight is still 0, so a failed load is retried on the
     * next init.
     */
    void init(Handler handler, Object windowManagerService) {
        this.handler = handler;
        try {
            // Load width and height
            if (navBarHeight == 0) loadBarDimens();
            displayController.setInstance(windowManagerService);
        }
        catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    boolean isHideNavBar() {
        return hideNavBar;
    }

    boolean isHideStatusBar() {
        return hideStatusBar;
    }

    boolean isLandscape() {
        return isLandscape;
    }

    /**
     * If a resource is missing, getIdentifier yields 0 and getDimension throws; the exception is
     * caught, and fields assigned before it keep their new values. Dimensions are truncated to int
     * pixels.
     */
    private void loadBarDimens()
    {
        try {
            Resources res = getResources();
            int resId_nav_width = res.getIdentifier("navigation_bar_width", "dimen", "android");
            int resId_nav_height = res.getIdentifier("navigation_bar_height", "dimen", "android");
            int resId_nav_h_landscape = res.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
            navBarWidth = (int) res.getDimension(resId_nav_width);
            navBarHeight = (int) res.getDimension(resId_nav_height);
            navBarHeightLandscape = (int) res.getDimension(resId_nav_h_landscape);
        }
        catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    boolean isStatusBarVisible() {
        return statusBarVisible;
    }

    boolean isNavigationBarShowing() {
        return navBarShown;
    }

    /**
     * The rotation mapping is recomputed on each resume until computeRotationLayout succeeds. On
     * O_MR1 and below, the watcher is registered only when detectHookFramework does not return 1.
     */
    void onResume() {
        if (!rotationResolved) computeRotationLayout();
        int sdk = Build.VERSION.SDK_INT;
        if (sdk > Build.VERSION_CODES.O_MR1 || AppUtils.detectHookFramework() != 1) {
            watchRotation();
        }
    }

    private void watchRotation() {
        try {
            // The handler answers the listener's methods by name: asBinder returns the same
            // EmptyBinder for this watcher, onRotationChanged forwards the new rotation, and any
            // other call is only logged.
            getDisplayController().callWithListener("watchRotation", new Reflector.InterfaceHandler() {
                final IBinder dummy = new EmptyBinder();
                @Override
                public Object dispatch(String name, Object[] args) {
                    switch (name)
                    {
                        case "asBinder":
                            return dummy;

                        case "onRotationChanged":
                            setRotation((int) args[0]);
                            break;

                        default:
                            DebugLog.info("IRotationWatcher." + name);
                            break;
                    }
                    return null;
                }
            }, 0);
        }
        catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    /**
     * Uses the callbacks' context when one is available, and otherwise system resources, which
     * hold only framework resources.
     */
    private Resources getResources() {
        Context context = callbacks.getContext();
        return context != null ? context.getResources() : Resources.getSystem();
    }

    /**
     * Below Q, asks the policy to show transient bars for its mStatusBar and returns true. From Q
     * on, or on failure, it does nothing and returns false.
     */
    boolean requestTransientBars() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                callMethod("requestTransientBars", getObjectField("mStatusBar"));
                return true;
            }
        }
        catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        return false;
    }

    /**
     * Codes 1 to 4 pick an absolute orientation from the mapping, and codes 5 to 7 turn by one to
     * three quarter turns, wrapped with &3. Any other code toggles between portrait and landscape.
     * For example, if the current rotation is 3 and the code is 5, the target is (3+1)&3 = 0. The
     * target is frozen, and restoreRotation runs 500 ms later.
     */
    void rotateTo(int rotation) {
        int rotation2 = getRotation();
        int rotation3;
        switch (rotation) {
            case 1: rotation3 = portraitRotation; break;
            case 2: rotation3 = landscapeRotation; break;
            case 3: rotation3 = upsideDownRotation; break;
            case 4: rotation3 = seascapeRotation; break;
            case 5: rotation3 = (rotation2 + 1) & 3; break;
            case 6: rotation3 = (rotation2 + 2) & 3; break;
            case 7: rotation3 = (rotation2 + 3) & 3; break;
            default: {
                if (rotation2 == portraitRotation || rotation2 == upsideDownRotation) {
                    rotation3 = landscapeRotation;
                }
                else rotation3 = portraitRotation;
            }
        }
        getDisplayController().setFrozenRotation(rotation3);
        // Cancels any earlier pending restore, so only the latest request is checked.
        handler.removeCallbacks(resetRotationTask);
        pendingRotation = rotation3;
        handler.postDelayed(resetRotationTask ,500);
    }

    void setHideNavBar(boolean hide) {
        // In legacy mode, the per-rotation size arrays are zeroed or refilled before the flag
        // changes.
        if (legacyPolicy) {
            try {
                if (hide) {
                    updateBarInsets(0, 0, 0);
                } else {
                    updateBarInsets(navBarWidth, navBarHeight, navBarHeightLandscape);
                }
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }
        hideNavBar = hide;
        // From R on, the bar window is shown or hidden directly; below R, the policy is asked to
        // recompute rotation so the new flag is applied.
        if (isApi30Plus)
            updateBarVisibility(false, hide);
        else requestRotationUpdate();
    }

    void setHideStatusBar(boolean hide) {
        hideStatusBar = hide;
        if (isApi30Plus)
            updateBarVisibility(true, hide);
        else requestRotationUpdate();
    }

    @Override
    protected Object findInstance() {
        // The hooked policy object is the one the callbacks hold.
        return callbacks.getInstance();
    }

    /**
     * Example with hideStatusBar set on Lollipop or later: input 0x100 (LAYOUT_STABLE) gains
     * IMMERSIVE_STICKY 0x1000, LAYOUT_FULLSCREEN 0x400 and FULLSCREEN 0x4, and loses
     * LAYOUT_STABLE, giving 0x1404. The nav bar part applies only outside legacy mode.
     */
    private int applyExpandedSystemUiFlags(int flags) {
        if (hideStatusBar) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                flags = flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                flags = flags & ~0x40000000; // View.STATUS_BAR_TRANSLUCENT
            }
            flags = flags | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            flags = flags | View.SYSTEM_UI_FLAG_FULLSCREEN;
            flags = flags & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        if (hideNavBar && !legacyPolicy) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                flags = flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                flags = flags & ~0x80000000; // View.NAVIGATION_BAR_TRANSLUCENT
            }
            flags = flags | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            flags = flags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            flags = flags & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        return flags;
    }

    /**
     * With hideStatusBar set, an input of 0 becomes FLAG_FULLSCREEN (0x400). Outside legacy mode,
     * the nav bar part only clears translucent navigation.
     */
    private int applyExpandedWindowFlags(int flags) {
        if (hideStatusBar) {
            flags = flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            // The mask keeps FLAG_FULLSCREEN, which was just set.
            flags &= ~(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        if (hideNavBar && !legacyPolicy) {
            // The nav bar is hidden by flags here rather than by sizes.
            flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }
        return flags;
    }

    /**
     * Prefers the loaded settings, and otherwise the value last mirrored into navBarModeStore.
     */
    private int readNavBarMode(EdgeSettings settings) {
        return settings.isLoaded()
                              ? settings.getValue(14)
                              : navBarModeStore.getValue(0);
    }

    /**
     * From Q on, the mapping is derived from the real display size and
     * config_reverseDefaultRotation. For example, a 2560x1600 display gives landscape 0, seascape
     * 180 and portrait 270, or 90 when reversed. Below Q, it is copied from the policy's rotation
     * fields.
     */
    private void computeRotationLayout() {
        loadBarDimens();
        try {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.Q) {
                boolean swapLandScapeRotation = false;
                // config_reverseDefaultRotation 为 true 时反转旋转方向
                Resources res = getResources();
                int resId = res.getIdentifier("config_reverseDefaultRotation", "boolean", "android");
                if (resId > 0) {
                    boolean reverseDefaultRotation = res.getBoolean(resId);
                    if (reverseDefaultRotation) {
                        swapLandScapeRotation = true;
                    }
                }
                Point realDisplaySize = displayController.getRealDisplaySize(new Point());
                if (realDisplaySize.x > realDisplaySize.y) {
                    landscapeRotation = Surface.ROTATION_0;
                    seascapeRotation = Surface.ROTATION_180;
                    if (swapLandScapeRotation) {
                        portraitRotation = Surface.ROTATION_90;
                        upsideDownRotation = Surface.ROTATION_270;
                    } else {
                        portraitRotation = Surface.ROTATION_270;
                        upsideDownRotation = Surface.ROTATION_90;
                    }
                } else {
                    portraitRotation = Surface.ROTATION_0;
                    upsideDownRotation = Surface.ROTATION_180;
                    if (swapLandScapeRotation) {
                        landscapeRotation = Surface.ROTATION_270;
                        seascapeRotation = Surface.ROTATION_90;
                    } else {
                        landscapeRotation = Surface.ROTATION_90;
                        seascapeRotation = Surface.ROTATION_270;
                    }
                }
            }
            else {
                int portraitRotation = getIntField("mPortraitRotation");
                int landscapeRotation = getIntField("mLandscapeRotation");
                // rotationResolved stays false, so onResume tries again later.
                if (portraitRotation == 0 && landscapeRotation == 0) return; // Wait for another try
                this.portraitRotation = portraitRotation;
                this.landscapeRotation = landscapeRotation;
                this.upsideDownRotation = getIntField("mUpsideDownRotation");
                this.seascapeRotation = getIntField("mSeascapeRotation");
                // True when landscape or seascape maps to ROTATION_0, that is, when the display's
                // natural orientation is landscape.
                this.isLandscape = this.landscapeRotation == Surface.ROTATION_0 || this.seascapeRotation == Surface.ROTATION_0;
            }
            rotationResolved = true;
        }
        catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    void refreshLayout() {
        // Unlike onResume, this recomputes even when the mapping is already resolved.
        computeRotationLayout();
    }

    private void onBarWindowChanged(String tag, boolean isShown)
    {
        // Tags are matched by suffix, and any other tag is only logged.
        if (tag.endsWith("StatusBar"))
            setStatusBarShown(isShown);
        else if (tag.endsWith("NavigationBar"))
            setNavBarShown(isShown);
        else {
            DebugLog.info("Unknown tag: " + tag);
        }
    }

    /**
     * Consumes the pending target. If the display is already at the requested rotation, the freeze
     * is kept; otherwise it is cleared with -1.
     */
    private void restoreRotation() {
        final int rotation = pendingRotation;
        pendingRotation = -1;
        if (rotation < 0 || rotation == getRotation()) return;
        try {
            getDisplayController().setFrozenRotation(-1);
        }
        catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    private void setBarVisible(Object bar, boolean visible) {
        if (bar == null) return;
        // From S on, the window's show or hide is called with two true arguments. Earlier levels
        // use showLw or hideLw and then request a rotation update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            XposedHelpers.callMethod(bar, visible ? "show" : "hide", true, true);
        }
        else {
            XposedHelpers.callMethod(bar, visible ? "showLw" : "hideLw", true);
            requestRotationUpdate();
        }
    }

    private void updateBarVisibility(boolean isStatusBar, boolean hide) {
        setBarVisible( getBarWindow(isStatusBar), !hide);
    }

    /**
     * The arrays are indexed by Surface rotation and changed in place. Nothing is written when the
     * portrait and landscape slots already hold the target values. Otherwise, portrait and
     * upside-down get height, landscape and seascape get landscapeHeight, and all four widths get
     * width; hiding writes 0 to all eight slots.
     */
    private void updateBarInsets(int width, int height, int landscapeHeight) {
        final int[] widths, heights;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final Object policy = displayController.getDisplayPolicy();
            widths = (int[]) XposedHelpers.getObjectField(policy, navWidthRotationKey);
            heights = (int[]) XposedHelpers.getObjectField(policy, navHeightRotationKey);
        }
        else {
            widths = (int[]) getObjectField(navWidthRotationKey);
            heights = (int[]) getObjectField(navHeightRotationKey);
        }
        if (heights[portraitRotation] == height && heights[landscapeRotation] == landscapeHeight
            && widths[portraitRotation] == width && widths[landscapeRotation] == width) return;
        heights[upsideDownRotation] = height;
        heights[portraitRotation] = height;
        heights[seascapeRotation] = heights[landscapeRotation] = landscapeHeight;
        widths[seascapeRotation] = widths[landscapeRotation] = width;
        widths[upsideDownRotation] = widths[portraitRotation] = width;
    }

    private void setNavBarShown(boolean show) {
        navBarVisible = show;
        // The nav bar counts as shown only when it is reported visible and rotation has not
        // reduced it to zero size.
        boolean hasNavBar = show && !navBarRotatedHidden;

        if (navBarShown != hasNavBar) {
            navBarShown = hasNavBar;
            callbacks.onNavBarChanged(hasNavBar);
            // The bars count as hidden only when neither bar is shown; this is rechecked only when
            // the nav bar state changes.
            boolean barsHidden = !(statusBarVisible || hasNavBar);
            if (barsHiddenFlag != barsHidden) {
                barsHiddenFlag = barsHidden;
                callbacks.onBarsHiddenChanged(barsHidden);
            }
        }
    }

    private void setRotation(int rotation) {
        lastRotation = rotation;
        // Both landscape orientations count as landscape, and the callback fires only on a change.
        boolean landscape = rotation == landscapeRotation || rotation == seascapeRotation;
        if (isLandscape != landscape) {
            isLandscape = landscape;
            callbacks.onLandscapeChanged(landscape);
        }
    }

    private void setStatusBarShown(boolean show) {
        if (statusBarVisible != show) {
            statusBarVisible = show;
            callbacks.onStatusBarChanged(show);
            // Mirrors setNavBarShown, using the current nav bar state.
            boolean barsHidden = !(navBarShown || show);
            if (barsHiddenFlag != barsHidden) {
                barsHiddenFlag = barsHidden;
                callbacks.onBarsHiddenChanged(barsHidden);
            }
        }
    }

    void start() {
        // Keeps a handler that init already supplied; otherwise it takes the callbacks' handler.
        if (handler == null) handler = callbacks.getHandler();
        displayController.registerDisplaySizeObserver();
    }

    void syncNavBarModeSetting() {
        final int navBarMode = callbacks.getSettings().getValue(14);
        // The setting is mirrored into navBarModeStore only when it differs, so the constructor can
        // read it before settings load.
        if (navBarMode != navBarModeStore.getValue(0)) {
            navBarModeStore.setValue(0, navBarMode);
        }
    }

    void requestRotationUpdate() {
        // Calls the policy's updateRotation with false.
        callMethod("updateRotation", false);
    }
}
