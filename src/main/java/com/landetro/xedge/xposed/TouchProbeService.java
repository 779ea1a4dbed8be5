/*
 * Reads the text under a screen point through the accessibility framework, from inside the host
 * process. The constructor borrows the connection id of the system accessibility service's
 * interaction bridge and writes it into this AccessibilityService's mConnectionId, so
 * getRootInActiveWindow() can query windows without the service being registered. probeWindowAt()
 * answers at once when accessibility is already on. Otherwise it temporarily forces the client
 * state to report accessibility as enabled, through hooks placed by installHooks() or, on Android
 * S and later without those hooks, by setting a UiAutomation flag. It then polls for the window
 * and restores the state. Results reach the caller through ResultCallback.
 */
package com.landetro.xedge.xposed;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import app.util.DebugLog;
import app.util.RepeatingTask;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Field;

class TouchProbeService extends AccessibilityService {

    interface ResultCallback {
        /**
         * available is false when the probe could not run or reached no window; text is null when
         * no text node was found.
         */
        void onResult(boolean available, String text);
    }

    /**
     * Read by both hook variants: while true, hooked client-state queries report accessibility as
     * enabled.
     */
    private static boolean forceAccessibilityEnabled = false;
    /**
     * Set once a hook is in place; on Android S and later it makes applyUiAutomationFlags skip the
     * UiAutomation flag fallback.
     */
    private static boolean clientStateHooked = false;
    private static final Rect tempBounds = new Rect();

    private final EventDispatcher host;
    private final AccessibilityManager accessibilityManager;
    private final Object serviceObject;

    TouchProbeService(EventDispatcher host) {
        this.host = host;
        Context context = host.getContext();

        accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        serviceObject = fetchService(accessibilityManager);

        int connectionId = getConnectionId(serviceObject);
        // The inherited window queries go through mConnectionId, so setting it by reflection ties
        // this unregistered instance to the system service's bridge connection.
        XposedHelpers.setIntField(this, "mConnectionId", connectionId);
        // Gives the service a Context without going through normal service startup.
        attachBaseContext(context);
    }

    private static Object fetchService(AccessibilityManager manager) {
        try {
            // Prefers the manager's cached service; if that is still null, getServiceLocked() is
            // called under the manager's own mLock.
            Object svc = XposedHelpers.getObjectField(manager, "mService");
            if (svc == null) {
                Object lock = XposedHelpers.getObjectField(manager, "mLock");
                synchronized (lock) {
                    svc = XposedHelpers.callMethod(manager, "getServiceLocked");
                }
            }
            return svc;
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
            // On any reflection failure, the service comes from ServiceLocator instead.
            return ServiceLocator.getAccessibilityService();
        }
    }

    private static int getConnectionId(Object serviceObject) {
        // Below Lollipop the bridge comes from getQueryBridge and its id field is mId. From
        // Lollipop on it is the interaction bridge with mConnectionId, and only before O is its
        // getter called under the service lock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Object bridge;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                bridge = XposedHelpers.callMethod(serviceObject, "getInteractionBridge");
            } else {
                Object lock = XposedHelpers.getObjectField(serviceObject, "mLock");
                synchronized (lock) {
                    bridge = XposedHelpers.callMethod(serviceObject, "getInteractionBridgeLocked");
                }
            }
            return XposedHelpers.getIntField(bridge, "mConnectionId");
        } else {
            Object lock = XposedHelpers.getObjectField(serviceObject, "mLock");
            Object bridge;
            synchronized (lock) {
                bridge = XposedHelpers.callMethod(serviceObject, "getQueryBridge");
            }
            return XposedHelpers.getIntField(bridge, "mId");
        }
    }

    static void installHooks(ClassLoader classLoader) {
        // Below O nothing is hooked, which matches probeWindowAt() refusing to run there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            ClassHelper targetClass;
            String methodName;
            XC_MethodHook hook;
            // From R, the hook overwrites the first argument of
            // AccessibilityUserState.getClientStateLocked with true before the call. Earlier
            // releases hook UserState.getClientState and set the lowest bit of its returned int
            // afterwards; for example, state 4 becomes 5, and 5 is left alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                targetClass = new ClassHelper("com.android.server.accessibility.AccessibilityUserState", classLoader);
                methodName = "getClientStateLocked";
                hook = new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        if (forceAccessibilityEnabled) {
                            try {
                                param.args[0] = true;
                            } catch (Throwable t) {
                                DebugLog.logThrowable(t);
                            }
                        }
                    }
                };
            } else {
                targetClass = new ClassHelper("com.android.server.accessibility.AccessibilityManagerService$UserState", classLoader);
                methodName = "getClientState";
                hook = new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        if (forceAccessibilityEnabled) {
                            try {
                                int state = (int) param.getResult();
                                // 强制置上客户端状态的最低标志位
                                if ((state & 1) == 0) {
                                    param.setResult(state | 1);
                                }
                            } catch (Throwable t) {
                                DebugLog.logThrowable(t);
                            }
                        }
                    }
                };
            }
            targetClass.hookMethod(methodName, hook);
            // Reached only when hookMethod does not throw, so a failed hook leaves the S and later
            // fallback active.
            clientStateHooked = true;
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    private boolean isTouchAllowed(float x, float y) {
        // Below N, or when the lookup throws, the touch is allowed by default. Otherwise
        // WindowStateHelper.isFocused on the touchable window at the point decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Object windowState = host.getWindowManagerService().getTouchableWindowAt(x, y);
                return WindowStateHelper.isFocused(windowState);
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }
        return true;
    }

    private void applyUiAutomationFlags(boolean enable) {
        // The static flag is set first, so any installed hooks take effect even when the
        // UiAutomation fallback below is skipped.
        forceAccessibilityEnabled = enable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !clientStateHooked) {
            try {
                Object uiAutomationManager = XposedHelpers.getObjectField(serviceObject, "mUiAutomationManager");
                Field flagsField = XposedHelpers.findField(uiAutomationManager.getClass(), "mUiAutomationFlags");
                int flags = flagsField.getInt(uiAutomationManager);
                // 切换 UiAutomation 标志位 2
                if (enable) {
                    // Example: flags 0b0101 become 0b0111 when enabling and return to 0b0101 when
                    // disabling; all other bits are untouched.
                    flags |= 2;
                } else {
                    flags &= ~2;
                }
                flagsField.setInt(uiAutomationManager, flags);
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }
    }

    private void refreshClientState(boolean enable) {
        applyUiAutomationFlags(enable);
        // Changing the flag is not enough on its own; the service is also asked to push the new
        // client state to clients of the current user. From S these calls take no lock; earlier,
        // their Locked variants run under mLock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Object userState = XposedHelpers.callMethod(serviceObject, "getCurrentUserState");
            XposedHelpers.callMethod(serviceObject, "scheduleUpdateClientsIfNeeded", userState);
        } else {
            Object lock = XposedHelpers.getObjectField(serviceObject, "mLock");
            synchronized (lock) {
                Object userState = XposedHelpers.callMethod(serviceObject, "getCurrentUserStateLocked");
                XposedHelpers.callMethod(serviceObject, "scheduleUpdateClientsIfNeededLocked", userState);
            }
        }
    }

    void probeWindowAt(final float x, final float y, final ResultCallback callback) {
        // Below O, or when the point is not over an allowed window, the callback fires
        // synchronously with no text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !isTouchAllowed(x, y)) {
            callback.onResult(false, null);
            return;
        }
        try {
            // When accessibility is already on, the node tree is available right away, so no state
            // change or polling is needed.
            if (accessibilityManager.isEnabled()) {
                AccessibilityNodeInfo root = getRootInActiveWindow();
                if (root == null) { callback.onResult(false, null); return; }
                AccessibilityTextFinder.TextNode node = AccessibilityTextFinder.findTextAtInfo(root, (int) x, (int) y);
                callback.onResult(true, node != null ? AccessibilityTextFinder.truncateText(node.text) : null);
                return;
            }

            // After forcing the state, the node tree is polled by a RepeatingTask on the host
            // handler instead of being read once.
            refreshClientState(true);
            new RepeatingTask(host.getHandler(), 3, 150) {
                private boolean windowSeen = false;
                private boolean responded = false;

                @Override
                protected boolean shouldContinue(int attempt) {
                    AccessibilityNodeInfo root = getRootInActiveWindow();
                    // A null root means no window is reachable yet, and returning true asks for
                    // another attempt.
                    if (root == null) return true;
                    windowSeen = true;
                    AccessibilityTextFinder.TextNode node = AccessibilityTextFinder.findTextAtInfo(root, (int) x, (int) y);
                    if (node == null) {
                        responded = true;
                        callback.onResult(true, null);
                        return false;
                    }
                    // A hit on a layout or WebView container is retried rather than reported.
                    if (node.className.contains("Layout") || node.className.contains("WebView")) return true;
                    responded = true;
                    callback.onResult(true, AccessibilityTextFinder.truncateText(node.text));
                    return false;
                }

                @Override
                protected void execute() {
                    // Restores the real client state whether or not a result was delivered. If
                    // none was, the callback reports whether any window was seen.
                    try { refreshClientState(false); } catch (Throwable t) { DebugLog.logThrowable(t); }
                    if (!responded) callback.onResult(windowSeen, null);
                }
            }.schedule();
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
            // The forced state is undone only while the flag is still set, so a failure before
            // forcing does not trigger a needless refresh.
            if (forceAccessibilityEnabled) {
                try { refreshClientState(false); } catch (Throwable t2) { DebugLog.logThrowable(t2); }
            }
            callback.onResult(false, null);
        }
    }

    /**
     * Both callbacks ignore their input; this instance is used only for window queries.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}
    @Override
    public void onInterrupt() {}
}
