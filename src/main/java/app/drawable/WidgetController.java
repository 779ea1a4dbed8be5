package app.drawable;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.landetro.xedge.R;

import app.WidgetStore;
import app.util.DebugLog;
import app.util.SafeHandler;

/**
 * 小部件控制器类
 * Widget Controller Class
 * 管理单个小部件实例的生命周期、显示和交互
 * Manages the lifecycle, display and interaction of a single widget instance
 */
public class WidgetController {
    /**
     * 小部件悬浮框类
     * Widget Frame Class
     * 用于绘制小部件的边框和背景
     * Used to draw the border and background of the widget
     */
    private static class WidgetFrame extends FrameLayout {
        // 边框画笔
        // Border paint
        private Paint borderPaint = null;
        // 边框矩形
        // Border rectangle
        private RectF borderRect = null;
        // 边框宽度
        // Border width
        private final float borderInset;

        /**
         * 构造函数
         * Constructor
         * 
         * @param context 上下文对象
         *                Context object
         */
        public WidgetFrame(Context context) {
            super(context);

            // 计算边框宽度
            // Calculate border width
            float w = 0.015F;
            float d = ViewUtils.getContextXdpi(context);
            // Half the stroke width, so the border rect is inset by half a stroke and the stroke
            // stays inside the view bounds; for example 400 xdpi gives 400 * 0.015 / 2 = 3 px
            // inset and a 6 px line.
            borderInset = d * w / 2F;
        }

        /**
         * 设置高亮状态
         * Set highlight state
         * 
         * @param h 是否高亮
         *          Whether to highlight
         */
        public void setHighlighted(boolean h) {
            // 根据高亮状态创建或清除边框矩形
            // Create or clear border rectangle based on highlight state
            borderRect = h ? new RectF(borderInset, borderInset, 0F, 0F) : null;
            // 设置背景颜色（高亮时为半透明琥珀色，否则为透明）
            // Set background color (semi-transparent amber when highlighted, otherwise
            // transparent)
            setBackgroundColor(h ? 0x33ffa000 : 0x00000000);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // 如果边框矩形为空，不绘制
            // If border rectangle is null, do not draw
            if (borderRect == null) {
                return;
            }

            // 计算边框线宽度
            // Calculate border line width
            float lineWidth = borderInset * 2F;

            // 如果边框画笔为空，初始化
            // If border paint is null, initialize
            if (borderPaint == null) {
                // The paint is created lazily on first highlighted draw and reused afterwards; its
                // width is fixed then, so borderInset must not change after construction.
                borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                borderPaint.setStrokeWidth(lineWidth); // 设置线宽
                                                       // Set line width
                borderPaint.setStyle(Paint.Style.STROKE); // 设置画笔样式为描边
                                                          // Set paint style to STROKE
                borderPaint.setColor(0xffffa000); // 设置颜色为金色
                                                  // Set color to gold
            }

            // 更新边框矩形的右下角点
            // Update the bottom-right point of the border rectangle
            borderRect.right = getRight() - borderInset; // 计算右侧边界
                                                         // Calculate right boundary
            borderRect.bottom = getBottom() - borderInset; // 计算底部边界
                                                           // Calculate bottom boundary

            // 绘制圆角矩形边框
            // Draw rounded rectangle border
            canvas.drawRoundRect(borderRect, lineWidth, lineWidth, borderPaint);
        }
    }

    /**
     * 触摸覆盖层类
     * Touch Overlay Class
     * 用于处理小部件的触摸事件，包括拖动、调整大小、长按等
     * Used to handle touch events for widgets, including drag, resize, long press,
     * etc.
     */
    private class TouchOverlay extends View {
        // 双击超时时间
        // Double tap timeout
        private final long doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        // 长按超时时间
        // Long press timeout
        private final long longPressTimeout = ViewConfiguration.getLongPressTimeout();
        // 长按动作任务
        // Long press action task
        private final Runnable longPressAction = this::onLongPress;
        // 延迟点击动作任务
        // Deferred click action task
        private final Runnable deferredTapAction = new Runnable() {
            @Override
            public void run() {
                // 如果有待处理的触摸事件，将其重新分发给小部件视图
                // If there are pending touch events, redispatch them to the widget view
                if (downEvent != null && pendingEvent != null) {
                    // Replays the saved down and up so a single tap reaches the widget only after
                    // the double-tap window has passed with no second down.
                    widgetView.dispatchTouchEvent(downEvent);
                    widgetView.dispatchTouchEvent(pendingEvent);
                }
                // 重置手势状态
                // Reset gesture state
                resetGesture();
                // Set after resetGesture, which leaves the state at -1, so the next gesture starts
                // from the initial state.
                gestureState = 0;
            }
        };
        // 手势状态：0-初始，1-拖动，2-调整大小，3-直通模式
        // Gesture state: 0-initial, 1-drag, 2-resize, 3-passthrough mode
        private int gestureState = 0;
        // 触摸按下时的 X 坐标
        // X coordinate when touch down
        private float downX = 0F;
        // 触摸按下时的 Y 坐标
        // Y coordinate when touch down
        private float downY = 0F;
        // 保存的按下事件
        // Saved down event
        private MotionEvent downEvent = null;
        // 保存的待处理事件
        // Saved pending event
        private MotionEvent pendingEvent = null;
        // 被锁定的调整大小轴：-1-未锁定，0-高度，1-宽度
        // Locked resize axis: -1-unlocked, 0-height, 1-width
        private int lockedAxis = -1;
        // 触摸宽度阈值
        // Touch width threshold
        private final float touchSlopSquared;
        // 小部件视图
        // Widget view
        private final AppWidgetHostView widgetView;

        /**
         * 构造函数
         * Constructor
         * 
         * @param context    上下文对象
         *                   Context object
         * @param widgetView 小部件视图
         *                   Widget view
         */
        public TouchOverlay(Context context, AppWidgetHostView widgetView) {
            super(context);
            this.widgetView = widgetView;

            // 获取触摸宽度阈值
            // Get touch width threshold
            int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            // Stored squared so the move checks can compare dx*dx + dy*dy without a square root.
            touchSlopSquared = (float) touchSlop * (float) touchSlop;
        }

        /**
         * 重置手势状态
         * Reset gesture state
         * 清理手势相关的资源
         * Clean up resources related to gestures
         */
        private void resetGesture() {
            // 设置手势状态为取消
            // Set gesture state to cancel
            gestureState = -1;

            // 回收按下事件
            // Recycle down event
            if (downEvent != null) {
                downEvent.recycle();
                downEvent = null;
            }

            // 回收待处理事件
            // Recycle pending event
            if (pendingEvent != null) {
                pendingEvent.recycle();
                pendingEvent = null;
            }
        }

        /**
         * 处理长按事件
         * Handle long press event
         * 设置拖动手势状态并高亮显示
         * Set drag gesture state and highlight display
         */
        private void onLongPress() {
            // 设置为拖动手势状态
            // Set to drag gesture state
            gestureState = 1;

            // 设置半透明蓝色背景
            // Set semi-transparent blue background
            setBackgroundColor(0x790288d1);
        }

        /**
         * 处理触摸结束事件
         * Handle touch end event
         * 
         * @param e 触摸事件
         *          Touch event
         */
        private void onTouchEnd(MotionEvent e) {
            // 根据手势状态处理不同的情况
            // Handle different situations based on gesture state
            switch (gestureState) {
                // The touch ended before long press or slop, so the pending long press must not
                // fire on a finished gesture.
                case 0:
                    // 初始状态，移除长按回调
                    // Initial state, remove long press callback
                    removeCallbacks(longPressAction);
                    break;

                case 1:
                    // 拖动状态，结束拖动并重置样式
                    // Drag state, end drag and reset style
                    moveWidgetBy(0, 0);
                    setBackgroundColor(0x00000000);
                    break;

                case 2:
                    // 调整大小状态，结束调整大小并取消高亮
                    // Resize state, end resize and cancel highlight
                    resizeWidgetClamped(0, 0);

                    if (frame != null) {
                        frame.setHighlighted(false);
                    }
                    break;

                case 3:
                    // 直通模式，将触摸事件传递给小部件视图
                    // Passthrough mode, pass touch event to widget view
                    widgetView.dispatchTouchEvent(e);
                    break;
            }

            // 重置手势状态
            // Reset gesture state
            resetGesture();
        }

        /**
         * 处理触摸开始事件
         * Handle touch down event
         * 
         * @param e 触摸事件
         *          Touch event
         */
        private void onTouchDown(MotionEvent e) {
            // 移除延迟点击回调
            // Remove deferred tap callback
            removeCallbacks(deferredTapAction);

            lockedAxis = -1;
            downX = e.getRawX();
            downY = e.getRawY();

            // A down event left from an earlier tap is freed here so the obtained copy is not
            // leaked.
            if (downEvent != null) {
                downEvent.recycle();
                downEvent = null;
            }

            // A pending up means this down came within the double-tap timeout of a tap, which
            // turns the gesture into a resize instead of a click.
            if (pendingEvent == null) {
                downEvent = MotionEvent.obtain(e);
                gestureState = 0;
                // 延迟检查长按
                // Delay check long press
                postDelayed(longPressAction, longPressTimeout);
            } else {
                // The deferred tap was already removed above, so the first tap is dropped and
                // never reaches the widget.
                pendingEvent.recycle();
                pendingEvent = null;
                // Second Down - Manual Resize
                gestureState = 2;
                if (frame != null)
                    frame.setHighlighted(true);
            }
        }

        /**
         * 处理触摸移动事件
         * Handle touch move event
         * 
         * @param e 触摸事件
         *          Touch event
         */
        private void onTouchMove(MotionEvent e) {
            // 根据手势状态处理不同的情况
            // Handle different situations based on gesture state
            switch (gestureState) {
                case 0:
                    // 初始状态，检查是否超过触摸宽度阈值
                    // Initial state, check if it exceeds the touch width threshold
                    float dx = e.getRawX() - downX;
                    float dy = e.getRawY() - downY;
                    // Moving past the touch slop before long press means the user is interacting
                    // with the widget itself, such as scrolling it.
                    if (((dx * dx) + (dy * dy)) > touchSlopSquared) {
                        // 超过阈值，进入直通模式
                        // Exceeds the threshold, enter passthrough mode
                        gestureState = 3;

                        // 移除长按回调
                        // Remove long press callback
                        removeCallbacks(longPressAction);

                        // 处理已保存的按下事件
                        // Handle saved down event
                        if (downEvent != null) {
                            // The saved down is sent first so the widget sees a complete stream
                            // starting with ACTION_DOWN before the moves.
                            widgetView.dispatchTouchEvent(downEvent);
                            downEvent.recycle();
                            downEvent = null;
                        }
                    } else {
                        // Within the slop, the event is held back; otherwise execution falls
                        // through into the passthrough case.
                        break;
                    }
                case 3:
                    // 直通模式，将触摸事件传递给小部件视图
                    // Passthrough mode, pass touch event to widget view
                    widgetView.dispatchTouchEvent(e);
                    break;

                case 1: {
                    // 拖动状态，移动小部件
                    // Drag state, move widget
                    int n = (int) (e.getRawX() - downX);
                    int m = (int) (e.getRawY() - downY);
                    moveWidgetBy(n, m);
                    break;
                }

                case 2:
                    // 调整大小状态，检查是否锁定轴
                    // Resize state, check if the axis is locked
                    if (lockedAxis == -1) {
                        // 计算移动距离
                        // Calculate the distance moved
                        float adx = e.getRawX() - downX;
                        float ady = e.getRawY() - downY;

                        // 检查是否超过触摸宽度阈值
                        // Check if it exceeds the touch width threshold
                        if (((adx * adx) + (ady * ady)) > touchSlopSquared) {
                            // 锁定轴（1-宽度，0-高度）
                            // Lock the axis (1-width, 0-height)
                            lockedAxis = adx * adx > ady * ady ? 1 : 0;
                        } else {
                            break;
                        }
                    }

                    // 根据锁定的轴克制移动
                    // Clamp movement based on locked axis
                    if (lockedAxis == 0) {
                        // 锁定高度，只允许垂直移动
                        // Lock height, allow vertical movement only
                        resizeWidgetClamped(0, (int) (e.getRawY() - downY));
                    } else if (lockedAxis == 1) {
                        // 锁定宽度，只允许水平移动
                        // Lock width, allow horizontal movement only
                        resizeWidgetClamped((int) (e.getRawX() - downX), 0);
                    }
                    break;
            }
        }

        /**
         * 处理第二个触摸点按下事件
         * Handle second touch down event
         * 释放小部件
         * Release the widget
         * 
         * @param e 触摸事件
         *          Touch event
         */
        private void onSecondPointerDown(MotionEvent e) {
            // 根据手势状态处理不同的情况
            // Handle different situations based on gesture state
            switch (gestureState) {
                case 0:
                    // 移除长按回调并释放小部件
                    // Remove long press callback and release widget
                    removeCallbacks(longPressAction);
                    // A second finger in any non-passthrough state closes the whole widget window.
                    release();
                    break;

                case 1:
                case 2:
                    // 释放小部件
                    // Release widget
                    release();
                    break;

                case 3:
                    // 直通模式，将触摸事件传递给小部件视图
                    // Passthrough mode, pass touch event to widget view
                    widgetView.dispatchTouchEvent(e);
                    break;
            }

            // 重置手势状态
            // Reset gesture state
            resetGesture();
        }

        /**
         * 处理触摸抬起事件
         * Handle touch up event
         * 
         * @param e 触摸事件
         *          Touch event
         */
        private void onTouchUp(MotionEvent e) {
            // 移除长按回调
            // Remove long press callback
            removeCallbacks(longPressAction);

            // 根据手势状态处理不同的情况
            // Handle different situations based on gesture state
            switch (gestureState) {
                // The up is kept and delivered later by the deferred tap, giving a second tap time
                // to start a resize.
                case 0:
                    // 初始状态，保存抬起事件并延迟处理
                    // Initial state, save up event and delay processing
                    pendingEvent = MotionEvent.obtain(e);
                    postDelayed(deferredTapAction, doubleTapTimeout);
                    return;

                case 1: {
                    // 拖动状态，结束拖动并重置样式
                    // Drag state, end drag and reset style
                    int n = (int) (e.getRawX() - downX);
                    int m = (int) (e.getRawY() - downY);
                    moveWidgetBy(n, m);
                    // The position is committed to the store and offsets only when the drag ends;
                    // moves during the drag only move the window.
                    persistPosition(n, m);
                    setBackgroundColor(0x00000000);
                    break;
                }

                case 2: {
                    // 调整大小状态，结束调整大小并取消高亮
                    // Resize state, end resize and cancel highlight
                    if (frame != null) {
                        frame.setHighlighted(false);
                    }

                    // 检查是否有锁定的轴
                    // Check if there is a locked axis
                    if (lockedAxis == -1) {
                        return;
                    }

                    int n;
                    int m;

                    // 根据锁定的轴计算最终大小
                    // Calculate final size based on locked axis
                    if (lockedAxis == 0) {
                        n = 0;
                        m = (int) (e.getRawY() - downY);
                    } else {
                        n = (int) (e.getRawX() - downX);
                        m = 0;
                    }

                    // 移动并调整小部件大小
                    // Move and resize widget
                    resizeWidgetClamped(n, m);
                    resizeWidget(widgetView, n, m);

                    // 更新布局参数
                    // Update layout parameters
                    ViewGroup.LayoutParams layoutParams =
                            getLayoutParams();
                    layoutParams.width = width;
                    layoutParams.height = height;
                    setLayoutParams(layoutParams);

                    // 更新小部件视图布局参数
                    // Update widget view layout parameters
                    layoutParams = widgetView.getLayoutParams();
                    layoutParams.width = width;
                    layoutParams.height = height;
                    widgetView.setLayoutParams(layoutParams);
                    break;
                }

                case 3:
                    // 直通模式，将触摸事件传递给小部件视图
                    // Passthrough mode, pass touch event to widget view
                    widgetView.dispatchTouchEvent(e);
                    return;

                // In the cancelled state -1 nothing is done, including keeping the down event.
                default:
                    return;
            }

            // 回收按下事件
            // Recycle down event
            if (downEvent != null) {
                downEvent.recycle();
                downEvent = null;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // 根据触摸事件类型处理不同的情况
            // Handle different situations based on touch event type
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // 触摸按下
                    // Touch down
                    cancelPending();
                    onTouchDown(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // 触摸移动
                    // Touch move
                    onTouchMove(event);
                    break;

                case MotionEvent.ACTION_UP:
                    // 触摸抬起
                    // Touch up
                    onTouchUp(event);
                    schedulePending();
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // 非最后一个触摸点抬起，仅在直通模式下将触摸事件传递给小部件视图
                    // Non-last touch point up, pass touch event to widget view only in
                    // passthrough mode
                    if (gestureState == 3) {
                        widgetView.dispatchTouchEvent(event);
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // 第二个触摸点按下
                    // Second touch down
                    onSecondPointerDown(event);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // 触摸取消
                    onTouchEnd(event);
                    schedulePending();
                    break;

                default:
                    // 其他情况，将触摸事件传递给小部件视图
                    // Other cases, pass touch event to widget view
                    widgetView.dispatchTouchEvent(event);
                    break;
            }

            // Every event is consumed so the widget view gets only what this overlay dispatches to
            // it.
            return true;
        }
    }

    // 应用上下文
    // Application context
    private final Context context;
    // 宿主应用上下文
    // Host application context
    private final Context hostContext;
    // 浮动窗口控制器
    // Floating window controller
    private final FloatingWindow controller;
    // 小部件管理器
    // Widget manager
    private final AppWidgetManager appWidgetManager;
    // 小部件宿主
    // Widget host
    private final AppWidgetHost appWidgetHost;
    // 小部件存储
    // Widget store
    private final WidgetStore store;
    // 小部件悬浮框
    // Widget frame
    private WidgetFrame frame;
    // 停止回调
    // Stop callback
    private Runnable onStopCallback = null;
    // 小部件ID
    // Widget ID
    private int widgetId;
    // 小部件宽度
    // Widget width
    private int width;
    // 小部件高度
    // Widget height
    private int height;
    // 小部件X偏移量
    // Widget X offset
    private int offsetX;
    // 小部件Y偏移量
    // Widget Y offset
    private int offsetY;
    // 单元格大小
    // Cell size
    private final int cellSize;
    // 屏幕宽度
    // Screen width
    private final int screenWidth;
    // 无操作后执行停止回调的延迟时间（毫秒）
    // Delay before the stop callback runs after no interaction (ms)
    private long autoStopDelayMs;
    // 主线程处理器
    // Main thread handler
    private final Handler handler = SafeHandler.getMainHandler();

    /**
     * 构造函数
     * Constructor
     * 
     * @param context 上下文对象
     *                Context object
     */
    public WidgetController(Context context) {
        this(context, context);
    }

    /**
     * 构造函数
     * Constructor
     * 
     * @param context     上下文对象
     *                    Context object
     * @param hostContext 宿主应用上下文对象
     *                    Host application context object
     */
    public WidgetController(Context context, Context hostContext) {
        // 初始化其他变量
        // Initialize other variables
        widgetId = 0;
        width = 0;
        height = 0;
        offsetX = 0;
        offsetY = 0;
        autoStopDelayMs = 0L;
        frame = null;

        // 保存上下文
        // Save contexts
        this.context = context;
        this.hostContext = hostContext;

        // 创建浮动窗口控制器
        // Create floating window controller
        controller = new FloatingWindow(context);

        // 初始化小部件管理器
        // Initialize widget manager
        appWidgetManager = AppWidgetManager.getInstance(hostContext);
        // 创建小部件宿主
        // Create widget host
        appWidgetHost = new AppWidgetHost(hostContext, 1);
        // 获取小部件存储实例
        // Get widget store instance
        store = WidgetStore.getInstance();

        // 获取单元格大小
        // Get cell size
        cellSize = WidgetStore.getCellSize(context);

        // 获取屏幕宽度
        // Get screen width
        screenWidth = ViewUtils.getScreenSize(context, new Point()).x;
    }

    /**
     * 相对移动小部件到精确位置
     * Move widget relative in absolute position
     * 
     * @param dx X 轴移动距离 (像素)
     *           X axis relative distance (in pixel)
     * @param dy Y 轴移动距离 (像素)
     *           Y axis relative distance (in pixel)
     */
    private void moveWidgetBy(int dx, int dy) {
        // 根据偏移量移动小部件
        // Move widget based on offset
        controller.moveTo(offsetX + dx, offsetY + dy);
    }

    /**
     * 取消待执行的停止回调
     * Cancel the pending stop callback
     */
    private void cancelPending() {
        // 如果停止回调不为空，移除该回调
        // If the stop callback is not null, remove the callback
        if (onStopCallback != null) {
            // Callbacks are removed by identity, so a callback replaced after scheduling stays
            // posted.
            handler.removeCallbacks(onStopCallback);
        }
    }

    /**
     * 安排延迟执行停止回调
     * Schedule the stop callback after the delay
     */
    private void schedulePending() {
        // 如果延迟时间大于 0 且停止回调不为空，延迟执行该回调
        // If the delay is greater than 0 and the stop callback is not
        // null, post the callback delayed
        if (autoStopDelayMs > 0L && onStopCallback != null) {
            // A zero or negative refresh delay disables auto-stop; the callback then only runs on
            // release.
            handler.postDelayed(onStopCallback, autoStopDelayMs);
        }
    }

    /**
     * 调整小部件大小
     * Resize widget
     * 
     * @param dx X 轴大小变化值 (像素)
     *           X axis width delta
     * @param dy Y 轴大小变化值 (像素)
     *           Y axis height delta
     */
    private void resizeWidgetClamped(int dx, int dy) {
        // 计算新的宽度和高度
        // Calculate new width and height
        int w = width + dx;
        int h = height + dy;

        // 限制宽度在最小单元格大小和屏幕宽度之间
        // Limit width between min cell size and screen width
        if (w < cellSize) {
            // Both axes are clamped to the range from one cell up to the screen width, so height
            // also uses screenWidth as its cap.
            w = cellSize;
        } else if (w > screenWidth) {
            w = screenWidth;
        }

        // 限制高度在最小单元格大小和屏幕宽度之间
        // Limit height between min cell size and screen width
        if (h < cellSize) {
            h = cellSize;
        } else if (h > screenWidth) {
            h = screenWidth;
        }

        // 调整浮动窗口大小
        // Resize floating window
        controller.resize(w, h);
    }

    /**
     * 持久化小部件位置
     * Persist widget position
     * 
     * @param dx X 轴移动距离 (像素)
     *           X axis relative distance (in pixel)
     * @param dy Y 轴移动距离 (像素)
     *           Y axis relative distance (in pixel)
     */
    private void persistPosition(int dx, int dy) {
        try {
            // 计算新的X和Y偏移量
            // Calculate new X and Y offsets
            int x = offsetX + dx;
            int y = offsetY + dy;

            // 更新小部件位置
            // Update widget position
            store.setCells(widgetId, x, y);
            offsetX = x;
            offsetY = y;
        } catch (Throwable tr) {
            // 记录日志
            // Log error
            DebugLog.logThrowable(tr);
        }
    }

    /**
     * 调整小部件尺寸
     * Resize widget
     * 
     * @param view   小部件视图
     *               Widget view
     * @param delta_x X 轴移动距离 (像素)
     *                X axis relative distance (in pixel)
     * @param delta_y Y 轴移动距离 (像素)
     *                Y axis relative distance (in pixel)
     */
    private void resizeWidget(AppWidgetHostView view, int delta_x, int delta_y) {
        try {
            // 计算新的宽度和高度
            // Calculate new width and height
            int w = width + delta_x;
            int h = height + delta_y;

            // 限制宽度在最小单元格大小和屏幕宽度之间
            // Limit width between min cell size and screen width
            if (w < cellSize) {
                w = cellSize;
            } else if (w > screenWidth) {
                w = screenWidth;
            }

            // 限制高度在最小单元格大小和屏幕宽度之间
            // Limit height between min cell size and screen width
            if (h < cellSize) {
                h = cellSize;
            } else if (h > screenWidth) {
                h = screenWidth;
            }

            // 更新小部件大小
            // Update widget size
            store.setSize(widgetId, w, h);
            width = w;
            height = h;
            applyWidgetSize(view, w, h);
        } catch (Throwable tr) {
            // 记录日志
            // Log error
            DebugLog.logThrowable(tr);
        }
    }

    /**
     * 应用小部件尺寸
     * Apply widget size
     * 
     * @param view 小部件视图
     *             Widget view
     * @param w    宽度 (像素)
     *             Width (in pixel)
     * @param h    高度 (像素)
     *             Height (in pixel)
     */
    private void applyWidgetSize(AppWidgetHostView view, int w, int h) {
        // 如果视图为空，直接返回
        // If the view is empty, return directly
        if (view == null)
            return;

        // 将像素转换为 DP
        // Convert pixels to DP
        int dw = ViewUtils.pxToDp(w);
        int dh = ViewUtils.pxToDp(h);

        // 更新小部件大小
        // Update widget size
        view.updateAppWidgetSize(null, dw, dh, dw, dh);
    }

    /**
     * 更新小部件选项
     * Update widget options
     * 
     * @param widgetId 小部件 ID
     *                 Widget ID
     * @param w        宽度 (像素)
     *                 Width (in pixel)
     * @param h        高度 (像素)
     *                 Height (in pixel)
     */
    private void updateWidgetOptions(int widgetId, int w, int h) {
        // 将像素转换为 DP
        // Convert pixels to DP
        int dw = ViewUtils.pxToDp(w);
        int dh = ViewUtils.pxToDp(h);

        // 创建 Bundle 数据包
        // Create Bundle data package
        Bundle data = new Bundle();
        data.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, dw);
        data.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, dh);
        data.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, dw);
        data.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, dh);

        // 更新小部件选项
        // Update widget options
        appWidgetManager.updateAppWidgetOptions(widgetId, data);
    }

    /**
     * 释放资源
     * Release resources
     * 清理小部件占用的资源
     * Clean up resources occupied by the widget
     */
    public void release() {
        // 如果小部件ID不为0，表示小部件正在运行
        // If the widget ID is not 0, it means the widget is running
        if (widgetId != 0) {
            // 从窗口中移除浮动窗口
            // Remove the floating window from the window
            controller.removeFromWindow();
            // Cleared before the callback runs, so getWidgetId reads 0 within it and a repeat
            // release does nothing more.
            widgetId = 0; // 重置小部件ID
                          // Reset widget ID

            // 停止监听小部件事件
            // Stop listening to widget events
            appWidgetHost.stopListening();

            // 如果存在回调，执行该回调
            // If there is a callback, execute it
            if (onStopCallback != null) {
                // The same callback serves as the auto-stop task, so it runs both on timeout and
                // on explicit release.
                onStopCallback.run();
            }
        }

        // 清空小部件框架
        // Clear the widget frame
        frame = null;
    }

    /**
     * 获取小部件ID
     * Get widget ID
     * 
     * @return 小部件ID
     *         Widget ID
     */
    public int getWidgetId() {
        return widgetId;
    }

    /**
     * 设置停止回调
     * Set stop callback
     * 
     * @param callback 停止回调
     *                 Stop callback
     */
    public void setOnStopCallback(Runnable callback) {
        onStopCallback = callback;
    }

    /**
     * 显示小部件
     * Show widget
     * 
     * @param widgetId       小部件ID
     *                       Widget ID
     * @param autoStopSeconds 无操作后自动停止的延迟（秒）
     *                       Auto-stop delay after no interaction (seconds)
     * @return 是否成功显示小部件
     *         Whether the widget is successfully shown
     */
    public boolean showWidget(int widgetId, int autoStopSeconds) {
        // The do-while(false) lets every failed check fall to the shared invalid-widget ending
        // below.
        do {
            // 获取小部件信息
            // Get widget information
            AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(widgetId);
            if (info != null) {
                // 读取小部件尺寸
                // Read widget size
                WidgetStore.WidgetEntry we = store.get(widgetId);
                if (we != null) {
                    int w = we.width;
                    int h = we.height;

                    // 如果尺寸不合法，则从信息中获取
                    // If the size is invalid, get it from the information
                    if (w <= 1 || h <= 1) {
                        w = info.minWidth;
                        h = info.minHeight;
                        if (w <= 1 || h <= 1) {
                            DebugLog.info("Error read widget size!");
                            return false;
                        }

                        w = WidgetStore.calcCellSize(context, w);
                        h = WidgetStore.calcCellSize(context, h);
                    }

                    // 启动监听小部件事件
                    // Start listening to widget events
                    appWidgetHost.startListening();

                    // 创建 WidgetView
                    // Create WidgetView
                    AppWidgetHostView view = appWidgetHost.createView(hostContext, widgetId, info);

                    // 创建小部件框架
                    // Create widget frame
                    WidgetFrame frame = new WidgetFrame(context);
                    frame.addView(view, w, h);
                    frame.addView(new TouchOverlay(context, view), w, h);

                    try {
                        // If adding to the window throws, none of the fields change except
                        // widgetId, which is reset to 0, and listening stops.
                        controller.addToWindow(frame, w, h, we.cellX, we.cellY);
                        updateWidgetOptions(widgetId, w, h);

                        // 初始化成员
                        // Initialize members
                        this.widgetId = widgetId;
                        this.frame = frame;
                        this.width = w;
                        this.height = h;
                        this.offsetX = we.cellX;
                        this.offsetY = we.cellY;
                        // Seconds are widened to long before multiplying so large values do not
                        // overflow int; 30 gives 30000 ms.
                        this.autoStopDelayMs = 1000L * (long) autoStopSeconds;

                        schedulePending(); // 安排停止回调
                        return true;
                    } catch (Throwable tr) {
                        // 记录错误日志
                        // Log error
                        DebugLog.logThrowable(tr);
                        Toast.makeText(hostContext, tr.getMessage(), Toast.LENGTH_SHORT).show();
                        appWidgetHost.stopListening();
                        this.widgetId = 0;
                        return false;
                    }
                }
            }
        } while (false);

        // 初始化状态
        // Initialize state
        this.widgetId = 0;
        DebugLog.info("Invalid widget!");
        Toast.makeText(hostContext, R.string.invalid_widget, Toast.LENGTH_SHORT).show();
        return false;
    }
}
