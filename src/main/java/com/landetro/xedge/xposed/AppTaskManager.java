/*
 * Keeps a per-user count of live activity records for each package and builds task switching,
 * finishing, force stopping, launching and broadcasting on top of the system activity service.
 * Hooks set up in the constructor feed addPackage and removePackage. Only the first added record
 * and the last removed one are passed on to the EventDispatcher. A disabled package is launched by
 * enabling it, starting it after a delay and recording it in PendingStopList. When its last record
 * goes, its process dies or it is force-stopped, that entry is dropped and the package is disabled
 * again. attach() must run before anything that uses the context or handler. Until enable() runs,
 * the hooks only capture service instances.
 */
package com.landetro.xedge.xposed;

import app.EdgeSettings;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.EventLog;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Display;

import app.Action;
import app.util.AppConstants;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PackageUtils;
import app.util.ShortcutHelper;
import app.util.UserHelper;
import app.util.VariableValue;

import com.landetro.xedge.ui.ActivityPerformAction;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Wraps the system class named in the constructor's super call. callMethod, getInstance,
 * getWrappedClass and hookMethod all act on that wrapped service object.
 */
class AppTaskManager extends ServiceHookBase {
    /**
     * Null until attach(); anything that reads the context or the handler before attach() throws
     * NullPointerException.
     */
    private Context context = null;
    private Handler handler = null;
    private final EdgeSettings settings;
    private final EventDispatcher eventDispatcher;
    private final DisplayMonitor displayMonitor;
    /**
     * When true, the user id written in an event-log entry is ignored and the user is resolved
     * from the task id instead. It starts as multiUserEnabled and is switched on for good once a
     * logged user id above 1000 is seen.
     */
    private boolean useLogUserId;

    /**
     * Package-private so that TaskApp and TaskEntry can reach package enable, install and home
     * checks through their owner.
     */
    final AppEnableController appEnableController;

    /**
     * Reference counts of live activity records per package and user; a count reaching zero is
     * what counts as the package being removed.
     */
    private final UsageCounter usageCounter = new UsageCounter();

    /**
     * Packages that were enabled only so they could be launched, and that must be disabled again
     * once nothing of theirs is running.
     */
    private final PendingStopList pendingStops = new PendingStopList();

    /**
     * Cache from task id to user id, guarded by synchronizing on the array itself because hook
     * threads and callers both touch it.
     */
    private final SparseIntArray taskUserIds = new SparseIntArray();
    /**
     * Returned whenever a task's user cannot be found; that fallback is never cached, so a later
     * lookup tries again.
     */
    private int defaultUserId = 0;

    private ActivityManager activityManager = null;
    /**
     * Before enable(), the hooks only store the service objects they see and skip all tracking.
     */
    private boolean enabled = false;
    /**
     * Set the first time the RecordHook add callback fires. From then on the StackHook callbacks
     * do nothing, so a record is never counted by both hooks.
     */
    private boolean windowContainerHooked = false;

    /**
     * Reflective methods are looked up on first use and cached here; each lookup runs once per
     * process unless it fails.
     */
    private Method killBackgroundMethod = null;
    private Method removeTaskMethod = null;
    private Method startActivityMethod;
    private Method getProviderMimeTypeMethod;

    /**
     * switchTask uses these orderings to walk tasks by id, ascending for the next task and
     * descending for the previous one.
     */
    private final Comparator<ActivityManager.RunningTaskInfo> ascComparator = (a, b) -> compareByIdAsc(a, b);
    private final Comparator<ActivityManager.RunningTaskInfo> descComparator = (a, b) -> compareByIdDesc(a, b);

    /**
     * Counts are kept in a map per user. User 0 goes in the global map and other users get a map
     * created on demand. Every public operation is synchronized, so hook threads and callers can
     * share the counter.
     */
    private static final class UsageCounter {
        private final Map<String, VariableValue> global = new HashMap<>();
        private final SparseArray<Map<String, VariableValue>> perUser = new SparseArray<>();

        /**
         * Not synchronized itself, so it is only called from the synchronized methods below.
         * Asking for an unseen user leaves an empty map stored for that user.
         */
        private Map<String, VariableValue> mapFor(int userId) {
            if (userId == 0) return global;
            Map<String, VariableValue> map = perUser.get(userId);
            if (map == null) {
                map = new HashMap<>();
                perUser.put(userId, map);
            }
            return map;
        }

        /**
         * Returns the count after adding one. A result of 1 is how the caller detects the first
         * record. For example, two activities of one package in user 10 return 1 and then 2.
         */
        synchronized int increment(String packageName, int userId) {
            Map<String, VariableValue> map = mapFor(userId);
            VariableValue value = map.get(packageName);
            if (value == null) {
                map.put(packageName, new VariableValue(1));
                return 1;
            } else {
                // The VariableValue is mutated in place, so the map does not need another put.
                return ++value.value;
            }
        }

        /**
         * Returns 0 both for an untracked package and for a count that reaches zero, so callers
         * treat both the same way. For example, a count of 2 returns 1, and the next call removes
         * the entry and returns 0.
         */
        synchronized int decrement(String packageName, int userId) {
            Map<String, VariableValue> map = mapFor(userId);
            VariableValue value = map.get(packageName);
            if (value == null) {
                DebugLog.info("Removing package not added! " + packageName + "(" + userId + ").");
                return 0;
            }
            int count = value.value - 1;
            value.value = count;
            // Removing the entry at zero or below means the next increment starts again at 1 and
            // is reported as a new first record.
            if (count <= 0) {
                map.remove(packageName);
                return 0;
            }
            return count;
        }

        /**
         * Drops the count whatever its value; used after a force stop so that later records start
         * counting from 1.
         */
        synchronized void forget(String packageName, int userId) {
            mapFor(userId).remove(packageName);
        }

        /**
         * Unknown packages count as 0, which callers read as nothing running.
         */
        synchronized int count(String packageName, int userId) {
            VariableValue value = mapFor(userId).get(packageName);
            return value != null ? value.value : 0;
        }
    }

    /**
     * A pending stop is identified by package name and user id. compareTo orders by name first and
     * then by user id.
     */
    static final class PendingEntry implements Comparable<PendingEntry> {
        final String packageName;
        final int userId;

        PendingEntry(String packageName, int userId) {
            this.packageName = packageName;
            this.userId = userId;
        }

        @Override
        public int compareTo(PendingEntry other) {
            int value = packageName.compareTo(other.packageName);
            if (value == 0) {
                value = userId - other.userId;
            }
            return value;
        }

        /**
         * Compares the package with Objects.equals, so a null name only matches another null name.
         */
        public boolean matches(String packageName, int userId) {
            return (userId == this.userId) && Objects.equals(packageName, this.packageName);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || PendingEntry.class != o.getClass()) return false;
            PendingEntry that = (PendingEntry) o;
            return userId == that.userId && Objects.equals(packageName, that.packageName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(packageName, userId);
        }
    }

    /**
     * An ordered list that add() keeps free of duplicates. Every public method synchronizes on the
     * list object, and searches run from the newest entry backwards.
     */
    private static class PendingStopList {
        private final List<PendingEntry> entries = new ArrayList<>();

        /**
         * Launching the same package twice for one user leaves only one entry.
         */
        synchronized void add(String packageName, int userId) {
            if (indexOf(packageName, userId) < 0) {
                entries.add(new PendingEntry(packageName, userId));
            }
        }

        /**
         * The caller must already hold the lock. Returns the index of the newest match, or -1 if
         * there is none.
         */
        private int indexOf(String packageName, int userId) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                PendingEntry entry = entries.get(i);
                if (entry.matches(packageName, userId)) return i;
            }
            return -1;
        }

        synchronized boolean contains(String packageName, int userId) {
            return indexOf(packageName, userId) >= 0;
        }

        /**
         * Copies the entries and clears the list in one locked step, so each entry is handed out
         * once even with concurrent adds.
         */
        synchronized List<PendingEntry> drain() {
            List<PendingEntry> snapshot = new ArrayList<>(entries);
            entries.clear();
            return snapshot;
        }

        /**
         * Adds only entries for the given user, newest first, each paired with that user id.
         */
        synchronized void collectFor(PackageUtils.ComponentSet dest, int userId) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                PendingEntry entry = entries.get(i);
                if (entry.userId == userId) dest.addComponent(entry.packageName, userId);
            }
        }

        /**
         * Same selection as collectFor, but the PendingEntry objects themselves are added to a
         * list.
         */
        synchronized void collectInto(List<PendingEntry> dest, int userId) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                PendingEntry entry = entries.get(i);
                if (entry.userId == userId) dest.add(entry);
            }
        }

        /**
         * Keeps entries whose user id appears in userIds, for callers that show several profiles
         * at once.
         */
        synchronized void collectForUsers(PackageUtils.ComponentSet dest, int[] userIds) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                PendingEntry entry = entries.get(i);
                if (AppUtils.indexOf(userIds, entry.userId) >= 0) {
                    dest.addComponent(entry.packageName, entry.userId);
                }
            }
        }

        synchronized void collectIntoForUsers(List<PendingEntry> dest, int[] userIds) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                PendingEntry entry = entries.get(i);
                if (AppUtils.indexOf(userIds, entry.userId) >= 0) dest.add(entry);
            }
        }

        /**
         * Returns true only when an entry was actually removed; callers use that to decide whether
         * to disable the package again.
         */
        synchronized boolean remove(String packageName, int userId) {
            int index = indexOf(packageName, userId);
            if (index >= 0) {
                entries.remove(index);
                return true;
            }
            return false;
        }
    }

    /**
     * All hooks are installed here. Each group has its own try block, so a missing method in one
     * group does not stop the others from being installed.
     */
    AppTaskManager(ClassLoader classLoader, EdgeSettings settings, EventDispatcher eventDispatcher,
                   DisplayMonitor displayMonitor, boolean multiUserEnabled) {
        super("com.android.server.am.ActivityManagerService", classLoader);

        this.settings = settings;
        this.eventDispatcher = eventDispatcher;
        this.displayMonitor = displayMonitor;
        useLogUserId = multiUserEnabled;

        appEnableController = new AppEnableController(classLoader);

        // Track activity records directly on old versions, fall back to the event log otherwise
        try {
            // preHook becomes true when either record hook installs. It stays false on O and
            // later, and also when both fail, and then the event-log hook is used instead.
            boolean preHook = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                preHook |= new RecordHook(classLoader).install();
                preHook |= new StackHook(classLoader).install();
            }

            if (!preHook) {
                hookEventLog();
            }
        } catch (Throwable t) {
            XposedHelper.logError(t);
        }

        // onPackageDied()
        try {
            // Runs after the service handles a dead process. Before enable() it only records the
            // service object.
            hookMethod("handleAppDiedLocked", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    if (!enabled) {
                        setInstance(param.thisObject);
                        return;
                    }

                    try {
                        // args[0] is the process record, and its info and userId fields are read
                        // by reflection. Any failure is ignored so the service's own handling is
                        // not affected.
                        Object record = param.args[0];
                        ApplicationInfo appInfo = (ApplicationInfo) XposedHelpers.getObjectField(record, "info");
                        int userId = XposedHelpers.getIntField(record, "userId");
                        onPackageDied(appInfo.packageName, userId);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable t) {
            XposedHelper.logError(t);
        }

        // Perform actions sent to ActivityPerformAction without starting the activity
        try {
            // Xposed hook with priority 10000, so it runs ahead of hooks that have a lower
            // priority on the same method.
            XC_MethodHook hook = new XC_MethodHook(10000) {
                final ComponentName performComponent = new ComponentName(AppConstants.PACKAGE_NAME, ActivityPerformAction.class.getName());
                // The position of the first Intent argument is found once and reused for every
                // later call.
                int intentIndex = -1;

                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    // On Q and later the hooked object is the task service, so it is kept as
                    // activityTaskManager instead of being passed to setInstance.
                    if (!enabled) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) setInstance(param.thisObject);
                        else activityTaskManager = param.thisObject;
                        return;
                    }

                    try {
                        if (intentIndex < 0) {
                            for (int i = 0; i < param.args.length; ++i) {
                                if (param.args[i] instanceof Intent) {
                                    intentIndex = i;
                                    break;
                                }
                            }
                            // With no Intent argument the search is retried on the next call,
                            // because intentIndex stays negative.
                            if (intentIndex < 0) return;
                        }
                        Intent intent = (Intent) param.args[intentIndex];
                        // Only intents aimed at ActivityPerformAction are handled here. Action ids
                        // 0 and 1 fall through and start the activity normally. Any other action
                        // is dispatched directly, and setResult gives the caller a fixed result,
                        // so no activity is started.
                        if (performComponent.equals(intent.getComponent())) {
                            Action action = ShortcutHelper.readAction(intent);
                            int actionId = action.actionId;
                            if (actionId == 0 || actionId == 1) return;
                            eventDispatcher.performAction(action);
                            param.setResult(4);
                        }
                    } catch (Throwable t) {
                        DebugLog.logThrowable(t);
                    }
                }
            };

            // On Q and later the hook goes on the task service class named here; before Q it goes
            // on the wrapped service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                new ClassHelper("com.android.server.wm.ActivityTaskManagerService", classLoader)
                        .hookMethodByName("startActivityAsUser", hook);
            } else hookMethodByName("startActivityAsUser", hook);
        } catch (Throwable t) {
            XposedHelper.logError(t);
        }
    }

    /**
     * The fallback tracker: it hooks EventLog.writeEvent(int, Object[]) after the call and reads
     * the tag and value array of each event.
     */
    private void hookEventLog() {
        XC_MethodHook hook = new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                try {
                    int tag = (int) param.args[0];
                    Object[] valueList = (Object[]) param.args[1];
                    switch (tag) {
                        case 30001:
                        case 30005:
                            // values: user id, ?, task id, component
                            int userId = (Integer) valueList[0];
                            ComponentName component = ComponentName.unflattenFromString((String) valueList[3]);
                            if (component != null) {
                                int taskId = (Integer) valueList[2];
                                // A logged user id above 1000 is treated as not a real user id.
                                // The switch to task-based lookup is permanent for the rest of the
                                // process.
                                if (!useLogUserId && userId > 1000) {
                                    useLogUserId = true;
                                    DebugLog.info("Invalid user id: " + userId);
                                }
                                userId = (useLogUserId) ? getUserIdForTask(taskId) : userId;
                                // Tag 30005 counts a record up and tag 30001 counts it down for
                                // the component's package.
                                if (tag == 30005) addPackage(component.getPackageName(), userId);
                                else removePackage(component.getPackageName(), userId);
                            }
                            break;
                        case 31003:
                            // Tag 31003 only removes the cached user for the task id held in
                            // valueList[0].
                            removeTaskUserId((Integer) valueList[0]);
                            break;
                        default:
                            break;
                    }
                } catch (Throwable t) {
                    DebugLog.logThrowable(t);
                }
            }
        };
        XposedHelpers.findAndHookMethod(EventLog.class, "writeEvent", int.class, Object[].class, hook);
    }

    /**
     * Hooks the activity record class. takeFromHistory marks a removal, and the add hook uses
     * createWindowContainer on O and later or putInHistory before that. If the add hook cannot be
     * installed, the removal hook is undone, so counts can never only go down. Returns true only
     * when both hooks are in place.
     */
    private class RecordHook extends ClassHelper {
        RecordHook(ClassLoader classLoader) {
            super("com.android.server.am.ActivityRecord", classLoader);
        }

        boolean install() {
            try {
                XC_MethodHook.Unhook unhook = findAndHookMethod("takeFromHistory", new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        onRecordRemoved(param.thisObject);
                    }
                });
                try {
                    findAndHookMethod(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "createWindowContainer" : "putInHistory",
                            new XC_MethodHook() {
                                @Override
                                protected void afterHookedMethod(MethodHookParam param) {
                                    // The first add seen here turns off the StackHook callbacks
                                    // for every record that follows.
                                    if (!windowContainerHooked) windowContainerHooked = true;
                                    onRecordAdded(param.thisObject);
                                }
                            });
                    return true;
                } catch (Throwable t) {
                    DebugLog.logThrowable(t);
                    unhook.unhook();
                    return false;
                }
            } catch (Throwable t) {
                XposedHelper.logError(t);
            }
            return false;
        }
    }

    /**
     * Hooks the stack class. Removal uses removeActivityFromHistoryLocked. Adds use
     * addConfigOverride on N up to O, falling back to startActivityLocked, and startActivityLocked
     * elsewhere. Both callbacks do nothing once RecordHook has fired.
     */
    private class StackHook extends ClassHelper {
        StackHook(ClassLoader classLoader) {
            super("com.android.server.am.ActivityStack", classLoader);
        }

        boolean install() {
            XC_MethodHook.Unhook unhook = null;
            try {
                unhook = hookMethod("removeActivityFromHistoryLocked", new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        if (!windowContainerHooked) onRecordRemoved(param.args[0]);
                    }
                });
                XC_MethodHook hook = new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        if (!windowContainerHooked) onRecordAdded(param.args[0]);
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) try {
                    hookMethod("addConfigOverride", hook);
                    return true;
                } catch (Throwable t) {
                    try {
                        hookMethod("startActivityLocked", hook);
                        return true;
                    } catch (Throwable t2) {
                        DebugLog.logThrowable(t2);
                    }
                } else {
                    hookMethod("startActivityLocked", hook);
                    return true;
                }
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
            // Reaching here means no add hook was installed, so the removal hook is taken off too
            // and false is returned.
            if (unhook != null) unhook.unhook();
            return false;
        }
    }

    /**
     * Orders by the difference of the two task ids, so a smaller id sorts first.
     */
    private static int compareByIdAsc(ActivityManager.RunningTaskInfo taskInfo1, ActivityManager.RunningTaskInfo taskInfo2) {
        return taskInfo1.id - taskInfo2.id;
    }

    private static int compareByIdDesc(ActivityManager.RunningTaskInfo taskInfo1, ActivityManager.RunningTaskInfo taskInfo2) {
        return taskInfo2.id - taskInfo1.id;
    }

    /**
     * An unrestricted filter skips the user lookup altogether.
     */
    private boolean isAllowedTask(UserHelper.ProfileFilter profileFilter, ActivityManager.RunningTaskInfo task) {
        return profileFilter.isUnrestricted() || profileFilter.allows(getUserIdOf(task));
    }

    /**
     * Reads the cache first, where -1 means a miss. Before Q, or when TaskInfoHelper gives a
     * negative id, the user comes from the task record, and a failure there returns defaultUserId
     * uncached. For example, a cache miss on Q where TaskInfoHelper returns 10 caches 10 and
     * returns it.
     */
    int getUserIdOf(ActivityManager.RunningTaskInfo task) {
        int userId = getCachedUserId(task.id);
        if (userId < 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !((userId = TaskInfoHelper.getUserId(task)) >= 0)) {
                userId = getUserIdOfTask(task.id);
                if (userId < 0) return defaultUserId;
                putTaskUserId(task.id, userId);
            } else putTaskUserId(task.taskId, userId);
        }
        return userId;
    }

    /**
     * Same cache-then-reflection lookup by task id alone, used for event-log entries; failures
     * give defaultUserId without caching it.
     */
    int getUserIdForTask(int taskId) {
        int userId = getCachedUserId(taskId);
        if (userId >= 0) return userId;
        userId = getUserIdOfTask(taskId);
        if (userId >= 0) putTaskUserId(taskId, userId);
        else userId = defaultUserId;
        return userId;
    }

    /**
     * A package whose process died is disabled again only if it is pending and no activity record
     * of it is still counted.
     */
    private void onPackageDied(String packageName, int userId) {
        if (!enabled) return;

        if (usageCounter.count(packageName, userId) <= 0) {
            cancelPendingStop(packageName, userId);
        }
    }

    /**
     * Package and user are read from the record by reflection; a record without a package is
     * ignored.
     */
    private void onRecordAdded(Object _this) {
        String packageName = ActivityRecordReflector.getPackageName(_this);
        if (packageName == null) return;
        addPackage(packageName, ActivityRecordReflector.getUserId(_this));
    }

    /**
     * Only the change from zero to one record is reported, so extra activities of a running
     * package stay silent.
     */
    private void addPackage(String packageName, int userId) {
        if (packageName == null) return;
        int count = usageCounter.increment(packageName, userId);
        if (count == 1) {
            notifyAdded(packageName, userId);
        }
    }

    /**
     * The user id is not passed on; listeners only learn the package name.
     */
    private void notifyAdded(String packageName, int userId) {
        eventDispatcher.onPackageAdded(packageName);
    }

    private void onRecordRemoved(Object _this) {
        String packageName = ActivityRecordReflector.getPackageName(_this);
        if (packageName == null) return;
        removePackage(packageName, ActivityRecordReflector.getUserId(_this));
    }

    /**
     * Reported when the count reaches zero, and also when the package was never tracked, because
     * decrement returns 0 in both cases.
     */
    private void removePackage(String packageName, int userId) {
        if (packageName == null) return;
        int count = usageCounter.decrement(packageName, userId);
        if (count <= 0) {
            notifyRemoved(packageName, userId);
        }
    }

    /**
     * When tracking is enabled, extended flag 29 is unset and the package is pending, the pending
     * check is posted 1000 ms later. clearPendingStop checks the count again, so a relaunch within
     * that second keeps the package enabled.
     */
    private void notifyRemoved(String packageName, int userId) {
        eventDispatcher.onPackageRemoved(packageName);

        if (enabled
                && !settings.isExtendedFlagSet(29)
                && hasPending(packageName, userId)) {
            handler.postDelayed(() -> clearPendingStop(packageName, userId), 1000);
        }
    }

    private void putTaskUserId(int taskId, int userId) {
        synchronized (taskUserIds) {
            taskUserIds.put(taskId, userId);
        }
    }

    private int getCachedUserId(int taskId) {
        synchronized (taskUserIds) {
            // The -1 default is what getUserIdOf and getUserIdForTask test for.
            return taskUserIds.get(taskId, -1); // use -1 since user 0 exists.
        }
    }

    private void removeTaskUserId(int taskId) {
        synchronized (taskUserIds) {
            taskUserIds.delete(taskId);
        }
    }

    /**
     * Set either by the startActivityAsUser hook on Q and later or lazily by
     * getActivityTaskManager.
     */
    private Object activityTaskManager = null;

    /**
     * Any failure, including a task that cannot be found, gives -1 so callers fall back to
     * defaultUserId.
     */
    private int getUserIdOfTask(int taskId) {
        try {
            return ActivityTaskAccessor.getUserId(findTask(taskId));
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
            return -1;
        }
    }

    /**
     * Reads the task service from a field of the wrapped service. If that fails it asks
     * ServiceLocator, and a null result means the lookup runs again on the next call.
     */
    private Object getActivityTaskManager() {
        if (activityTaskManager == null) try {
            activityTaskManager = getObjectField("mActivityTaskManager");
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
            activityTaskManager = ServiceLocator.getActivityTaskService();
        }
        return activityTaskManager;
    }

    /**
     * Cached field; on Q and later it belongs to the task service class, and before Q to the
     * wrapped service class.
     */
    private Field lastResumedField = null;

    /**
     * Reads the last-resumed or focused field first. If that is null, it takes the top activity of
     * the focused stack while holding the global lock. Method and field names depend on the SDK
     * level, and any failure gives null.
     */
    private Object getResumedActivity() {
        Object resumedActivity = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Object atm = getActivityTaskManager();
                if (lastResumedField == null)
                    lastResumedField = XposedHelpers.findField(atm.getClass(), "mLastResumedActivity");
                resumedActivity = lastResumedField.get(atm);
                if (resumedActivity == null) {
                    synchronized (getGlobalLock()) {
                        Object focusedStack = XposedHelpers.callMethod(atm, "getTopDisplayFocusedStack");
                        if (focusedStack != null) {
                            resumedActivity = XposedHelpers.callMethod(focusedStack, Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ?
                                            "topRunningActivity" : "getTopActivity");
                        }
                    }
                }
            } else {
                try {
                    if (lastResumedField == null)
                        lastResumedField = XposedHelpers.findField(
                                getWrappedClass(), (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? "mFocusedActivity" : "mLastResumedActivity"));
                    resumedActivity = lastResumedField.get(getInstance());
                } catch (Throwable ignored) {
                }
                if (resumedActivity == null) {
                    synchronized (getGlobalLock()) {
                        Object focusedStack = callMethod("getFocusedStack");
                        if (focusedStack != null) {
                            resumedActivity = XposedHelpers.callMethod(focusedStack,
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? "getTopActivity" : "topActivity");
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return resumedActivity;
    }

    /**
     * A resumed activity on a secondary display does not count. In that case, or when none is
     * found, the window manager's focused app is used, which may also be null.
     */
    private Object getCurrentRecord() {
        Object record = getResumedActivity();
        if (record != null && ActivityRecordReflector.getDisplayId(record) != Display.DEFAULT_DISPLAY) record = null;
        return (record != null) ? record : eventDispatcher.getWindowManagerService().getFocusedApp();
    }

    /**
     * True when the current record, or else the top task, was started by a home intent. Before Q
     * the top task must also hold a single activity whose base package is the default home
     * package. Errors give false.
     */
    boolean isForegroundTopApp() {
        try {
            Object record = getCurrentRecord();
            if (record != null) {
                return AppEnableController.isHomeIntent(ActivityRecordReflector.getIntent(record));
            }

            ActivityManager.RunningTaskInfo task = getTopTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return AppEnableController.isHomeIntent(task.baseIntent);
            }
            return task.numActivities == 1 && appEnableController.getDefaultHomePackage().equals(task.baseActivity.getPackageName());
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
            return false;
        }
    }

    private Method topActivityMethod = null;

    /**
     * Returns null when the task is not found. The top-activity method name is tried in order and
     * cached, and the call is made under the global lock.
     */
    private Object getTopActivityOf(int taskId) {
        try {
            Object taskRecord = findTask(taskId);
            if (taskRecord == null) return null;

            if (topActivityMethod == null) try {
                topActivityMethod = XposedHelper.findMethod(taskRecord.getClass(),
                        "topRunningActivityLocked");
            } catch (NoSuchMethodError e) {
                topActivityMethod = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ?
                        XposedHelper.findMethod(taskRecord.getClass(), "getTopNonFinishingActivity") :
                        XposedHelper.findMethod(taskRecord.getClass(), "getTopActivity");
            }
            if (topActivityMethod != null) {
                synchronized (getGlobalLock()) {
                    return topActivityMethod.invoke(taskRecord);
                }
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        return null;
    }

    /**
     * Home activities are never finished. finishActivity takes an int fourth argument on N and
     * later, a boolean on Lollipop and Marshmallow, and no fourth argument before that; every form
     * passes RESULT_CANCELED with an empty intent.
     */
    void finishRecord(Object record) {
        if (record == null) return;
        if (AppEnableController.isHomeIntent(ActivityRecordReflector.getIntent(record))) {
            return;
        }
        Object token = ActivityRecordReflector.getToken(record);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            callMethod("finishActivity", token, Activity.RESULT_CANCELED, new Intent(), 0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            callMethod("finishActivity", token, Activity.RESULT_CANCELED, new Intent(), false);
        } else {
            callMethod("finishActivity", token, Activity.RESULT_CANCELED, new Intent());
        }
    }

    /**
     * A task with several activities loses only its top activity. A single-activity task, or a
     * failed lookup of the top activity, removes the whole task.
     */
    void finishTask(ActivityManager.RunningTaskInfo task) throws IllegalAccessException, InvocationTargetException {
        if (task.numActivities != 1) try {
            Object record = getTopActivityOf(task.id);
            if (record != null) {
                finishRecord(record);
                return;
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }

        removeTask(task.id);
    }

    /**
     * Finishes the current record when there is one, and otherwise the top task.
     */
    void finishCurrent() throws IllegalAccessException, InvocationTargetException {
        Object record = getCurrentRecord();
        if (record != null) finishRecord(record);
        else finishTask(getTopTask());
    }

    /**
     * Picks the slide that fades the old app out over the one that slides it away too. No setting
     * in the tree asks for that, so a switch slides both apps.
     */
    boolean isReversed() {
        return false;
    }

    /**
     * Directions outside 0..3 become 1 here and 0 in moveToPreviousTask before the animation
     * options are built.
     */
    void moveToNextTask(int direction) {
        switchTask(false, AnimationOptions.getActivityOptions(this,
                direction < 0 || direction > 3 ? 1 : direction));
    }

    void moveToPreviousTask(int direction) {
        switchTask(true, AnimationOptions.getActivityOptions(this,
                direction < 0 || direction > 3 ? 0 : direction));
    }

    /**
     * Skips index 0, the current task. The first later task that is not a home package, is allowed
     * by the profile filter and actually moves ends the search. For example, with [A, home, B], B
     * is moved.
     */
    void moveNextTaskForward(int direction) {
        List<ActivityManager.RunningTaskInfo> runningTasks = getFilteredTasks();
        List<String> homes = appEnableController.getProtectedPackages();
        int size = runningTasks.size();
        if (size <= 1) return;

        Bundle options = AnimationOptions.getActivityOptions(this,
                (direction < 0 || direction > 3) ? 0 : direction);

        UserHelper.ProfileFilter profileFilter = UserHelper.createFilter(context);
        for (int i = 1; i < size; ++i) {
            ActivityManager.RunningTaskInfo taskInfo = runningTasks.get(i);
            if (!homes.contains(taskInfo.baseActivity.getPackageName())
                    && isAllowedTask(profileFilter, taskInfo)
                    && moveTaskToFrontIfAllowed(taskInfo, options)) return;
        }
    }

    /**
     * If the current task is a home app, the most recent other task is chosen. Otherwise tasks are
     * sorted by id, the walk starts after the current task and then wraps around. For example,
     * with ids 5 (current), 3 and 8, going forward sorts them as [3,5,8] and tries 8 and then 3;
     * going back tries 3 and then 8.
     */
    private void switchTask(boolean topDirection, Bundle options) {
        List<ActivityManager.RunningTaskInfo> runningTasks = getFilteredTasks();
        int size = runningTasks.size();
        if (size <= 1) return;
        List<String> homes = appEnableController.getProtectedPackages();

        ActivityManager.RunningTaskInfo currentTask = runningTasks.get(0); // task 0 is current
        UserHelper.ProfileFilter profileFilter = UserHelper.createFilter(context);
        if (homes.contains(currentTask.baseActivity.getPackageName())) { // current is a home app
            for (int i = 1; i < size; ++i) {
                ActivityManager.RunningTaskInfo taskInfo = runningTasks.get(i);
                if (!homes.contains(taskInfo.baseActivity.getPackageName())
                        && isAllowedTask(profileFilter, taskInfo)
                        && moveTaskToFrontIfAllowed(taskInfo, options)) return;
            }
            return;
        }
        // Sorting reorders runningTasks in place, so currentTask must be read before this point.
        Collections.sort(runningTasks, (topDirection) ? descComparator : ascComparator);
        int index = runningTasks.indexOf(currentTask);
        for (int i = index + 1; i < size; ++i) {
            ActivityManager.RunningTaskInfo taskInfo = runningTasks.get(i);
            if (!homes.contains(taskInfo.baseActivity.getPackageName())
                    && isAllowedTask(profileFilter, taskInfo)
                    && moveTaskToFrontIfAllowed(taskInfo, options)) return;
        }
        for (int i = 0; i < index; ++i) {
            ActivityManager.RunningTaskInfo taskInfo = runningTasks.get(i);
            if (!homes.contains(taskInfo.baseActivity.getPackageName())
                    && isAllowedTask(profileFilter, taskInfo)
                    && moveTaskToFrontIfAllowed(taskInfo, options)) return;
        }
    }

    /**
     * Sends the top activity of the task to the back. Any failure, including a task without a top
     * activity, returns false.
     */
    boolean moveToBack(int taskId) {
        try {
            return (Boolean) callMethod("moveActivityTaskToBack", ActivityRecordReflector.getToken(getTopActivityOf(taskId)), true);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
            return false;
        }
    }

    /**
     * With several displays, a task that lives on another display is moved by moveTaskObject.
     * Otherwise moveTaskToFront is used. Failures are only logged.
     */
    void bringTaskToFront(int taskId, Bundle options) {
        if (displayMonitor.hasMultipleDisplays()) try {
            Object taskRecord = findTask(taskId);
            int displayId = ActivityTaskAccessor.getDisplayId(taskRecord);
            if (displayId != Display.DEFAULT_DISPLAY) {
                moveTaskObject(taskRecord, options, displayId);
                return;
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }

        try {
            getActivityManager().moveTaskToFront(taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION, options);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    /**
     * Pinned windows are refused. Returns true as soon as a move call returns without throwing,
     * and false only if every route fails.
     */
    boolean moveTaskToFrontIfAllowed(ActivityManager.RunningTaskInfo task, Bundle options) {
        if (TaskInfoHelper.isPinnedWindow(task)) return false;

        if (displayMonitor.hasMultipleDisplays()) try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int displayId = TaskInfoHelper.getDisplayId(task);
                if (displayId != Display.DEFAULT_DISPLAY) {
                    moveTaskTo(task, options, displayId);
                    return true;
                }
            } else {
                Object taskRecord = findTask(task.id);
                int displayId = ActivityTaskAccessor.getDisplayId(taskRecord);
                if (displayId != Display.DEFAULT_DISPLAY) {
                    moveTaskObject(taskRecord, options, displayId);
                    return true;
                }
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }

        try {
            getActivityManager().moveTaskToFront(task.id, ActivityManager.MOVE_TASK_NO_USER_ACTION, options);
            return true;
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        return false;
    }

    /**
     * On S and later the root task is moved to the display. Earlier versions start a copy of the
     * task's intent on that display under the task's user.
     */
    private void moveTaskObject(Object taskRecord, Bundle options, int displayId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            moveTaskToDisplay(ActivityTaskAccessor.getTaskId(taskRecord), displayId);
            return;
        }
        int userId = ActivityTaskAccessor.getUserId(taskRecord);
        startOnDisplay(new Intent(ActivityTaskAccessor.getActivityIntent(taskRecord)),
                options, userId, displayId);
    }

    /**
     * Same choice as moveTaskObject, but it takes the user and base intent from the
     * RunningTaskInfo instead of the task record.
     */
    private void moveTaskTo(ActivityManager.RunningTaskInfo task, Bundle options, int displayId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            moveTaskToDisplay(task.taskId, displayId);
            return;
        }

        int userId = getUserIdOf(task);
        Intent intent = getBaseIntent(task);
        startOnDisplay(intent, options, userId, displayId);
    }

    private void moveTaskToDisplay(int taskId, int displayId) {
        XposedHelpers.callMethod(getActivityTaskManager(), "moveRootTaskToDisplay",
                taskId, displayId);
    }

    private Method processStateMethod = null;
    private Method uidStateMethod = null;
    /**
     * Set to -1 until the first call reads PROCESS_STATE_CACHED_EMPTY from ActivityManager.
     */
    private int cachedProcessState = -1;

    private int getCachedState() {
        if (cachedProcessState < 0) cachedProcessState =
                XposedHelpers.getStaticIntField(ActivityManager.class, "PROCESS_STATE_CACHED_EMPTY");
        return cachedProcessState;
    }

    /**
     * A package process state between 0 and the cached-empty state counts as running, and
     * "android" is passed as the calling package. If that fails, package importance at or below
     * IMPORTANCE_CACHED is used. Below M, or when both fail, the answer is true.
     */
    boolean isProcessForeground(String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (processStateMethod == null)
                    processStateMethod = XposedHelpers.findMethodExact(getWrappedClass(), "getPackageProcessState",
                            String.class, String.class);
                int state = (Integer) processStateMethod.invoke(getInstance(), packageName, "android");
                return state >= 0 && state <= getCachedState();
            } catch (Throwable t) {
                try {
                    return ((Integer) XposedHelpers.callMethod(getActivityManager(), "getPackageImportance", packageName))
                            <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
                } catch (Throwable ignored) {
                }
            }
        }
        return true;
    }

    /**
     * Same test for a uid. It needs O or later, and every other case answers true.
     */
    boolean isUidForeground(int uid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (uidStateMethod == null)
                    uidStateMethod = XposedHelpers.findMethodExact(getWrappedClass(), "getUidProcessState",
                            int.class, String.class);
                int state = (Integer) uidStateMethod.invoke(getInstance(), uid, "android");
                return state >= 0 && state <= getCachedState();
            } catch (Throwable t) {
                try {
                    return ((Integer) XposedHelpers.callMethod(getActivityManager(), "getUidImportance", uid))
                            <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
                } catch (Throwable ignored) {
                }
            }
        }
        return true;
    }

    /**
     * Reads availMem before and after killing background processes. The service's own kill-all
     * call is preferred, and the per-process loop runs only if it throws. For example,
     * 1,500,000,000 bytes before and 1,710,000,000 after gives 210,000,000 / 1,048,576 = 200 MiB;
     * a drop is reported as 0.
     */
    int freeMemoryMb() {
        ActivityManager am = getActivityManager();

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        long beforeMem = mi.availMem;

        boolean done = false;
        try {
            callMethod("killAllBackgroundProcesses");
            done = true;
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        if (!done) {
            List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo p : pids) {
                if (p.uid < android.os.Process.FIRST_APPLICATION_UID // try not to kill system apps
                        || p.uid > android.os.Process.LAST_APPLICATION_UID // only kill 3rd party apps
                        || p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE // don't kill foreground/visible apps
                        || p.processName.equals("com.android.systemui") // don't kill SystemUI
                        || p.processName.equals("android") // don't kill system
                        || p.pkgList == null) continue;
                // Every package in a process is killed under the user decoded from that process's
                // uid.
                int userId = UserHelper.getUserIdFromUid(p.uid);
                for (String pkgName : p.pkgList) {
                    killBackgroundApp(pkgName, userId);
                }
            }
        }

        am.getMemoryInfo(mi);
        long freeMem = mi.availMem - beforeMem;
        if (freeMem <= 0) freeMem = 0;
        else freeMem = freeMem / (1024 * 1024);
        return (int) freeMem;
    }

    /**
     * Any pending stop is cancelled first, which disables the package. For non-zero users the
     * two-argument service method is used, and user 0 or a failure falls back to the public
     * single-user call.
     */
    private void killBackgroundApp(String packageName, int userId) {
        cancelPendingStop(packageName, userId);

        if (userId != 0) try {
            if (killBackgroundMethod == null)
                killBackgroundMethod = findExactMethod("killBackgroundProcesses", String.class, int.class);
            killBackgroundMethod.invoke(getInstance(), packageName, userId);
            return;
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        getActivityManager().killBackgroundProcesses(packageName);
    }

    void forceStopCurrent() {
        Object record = getCurrentRecord();
        if (record != null) forceStopRecord(record);
        else {
            ActivityManager.RunningTaskInfo task = getTopTask();
            forceStopPackage(task.topActivity.getPackageName(), getUserIdOf(task));
        }
    }

    void forceStopRecord(Object record) {
        String packageName = ActivityRecordReflector.getPackageName(record);
        if (packageName != null) {
            forceStopPackage(packageName, ActivityRecordReflector.getUserId(record));
        }
    }

    /**
     * Non-killable packages are left alone. After the stop, a pending package is disabled and its
     * record count is forgotten.
     */
    void forceStopPackage(String packageName, int userId) {
        if (!appEnableController.isKillablePackage(packageName)) return;

        ActivityManager am = getActivityManager();
        if (userId != 0) {
            XposedHelpers.callMethod(am, "forceStopPackageAsUser", packageName, userId);
        } else {
            XposedHelpers.callMethod(am, "forceStopPackage", packageName);
        }

        cancelPendingStop(packageName, userId);
        usageCounter.forget(packageName, userId);
    }

    /**
     * Disables every pending package at once. The list is already empty when this returns, and the
     * result says whether there was anything to disable.
     */
    boolean disablePendingPackages() {
        List<PendingEntry> entries = pendingStops.drain();
        for (PendingEntry entry : entries) {
            appEnableController.setPackageEnabledSafe(entry.packageName, entry.userId, false);
        }
        return entries.size() > 0;
    }

    /**
     * Found by name once. From Lollipop on it takes only the task id, and earlier versions take an
     * extra 0 flag.
     */
    void removeTask(int taskId) throws IllegalAccessException, InvocationTargetException {
        if (removeTaskMethod == null) {
            removeTaskMethod = getDeclaredMethod("removeTask");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            removeTaskMethod.invoke(getInstance(), taskId);
        } else {
            removeTaskMethod.invoke(getInstance(), taskId, 0);
        }
    }

    /**
     * Runs on the handler after the delay set in startDelayed. On success the package is recorded
     * as pending so it can be disabled later. On failure it is disabled right away.
     */
    private void launchPending(Intent intent, Bundle options, int userId, String packageName) {
        try {
            startIntent(intent, true, options, userId);
            pendingStops.add(packageName, userId);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
            appEnableController.setPackageEnabledSafe(packageName, userId, false);
        }
    }

    /**
     * Disables only packages that were actually pending, so it is harmless to call for any
     * package.
     */
    private void cancelPendingStop(String packageName, int userId) {
        if (pendingStops.remove(packageName, userId)) {
            appEnableController.setPackageEnabledSafe(packageName, userId, false);
        }
    }

    /**
     * Skipped if records of the package reappeared during the delay.
     */
    private void clearPendingStop(String packageName, int userId) {
        if (usageCounter.count(packageName, userId) <= 0) {
            cancelPendingStop(packageName, userId);
        }
    }

    void setDefaultUserId(int defaultUserId) {
        if (defaultUserId != this.defaultUserId) this.defaultUserId = defaultUserId;
    }

    Context getContext() {
        return context;
    }

    /**
     * Returns a copy, so the caller can add flags freely. If the task record cannot be read, a
     * bare intent holding only the base component is returned.
     */
    Intent getBaseIntent(ActivityManager.RunningTaskInfo task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return new Intent(task.baseIntent);
        try {
            return new Intent(ActivityTaskAccessor.getActivityIntent(findTask(task.id)));
        } catch (Throwable t) {
            DebugLog.info(t.toString());
            return new Intent().setComponent(task.baseActivity);
        }
    }

    /**
     * A null name matches any started service of this app's own package. A given name returns the
     * started flag of the first service with that class. Only the first 100 services are examined.
     */
    boolean isServiceRunning(String serviceName) {
        ActivityManager am = getActivityManager();
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(100)) {
            if (serviceName == null) {
                if (AppConstants.PACKAGE_NAME.equals(info.service.getPackageName())) {
                    if (info.started) return true;
                }
            } else {
                if (serviceName.equals(info.service.getClassName())) {
                    return info.started;
                }
            }
        }
        return false;
    }

    void attach(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        appEnableController.setContext(context);
    }

    /**
     * After this call the hooks track packages and intercept starts instead of only capturing
     * service objects.
     */
    void enable() {
        enabled = true;
        appEnableController.activateHooks();
    }

    /**
     * Falls back to the top task's top activity when no record or package name is found.
     */
    String getCurrentPackage() {
        try {
            Object record = getCurrentRecord();
            if (record != null) {
                String packageName = ActivityRecordReflector.getPackageName(record);
                if (packageName != null) return packageName;
            }
        } catch (Throwable ignored) {
        }
        return getTopTask().topActivity.getPackageName();
    }

    /**
     * A null target package, or an enabled one, is started directly. A disabled package is still
     * started at once if the intent resolves and the start succeeds. Otherwise it goes through the
     * enable-and-delay path.
     */
    void startPackageActivity(Intent intent, Bundle options, int userId, boolean newTask)
            throws PackageManager.NameNotFoundException {
        String packageName = PackageUtils.getTargetPackage(intent);
        if (packageName == null || appEnableController.isPackageEnabled(packageName, userId)) {
            startIntent(intent, newTask, options, userId);
            return;
        }

        if (PackageUtils.resolveActivityAsUser(intent, 0, userId) != null) try {
            startIntent(intent, newTask, options, userId);
            return;
        } catch (Throwable ignored) {
        }

        startDelayed(packageName, intent, options, userId);
    }

    /**
     * With one display, the first entry of a one-task list is returned. With several, the first
     * task on the default display is chosen, or the first task overall if none is there.
     */
    ActivityManager.RunningTaskInfo getTopTask() {
        if (!displayMonitor.hasMultipleDisplays()) {
            return getActivityManager().getRunningTasks(1).get(0);
        }
        List<ActivityManager.RunningTaskInfo> tasks = getRunningTasks();
        List<ActivityManager.RunningTaskInfo> filtered = filterDefaultDisplay(tasks);
        return filtered.isEmpty() ? tasks.get(0) : filtered.get(0);
    }

    /**
     * At most 100 tasks, most recent first as ActivityManager reports them.
     */
    List<ActivityManager.RunningTaskInfo> getRunningTasks() {
        return getActivityManager().getRunningTasks(100);
    }

    List<ActivityManager.RunningTaskInfo> getFilteredTasks() {
        return filterDefaultDisplay(getRunningTasks());
    }

    // Keeps only tasks on the default or an unknown display when several displays exist
    private List<ActivityManager.RunningTaskInfo> filterDefaultDisplay(List<ActivityManager.RunningTaskInfo> tasks) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && displayMonitor.hasMultipleDisplays()) {
            int size = tasks.size();
            List<ActivityManager.RunningTaskInfo> result = new ArrayList<>(size);
            for (int i = 0; i < size; ++i) {
                try {
                    ActivityManager.RunningTaskInfo task = tasks.get(i);
                    int displayId = TaskInfoHelper.getDisplayId(task);
                    if (displayId == Display.DEFAULT_DISPLAY || displayId == Display.INVALID_DISPLAY) {
                        result.add(task);
                    }
                } catch (Throwable t) {
                    DebugLog.logThrowable(t);
                    break;
                }
            }
            return result;
        }
        return tasks;
    }

    /**
     * When only the main profile exists, entries are taken for defaultUserId alone; otherwise for
     * every profile id.
     */
    void collectPending(PackageUtils.ComponentSet set) {
        int[] userIds = UserHelper.getProfileIds(context);
        if (UserHelper.isMainOnly(userIds)) {
            pendingStops.collectFor(set, defaultUserId);
        } else {
            pendingStops.collectForUsers(set, userIds);
        }
    }

    /**
     * Entries whose application info cannot be loaded are left out without any report.
     */
    List<TaskApp> getPendingApps() {
        int[] userIds = UserHelper.getProfileIds(context);
        List<PendingEntry> entries = new ArrayList<>();
        if (UserHelper.isMainOnly(userIds)) {
            pendingStops.collectInto(entries, defaultUserId);
        } else {
            pendingStops.collectIntoForUsers(entries, userIds);
        }
        int size = entries.size();
        List<TaskApp> apps = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            PendingEntry entry = entries.get(i);
            try {
                apps.add(new TaskApp(this, entry.packageName, entry.userId));
            } catch (Throwable ignored) {
            }
        }
        return apps;
    }

    /**
     * Skips index 0, the current task, along with home packages and users the profile filter
     * rejects. Tasks whose entry cannot be built are logged and skipped.
     */
    List<TaskEntry> getRecentTasks() {
        List<ActivityManager.RunningTaskInfo> runningTasks = getFilteredTasks();
        List<String> homes = appEnableController.getProtectedPackages();
        int size = runningTasks.size();
        List<TaskEntry> result = new ArrayList<>(size);
        UserHelper.ProfileFilter profileFilter = UserHelper.createFilter(context);
        for (int i = 1; i < size; ++i) {
            ActivityManager.RunningTaskInfo taskInfo = runningTasks.get(i);
            if (!homes.contains(taskInfo.baseActivity.getPackageName())) {
                int userId = getUserIdOf(taskInfo);
                if (profileFilter.allows(userId)) {
                    try {
                        result.add(new TaskEntry(this, taskInfo, userId));
                    } catch (Throwable t) {
                        DebugLog.info(t.toString());
                    }
                }
            }
        }
        return result;
    }

    /**
     * An enabled package is launched directly, and errors reach the caller. For a disabled package
     * a direct launch is still tried, and if anything fails the enable-and-delay path is taken.
     */
    void startPackage(String packageName, Bundle options, int userId)
            throws PackageManager.NameNotFoundException {
        if (appEnableController.isPackageEnabled(packageName, userId)) {
            Intent intent = PackageUtils.getLaunchIntentForPackage(packageName, userId);
            startIntent(intent, true, options, userId);
            return;
        }

        boolean status = false;
        try {
            Intent intent = PackageUtils.getLaunchIntentForPackage(packageName, userId);
            startIntent(intent, true, options, userId);
            status = true;
        } catch (Throwable ignored) {
        }

        if (!status) {
            startDelayed(packageName, null, options, userId);
        }
    }

    /**
     * The package is enabled before the launch intent is looked up. If no launch intent exists,
     * the enable is undone and NameNotFoundException is thrown again. The start itself is posted
     * 250 ms later.
     */
    private void startDelayed(String packageName, Intent intent, Bundle options, int userId)
            throws PackageManager.NameNotFoundException {
        appEnableController.setPackageEnabledSafe(packageName, userId, true);
        try {
            Intent launchIntent = (intent != null)
                    ? intent : PackageUtils.getLaunchIntentForPackage(packageName, userId);
            handler.postDelayed(() -> launchPending(launchIntent, options, userId, packageName), 250);
        } catch (PackageManager.NameNotFoundException e) {
            appEnableController.setPackageEnabledSafe(packageName, userId, false);
            throw e;
        }
    }

    /**
     * The default or an invalid display goes through startIntent. Otherwise the options carry the
     * display id and the start is made from a context bound to that display.
     */
    void startOnDisplay(Intent intent, Bundle options, int userId, int displayId) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (displayId == Display.DEFAULT_DISPLAY || displayId == Display.INVALID_DISPLAY) {
            startIntent(intent, true, options, userId);
            return;
        }
        options = AnimationOptions.withDisplayId(options, displayId);
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // This local context shadows the field for the rest of the method.
        Context context = this.context.createDisplayContext(dm.getDisplay(displayId));
        if (userId == 0) {
            context.startActivity(intent, options);
        } else {
            XposedHelpers.callMethod(context, "startActivityAsUser", intent, options, UserHelper.getUserHandle(userId));
        }
    }

    /**
     * A null intent throws at once. With several displays the options are pinned to the default
     * display. newTask adds SINGLE_TOP on top of NEW_TASK. If the internal start method does not
     * exist, the start falls back to the context.
     */
    void startIntent(Intent intent, boolean newTask, Bundle options, int userId) {
        Objects.requireNonNull(intent, "intent == null");
        options = displayMonitor.hasMultipleDisplays()
                ? AnimationOptions.withDefaultDisplay(options) : options;
        intent.addFlags(newTask
                ? (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                : Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivityInternal(intent, newTask ? 1 : 0, options, userId);
            return;
        } catch (NoSuchMethodError ignored) {
        }

        if (userId == 0) {
            context.startActivity(intent, options);
        } else {
            XposedHelpers.callMethod(context, "startActivityAsUser", intent,
                    options, UserHelper.getUserHandle(userId));
        }
    }

    /**
     * A content URI without a type gets its MIME type from the provider. The start method is found
     * once by best match against these arguments. Any result outside 0..4 throws a
     * RuntimeException that names the component, the package or the intent.
     */
    private void startActivityInternal(Intent intent, int startFlags, Bundle options, int userId) {
        try {
            String resolvedType = intent.getType();
            // Failure to read the provider's type leaves resolvedType null and the start goes
            // ahead anyway.
            if (resolvedType == null && intent.getData() != null
                    && ContentResolver.SCHEME_CONTENT.equals(intent.getData().getScheme())) try {
                if (getProviderMimeTypeMethod == null) {
                    getProviderMimeTypeMethod = XposedHelpers.findMethodExact(
                            getWrappedClass(), "getProviderMimeType", Uri.class, int.class);
                }
                resolvedType = (String) getProviderMimeTypeMethod.invoke(getInstance(), intent.getData(), userId);
            } catch (Throwable ignored) {
            }

            int ret;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (startActivityMethod == null) {
                    startActivityMethod = XposedHelpers.findMethodBestMatch(
                            getWrappedClass(), "startActivityAsUser", null, null, intent, resolvedType,
                            null, null, 0, startFlags, null, options, userId);
                }

                ret = (int) startActivityMethod.invoke(getInstance(), null, null, intent, resolvedType,
                        null, null, 0, startFlags, null, options, userId);
            } else {
                ret = (Integer) callMethod("startActivityAsUser", null, null, intent, resolvedType,
                        null, null, 0, startFlags, null, null, options, userId);
            }

            // results 0..4 mean the start was handled
            if (0 <= ret && ret <= 4) {
                return;
            }

            String name;
            if (intent.getComponent() != null) {
                name = intent.getComponent().flattenToShortString();
            } else if (intent.getPackage() != null) {
                name = intent.getPackage();
            } else name = intent.toString();
            throw new RuntimeException("Failed to start: " + name);
        } catch (Throwable t) {
            // Everything is rethrown unchecked, so a NoSuchMethodError from the lookup reaches the
            // catch in startIntent.
            throw sneakyThrow(t);
        }
    }

    /**
     * Broadcasts to defaultUserId, unordered and not sticky.
     */
    void sendIntentToCurrent(Intent intent) throws Throwable {
        sendBroadcastFor(intent, false, false, defaultUserId);
    }

    void sendIntent(Intent intent, int userId) throws Throwable {
        sendBroadcastFor(intent, false, false, userId);
    }

    ActivityManager getActivityManager() {
        if (activityManager == null)
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager;
    }

    /**
     * On Q and later the task is looked up through the root container with anyTaskForId(taskId,
     * 0). Lollipop to P use the stack supervisor, and earlier versions use the recent-task lookup.
     * Every call runs under the global lock, and errors are rethrown unchecked. anyTaskMethod is
     * shared, but only one branch ever runs on a given SDK.
     */
    Object findTask(int taskId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Object rootContainer = getRootContainer();
                if (anyTaskMethod == null) {
                    anyTaskMethod = XposedHelpers.findMethodExact(rootContainer.getClass(),
                            "anyTaskForId", int.class, int.class);
                }
                synchronized (getGlobalLock()) {
                    return anyTaskMethod.invoke(rootContainer, taskId, 0);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (stackSupervisor == null) stackSupervisor = XposedHelpers.getObjectField(getInstance(), "mStackSupervisor");
                if (anyTaskMethod == null) anyTaskMethod = XposedHelper.findMethod(
                        stackSupervisor.getClass(), "anyTaskForIdLocked", int.class);
                synchronized (getGlobalLock()) {
                    return anyTaskMethod.invoke(stackSupervisor, taskId);
                }
            } else {
                if (recentTaskMethod == null) {
                    recentTaskMethod = XposedHelpers.findMethodExact(getWrappedClass(), "recentTaskForIdLocked", int.class);
                }
                synchronized (getGlobalLock()) {
                    return recentTaskMethod.invoke(getInstance(), taskId);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private Method recentTaskMethod = null;
    private Object stackSupervisor = null;

    private Object globalLock = null;
    /**
     * Below Q the lock is the wrapped service object; later it is the task service's mGlobalLock.
     * Both are cached after the first read.
     */
    private Object getGlobalLock() {
        if (globalLock == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) globalLock = getInstance();
            else globalLock = XposedHelpers.getObjectField(getActivityTaskManager(), "mGlobalLock");
        }
        return globalLock;
    }

    private Object rootContainer = null;
    /**
     * The field is named mRootWindowContainer after Q and mRootActivityContainer on Q.
     */
    private Object getRootContainer() {
        if (rootContainer == null) {
            rootContainer =  XposedHelpers.getObjectField(getActivityTaskManager(),
                    (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) ? "mRootWindowContainer" : "mRootActivityContainer");
        }
        return rootContainer;
    }
    private Method anyTaskMethod = null;

    /**
     * Calls the service's broadcastIntentLocked while holding the service object as a lock. The
     * argument list changes with each SDK range, with ordered, sticky and userId in fixed
     * positions. Returns true when the result is 0.
     */
    private boolean broadcastLocked(Intent intent, boolean ordered, boolean sticky, int userId)
            throws InvocationTargetException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) intent.addFlags(0x400000); // FLAG_RECEIVER_FROM_SHELL
        synchronized (getInstance()) {
            return (Integer) ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    ? callMethod("broadcastIntentLocked",
                    null, null, null, intent, null, null,
                    0, null, null, null, null, null,
                    -1, null, ordered, sticky,
                    0, 0, 0, 0, userId)
                    : ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    ? callMethod("broadcastIntentLocked",
                    null, null, null, intent, null, null,
                    0, null, null, null, null,
                    -1, null, ordered, sticky,
                    0, 0, 0, 0, userId)
                    : ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    ? callMethod("broadcastIntentLocked",
                    null, null, null, intent, null, null,
                    0, null, null, null,
                    -1, null, ordered, sticky,
                    0, 0, 0, 0, userId)
                    : ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ? callMethod("broadcastIntentLocked",
                    null, null, intent, null, null, 0,
                    null, null, null, -1, null,
                    ordered, sticky, 0, 0, 0, 0, userId)
                    : ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    ? callMethod("broadcastIntentLocked",
                    null, null, intent, null, null, 0,
                    null, null, null, -1, null,
                    ordered, sticky, 0, 0, userId)
                    : callMethod("broadcastIntentLocked",
                    null, null, intent, null, null, 0,
                    null, null, null, -1, ordered,
                    sticky, 0, 0, userId)))))) == 0;
        }
    }

    /**
     * A failure inside the service call is unwrapped and thrown, with no fallback. Any other
     * failure, such as a missing method, falls back to the matching Context AsUser broadcast. The
     * result of broadcastLocked is not checked.
     */
    void sendBroadcastFor(Intent intent, boolean ordered, boolean sticky, int userId) throws Throwable {
        try {
            broadcastLocked(intent, ordered, sticky, userId);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        } catch (Throwable t) {
            DebugLog.info(t.toString());
            if (ordered) {
                if (sticky)
                    context.sendStickyOrderedBroadcastAsUser(intent, UserHelper.getUserHandle(userId), null, null, -1, null, null);
                else
                    context.sendOrderedBroadcastAsUser(intent, UserHelper.getUserHandle(userId), null, null, null, -1, null, null);
            } else {
                if (sticky)
                    context.sendStickyBroadcastAsUser(intent, UserHelper.getUserHandle(userId));
                else
                    context.sendBroadcastAsUser(intent, UserHelper.getUserHandle(userId));
            }
        }
    }

    /**
     * Opens the system app-details screen with the user id as an extra. If that fails for a user
     * other than the default, a vendor detail action is tried with package and user extras,
     * started as the default user.
     */
    void openAppDetails(String packageName, int userId) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null))
                .putExtra("userId", userId);
        try {
            startIntent(intent, false, null, userId);
        } catch (Throwable t) {
            DebugLog.info(t.toString());

            if (userId != defaultUserId) {
                intent = new Intent("miui.intent.action.APP_MANAGER_APPLICATION_DETAIL")
                        .putExtra("package_name", packageName)
                        .putExtra("miui.intent.extra.USER_ID", userId);
                try {
                    startIntent(intent, false, null, defaultUserId);
                } catch (Throwable t2) {
                    DebugLog.info(t2.toString());
                }
            }
        }
    }

    /**
     * To hide, a pending or already disabled package counts as done. Otherwise
     * installExistingPackage must succeed, the package is disabled and the disable is verified,
     * and only then is any pending entry dropped. To unhide, the pending entry is dropped and the
     * package enabled if needed. Any exception gives false.
     */
    boolean setPackageHidden(String packageName, int userId, boolean hide) {
        try {
            if (hide) {
                if (hasPending(packageName, userId) || !appEnableController.isPackageEnabled(packageName, userId)) {
                    return true;
                }
                if (!appEnableController.installExistingPackage(packageName, userId)) {
                    return false;
                }
                appEnableController.setPackageEnabled(packageName, userId, false);
                if (appEnableController.isPackageEnabled(packageName, userId)) {
                    return false;
                }
                pendingStops.remove(packageName, userId);
            } else {
                pendingStops.remove(packageName, userId);

                if (appEnableController.isPackageEnabled(packageName, userId)) {
                    return true;
                }
                appEnableController.setPackageEnabled(packageName, userId, true);
            }
            return true;
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        return false;
    }

    /**
     * The current record is preferred. On Q, a single-activity top task is described from its task
     * info; otherwise the task's top activity is tried before falling back to the task info.
     */
    TaskApp getCurrentAppInfo() throws PackageManager.NameNotFoundException {
        Object record = getCurrentRecord();
        if (record != null) {
            return TaskApp.of(this, record);
        }

        ActivityManager.RunningTaskInfo task = getTopTask();
        TaskEntry taskInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && task.numActivities == 1) {
            taskInfo = new TaskEntry(this, task, getUserIdOf(task));
        } else {
            Object activityRecord = getTopActivityOf(task.id);
            if (activityRecord != null) return TaskApp.of(this, activityRecord);
            taskInfo = new TaskEntry(this, task, getUserIdOf(task));
        }
        return taskInfo.toTaskApp();
    }

    boolean hasPending(String packageName, int userId) {
        return pendingStops.contains(packageName, userId);
    }

    /**
     * Supplies the wrapped activity service object from ServiceLocator.
     */
    @Override
    protected Object findInstance() {
        return ServiceLocator.getActivityService();
    }

    /**
     * The cast to T is erased, so a checked throwable leaves without being declared. The
     * RuntimeException return type lets callers write throw sneakyThrow(t) and have the compiler
     * see that the path ends.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Built from task info, from an activity record or from the package alone. Which of taskInfo
     * and activityRecord is set decides how start, finish, isCurrent and getIntent behave.
     */
    static class TaskApp extends PackageUtils.AppEntry {
        private final AppTaskManager owner;
        private final ActivityManager.RunningTaskInfo taskInfo;
        private final Object activityRecord;
        private ComponentName component;
        private Intent intent;

        TaskApp(AppTaskManager owner, ActivityManager.RunningTaskInfo taskInfo, ApplicationInfo applicationInfo) {
            super(applicationInfo);
            this.owner = owner;
            this.taskInfo = taskInfo;
            this.component = taskInfo.topActivity;
            // The intent is known only for single-activity tasks on Q and later; otherwise it
            // stays null, and getIntent cannot fill it because activityRecord is null.
            this.intent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && taskInfo.numActivities == 1)
                    ? taskInfo.baseIntent : null;
            activityRecord = null;
        }

        TaskApp(AppTaskManager owner, Object activityRecord, ApplicationInfo applicationInfo, Intent intent) {
            super(applicationInfo);
            this.owner = owner;
            this.activityRecord = activityRecord;
            this.intent = intent;
            taskInfo = null;
        }

        /**
         * Package-only form: component and intent stay null, so toAction and toIntentAction return
         * null.
         */
        TaskApp(AppTaskManager owner, String packageName, int userId) throws PackageManager.NameNotFoundException {
            super(PackageUtils.getApplicationInfoAsUser(packageName, userId));
            this.owner = owner;
            activityRecord = null;
            taskInfo = null;
        }

        /**
         * Application info is loaded for the intent's target package under the record's user; a
         * missing package throws NameNotFoundException.
         */
        static TaskApp of(AppTaskManager owner, Object activityRecord) throws PackageManager.NameNotFoundException {
            int userId = ActivityRecordReflector.getUserId(activityRecord);
            Intent intent = ActivityRecordReflector.getIntent(activityRecord);
            ApplicationInfo info = PackageUtils
                    .getApplicationInfoAsUser(PackageUtils.getTargetPackage(intent), userId);
            return new TaskApp(owner, activityRecord, info, intent);
        }

        /**
         * Installs the package into the first other profile whose package state check fails, shows
         * a toast and stops there, so at most one profile is handled per call.
         */
        void notifyInstalled() {
            int[] userIds = UserHelper.getProfileIds(owner.context);
            String pkgName = getPackageName();
            int currentUserId = getUserId();
            for (int userId : userIds) {
                if (userId != currentUserId
                        && !owner.appEnableController.checkPackageState(pkgName, userId)) {
                    owner.appEnableController.installExistingPackage(pkgName, userId);
                    owner.eventDispatcher.showToast(pkgName + PackageUtils.nameSuffix + userId + ") installed");
                    break;
                }
            }
        }

        /**
         * Matches by task id, by record identity or, in the package-only form, by package name.
         * Errors give false.
         */
        boolean isCurrent() {
            try {
                if (taskInfo != null) {
                    return owner.getTopTask().id == taskInfo.id;
                } else if (activityRecord != null) {
                    return activityRecord == owner.getCurrentRecord();
                }
                return owner.getCurrentPackage().equals(getPackageName());
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
            return false;
        }

        /**
         * Outside a work profile an app is always ready; inside one it is ready only while it is
         * pending.
         */
        boolean isReady() {
            return !isWorkProfile() || owner.hasPending(getPackageName(), getUserId());
        }

        /**
         * A task is moved to the front, and a record whose task id is not negative brings that
         * task forward. Otherwise the package is launched, which may enable it first.
         */
        void start(Bundle options) throws PackageManager.NameNotFoundException {
            if (taskInfo != null) {
                owner.moveTaskToFrontIfAllowed(taskInfo, options);
            } else {
                if (activityRecord != null) {
                    int taskId = ActivityRecordReflector.getTaskId(activityRecord);
                    if (taskId >= 0) {
                        owner.bringTaskToFront(taskId, options);
                        return;
                    }
                }
                owner.startPackage(getPackageName(), options, getUserId());
            }
        }

        void setHidden(boolean hide) {
            owner.setPackageHidden(getPackageName(), getUserId(), hide);
        }

        void showAppDetails() {
            owner.openAppDetails(getPackageName(), getUserId());
        }

        /**
         * Opens a market details URI; one configured package is forced to the store package. If
         * the start fails, a web details page is opened instead, both as the calling user.
         */
        void openStore() {
            String packageName = getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            if (AppConstants.PLAY_STORE_ONLY_PACKAGE.equals(packageName)) {
                intent.setPackage("com.android.vending");
            }
            try {
                owner.startIntent(intent, false, null, UserHelper.getMyUserId());
            } catch (Throwable t) {
                DebugLog.info(t.toString());
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                    owner.startIntent(intent, false, null, UserHelper.getMyUserId());
                } catch (Throwable t2) {
                    DebugLog.logThrowable(t2);
                }
            }
        }

        /**
         * Work-profile apps get actions that carry the user id; others get user-free component
         * actions.
         */
        Action toAction() {
            ComponentName component = getComponent();
            if (component == null) return null;

            if (isWorkProfile()) {
                return new Action.ActivityComponentAction(component.getPackageName(), component.getClassName(), getUserId());
            }
            return new Action.ComponentAction(component.getPackageName(), component.getClassName());
        }

        Action toIntentAction() {
            Intent intent = getIntent();
            if (intent == null) return null;

            if (isWorkProfile()) {
                return new Action.ActivityIntentAction(intent, getUserId());
            }
            return new Action.IntentAction(intent);
        }

        boolean removeEntry() {
            return owner.appEnableController.installExistingPackage(getPackageName(), getUserId());
        }

        /**
         * The package-only form never counts as not-home, because it has no intent to check.
         */
        boolean isNotHome() {
            if (activityRecord != null || taskInfo != null) return !AppEnableController.isHomeIntent(getIntent());
            return false;
        }

        /**
         * Only killable work-profile packages can count as running. The task and record forms
         * always do, and the package-only form needs both its uid and its process to be in a
         * running state.
         */
        boolean isForegroundRunning() {
            if (isWorkProfile() && owner.appEnableController.isKillablePackage(getPackageName())) {
                if (activityRecord != null || taskInfo != null) {
                    return true;
                }
                return owner.isUidForeground(getApplicationInfo().uid) && owner.isProcessForeground(getPackageName());
            }
            return false;
        }

        /**
         * The package-only form has nothing to finish, so it only logs an exception.
         */
        void finishTarget() throws IllegalAccessException, InvocationTargetException {
            if (activityRecord != null) {
                owner.finishRecord(activityRecord);
            } else if (taskInfo != null) {
                owner.finishTask(taskInfo);
            } else {
                DebugLog.logThrowable(new RuntimeException("Finish activity with out an activity info."));
            }
        }

        void forceStop() {
            owner.forceStopPackage(getPackageName(), getUserId());
        }

        /**
         * Filled lazily from the intent's component and then kept, even if the intent later
         * changes.
         */
        ComponentName getComponent() {
            if (component == null) {
                Intent intent = getIntent();
                if (intent != null) component = intent.getComponent();
            }
            return component;
        }

        /**
         * Read lazily from the record and kept. A failed read is logged and leaves null, so the
         * read is tried again on the next call.
         */
        Intent getIntent() {
            if (intent == null && activityRecord != null) {
                try {
                    intent = ActivityRecordReflector.getIntent(activityRecord);
                } catch (Throwable t) {
                    DebugLog.logThrowable(t);
                }
            }
            return intent;
        }

        /**
         * Returns null when there is no component or it cannot be read.
         */
        CharSequence getShortName() {
            try {
                ComponentName componentName = getComponent();
                if (componentName != null) return componentName.flattenToShortString();
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
            return null;
        }
    }

    /**
     * A running-task entry that can move its task to the front or be turned into a TaskApp through
     * its owner.
     */
    static class TaskEntry extends PackageUtils.RunningTaskEntry {
        private final AppTaskManager owner;

        TaskEntry(AppTaskManager owner, ActivityManager.RunningTaskInfo taskInfo, int userId)
                throws PackageManager.NameNotFoundException {
            super(taskInfo, userId);
            this.owner = owner;
        }

        void startWith(Bundle options) {
            owner.moveTaskToFrontIfAllowed(getTaskInfo(), options);
        }

        /**
         * Builds the task-info form, so the result moves this task instead of relaunching the
         * package.
         */
        TaskApp toTaskApp() {
            return new TaskApp(owner, getTaskInfo(), getApplicationInfo());
        }
    }
}
