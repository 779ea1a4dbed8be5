/*
 * Static helpers used across the app: array search and element moves, hex encoding with a
 * low-nibble-first digit order, integer-string stepping, lookups of Android system resources and
 * key labels, a cached call-stack probe, and intent launching that logs failures instead of
 * throwing. The methods do not depend on each other's results. The only shared mutable state is
 * the cached probe result and one Random instance. hexToBytes reads exactly the format bytesToHex
 * writes, so the two must change together.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;

import com.landetro.xedge.R;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class AppUtils implements AppConstants {

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private static final byte[] EMPTY_BYTES = new byte[0];
    private static final char[] HEX_DIGITS = new char[]{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    /**
     * -1 means not yet probed. After the first detectHookFramework call it holds 0 to 3 and is
     * never recomputed.
     */
    private static int hookState = -1;
    private static final Random random = new Random();

    public static int indexOf(final int[] array, final int value) {
        for (int i = 0, len = array.length; i < len; ++i) {
            if (array[i] == value) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Only the first size slots are scanned, so a partly filled array can be passed. A null object
     * is matched by identity against null slots instead of through equals.
     */
    public static int indexOfObject(Object[] array, Object object, final int size) {
        int i;
        if (object != null) {
            for (i = 0; i < size; ++i) {
                if (object.equals(array[i])) {
                    return i;
                }
            }
        } else {
            for (i = 0; i < size; ++i) {
                if (array[i] == null) {
                    return i;
                }
            }
        }

        return -1;
    }

    // "splice" a single element from one index to another.
    public static void moveElement(Object[] array, final int src, final int target) {
        if (src == target) return;

        Object temp = array[src];
        if (src > target) {
            // Shift back.
            System.arraycopy(array, target, array, target + 1, src - target);
        } else {
            // Moving forward, the elements after src slide one place left over the vacated slot,
            // and then temp lands at target.
            System.arraycopy(array, src + 1, array, src, target - src);
        }

        array[target] = temp;
    }

    /**
     * Expects the array sorted ascending. A miss returns the insertion point as -(low + 1). For
     * {2,5,9} and key 6: mid 1 (5) moves low to 2, mid 2 (9) moves high to 1, and the loop ends
     * with -3.
     */
    public static int binarySearch(int[] array, int key) {
        int low = 0, high = array.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midVal = array[mid];

            int cmp = midVal - key;

            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }

        return -(low + 1);  // key not found.
    }

    /**
     * Assumes min <= max. Otherwise a value below min still returns min, even though min exceeds
     * max.
     */
    public static int clamp(int value, int min, int max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }

        return value;
    }

    /**
     * Uses local time: eight date digits, an underscore, then six time digits. The fields run from
     * largest to smallest, so the strings sort in time order.
     */
    public static String getTimestampString() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    }

    /**
     * Each pair of characters yields one byte, with the first character as the low nibble to
     * mirror bytesToHex. For example, "F1" gives low 15 and high 1, so (1 << 4) | 15 = 0x1F. Only
     * digits and uppercase A-F pass; anything else, including lowercase, throws. An odd trailing
     * character is dropped because len is length / 2.
     */
    public static byte[] hexToBytes(String data) {
        if (data == null || data.length() == 0) {
            return EMPTY_BYTES;
        }

        final int len = data.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; ++i) {
            int lowNibble = data.charAt(i * 2);
            if (lowNibble >= '0' && lowNibble <= '9') {
                lowNibble -= '0';
            } else if (lowNibble >= 'A' && lowNibble <= 'F') {
                lowNibble -= 'A';
                lowNibble += 10;
            } else {
                throw new InvalidParameterException("Invalid data: " + data);
            }

            int highNibble = data.charAt(i * 2 + 1);
            if (highNibble >= '0' && highNibble <= '9') {
                highNibble -= '0';
            } else if (highNibble >= 'A' && highNibble <= 'F') {
                highNibble -= 'A';
                highNibble += 10;
            } else {
                throw new InvalidParameterException("Invalid data: " + data);
            }

            bytes[i] = (byte) ((highNibble << 4) | lowNibble);
        }

        return bytes;
    }

    public static String decrement(String num) {
        // Non-integer text throws NumberFormatException. Null passes through as null.
        return num == null ? null : Integer.toString(Integer.parseInt(num) - 1);
    }

    /**
     * Writes the low nibble first, so 0x1F becomes "F1", not "1F". An empty or null array gives
     * "".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder(bytes.length);

        for (byte b : bytes) {
            builder.append(HEX_DIGITS[b & 0xf]);
            // The mask after the shift drops the sign-extended bits, so a negative byte still maps
            // to two digits. For example, 0x9A gives 'A' then '9'.
            builder.append(HEX_DIGITS[(b >> 4) & 0xf]);
        }

        return builder.toString();
    }

    // 0: click, 1: double click, 2: long press.
    public static String getPressLabel(Context context, int type) {
        int labelRes;

        switch (type) {
            case 0:
                labelRes = R.string.key_click;
                break;

            case 1:
                labelRes = R.string.key_double_click;
                break;

            case 2:
                labelRes = R.string.key_long_press;
                break;

            // Any other type gives null, not a fallback label, so callers must check for it.
            default:
                return null;
        }

        return context.getString(labelRes);
    }

    /**
     * Eight common keys get localized labels. Any other code falls back to the platform's constant
     * name from keyCodeToString.
     */
    public static String getKeyName(Context context, int code) {
        int resId;
        switch (code) {
            case KeyEvent.KEYCODE_HOME:
                resId = R.string.key_home;
                break;

            case KeyEvent.KEYCODE_BACK:
                resId = R.string.key_back;
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                resId = R.string.key_volume_up;
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                resId = R.string.key_volume_down;
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK:
                resId = R.string.key_headset_hook;
                break;

            case KeyEvent.KEYCODE_MENU:
                resId = R.string.key_menu;
                break;

            case KeyEvent.KEYCODE_APP_SWITCH:
                resId = R.string.key_recent_apps;
                break;

            case KeyEvent.KEYCODE_POWER:
                resId = R.string.key_power;
                break;

            default:
                return KeyEvent.keyCodeToString(code);
        }

        return context.getString(resId);
    }

    public static int getSystemDimen(String name) {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier(name, "dimen", "android");

        // getIdentifier returns 0 when the name is absent. That makes 0 the not-found result,
        // which cannot be told apart from a real zero dimension.
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }

        return 0;
    }

    public static int getSystemInt(String name, int defaultVal) {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier(name, "integer", "android");

        if (id > 0) {
            return resources.getInteger(id);
        }

        // Absent names return the caller's default rather than throwing.
        return defaultVal;
    }

    public static String getSystemString(String name) {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier(name, "string", "android");

        if (id > 0) {
            return resources.getString(id);
        }

        // Absent names give null.
        return null;
    }

    public static String increment(String num) {
        // Same parsing rules as decrement: null passes through, and non-integer text throws.
        return num == null ? null : Integer.toString(Integer.parseInt(num) + 1);
    }

    /**
     * Walks the current call stack once and caches the answer. It returns 3 when a frame's class
     * name contains either of the first two markers, 2 for the third marker, 1 when only the
     * package prefix matched, and 0 otherwise. The first two checks break immediately, so they win
     * even if a prefix match appeared on an earlier frame.
     */
    public static int detectHookFramework() {
        if (hookState == -1) {
            StackTraceElement[] trace = new Throwable().getStackTrace();
            hookState = 0;
            boolean xposedFound = false;

            for (StackTraceElement e : trace) {
                String name = e.getClassName();
                if (name.contains("LspHooker") || name.contains("lsposed")) {
                    hookState = 3;
                    break;
                }
                if (name.contains("elderdrivers")) {
                    hookState = 2;
                    break;
                }
                if (!xposedFound && name.startsWith("de.robv.android.xposed")) {
                    xposedFound = true;
                }
            }

            // The prefix match counts only when no stronger marker ended the scan.
            if (xposedFound && hookState == 0) {
                hookState = 1;
            }
        }

        return hookState;
    }

    /**
     * Checks the permissions the package's manifest requests, not whether they are granted. Any
     * failure is logged and gives false. This includes a missing package and a package that
     * requests nothing, where the array is null and the loop throws.
     */
    public static boolean requestsPermission(Context context, String pkgName, String permission) {
        if (context != null && pkgName != null && permission != null) try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            for (String p : pi.requestedPermissions) {
                if (permission.equals(p)) {
                    return true;
                }
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }

        return false;
    }

    public static int randomInt() {
        return random.nextInt();
    }

    public static int nowSeconds() {
        // Epoch seconds, truncated to int.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static void startActivitySafely(Context context, Intent intent) {
        // NEW_TASK lets a non-Activity context start the intent, and SINGLE_TOP reuses an instance
        // already on top. The flags are added to the caller's own intent object.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        try {
            context.startActivity(intent);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    public static void launchApp(Context context, String pkgName) {
        // This returns null when the package has no launcher entry. That case is logged, not
        // thrown.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);

        if (intent != null) {
            startActivitySafely(context, intent);
        } else {
            DebugLog.info("Main activity not found: " + pkgName);
        }
    }

    public static void openAppSettings(Context context, String pkgName) {
        // Builds a package-scheme URI so the system opens the details screen for that package.
        Uri uri = Uri.fromParts("package", pkgName, null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);

        startActivitySafely(context, intent);
    }

    public static void openStoreListing(Activity activity, final String pkgName) {
        // The store-scheme URI is tried first.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // The store app is pinned only for this app's own package. Other packages let the system
        // pick a handler.
        if (PACKAGE_NAME.equals(pkgName)) {
            intent.setPackage("com.android.vending");
        }

        try {
            activity.startActivity(intent);
        } catch (Throwable t) {
            // If no activity accepts the store URI, the same id is opened as a web page. A failure
            // there is swallowed without logging.
            try {
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+pkgName));
                intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                activity.startActivity(intent2);
            } catch (Throwable ignored) {}
        }
    }

}
