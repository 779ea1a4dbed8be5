/*
 * Intercepts input events arriving at each window's input receiver and treats a scroll event whose
 * vertical axis equals markerValue as a request to read out the text under a screen point. Such an
 * event is consumed and never reaches the app. A text lookup is posted to the window's root view.
 * showContentDescriptionAt turns the raw screen point into view-local coordinates, asks
 * AccessibilityTextFinder for a node and broadcasts the result through speakText. When the node
 * has a view but no text and accessibility is off, the AccessibilityManager's local enabled flag
 * is switched on, the lookup is retried on a RepeatingTask, and the flag is switched back off.
 */
package com.landetro.xedge.xposed;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import app.Action;
import app.util.AppConstants;
import app.util.DebugLog;
import app.util.RepeatingTask;
import app.util.SafeHandler;

/**
 * 无障碍朗读辅助功能，用于控件没有正确设置contentDescription及未开启无障碍的情况下，获取无障碍文本
 */
class AccessibilityTextHook extends XposedHelper {

    // Vertical scroll value that marks an injected text lookup event
    static final float markerValue = AppConstants.USE_ALT_MARKER ? 1.2321e-06F : 1.234321e-06F;

    /**
     * Hooks every overload of onInputEvent on the inner receiver class. If the class or hook setup
     * fails, the error goes to logError and input is left unhooked.
     */
    AccessibilityTextHook(ClassLoader classLoader) {
        try {
            Class<?> clsWindowInputEventReceiver = XposedHelpers.findClass("android.view.ViewRootImpl$WindowInputEventReceiver", classLoader);
            XposedBridge.hookAllMethods(clsWindowInputEventReceiver, "onInputEvent", new XC_MethodHook() {

                // The receiver is an inner class, so its enclosing ViewRootImpl is taken from the
                // outer instance, and that object's mView field gives the window's root view. The
                // caller checks the result for null.
                View getView(Object thiz) {
                    Object ViewRootImpl = XposedHelpers.getSurroundingThis(thiz);
                    return (View)XposedHelpers.getObjectField(ViewRootImpl, "mView");
                }

                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    boolean found = false;
                    Object[] args = param.args;
                    if (args[0] instanceof MotionEvent) {
                        MotionEvent event = (MotionEvent) args[0];
                        // Exact float equality is used, so any other scroll amount, including
                        // ordinary wheel scrolls, passes through to the app unchanged.
                        if ((event.getActionMasked() == MotionEvent.ACTION_SCROLL) && (event.getAxisValue(MotionEvent.AXIS_VSCROLL) == markerValue)) {
                            found = true;
                            // Lookup errors are swallowed, so the marker event is still consumed
                            // below even when the lookup cannot be scheduled.
                            try {
                                View view = getView(param.thisObject);
                                if (view != null)
                                    scheduleHitTest(view, event);
                            } catch (Throwable ignore) {
                            }
                        }
                    }
                    // setResult(null) skips the original onInputEvent, so the event is finished
                    // here by hand with handled set to true.
                    if (found) {
                        XposedHelpers.callMethod(param.thisObject, "finishInputEvent", new Object[]{param.args[0], Boolean.TRUE});
                        param.setResult(null);
                    }
                }
            });
        } catch (Throwable t) {
            logError(t);
        }
    }

    /**
     * The raw coordinates are copied out before posting, because the event is finished as soon as
     * the hook returns. The lookup runs later on the view's thread.
     */
    private void scheduleHitTest(View view, MotionEvent event) {
        int x = (int)event.getRawX();
        int y = (int)event.getRawY();
        view.post(() -> showContentDescriptionAt(view, x, y));
    }

    /**
     * Changes only the manager's cached mIsEnabled flag and fires its internal state-change
     * notification by reflection; the system accessibility setting is not touched. It returns
     * early when the flag already matches, so a redundant call sends no notification.
     */
    private static void setAccessibilityEnabled(Context context, boolean enabled) {
        AccessibilityManager am = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am.isEnabled() == enabled)
            return;

        // The notifying method differs by release: notifyAccessibilityStateChanged from O,
        // handleNotifyAccessibilityStateChanged from Lollipop to N.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            XposedHelpers.setBooleanField(am, "mIsEnabled", enabled);
            XposedHelpers.callMethod(am, "notifyAccessibilityStateChanged");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            XposedHelpers.setBooleanField(am, "mIsEnabled", enabled);
            XposedHelpers.callMethod(am, "handleNotifyAccessibilityStateChanged");
        } else {
            // On releases before Lollipop, the flag write and notifyAccessibilityStateChangedLh
            // both run while holding the manager's mHandler as a lock.
            Object handler = XposedHelpers.getObjectField(am, "mHandler");
            synchronized (handler) {
                XposedHelpers.setBooleanField(am, "mIsEnabled", enabled);
                XposedHelpers.callMethod(am, "notifyAccessibilityStateChangedLh");
            }
        }
    }

    /**
     * The incoming point is in screen space. Subtracting the root view's on-screen origin gives
     * local coordinates for findTextAt. For example, a raw point (500, 800) on a window whose
     * origin is (0, 72) becomes (500, 728).
     */
    private void showContentDescriptionAt(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int localX = x - location[0];
        int localY = y - location[1];
        Context context = view.getContext();
        final AccessibilityTextFinder.TextNode node = AccessibilityTextFinder.findTextAt(view, localX, localY);
        // A node that already carries text is spoken at once. A node with only a view gets a
        // second lookup through findTextAtNode, which is passed the screen coordinates.
        if (node != null) {
            if (node.text != null) {
                speakText(context, node.text);
                return;
            }
            if (node.view != null) {
                AccessibilityManager am = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                // With accessibility reported off, or no manager available, the local flag is
                // turned on before the node lookup. The lookup then runs inside the RepeatingTask,
                // which is built with the arguments 3 and 150L.
                if ((am == null) || !am.isEnabled()) {
                    try {
                        setAccessibilityEnabled(context, true);
                        final int fx = x, fy = y;
                        new RepeatingTask(SafeHandler.newLooperHandler(), 3, 150L) {

                            @Override
                            protected boolean shouldContinue(int count) {
                                // A view that has left its window ends the task without speaking.
                                if (!node.view.isAttachedToWindow())
                                    return false;

                                // Returns true to try again only while the resolved node still has
                                // a view instead of text. Text, or no node at all, is spoken and
                                // stops the task.
                                AccessibilityTextFinder.TextNode n = AccessibilityTextFinder.findTextAtNode(node, fx, fy);
                                if (n != null) {
                                    if (n.view != null)
                                        return true;
                                    else
                                        speakText(context, n.text);
                                } else {
                                    // No node was found at this point, so a null text reports the
                                    // miss.
                                    speakText(context, null);
                                }
                                return false;
                            }

                            @Override
                            protected void execute() {
                                // Switches the local accessibility flag back off once the task
                                // executes.
                                setAccessibilityEnabled(context, false);
                            }
                        }.schedule();
                        // Speaking is left to the task. If setting up the task throws, the error
                        // is logged and control falls through to speakText with null.
                        return;
                    } catch (Throwable t) {
                        DebugLog.logThrowable(t);
                    }
                } else {
                    try {
                        // Accessibility is already on, so one synchronous retry is made. A null
                        // result or an exception falls through to speaking null.
                        AccessibilityTextFinder.TextNode n = AccessibilityTextFinder.findTextAtNode(node, x, y);
                        if (n != null) {
                            speakText(context, n.text);
                            return;
                        }
                    } catch (Throwable t) {
                        DebugLog.logThrowable(t);
                    }
                }
            }
        }
        // Reached when there is no node, a node has neither text nor a view, or a lookup failed.
        speakText(context, null);
    }

    /**
     * The text is shortened by AccessibilityTextFinder.truncateText and broadcast with the fixed
     * argument 20. A null text is passed on as given.
     */
    private void speakText(Context context, CharSequence text) {
        Action.BroadcastAction.sendText(context, 20, AccessibilityTextFinder.truncateText(text));
    }

}
