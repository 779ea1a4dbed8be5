package com.landetro.xedge.xposed;

import app.util.DebugLog;

import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import de.robv.android.xposed.XC_MethodHook;

/**
 * GestureHookHandler - 手势处理器抽象基类
 * <p>
 * 子类实现具体的事件处理逻辑。
 * <ul>
 *   <li>{@link #onFinish()} / {@link #onReset()} —— 延迟回调</li>
 *   <li>{@link #scheduleFinish} / {@link #scheduleReset} —— 安排延迟回调</li>
 *   <li>{@link #cancelFinish} / {@link #cancelReset} —— 取消延迟回调</li>
 *   <li>{@link #owner} —— 外层拦截器引用</li>
 * </ul>
 */
abstract class GestureHookHandler {

    /**
     * Checks for a version above Q, which means API 30 (R) or later.
     */
    static final boolean SUPPORTS_NEW_API = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;  // API 30及以上

    /**
     * 待处理标记
     * <p>
     * 安排延迟回调时设为 true，回调执行前检查后再调用 onFinish/onReset。
     * 为 true 时事件处理在锁内进行。
     */
    private volatile boolean pending = false;

    /**
     * 安排次数，在锁内递增，用于判断回调期间是否有新的安排
     */
    private volatile int generation = 0;

    /**
     * 重置手势任务（Runnable）
     */
    private final Runnable resetTask = () -> {
        int gen = generation;
        try {
            synchronized (this) {
                // A cancel may clear the flag after the task has started; the check inside the
                // lock skips the callback in that case.
                if (pending)
                    onReset();
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        // This is cleared after the callback's lock section and after an exception too, so a
        // failing callback never leaves handling locked. Work scheduled meanwhile keeps it set.
        synchronized (this) {
            if (generation == gen)
                pending = false;
        }
    };

    /**
     * 完成手势任务（Runnable）
     */
    private final Runnable finishTask = () -> {
        int gen = generation;
        try {
            synchronized (this) {
                if (pending)
                    onFinish();
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        synchronized (this) {
            if (generation == gen)
                pending = false;
        }
    };

    /**
     * 外层拦截器
     */
    final PhoneWindowManagerHook owner;

    /**
     * 用于投递延迟 Runnable 的 Handler
     */
    private final Handler handler;

    GestureHookHandler(PhoneWindowManagerHook owner, Handler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    /**
     * 手势完成回调
     */
    protected abstract void onFinish();

    /**
     * 手势重置回调
     */
    protected abstract void onReset();

    /**
     * 按键事件处理入口
     * <p>
     * 默认返回 false，子类可重写。
     *
     * @param param MethodHookParam
     * @param event KeyEvent
     * @return 是否处理了该事件
     */
    protected boolean onKeyEvent(XC_MethodHook.MethodHookParam param, KeyEvent event) {
        return false;
    }

    /**
     * 触摸事件处理入口
     * <p>
     * 默认返回 false，子类可重写。
     *
     * @param param MethodHookParam
     * @param event MotionEvent
     * @return 是否处理了该事件
     */
    protected boolean onMotionEvent(XC_MethodHook.MethodHookParam param, MotionEvent event) {
        return false;
    }

    /**
     * 将事件参数向外层拦截器转发
     */
    void dispatchParam(XC_MethodHook.MethodHookParam param) {
        try {
            owner.onFilterCall(param);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    /**
     * 按键事件分发
     * <p>
     * pending 时在锁内调用 onKeyEvent，否则直接调用。
     */
    final boolean handleKey(XC_MethodHook.MethodHookParam param, KeyEvent event) {
        // Reading the flag without the lock is only a fast path. The callback tasks recheck it
        // under the same lock.
        if (pending) {  // 有延迟回调待执行时加锁
            synchronized (this) {
                return onKeyEvent(param, event);
            }
        }
        return onKeyEvent(param, event);
    }

    /**
     * 触摸事件分发
     * <p>
     * pending 时在锁内调用 onMotionEvent，否则直接调用。
     */
    final boolean handleMotion(XC_MethodHook.MethodHookParam param, MotionEvent event) {
        if (pending) {  // 有延迟回调待执行时加锁
            synchronized (this) {
                return onMotionEvent(param, event);
            }
        }
        return onMotionEvent(param, event);
    }

    /**
     * 安排延迟回调 - 重置手势
     */
    protected void scheduleReset(long delayMillis) {
        // The flag is set before posting so the task never sees false on a prompt run. One flag
        // serves both tasks, so scheduling one while the other is pending shares the state.
        synchronized (this) {
            generation++;
            pending = true;
        }
        handler.postDelayed(resetTask, delayMillis);
    }

    /**
     * 安排延迟回调 - 完成手势
     */
    protected void scheduleFinish(long delayMillis) {
        synchronized (this) {
            generation++;
            pending = true;
        }
        handler.postDelayed(finishTask, delayMillis);
    }

    /**
     * 取消重置手势任务
     */
    protected void cancelReset() {
        // This does nothing when nothing is pending. It removes only the reset task, even if a
        // finish is queued.
        if (pending) {
            pending = false;
            handler.removeCallbacks(resetTask);
        }
    }

    /**
     * 取消完成手势任务
     */
    protected void cancelFinish() {
        if (pending) {
            pending = false;
            handler.removeCallbacks(finishTask);
        }
    }
}
