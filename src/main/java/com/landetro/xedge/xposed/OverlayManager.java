/*
 * Singleton that keeps up to three overlay windows: filter, normal and popup. Each is an
 * OverlayContainer that adds itself to the WindowManager. Callers show and hide views by integer
 * tag, and the tag also picks the window: 257 goes to the filter window on O_MR1 and later, tags
 * whose low byte is 16 or more go to the popup window, and the rest go to the normal one. A
 * container creates its window when it is built and removes the window once its last child leaves,
 * clearing the singleton's reference so a later show builds a new one. Only the popup window takes
 * touches and keys; a touch that reaches it uncaught or a Back press dismisses its children, and
 * the static listener hears when the popup window is created and removed.
 */
package com.landetro.xedge.xposed;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import de.robv.android.xposed.XposedHelpers;

import app.drawable.ViewUtils;
import app.util.AppConstants;
import app.util.DebugLog;

import java.lang.reflect.Field;

class OverlayManager implements AppConstants {

    /**
     * One window each; the popup flag controls child replacement, focus requests and the onHide
     * callback.
     */
    private static class OverlayContainer extends FrameLayout {

        private final boolean popup;

        OverlayContainer(Context context, boolean isPopup, boolean filter) {
            super(context);
            this.popup = isPopup;
            // Force dark is turned off on Q and later.
            if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                setForceDarkAllowed(false);
            }

            WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
            WindowManager.LayoutParams wl;
            if (isPopup) {
                int type;
                if (Build.VERSION_CODES.Q < Build.VERSION.SDK_INT) {
                    type = 2017; // TYPE_STATUS_BAR_SUB_PANEL
                } else {
                    type = WindowManager.LayoutParams.TYPE_STATUS_BAR_PANEL;
                }
                // When notFocusable is true the window gets FLAG_NOT_FOCUSABLE. Otherwise it hides
                // the keyboard and takes focus in touch mode.
                wl = new WindowManager.LayoutParams(type, (notFocusable ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE : 0) | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.RGBA_8888);
                // notFocusable is read only when the window is built, so setNotFocusable affects
                // only popup windows created later.
                if (!notFocusable) {
                    wl.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
                    setFocusableInTouchMode(true);
                }

                ViewUtils.setWindowTitle(wl, "Popup:t");
                // onShow runs before the window is added, so it is also called if addView then
                // throws.
                if (listener != null) {
                    listener.onShow();
                }
            } else {
                // TYPE_SECURE_SYSTEM_OVERLAY
                int type = 2015;
                // Not focusable and not touchable, so input goes to the windows beneath.
                wl = new WindowManager.LayoutParams(type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.RGBA_8888);
                // Content may extend into the display cutout on P and later, and no insets are
                // fitted on R and later.
                if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
                    wl.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
                        wl.setFitInsetsTypes(0);
                    }
                }

                // The filter window gets one more private bit on top of the base flag every
                // non-popup window gets.
                int privateFlags = 0x10;
                String postfix = "Popup";

                if (filter) {
                    privateFlags = 0x100010;
                    postfix = "ScreenFilter";
                }
                ViewUtils.setWindowTitle(wl, postfix);
                addPrivateFlags(wl, privateFlags);
            }

            // Building a container shows its window at once, even before it has children.
            wm.addView(this, wl);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                dismissOnBack();
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        }

        /**
         * Returns whether any child existed beforehand. A ScreenPainter child is removed first,
         * and only when none exists is everything dismissed.
         */
        boolean dismissOnBack() {
            boolean ret = getChildCount() > 0;
            if (!hideChild(ScreenPainter.TAG, 0)) {
                dismissAll();
            }
            return ret;
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {
            View child = getChildAt(getChildCount() - 1);
            return child != null ? child.onGenericMotionEvent(event) : super.onGenericMotionEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                dismissAll();
            }
            return true;
        }

        /**
         * Called after a fade finishes; the window goes away once it is empty.
         */
        private void removeViewDelayed(View view) {
            removeChild(view);
            if (getChildCount() <= 0) {
                removeSelf();
            }
        }

        /**
         * onDetached runs on each Dismissible child from top to bottom before the views are
         * removed; a throwing child is logged and does not stop the others.
         */
        private void removeAllChildren() {
            for (int i = getChildCount() - 1; i >= 0; --i) {
                View view = getChildAt(i);
                if (view instanceof Dismissible) {
                    try {
                        ((Dismissible) view).onDetached();
                    } catch (Throwable e) {
                        DebugLog.logThrowable(e);
                    }
                }
            }
            removeAllViews();
        }

        /**
         * Clearing the matching singleton field lets obtainContainer build a new window later. If
         * removeView throws, the field stays set and the error is only logged.
         */
        private void removeSelf() {
            try {
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(this);
                OverlayManager overlay = OverlayManager.getInstance();
                if (overlay.popupContainer == this) {
                    overlay.popupContainer = null;
                } else if (overlay.normalContainer == this) {
                    overlay.normalContainer = null;
                } else if (overlay.filterContainer == this) {
                    overlay.filterContainer = null;
                } else {
                    DebugLog.info("Removing unknown container.");
                }

                if (popup && listener != null) {
                    listener.onHide();
                }
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
            }
        }

        private void removeChild(View child) {
            removeView(child);
            if (child instanceof Dismissible) {
                try {
                    ((Dismissible) child).onDetached();
                } catch (Throwable ex) {
                    DebugLog.logThrowable(ex);
                }
            }
        }

        /**
         * Non-popup windows, and the ScreenPainter tag, replace only a child with the same tag.
         * Any other popup tag clears every child, so one popup shows at a time. Example: 257 has
         * bit 0x100 set and goes on top.
         */
        void addChildView(View view, FrameLayout.LayoutParams params, int tag) {
            view.setTag(tag);
            if (!popup || tag == ScreenPainter.TAG) {
                View oldChild = findChildByTag(tag);
                if (oldChild != null) {
                    removeChild(oldChild);
                }
            } else {
                removeAllChildren();
            }
            // Tags with 0x100 set go on top, others at the bottom
            addView(view, (tag & 0x100) != 0 ? -1 : 0, params);
            if (popup) {
                view.requestFocus();
            }
        }

        /**
         * Children are detached before the window is removed, so Dismissible callbacks run while
         * the window still exists.
         */
        void dismissAll() {
            removeAllChildren();
            removeSelf();
        }

        /**
         * Searches from the top and returns the first match. Tags are read as Integer, which every
         * tag set by addChildView is.
         */
        View findChildByTag(int tag) {
            for (int i = getChildCount() - 1; i >= 0; --i) {
                View view = getChildAt(i);
                Integer t = (Integer) view.getTag();
                if (t != null && t == tag) {
                    return view;
                }
            }
            return null;
        }

        /**
         * With a delay, the view fades out and its tag is cleared at once, so isShowing and a new
         * show with the same tag no longer see it while it is removed later. Returns false when no
         * child has the tag.
         */
        boolean hideChild(int tag, long delay) {
            View view = findChildByTag(tag);
            if (view == null) {
                return false;
            } else if (delay > 0) {
                AlphaAnimation alpha = new AlphaAnimation(1.0f, 0);
                alpha.setDuration(delay);
                view.startAnimation(alpha);
                view.setTag(null);
                postDelayed(() -> removeViewDelayed(view), delay);
            } else {
                removeChild(view);
                if (getChildCount() <= 0) {
                    removeSelf();
                }
            }
            return true;
        }
    }

    abstract static class BaseOverlayView extends FrameLayout implements Dismissible {

        public BaseOverlayView(Context context) {
            super(context);
        }
    }

    interface OverlayListener {
        void onShow();
        void onHide();
    }

    interface Dismissible {
        void onDetached();
    }

    private static Field privateFlagsField;
    /**
     * Below O_MR1 the filter window is not used, and tag 257, whose low byte is 1, goes to the
     * normal window instead.
     */
    static final boolean supportsPopupFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;

    private static final OverlayManager INSTANCE = new OverlayManager();
    private static OverlayListener listener = null;
    /**
     * Default true: popup windows are created non-focusable until setNotFocusable(false) is
     * called.
     */
    private static boolean notFocusable = true;

    private OverlayContainer filterContainer = null;
    private OverlayContainer normalContainer = null;
    private OverlayContainer popupContainer = null;

    /**
     * The private flags field is found by reflection once and cached. The flags are ORed onto what
     * is already set, and on failure the error is logged and wl is left as it was.
     */
    static void addPrivateFlags(WindowManager.LayoutParams wl, int flags) {
        try {
            if (privateFlagsField == null) {
                privateFlagsField = XposedHelpers.findField(WindowManager.LayoutParams.class, "privateFlags");
            }
            int privateFlags = privateFlagsField.getInt(wl);
            privateFlags |= flags;
            privateFlagsField.setInt(wl, privateFlags);
        } catch (Throwable e) {
            DebugLog.logThrowable(e);
        }
    }

    private OverlayManager() {

    }

    /**
     * Closes the popup window and its children and drops the reference even if the container
     * already did so.
     */
    private void clearPopup() {
        try {
            if (popupContainer != null) {
                popupContainer.dismissAll();
                popupContainer = null;
            }
        } catch (Throwable e) {
            DebugLog.logThrowable(e);
        }
    }

    /**
     * Builds the window lazily, using the context of the view being shown. Example: tag 18 gives
     * 18 & 0xff = 18 and goes to the popup window; tag 6 goes to the normal one.
     */
    private OverlayContainer obtainContainer(Context context, int tag) {
        if (tag == 257 && supportsPopupFlags) {
            if (filterContainer == null) {
                filterContainer = new OverlayContainer(context, false, true);
            }
            return filterContainer;
        } else if ((tag & 0xff) >= 16) {
            if (popupContainer == null) {
                popupContainer = new OverlayContainer(context, true, false);
            }
            return popupContainer;
        } else {
            if (normalContainer == null) {
                normalContainer = new OverlayContainer(context, false, false);
            }
            return normalContainer;
        }
    }

    static OverlayManager getInstance() {
        return INSTANCE;
    }

    static boolean isPopupShowing() {
        // Also dismisses through dismissOnBack, so a true result means a popup had children and
        // has now been closed.
        return INSTANCE != null && INSTANCE.popupContainer != null && INSTANCE.popupContainer.dismissOnBack();
    }

    static void release() {
        if (INSTANCE != null) {
            INSTANCE.clearPopup();
        }
    }

    /**
     * Must follow the same routing as obtainContainer, but never creates a window; returns null
     * when the target window does not exist.
     */
    private OverlayContainer findContainer(int tag) {
        return (tag == 257 && supportsPopupFlags) ? filterContainer : ((tag & 0xff) >= 16) ? popupContainer : normalContainer;
    }

    static OverlayManager getSharedInstance() {
        return INSTANCE;
    }

    static void setNotFocusable(boolean on) {
        notFocusable = on;
    }

    static void setListener(OverlayListener l) {
        listener = l;
    }

    boolean show(View view, int tag) {
        return showView(view, tag, null);
    }

    /**
     * A null view is rejected, and null params mean full screen. Tag 6 closes the popup window
     * first. Errors from creating or filling a window are logged and give false.
     */
    boolean showView(View view, int tag, FrameLayout.LayoutParams params) {
        if (view == null) {
            return false;
        }
        if (params == null) {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        if (tag == 6) {
            clearPopup();
        }

        try {
            obtainContainer(view.getContext(), tag).addChildView(view, params, tag);
            return true;
        } catch (Throwable e) {
            DebugLog.logThrowable(e);
            return false;
        }
    }

    boolean isShowing(int tag) {
        OverlayContainer container = findContainer(tag);
        return container != null && container.findChildByTag(tag) != null;
    }

    void hide(int tag) {
        hideDelayed(tag, 0);
    }

    /**
     * Does nothing when the tag's window does not exist.
     */
    void hideDelayed(int tag, long delay) {
        OverlayContainer container = findContainer(tag);
        if (container != null) {
            container.hideChild(tag, delay);
        }
    }
}
