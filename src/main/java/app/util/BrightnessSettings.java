/*
 * Reads the system's manual brightness setting through the content resolver, and names the ends of
 * its scale: the platform's default lowest setting and the top value 255.
 */
package app.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The manual screen brightness, on the scale of Settings.System.SCREEN_BRIGHTNESS.
 */
public class BrightnessSettings {
    /** The platform's default lowest setting (config_screenBrightnessSettingMinimum). */
    public static final int MIN_BRIGHTNESS = 10;
    public static final int MAX_BRIGHTNESS = 255;

    /**
     * -1 when the setting cannot be read.
     */
    public static int getBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }
}
