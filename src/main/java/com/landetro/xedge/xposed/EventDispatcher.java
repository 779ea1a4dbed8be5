/*
 * Defines the contract between the hub and the system-side parts. PhoneWindowManagerHook supplies
 * the accessors and callbacks, and the parts share ringerController, screenFilterView and
 * variables through it. SwipeGesture turns a finger moving along an edge into a slider value. Each
 * gesture callback posts its work to getHandler, so the slider state is read and written only on
 * that thread. Because posts run in order, onGestureStart's screen size and maximum are always set
 * before the moves of the same touch are applied.
 */
package com.landetro.xedge.xposed;

import android.graphics.Point;
import android.os.Handler;
import android.view.View;

import app.Action;
import app.EdgeSettings;
import app.VariableStore;

/**
 * The hub as the other system-side classes see it: a hook on the policy object
 * (PhoneWindowManager), the state the slider bindings share, and the calls by which the classes
 * hand events and actions back. PhoneWindowManagerHook is its one implementation.
 */
abstract class EventDispatcher extends ServiceHookBase {
    /** Stream volumes, for IndexedSliderBinding; null until the policy starts. */
    AudioVolumeController ringerController = null;
    /** The screen filter overlay while it is shown, otherwise null. */
    View screenFilterView = null;
    /** The user's variables, for ItemLookupAdapter. */
    final VariableStore variables;

    /**
     * variables is the only shared field that the constructor fills; the other two stay null until
     * the subclass sets them.
     */
    EventDispatcher(String policyClassName, ClassLoader classLoader, VariableStore variables) {
        super(policyClassName, classLoader);
        this.variables = variables;
    }

    /** The policy's handler; the hub's own work runs on it. */
    abstract Handler getHandler();

    abstract EdgeSettings getSettings();

    /** Density and size of the screen. */
    abstract ScreenInfo getScreenInfo();

    /** The window manager, as its hook. */
    abstract WindowManagerHook getWindowManagerService();

    /** The package of the focused window changed; either may be null. */
    abstract void onFocusedPackageChanged(String oldPackage, String newPackage);

    /** The first activity of a package started. */
    abstract void onPackageAdded(String packageName);

    /** The last activity of a package went away. */
    abstract void onPackageRemoved(String packageName);

    /** Runs an action on the handler. */
    abstract void performAction(Action action);

    /**
     * Runs an action that a gesture triggered, with feedback; direction is the swipe (0 right, 1
     * left, 2 down, 3 up) or -1, and picks the animation of a launched app. The callers pass no
     * extra (null).
     */
    abstract void performAction(Action action, int direction, Object extra);

    /** Scrolls the focused window one step, back towards its start or forward. */
    abstract void scrollStep(boolean backward);

    abstract void showToast(String text);

    abstract void showToast(int resId);

    /**
     * A slider along the touched edge: the finger's place along the edge, from one end to the
     * other, gives the value from 0 to getMax(). On the left and right edges the bottom end is 0,
     * on the top and bottom edges the left end. Subclasses apply the value.
     */
    abstract class SwipeGesture implements TouchGestureHandler.GestureSender {
        /** What the slider adjusts, as shown to the user. */
        final CharSequence name;
        private final Point screenSize = new Point();
        /**
         * side, max and value belong to one gesture at a time; onGestureStart resets them before
         * any move of that gesture is applied.
         */
        private int side = 0;
        private int max = 0;
        /**
         * -1 is outside 0..max, so the first update of a gesture always reaches setValue.
         */
        private int value = -1;

        SwipeGesture(CharSequence name) {
            this.name = name;
        }

        protected abstract int getMax();

        protected abstract void setValue(int value);

        /** Runs on the handler, like every call of the subclasses. */
        private void update(float x, float y) {
            int length, position;
            // Sides 0 and 1 run along the height, and the position is counted up from the bottom
            // (length - y); the other sides run along the width from the left.
            if (side < 2) {
                length = screenSize.y;
                position = length - (int) y;
            } else {
                length = screenSize.x;
                position = (int) x;
            }
            // A screen size of zero returns early, before the division below.
            if (length <= 0) return;
            // The edge is cut into max + 1 equal parts, one per value.
            int v = position * (max + 1) / length;
            // Example: on side 0 with a height of 2000 and max 9, y = 1500 gives position 500 and
            // v = 500 * 10 / 2000 = 2. y = 0 gives position 2000 and v = 10, which is clamped to
            // 9. A finger far enough below the screen gives a negative v, which is clamped to 0.
            if (v < 0) v = 0;
            else if (v > max) v = max;
            // Only a change reaches setValue, so moving within one part of the edge does nothing.
            if (v != value) {
                value = v;
                setValue(v);
            }
        }

        @Override
        public void onGestureStart(int side, float x, float y, long now) {
            getHandler().post(() -> {
                this.side = side;
                // The screen size is read again at each start, so the slider follows rotation
                // between gestures.
                getScreenInfo().getScreenSize(screenSize);
                max = getMax();
                // Clearing the value makes a new gesture apply its first position even when it
                // equals the last value set.
                value = -1;
                update(x, y);
            });
        }

        @Override
        public void onMove(float x, float y, long now) {
            getHandler().post(() -> update(x, y));
        }

        @Override
        public void onRelease(float x, float y, long now) {
            getHandler().post(() -> update(x, y));
        }

        /**
         * A cancel leaves the last value applied; nothing is rolled back.
         */
        @Override
        public void onCancel() {
        }
    }
}
