/*
 * Keeps a catalog of installed packages, launcher and shortcut activities and widget providers,
 * with icon and label lookups that try a cached package first and otherwise ask PackageUtils,
 * badging results for the user. getInstance picks one subclass per process: ReceiverCatalog under
 * the system uid, RemoteCatalog for user 0, LocalCatalog otherwise. RemoteCatalog broadcasts a
 * RequestData and blocks; ReceiverCatalog runs the query and broadcasts a ReplyData with the same
 * id, which wakes the waiting thread. ReceiverCatalog also watches package broadcasts, patches its
 * activity cache and, after sync registration, pushes each change so RemoteCatalog can patch its
 * package cache and notify its CatalogListener.
 */
package app.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;

import app.util.PackageUtils.ActivityEntry;
import app.util.PackageUtils.AppEntry;
import app.util.PackageUtils.ComponentSet;
import app.util.PackageUtils.PackageEntry;
import app.util.PackageUtils.ResolvedEntry;

import com.landetro.xedge.ApplicationMain;
import com.landetro.xedge.ui.ActivityPerformAction;

import java.lang.reflect.InvocationTargetException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class holding the shared query and lookup logic; subclasses override the query hooks and
 * getCachedPackage to change where data comes from. Lists handed to callers are sorted by
 * LocaleOrder, while internal caches are sorted by KeyOrder so findIndex can binary-search them.
 */
public abstract class AppCatalog {

    /**
     * Application context when one is available, so the singleton does not keep a short-lived
     * Activity or Service alive.
     */
    final Context context;
    final PackageManager packageManager;

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built catalog to
     * other threads.
     */
    private static volatile AppCatalog instance;
    /**
     * Read by ReceiverCatalog.registerPackageReceiver: while true, a receiver not yet registered
     * stays unregistered. Setting it back to false registers nothing by itself; the next request
     * or cached query does.
     */
    private static boolean suppressUpdates = false;

    /**
     * Only one listener is held at a time; setListener replaces it.
     */
    private CatalogListener listener;

    AppCatalog(Context context) {
        Context appCtx = context.getApplicationContext();
        if (appCtx != null) {
            context = appCtx;
        }
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    /**
     * Chooses the subclass once: ReceiverCatalog under the system uid, RemoteCatalog for user 0,
     * LocalCatalog for any other user. The PackageManager is handed to PackageUtils on every call
     * made before the instance exists, including by threads that then lose the race inside the
     * lock.
     */
    public static AppCatalog getInstance(Context context) {
        if (instance == null) {
            PackageUtils.setPackageManager(context.getPackageManager());
            synchronized (AppCatalog.class) {
                if (instance == null) {
                    instance = UserHelper.isSystemUid() ? new ReceiverCatalog(context) : UserHelper.getMyUserId() == 0 ? new RemoteCatalog(context) : new LocalCatalog(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns labels in list order for the current default locale; a null list gives an empty
     * array rather than null.
     */
    public static <E extends AppEntry> String[] getLabels(List<E> apps) {
        if (apps == null) return new String[0];
        int count = apps.size();
        String[] labels = new String[count];
        Locale l = Locale.getDefault();
        for (int i = 0; i < count; i++) {
            labels[i] = apps.get(i).loadLabel(l);
        }
        return labels;
    }

    /**
     * Stateless comparators shared by all instances: keyOrder sorts caches by package name and
     * user id, resolveOrder sorts ResolveInfo so queryIntentActivitiesForUser can binary-search
     * them.
     */
    private final static KeyOrder keyOrder = new KeyOrder();
    private final static Comparator<ResolveInfo> resolveOrder = (a, b) -> compareByUidAndName(a, b);

    /**
     * Reads the singleton without a null check, so getInstance must have run first.
     */
    static PackageManager getPackageManager() {
        return instance.packageManager;
    }

    static boolean idsEqual(int[] list1, int[] list2) {
        return Arrays.equals(list1, list2);
    }

    /**
     * True when the entry belongs to the given package under the given user; used to drop every
     * activity of one package at once.
     */
    private static boolean matchesKey(String pkgName, int userId, ResolvedEntry e) {
        return pkgName.equals(e.getPackageName()) && userId == e.getUserId();
    }

    /**
     * Orders by application uid first, so entries from different users, whose uids differ, are not
     * mixed even with the same class name. Example: uid 10050 against 10060 gives -10, so the
     * first sorts first; equal uids fall through to class name, then package name.
     */
    private static int compareByUidAndName(ResolveInfo a, ResolveInfo b) {
        int diff = a.activityInfo.applicationInfo.uid - b.activityInfo.applicationInfo.uid;
        if (diff != 0) return diff;

        diff = a.activityInfo.name.compareTo(b.activityInfo.name);
        if (diff != 0) return diff;

        // same uid and class name, order by package name
        return a.activityInfo.packageName.compareTo(b.activityInfo.packageName);
    }

    /**
     * Binary search by LocaleOrder for the current default locale, so the list must already be
     * sorted that way, as the query methods and sortByLocale leave it. A negative result is the
     * insertion point as Collections.binarySearch encodes it; an empty list gives -1 without
     * searching.
     */
    public static <E extends AppEntry> int indexOf(List<E> list, AppEntry e) {
        return list.isEmpty() ? -1
                : Collections.binarySearch(list, e, new LocaleOrder(Locale.getDefault()));
    }

    /**
     * Binary search over a list sorted by KeyOrder; returns the index on a match, otherwise
     * ~insertionPoint, which is negative. Example: keys [a/0, c/0] searched for b/0: mid 0
     * compares below so low becomes 1, mid 1 compares above so high becomes 0, the loop ends and
     * ~1 = -2 is returned; ~(-2) = 1 is where updateCachedPackage then inserts.
     */
    static <T extends AppEntry> int findIndex(List<T> list, String pkgName, int userId) {
        int low = 0;
        int high = list.size() - 1;
        while (low <= high) {
            // Addition binds before the unsigned shift, so this is (low + high) halved as an
            // unsigned value.
            int mid = low + high >>> 1;
            AppEntry e = list.get(mid);
            int cmp = keyOrder.compareKey(e, pkgName, userId);
            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return ~low;
    }

    /**
     * Drops every entry for the package and user. On Android N and later the given list is changed
     * in place and returned; on older releases the input is left untouched and a filtered copy
     * comes back, so callers must always use the return value.
     */
    static List<ResolvedEntry> removeKey(List<ResolvedEntry> list, String pkgName, int userId) {
        final int count = list.size();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            list.removeIf(e -> matchesKey(pkgName, userId, e));
            return list;
        }

        List<ResolvedEntry> newList = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ResolvedEntry e = list.get(i);
            if (!pkgName.equals(e.getPackageName()) || userId != e.getUserId()) {
                newList.add(e);
            }
        }
        return newList;
    }

    /**
     * Sorts in place for the default locale, but skips the sort when the first entry already
     * reports that locale, treating the list as sorted for it. Null or empty lists are left alone.
     */
    public static <E extends AppEntry> void sortByLocale(List<E> list) {
        if (list != null && !list.isEmpty()) {
            Locale locale = Locale.getDefault();
            if (!locale.equals(list.get(0).getLocale())) {
                Collections.sort(list, new LocaleOrder(locale));
            }
        }
    }

    /**
     * Forwards a package event to the catalog if one exists; before getInstance has run the event
     * is dropped. Only ReceiverCatalog reacts, since the base onEvent does nothing.
     */
    public static void dispatchChange(String action, String pkgName, int userId) {
        AppCatalog catalog = instance;
        if (catalog != null) {
            catalog.onEvent(action, pkgName, userId);
        }
    }

    /**
     * Returns a new list that drops packages without activities when withActivities is set and
     * drops work-profile packages unless profile is set. Null or empty input is returned as the
     * same object.
     */
    private static List<PackageEntry> filterPackages(List<PackageEntry> packages
            , boolean profile, boolean withActivities) {
        if (packages == null || packages.size() == 0) return packages;

        final int count = packages.size();
        List<PackageEntry> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            PackageEntry entry = packages.get(i);
            if (withActivities && entry.activities.length <= 0) continue;
            if (profile || !entry.isWorkProfile())
                result.add(entry);
        }
        return result;
    }

    /**
     * Delivers the same event once per user id; null ids or no catalog deliver nothing.
     */
    public static void dispatchChanges(String action, String pkgName, int[] userIds) {
        AppCatalog catalog = instance;
        if (catalog == null || userIds == null) return;
        for (int userId : userIds) {
            catalog.onEvent(action, pkgName, userId);
        }
    }

    /**
     * Returns a new filtered list, or the input list itself when there is nothing to exclude and
     * flags is 0. Example: flags 0x10001 keeps only enabled system apps, 0x20002 only disabled
     * non-system apps; any other value in either field applies no filter for that part.
     */
    private static List<ResolvedEntry> filterActivities(List<ResolvedEntry> list, ComponentSet excluded, int flags) {
        // An empty exclusion set is treated like none, which lets the early return below skip
        // copying.
        if (excluded != null && excluded.isEmpty()) excluded = null;
        if (excluded == null && flags == 0) return list;

        // low bits: 1 keeps system apps only, 2 keeps the others only;
        // bits 16-19: 0x10000 keeps enabled apps only, 0x20000 keeps the others only
        final int type = flags & 0xf;
        final int enabled = flags & 0xf0000;
        final int count = list.size();
        List<ResolvedEntry> filtered = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ResolvedEntry e = list.get(i);
            if (type == 1) {
                if (!e.isSystemApp()) continue;
            } else if (type == 2) {
                if (e.isSystemApp()) continue;
            }
            if (enabled == 0x10000) {
                if (!e.isEnabled()) continue;
            } else if (enabled == 0x20000) {
                if (e.isEnabled()) continue;
            }
            // Exclusion matches by package and user, so every activity of an excluded package is
            // removed.
            if (excluded != null && excluded.containsComponent(e.getPackageName(), e.getUserId())) continue;

            filtered.add(e);
        }
        return filtered;
    }

    public static void setSuppressUpdates(boolean suppress) {
        suppressUpdates = suppress;
    }

    /**
     * Looks up a package in a KeyOrder-sorted list; a null list or no match gives null.
     */
    static PackageEntry findPackage(List<PackageEntry> list, String pkgName, int userId) {
        if (list != null) {
            int i = findIndex(list, pkgName, userId);
            if (i >= 0) {
                return list.get(i);
            }
        }
        return null;
    }

    /**
     * Wraps each PackageInfo in order into a fresh list that the caller may sort or change.
     */
    private static List<PackageEntry> wrapPackages(List<PackageInfo> list) {
        int count = list.size();
        List<PackageEntry> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(new PackageEntry(list.get(i)));
        }
        return result;
    }

    /**
     * Wraps each ResolveInfo in order into a fresh list that the caller may sort or change.
     */
    private static List<ResolvedEntry> wrapActivities(List<ResolveInfo> list) {
        int count = list.size();
        List<ResolvedEntry> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(new ResolvedEntry(list.get(i)));
        }
        return result;
    }

    /**
     * Uses the cached activity entry when the package is cached, which only RemoteCatalog
     * provides; otherwise loads the activity icon for the user and badges it. component may be
     * null, in which case one is built from pkgName and className.
     */
    private Drawable resolveComponentIcon(ComponentName component, String pkgName, String className, int userId)
            throws PackageManager.NameNotFoundException {
        AppEntry entry = getCachedActivity(pkgName, className, userId);
        if (entry != null) {
            return entry.getDrawable();
        }
        return PackageUtils.createBadgedDrawable(PackageUtils.getActivityIcon(PackageUtils.getActivityInfoAsUser(
                component == null ? new ComponentName(pkgName, className) : component, userId)), userId);
    }

    /**
     * Same lookup order as resolveComponentIcon, returning the badged label instead.
     */
    private CharSequence resolveComponentLabel(ComponentName component, String pkgName, String className, int userId)
            throws PackageManager.NameNotFoundException {
        AppEntry entry = getCachedActivity(pkgName, className, userId);
        if (entry != null) {
            return entry.getLabel();
        }
        return PackageUtils.badgeLabel(PackageUtils.getActivityLabel(PackageUtils.getActivityInfoAsUser(
                component == null ? new ComponentName(pkgName, className) : component, userId)), userId);
    }

    public final CharSequence getActivityLabelAsUser(String pkgName, String className, int userId)
            throws PackageManager.NameNotFoundException {
        return resolveComponentLabel(null, pkgName, className, userId);
    }

    /**
     * Groups providers by the package name of their provider component; each package maps to one
     * list kept in query order. A null query result gives an empty multimap.
     */
    public ListMultimap<String, ArrayList<AppWidgetProviderInfo>> getWidgetProviders() {
        List<AppWidgetProviderInfo> providers = queryWidgetProviders();
        ListMultimap<String, ArrayList<AppWidgetProviderInfo>> result = new ListMultimap<>();
        if (providers != null) {
            for (AppWidgetProviderInfo info : providers) {
                String pkgName = info.provider.getPackageName();
                ArrayList<AppWidgetProviderInfo> list = result.get(pkgName);
                if (list == null) {
                    list = new ArrayList<>();
                    result.put(pkgName, list);
                }
                list.add(info);
            }
        }
        return result;
    }

    /**
     * Forms without a user id all use UserHelper.getMainUserId().
     */
    public final Drawable getApplicationIcon(String pkgName) throws PackageManager.NameNotFoundException {
        return getApplicationIconAsUser(pkgName, UserHelper.getMainUserId());
    }

    /**
     * A cached package entry answers without calling PackageUtils; otherwise the application icon
     * is loaded for the user and badged.
     */
    public final Drawable getApplicationIconAsUser(String pkgName, int userId) throws PackageManager.NameNotFoundException {
        AppEntry entry = getCachedPackage(pkgName, userId);
        if (entry != null) {
            return entry.getDrawable();
        }
        return PackageUtils.createBadgedDrawable(PackageUtils.getAppIcon(PackageUtils.getApplicationInfoAsUser(pkgName, userId)), userId);
    }

    public final ApplicationInfo getApplicationInfo(String pkgName) throws PackageManager.NameNotFoundException {
        return getApplicationInfoAsUser(pkgName, UserHelper.getMainUserId());
    }

    /**
     * With a cached entry this returns that entry's own ApplicationInfo field rather than a fresh
     * lookup.
     */
    public final ApplicationInfo getApplicationInfoAsUser(String pkgName, int userId) throws PackageManager.NameNotFoundException {
        AppEntry entry = getCachedPackage(pkgName, userId);
        if (entry != null) {
            return entry.applicationInfo;
        }
        return PackageUtils.getApplicationInfoAsUser(pkgName, userId);
    }

    public final CharSequence getApplicationLabel(String pkgName) throws PackageManager.NameNotFoundException {
        return getApplicationLabelAsUser(pkgName, UserHelper.getMainUserId());
    }

    public final CharSequence getApplicationLabelAsUser(String pkgName, int userId) throws PackageManager.NameNotFoundException {
        AppEntry entry = getCachedPackage(pkgName, userId);
        if (entry != null) {
            return entry.getLabel();
        }
        return PackageUtils.badgeLabel(PackageUtils.getAppLabel(PackageUtils.getApplicationInfoAsUser(pkgName, userId)), userId);
    }

    /**
     * Linear scan of the cached package's activities for an exact class-name match; null when the
     * package is not cached or has no such activity.
     */
    ActivityEntry getCachedActivity(String pkgName, String className, int userId) {
        PackageEntry entry = getCachedPackage(pkgName, userId);
        if (entry != null) {
            for (ActivityEntry activity : entry.getActivities()) {
                if (activity.getName().equals(className)) {
                    return activity;
                }
            }
        }
        return null;
    }

    /**
     * Default has no cache, so every lookup goes live through PackageUtils; RemoteCatalog
     * overrides this.
     */
    PackageEntry getCachedPackage(String pkgName, int userId) {
        return null;
    }

    public final List<ResolvedEntry> getAllActivities() {
        return queryActivities(null, 0);
    }

    public final List<ResolvedEntry> getActivities(ComponentSet excluded, int flags) {
        return queryActivities(excluded, flags);
    }

    /**
     * Queries launcher activities across all profile ids, wraps, filters and sorts them by label
     * for the default locale. ReceiverCatalog answers from its cache instead when called on its
     * handler thread.
     */
    List<ResolvedEntry> queryActivities(ComponentSet excluded, int flags) {
        List<ResolvedEntry> list = filterActivities(wrapActivities(queryLauncherActivities(UserHelper.getProfileIds(context))), excluded, flags);
        Collections.sort(list, new LocaleOrder(Locale.getDefault()));
        return list;
    }

    public final List<PackageEntry> getPackages(boolean withWorks) {
        return queryPackages(withWorks, false);
    }

    public final List<PackageEntry> getPackagesWithActivities() {
        return queryPackages(true, true);
    }

    /**
     * withActivities adds GET_ACTIVITIES and the disabled-component flags so filterPackages can
     * test activities; without withWorks no user ids are passed and queryInstalledPackages queries
     * user 0 only.
     */
    List<PackageEntry> queryPackages(boolean withWorks, boolean withActivities) {
        int flags = withActivities ? PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS
                | PackageManager.GET_DISABLED_UNTIL_USED_COMPONENTS : 0;
        List<PackageEntry> list = filterPackages(wrapPackages(queryInstalledPackages(flags,
                withWorks ? UserHelper.getProfileIds(context) : null)), withWorks, withActivities);
        Collections.sort(list, new LocaleOrder(Locale.getDefault()));
        return list;
    }

    /**
     * Unlike queryActivities no filtering is applied; every shortcut activity is wrapped and
     * sorted by label.
     */
    public List<ResolvedEntry> getShortcutActivities() {
        List<ResolveInfo> list = queryShortcutActivities();
        int count = list.size();
        List<ResolvedEntry> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(new ResolvedEntry(list.get(i)));
        }
        Collections.sort(result, new LocaleOrder(Locale.getDefault()));
        return result;
    }

    public final boolean isInstalled(String pkgName) {
        return isInstalledAsUser(pkgName, UserHelper.getMainUserId());
    }

    /**
     * A cached package counts as installed; otherwise NameNotFoundException from the lookup means
     * not installed, and any other exception propagates.
     */
    public final boolean isInstalledAsUser(String pkgName, int userId) {
        if (getCachedPackage(pkgName, userId) != null) {
            return true;
        }
        try {
            PackageUtils.getApplicationInfoAsUser(pkgName, userId);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Prefers the cached entry so the listener sees the object the cache holds, otherwise builds
     * one from pkgInfo. Listener exceptions are logged and swallowed so they cannot break the
     * broadcast handling that called this.
     */
    final void notifyPackageAdded(PackageInfo pkgInfo, int userId) {
        if (listener != null) {
            PackageEntry cached = getCachedPackage(pkgInfo.packageName, userId);
            PackageEntry entry = cached == null ? new PackageEntry(pkgInfo) : cached;
            try {
                listener.onPackageAdded(entry);
            } catch (Throwable error) {
                DebugLog.logThrowable(error);
            }
        }
    }

    /**
     * Same entry choice and error handling as notifyPackageAdded, for a changed package.
     */
    final void notifyPackageChanged(PackageInfo pkgInfo, int userId) {
        if (listener != null) {
            PackageEntry cached = getCachedPackage(pkgInfo.packageName, userId);
            PackageEntry entry = cached == null ? new PackageEntry(pkgInfo) : cached;
            try {
                listener.onPackageChanged(entry);
            } catch (Throwable error) {
                DebugLog.logThrowable(error);
            }
        }
    }

    final void notifyPackageRemoved(String pkgName, int userId) {
        // Read once into a local so the null check and the call use the same listener even if
        // setListener runs meanwhile.
        CatalogListener listener = this.listener;
        if (listener != null) {
            try {
                listener.onPackageRemoved(pkgName, userId);
            } catch (Throwable error) {
                DebugLog.logThrowable(error);
            }
        }
    }

    /**
     * Base catalog ignores package events; ReceiverCatalog moves them onto its handler.
     */
    void onEvent(String action, String pkgName, int userId) {
    }

    List<AppWidgetProviderInfo> queryWidgetProviders() {
        return AppWidgetManager.getInstance(context).getInstalledProviders();
    }

    /**
     * One user id is queried directly, several are merged in the given order skipping null
     * results, and null or empty ids mean user 0. If that yields nothing, the plain PackageManager
     * query for the calling user is the last resort.
     */
    List<ResolveInfo> queryIntentActivities(Intent intent, int flags, int[] userIds) {
        List<ResolveInfo> list;
        if (userIds != null && userIds.length != 0) {
            if (userIds.length == 1) {
                list = queryIntentActivitiesForUser(intent, flags, userIds[0]);
            } else {
                list = new ArrayList<>();
                for (int userId : userIds) {
                    List<ResolveInfo> result = queryIntentActivitiesForUser(intent, flags, userId);
                    if (result != null) {
                        list.addAll(result);
                    }
                }
            }
        } else {
            list = queryIntentActivitiesForUser(intent, flags, 0);
        }
        if (list != null && list.size() > 0) {
            return list;
        }
        return packageManager.queryIntentActivities(intent, flags);
    }

    /**
     * When flags ask for disabled components, results are cross-checked against a second query
     * without flags. Example: an activity found in both queries whose app is flagged disabled gets
     * appInfo.enabled set and is kept; one found only in the first query whose app is flagged
     * enabled is dropped; one found only there whose app is flagged disabled is kept as disabled.
     */
    List<ResolveInfo> queryIntentActivitiesForUser(Intent intent, int flags, int userId) {
        List<ResolveInfo> list = PackageUtils.queryActivitiesAsUser(intent, flags, userId);
        if (list != null && list.size() > 0 && flags != 0) {
            // activities found without the flags tell whether their application is really enabled
            List<ResolveInfo> enabledList = PackageUtils.queryActivitiesAsUser(intent, 0, userId);
            if (enabledList != null) {
                int size = enabledList.size();
                if (size == 0) {
                    // An empty second query turns the cross-check off, leaving only the
                    // per-activity enabled test.
                    enabledList = null;
                } else if (size > 1) {
                    // Sorted with resolveOrder so the binary search below finds matches; a single
                    // element needs no sort.
                    Collections.sort(enabledList, resolveOrder);
                }
            }
            int count = list.size();
            List<ResolveInfo> result = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                ResolveInfo info = list.get(i);
                if (!info.activityInfo.enabled) continue;

                if (enabledList != null) {
                    boolean enabled = Collections.binarySearch(enabledList, info, resolveOrder) >= 0;
                    ApplicationInfo appInfo = info.activityInfo.applicationInfo;
                    if (enabled != appInfo.enabled) {
                        if (!enabled) continue;
                        // Changes the ApplicationInfo inside the returned ResolveInfo, so the
                        // wrappers built later see the app as enabled.
                        appInfo.enabled = true;
                    }
                }
                result.add(info);
            }
            list = result;
        }
        return list;
    }

    /**
     * Includes disabled and disabled-until-used components, which makes
     * queryIntentActivitiesForUser run its enabled cross-check.
     */
    List<ResolveInfo> queryLauncherActivities(int[] userIds) {
        return queryIntentActivities(PackageUtils.createLauncherIntent(),
                PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_DISABLED_UNTIL_USED_COMPONENTS, userIds);
    }

    /**
     * Same user handling as queryIntentActivities: one id, several merged, or user 0 when none; an
     * empty outcome falls back to the plain PackageManager list.
     */
    List<PackageInfo> queryInstalledPackages(int flags, int[] userIds) {
        List<PackageInfo> list;
        if (userIds != null && userIds.length != 0) {
            if (userIds.length == 1) {
                list = PackageUtils.getInstalledPackagesAsUser(flags, userIds[0]);
            } else {
                list = new ArrayList<>();
                for (int userId : userIds) {
                    List<PackageInfo> result = PackageUtils.getInstalledPackagesAsUser(flags, userId);
                    if (result != null) {
                        list.addAll(result);
                    }
                }
            }
        } else {
            list = PackageUtils.getInstalledPackagesAsUser(flags, 0);
        }
        if (list != null && list.size() > 0) {
            return list;
        }
        return packageManager.getInstalledPackages(flags);
    }

    /**
     * Queried for user 0 with no flags, so no enabled cross-check runs.
     */
    List<ResolveInfo> queryShortcutActivities() {
        return queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0, null);
    }

    /**
     * Null clears the listener; replacing an existing one logs a message but still replaces it.
     */
    public void setListener(CatalogListener listener) {
        if (listener != null && this.listener != null) {
            DebugLog.info("Override original listener!");
        }
        this.listener = listener;
    }

    public final Drawable getComponentIconAsUser(ComponentName component, int userId) throws PackageManager.NameNotFoundException {
        return resolveComponentIcon(component, component.getPackageName(), component.getClassName(), userId);
    }

    public final Drawable getIntentIcon(Intent intent) throws PackageManager.NameNotFoundException {
        return getIntentIconAsUser(intent, UserHelper.getMainUserId());
    }

    /**
     * Tries in order the intent's explicit component, the default activity the intent resolves to
     * for the user, then the icon of the intent's package. With none of these it throws
     * NameNotFoundException carrying the intent as a URI.
     */
    public final Drawable getIntentIconAsUser(Intent intent, int userId) throws PackageManager.NameNotFoundException {
        ComponentName component = intent.getComponent();
        if (component != null) {
            return getComponentIconAsUser(component, userId);
        }
        ResolveInfo info = PackageUtils.resolveActivityAsUser(intent, PackageManager.MATCH_DEFAULT_ONLY, userId);
        if (info != null) {
            return PackageUtils.createBadgedDrawable(PackageUtils.getResolveIcon(info), userId);
        }
        String pkgName = intent.getPackage();
        if (pkgName == null) {
            throw new PackageManager.NameNotFoundException(intent.toUri(0));
        }
        return getApplicationIconAsUser(pkgName, userId);
    }

    public final Drawable getActivityIcon(String pkgName, String className) throws PackageManager.NameNotFoundException {
        return getActivityIconAsUser(pkgName, className, UserHelper.getMainUserId());
    }

    public final Drawable getActivityIconAsUser(String pkgName, String className, int userId) throws PackageManager.NameNotFoundException {
        return resolveComponentIcon(null, pkgName, className, userId);
    }

    public final CharSequence getComponentLabel(ComponentName component) throws PackageManager.NameNotFoundException {
        return getComponentLabelAsUser(component, UserHelper.getMainUserId());
    }

    public final CharSequence getComponentLabelAsUser(ComponentName component, int userId) throws PackageManager.NameNotFoundException {
        return resolveComponentLabel(component, component.getPackageName(), component.getClassName(), userId);
    }

    public final CharSequence getIntentLabel(Intent intent) throws PackageManager.NameNotFoundException {
        return getIntentLabelAsUser(intent, UserHelper.getMainUserId());
    }

    /**
     * Same fallback order as getIntentIconAsUser, producing a badged label.
     */
    public final CharSequence getIntentLabelAsUser(Intent intent, int userId) throws PackageManager.NameNotFoundException {
        ComponentName component = intent.getComponent();
        if (component != null) {
            return getComponentLabelAsUser(component, userId);
        }
        ResolveInfo info = PackageUtils.resolveActivityAsUser(intent, PackageManager.MATCH_DEFAULT_ONLY, userId);
        if (info != null) {
            return PackageUtils.badgeLabel(PackageUtils.getResolveLabel(info), userId);
        }
        String pkgName = intent.getPackage();
        if (pkgName == null) {
            throw new PackageManager.NameNotFoundException(intent.toUri(0));
        }
        return getApplicationLabelAsUser(pkgName, userId);
    }

    public final CharSequence getActivityLabel(String pkgName, String className) throws PackageManager.NameNotFoundException {
        return getActivityLabelAsUser(pkgName, className, UserHelper.getMainUserId());
    }

    /**
     * Called on the thread that delivers the event: the main handler in RemoteCatalog,
     * getHandler's thread in ReceiverCatalog. Exceptions thrown here are logged, not rethrown.
     */
    public interface CatalogListener {
        void onPackageChanged(PackageEntry packageEntry);

        void onPackageRemoved(String packageName, int userId);

        void onPackageAdded(PackageEntry packageEntry);
    }

    /**
     * Keeps the base behaviour: no cache and direct PackageManager queries for every user.
     */
    private static class LocalCatalog extends AppCatalog {

        LocalCatalog(Context context) {
            super(context);
        }

    }

    /**
     * Asks ReceiverCatalog over broadcasts for data the local PackageManager may not return, and
     * keeps a KeyOrder-sorted package cache filled while tracked activities are open and patched
     * by pushed changes. Queries needing only user 0 stay local when canQueryAll holds.
     */
    private static class RemoteCatalog extends AppCatalog {

        /**
         * True before Android R or when the app requests QUERY_ALL_PACKAGES; then user 0 data is
         * taken from the local PackageManager.
         */
        private final boolean canQueryAll;
        /**
         * Requests waiting for a reply, guarded by the list's own lock and matched by id in
         * takePending.
         */
        private final List<RequestData> pendingRequests = new ArrayList<>();
        /**
         * Always assigned together to the same list under this object's lock; published lists are
         * never changed, updates replace the whole list.
         */
        private List<PackageEntry> packages, cachedPackages;
        /**
         * Profile ids the cached list was fetched for; queryPackages refetches when the current
         * ids differ.
         */
        private int[] userIds;
        /**
         * Count of tracked activities created fresh and not yet finished; changed only in the
         * lifecycle callbacks.
         */
        private int openActivityCount = 0;

        RemoteCatalog(Context context) {
            super(context);
            canQueryAll = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || AppUtils.requestsPermission(context, AppConstants.APP_PACKAGE, "android.permission.QUERY_ALL_PACKAGES");
            registerCallbacks(context);
        }

        /**
         * Applies one pushed change; the user id travels in the reply's id field. The cache is
         * patched before the listener is told, so a listener calling getCachedPackage sees the new
         * state.
         */
        private void handleChange(ReplyData reply) {
            int userId = reply.getId();
            switch (reply.option) {
                case RequestData.PACKAGE_REMOVED:
                    removeCachedPackage(reply.packageName, userId);
                    notifyPackageRemoved(reply.packageName, userId);
                    break;

                case RequestData.PACKAGE_ADDED:
                    PackageInfo pi = reply.getPackageInfo();
                    updateCachedPackage(pi, userId);
                    notifyPackageAdded(pi, userId);
                    break;

                case RequestData.PACKAGE_CHANGED:
                    pi = reply.getPackageInfo();
                    updateCachedPackage(pi, userId);
                    notifyPackageChanged(pi, userId);
                    break;
            }
        }

        /**
         * Installs a full list pushed after REGISTER_SYNC_AND_GET, sorted by KeyOrder because
         * findIndex depends on that order. A null payload leaves the cache as it was; decoding
         * errors are logged.
         */
        private void applyFullList(ReplyData reply) {
            try {
                List<PackageInfo> data = reply.getParcelables();
                if (data == null) return;

                List<PackageEntry> list = wrapPackages(data);
                Collections.sort(list, keyOrder);
                synchronized (this) {
                    packages = cachedPackages = list;
                    userIds = reply.userIds;
                }
            } catch (Throwable error) {
                DebugLog.logThrowable(error);
            }
        }

        /**
         * Finds the Application so the lifecycle callbacks and reply receiver last as long as the
         * process. The receiver accepts only senders holding INTERACT_ACROSS_USERS_FULL and runs
         * on the main handler.
         */
        private void registerCallbacks(Context context) {
            Application app;
            if (context instanceof Application) {
                app = (Application) context;
            } else if (context instanceof Activity) {
                app = ((Activity) context).getApplication();
            } else if (context instanceof Service) {
                app = ((Service) context).getApplication();
            } else {
                app = (Application) context.getApplicationContext();
            }

            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                // Set when the first tracked activity is created and cleared once its start has
                // scheduled a refresh.
                private boolean pendingStart = false;

                // ActivityPerformAction instances are not counted, so they neither start nor end a
                // sync session.
                private boolean isTrackable(Activity a) {
                    return a != null && a.getClass() != ActivityPerformAction.class;
                }

                // Checked again after posting, so no refresh is sent if the count dropped to zero
                // in between.
                private void resumeIfNeeded() {
                    if (hasOpenActivities()) {
                        reload();
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // Only fresh creations count; an activity rebuilt from saved state is not
                    // counted again. Going from zero to one marks a refresh as pending.
                    if (isTrackable(activity) && savedInstanceState == null) {
                        if (openActivityCount <= 0) {
                            openActivityCount = 1;
                            pendingStart = true;
                        } else {
                            ++openActivityCount;
                        }
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // The refresh is posted on the first start after the count left zero, not on
                    // every start.
                    if (pendingStart) {
                        pendingStart = false;
                        SafeHandler.getMainHandler().post(this::resumeIfNeeded);
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Only finishing activities count, so destruction for a configuration change
                    // leaves the count alone. The last one clears the cache and ends the sync
                    // session.
                    if (isTrackable(activity) && activity.isFinishing()) {
                        if (openActivityCount <= 1) {
                            openActivityCount = 0;
                            pendingStart = false;
                            clearCache();
                        } else {
                            --openActivityCount;
                        }
                    }
                }
            });

            app.registerReceiver(new BroadcastReceiver() {
                                     @Override
                                     public void onReceive(Context context, Intent intent) {
                                         // Any reply marks the module as active before it is
                                         // handled; handling errors are logged so the receiver
                                         // never throws.
                                         ApplicationMain.markModuleActivated();
                                         try {
                                             onBroadcast(intent);
                                         } catch (Throwable error) {
                                             DebugLog.logThrowable(error);
                                         }
                                     }
                                 }, new IntentFilter(ReplyData.replyAction),
                    "android.permission.INTERACT_ACROSS_USERS_FULL", getCallbackHandler());
        }

        /**
         * Removes and returns the pending request with this id, or null when none waits, for
         * example after its wait timed out.
         */
        private RequestData takePending(int id) {
            synchronized (pendingRequests) {
                int count = pendingRequests.size();
                for (int i = 0; i < count; i++) {
                    RequestData data = pendingRequests.get(i);
                    if (data.id != id) continue;

                    pendingRequests.remove(i);
                    return data;
                }
                return null;
            }
        }

        private void removePending(RequestData data) {
            synchronized (pendingRequests) {
                pendingRequests.remove(data);
            }
        }

        /**
         * Blocks up to the RequestData timeout for a reply. A call on the callback handler's
         * thread returns null at once, because replies are delivered on that same thread and could
         * not arrive while it waits. The request is registered before sending so a fast reply
         * finds it, and removed afterwards in case it timed out.
         */
        private ReplyData request(int option, int[] userIds) {
            if (SafeHandler.isCurrentThread(getCallbackHandler())) {
                DebugLog.logThrowable(new UnsupportedOperationException("Waiting on ui thread!!!"));
                return null;
            }

            RequestData data = new RequestData(option, userIds);
            addPending(data);
            ReplyData reply = null;
            try {
                reply = data.sendAndAwait(context);
            } catch (Throwable error) {
                DebugLog.logThrowable(error);
            }
            removePending(data);
            return reply;
        }

        /**
         * Returns the list carried by the reply, or null on timeout, refusal or decode failure;
         * callers treat null as the cue to query locally.
         */
        private <T extends Parcelable> List<T> requestList(int option, int[] userIds) {
            ReplyData reply = request(option, userIds);
            if (reply != null) {
                try {
                    return reply.getParcelables();
                } catch (Throwable error) {
                    DebugLog.logThrowable(error);
                }
            }
            return null;
        }

        /**
         * Sent with id INVALID_OPTION so any answer goes to applyFullList rather than to a waiting
         * thread. When only user 0 is needed and canQueryAll holds, it just registers for change
         * events without asking for the list.
         */
        private void requestRefresh() {
            int[] userIds = UserHelper.getProfileIds(context);
            int option = isLocalUserOnly(userIds) ? RequestData.REGISTER_SYNC
                    : RequestData.REGISTER_SYNC_AND_GET;
            new RequestData(RequestData.INVALID_OPTION, option, userIds).send(context);
        }

        private void addPending(RequestData data) {
            synchronized (pendingRequests) {
                pendingRequests.add(data);
            }
        }

        /**
         * True when everything requested can come from the local PackageManager: canQueryAll holds
         * and the ids are null, empty, or just user 0.
         */
        private boolean isLocalUserOnly(int[] userIds) {
            return canQueryAll && (userIds == null || userIds.length == 0 ||
                    (userIds.length == 1 && userIds[0] == 0));
        }

        /**
         * Null sends callers to live queries. That happens for user 0 when canQueryAll holds, and
         * while no list is cached; in the latter case a refresh is requested when no tracked
         * activity is open.
         */
        private List<PackageEntry> cachedOrRequest(int userId) {
            if (canQueryAll && userId == 0)
                return null;

            List<PackageEntry> list = packages;
            if (list == null) {
                if (!hasOpenActivities()) {
                    requestRefresh();
                }
                return null;
            } else {
                return list;
            }
        }

        /**
         * Copy-on-write: snapshot under the lock, copy and remove outside it, then publish, so
         * readers holding the old list never see it change. A missing cache or package is a no-op.
         */
        void removeCachedPackage(String pkgName, int userId) {
            List<PackageEntry> list;
            final int[] ids;
            synchronized (this) {
                list = cachedPackages;
                ids = userIds;
            }
            if (list == null) return;

            int i = findIndex(list, pkgName, userId);
            if (i < 0) return;

            list = new ArrayList<>(list);
            list.remove(i);
            synchronized (this) {
                packages = cachedPackages = list;
                userIds = ids;
            }
        }

        /**
         * Replaces the entry in place or inserts it at the insertion point from findIndex, which
         * keeps KeyOrder. Example: findIndex returning -2 for a new key puts it at index 1.
         * Nothing happens while no list is cached.
         */
        void updateCachedPackage(PackageInfo pkgInfo, int userId) {
            final List<PackageEntry> list;
            final int[] ids;
            synchronized (this) {
                list = cachedPackages;
                ids = userIds;
            }
            if (list == null) return;

            PackageEntry e = new PackageEntry(pkgInfo);
            List<PackageEntry> newList = new ArrayList<>(list);
            int i = findIndex(newList, pkgInfo.packageName, userId);
            if (i >= 0) {
                newList.set(i, e);
            } else {
                newList.add(~i, e);
            }
            synchronized (this) {
                packages = cachedPackages = newList;
                userIds = ids;
            }
        }

        /**
         * Positive options answer requests: id INVALID_OPTION marks an unsolicited full list, any
         * other id is matched to a waiting request and wakes it. Zero or negative options are
         * pushed package changes.
         */
        void onBroadcast(Intent intent) {
            final ReplyData reply = ReplyData.fromIntent(intent);
            if (reply == null) return;

            if (reply.option > 0) {
                if (reply.id == RequestData.INVALID_OPTION) {
                    applyFullList(reply);
                } else {
                    RequestData data = takePending(reply.id);
                    if (data != null) {
                        data.setReply(reply);
                    }
                }
            } else {
                handleChange(reply);
            }
        }

        @Override
        PackageEntry getCachedPackage(String pkgName, int userId) {
            final List<PackageEntry> list = cachedOrRequest(userId);
            return findPackage(list, pkgName, userId);
        }

        void reload() {
            requestRefresh();
        }

        @Override
        List<PackageEntry> queryPackages(boolean withWorks, boolean withActivities) {
            final List<PackageEntry> list;
            final int[] ids;
            synchronized (this) {
                list = cachedPackages;
                ids = userIds;
            }

            final int[] newIds = UserHelper.getProfileIds(context);
            List<PackageEntry> pkgList = list;
            if (list == null || !idsEqual(ids, newIds)) {
                try {
                    List<PackageInfo> result = requestList(RequestData.GET_PACKAGES_WITH_ACTIVITIES, newIds);
                    if (result != null) {
                        pkgList = wrapPackages(result);
                        Collections.sort(pkgList, keyOrder);
                        synchronized (this) {
                            packages = cachedPackages = pkgList;
                            userIds = newIds;
                        }
                    }
                } catch (Throwable error) {
                    DebugLog.logThrowable(error);
                }
            }
            if (pkgList == null) {
                int flags = withActivities ? PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS
                        | PackageManager.GET_DISABLED_UNTIL_USED_COMPONENTS : 0;
                pkgList = wrapPackages(packageManager.getInstalledPackages(flags));
            }
            List<PackageEntry> result = filterPackages(pkgList, withWorks, withActivities);
            Collections.sort(result, new LocaleOrder(Locale.getDefault()));
            return result;
        }

        @Override
        List<AppWidgetProviderInfo> queryWidgetProviders() {
            List<AppWidgetProviderInfo> result;
            if (!canQueryAll && (result = requestList(RequestData.GET_APP_WIDGET_PROVIDERS, null)) != null)
                return result;
            return super.queryWidgetProviders();
        }

        @Override
        List<ResolveInfo> queryLauncherActivities(int[] userIds) {
            List<ResolveInfo> result;
            if (!isLocalUserOnly(userIds) && (result = requestList(RequestData.GET_LAUNCHER_ACTIVITIES, userIds)) != null)
                return result;
            return super.queryLauncherActivities(userIds);
        }

        @Override
        List<PackageInfo> queryInstalledPackages(int flags, int[] userIds) {
            List<PackageInfo> result;
            if (!isLocalUserOnly(userIds)) {
                // Only the GET_ACTIVITIES bit is passed on, as the choice of option; the receiving
                // side applies its own fixed flags for each option.
                int option = (flags & PackageManager.GET_ACTIVITIES) != 0 ? RequestData.GET_PACKAGES_WITH_ACTIVITIES : RequestData.GET_PACKAGES;
                if ((result = requestList(option, userIds)) != null)
                    return result;
            }
            return super.queryInstalledPackages(flags, userIds);
        }

        @Override
        List<ResolveInfo> queryShortcutActivities() {
            List<ResolveInfo> result;
            if (!canQueryAll && (result = requestList(RequestData.GET_SHORTCUTS, null)) != null)
                return result;
            return super.queryShortcutActivities();

        }

        /**
         * Drops the cache and tells the receiving side to stop pushing change events.
         */
        void clearCache() {
            synchronized (this) {
                packages = cachedPackages = null;
                userIds = null;
            }
            new RequestData(RequestData.INVALID_OPTION, RequestData.UNREGISTER_SYN, null).send(context);
        }

        /**
         * Replies and lifecycle callbacks share the main handler, which is why request refuses to
         * wait on it.
         */
        Handler getCallbackHandler() {
            return SafeHandler.getMainHandler();
        }

        boolean hasOpenActivities() {
            return openActivityCount > 0;
        }

    }

    /**
     * Runs under the system uid: answers request broadcasts, listens for package broadcasts, keeps
     * a launcher-activity cache for callers on its handler thread, and pushes changes back once a
     * client registered for sync.
     */
    private static class ReceiverCatalog extends AppCatalog {

        /**
         * Registered lazily on the first request or cached query; stays null while suppressUpdates
         * is set.
         */
        private BroadcastReceiver packageReceiver;
        private Handler handler;
        private int[] lastUserIds;
        private Locale lastLocale;
        /**
         * Launcher activities for lastUserIds, sorted for lastLocale; a null lastLocale forces a
         * resort after entries were appended.
         */
        private List<ResolvedEntry> cachedActivities;
        /**
         * Set by REGISTER_SYNC or REGISTER_SYNC_AND_GET and cleared by UNREGISTER_SYN; changes are
         * broadcast only while it is set.
         */
        private boolean replyRequested = false;
        /**
         * Uptime in milliseconds after which queryCachedActivities rebuilds the list.
         */
        private long cacheExpiry = 0;

        ReceiverCatalog(Context context) {
            super(context);
            registerRequestReceiver();
        }

        private void postPackageEvent(String action, String pkgName, int userId) {
            handlePackageEvent(action, pkgName, userId);
        }

        /**
         * Any request first makes sure package events are watched, so a client that registers for
         * sync does not miss changes. Missing extras give option 0, which reaches the default
         * branch of sendResult.
         */
        private void handleRequest(Intent intent) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            registerPackageReceiver();
            RequestData data = RequestData.fromIntent(intent);
            if (data == null) return;

            switch (data.option) {
                case RequestData.REGISTER_SYNC:
                    replyRequested = true;
                    break;
                case RequestData.REGISTER_SYNC_AND_GET:
                    replyRequested = true;
                    sendResult(data);
                    break;
                case RequestData.UNREGISTER_SYN:
                    replyRequested = false;
                    break;
                default:
                    sendResult(data);
            }
        }

        /**
         * Requests run on getHandler's thread, the same thread that handles package events and
         * cached queries, so the cache and flags here are touched from one thread.
         */
        private void registerRequestReceiver() {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        handleRequest(intent);
                    } catch (Throwable error) {
                        DebugLog.logThrowable(error);
                    }
                }
            };
            context.registerReceiver(receiver, new IntentFilter(RequestData.requestAction),
                    null, getHandler());
        }

        /**
         * Registers once. The uid extra is turned into a user id, a missing extra giving uid 0,
         * and events go through handlePackageEvent on the handler thread.
         */
        void registerPackageReceiver() {
            if (suppressUpdates || packageReceiver != null) return;

            packageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        Uri uri = intent.getData();
                        if (uri == null)
                            return;

                        String name = uri.getSchemeSpecificPart();
                        int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
                        int userId = UserHelper.getUserIdFromUid(uid);
                        handlePackageEvent(intent.getAction(), name, userId);
                    } catch (Throwable error) {
                        DebugLog.logThrowable(error);
                    }
                }
            };

            IntentFilter packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            packageFilter.addDataScheme("package");
            PackageUtils.registerReceiverAsUser(context, packageReceiver, packageFilter, getHandler());
        }

        /**
         * Runs the query named by the option and broadcasts the list with the request's id and
         * user ids so RemoteCatalog can match it. REGISTER_SYNC_AND_GET answers like
         * GET_PACKAGES_WITH_ACTIVITIES; widget providers and shortcuts ignore the user ids.
         * Unknown options are logged and get no reply, so the waiting side times out.
         */
        void sendResult(RequestData data) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            final List<? extends Parcelable> list;
            switch (data.option) {
                case RequestData.GET_PACKAGES:
                    list = queryInstalledPackages(0, data.userIds);
                    break;

                case RequestData.GET_LAUNCHER_ACTIVITIES:
                    list = queryLauncherActivities(data.userIds);
                    break;

                case RequestData.GET_APP_WIDGET_PROVIDERS:
                    list = queryWidgetProviders();
                    break;

                case RequestData.REGISTER_SYNC_AND_GET:
                case RequestData.GET_PACKAGES_WITH_ACTIVITIES:
                    list = queryInstalledPackages(PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS
                            | PackageManager.GET_DISABLED_UNTIL_USED_COMPONENTS, data.userIds);
                    break;

                case RequestData.GET_SHORTCUTS:
                    list = queryShortcutActivities();
                    break;

                default:
                    DebugLog.info("Unknown option: " + data.option);
                    return;
            }
            new ReplyData(data, list).send(context);
        }

        @Override
        List<ResolvedEntry> queryActivities(ComponentSet excluded, int flags) {
            if (SafeHandler.isCurrentThread(getHandler())) {
                return queryCachedActivities(excluded, flags);
            } else {
                return super.queryActivities(excluded, flags);
            }
        }

        @Override
        void onEvent(String action, String pkgName, int userId) {
            getHandler().post(()-> postPackageEvent(action, pkgName, userId));
        }

        /**
         * Created lazily; the constructor reaches it through registerRequestReceiver, so it is set
         * before any event arrives.
         */
        Handler getHandler() {
            if (handler == null) {
                handler = SafeHandler.getDefaultHandler();
            }
            return handler;
        }

        /**
         * The cache is dropped when it expired or the profile ids changed. A rebuilt list lives
         * two hours (INTERVAL_HOUR << 1 = 7,200,000 ms) when the profile count did not grow since
         * the last query, else 60,000 ms. Example: ids [0] then [0] gives two hours; [0] then [0,
         * 10] gives one minute; the first build, with no earlier ids, always gets one minute.
         */
        List<ResolvedEntry> queryCachedActivities(ComponentSet excluded, int flags) {
            registerPackageReceiver();

            Locale locale = Locale.getDefault();
            final int[] userIds = UserHelper.getProfileIds(context);
            final long now = SystemClock.uptimeMillis();
            List<ResolvedEntry> result = this.cachedActivities;
            if (result != null && (now > cacheExpiry || !idsEqual(userIds, lastUserIds))) {
                this.cachedActivities = result = null;
            }
            long expiry = 0;
            if (result == null) {
                result = wrapActivities(queryLauncherActivities(userIds));
                // keep the list longer when no profile was added since the last query
                expiry = userIds != null && lastUserIds != null && userIds.length <= lastUserIds.length ?
                        AlarmManager.INTERVAL_HOUR << 1 : 60 * 1000L;
            }
            // Sorts a newly built list, or an existing one after the locale changed or
            // updateActivities cleared lastLocale.
            if (this.cachedActivities == null || !locale.equals(lastLocale)) {
                Collections.sort(result, new LocaleOrder(locale));
            }
            this.lastUserIds = userIds;
            this.lastLocale = locale;
            this.cachedActivities = result;
            // Expiry moves only when the list was rebuilt, so reusing the cache does not extend
            // it.
            if (expiry > 0) cacheExpiry = expiry + SystemClock.uptimeMillis();

            // May return the cached list itself when no exclusion or flags apply.
            return filterActivities(result, excluded, flags);
        }

        /**
         * Updates the activity cache, notifies the local listener, then broadcasts the change if a
         * client registered for sync. Events with a null action or package, or for a user where
         * isSameProfile is false, are ignored. Other actions leave option at INVALID_OPTION, so
         * nothing is sent.
         */
        void handlePackageEvent(String action, String pkgName, int userId) {
            try {
                if (action == null || pkgName == null || !UserHelper.isSameProfile(context, userId)) {
                    return;
                }

                int option = 0;
                PackageInfo pkgInfo = null;
                switch (action) {
                    case Intent.ACTION_PACKAGE_ADDED:
                        pkgInfo = PackageUtils.getPackageInfoAsUser(pkgName, PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS
                                | PackageManager.GET_DISABLED_UNTIL_USED_COMPONENTS, userId);
                        updateActivities(pkgInfo, userId);
                        notifyPackageAdded(pkgInfo, userId);
                        // A reinstall of the app's own package on user 0 is handled locally but
                        // not pushed back to it.
                        if (userId == 0 && AppConstants.APP_PACKAGE.equals(pkgName)) {
                            DebugLog.info("<<< " + pkgName + " reinstalled >>>");
                            return;
                        }
                        option = RequestData.PACKAGE_ADDED;
                        break;

                    case Intent.ACTION_PACKAGE_CHANGED:
                        option = RequestData.PACKAGE_CHANGED;
                        pkgInfo = PackageUtils.getPackageInfoAsUser(pkgName, PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS
                                | PackageManager.GET_DISABLED_UNTIL_USED_COMPONENTS, userId);
                        updateActivities(pkgInfo, userId);
                        notifyPackageChanged(pkgInfo, userId);
                        break;

                    // Removal sends a null pkgInfo; the receiving side uses only the package name
                    // for it.
                    case Intent.ACTION_PACKAGE_REMOVED:
                        option = RequestData.PACKAGE_REMOVED;
                        removeActivities(pkgName, userId);
                        notifyPackageRemoved(pkgName, userId);
                        break;
                }
                if (replyRequested && option != RequestData.INVALID_OPTION) {
                    new ReplyData(option, pkgInfo, pkgName, userId).send(context);
                }
            } catch (Throwable error) {
                DebugLog.logThrowable(error);
            }
        }

        /**
         * With no cache there is nothing to patch; the next cached query builds it fresh.
         */
        void removeActivities(String pkgName, int userId) {
            List<ResolvedEntry> list = cachedActivities;
            if (list == null) return;

            cachedActivities = removeKey(list, pkgName, userId);
        }

        /**
         * Drops the package's old entries, queries its launcher activities for that user only and
         * appends them unsorted; clearing lastLocale makes the next cached query sort again. If
         * the package has no launcher activity any more, only the removal applies.
         */
        void updateActivities(PackageInfo pkgInfo, int userId) {
            List<ResolvedEntry> list = cachedActivities;
            if (list == null) return;

            list = removeKey(list, pkgInfo.packageName, userId);

            Intent filter = PackageUtils.createLauncherIntent()
                    .setPackage(pkgInfo.packageName);
            List<ResolveInfo> result = queryIntentActivitiesForUser(filter,
                    PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_DISABLED_UNTIL_USED_COMPONENTS, userId);
            if (result != null && result.size() > 0) {
                List<ResolvedEntry> wrappers = wrapActivities(result);
                list.addAll(wrappers);
                lastLocale = null;
            }
            cachedActivities = list;
        }

    }

    /**
     * Total order by package name then user id; every list searched with findIndex must be sorted
     * with it.
     */
    private static final class KeyOrder implements Comparator<AppEntry> {
        @Override
        public int compare(AppEntry a, AppEntry b) {
            int result = a.getPackageName().compareTo(b.getPackageName());
            if (result == 0) result = a.getUserId() - b.getUserId();
            return result;
        }

        /**
         * Compares an entry with a bare key without building an entry, using the same sign
         * convention as compare.
         */
        public int compareKey(AppEntry e, String pkgName, int userId) {
            int result = e.getPackageName().compareTo(pkgName);
            if (result == 0) result = e.getUserId() - userId;
            return result;
        }
    }

    /**
     * Orders disabled entries before enabled ones, then by label, then by user id so the same app
     * in two profiles keeps a stable order. English compares labels ignoring case; other languages
     * use a Collator for the locale.
     */
    private static final class LocaleOrder implements Comparator<AppEntry> {
        final Locale locale;
        private final Collator collator;

        LocaleOrder(Locale locale) {
            this.locale = locale;
            this.collator = "en".equals(locale.getLanguage()) ? null : Collator.getInstance(locale);
        }

        @Override
        public int compare(AppEntry a, AppEntry b) {
            int enabled1 = a.isEnabled() ? 1 : 0;
            int enabled2 = b.isEnabled() ? 1 : 0;
            // Disabled gives 0 and enabled 1, so a disabled entry against an enabled one returns
            // -1 and sorts first.
            if (enabled1 != enabled2) return enabled1 - enabled2;

            int result = collator != null ? a.getCollationKey(locale, collator)
                    .compareTo(b.getCollationKey(locale, collator))
                    : a.loadLabel(locale).compareToIgnoreCase(b.loadLabel(locale));
            if (result == 0) result = a.getUserId() - b.getUserId();
            return result;
        }
    }

    /**
     * One request broadcast to the android package. Positive options are requests; negative values
     * appear only in ReplyData as change events.
     */
    private static final class RequestData {

        static final String requestAction = AppConstants.ACTION_PREFIX + "REQUEST_PACKAGES";
        static final int PACKAGE_REMOVED = -4;
        static final int PACKAGE_CHANGED = -3;
        static final int PACKAGE_ADDED = -2;
        static final int INVALID_OPTION = 0;
        static final int REGISTER_SYNC = 1;
        static final int REGISTER_SYNC_AND_GET = 2;
        static final int UNREGISTER_SYN = 3;
        static final int GET_PACKAGES = 4;
        static final int GET_PACKAGES_WITH_ACTIVITIES = 5;
        static final int GET_LAUNCHER_ACTIVITIES = 6;
        static final int GET_SHORTCUTS = 7;
        static final int GET_APP_WIDGET_PROVIDERS = 8;
        /**
         * Starts at 1 so generated ids differ from INVALID_OPTION, the id used by requestRefresh
         * and clearCache for messages that no thread waits on.
         */
        private final static AtomicInteger nextId = new AtomicInteger(1);

        final int id, option;
        final int[] userIds;
        /**
         * Written on the receiver's thread in setReply and read by the thread waiting in
         * sendAndAwait.
         */
        private volatile ReplyData reply;

        RequestData(int id, int option, int[] userIds) {
            this.id = id;
            this.option = option;
            this.userIds = userIds;
        }

        RequestData(int option, int[] userIds) {
            this.id = nextId.getAndIncrement();
            this.option = option;
            this.userIds = userIds;
        }

        /**
         * Used for logging; values without a name print as their number.
         */
        static String optionName(int option) {
            switch (option) {
                case INVALID_OPTION:
                    return "INVALID_OPTION";
                case REGISTER_SYNC:
                    return "REGISTER_SYNC";
                case REGISTER_SYNC_AND_GET:
                    return "REGISTER_SYNC_AND_GET";
                case UNREGISTER_SYN:
                    return "UNREGISTER_SYN";
                case GET_PACKAGES:
                    return "GET_PACKAGES";
                case GET_PACKAGES_WITH_ACTIVITIES:
                    return "GET_PACKAGES_WITH_ACTIVITIES";
                case GET_LAUNCHER_ACTIVITIES:
                    return "GET_LAUNCHER_ACTIVITIES";
                case GET_SHORTCUTS:
                    return "GET_SHORTCUTS";
                case GET_APP_WIDGET_PROVIDERS:
                    return "GET_APP_WIDGET_PROVIDERS";
                default:
                    return Integer.toString(option);
            }
        }

        /**
         * Returns null for any other action; missing extras give 0 and null user ids.
         */
        static RequestData fromIntent(Intent intent) {
            if (!requestAction.equals(intent.getAction())) return null;

            int id = intent.getIntExtra("id", 0);
            int option = intent.getIntExtra("option", 0);
            int[] ids = intent.getIntArrayExtra("users");
            return new RequestData(id, option, ids);
        }

        /**
         * Wakes every thread waiting in sendAndAwait on this request.
         */
        void setReply(ReplyData reply) {
            synchronized (this) {
                this.reply = reply;
                notifyAll();
            }
        }

        /**
         * Delivery is limited to the android package, where ReceiverCatalog runs.
         */
        void send(Context context) {
            context.sendBroadcast(new Intent(requestAction).setPackage("android")
                    .putExtra("id", id)
                    .putExtra("option", option)
                    .putExtra("users", userIds));
        }

        /**
         * Sends, then waits up to 6000 ms of uptime, recomputing the remaining time after each
         * wake-up so spurious wake-ups and interrupts do not extend it. A reply set before the
         * wait starts is caught by the loop check. Returns null on timeout.
         */
        ReplyData sendAndAwait(Context context) {
            send(context);
            synchronized (this) {
                long endTime = SystemClock.uptimeMillis() + 6000L;
                while (reply == null) {
                    long waitTime = endTime - SystemClock.uptimeMillis();
                    if (waitTime > 0) {
                        try {
                            wait(waitTime);
                        } catch (InterruptedException ignored) {
                        }
                    } else {
                        return null;
                    }
                }
                return reply;
            }
        }

        /**
         * Identity is the id alone, which removePending relies on.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || RequestData.class != o.getClass()) return false;
            RequestData that = (RequestData) o;
            return id == that.id;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public String toString() {
            return "RequestData{" +
                    "id=" + id +
                    ", option=" + optionName(option) +
                    ", userIds=" + Arrays.toString(userIds) +
                    '}';
        }
    }

    /**
     * One reply broadcast to the app package. For change events id holds the user id and userIds
     * is null; for query answers id and userIds echo the request.
     */
    private static final class ReplyData {

        static final String replyAction = AppConstants.ACTION_PREFIX + "REPLY_PACKAGES";

        final int id, option;
        final int[] userIds;
        final String packageName;
        private final Parcelable data;

        private ReplyData(int id, int option, int[] userIds, String packageName, Parcelable data) {
            this.id = id;
            this.option = option;
            this.userIds = userIds;
            this.packageName = packageName;
            this.data = data;
        }

        /**
         * Change-event form: the user id is stored in the id field.
         */
        ReplyData(int option, PackageInfo data, String packageName, int userId) {
            this(userId, option, null, packageName, data);
        }

        /**
         * Packs the list into one Parcelable through PackageUtils so it travels in a single extra.
         */
        ReplyData(RequestData request, List<? extends Parcelable> list) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            this(request.id, request.option, request.userIds, null, PackageUtils.createParceledListSlice(list));
        }

        static String optionName(int option) {
            switch (option) {
                case RequestData.PACKAGE_ADDED:
                    return "PACKAGE_ADDED";
                case RequestData.PACKAGE_CHANGED:
                    return "PACKAGE_CHANGED";
                case RequestData.PACKAGE_REMOVED:
                    return "PACKAGE_REMOVED";
                default:
                    return RequestData.optionName(option);
            }
        }

        /**
         * Null for a null intent or another action; missing extras give 0 or null.
         */
        static ReplyData fromIntent(Intent intent) {
            if (intent == null || !replyAction.equals(intent.getAction())) return null;

            int id = intent.getIntExtra("id", 0);
            int option = intent.getIntExtra("option", 0);
            int[] userIds = intent.getIntArrayExtra("users");
            String packageName = intent.getStringExtra("package");
            Parcelable data = intent.getParcelableExtra("data");
            return new ReplyData(id, option, userIds, packageName, data);
        }

        <T extends Parcelable> List<T> getParcelables() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // A reply without data gives null, which callers treat as no answer.
            if (data == null) return null;

            return PackageUtils.getParceledList(data);
        }

        /**
         * Meant for change events; removal replies carry null here.
         */
        PackageInfo getPackageInfo() {
            return (PackageInfo) data;
        }

        int getId() {
            return id;
        }

        /**
         * Delivery is limited to the app's own package.
         */
        void send(Context context) {
            context.sendBroadcast(new Intent(replyAction)
                    .setPackage(AppConstants.APP_PACKAGE)
                    .putExtra("id", id)
                    .putExtra("option", option)
                    .putExtra("users", userIds)
                    .putExtra("package", packageName)
                    .putExtra("data", data)
            );
        }

        @Override
        public String toString() {
            // Positive options print the request id; change events print the package and the user
            // id held in id.
            return option > 0 ? "ReplyData{ " +
                    "id=" + id +
                    " option=" + optionName(option) + ", " + data +
                    "}" :
                    "ReplyData{ " +
                            optionName(option) + ", " + packageName + '(' + id + ')' +
                            "}";
        }

    }

}
