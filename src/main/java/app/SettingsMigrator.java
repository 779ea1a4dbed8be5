/*
 * Runs first-install defaults and version-stepped settings upgrades, keeping its progress in
 * IntPrefs. Slot 0 flags whether the defaults were applied, and slot 2 holds the last version
 * migrated to. Each upgrade block runs only when the stored version is below its threshold, and
 * afterwards the version is set to 81 so the blocks are skipped next time. A throwable stops the
 * remaining steps and is logged, and any marker not yet written keeps its old value, so that step
 * is retried on the next call.
 */
package app;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import app.util.AppConstants;
import app.util.DebugLog;

public class SettingsMigrator {
    public static void migrate(ConfigController controller, Context context) {
        final IntPrefs ip = IntPrefs.getInstance();
        try {
            // The marker is written only after applyDefaults returns, so a failure partway through
            // reruns all the defaults later.
            if (ip.get(0) == 0) {
                applyDefaults(controller, context);
                ip.set(0, 1);
            }

            // A stored version of 0 sends every upgrade block below through, one after another.
            final int version = ip.get(2);
            if (version < 81) {
                applyUpgrades(controller, context, ip, version);
                ip.set(2, 81);
            }
        } catch (Throwable ie) {
            DebugLog.logThrowable(ie);
        }
    }

    private static void applyDefaults(ConfigController controller, Context context) {
        controller.resetKey(context, KeyEvent.KEYCODE_VOLUME_UP);
        controller.resetKey(context, KeyEvent.KEYCODE_VOLUME_DOWN);
        controller.resetKey(context, KeyEvent.KEYCODE_BACK);
        controller.resetKey(context, KeyEvent.KEYCODE_HOME);
        controller.resetKey(context, KeyEvent.KEYCODE_APP_SWITCH);
        controller.resetKey(context, KeyEvent.KEYCODE_MENU);
        controller.resetKey(context, KeyEvent.KEYCODE_HEADSETHOOK);
        controller.setFlag(context, 4, true);
        controller.setFlag(context, 6, true);
        controller.setFlag(context, 7, true);
        controller.setFlag(context, 8, true);
        controller.setFlag(context, 24, true);
        controller.setFlag(context, 27, true);
        controller.setIntValue(context, 7, 67);
        controller.setColors(context, new int[]{-3139818, -24576, -16089593, -16611119});
    }

    private static void applyUpgrades(ConfigController controller, Context context, IntPrefs ip, int version) {
        DebugLog.info("New version: " + AppConstants.VERSION_NAME);

        // The thresholds are cumulative: for example, a stored version of 40 skips this block but
        // runs the <47 and <56 blocks.
        if (version < 32) {
            if (controller.getValue(24) == 0) {
                // ORs bit 0x40 into value 7, so for example 3 becomes 3 | 64 = 67. This happens
                // only while value 24 is still 0.
                controller.setIntValue(context, 7, controller.getValue(7) | 0x40);
                controller.setIntValue(context, 24, 983055);
            }
        }

        if (version < 47) {
            // The stored value 19, or -1 when it is absent, is copied into both 30 and 31. Value
            // 33 takes value 2 or the fixed fallback.
            final int c = controller.getValueOr(19, -1);
            controller.setIntValue(context, 30, c);
            controller.setIntValue(context, 31, c);
            controller.setIntValue(context, 33, controller.getValueOr(2, -16764873));
        }

        if (version < 56) {
            controller.setIntValue(context, 34, controller.isExtendedFlagSet(5) ? 1 : 0);
            // Each preference write is caught on its own, so a failure here doesn't skip the step
            // below or the version bump in migrate.
            try {
                ip.set(4, 1);
                DebugLog.info("set style");
            } catch (Throwable ie) {
                DebugLog.logThrowable(ie);
            }
            // Runs only on Android 10 (Q) and later, and only while slot 1 is still 0, so a value
            // already chosen is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ip.get(1) == 0) {
                try {
                    ip.set(1, 4);
                    DebugLog.info("set auto dark mode.");
                } catch (Throwable ie) {
                    DebugLog.logThrowable(ie);
                }
            }
        }

    }
}
