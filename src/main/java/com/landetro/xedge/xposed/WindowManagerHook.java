/*
 * Gives the rest of the code reflective access to the system window manager service: focus
 * tracking, rotation, the IME touch region, touchable-window lookup, display size refresh, reboot
 * and shutdown. findInstance locates the service object, preferring fields of the dispatcher's own
 * instance. registerWindowChangeListener adds a listener whose focusChanged callback reads the
 * current focused window and passes it to setFocusedWindow, which reports package changes to the
 * EventDispatcher. Queries on the default display go through a lazily built DisplayContentHelper,
 * and reflective Field and Method objects are cached after their first lookup.
 */
package com.landetro.xedge.xposed;

import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import app.util.AppConstants;
import app.util.DebugLog;
import app.util.Reflector;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * WindowManagerService Hook
 */
class WindowManagerHook extends ServiceHookBase {
    private final EventDispatcher callback;
    /**
     * Last window stored by setFocusedWindow. getFocusedWindow returns it before asking the
     * display content.
     */
    private Object focusedWindow = null;
    /**
     * Package of the tracked window, compared on each update so that only a real package change is
     * reported.
     */
    private String focusedPackage = null;
    /**
     * Set before registration is attempted, so the listener is added at most once even if
     * registration throws.
     */
    private boolean listening = false;
    /**
     * Reflective members found once and reused on later calls.
     */
    private Field focusedAppField = null;
    private Method rotationMethod = null;
    private Method imeTouchRegionMethod = null;
    /**
     * Created on first use by getDisplayContentHelper.
     */
    private DisplayContentHelper displayContentHelper = null;

    WindowManagerHook(ClassLoader classLoader, EventDispatcher callback) {
        super("com.android.server.wm.WindowManagerService", classLoader);
        this.callback = callback;
    }

    /**
     * The null check is repeated inside the lock on this, so only the first caller to get there
     * constructs the helper.
     */
    private DisplayContentHelper getDisplayContentHelper() {
        if (displayContentHelper == null) {
            synchronized (this) {
                if (displayContentHelper == null)
                    displayContentHelper = new DisplayContentHelper();
            }
        }
        return displayContentHelper;
    }

    private Object windowMapLock = null;
    /**
     * The lock object is the service's mGlobalLock field from Android Q and its mWindowMap field
     * before that. It is read once and then reused.
     */
    private Object getWindowMapLock() {
        if (windowMapLock == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                windowMapLock = getObjectField("mGlobalLock");
            else
                windowMapLock = getObjectField("mWindowMap");
        }
        return windowMapLock;
    }

    void setFrozenRotation(int rotation) {
        // From Android 15 the caller names itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) callMethod("freezeRotation", rotation, AppConstants.APP_NAME);
        else callMethod("freezeRotation", rotation);
    }

    /**
     * Reduces the IME touch region to its bounding rectangle. A missing region, or an empty one
     * for which getBounds returns false, gives null.
     */
    Rect getImeTouchRect() throws IllegalAccessException, InvocationTargetException {
        Region touchableRegion = getImeTouchRegion();
        if (touchableRegion != null) {
            Rect touchableRect = new Rect();
            if (touchableRegion.getBounds(touchableRect))
                return touchableRect;
        }
        return null;
    }

    /**
     * getCurrentImeTouchRegion is used only from Android P; earlier releases get null. The Method
     * is looked up once and cached.
     */
    Region getImeTouchRegion() throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (imeTouchRegionMethod == null)
                imeTouchRegionMethod = getDeclaredMethod("getCurrentImeTouchRegion");
            return (Region)imeTouchRegionMethod.invoke(getInstance());
        }
        return null;
    }

    Object getDisplayContent() {
        return getDisplayContentHelper().getDisplayContent();
    }

    Object getDisplayPolicy() {
        return getDisplayContentHelper().getDisplayPolicy();
    }

    /**
     * Fills outSize with the display's real size, allocating a Point when null is passed, and
     * returns it.
     */
    Point getRealDisplaySize(Point outSize) {
        if (outSize == null)
            outSize = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(outSize);
        return outSize;
    }

    /**
     * From Android R the display content's mFocusedApp field is read directly. A null value or an
     * error falls back to the activity record of the focused window, and null is returned if both
     * fail.
     */
    Object getFocusedApp() {
        Object obj;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Object displayContent = getDisplayContent();
                if (focusedAppField == null)
                    focusedAppField = XposedHelpers.findField(displayContent.getClass(), "mFocusedApp");
                obj = focusedAppField.get(displayContent);
                if (obj != null)
                    return obj;
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }

        try {
            obj = getFocusedWindow();
            if (obj != null)
                return WindowStateHelper.getActivityRecord(obj);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }

        return null;
    }

    String getFocusedPackage() {
        return focusedPackage;
    }

    /**
     * The tracked window takes precedence. Otherwise, from Android O, the display content is
     * asked, and errors are logged and give null.
     */
    Object getFocusedWindow() {
        if (focusedWindow != null)
            return focusedWindow;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return getDisplayContentHelper().getFocusedWindow();
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }
        return null;
    }

    float getXdpi() {
        return Resources.getSystem().getDisplayMetrics().xdpi;
    }

    /**
     * From Android O the rotation comes from getDefaultDisplayRotation, with the Method cached.
     * Before that it comes from the mRotation field.
     */
    int getRotation() throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (rotationMethod == null)
                rotationMethod = findExactMethod("getDefaultDisplayRotation");
            return (int) rotationMethod.invoke(getInstance());
        } else {
            return getIntField("mRotation");
        }
    }

    Object getTouchableWindowAt(float x, float y) {
        return getDisplayContentHelper().getTouchableWindowAt(x, y);
    }

    /**
     * Fetched from the dispatcher's context on the first call and cached afterwards.
     */
    WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager)callback.getContext().getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    private WindowManager windowManager = null;

    void refreshDisplaySize() {
        callback.getScreenInfo().onDisplaySizeChanged();
    }

    /**
     * A null window clears the tracked window and package only when the old window is no longer
     * visible, so a null report while it is still shown changes nothing. A non-null window always
     * replaces the tracked one, but the dispatcher is told only when the package differs. Example:
     * focus moving between two windows of the same app updates focusedWindow without calling
     * onFocusedPackageChanged. A null package name leaves the package unchanged.
     */
    void setFocusedWindow(Object windowState) {
        if (focusedWindow == windowState)
            return;

        if (windowState == null) {
            try {
                if (!WindowStateHelper.isVisibleNow(focusedWindow)) {
                    focusedWindow = null;
                    if (focusedPackage != null) {
                        String oldPackage = focusedPackage;
                        focusedPackage = null;
                        callback.onFocusedPackageChanged(oldPackage, null);
                    }
                }
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        } else {
            focusedWindow = windowState;
            String name = WindowStateHelper.getPackageName(windowState);
            if ((name != null) && !name.equals(focusedPackage)) {
                String oldPackage = focusedPackage;
                focusedPackage = name;
                callback.onFocusedPackageChanged(oldPackage, name);
            }
        }
    }

    /**
     * Watches the global display_size_forced setting and its descendants, and refreshes screen
     * info on the dispatcher's handler when it changes. It also refreshes once immediately, so the
     * current size is known before any change arrives.
     */
    void registerDisplaySizeObserver() {
        try {
            ContentObserver observer = new ContentObserver(callback.getHandler()) {
                @Override
                public void onChange(boolean selfChange) {
                    try {
                        refreshDisplaySize();
                    } catch (Throwable t) {
                        DebugLog.logThrowable(t);
                    }
                }
            };
            Uri uri = Settings.Global.getUriFor("display_size_forced");
            /* boolean notifyForDescendants */
            callback.getContext().getContentResolver().registerContentObserver(uri, true, observer);

            refreshDisplaySize();
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    /**
     * Calls the service's reboot with Boolean.FALSE as its argument and logs any failure instead
     * of throwing.
     */
    void reboot() {
        try {
            callMethod("reboot", Boolean.FALSE);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    /**
     * The listener is an InterfaceHandler passed to callWithListener. Its dispatch reacts only to
     * focusChanged and returns null for every call.
     */
    void registerWindowChangeListener() {
        if (listening)
            return;
        listening = true;

        try {
            callWithListener("addWindowChangeListener", new Reflector.InterfaceHandler() {
                private Method findFocusedWindowMethod = null;

                // Fallback that calls the service's own getFocusedWindow. The Method is cached
                // after the first lookup.
                private Object findFocusedWindow() throws IllegalAccessException, InvocationTargetException {
                    if (findFocusedWindowMethod == null)
                        findFocusedWindowMethod = WindowManagerHook.this.findExactMethod("getFocusedWindow");
                    return findFocusedWindowMethod.invoke(WindowManagerHook.this.getInstance());
                }

                @Override
                protected Object dispatch(String name, Object[] args) {
                    if ("focusChanged".equals(name)) {
                        try {
                            Object windowState;

                            try {
                                // The display content path is tried first, and only if it throws
                                // is the service method used. From Q, a window on a valid display
                                // other than the default makes the callback return without
                                // touching the tracked focus.
                                windowState = getDisplayContentHelper().getFocusedWindow();
                            } catch (Throwable t) {
                                DebugLog.logThrowable(t);

                                windowState = findFocusedWindow();
                                if (windowState != null) {
                                    if (DisplayMonitor.IS_Q_OR_LATER) {
                                        try {
                                            int displayId = WindowStateHelper.getDisplayId(windowState);
                                            if ((displayId != Display.DEFAULT_DISPLAY) && (displayId != Display.INVALID_DISPLAY)) {
                                                return null;
                                            }
                                        } catch (Throwable t1) {
                                            DebugLog.logThrowable(t1);
                                        }
                                    }
                                }
                            }
                            setFocusedWindow(windowState);
                        } catch (Throwable t) {
                            DebugLog.logThrowable(t);
                        }
                    }
                    return null;
                }
            });
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                DebugLog.info("Setup WindowChangeListener");
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    void shutdown() {
        try {
            callMethod("shutdown", Boolean.FALSE);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    /**
     * Only when the dispatcher has an instance, its mWindowManager and then mWindowManagerFuncs
     * fields are tried, and a value is accepted only if it is an instance of the wrapped class.
     * Otherwise the result comes from ServiceLocator.
     */
    @Override
    protected Object findInstance() {
        if (callback.peekInstance() != null) {
            Class<?> cls = getWrappedClass();

            Object instance;

            try {
                instance = callback.getObjectField("mWindowManager");
                if (cls.isInstance(instance))
                    return instance;
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }

            try {
                instance = callback.getObjectField("mWindowManagerFuncs");
                if (cls.isInstance(instance))
                    return instance;
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }
        return ServiceLocator.getWindowManagerService();
    }

    /**
     * Holds the default display's content object, fetched once during construction while holding
     * the window lock. If that call fails, the error is logged and getDisplayContent returns null.
     */
    class DisplayContentHelper {
        private Object displayContent;

        DisplayContentHelper() {
            synchronized (getWindowMapLock()) {
                try {
                    displayContent = callMethod("getDefaultDisplayContentLocked");
                } catch (Throwable t) {
                    DebugLog.logThrowable(t);
                }
            }
        }

        Object getDisplayContent() {
            return displayContent;
        }

        /**
         * The display policy is fetched from the display content on first use and cached.
         */
        Object getDisplayPolicy() {
            if (displayPolicy == null) {
                displayPolicy = XposedHelpers.callMethod(displayContent, "getDisplayPolicy");
            }
            return displayPolicy;
        }

        /**
         * From Android Q the mCurrentFocus field is read without taking the lock. If it is null or
         * cannot be read, findFocusedWindow is invoked while holding the window lock, and
         * reflection errors from that step reach the caller.
         */
        Object getFocusedWindow() /* DisplayContent.findFocusedWindow() */ throws IllegalAccessException, InvocationTargetException {

            // Android 10.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    if (focusField == null)
                        focusField = XposedHelpers.findField(displayContent.getClass(), "mCurrentFocus");
                    Object window = focusField.get(displayContent);
                    if (window != null)
                        return window;
                } catch (Throwable t) {
                    DebugLog.logThrowable(t);
                }
            }

            if (findFocusedWindowMethod == null)
                findFocusedWindowMethod = XposedHelper.findMethod(displayContent.getClass(), "findFocusedWindow");
            synchronized (getWindowMapLock()) {
                return findFocusedWindowMethod.invoke(displayContent);
            }
        }

        /**
         * The method is matched by name with two float parameters and invoked while holding the
         * window lock. Any failure is logged and gives null.
         */
        Object getTouchableWindowAt(float x, float y) {
            try {
                if (touchMethod == null)
                    touchMethod = XposedHelpers.findMethodBestMatch(displayContent.getClass(), "getTouchableWinAtPointLocked", float.class, float.class);
                synchronized (getWindowMapLock()) {
                    return touchMethod.invoke(displayContent, x, y);
                }
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
            return null;
        }

        private Object displayPolicy = null;
        private Method touchMethod = null;
        private Field focusField = null;
        private Method findFocusedWindowMethod = null;
    }
}
