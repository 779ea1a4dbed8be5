/*
 * Context wrapper that returns the module's resources and sends every activity start through
 * AppTaskManager as the main user.
 */
package com.landetro.xedge.xposed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import app.util.AppConstants;
import app.util.DebugLog;
import app.util.UserHelper;

public class LaunchContext extends ContextWrapper implements AppConstants {
    /**
     * Only getResources uses this context; everything else goes to the base context.
     */
    private final Context resourceContext;
    private final AppTaskManager launcher;

    public LaunchContext(Context context, AppTaskManager launcher) {
        super(context);
        resourceContext = XposedHelper.getAppContext(context);
        this.launcher = launcher;
    }

    /**
     * Returns the wrapped base context itself, not that context's own application context.
     */
    @Override
    public Context getApplicationContext() {
        return getBaseContext();
    }

    @Override
    public Resources getResources() {
        return resourceContext.getResources();
    }

    @Override
    public void startActivity(Intent intent) {
        startActivity(intent, null);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Changes the caller's intent; the new-task flag is needed to start an activity from a
        // context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A failed launch is logged and not rethrown, so callers cannot tell it failed.
            launcher.startIntent(intent, false, options, UserHelper.getMainUserId());
        } catch (Throwable e) {
            DebugLog.logThrowable(e);
        }
    }
}
