package com.landetro.xedge.xposed;

class IndexedSliderBinding extends EventDispatcher.SwipeGesture {
    final EventDispatcher dispatcher;
    final int index;

    IndexedSliderBinding(EventDispatcher eventDispatcher, CharSequence name, int streamIndex) {
        eventDispatcher.super(name);
        dispatcher = eventDispatcher;
        index = streamIndex;
    }

    @Override
    protected int getMax() {
        // The maximum volume of the stream at this index is used as the slider's maximum.
        return dispatcher.ringerController.getMaxVolume(index);
    }

    @Override
    protected void setValue(int value) {
        // Flags are passed as 0.
        dispatcher.ringerController.setStreamVolume(index, value, 0);
    }
}
