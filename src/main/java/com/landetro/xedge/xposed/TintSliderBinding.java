/*
 * Adjusts the screen filter's opacity from a swipe slider with range 0 to 14. It stores value plus
 * one in the settings and then repaints the filter view, if one exists, with the background colour
 * reread from the settings.
 */
package com.landetro.xedge.xposed;

/**
 * 滤镜亮度调节绑定
 */
class TintSliderBinding extends EventDispatcher.SwipeGesture {
    final EventDispatcher dispatcher;
    TintSliderBinding(EventDispatcher eventDispatcher, CharSequence name) {
        eventDispatcher.super(name);
        dispatcher = eventDispatcher;
    }
    @Override
    protected int getMax() {
        return 14;
    }
    @Override
    protected void setValue(int value) {
        int v = value + 1;
        // Guards against negative input: value -3 would give -2, which is clamped to 1.
        if (v < 1) v = 1;
        dispatcher.getSettings().setOpacity(dispatcher.getContext(), v);

        if (dispatcher.screenFilterView != null) dispatcher.screenFilterView.setBackgroundColor(dispatcher.getSettings().getBackgroundColor());
    }
}
