/*
 * Hooks the input receiver of every view root so that a scroll event carrying a marker value never
 * reaches the app. The hook finds the innermost visible, vertically scrollable view under the
 * event's point and scrolls it to one end, then finishes the event as handled. Scrolling first
 * tries an AbsListView selection, then a reflective fullScroll, then an adapter count with
 * scrollToPosition.
 */
package com.landetro.xedge.xposed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import app.util.DebugLog;

/**
 * Fast scroll in every app process: an injected ACTION_SCROLL whose vertical scroll value is one
 * of the two markers is swallowed, and the scrollable view under the pointer jumps to its top or
 * its bottom. The system side injects the markers (PhoneWindowManagerHook, fast scroll action).
 */
class ScrollHooks {
    /**
     * Twice the accessibility marker, so it differs from the one AccessibilityTextHook looks for.
     * Any injected scroll whose value equals exactly this or its negation is treated as a marker.
     */
    static final float markerToTop = AccessibilityTextHook.markerValue * 2;
    static final float markerToBottom = -markerToTop;

    ScrollHooks() {
        try {
            Class<?> receiverClass = XposedHelpers.findClass("android.view.ViewRootImpl$WindowInputEventReceiver", ScrollHooks.class.getClassLoader());
            XposedBridge.hookAllMethods(receiverClass, "onInputEvent", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    // All onInputEvent overloads are hooked. Only motion events with the scroll
                    // action and an exact marker value go further; every other event passes
                    // untouched.
                    if (!(param.args[0] instanceof MotionEvent)) return;
                    MotionEvent event = (MotionEvent) param.args[0];
                    if (event.getActionMasked() != MotionEvent.ACTION_SCROLL) return;
                    float value = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    if (value != markerToTop && value != markerToBottom) return;
                    try {
                        // getSurroundingThis gives the ViewRootImpl that owns the receiver. Its
                        // mView is the window's root view, in whose coordinates the event's x and
                        // y are searched.
                        View root = (View) XposedHelpers.getObjectField(XposedHelpers.getSurroundingThis(param.thisObject), "mView");
                        View view = findScrollable(root, (int) event.getX(), (int) event.getY());
                        if (view != null) scrollToEnd(view, value == markerToTop);
                    } catch (Throwable t) {
                        DebugLog.logThrowable(t);
                    }
                    // Finished as handled, as AccessibilityTextHook does with its marker.
                    XposedHelpers.callMethod(param.thisObject, "finishInputEvent", event, true);
                    param.setResult(null);
                }
            });
        } catch (Throwable t) {
            XposedHelper.logError(t);
        }
    }

    /** The innermost view at the point (in root coordinates) that can scroll vertically. */
    private static View findScrollable(View view, int x, int y) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are walked from last to first, so where siblings overlap, the one drawn on
            // top is searched first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                // Moves the point into the child's coordinates by adding this view's scroll offset
                // and subtracting the child's position. For example, x 100 with scrollX 0 and a
                // child whose left is 40 gives cx 60.
                int cx = x + view.getScrollX() - child.getLeft();
                int cy = y + view.getScrollY() - child.getTop();
                if (cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight()) {
                    View found = findScrollable(child, cx, cy);
                    if (found != null) return found;
                }
            }
        }
        // Reached when no child under the point yields a result. This view is returned if it can
        // scroll either way; otherwise null lets the parent try the next sibling.
        return (view.canScrollVertically(-1) || view.canScrollVertically(1)) ? view : null;
    }

    private static void scrollToEnd(View view, boolean top) {
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            // For a list of 50 items, bottom selects position 49.
            list.setSelection(top ? 0 : list.getCount() - 1);
            return;
        }
        try {
            // ScrollView and NestedScrollView
            XposedHelpers.callMethod(view, "fullScroll", top ? View.FOCUS_UP : View.FOCUS_DOWN);
            return;
        } catch (Throwable ignored) {
        }
        try {
            // RecyclerView
            Object adapter = XposedHelpers.callMethod(view, "getAdapter");
            // A missing method or a null adapter lands in the catch below, which logs it and
            // leaves the view unscrolled.
            int count = (int) XposedHelpers.callMethod(adapter, "getItemCount");
            XposedHelpers.callMethod(view, "scrollToPosition", top ? 0 : count - 1);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }
}
