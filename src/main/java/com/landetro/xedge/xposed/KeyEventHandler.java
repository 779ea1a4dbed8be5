/*
 * Decides what a press of a bound hardware key means: a tap, a double tap or a long press. It
 * looks up the action for each case in EdgeSettings under phases 0, 1 and 2. onKeyEvent sends down
 * events to handleFirstDown and up events to handleUp, and a true return tells the hook that the
 * event is taken. While the decision is pending, the original events are held in downParam and
 * upParam. When no action matches, they are replayed with dispatchParam so the key keeps its
 * normal effect. Two timers come from GestureHookHandler. scheduleFinish(longPressTimeout) ends in
 * onFinish, which fires the long press. scheduleReset(doubleTapTimeout) ends in onReset, which
 * settles a held tap as a single tap.
 */
package com.landetro.xedge.xposed;

import app.Action;
import app.EdgeSettings;
import app.util.ActionBundle;
import app.util.AppConstants;
import app.util.DebugLog;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import de.robv.android.xposed.XC_MethodHook.MethodHookParam;

/**
 * 监听 Key 事件，分为：单击、双击、长按，分别执行相应的 Action
 */
class KeyEventHandler extends GestureHookHandler {
    /**
     * Started by dispatchAction for action id 86 and cancelled by the next down or up, so it runs
     * only while the key stays held.
     */
    interface PendingAction {
        void start();
        void cancel();
    }

    private final PhoneWindowManagerHook controller;
    private final EdgeSettings keyConfig;

    /**
     * A copy of the held down event while a decision is pending. It is set back to null once it
     * has been replayed or dropped.
     */
    private MethodHookParam downParam = null;
    /**
     * The first up of a possible double tap. While it is non-null, handleFirstDown treats the next
     * down as a double-tap candidate.
     */
    private MethodHookParam upParam = null;

    /**
     * True once an action has run for this press, so every remaining event of the press is
     * swallowed.
     */
    private boolean consumed = false;
    /**
     * ownsPress means the handler still owns this press and its later events must pass through the
     * gesture logic.
     */
    private boolean ownsPress = false;
    /**
     * Set to SUPPORTS_NEW_API when a bound key goes down. When true, events not otherwise decided
     * are replayed as copies through forwardParam instead of being returned unhandled.
     */
    private boolean forwardEvent = false;

    /**
     * The number of keys currently down. The first key's code and device are recorded, and any up
     * resets them to 0 and -1.
     */
    private int pressCount = 0;
    private int pressedKeyCode = 0;
    private int pressedDeviceId = -1;

    private long downTime = 0;
    /**
     * Both timeouts are only defaults. handleDown reloads them from settings on each bound press,
     * and a stored 0 falls back to the ViewConfiguration values.
     */
    private long longPressTimeout = 500;
    private long doubleTapTimeout = 300;

    private PendingAction pendingAction = null;

    KeyEventHandler(PhoneWindowManagerHook controller, PhoneWindowManagerHook inputFilterHook, Handler handler) {
        super(inputFilterHook, handler);

        this.controller = controller;
        this.keyConfig = controller.getSettings();
    }

    /**
     * With no long-press action, the held down is replayed and this up is forwarded, so the key
     * acts normally. Otherwise the action runs and the up is swallowed.
     */
    private boolean handleLongPressUp(MethodHookParam param, KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        Action action = resolveKeyAction(keyCode, 2);

        if (action.actionId == 0) {
            if (downParam != null) {
                dispatchParam(downParam);
                downParam = null;
            }

            return forwardParam(param);
        } else {
            consumed = true;
            downParam = null;

            controller.performAction(action);
            return true;
        }
    }

    /**
     * Reached when a different key code or device goes down while a key is held. On the second key
     * of an owned, undecided press, the long-press timer is cancelled, the held down is replayed
     * and ownership is dropped, so later events pass the gesture logic by.
     */
    private boolean handleSecondDown(MethodHookParam param, KeyEvent keyEvent) {
        if (pendingAction != null) {
            pendingAction.cancel();
            pendingAction = null;
        }

        pressCount++;

        if (ownsPress) {
            if (consumed) {
                return true;
            }

            if (pressCount == 2) {
                // 多次点击
                cancelFinish();
                dispatchParam(downParam);
                downParam = null;
                ownsPress = false;
            }
        }

        return forwardEvent ? forwardParam(param) : false;
    }

    /**
     * cancelReset stops the single-tap timer because the tap is decided here instead. For example,
     * with the first up at 1000 ms and a timeout of 300: a same-key down at 1250 gives 250, which
     * is a double tap. At 1350 it gives 350, so the held tap is settled as a single tap and this
     * down starts a new press.
     */
    private boolean handleDoubleTapCheck(MethodHookParam param, KeyEvent keyEvent) {
        // 如果是双击则交由 handleDoubleTap() 处理，否则交由 handleDown()
        cancelReset();
        // upParam holds the first up event, saved by handleShortPressUp when a double-tap action
        // exists.
        KeyEvent upEvent = (KeyEvent) upParam.args[0];
        int firstKeyCode = upEvent.getKeyCode();
        int secondKeyCode = keyEvent.getKeyCode();
        long upDeltaTime = keyEvent.getEventTime() - upEvent.getEventTime();
        if ((secondKeyCode == firstKeyCode) && (upDeltaTime < doubleTapTimeout)) {
            // 验证通过，开始处理双击事件
            return handleDoubleTap(param, keyEvent);
        } else {
            resolveHeldKey();
            return handleDown(param, keyEvent);
        }
    }

    private Action getDoubleTapAction(int keyCode) {
        Action action = keyConfig.getGestureAction(keyCode, 1);
        return controller.resolveActionChain(action, true);
    }

    /**
     * Action id 86 is cast to SuccessiveAdjustAction and run as a pending task that is stopped on
     * the next key event. Every other action runs at once.
     */
    private void dispatchAction(Action action) {
        if (action.actionId == 86) {
            pendingAction = controller.createAdjustTask((Action.SuccessiveAdjustAction) action);
            pendingAction.start();
        } else {
            controller.performAction(action);
        }
    }

    private Action resolveKeyAction(int keyCode, int phase) {
        Action action = keyConfig.getGestureAction(keyCode, phase);
        return controller.resolveActionChain(action, false);
    }

    private boolean isKeyBound(int keyCode) {
        return keyConfig.isGestureEnabled(keyCode);
    }

    /**
     * Replaces args[0] with a copy of the event in place and returns the same param object, not a
     * new one.
     */
    private MethodHookParam copyEventParam(MethodHookParam param) {
        if (SUPPORTS_NEW_API) {
            KeyEvent keyEvent = (KeyEvent) param.args[0];
            param.args[0] = new KeyEvent(keyEvent);
        }
        return param;
    }

    /**
     * On the new API, a copy is dispatched and the original is swallowed. Otherwise false lets the
     * original pass on unchanged.
     */
    private boolean forwardParam(MethodHookParam param) {
        if (SUPPORTS_NEW_API) {
            dispatchParam(copyEventParam(param));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both downParam and upParam must be set here. If no tap action exists, the whole tap is
     * replayed as down followed by up.
     */
    private void resolveHeldKey() {
        KeyEvent downEvent = (KeyEvent) downParam.args[0];
        int keyCode = downEvent.getKeyCode();
        Action action = resolveKeyAction(keyCode, 0);

        if (action.actionId == 0) {
            dispatchParam(downParam);
            dispatchParam(upParam);
        } else {
            consumed = true;
            controller.performAction(action);
        }

        downParam = null;
        upParam = null;
    }

    private boolean handleShortPressUp(MethodHookParam param, KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        Action keyAction = getDoubleTapAction(keyCode);
        // A double-tap action decides the mode. Without one, the tap is settled at once and no
        // waiting happens.
        if (keyAction.actionId == 0) {
            // 单击模式
            Action action = resolveKeyAction(keyCode, 0);
            if (action.actionId == 0) {
                if (downParam != null) {
                    dispatchParam(downParam);
                    downParam = null;
                }

                return forwardParam(param);
            }

            downParam = null;
            upParam = null;

            controller.performAction(action);
            return true;
        } else {
            // 双击模式
            upParam = copyEventParam(param);                            // 仅保存第一次 up 事件
            scheduleReset(doubleTapTimeout);
            // Keeps the device awake for the whole double-tap window plus 200 ms. With a 300 ms
            // timeout, that is 500 ms.
            controller.acquireWakeLock(doubleTapTimeout + (200));
            return true;
        }
    }

    /**
     * With no double-tap action, both held events are replayed and false lets this second down
     * through. With an action, the press is marked owned and consumed so its up is swallowed.
     */
    private boolean handleDoubleTap(MethodHookParam param, KeyEvent keyEvent) {
        Action action = resolveKeyAction(keyEvent.getKeyCode(), 1);

        if (action.actionId == 0) {
            dispatchParam(downParam);
            dispatchParam(upParam);
            ownsPress = false;
            consumed = false;
            downParam = null;
            upParam = null;

            return false;
        } else {
            ownsPress = true;
            consumed = true;
            downParam = null;
            upParam = null;

            dispatchAction(action);
            return true;

        }
    }

    /**
     * Returns true to take the event only for nav keys swallowed in game or vibrate mode, or for
     * bound keys. Any other key is released to pass through untouched.
     */
    private boolean handleDown(MethodHookParam param, KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        forwardEvent = false;

        // In game mode, or when the ringer is on vibrate, a nav key set aside for game mode is
        // swallowed whole.
        if ((controller.isGameMode() || controller.isRingerVibrate()) && keyConfig.isNavKeyEnabled(keyCode)) {
            ownsPress = true;
            consumed = true;
            return true;
        } else if (isKeyBound(keyCode)) {
            downTime = keyEvent.getEventTime();
            downParam = copyEventParam(param);
            forwardEvent = SUPPORTS_NEW_API;
            ownsPress = true;
            consumed = false;

            longPressTimeout = keyConfig.getValue(13);
            if (longPressTimeout == 0) {
                longPressTimeout = ViewConfiguration.getLongPressTimeout();
            }
            doubleTapTimeout = keyConfig.getValue(12);
            if (doubleTapTimeout == 0) {
                doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
            }

            // With the screen off, no long-press timer is set. The press is then classified only
            // by its duration when the key comes up.
            if (controller.isScreenOn()) {
                scheduleFinish(longPressTimeout);
            }

            return true;
        } else {
            ownsPress = false;
            consumed = false;
            return false;
        }
    }

    /**
     * Down events for the same key and device after the first are repeats of the held key. They
     * keep the result from the first down without changing state.
     */
    private boolean handleFirstDown(MethodHookParam param, KeyEvent event) {
        boolean result;

        if (pressCount < 1) {
            // 第一个按键
            pressCount = 1;
            pressedKeyCode = event.getKeyCode();
            pressedDeviceId = event.getDeviceId();

            // While keys are being captured, the key code is broadcast to the app and the press is
            // swallowed, instead of being matched to an action.
            if (controller.isCapturingKeys()) {
                controller.clearScreenOffFlag();

                ownsPress = true;
                consumed = true;
                result = true;

                Intent intent = new Intent(Action.BroadcastAction.KEYCODE_ACTION);
                intent.setPackage(AppConstants.APP_PACKAGE);
                new ActionBundle(intent).start().writeInt(pressedKeyCode).save();
                try {
                    controller.getAppTasks().sendIntent(intent, 0);
                } catch (Throwable e) {
                    DebugLog.logThrowable(e);
                }
            } else if (upParam != null) {
                result = handleDoubleTapCheck(param, event);
            } else {
                result = handleDown(param, event);
            }
        } else {
            // 可能按下了多个键
            if ((event.getKeyCode() != pressedKeyCode) || (event.getDeviceId() != pressedDeviceId)) {
                result = handleSecondDown(param, event);
            } else {
                result = ownsPress || forwardEvent;
            }
        }

        return result;
    }

    /**
     * Any up clears the recorded key and lowers the count. The tap or long-press decision is made
     * only when the count reaches zero for an owned, unconsumed press.
     */
    private boolean handleUp(MethodHookParam param, KeyEvent keyEvent) {
        if (pendingAction != null) {
            pendingAction.cancel();
            pendingAction = null;
        }

        pressedKeyCode = 0;
        pressedDeviceId = -1;
        boolean down = --pressCount != 0;

        if (ownsPress) {
            if (consumed) {
                return true;
            }

            if (!down) {
                cancelFinish();

                // Shorter than the long-press timeout counts as a tap; anything longer goes to
                // handleLongPressUp.
                if ((keyEvent.getEventTime() - downTime) < longPressTimeout) {
                    return handleShortPressUp(param, keyEvent);
                } else {
                    // for long press
                    return handleLongPressUp(param, keyEvent);
                }
            }
        }

        return forwardEvent ? forwardParam(param) : false;
    }

    /**
     * Actions other than down and up return false and pass through.
     */
    @Override
    protected boolean onKeyEvent(MethodHookParam param, KeyEvent keyEvent) {
        switch (keyEvent.getAction()) {
            case KeyEvent.ACTION_DOWN:
                return handleFirstDown(param, keyEvent);
            case KeyEvent.ACTION_UP:
                return handleUp(param, keyEvent);
            default:
                break;
        }

        return false;
    }

    @Override
    protected void onReset() {
        resolveHeldKey();
    }

    @Override
    protected void onFinish() {
        // 按下的是长按事件
        KeyEvent downEvent = (KeyEvent) downParam.args[0];
        int keyCode = downEvent.getKeyCode();
        Action action = resolveKeyAction(keyCode, 2);

        if (action.actionId == 0) {
            if (downParam != null) {
                dispatchParam(downParam);
                downParam = null;
            }
        } else {
            consumed = true;
            dispatchAction(action);
        }

        downParam = null;
    }
}
