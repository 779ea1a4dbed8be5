/*
 * Turns touch streams that start on the screen edges into actions. A down inside an edge zone is
 * held back, and the moves, ups and timers that follow choose a slot: tap (0), double tap (1),
 * long press (2), or a swipe (3 left, 4 right, 5 up, 6 down). onMotionEvent routes each event to
 * the touch-start, move, pointer-down, up and double-tap methods, while onFinish and onReset
 * settle the long-press and double-tap waits. An unbound slot hands the held events to
 * dispatchParam; a bound action runs through host at once, or gets a GestureSender that receives
 * the rest of the sequence. A separate relay mode, armed by setRelayPosition, shifts the next
 * touch so that it appears to start at a saved point.
 */
package com.landetro.xedge.xposed;

import app.Action;
import app.EdgeSettings;

import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import de.robv.android.xposed.XC_MethodHook;

import app.util.AppConstants;
import app.util.DebugLog;

/**
 * 识别屏幕边缘区域的点击、双击、长按与滑动，并转换为对应的边缘动作
 */
class TouchGestureHandler extends GestureHookHandler implements EdgeSettings.EdgeSlots {
    /** -tan(50°) */
    private static final float SLOPE_LIMIT = -(float) Math.tan(0.8726646259971648);

    /**
     * Everything asked of the system goes through host: screen info, settings, lock, game and
     * fullscreen state, action chains, senders and action execution; the base class receives the
     * policy argument instead.
     */
    private final PhoneWindowManagerHook host;
    private final ScreenInfo screenInfo;
    private final EdgeSettings prefs;

    /**
     * Screen info and edge screenInfo are fetched once here; thresholds derived from them are
     * refreshed on every accepted down in updateThresholds.
     */
    TouchGestureHandler(PhoneWindowManagerHook host, PhoneWindowManagerHook policy, Handler mainHandler) {
        super(policy, mainHandler);
        this.host = host;
        this.screenInfo = host.getScreenInfo();
        this.prefs = host.getSettings();
        // Allocated once and refilled in place by updateThresholds on every accepted down;
        // hitTestZone sees the current size because updateThresholds runs before it.
        screenSize = new Point();
    }

    // 为 true 时下一次按下视为特殊区域 -2，并通知 host
    private boolean suppressed;
    // 当前触摸序列是否由本类接管
    private boolean tracking;
    // 按下位置命中的边缘区域，-1 为未命中
    private int hitZone;

    // 长按判定时长
    private long longPressTimeout = 500;
    // 双击判定间隔
    private long doubleTapTimeout = 300;
    // 边缘区域的宽度与高度（像素）
    private float edgeWidth;
    private float edgeHeight;
    // 屏幕大小
    private final Point screenSize;

    // 按下事件的副本
    private XC_MethodHook.MethodHookParam downParam = null;
    // 等待双击时保存的第一次抬起事件
    private XC_MethodHook.MethodHookParam firstTapParam = null;
    // 已确定的滑动方向（3 左、4 右、5 上、6 下），0 表示尚未移动出阈值
    private int pendingState;
    // 当前触摸序列是否已触发动作
    private boolean actionFired;
    // 未处理的事件是否需要以副本形式透传
    private boolean passThroughEnabled;
    // 为 true 时忽略下一次按下
    private boolean ignoreNext = false;

    // 当前动作的手势发送器
    private GestureSender gestureSender = null;

    // 下一次按下时使用的起始坐标：(int) x << 16 | (int) y，-1 表示无
    private int savedPosition = -1;
    // 转发事件时的坐标偏移
    private float offsetX = 0;
    private float offsetY = 0;
    // 是否正在按偏移转发事件
    private boolean relayingPointers = false;
    // 转发中手指已移动或已有新的手指按下
    private boolean positionConsumed = false;
    // 位置监听器，null 表示未启用
    private PositionListener positionListener = null;

    /** 滑动方向到动作序号：4 右 -> 0，3 左 -> 1，6 下 -> 2，5 上 -> 3 */
    private static int mapZoneToDirection(int zone) {
        return switch (zone) {
            case 3 -> 1;
            case 4 -> 0;
            case 5 -> 3;
            case 6 -> 2;
            default -> -1;
        };
    }

    /** 滑动方向到手势集合中的下标 */
    private static int mapZoneToIndex(int zone) {
        // Any value outside 3 to 6, such as slot 1 or 2 from a double tap or long press, gives
        // index 0, so startGesture builds its GestureRecognizer at index 0 for those slots.
        return switch (zone) {
            case 3 -> 1;
            case 4 -> 2;
            case 5 -> 3;
            case 6 -> 4;
            default -> 0;
        };
    }

    // ===== 几何工具 =====

    static float squaredDistance(float x1, float y1, float x2, float y2) {
        float dx, dy;
        dx = x2 - x1;
        dy = y2 - y1;
        return dx * dx + dy * dy;
    }

    // 本次触摸中离按下点最远的距离平方
    private float maxDistanceSquared;
    /**
     * Raw coordinates of the accepted down; they stay unchanged while a tap waits for its double,
     * so onDoubleTapCandidate measures the second down against the first one.
     */
    private float downX;
    private float downY;
    /**
     * Rebuilt by updateThresholds from the density: at dpi 400, tapSlopSquared is 3600 (60 px),
     * doubleTapSlopSquared 14400 (120 px), swipeMaxDistance 120, gestureSlopSquared 1024 (32 px),
     * and swipeThresholdSquared with the default setting 0.3 is 14400 (120 px).
     */
    private float tapSlopSquared;
    private float doubleTapSlopSquared;
    private float swipeMaxDistance;
    private float swipeThresholdSquared;
    private float gestureSlopSquared;

    /** 抬起时位移是否超过滑动阈值，且从最远处回退不超过限制 */
    private boolean isSwipeRelease(MotionEvent event) {
        // maxDistanceSquared and distance are both squared, so the backtrack limit is checked on
        // their roots. Example with dpi 400: swipeMaxDistance is 120, so lifting 130 px short of the
        // farthest point no longer counts as a swipe.
        float distance = squaredDistance(downX, downY, event.getRawX(), event.getRawY());
        return distance > swipeThresholdSquared && Math.sqrt(maxDistanceSquared) - Math.sqrt(distance) < swipeMaxDistance;
    }

    // ===== 命中检测 =====

    /** 命中测试四边区域：左 4/5/6，右 7/8/9，上 10/11/12，下 13/14/15，未命中为 -1 */
    private int hitTestZone(float x, float y) {
        // The suppressed flag is used up by the first hit test after it is set and gives -2
        // whatever the position; resolveAction maps -2 to a PlaceholderAction for the tap slot and
        // to the default action for every other slot.
        if (suppressed) {
            suppressed = false;
            host.onSuppressedTouch();
            return -2;
        }
        // With extended flag 8 set, points the host reports as excluded never hit a zone, and this
        // check runs before any geometry.
        if (prefs.isExtendedFlagSet(8)
                && host.isExcludedPoint((int) x, (int) y)) {
            return -1;
        }
        final float ew = edgeWidth, eh = edgeHeight;
        // Each side zone covers its edge minus eh at both ends, so the corners return -1. Example:
        // height 2000 and eh 48 give unit (2000 - 96) / 3 ≈ 634.7; y 700 gives offY 652, which
        // lies between unit and 2 * unit, so zone 5.
        if (x <= ew) {
            final int h = screenSize.y;
            if (y > eh && y < h - eh) {
                // Left edge
                float unit = (h - eh * 2) / 3f;
                float offY = y - eh;
                if (offY < unit) return 4;
                if (offY > unit * 2) return 6;
                return 5;
            }
        } else {
            final int w = screenSize.x;
            if (x >= w - ew) {
                final int h = screenSize.y;
                if (y > eh && y < h - eh) {
                    // Right edge
                    float unit = (h - eh * 2) / 3f;
                    float offY = y - eh;
                    if (offY < unit) return 7;
                    if (offY > unit * 2) return 9;
                    return 8;
                }
            } else if (y <= eh) {
                // Top and bottom zones split the width between the side strips: width 1080 and ew
                // 48 give unit 328, so x 500 yields offX 452 and zone 11.
                if (x > ew && x < w - ew) {
                    // Top edge
                    float unit = (w - ew * 2) / 3f;
                    float offX = x - ew;
                    if (offX < unit) return 10;
                    if (offX > unit * 2) return 12;
                    return 11;
                }
            } else if (y >= screenSize.y - eh && x > ew && x < w - ew) {
                // Bottom edge
                float unit = (w - ew * 2) / 3f;
                float offX = x - ew;
                if (offX < unit) return 13;
                if (offX > unit * 2) return 15;
                return 14;
            }
        }
        return -1;
    }

    /**
     * 按位移较大的轴判定方向：3 左、4 右、5 上、6 下；位移不足时返回 0
     */
    private int directionOf(float fromX, float fromY, float x, float y) {
        // Example at dpi 400: from (0,0) to (-80,30) the squared distance 7300 exceeds 3600, and
        // 6400 > 900 selects the horizontal axis with negative dx, so 3 (left); when both axes are
        // equal the vertical result is used.
        float dx = x - fromX, dy = y - fromY;
        float dxSquared = dx * dx, dySquared = dy * dy;
        if (dxSquared + dySquared < tapSlopSquared) return 0;
        if (dxSquared > dySquared) {
            return dx < 0 ? 3 : 4;
        }
        return dy < 0 ? 5 : 6;
    }

    // ===== 事件副本 =====

    private XC_MethodHook.MethodHookParam copyEvent(XC_MethodHook.MethodHookParam param) {
        // On the new API the hooked event is swapped for a copy and the original recycled, so the
        // param, returned as the same object, holds its own event that later code may recycle or
        // dispatch.
        if (SUPPORTS_NEW_API) {
            MotionEvent copyEvent = MotionEvent.obtain((MotionEvent)param.args[0]);
            ((MotionEvent) param.args[0]).recycle();
            param.args[0] = copyEvent;
        }
        return param;
    }

    /**
     * Dispatches a copy and reports the event as handled; without SUPPORTS_NEW_API nothing is
     * dispatched and false is returned.
     */
    private boolean passThrough(XC_MethodHook.MethodHookParam param) {
        if (SUPPORTS_NEW_API) {
            dispatchParam(copyEvent(param));
            return true;
        }
        return false;
    }

    /**
     * cancelGesture sets actionFired, so further events arriving while tracking is still set are
     * swallowed; this event is recycled and reported as handled.
     */
    private boolean cancelTouch(MotionEvent event) {
        cancelGesture();
        event.recycle();
        return true;
    }

    // ===== 事件处理 =====

    private boolean onTouchStart(XC_MethodHook.MethodHookParam param, MotionEvent event) {
        pendingState = 0;
        actionFired = false;
        passThroughEnabled = false;
        if (ignoreNext) {
            ignoreNext = false;
            return false;
        }
        if (host.isLocked()
                && prefs.isExtendedFlagSet(33)) {
            return false;
        }
        // Must run before hitTestZone, which reads the edgeWidth, edgeHeight and screenSize
        // computed here.
        updateThresholds();
        downX = event.getRawX();
        downY = event.getRawY();
        hitZone = hitTestZone(downX, downY);
        maxDistanceSquared = 0;
        // In game mode or fullscreen, a down whose zone passes isEdgeEnabled is not taken over,
        // and false is returned.
        if ((host.isGameMode() || host.isFullscreen()) && prefs.isEdgeEnabled(hitZone))
            return false;
        // Zone -1 and unbound zones are not taken over; zone -2 skips the binding check.
        if (hitZone != -2 && !prefs.isKeyBound(hitZone)) // -2 为 suppressed 时的特殊区域
            return false;
        tracking = true;
        // From here on, events this class leaves unhandled are re-dispatched as copies by the
        // check at the end of onMotionEvent.
        passThroughEnabled = SUPPORTS_NEW_API;
        // The down is held, not delivered, so it can be replayed with dispatchParam if no action
        // claims the touch, or recycled if one does.
        downParam = copyEvent(param);
        longPressTimeout = prefs.getValue(11);
        // A stored 0 for settings 11 and 10 means the system long-press and double-tap timeouts
        // from ViewConfiguration.
        if (longPressTimeout == 0)
            longPressTimeout = ViewConfiguration.getLongPressTimeout();
        doubleTapTimeout = prefs.getValue(10);
        if (doubleTapTimeout == 0)
            doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        // Starts the long-press wait whose expiry onFinish handles; onTouchMove and onTouchUp call
        // cancelFinish.
        scheduleFinish(longPressTimeout);
        return true;
    }

    private boolean onTouchMove(XC_MethodHook.MethodHookParam param, MotionEvent event) {
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        int direction = directionOf(downX, downY, rawX, rawY);
        if (pendingState == 0) {
            if (direction != 0) {
                pendingState = direction;
                // Once a direction is fixed, a long press is no longer possible, and the direction
                // stays fixed for the rest of the sequence.
                cancelFinish();
                Action action = peekAction(pendingState);
                // No action for this direction: the touch is given back by replaying the held down
                // and passing this move through.
                if (action.actionId == 0) {
                    tracking = false;
                    if (downParam != null) {
                        dispatchParam(downParam);
                        downParam = null;
                    }
                    return passThrough(param);
                }
            }
        } else {
            // Only moves in the fixed direction extend the swipe; maxDistanceSquared keeps the
            // farthest squared distance, which isSwipeRelease later uses to limit backtracking.
            if (pendingState == direction) {
                float distance = squaredDistance(downX, downY, event.getRawX(), event.getRawY());
                if (distance > maxDistanceSquared) {
                    maxDistanceSquared = distance;
                    // The swipe fires during the move, not on release, once it passes
                    // swipeThresholdSquared and either extended flag 27 is set or the action is a
                    // gesture set (107); actionFired then routes later events to the sender.
                    if (distance > swipeThresholdSquared
                            && (prefs.isExtendedFlagSet(27)
                            || peekAction(pendingState).actionId == 107)) {
                        tracking = true;
                        actionFired = true;
                        if (downParam != null) {
                            ((MotionEvent) downParam.args[0]).recycle();
                            downParam = null;
                        }
                        startGesture(getActionAt(pendingState), mapZoneToDirection(pendingState), pendingState, event.getEventTime());
                    }
                }
            } else {
                // Any other direction, including 0 when the finger returns within tap slop of the
                // down point, cancels the sequence.
                return cancelTouch(event);
            }
        }
        event.recycle();
        return true;
    }

    private boolean onPointerDown(XC_MethodHook.MethodHookParam param, MotionEvent event) {
        // A second finger before any direction is fixed gives the touch back, replaying the held
        // down and passing the pointer-down through; once a direction is fixed it cancels instead.
        if (pendingState == 0) {
            cancelFinish();
            tracking = false;
            actionFired = false;
            dispatchParam(downParam);
            downParam = null;
            return passThrough(param);
        }
        return cancelTouch(event);
    }

    private boolean onTouchUp(XC_MethodHook.MethodHookParam param, MotionEvent event) {
        float x = event.getRawX(), y = event.getRawY();
        int direction = directionOf(downX, downY, x, y);
        // pendingState 0 means no move passed tap slop; direction is recomputed because the up
        // itself may lie outside it.
        if (pendingState == 0) {
            // 移动范围小于触发阈值
            cancelFinish();
            if (direction == 0) {
                // Both times come from the event, so the press duration decides: a shorter press
                // is a tap, a longer one runs the long-press slot 2.
                if (event.getEventTime() - event.getDownTime() < longPressTimeout) {
                    Action action = peekAction(1);
                    // Peeking slot 1 decides whether to wait for a second tap; with no double-tap
                    // action, the single tap (slot 0) runs at once.
                    if (action.actionId == 0) { // 双击动作未启用
                        action = getActionAt(0);
                        if (action.actionId == 0) { // 单击动作未启用，直接透传
                            dispatchParam(downParam);
                            downParam = null;
                            tracking = false;
                            return passThrough(param);
                        }
                        event.recycle();
                        if (downParam != null) {
                            ((MotionEvent) downParam.args[0]).recycle();
                            downParam = null;
                        }
                        firstTapParam = null;
                        dispatchAction(action, -1);
                        return true; // 不向下透传
                    } else { // 保存抬起事件，并等待双击间隔
                        // The up is kept beside the held down so both can be replayed or dropped
                        // once onDoubleTapCandidate or onReset decides.
                        firstTapParam = copyEvent(param);
                        scheduleReset(doubleTapTimeout);
                        return true;
                    }
                } else {
                    // cancelFinish has just run, so a press held at least longPressTimeout is
                    // settled here through slot 2.
                    pendingState = 2;
                    return performSlotAction(param, event);
                }
            } else {
                // Reached when the up is the first point beyond tap slop: it is passed through if
                // taken over, otherwise left unhandled.
                if (passThroughEnabled)
                    return passThrough(param);
                return false;
            }
        } else if (pendingState == direction && isSwipeRelease(event)) {
            return performSlotAction(param, event);
        }
        // Any other ending, such as a swipe that backtracked too far, is swallowed: the up and the
        // held down are recycled and nothing is dispatched.
        tracking = false;
        event.recycle();
        if (downParam != null) {
            ((MotionEvent) downParam.args[0]).recycle();
            downParam = null;
        }
        return true;
    }

    /** 等待双击时再次按下：firstTapParam 为第一次抬起，event 为第二次按下 */
    private boolean onDoubleTapCandidate(XC_MethodHook.MethodHookParam param, MotionEvent event) {
        cancelReset();
        MotionEvent first = (MotionEvent) firstTapParam.args[0];
        // downX and downY still hold the first tap's down, so the second down must land within
        // doubleTapSlopSquared of it, 120 px at dpi 400.
        float distance = squaredDistance(downX, downY, event.getRawX(), event.getRawY());
        if (distance < doubleTapSlopSquared) {
            long eventTime = event.getEventTime();
            long timeSpan = eventTime - first.getEventTime();
            // timeSpan runs from the first up to this down; under 40 ms the first tap is dropped
            // without running any action and this down starts a fresh sequence.
            if (timeSpan < 40L) { // duplicate
                first.recycle();
                firstTapParam = null;
                if (downParam != null) {
                    ((MotionEvent) downParam.args[0]).recycle();
                    downParam = null;
                }
                return onTouchStart(param, event);
            } else if (timeSpan < doubleTapTimeout) {
                Action action = getActionAt(1);
                if (action.actionId == 0) {
                    dispatchParam(downParam);
                    dispatchParam(firstTapParam);
                    tracking = actionFired = false;
                    downParam = null;
                    firstTapParam = null;
                    return false;
                }
                tracking = actionFired = true;
                event.recycle();
                first.recycle();
                firstTapParam = null;
                if (downParam != null) {
                    ((MotionEvent) downParam.args[0]).recycle();
                    downParam = null;
                }
                startGesture(action, -1, 1, eventTime);
                return true;
            }
        }
        // 未形成双击：先处理上一次单击，再作为新的按下
        resolvePendingTap();
        return onTouchStart(param, event);
    }

    /** 执行单击动作；未设置时透传保存的按下和抬起事件 */
    private void resolvePendingTap() {
        // Settles the tap whose down and up are held in downParam and firstTapParam, either
        // replaying both or dropping them and running slot 0.
        Action action = getActionAt(0);
        if (action.actionId == 0) {
            dispatchParam(downParam);
            dispatchParam(firstTapParam);
            tracking = actionFired = false;
            downParam = null;
            firstTapParam = null;
        } else {
            tracking = actionFired = true;
            if (downParam != null) {
                ((MotionEvent) downParam.args[0]).recycle();
                downParam = null;
            }
            if (firstTapParam != null) {
                ((MotionEvent) firstTapParam.args[0]).recycle();
                firstTapParam = null;
            }
            dispatchAction(action, -1);
        }
    }

    /** 执行 pendingState 槽位对应的动作；未设置时透传事件 */
    private boolean performSlotAction(XC_MethodHook.MethodHookParam param, MotionEvent event) {
        // Resolves the slot in pendingState (2 for long press, 3 to 6 for swipes); with no action,
        // the held down is replayed and this event passed through.
        Action action = getActionAt(pendingState);
        if (action.actionId == 0) {
            tracking = false;
            if (downParam != null) {
                dispatchParam(downParam);
                downParam = null;
            }
            return passThrough(param);
        }
        event.recycle();
        if (downParam != null) {
            ((MotionEvent) downParam.args[0]).recycle();
            downParam = null;
        }
        int actionId = action.actionId;
        // IDs 1, 51, 68 and 106 do nothing on release; startGesture gives 51, 68 and 106 senders
        // and treats 1 like 0. For 107 the entry for the direction is dispatched: pendingState 5
        // (up) uses actions[3] with direction 3.
        if (actionId != 1 && actionId != 51 && actionId != 68 && actionId != 106) {
            // 107 为手势集合，按滑动方向取其中一项
            dispatchAction(actionId == 107
                    ? ((Action.GestureSetAction) action).actions[mapZoneToIndex(pendingState)]
                    : action, mapZoneToDirection(pendingState));
        }
        return true;
    }

    private void dispatchAction(Action action, int actionIndex) {
        // Action 65537 skips host.performAction and hands the down coordinates to host.locateTouch
        // instead.
        if (action.actionId != 65537)
            host.performAction(action, actionIndex, null);
        else
            host.locateTouch(downX, downY);
    }

    private Action peekAction(int slot) {
        return resolveAction(slot, true);
    }

    // ===== 位置继承 =====

    /**
     * 按偏移量重建事件并分发，同时通知位置监听器
     */
    private void relayPointers(XC_MethodHook.MethodHookParam param, MotionEvent event) {
        // Each pointer is shifted by offsetX and offsetY into the reused arrays and rebuilt with
        // MotionEvent.obtain; the original event is recycled afterwards.
        int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            pointerProperties[i].id = event.getPointerId(i);
            pointerProperties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            // Example, with raw and local coordinates equal: saved (300,500) and a real down at
            // (800,900) give offsets (500,400), so that pointer is dispatched at (300,500).
            pointerCoords[i].x = event.getX(i) - offsetX;
            pointerCoords[i].y = event.getY(i) - offsetY;
        }
        param.args[0] = MotionEvent.obtain(
                event.getDownTime(), event.getEventTime(), event.getAction(),
                pointerCount, pointerProperties, pointerCoords,
                event.getMetaState(), event.getButtonState(),
                event.getXPrecision(), event.getYPrecision(),
                event.getDeviceId(), 0, event.getSource(), 0);
        dispatchParam(param);
        if (positionListener != null) {
            positionListener.onPosition(event.getRawX() - offsetX, event.getRawY() - offsetY);
        }
        event.recycle();
    }

    /**
     * Ten preallocated entries each, reused on every relayed event and indexed by pointer
     * position.
     */
    private final MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[] {
            new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties(),
            new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties(),
            new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()
    };
    private final MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[] {
            new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords(),
            new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords(),
            new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords(),
    };

    // ===== 手势接管 =====

    private void resetRelay() {
        // 重置转发状态
        if (relayingPointers || positionListener != null) {
            relayingPointers = false;
            offsetX = offsetY = 0;
            savedPosition = -1;
            host.scheduleRelayEnd(0);
        }
    }

    /** 为动作创建手势发送器并从命中边缘开始手势；不需要发送器的动作直接执行 */
    private void startGesture(Action action, int actionIndex, int zone, long now) {
        try {
            GestureSender sender;
            // Actions 0 and 1 need no sender; 68, 106, 51, 86 and 107 get a sender for the rest of
            // the sequence; every other action is dispatched at once.
            switch (action.actionId) {
                case 0:
                case 1:
                    gestureSender = null;
                    return;
                case 68:
                    sender = host.createSlideAdjustSender((Action.SlideAdjustAction) action);
                    break;
                case 106:
                    sender = host.createPointerSender(((Action.GesturePointerAction) action).pointerIndex);
                    break;
                case 51:
                    sender = host.getRingMenuSender();
                    break;
                case 86:
                    sender = host.createSuccessiveAdjustSender((Action.SuccessiveAdjustAction) action);
                    break;
                case 107:
                    // Without SUPPORTS_GESTURE_SET a gesture set is dispatched directly; otherwise
                    // GestureRecognizer gets the set, the index for zone, setting 29 (default
                    // 300), gestureSlopSquared and extended flag 40.
                    if (AppConstants.SUPPORTS_GESTURE_SET)
                        sender = new GestureRecognizer(
                                (Action.GestureSetAction) action,
                                host, mapZoneToIndex(zone),
                                prefs.getValueOr(29, 300),
                                gestureSlopSquared,
                                prefs.isExtendedFlagSet(40)
                        );
                    else {
                        gestureSender = null;
                        dispatchAction(action, actionIndex);
                        return;
                    }
                    break;
                default:
                    gestureSender = null;
                    dispatchAction(action, actionIndex);
                    return;
            }
            gestureSender = sender;
            int initialX = (int) downX, initialY = (int) downY, direction;
            // The start point is moved onto the hit edge: right zones use x = screen width, top y
            // = 0, bottom y = screen height, and left zones, -2 and others x = 0; the other
            // coordinate stays at the down point.
            switch (hitZone) {
                case 1:
                case 7:
                case 8:
                case 9:
                    // 右边缘
                    initialX = screenSize.x;
                    direction = 1;
                    break;
                case 2:
                case 10:
                case 11:
                case 12:
                    // 上边缘
                    initialY = 0;
                    direction = 2;
                    break;
                case 3:
                case 13:
                case 14:
                case 15:
                    // 下边缘
                    initialY = screenSize.y;
                    direction = 3;
                    break;
                default:
                    // 左边缘及其它
                    initialX = 0;
                    direction = 0;
                    break;
            }
            gestureSender.onGestureStart(direction, initialX, initialY, now);
        }
        catch (Throwable thw) {
            DebugLog.logThrowable(thw);
            // A failure while creating or starting a sender is logged, and a sender already stored
            // is cancelled and dropped so that later events are not forwarded to it.
            try {
                GestureSender sender = gestureSender;
                if (sender != null) {
                    sender.onCancel();
                    gestureSender = null;
                }
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }
    }

    /** 转发后续事件给 gestureSender */
    private void forwardToGesture(int action, MotionEvent event) {
        try {
            // Up and cancel end the sender and clear gestureSender; every other action, pointer
            // events included, goes to onMove and keeps it.
            switch (action) {
                case MotionEvent.ACTION_UP:
                    gestureSender.onRelease((int) event.getRawX(), (int) event.getRawY(), event.getEventTime());
                    break;
                case MotionEvent.ACTION_CANCEL:
                    gestureSender.onCancel();
                    break;
                default:
                    gestureSender.onMove((int) event.getRawX(), (int) event.getRawY(), event.getEventTime());
                    return;
            }
            gestureSender = null;
        }
        catch (Throwable thw) {
            DebugLog.logThrowable(thw);
        }
    }

    /** 手势发送器 */
    interface GestureSender {
        void onRelease(float rawX, float rawY, long now);

        void onCancel();

        void onMove(float rawX, float rawY, long now);

        void onGestureStart(int direction, float downX, float downY, long now);
    }

    /** 位置监听器 */
    interface PositionListener {
        void onPosition(float x, float y);
    }

    /** 按槽位取当前命中区域的动作 */
    private Action getActionAt(int slot) {
        return resolveAction(slot, false);
    }

    /**
     * 查找命中区域在指定槽位的 Action；区域本身未设置时回退到所在分组
     */
    private Action resolveAction(int slot, boolean peek) {
        // Zone -2 has no bindings: slot 0 gives a PlaceholderAction and every other slot the
        // default action.
        if (hitZone == -2) {
            return slot == 0 ? new Action.PlaceholderAction() : Action.getDefault();
        }
        Action result = prefs.isSideEnabled(hitZone)
                ? host.resolveActionChain(prefs.getKeyAction(hitZone, slot), peek)
                : Action.getDefault();
        // When the zone itself resolves to action 0, the slot is looked up again on the zone's
        // group from EdgeSettings.groupOf, if that side is enabled.
        if (result.actionId == 0) {
            int filterZone = EdgeSettings.groupOf(hitZone);
            if (prefs.isSideEnabled(filterZone))
                return host.resolveActionChain(prefs.getKeyAction(filterZone, slot), peek);
        }
        return result;
    }

    /** 根据屏幕密度与设置计算各判定阈值和边缘区域大小 */
    private void updateThresholds() {
        float dpi = screenInfo.getDpi();
        float dpiSquared = dpi * dpi;
        // Lengths are fractions of dpi and squared ones use dpi squared: 0.0225, 0.09 and 0.0064
        // are 0.15, 0.3 and 0.08 times dpi, squared.
        tapSlopSquared = 0.0225f * dpiSquared;
        swipeThresholdSquared = doubleTapSlopSquared = 0.09f * dpiSquared;
        swipeMaxDistance = dpi * 0.3f;
        gestureSlopSquared = 0.0064f * dpiSquared;
        screenInfo.getScreenSize(screenSize);
        // Settings 36 and 37 size the edge strips as multiples of dpi, with the height defaulting
        // to the width; 0.12 at dpi 400 gives 48 px.
        float width = prefs.getFloatValue(36, 0.12f);
        float height = prefs.getFloatValue(37, width);
        edgeWidth = width * dpi;
        edgeHeight = height * dpi;
        float threshold = prefs.getFloatValue(38, 0.3f);
        // Replaces the value set above with setting 38; with its default of 0.3 both agree.
        swipeThresholdSquared = threshold * threshold * dpiSquared;
    }

    void setRelayPosition(float x, float y, PositionListener listener) {
        // Packs x into the upper bits and y into the low 16 bits: (300,500) becomes 19661300,
        // which onMotionEvent unpacks with >>> 16 and & 0xffff; y must stay below 65536 to
        // round-trip.
        savedPosition = (int) x << 16 | (int) y;
        positionConsumed = false;
        this.positionListener = listener;
    }

    /** A universal copy (suppressed) or a pointer relay waits for the next touch. */
    boolean isWaitingForTouch() {
        return suppressed || savedPosition != -1;
    }

    void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    void ignoreNextTouch() {
        ignoreNext = true;
    }

    void clearRelayPosition() {
        // Setting positionConsumed makes the next down also end any relay still in progress.
        savedPosition = -1;
        positionConsumed = true;
    }

    // =============================== 接口方法 =========================================

    @Override
    protected boolean onMotionEvent(XC_MethodHook.MethodHookParam param, MotionEvent event) {
        boolean result = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                host.onTouchDown();
                tracking = false;
                if (positionConsumed) {
                    relayingPointers = false;
                    savedPosition = -1;
                }
                if (savedPosition != -1) {
                    relayingPointers = true;
                    positionConsumed = false;
                    int pos = savedPosition;
                    savedPosition = -1;
                    downX = event.getRawX();
                    downY = event.getRawY();
                    // The offset maps this real down onto the saved point, and the saved position
                    // is used up.
                    offsetX = downX - (pos >>> 16);
                    offsetY = downY - (pos & 0xffff);
                    host.onRelayStart();
                    relayPointers(param, event);
                    result = true;
                } else if (!relayingPointers) {
                    if (firstTapParam == null)
                        result = onTouchStart(param, event);
                    else
                        result = onDoubleTapCandidate(param, event);
                } else { // 转发仍在进行时再次按下
                    // A down during an active relay, as after a clean tap whose up only deferred
                    // the relay end, is relayed with the same offsets and marks the relay
                    // consumed, so its up ends it; a second tap can thus follow the first at the
                    // relayed position.
                    positionConsumed = true;
                    host.onRelayStart();
                    relayPointers(param, event);
                    result = true;
                }
                break;
            default:
                if (relayingPointers) {
                    relayPointers(param, event);
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_POINTER_DOWN:
                            positionConsumed = true;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            resetRelay();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_MOVE:
                            // Until consumed, an up defers the relay end by the system double-tap
                            // timeout, and a move beyond the scaled touch slop marks the relay
                            // consumed; once consumed, an up ends it at once.
                            if (!positionConsumed) {
                                if (event.getActionMasked() == MotionEvent.ACTION_UP)
                                    host.scheduleRelayEnd(ViewConfiguration.getDoubleTapTimeout());
                                else {
                                    float dx = event.getRawX() - downX;
                                    float dy = event.getRawY() - downY;
                                    float slop = ViewConfiguration.get(host.getContext()).getScaledTouchSlop();
                                    if (dx * dx + dy * dy > slop * slop)
                                        positionConsumed = true;
                                }
                            } else if (event.getActionMasked() == MotionEvent.ACTION_UP)
                                resetRelay();
                            break;
                    }
                    result = true;
                }
                else if (tracking) {
                    // Before an action fires, events drive the gesture methods; unlisted actions
                    // return false directly, skipping the pass-through check below.
                    if (!actionFired) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_MOVE -> result = onTouchMove(param, event);
                            case MotionEvent.ACTION_UP -> {
                                tracking = false;
                                actionFired = false;
                                result = onTouchUp(param, event);
                            }
                            case MotionEvent.ACTION_CANCEL -> {
                                tracking = false;
                                result = cancelTouch(event);
                            }
                            case MotionEvent.ACTION_OUTSIDE, MotionEvent.ACTION_POINTER_UP -> result = cancelTouch(event);
                            case MotionEvent.ACTION_POINTER_DOWN -> result = onPointerDown(param, event);
                            default -> {
                                return false;
                            }
                        }
                    } else { // actionFired
                        if (gestureSender != null) {
                            forwardToGesture(event.getActionMasked(), event);
                        }
                        event.recycle();
                        result = true;
                    }
                }
        }
        if (!result && passThroughEnabled) {
            return passThrough(param);
        }
        return result;
    }

    /** 双击等待超时：处理上一次单击 */
    @Override
    protected void onReset() {
        resolvePendingTap();
    }

    /** 长按超时：执行长按动作，未设置时透传按下事件 */
    @Override
    protected void onFinish() {
        // Slot 2 is the long press; with none bound, the held down is replayed and tracking stops,
        // so the rest of the sequence is not handled here.
        Action action = getActionAt(2);
        if (action.actionId == 0) {
            tracking = false;
            dispatchParam(downParam);
            downParam = null;
        } else {
            actionFired = true;
            tracking = true;
            if (downParam != null) {
                ((MotionEvent) downParam.args[0]).recycle();
                downParam = null;
            }
            startGesture(action, -1, 2, SystemClock.uptimeMillis());
        }
    }

    /** 取消当前手势：释放手势发送器和按下事件副本，并清理转发状态 */
    void cancelGesture() {
        // actionFired makes any further events of this sequence be swallowed. The long-press wait
        // needs cancelling only while pendingState is 0, since onTouchMove cancels it once a
        // direction is fixed.
        actionFired = true;
        savedPosition = -1;
        if (pendingState == 0)
            cancelFinish();
        resetRelay();
        try {
            GestureSender sender = gestureSender;
            if (sender != null)
                sender.onCancel();
            if (downParam != null)
                ((MotionEvent) downParam.args[0]).recycle();
        } catch (Throwable thw) {
            DebugLog.logThrowable(thw);
        }
        gestureSender = null;
        downParam = null;
    }

    Point computeZoneSize() {
        // Same size formula as updateThresholds, truncated to whole pixels and leaving the stored
        // edge fields untouched; 0.12 at dpi 400 gives (48, 48) when setting 37 falls back to the
        // width.
        float dpi = screenInfo.getDpi();
        float width = prefs.getFloatValue(36, 0.12f);
        float height = prefs.getFloatValue(37, width);
        return new Point((int)(width * dpi), (int)(height * dpi));
    }
}
