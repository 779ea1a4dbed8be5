/*
 * Maps a swipe gesture onto screen brightness: getMax() reports the controller's maximum level,
 * and setValue() writes the chosen level through the shared BrightnessController instance. Unless
 * extended flag 34 is set, getMax() first switches the system brightness mode to manual if it is
 * anything else, and a mode that cannot be read counts as manual.
 */
package com.landetro.xedge.xposed;

import android.content.ContentResolver;
import android.provider.Settings;

/**
 * 屏幕亮度调节滑块
 */
class BrightnessSliderBinding extends EventDispatcher.SwipeGesture {
    final EventDispatcher dispatcher;
    final ContentResolver contentResolver;
    final BrightnessController brightnessSetting;
    BrightnessSliderBinding(EventDispatcher eventDispatcher, CharSequence name) {
        eventDispatcher.super(name);
        dispatcher = eventDispatcher;
        contentResolver = dispatcher.getContext().getContentResolver();
        brightnessSetting = BrightnessController.getInstance(dispatcher.getContext(), true);
    }
    @Override
    protected int getMax() {
        // 未开启选项 34 时，先切换到手动亮度模式
        if (!dispatcher.getSettings().isExtendedFlagSet(34)
                && ContentHelper.SystemSettings.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            // This runs in getMax(), before any value is set, so the levels the slider writes
            // apply in manual mode.
            ContentHelper.SystemSettings.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
        return brightnessSetting.getMaxLevel();
    }
    @Override
    protected void setValue(int value) {
        brightnessSetting.setLevel(dispatcher.getContext(), value);
    }
}
