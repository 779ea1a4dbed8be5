package com.landetro.xedge.xposed;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import app.util.DebugLog;
import app.util.UserHelper;

import java.util.List;

@SuppressWarnings("ConstantConditions")
class InputMethodHook extends ServiceHookBase {

    private boolean imeShown = false;
    private Object connectionHeader = null;
    private Object imfLockCache = null;

    private final PhoneWindowManagerHook host;

    InputMethodHook(ClassLoader cl, PhoneWindowManagerHook host) {
        super(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? "com.android.server.inputmethod.InputMethodManagerService"
                : "com.android.server.InputMethodManagerService",
                cl);
        this.host = host;

        try {
            hookMethod("setImeWindowStatus", new XC_MethodHook() { // NON-NLS
                // The IME visibility argument sits at index 2 only on Android O through P; on
                // every other version it is at index 1.
                final int argIndex = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                        ? 2 : 1;
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    setInstance(param.thisObject);
                    // Bit 1 (value 2) of the visibility flags marks the IME as shown. The host is
                    // only notified when this value changes.
                    boolean v = ((Integer) param.args[argIndex] & 2) != 0; // bit-1
                    if (v != imeShown) {
                        imeShown = v;
                        InputMethodHook.this.host.onImeShownChanged(v);
                    }
                }
            });
        } catch (Throwable t) {
            XposedHelper.logError(t);
        }
    }

    /**
     * A distinct type lets callers tell "no input connection", which they treat as success, apart
     * from real failures.
     */
    private static class MissingInputContextException extends NullPointerException { }

    private Object getInputContext() {
        // From Android 14 on the service holds the app's IRemoteInputConnection.
        Object ic = getObjectField(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? "mCurInputConnection" : "mCurInputContext"); // NON-NLS
        if (ic == null) {
            throw new MissingInputContextException();
        }
        return ic;
    }

    private String getCurrentMethodId() {
        return (String) (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU // Android 13+
                        ? callMethod("getSelectedMethodIdLocked") // NON-NLS
                        : getObjectField("mCurMethodId") // NON-NLS
        );
    }

    /**
     * Android 13+ input-connection calls need a command header. One instance with argument 0 is
     * created lazily and reused.
     */
    private Object getConnectionHeader() {
        //noinspection DataFlowIssue
        return connectionHeader == null
                ? (connectionHeader = XposedHelpers.newInstance(
                                        XposedHelpers.findClass("com.android.internal.inputmethod.InputConnectionCommandHeader", getContext().getClassLoader()),
                                        0))
                : connectionHeader;
    }

    /**
     * The lock the service's own *Locked methods expect: the ImfLock class object on Android 13+,
     * or mMethodMap on earlier versions. It is cached after the first lookup.
     */
    private Object getImfLock() {
        if (imfLockCache != null) {
            return imfLockCache;
        }
        return imfLockCache = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU // Android 13+
                ? XposedHelpers.findClass("com.android.server.inputmethod.ImfLock", getContext().getClassLoader())
                : getObjectField("mMethodMap"); // NON-NLS
    }

    private void showMenuFallback() {
        try {
            XposedHelpers.callMethod(getObjectField("mMenuController"), "showInputMethodMenu", true, 0); // NON-NLS
        } catch (Throwable t) {
            DebugLog.info(t.toString());

            // let the service's handler show the picker instead
            Message msg = new Message();
            // Falls back to sending message what=1 with arg1=1 and arg2=0 to the service's
            // Handler.Callback. This assumes getInstance() implements that interface.
            msg.what = 1;
            msg.arg1 = 1;
            msg.arg2 = 0;
            try {
                ((Handler.Callback) getInstance()).handleMessage(msg);
            } catch (Throwable t2) {
                DebugLog.logThrowable(t2);
            }
        }
    }

    private void setInputMethod(String id, int flags) {
        synchronized (getImfLock()) {
            try {
                callMethod("setInputMethodLocked", id, flags); // NON-NLS
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }
    }

    void hideInput() {
        synchronized (getImfLock()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11+
                callMethod("hideCurrentInputLocked", // NON-NLS
                        getObjectField("mLastImeTargetWindow"), // NON-NLS
                        0,
                        null,
                        3
                );
            } else {
                callMethod("hideCurrentInputLocked", 0, null); // NON-NLS
            }
        }
    }

    /**
     * Sends a matching down/up pair flagged as coming from the soft keyboard. Returns true when
     * there is no input connection, and false only on other failures.
     */
    boolean sendKeyPress(int keyCode) {
        try {
            Object ic = getInputContext();
            final long eventTime = SystemClock.uptimeMillis();
            KeyEvent keyDown = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            KeyEvent keyUp = new KeyEvent(eventTime, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
                Object header = getConnectionHeader();
                XposedHelper.callMethod(ic, "sendKeyEvent", header, keyDown); // NON-NLS
                XposedHelper.callMethod(ic, "sendKeyEvent", header, keyUp);  // NON-NLS
            } else {
                XposedHelper.callMethod(ic, "sendKeyEvent", keyDown); // NON-NLS
                XposedHelper.callMethod(ic, "sendKeyEvent", keyUp);  // NON-NLS
            }
            return true;
        } catch (MissingInputContextException e) {
            return true;
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }

        return false;
    }

    boolean commitText(String text) {
        // Null or empty text counts as done without touching the connection.
        if (text == null || text.length() == 0) {
            return true;
        } // else

        try {
            Object ic = getInputContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
                Object header = getConnectionHeader();
                // Composing text is finished first so the commit does not merge into an active
                // composition.
                XposedHelper.callMethod(ic, "finishComposingText", header); // NON-NLS
                XposedHelper.callMethod(ic, "commitText", header, text, 1); // NON-NLS
            } else {
                XposedHelper.callMethod(ic, "finishComposingText"); // NON-NLS
                XposedHelper.callMethod(ic, "commitText", text, 1); // NON-NLS
            }
            return true;
        } catch (MissingInputContextException e) {
            return true;
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }

        return false;
    }

    boolean performContextMenu(int id) {
        try {
            Object ic = getInputContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
                XposedHelper.callMethod(ic, "performContextMenuAction", getConnectionHeader(), id); // NON-NLS
            } else {
                XposedHelper.callMethod(ic, "performContextMenuAction", id); // NON-NLS
            }
            return true;
        } catch (MissingInputContextException e) {
            return true;
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }

        return false;
    }

    void showInputMethodPicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12+
            ((Handler) getObjectField("mHandler")).post(this::showMenuFallback); // NON-NLS
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            callMethod("showInputMethodMenu", true, 0); // NON-NLS
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            callMethod("showInputMethodMenu", true); // NON-NLS
        } else {
            callMethod("showInputMethodMenuInternal", true); // NON-NLS
        }
    }

    void showInput() {
        synchronized (getImfLock()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11+
                callMethod("showCurrentInputLocked", // NON-NLS
                        getObjectField("mLastImeTargetWindow"), // NON-NLS
                        0,
                        null,
                        0
                );
            } else {
                callMethod("showCurrentInputLocked", 0, null); // NON-NLS
            }
        }
    }

    /**
     * First asks the service to switch to the previous method. If that fails or returns false, it
     * falls back to the first enabled method, or to the second one when the first is already
     * current.
     */
    void switchToPreviousMethod() {
        try {
            boolean result = (boolean) callMethod(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P // Android 9+
                            ? "switchToPreviousInputMethod" // NON-NLS
                            : "switchToLastInputMethod", // NON-NLS
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU // Android 13+
                            ? callMethod("getCurTokenLocked") // NON-NLS
                            : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q  // Android 10+
                                    ? getObjectField("mCurToken") // NON-NLS
                                    : null
                            )

            );
            if (result) {
                return;
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }

        InputMethodManager imm = (InputMethodManager) host.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        } // else

        List<InputMethodInfo> methodInfos = null;

        // try to get methods for current user
        int currentUser = UserHelper.getMainUserId();
        // User 0 uses the plain enabled list. For other users, the per-user call is tried first,
        // and a failure there falls back to the default list.
        if (currentUser != 0) {
            try {
                methodInfos = (List<InputMethodInfo>) XposedHelpers.callMethod(imm, "getEnabledInputMethodListAsUser", currentUser);
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }

        if (methodInfos == null) {
            methodInfos = imm.getEnabledInputMethodList();
        }

        int count = methodInfos.size();
        if (count > 1) {
            String currentId = getCurrentMethodId();
            String firstId = methodInfos.get(0).getId();
            String methodId = firstId.equals(currentId) ? methodInfos.get(1).getId() : firstId;
            // A flags value of -1 is passed to setInputMethodLocked as is. With exactly one method
            // enabled, nothing is switched.
            setInputMethod(methodId, -1);
        } else if (count <= 0) {
            DebugLog.info("No IME.");
        }
    }

    @Override
    protected Object findInstance() {
        Object imm = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10+
                imm = XposedHelpers.getObjectField(
                        ServiceLocator.getLocalServiceByName("com.android.server.inputmethod.InputMethodManagerInternal"),
                        "mService");
            } else {
                imm = host.getWindowManagerService().getObjectField("mInputMethodManager");
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        if (imm == null) {
            imm = ServiceLocator.getInputMethodService();
        }
        return imm;
    }
}
