/*
 * A trampoline activity with no UI of its own, which finishes itself on first resume. onCreate
 * handles an import request, or else offers the intent to BinderService. Failing both, it reads an
 * action from the shortcut intent and performs it after 200 ms. performActionDelayed launches
 * app-related actions directly only when isModuleActivated is false. In every other case it
 * forwards the action through Action.send or sendDelayed.
 */
package com.landetro.xedge.ui;

import app.Action;
import app.Action.ActivityComponentAction;
import app.Action.ActivityIntentAction;
import app.Action.AppAction;
import app.Action.ComponentAction;
import app.Action.IntentAction;
import app.Action.PackageAction;
import app.Action.ShortcutAction;
import app.FileSync;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.landetro.xedge.ApplicationMain;
import com.landetro.xedge.service.BinderService;

import app.util.AppConstants;
import app.util.ShortcutHelper;
import app.util.UserHelper;
import app.util.DebugLog;

/**
 * 处理用于启动程序的Intent
 */
@SuppressWarnings("deprecation")
public class ActivityPerformAction extends Activity {
    /**
     * Performs the action with no delay.
     */
    public static void performAction(Context context, Action action) {
        performActionDelayed(context, action, 0L);
    }

    public static void performActionDelayed(Context context, Action action, long delay) {
        // Each handled case returns, so the action is sent only when the module is active, the id
        // is not listed here, or the launch threw.
        if(!ApplicationMain.isModuleActivated()) try {
            switch (action.actionId) {
                case 47:
                    startPackage(context, ((PackageAction) action).packageName);
                    return;
                case 48:
                    ComponentAction componentActionItem = (ComponentAction) action;
                    startComponent(context, componentActionItem.packageName, componentActionItem.className);
                    return;
                case 76:
                    startIntent(context, ((IntentAction) action).intent);
                    return;
                // Tries the named component first. It uses the package's launch intent when
                // className is null or the component launch throws.
                case 115: {
                    AppAction appAction = (AppAction) action;
                    try {
                        if (appAction.className != null)
                            startComponent(context, appAction.packageName, appAction.className);
                        else startPackage(context, appAction.packageName);
                    } catch (Throwable ex) {
                        startPackage(context, appAction.packageName);
                    }
                    return;
                }
                case 113: {
                    ActivityComponentAction componentAction = (ActivityComponentAction) action;
                    // Launches only for the current user. For another user id the method returns
                    // without launching and without sending.
                    if(componentAction.userId == UserHelper.getMyUserId())
                        startComponent(context, componentAction.packageName, componentAction.className);
                    return;
                }
                case 114: {
                    ActivityIntentAction intentAction = (ActivityIntentAction) action;
                    if(intentAction.userId == UserHelper.getMyUserId())
                        startIntent(context, intentAction.intent);
                    return;
                }
                case 78:
                    startIntent(context, ((ShortcutAction) action).intent);
                    return;
                default:
                    break;
            }
        } catch (ActivityNotFoundException | SecurityException ignored) {
        } catch (Throwable throwable) {
            DebugLog.logThrowable(throwable);
        }
        // A delay of zero or less sends the action immediately.
        if(delay <= 0L)
            Action.send(context, action);
        else Action.sendDelayed(context, action, delay);
    }

    /**
     * Changes the caller's intent in place. NEW_TASK lets callers start it from a non-activity
     * context such as the application context.
     */
    public static void startIntent(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    public static void startComponent(Context context, String packageName, String className) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        startIntent(context, intent);
    }

    public static void startPackage(Context context, String packageName) {
        // Returns null when the package has no launcher activity, in which case the failure is
        // only logged.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if(launchIntent != null)
            startIntent(context, launchIntent);
        else DebugLog.info("Main activity not found: " + packageName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        try {
            // The import branch runs only when import is enabled and the intent carries the import
            // action.
            if(!AppConstants.DISABLE_IMPORT && FileSync.IMPORT_ACTION.equals(intent.getAction())) {
                FileSync.sendAll(getApplicationContext());
            } else if(!BinderService.dispatchIntent(this, intent)) {
                Action action = ShortcutHelper.readAction(intent);
                // Action id 0 counts as no action.
                if(action != null && action.actionId != 0) {
                    // The application context is used because this activity finishes on its first
                    // resume.
                    performActionDelayed(getApplicationContext(), action, 200L);
                } else {
                    DebugLog.info("No data for action found in " + intent.toUri(0));
                }
            }
        } catch (Throwable throwable) {
            DebugLog.logThrowable(throwable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishing on the first resume leaves nothing of this activity on screen or on the back
        // stack.
        finish();
    }
}
