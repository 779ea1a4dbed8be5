/*
 * Creates home-screen shortcuts that launch ActivityPerformAction with a serialized Action, and
 * turns shortcut results returned by other apps back into Actions. Actions are written into the
 * launch Intent through IntentParcel and read back by readAction. parseShortcutResult first tries
 * the legacy EXTRA_SHORTCUT_* extras and then, from Android O, a launcher pin request. A result
 * that points back at this app's own launch activity decodes to its embedded Action; any other
 * shortcut is wrapped as an Action.ShortcutIntentAction with the best icon and label available.
 */
package app.util;

import app.Action;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;

import com.landetro.xedge.ui.ActivityPerformAction;

import app.drawable.ViewUtils;

public class ShortcutHelper implements AppConstants {
    /**
     * The shortcut id is the current time in milliseconds as hex, so calls made in different
     * milliseconds get different ids.
     */
    private static ShortcutInfo createShortcutInfo(Context context, Intent intent, Bitmap bitmap, String label) {
        return new ShortcutInfo.Builder(context, Long.toHexString(System.currentTimeMillis()))
                .setIntent(intent)
                .setIcon(Icon.createWithBitmap(bitmap))
                .setShortLabel(label)
                .build();
    }

    public static Intent createInstallIntent(Context context, Action action) {
        return buildInstallIntent(
                context,
                createActionIntent(action),
                ViewUtils.iconToBitmap(action, context),
                action.getLabel(context).toString()
        );
    }

    /**
     * Produces the legacy install payload; installShortcut adds the broadcast action name.
     */
    private static Intent buildInstallIntent(Context context, Intent intent, Bitmap bitmap, String label) {
        final Intent installIntent = new Intent();
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        return installIntent;
    }

    /**
     * Returns null unless the intent targets ActivityPerformAction in PACKAGE_NAME and its decoded
     * Action has a non-zero actionId, so callers fall back to wrapping the intent.
     */
    private static Action parseShortcutAction(Intent intent) {
        if (intent != null) {
            android.content.ComponentName component = intent.getComponent();
            if (component != null && PACKAGE_NAME.equals(component.getPackageName()) && ActivityPerformAction.class.getName().equals(component.getClassName())) {
                Action action = readAction(intent);
                if (action.actionId != 0) {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * The legacy extras are tried first; if they yield null, the pin-request path runs, and it
     * returns null below Android O.
     */
    public static Action parseShortcutResult(Intent data, Context context, String defaultLabel) {
        Action action = parseInstallIntent(data, context, defaultLabel);
        return action == null ? parsePinRequest(data, context) : action;
    }

    private static Action parseInstallIntent(Intent data, Context context, String defaultLabel) {
        // No shortcut intent means the result did not use the legacy extras, so returning null
        // hands off to parsePinRequest.
        Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

        if (intent == null) {
            DebugLog.info("No result data got!");
            return null;
        }

        Action action = parseShortcutAction(intent);
        if (action != null) {
            return action;
        }

        String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        Intent.ShortcutIconResource iconRes = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);

        // Icon preference: first a resource reference, then a bitmap, then the default label form.
        if (iconRes != null) {
            return new Action.ShortcutIntentAction(intent, name, iconRes);
        } else {
            Bitmap bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            if (bitmap != null) {
                return new Action.ShortcutIntentAction(intent, name, bitmap, context);
            } else {
                return new Action.ShortcutIntentAction(intent, name, defaultLabel);
            }
        }
    }

    @android.annotation.TargetApi(android.os.Build.VERSION_CODES.O)
    private static Action parsePinRequest(Intent intent, Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return null;
        }

        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        if (launcherApps == null) {
            return null;
        }

        LauncherApps.PinItemRequest req = launcherApps.getPinItemRequest(intent);
        if (req == null) {
            return null;
        }

        ShortcutInfo info = req.getShortcutInfo();
        if (info == null) {
            return null;
        }

        Intent shortcutIntent = info.getIntent();
        if (shortcutIntent == null) {
            return null;
        }

        Action action = parseShortcutAction(shortcutIntent);
        if (action != null) {
            return action;
        }

        // The label falls back from the short label to the long one; if both are missing it stays
        // null.
        Drawable icon = launcherApps.getShortcutIconDrawable(info, 0);
        CharSequence chars = info.getShortLabel();
        if (chars == null) {
            chars = info.getLongLabel();
        }
        String label = chars == null ? null : chars.toString();
        return new Action.ShortcutIntentAction(shortcutIntent, label, ViewUtils.toBitmap(icon), context);
    }

    private static void writeActionToIntent(Intent intent, Action action) {
        new IntentParcel(intent).start().writeAction(action).commit();
    }

    /**
     * Below Android O, or when the launcher cannot pin, the legacy install broadcast is sent;
     * otherwise the system pin request is used with no callback.
     */
    public static void installShortcut(Context context, Action action) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            context.sendBroadcast(createInstallIntent(context, action).setAction("com.android.launcher.action.INSTALL_SHORTCUT"));
        } else {
            ShortcutManager manager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);

            if (manager == null || !manager.isRequestPinShortcutSupported()) {
                context.sendBroadcast(createInstallIntent(context, action).setAction("com.android.launcher.action.INSTALL_SHORTCUT"));
            } else {
                ShortcutInfo info = createShortcutInfo(
                        context,
                        createActionIntent(action),
                        ViewUtils.iconToBitmap(action, context),
                        action.getLabel(context).toString()
                );
                manager.requestPinShortcut(info, null);
            }
        }
    }

    /**
     * A "data" string extra takes precedence over the indexed extras that IntentParcel writes.
     */
    public static Action readAction(Intent intent) {
        String str = intent.getStringExtra("data");
        if (str != null) {
            return Action.fromString(str);
        }

        IntentParcel parcel = new IntentParcel(intent);
        Action action = parcel.rewind() ? parcel.readAction() : Action.getDefault();
        parcel.finish();
        return action;
    }

    public static Intent createActionIntent(Action action) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        writeActionToIntent(intent, action);

        // NEW_TASK together with MULTIPLE_TASK lets the activity start from a non-activity context
        // and opens a new task on every launch.
        intent.setComponent(new ComponentName(PACKAGE_NAME, ActivityPerformAction.class.getName()))
                .setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        return intent;
    }
}
