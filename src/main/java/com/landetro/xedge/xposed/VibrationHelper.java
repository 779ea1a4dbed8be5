/*
 * Plays haptic feedback chosen by a vibration setting. vibrate reads the type: 0 turns it off, 1
 * plays a timed vibration of a configured length, and other values try, in turn, the haptic
 * feedback method of the target object through reflection, a predefined VibrationEffect on Android
 * O and later, and a fixed-length vibration. Reflected methods are looked up once and kept in
 * fields. Without a vibrator, vibrate and vibrateMillis return without doing anything.
 */
package com.landetro.xedge.xposed;

import app.EdgeSettings;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;

import de.robv.android.xposed.XposedHelpers;

import app.util.AppConstants;
import app.util.DebugLog;

import java.lang.reflect.Method;

class VibrationHelper extends ClassHelper {
    /**
     * Object whose haptic feedback method is invoked; its class is handed to ClassHelper for the
     * method lookup.
     */
    private final Object target;
    private final EdgeSettings settings;
    private final Vibrator vibrator;
    /**
     * Null below Lollipop or when there is no vibrator.
     */
    private final AudioAttributes audioAttributes;
    /**
     * Cached after the first lookup; which method it holds depends on the API level.
     */
    private Method performHapticMethod = null;
    private Method effectFactoryMethod = null;

    VibrationHelper(Object target, Class<?> targetClass, Context context, EdgeSettings settings) {
        super(targetClass);
        this.target = target;
        this.settings = settings;
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // A device with no vibrator leaves vibrator null, which vibrate and vibrateMillis check
        // first.
        if (vibrator != null && vibrator.hasVibrator()) {
            this.vibrator = vibrator;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .build();
            }
            else {
                this.audioAttributes = null;
            }
        }
        else {
            this.vibrator = null;
            this.audioAttributes = null;
            DebugLog.info("No vibrator.");
        }
    }

    /**
     * Returns the framework's result, or false when the lookup or the call throws, so vibrate
     * falls back to a direct vibration.
     */
    private boolean performHaptic(int type) {
        // maps the vibration setting to a haptic feedback constant of the framework
        int hapticEffect;
        switch (type) {
            // 17 is a framework haptic constant that the SDK does not name; any other type uses
            // KEYBOARD_TAP.
            case 3: hapticEffect = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? 17 : HapticFeedbackConstants.KEYBOARD_TAP); break;
            // CLOCK_TICK needs Lollipop; older versions use KEYBOARD_TAP.
            case 4: hapticEffect = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? HapticFeedbackConstants.CLOCK_TICK : HapticFeedbackConstants.KEYBOARD_TAP); break;
            case 5: hapticEffect = HapticFeedbackConstants.LONG_PRESS; break;
            default: hapticEffect = HapticFeedbackConstants.KEYBOARD_TAP; break;
        }

        boolean ok = false;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10
                // From Android 10 the method is called with the effect, true and this app's
                // package name.
                if (performHapticMethod == null) performHapticMethod = findBestMethod("performHapticFeedback", int.class, boolean.class, String.class);
                ok = (boolean)performHapticMethod.invoke(target, hapticEffect, true, AppConstants.PACKAGE_NAME);
            }
            else {
                if (performHapticMethod == null) performHapticMethod = getDeclaredMethod("performHapticFeedbackLw");
                // Before Android 10 the method found by name is called with null first, then the
                // effect and true.
                ok = (boolean)performHapticMethod.invoke(target, null, hapticEffect, true);
            }
        }
        catch (Throwable e) {
            DebugLog.logThrowable(e);
        }

        return ok;
    }

    private void vibrateLegacy(int type) {
        // Type 5 vibrates for 50 ms; every other type for 20 ms.
        int milliseconds = (type == 3 ? 20 : (type == 4 ? 20 : (type == 5 ? 50 : 20)));
        vibrateMillis(milliseconds);
    }

    private void vibrateCustomDuration() {
        // Setting 6 gives the length, 50 ms by default, capped at 100 ms; a stored 250 plays for
        // 100 ms.
        int milliseconds = settings.getValueOr(6, 50);
        if (milliseconds > 100) milliseconds = 100;
        vibrateMillis(milliseconds);
    }

    /**
     * Any failure is rethrown unchecked so vibrate can catch it and fall back to vibrateLegacy.
     */
    private void vibratePredefined(int type) {
        // Stays EFFECT_CLICK where the effect for the type needs a newer API level.
        int predefinedEffect = VibrationEffect.EFFECT_CLICK;

        if (type == 3) predefinedEffect = VibrationEffect.EFFECT_DOUBLE_CLICK;
        else if (type == 4) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) predefinedEffect = VibrationEffect.EFFECT_TICK;
        }
        else if (type == 5) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) predefinedEffect = VibrationEffect.EFFECT_HEAVY_CLICK;
        }

        try {
            VibrationEffect effect;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                effect = VibrationEffect.createPredefined(predefinedEffect);
            }
            else {
                // hidden VibrationEffect.get(int)
                if (effectFactoryMethod == null) effectFactoryMethod = XposedHelpers.findMethodExact(VibrationEffect.class, "get", int.class);
                effect = (VibrationEffect)effectFactoryMethod.invoke(null, predefinedEffect);
            }

            vibrator.vibrate(effect, audioAttributes);
        }
        catch (Throwable e) {
            // Rethrows the original throwable unwrapped; writing it as a throw statement lets the
            // method end without a return value.
            throw sneakyThrow(e);
        }
    }

    void vibrate() {
        if (this.vibrator == null) return;

        // Setting 34 selects the type, 0 by default, which turns vibration off.
        int type = settings.getValueOr(34, 0);
        if (type == 0) return;

        // Type 1 skips haptic feedback and plays the configured length directly.
        if (type == 1) vibrateCustomDuration();
        else if (!performHaptic(type)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    vibratePredefined(type);
                    // Return so a successful predefined effect is not followed by the timed
                    // fallback.
                    return;
                }
                catch (Throwable e) {
                    // fall back to a plain timed vibration
                }
            }
            vibrateLegacy(type);
        }
    }

    /**
     * Also used on its own for a timed vibration; from Android O it plays a one-shot effect at
     * default amplitude with the sonification attributes.
     */
    void vibrateMillis(int milliseconds) {
        if (this.vibrator == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect effect = VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
            this.vibrator.vibrate(effect, this.audioAttributes);
        }
        else {
            this.vibrator.vibrate(milliseconds);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
