/*
 * Turns a swipe slider into discrete scroll steps. The first value seen becomes the anchor, and
 * each later value issues one scrollStep for every unit of change since the previous call, with
 * the direction taken from the sign of the change.
 */
package com.landetro.xedge.xposed;

/**
 * 滚动距离调节绑定
 */
class ScrollDeltaBinding extends EventDispatcher.SwipeGesture {
    final EventDispatcher dispatcher;

    int anchor = -1, steps = 0;

    ScrollDeltaBinding(EventDispatcher eventDispatcher, CharSequence name) {
        eventDispatcher.super(name);
        dispatcher = eventDispatcher;
    }

    @Override
    protected int getMax() {
        return 32;
    }

    @Override
    protected void setValue(int value) {
        if (anchor == -1) anchor = value;
        int delta = value - anchor;
        if (delta != steps) {
            // Example: with anchor 10 and steps 0, value 13 gives delta 3 and three
            // scrollStep(false) calls. A following value of 11 gives delta 1 and two
            // scrollStep(true) calls.
            for (int d = (delta < steps) ? (steps - delta) : (delta - steps); d > 0; --d) {
                dispatcher.scrollStep(delta < steps);
            }
            steps = delta;
        }
    }
}
