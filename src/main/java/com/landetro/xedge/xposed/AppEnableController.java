/*
 * Controls package visibility across users and relays package change broadcasts on Android 5.0 to
 * 10. The constructor hooks PackageManagerService.sendPackageBroadcast and turns on AppCatalog
 * update suppression. The hook forwards added, removed and changed events to AppCatalog only after
 * activateHooks sets enabled. Other methods decide which packages may be hidden or killed, resolve
 * home launchers, enable or disable packages per user, and install existing packages for a user.
 * setContext must run before any method that uses the context or packageManager.
 */
package com.landetro.xedge.xposed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import app.util.AppCatalog;
import app.util.AppConstants;
import app.util.DebugLog;
import app.util.PackageUtils;
import app.util.UserHelper;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("PrivateApi")
class AppEnableController extends XposedHelper {

    /**
     * Used as the default home when no home activity resolves: launcher3 from 9.0, launcher2
     * before.
     */
    private static final String DEFAULT_LAUNCHER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? "com.android.launcher3" : "com.android.launcher2"); // Android 9.0

    private Context context;
    private PackageManager packageManager;
    private Object packageManagerService;
    private boolean enabled = false;
    private Method setEnabledSettingMethod = null;
    private String homePackage = null;

    AppEnableController(ClassLoader classLoader) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) return; // Android 5.0 ~ 10.0

        final XC_MethodHook hook = new XC_MethodHook() {
            // uidArgIndex caches the position of the first int[] argument once found. disabled is
            // set after a cast failure and stops the hook for good.
            int uidArgIndex = -1;
            boolean disabled = false;

            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                // enabled is set only by activateHooks, so broadcasts sent before that call are
                // ignored.
                if (disabled || !enabled) return;
                try {
                    String action = (String) param.args[0];
                    switch (action) {
                        case Intent.ACTION_PACKAGE_ADDED:
                        case Intent.ACTION_PACKAGE_REMOVED:
                        case Intent.ACTION_PACKAGE_CHANGED:
                            break;
                        default:
                            return;
                    }

                    if (uidArgIndex < 0) {
                        for (int i = 0; i < param.args.length; ++i) {
                            if (param.args[i] instanceof int[]) {
                                uidArgIndex = i;
                                break;
                            }
                        }
                    }

                    String packageName = (String) param.args[1];
                    // With a user ID array the change goes out for all those users. Otherwise the
                    // Bundle at args[2] supplies EXTRA_UID (default 0), which is converted to a
                    // single user ID.
                    if (uidArgIndex >= 0 && param.args[uidArgIndex] != null) {
                        AppCatalog.dispatchChanges(action, packageName, (int[]) param.args[uidArgIndex]);
                    }
                    else {
                        Bundle bundle = (Bundle) param.args[2];
                        int userId = UserHelper.getUserIdFromUid(bundle.getInt(Intent.EXTRA_UID, 0));
                        AppCatalog.dispatchChange(action, packageName, userId);
                    }
                }
                catch (ClassCastException e) {
                    // Stops the hook permanently and reverses the setSuppressUpdates(true) made
                    // when the hook was installed.
                    disabled = true;
                    AppCatalog.setSuppressUpdates(false);
                    DebugLog.logThrowable(e);
                }
                catch (Throwable e) {
                    DebugLog.logThrowable(e);
                }
            }
        };

        try {
            new ClassHelper("com.android.server.pm.PackageManagerService", classLoader)
                .hookMethod("sendPackageBroadcast", hook);
            // Suppression is switched on only after the hook installs; if hookMethod throws, it is
            // left untouched.
            AppCatalog.setSuppressUpdates(true);
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    private Object getPackageManagerService() {
        if (packageManagerService == null) {
            packageManagerService = ServiceLocator.getPackageService();
        }
        return packageManagerService;
    }

    private String getHomePackageAll() {
        if (homePackage == null) {
            // Cached in homePackage, but a null result leaves the field null, so the lookup is
            // retried on the next call.
            homePackage = getHomePackage(Intent.CATEGORY_HOME, true); // system home only
        }
        return homePackage;
    }

    /**
     *  判断 Intent 是否是启动 Home Activity
     *  @param intent   Intent
     *  @return 这个 Intent 是否在启动 Home Activity
     *  @see #getHomePackage(String, boolean)
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    static boolean isHomeIntent(Intent intent) {
        // Requires exactly one category. For example, an intent with both HOME and DEFAULT
        // categories fails the size check.
        return intent != null
            && Intent.ACTION_MAIN.equals(intent.getAction())
            && intent.hasCategory(Intent.CATEGORY_HOME)
            && intent.getCategories().size() == 1
            && intent.getData() == null
            && intent.getType() == null;
    }

    boolean isHideablePackage(String packageName, int userId) {
        // This package itself is protected only for user 0.
        if ((userId == 0) && AppConstants.PACKAGE_NAME.equals(packageName)) return false;
        if ("android".equals(packageName) || "com.android.systemui".equals(packageName)) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android 9.0
            // 某些 ROM 有多个 Home，都需要过滤掉
            String homePackage = getHomePackageAll();
            if (homePackage != null && homePackage.equals(packageName)) return false;
        }

        // The default home is resolved again on every call and is not cached.
        return !getDefaultHomePackage().equals(packageName); // 过滤默认的 Home
    }

    boolean isKillablePackage(String packageName) {
        return ! ("android".equals(packageName) || "com.android.systemui".equals(packageName)
                || getDefaultHomePackage().equals(packageName));
    }

    /**
     *  get current home package
     *  @see #isHomeIntent(Intent)
     */
    @SuppressLint("InlinedApi")
    String getHomePackage(String category, boolean systemOnly) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category);

            int flags = PackageManager.MATCH_DEFAULT_ONLY;
            // On 7.0 and later systemOnly replaces the default-only flag instead of adding to it.
            // Below 7.0 systemOnly has no effect.
            if (systemOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // Android 7.0
                flags = PackageManager.MATCH_SYSTEM_ONLY;
            }

            // Resolved for the main user. Returns null when nothing matches or the lookup throws.
            ResolveInfo resolveInfo = PackageUtils.resolveActivityAsUser(intent, flags, UserHelper.getMainUserId());
            return resolveInfo != null ? resolveInfo.activityInfo.packageName : null;
        }
        catch (Throwable e) {
            DebugLog.logThrowable(e);
            return null;
        }
    }

    /**
     * The list holds, in order: the default home, then on 9.0 and later the system home if it
     * differs from the default home and from "android", then "android" and "com.android.systemui".
     */
    List<String> getProtectedPackages() {
        List<String> list = new ArrayList<> ();
        String defaultHome = getDefaultHomePackage();
        list.add(defaultHome);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android 9.0
            String homePackage = getHomePackageAll();
            if (homePackage != null && !homePackage.equals(defaultHome) && !homePackage.equals("android")) list.add(homePackage);
        }
        list.add("android");
        list.add("com.android.systemui");
        return list;
    }

    String getDefaultHomePackage() {
        String homePackage = getHomePackage(Intent.CATEGORY_HOME, false);
        return homePackage == null ? DEFAULT_LAUNCHER : homePackage;
    }

    void setContext(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    boolean installExistingPackage(String packageName, int userId) {
        // From 7.0 the call goes to the PackageManager, and before that to the package manager
        // service object. Success means a return of INSTALL_SUCCEEDED.
        Object objService = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? packageManager : getPackageManagerService(); // Android 7.0
        return (Integer) XposedHelpers.callMethod(objService, "installExistingPackageAsUser", new Object[] {packageName, userId}) == PackageManager.INSTALL_SUCCEEDED;
    }

    boolean isPackageEnabled(String packageName, int userId) throws PackageManager.NameNotFoundException {
        return PackageUtils.getApplicationInfoAsUser(packageName, userId).enabled;
    }

    boolean checkPackageState(String packageName, int userId) {
        return AppCatalog.getInstance(context).isInstalledAsUser(packageName, userId);
    }

    public void setPackageEnabled(String packageName, int userId, boolean enable) {
        try {
            int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

            // User 0 uses the public PackageManager API. Other users go through the service
            // method, which takes the user ID, with flags 0 and calling package "android". That
            // method is cached after the first best-match lookup.
            if (userId != 0) {
                Object packageSvc = getPackageManagerService();
                if (setEnabledSettingMethod == null) {
                    setEnabledSettingMethod = XposedHelpers.findMethodBestMatch(packageSvc.getClass(),
                            "setApplicationEnabledSetting", String.class, int.class, int.class, int.class, String.class);
                }
                setEnabledSettingMethod.invoke(packageSvc, packageName, state, 0, userId, "android");
            }
            else {
                packageManager.setApplicationEnabledSetting(packageName, state, 0);
            }
        }
        catch (Throwable e) {
            // Any failure propagates unchecked with its original type.
            throw rethrow(e);
        }
    }

    /**
     * Does the same as setPackageEnabled, but logs any failure and returns normally.
     */
    public void setPackageEnabledSafe(String packageName, int userId, boolean enable) {
        try {
            setPackageEnabled(packageName, userId, enable);
        }
        catch (Throwable e) {
            DebugLog.info(e.toString());
        }
    }

    /**
     * Sets enabled so the broadcast hook starts forwarding, and obtains the AppCatalog instance
     * for the current context. Below 7.0 it also hands the service object to PackageUtils, logging
     * any failure.
     */
    void activateHooks() {
        enabled = true;
        AppCatalog.getInstance(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // Android 7.0
            try {
                PackageUtils.setPackageManagerService(getPackageManagerService());
            }
            catch (Throwable e) {
                DebugLog.logThrowable(e);
            }
        }
    }

    // rethrows the original throwable unchanged, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

}
