/*
 * Moves the screen brightness between discrete levels in one of two ways. The first writes the
 * integer system brightness setting through a precomputed curve table. The second, on Android 12
 * and later, reads and writes the display's float brightness through hidden DisplayManager
 * methods. getInstance keeps one cached controller per table resolution and builds it lazily under
 * a class lock. Any failed or out-of-range float read or write clears both cached instances and
 * turns float mode off for the rest of the process, so the next getInstance call builds a table
 * controller. Both variants map levels on a square curve, so low levels change brightness in small
 * steps.
 */
package com.landetro.xedge.xposed;

import android.content.ContentResolver;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.provider.Settings;

import de.robv.android.xposed.XposedHelpers;

import app.util.BrightnessSettings;
import app.util.DebugLog;

import java.lang.reflect.Method;

abstract class BrightnessController {
    /**
     * Float brightness is only considered from Android 11 onward; createController additionally
     * requires Android 12.
     */
    private static final boolean floatSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

    /**
     * Starts equal to floatSupported and is only ever set to false, by clearCache.
     */
    private static boolean useFloatBrightness = floatSupported;


    /**
     * Called from FloatBrightness after a failed read or write; clearing takes the class lock so
     * it cannot interleave with getInstance's locked creation.
     */
    static void resetCache() {
        clearCache();
    }

    private static void clearCache() {
        synchronized (BrightnessController.class) {
            useFloatBrightness = false;
            // Dropping both instances makes the next getInstance build fresh controllers, which
            // are now table controllers.
            lowResInstance = highResInstance = null;
        }
    }



    static BrightnessController getInstance(Context context, boolean useHighResTable) {
        if (useHighResTable) {
            // Checked once without the lock as a fast path and again inside it, so that only one
            // thread creates the instance.
            if (highResInstance == null) {
                synchronized (BrightnessController.class) {
                    // Double Check
                    if (highResInstance == null) {
                        highResInstance = createController(context, true);
                    }
                }
            }
            return highResInstance;
        }

        if (lowResInstance == null) {
            synchronized (BrightnessController.class) {
                // Double Check
                if (lowResInstance == null) {
                    lowResInstance = createController(context, false);
                }
            }
        }
        return lowResInstance;
    }

    private static BrightnessController createController(Context context, boolean useHighResTable) {
        BrightnessController controller;
        // The table is used once float mode has been dropped or when the platform is below Android
        // 12.
        if (!useFloatBrightness || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            controller = new TableBrightness(useHighResTable);
        } else {
            try {
                controller = new FloatBrightness(useHighResTable);
                // Reads the current float brightness once as a probe before the controller is
                // handed out.
                float value = ((FloatBrightness) controller).getFloatBrightness(context);
                // A reading above 1 is outside the float range, and a failed read has already
                // cleared float mode; either way float mode is dropped.
                if (value > 1 || !useFloatBrightness) {
                    DebugLog.info("Invalid brightness float: " + value);
                    // This runs inside getInstance's synchronized block; the lock is reentrant,
                    // and getInstance then stores the table controller returned here.
                    clearCache();
                    controller = new TableBrightness(useHighResTable);
                }
            } catch (Throwable t) {
                // Any failure, such as the hidden DisplayManager methods not being found, also
                // falls back to the table.
                DebugLog.logThrowable(t);
                clearCache();
                controller = new TableBrightness(useHighResTable);
            }
        }
        return controller;
    }

    public abstract int getMaxLevel();

    public static void setBrightness(Context context, int value) {
        // Writes a raw setting value directly, bypassing both the level table and the float path.
        ContentHelper.SystemSettings.putInt(
                context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                value
        );
    }

    public boolean isAutoBrightness(Context context) {
        return ContentHelper.SystemSettings.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) ==
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    public void setAutoBrightness(Context context, boolean autoMode) {
        // Writes only when the mode actually changes; a missing setting reads as manual.
        if (isAutoBrightness(context) != autoMode) {
            ContentHelper.SystemSettings.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    autoMode ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
    }

    public abstract void setLevel(Context context, int level);

    /**
     * Clamps to 0..getMaxLevel(); for example, with a maximum of 16, -3 becomes 0 and 20 becomes
     * 16.
     */
    int clampLevel(int level) {
        int maxLevel = getMaxLevel();
        if (level <= 0) {
            level = 0;
        } else if (level >= maxLevel) {
            level = maxLevel;
        }
        return level;
    }

    public abstract void stepBrightness(Context context, boolean increase);


    // BrightnessController.FloatBrightness ****************************************************************

    private static class FloatBrightness extends AbstractFloatBrightness {
        private final Method getBrightnessMethod, setBrightnessMethod;

        FloatBrightness(boolean useHighResTable) {
            // High resolution gives 64 float levels, low resolution gives 16.
            super(useHighResTable ? 64 : 16);
            // Hidden methods that take a display id; a failed lookup throws out of the
            // constructor, and createController catches it.
            getBrightnessMethod = XposedHelpers.findMethodExact(DisplayManager.class, "getBrightness", int.class);
            setBrightnessMethod = XposedHelpers.findMethodExact(DisplayManager.class, "setBrightness", int.class, float.class);
        }

        protected float getFloatBrightness(Context context) {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager != null) {
                try {
                    // Display id 0 is the default display.
                    return (float) getBrightnessMethod.invoke(displayManager, 0);
                } catch (Throwable t) {
                    DebugLog.logThrowable(t);
                }
            }
            // On any failure float mode is abandoned and 0.5 is returned; createController detects
            // this through useFloatBrightness.
            resetCache();
            return 0.5f;
        }

        protected void setFloatBrightness(Context context, float value) {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager != null) {
                try {
                    setBrightnessMethod.invoke(displayManager, 0, value);
                    // Reads the value back to verify it. The comparison is exact, so any value the
                    // display rounds or rejects stops later instances from using float mode.
                    float brightness = getFloatBrightness(context);
                    if (brightness != value) {
                        resetCache();
                        DebugLog.info("Failed to set brightness to " + value + ", brightness: " + brightness);
                    }
                    return;
                } catch (Throwable t) {
                    DebugLog.logThrowable(t);
                }
            }
            resetCache();
        }
    }


    // BrightnessController.AbstractFloatBrightness ********************************************************

    private static abstract class AbstractFloatBrightness extends BrightnessController {
        private final int maxLevel;

        AbstractFloatBrightness(int maxLevel) {
            this.maxLevel = maxLevel;
        }

        private int toLevel(float value) {
            // Inverse of toFloat, truncated: with maxLevel 16 and value 0.3, sqrt(0.3*256)=8.76,
            // which gives level 8.
            return clampLevel((int) Math.sqrt(value * maxLevel * maxLevel));
        }

        private float toFloat(int level) {
            // Square curve: level 8 of 16 gives 64/256 = 0.25; results are clamped to 0..1, so
            // level 17 also gives 1.
            float v = (float) (level * level) / (maxLevel * maxLevel);
            return v <= 0 ? 0 : (v >= 1 ? 1 : v);
        }

        protected abstract float getFloatBrightness(Context context);

        protected abstract void setFloatBrightness(Context context, float brightness);

        public void stepBrightness(Context context, boolean increase) {
            float brightness = getFloatBrightness(context);
            int level = toLevel(brightness);
            float f;

            if (increase) {
                // Going up: at the top level the next value clamps to 1, which is not brighter, so
                // nothing is written.
                level++;
                f = toFloat(level);
                if (f <= brightness) return;
            } else {
                // Going down: if the brightness sits on its level's value, step one level lower;
                // if it lies between levels, the truncated level is already lower. For example,
                // 0.3 at 16 levels gives level 8, and 0.25 is written.
                f = toFloat(level);
                if (f >= brightness) {
                    level--;
                    f = toFloat(level);
                }
                // At level 0 with brightness 0, nothing changes.
                if (f >= brightness) return;
            }
            setFloatBrightness(context, f);
        }

        @Override
        public int getMaxLevel() { return maxLevel; }

        public void setLevel(Context context, int level) {
            // The level is not clamped here, but toFloat keeps the result within 0..1.
            setFloatBrightness(context, toFloat(level));
        }
    }


    // BrightnessController.TableBrightness ****************************************************************

    private static class TableBrightness extends BrightnessController {
        private final static int minBrightness = BrightnessSettings.MIN_BRIGHTNESS;
        private final static int maxBrightness = BrightnessSettings.MAX_BRIGHTNESS;

        /**
         * Entry i is the setting value for level i, from minBrightness at 0 to maxBrightness at
         * the last index.
         */
        private final int[] table;

        TableBrightness(boolean useHighResTable) {
            table = buildTable(useHighResTable ? 32 : 16);
        }

        /**
         * Returns the first level whose value is at least the brightness, which rounds up between
         * entries; values above every entry map to the last level.
         */
        private int findIndex(int brightness) {
            for (int i = 0; i < table.length; i++) {
                if (table[i] >= brightness) return i;
            }
            return table.length - 1;
        }

        /**
         * Out-of-range levels take the value at the nearer end of the table.
         */
        private int levelToValue(int level) {
            if (level <= 0) {
                return table[0];
            } else if (level >= table.length) {
                return table[table.length - 1];
            } else {
                return table[level];
            }
        }

        private static int[] buildTable(int maxLevel) {
            int[] table = new int[maxLevel + 1];
            // calc coefficient
            float k = (float) (maxBrightness - minBrightness) / (maxLevel * maxLevel);
            table[0] = minBrightness;
            table[maxLevel] = maxBrightness;
            for (int level = 1; level < maxLevel; level++) {
                // Quadratic rise from the minimum. A level whose truncated value would not exceed
                // the previous one is raised to previous + 1, so levels 0..maxLevel-1 stay
                // strictly increasing and every step moves the brightness.
                int v = (int) (k * level * level + (float) minBrightness);
                table[level] = v <= table[level - 1] ? (table[level - 1] + 1) : v;
            }
            return table;
        }

        public int getMaxLevel() { return table.length - 1; }

        public void setLevel(Context context, int level) {
            int v = levelToValue(level);
            ContentHelper.SystemSettings.putInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    v
            );
        }

        public void stepBrightness(Context context, boolean increase) {
            ContentResolver cr = context.getContentResolver();
            // A missing setting reads as the middle table entry.
            int brightness = ContentHelper.SystemSettings.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, table[table.length / 2]);
            // Because findIndex rounds up, a brightness of 50 between entries 40 and 60 gets the
            // level holding 60.
            int level = findIndex(brightness);
            int v;

            // Going up from the rounded-up level, the next entry is always higher, except at the
            // top of the table, where the same last entry is returned and the step is skipped.
            if (increase) {
                level++;
                v = levelToValue(level);
                if (v <= brightness) return;
            } else {
                // Going down, the rounded-up entry is never lower, so the level drops by one; in
                // the 50 example, 40 is written, and at level 0 nothing changes.
                v = levelToValue(level);
                if (v >= brightness) {
                    level--;
                    v = levelToValue(level);
                }
                if (v >= brightness) return;
            }
            ContentHelper.SystemSettings.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, v);
        }
    }

    /**
     * Created lazily, one per table resolution; clearCache resets both.
     */
    private static BrightnessController lowResInstance = null;
    private static BrightnessController highResInstance = null;
}
