/*
 * Answers PackageManager questions (package, application and activity info, activity queries,
 * launch intents) for any user id. It also defines the AppEntry family used to show apps with
 * icons and labels. For the calling user each query uses the public PackageManager API. Other
 * users go through hidden per-user methods found with Reflector, and each Method is cached in a
 * static field on first use. Most of these lookups check that the returned uid belongs to the
 * requested user, and they throw NameNotFoundException or return null on failure. The entry
 * classes cache labels, collation keys and drawable state per instance.
 */
package app.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Pair;
import android.util.SparseArray;

import de.robv.android.xposed.XposedHelpers;

import app.Action;
import app.drawable.BadgeDrawable;
import app.drawable.ViewUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PackageUtils implements AppConstants {
	/**
	 * Goes between a name and the user id in NameNotFoundException messages, giving for example
	 * "pkg (10)".
	 */
	public static String nameSuffix = " (";
	private static PackageManager packageManager;
	/**
	 * Holds the system package manager service object. It is set through setPackageManagerService,
	 * or read lazily from the PackageManager's mPm field, and is used only on releases before N.
	 */
	private static Object packageManagerService;
	/**
	 * These reflective handles are each resolved on first use and reused for every later call;
	 * none is reset.
	 */
	private static Method getInstalledPackagesMethod;
	private static Method queryIntentActivitiesMethod;
	private static Method resolveActivityAsUserMethod;
	private static Method getApplicationInfoMethod;
	private static Method getPackageInfoMethod;
	private static Constructor<?> parceledListSliceCtor;
	private static Method getListMethod;

	/**
	 * Shortens a class name inside pkg to its leading-dot form. For pkg "a.b", the name "a.b.Main"
	 * gives ".Main", while "a.bc.Main" and "a.b" come back unchanged. The length test also keeps
	 * charAt in range.
	 */
	public static String relativeClassName(String pkg, String s) {
		int pkgLen = pkg.length();
		return (s.length() > pkgLen && s.charAt(pkgLen) == '.' && s.startsWith(pkg)) ?
				s.substring(pkgLen) : s;
	}

	/**
	 * Returns the most specific readable target: the short flattened component, else the explicit
	 * package, else the whole intent's toString.
	 */
	public static String intentTarget(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component != null) {
			return component.flattenToShortString();
		}
		String pkg = intent.getPackage();
		if (pkg != null) {
			return pkg;
		}
		return intent.toString();
	}

	/**
	 * For example, ("a.b", "a.b.Main") gives "a.b/.Main", the same form
	 * ComponentName.flattenToShortString produces.
	 */
	public static String flattenComponent(String pkg, String s) {
		return pkg + "/" + relativeClassName(pkg, s);
	}

	public static Intent createLauncherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/**
	 * Disabled components are included by both paths.
	 */
	public static ActivityInfo getActivityInfoAsUser(ComponentName compName, int userId) throws NameNotFoundException {
		ActivityInfo activityInfo;
		if (userId == UserHelper.getMyUserId()) {
			activityInfo = getPackageManager().getActivityInfo(compName, PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_DISABLED_UNTIL_USED_COMPONENTS);
			// The public lookup answers for the calling user's copy, so a result whose uid maps to
			// a different user is rejected.
			if (UserHelper.getUserIdFromUid(activityInfo.applicationInfo.uid) != userId) {
				throw new NameNotFoundException(compName.flattenToShortString() + "(" + userId + ")");
			}
		} else {
			activityInfo = null;
			// Other users need the whole PackageInfo with GET_ACTIVITIES, then a linear search
			// that compares full class names.
			PackageInfo packageInfo = getPackageInfoAsUser(compName.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_DISABLED_UNTIL_USED_COMPONENTS, userId);
			List<ActivityInfo> list;
			if (packageInfo.activities != null && (list = Arrays.asList(packageInfo.activities)).size() > 0) {
				String className = compName.getClassName();
				for (ActivityInfo a : list) {
					if (className.equals(a.name)) {
						activityInfo = a;
						break;
					}
				}
			}
			if (activityInfo == null) {
				throw new NameNotFoundException(compName.flattenToShortString() + nameSuffix + userId + ").");
			}
		}
		return activityInfo;
	}

	/**
	 * From N it calls the hidden PackageManager.getApplicationInfoAsUser. Before N it calls
	 * getApplicationInfo on the package manager service, passing the user id as the third
	 * argument. Any reflective failure leaves null, which then becomes NameNotFoundException.
	 */
	public static ApplicationInfo getApplicationInfoAsUser(String packageName, int userId) throws NameNotFoundException {
		int myUserId = UserHelper.getMyUserId();
		ApplicationInfo applicationInfo = null;
		if (userId != myUserId) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// getApplicationInfoMethod serves both branches. SDK_INT is fixed on a device,
					// so only one branch ever fills it and the handle matches the object it is
					// invoked on.
					if (getApplicationInfoMethod == null) {
						getApplicationInfoMethod = Reflector.getCurrent()
								.getDeclaredMethod(PackageManager.class, "getApplicationInfoAsUser",
										String.class, int.class, int.class);
					}
					applicationInfo = (ApplicationInfo) getApplicationInfoMethod.invoke(getPackageManager(),
							packageName, PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_DISABLED_UNTIL_USED_COMPONENTS, userId);
				} else {
					Object packageManagerService = getPackageManagerService();
					if (packageManagerService != null) {
						if (getApplicationInfoMethod == null) {
							getApplicationInfoMethod = Reflector.getCurrent()
									.getDeclaredMethod(packageManagerService.getClass(), "getApplicationInfo",
											String.class, int.class, int.class);
						}
						applicationInfo = (ApplicationInfo) getApplicationInfoMethod.invoke(packageManagerService,
								packageName, PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_DISABLED_UNTIL_USED_COMPONENTS, userId);
					}
				}
			} catch (Throwable e) {
				applicationInfo = null;
			}
			// The user derived from the returned uid must equal userId, or the lookup counts as
			// not found.
			if (applicationInfo == null || UserHelper.getUserIdFromUid(applicationInfo.uid) != userId) {
				throw new NameNotFoundException(packageName + nameSuffix + userId + ")");
			}
		} else {
			applicationInfo = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_DISABLED_UNTIL_USED_COMPONENTS);
		}
		return applicationInfo;
	}

	/**
	 * On success the field value is cached. On failure it logs, caches nothing and returns null,
	 * so the next call tries the read again.
	 */
	private static Object getPackageManagerService() {
		Object pmService = packageManagerService;
		if (pmService == null) {
			PackageManager packageManager = getPackageManager();
			try {
				pmService = Reflector.getCurrent().getDeclaredField(packageManager.getClass(), "mPm").get(packageManager);
				packageManagerService = pmService;
			} catch (Throwable t) {
				DebugLog.logThrowable(t);
			}
		}
		return pmService;
	}

	/**
	 * Returns null, not an empty list, when the reflective call fails, so callers must check for
	 * null.
	 */
	public static List<PackageInfo> getInstalledPackagesAsUser(int flags, int userId) {
		List<PackageInfo> list;
		if (userId != UserHelper.getMyUserId()) {
			try {
				if (getInstalledPackagesMethod == null) {
					// From N the per-user variant is getInstalledPackagesAsUser. Before N it is a
					// getInstalledPackages overload taking (flags, userId), and both are looked up
					// on PackageManager.
					String funcName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? "getInstalledPackagesAsUser" : "getInstalledPackages";
					getInstalledPackagesMethod = Reflector.getCurrent()
							.getDeclaredMethod(PackageManager.class, funcName, int.class, int.class);
				}
				list = (List<PackageInfo>) getInstalledPackagesMethod.invoke(getPackageManager(), flags, userId);
			} catch (Throwable e) {
				list = null;
			}
		} else {
			list = getPackageManager().getInstalledPackages(flags);
		}
		return list;
	}

	/**
	 * An explicit package takes priority over the component's package. The result is null for a
	 * null intent or when neither is set.
	 */
	public static String getTargetPackage(Intent intent) {
		if (intent == null) {
			return null;
		}
		String target = intent.getPackage();
		if (target == null) {
			ComponentName compName = intent.getComponent();
			if (compName != null) {
				target = compName.getPackageName();
			}
		}
		return target;
	}

	/**
	 * The returned intent keeps the package filter and whichever category matched, and gains the
	 * explicit class of the first result. It throws NameNotFoundException when neither query finds
	 * an activity, including when a reflective query returns null.
	 */
	public static Intent getLaunchIntentForPackage(String szPackageName, int userId) throws NameNotFoundException {
		// First look for a main launcher activity.
		Intent intent = createLauncherIntent();
		intent.setPackage(szPackageName);
		List<ResolveInfo> ris = queryActivitiesAsUser(intent, 0, userId);

		// Otherwise, fall back to an INFO activity.
		if (ris == null || ris.size() == 0) {
			// reuse the intent instance
			intent.removeCategory(Intent.CATEGORY_LAUNCHER);
			intent.addCategory(Intent.CATEGORY_INFO);
			ris = queryActivitiesAsUser(intent, 0, userId);
		}
		if (ris != null && ris.size() > 0) {
			// Use the first matching activity component.
			ResolveInfo ri = ris.get(0);
			android.content.pm.ActivityInfo ai = ri.activityInfo;
			intent.setClassName(ai.packageName, ai.name);
			// setFlags replaces any flags rather than adding to them. FLAG_ACTIVITY_NEW_TASK is
			// required when starting an activity from a non-activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return intent;
		}
		throw new NameNotFoundException(szPackageName + nameSuffix + userId + ").");
	}

	/**
	 * Unwraps a ParceledListSlice by calling its public getList reflectively. The Method is taken
	 * from the class of the first argument ever passed and reused for all later calls.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Parcelable> List<T> getParceledList(Parcelable parceledListSlice) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		return (List<T>) (
				getListMethod != null ? getListMethod :
						(getListMethod = Reflector.getCurrent().getPublicMethod(parceledListSlice.getClass(), "getList"))
		).invoke(parceledListSlice);
	}

	/**
	 * Works like getApplicationInfoAsUser, but passes the caller's flags through unchanged and
	 * checks the user through packageInfo.applicationInfo.uid.
	 */
	public static PackageInfo getPackageInfoAsUser(String packageName, int flags, int userId) throws NameNotFoundException {
		PackageInfo packageInfo;
		int myUserId = UserHelper.getMyUserId();
		if (userId != myUserId) {
			packageInfo = null;
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					if (getPackageInfoMethod == null) {
						getPackageInfoMethod = Reflector.getCurrent()
								.getDeclaredMethod(PackageManager.class, "getPackageInfoAsUser",
										String.class, int.class, int.class);
					}
					packageInfo = (PackageInfo) getPackageInfoMethod.invoke(getPackageManager(), packageName, flags, userId);
				} else {
					Object packageManagerService = getPackageManagerService();
					if (packageManagerService != null) {
						if (getPackageInfoMethod == null) {
							getPackageInfoMethod = Reflector.getCurrent()
									.getDeclaredMethod(packageManagerService.getClass(), "getPackageInfo",
											String.class, int.class, int.class);
						}
						packageInfo = (PackageInfo) getPackageInfoMethod.invoke(packageManagerService, packageName, flags, userId);
					}
				}
			} catch (Throwable e) {
				packageInfo = null;
			}
			if (packageInfo == null || UserHelper.getUserIdFromUid(packageInfo.applicationInfo.uid) != userId) {
				throw new NameNotFoundException(packageName + nameSuffix + userId + ")");
			}
		} else {
			packageInfo = getPackageManager().getPackageInfo(packageName, flags);
		}
		return packageInfo;
	}

	/**
	 * The manager is fetched from AppCatalog on first use, unless setPackageManager has already
	 * supplied one.
	 */
	public static PackageManager getPackageManager() {
		return packageManager != null ? packageManager :
				(packageManager = AppCatalog.getPackageManager());
	}

	public static BadgeDrawable createBadgedDrawable(Drawable d, int userId) {
		// The badge kind comes from the user id through UserHelper.getAppKind.
		return new BadgeDrawable(d, UserHelper.getAppKind(userId));
	}

	/**
	 * Returns the label as given, since userId has no effect here. AppEntry.loadLabel routes every
	 * label through this method.
	 */
	public static CharSequence badgeLabel(CharSequence label, int userId) {
		return label;
	}

	public static Drawable getActivityIcon(ActivityInfo activityInfo) {
		Drawable icon = loadItemIcon(activityInfo);
		return icon != null ? icon : loadItemIcon(activityInfo);
	}

	public static Drawable getAppIcon(ApplicationInfo applicationInfo) {
		return loadItemIcon(applicationInfo);
	}

	public static Drawable getResolveIcon(ResolveInfo resolveInfo) {
		Drawable icon = loadResolveIcon(resolveInfo);
		// When the ResolveInfo yields no icon, the application's icon is used instead.
		return icon != null ? icon : loadItemIcon(resolveInfo.activityInfo.applicationInfo);
	}

	public static CharSequence getActivityLabel(ActivityInfo activityInfo) {
		PackageManager packageManager = PackageUtils.getPackageManager();
		CharSequence label = activityInfo.loadLabel(packageManager);
		// An empty activity label falls back to the application's label; getResolveLabel does the
		// same for resolve labels.
		if (label.length() <= 0) {
			label = activityInfo.applicationInfo.loadLabel(packageManager);
		}
		return label;
	}

	public static CharSequence getAppLabel(ApplicationInfo applicationInfo) {
		return applicationInfo.loadLabel(getPackageManager());
	}

	public static CharSequence getResolveLabel(ResolveInfo resolveInfo) {
		PackageManager packageManager = PackageUtils.getPackageManager();
		CharSequence label = resolveInfo.loadLabel(packageManager);
		if (label.length() <= 0) {
			label = resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager);
		}
		return label;
	}

	/**
	 * From Lollipop MR1 it loads the unbadged icon, leaving per-user marking to BadgeDrawable;
	 * older releases use loadIcon.
	 */
	private static Drawable loadItemIcon(PackageItemInfo ninfo) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			return ninfo.loadUnbadgedIcon(getPackageManager());
		} else {
			return ninfo.loadIcon(getPackageManager());
		}
	}

	/**
	 * From M, a non-zero icon resource on the ResolveInfo is looked up first in
	 * resolvePackageName, then in the activity's own package using its ApplicationInfo. If both
	 * lookups give null, or the resource is 0, the activity's unbadged icon is used. Before M it
	 * uses ResolveInfo.loadIcon.
	 */
	private static Drawable loadResolveIcon(ResolveInfo ninfo) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Drawable dr = null;
			PackageManager pm = getPackageManager();
			final int iconRes = ninfo.icon;
			if (iconRes != 0) {
				String packageName = ninfo.resolvePackageName;
				if (packageName != null) {
					dr = pm.getDrawable(packageName, iconRes, null);
				}
				if (dr == null) {
					packageName = ninfo.activityInfo.packageName;
					dr = pm.getDrawable(packageName, iconRes, ninfo.activityInfo.applicationInfo);
				}
				if (dr != null) {
					return dr;
				}
			}
			return ninfo.activityInfo.loadUnbadgedIcon(pm);
		} else {
			return ninfo.loadIcon(getPackageManager());
		}
	}

	/**
	 * Builds a ParceledListSlice around a list through its public (List) constructor. The class is
	 * loaded by name and the constructor is cached after the first call; getParceledList does the
	 * reverse.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Parcelable> Parcelable createParceledListSlice(List<T> list) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		return ((Constructor<T>) (
				parceledListSliceCtor != null ? parceledListSliceCtor :
						(parceledListSliceCtor = Reflector.getCurrent().getPublicConstructor(
								Reflector.getCurrent().loadClass("android.content.pm.ParceledListSlice"), List.class))
		)).newInstance(list);
	}

	/**
	 * For other users any reflective failure gives null, while the calling user's path returns the
	 * public result directly. No uid check is done on either path.
	 */
	public static List<ResolveInfo> queryActivitiesAsUser(Intent intent, int flags, int userId) {
		List<ResolveInfo> list;
		if (userId != UserHelper.getMyUserId()) {
			try {
				if (queryIntentActivitiesMethod == null) {
					queryIntentActivitiesMethod = Reflector.getCurrent().getDeclaredMethod(PackageManager.class,
							"queryIntentActivitiesAsUser", Intent.class, int.class, int.class);
				}
				list = (List<ResolveInfo>) queryIntentActivitiesMethod.invoke(getPackageManager(), intent, flags, userId);
			} catch (Throwable e) {
				list = null;
			}
		} else {
			list = getPackageManager().queryIntentActivities(intent, flags);
		}
		return list;
	}

	/**
	 * Registers the receiver for broadcasts from all users. From R it uses
	 * registerReceiverForAllUsers and earlier registerReceiverAsUser with the all-users handle,
	 * both invoked by name through XposedHelpers. The null argument means senders need no
	 * permission. If either call throws, it logs and falls back to a plain registerReceiver, which
	 * covers only the context's own user.
	 */
	public static void registerReceiverAsUser(Context context,
	                                          BroadcastReceiver broadcastReceiver,
	                                          IntentFilter intentFilter,
	                                          Handler handler) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				XposedHelpers.callMethod(context, "registerReceiverForAllUsers",
						broadcastReceiver, intentFilter, null, handler);
			} else {
				XposedHelpers.callMethod(context, "registerReceiverAsUser",
						broadcastReceiver, UserHelper.getAllUsersHandle(), intentFilter, null, handler);
			}
		} catch (Throwable t) {
			DebugLog.logThrowable(t);
			context.registerReceiver(broadcastReceiver, intentFilter, null, handler);
		}
	}

	/**
	 * Every failure gives null rather than an exception, including a reflective error or a result
	 * owned by another user. The calling user's result is not uid-checked.
	 */
	public static ResolveInfo resolveActivityAsUser(Intent intent, int flags, int userId) {
		try {
			if (userId == UserHelper.getMyUserId()) {
				return getPackageManager().resolveActivity(intent, flags);
			}
			if (resolveActivityAsUserMethod == null) {
				resolveActivityAsUserMethod = Reflector.getCurrent().getDeclaredMethod(PackageManager.class,
						"resolveActivityAsUser", Intent.class, int.class, int.class);
			}
			ResolveInfo resInfo = (ResolveInfo) resolveActivityAsUserMethod.invoke(getPackageManager(), intent, flags, userId);
			if (resInfo != null && UserHelper.getUserIdFromUid(resInfo.activityInfo.applicationInfo.uid) == userId) {
				return resInfo;
			}
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Supplying the service here lets getPackageManagerService skip reading mPm.
	 */
	public static void setPackageManagerService(Object packageManagerService) {
		app.util.PackageUtils.packageManagerService = packageManagerService;
	}

	/**
	 * If called before the first getPackageManager, the AppCatalog lookup is skipped.
	 */
	static void setPackageManager(PackageManager packageManager) {
		app.util.PackageUtils.packageManager = packageManager;
	}

	/**
	 * Identity is the task id alone, so two tasks of the same app stay distinct entries.
	 */
	public static class RunningTaskEntry extends AppEntry {
		final ActivityManager.RunningTaskInfo taskInfo;
		final ActivityInfo activityInfo;

		public RunningTaskEntry(ActivityManager.RunningTaskInfo taskInfo, int userId) throws NameNotFoundException {
			this(taskInfo, resolveTaskActivity(taskInfo, userId));
		}
		public RunningTaskEntry(ActivityManager.RunningTaskInfo taskInfo, Pair<ApplicationInfo, ActivityInfo> taskActivity) {
			super(taskActivity.first /* ApplicationInfo */);
			this.taskInfo = taskInfo;
			activityInfo = taskActivity.second;
		}

		/**
		 * Tries the task's base activity first. If that lookup throws anything, it logs and falls
		 * back to the app's info with a null activity, so loadIcon and loadLabelText use the app's
		 * icon and label. Only a failing app lookup escapes as NameNotFoundException.
		 */
		private static Pair<ApplicationInfo, ActivityInfo> resolveTaskActivity(ActivityManager.RunningTaskInfo taskInfo, int userId) throws NameNotFoundException {
			try {
				ActivityInfo activityInfo = PackageUtils.getActivityInfoAsUser(taskInfo.baseActivity, userId);
				return new Pair<>(activityInfo.applicationInfo, activityInfo);
			} catch (Throwable e) {
				DebugLog.info(e.toString());
				ApplicationInfo info = PackageUtils.getApplicationInfoAsUser(taskInfo.baseActivity.getPackageName(), userId);
				return new Pair<>(info, null /* ActivityInfo */);
			}
		}

		@Override
		public BadgeDrawable getDrawable() {
			BadgeDrawable drawable = super.getDrawable();
			drawable.enableCache();
			return drawable;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			return taskInfo.id == ((RunningTaskEntry) o).taskInfo.id;
		}

		@Override
		public int hashCode() {
			return taskInfo.id;
		}

		@Override
		protected Drawable loadIcon() {
			if (activityInfo != null) {
				return PackageUtils.getActivityIcon(activityInfo);
			}
			return super.loadIcon();
		}

		@Override
		protected CharSequence loadLabelText() {
			if (activityInfo != null) {
				return PackageUtils.getActivityLabel(activityInfo);
			}
			return super.loadLabelText();
		}

		public final ActivityManager.RunningTaskInfo getTaskInfo() {
			return taskInfo;
		}
	}

	/**
	 * Keeps component strings per user in a SparseArray, and each add method creates a user's set
	 * on first use.
	 */
	public static class ComponentSet {
		private final SparseArray<Set<String>> componentsByUser = new SparseArray<>();

		public void addComponent(String component, int userId) {
			Set<String> componentList = componentsByUser.get(userId);
			if (componentList == null) {
				componentList = new HashSet<>();
				// SparseArray.append is tuned for increasing keys but still accepts any key order.
				componentsByUser.append(userId, componentList);
			}
			componentList.add(component);
		}

		public void addComponents(Set<String> componentSet, int userId) {
			Set<String> componentList = componentsByUser.get(userId);
			if (componentList == null) {
				componentList = new HashSet<>();
				componentsByUser.append(userId, componentList);
			}
			componentList.addAll(componentSet);
		}

		public boolean containsComponent(String component, int userId) {
			// Key -1 holds components that apply to every user
			Set<String> componentList = componentsByUser.get(-1);
			if (componentList != null && componentList.contains(component)) {
				return true;
			}
			componentList = componentsByUser.get(userId);
			return componentList != null && componentList.contains(component);
		}

		/**
		 * Returns true when there are no user sets or every set is empty. Sets are never removed,
		 * and addComponents with an empty set leaves an empty entry.
		 */
		public boolean isEmpty() {
			final int count = componentsByUser.size();
			if (count > 0) {
				for (int index = 0; index < count; ++index) {
					Set<String> set = componentsByUser.valueAt(index);
					if (!set.isEmpty()) {
						return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * Wraps an ApplicationInfo for display and derives userId from its uid. equals compares uid
	 * and package name while hashCode uses the uid alone, which stays consistent because equal
	 * entries share a uid. The caches are filled lazily without synchronization.
	 */
	public static class AppEntry {
		final ApplicationInfo applicationInfo;
		final int userId;
		private Locale cachedLocale;
		private BadgeDrawable.BadgeState cachedDrawableState;
		private String cachedLabel;
		private CollationKey cachedCollationKey;

		public AppEntry(ApplicationInfo applicationInfo) {
			this.applicationInfo = applicationInfo;
			userId = UserHelper.getUserIdFromUid(applicationInfo.uid);
		}

		/**
		 * The icon is loaded once. The first call saves the drawable's constant state only when
		 * asked for the entry's own user, and later calls build from that state with the requested
		 * user's badge kind. For example, calling getDefaultDrawable (user 0) first on a user-10
		 * entry loads the icon but caches nothing, so the icon is loaded again next time.
		 */
		private BadgeDrawable loadDrawable(int userId) {
			BadgeDrawable drawable;
			int appKind = UserHelper.getAppKind(userId);
			BadgeDrawable.BadgeState cs = cachedDrawableState;
			if (cs != null) {
				drawable = cs.createBadge(appKind);
			} else {
				drawable = new BadgeDrawable(loadIcon(), appKind);
				if (userId == this.userId) {
					// save default drawable state
					cachedDrawableState = drawable.getConstantState();
				}
			}
			return drawable;
		}

		public final ApplicationInfo getApplicationInfo() {
			return applicationInfo;
		}

		/**
		 * The key is recomputed when none is cached or the locale differs. loadLabel updates
		 * cachedLocale, so the label and key move together. Only the locale is compared, so
		 * callers should use one collator per locale.
		 */
		final CollationKey getCollationKey(Locale locale, Collator collator) {
			CollationKey cachedCC = cachedCollationKey;
			if (cachedCC == null || !locale.equals(cachedLocale)) {
				cachedCC = collator.getCollationKey(loadLabel(locale));
				this.cachedCollationKey = cachedCC;
			}
			return cachedCC;
		}

		public BadgeDrawable getDrawable() {
			return loadDrawable(userId);
		}

		/**
		 * Entries that isEnabled reports as disabled come back grayscaled; subclasses narrow
		 * isEnabled.
		 */
		public final Drawable getMutableDrawable() {
			BadgeDrawable mutableDrawable = getDrawable();
			if (!isEnabled()) {
				ViewUtils.setGrayscale(mutableDrawable, true);
			}
			return mutableDrawable;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			ApplicationInfo thisInfo = applicationInfo;
			ApplicationInfo otherInfo = ((AppEntry) o).applicationInfo;
			return thisInfo.uid == otherInfo.uid && thisInfo.packageName.equals(otherInfo.packageName);
		}

		public final String getLabel() {
			return loadLabel(Locale.getDefault());
		}

		/**
		 * Keeps one label tied to one locale. A locale change reloads the text through
		 * loadLabelText and badgeLabel, but a text change under the same locale is not picked up.
		 */
		String loadLabel(Locale locale) {
			String label;
			if (!locale.equals(cachedLocale)) {
				label = badgeLabel(loadLabelText(), userId).toString();
				this.cachedLabel = label;
				cachedLocale = locale;
			} else {
				label = cachedLabel;
			}
			return label;
		}

		Locale getLocale() {
			return cachedLocale;
		}

		@Override
		public int hashCode() {
			return applicationInfo.uid;
		}

		public final String getPackageName() {
			return applicationInfo.packageName;
		}

		public BadgeDrawable getDefaultDrawable() {
			// Uses user 0's badge kind regardless of the entry's own user.
			return loadDrawable(0);
		}

		public final int getUserId() {
			return userId;
		}

		public final boolean isWorkProfile() {
			return UserHelper.isSecondaryUser(userId);
		}

		public boolean isEnabled() {
			return applicationInfo.enabled;
		}

		public final boolean isSystemApp() {
			final int flags = applicationInfo.flags;
			// Either flag qualifies, so updated system apps count too.
			return (flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
					(flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
		}

		protected Drawable loadIcon() {
			return PackageUtils.getAppIcon(applicationInfo);
		}

		protected CharSequence loadLabelText() {
			return PackageUtils.getAppLabel(applicationInfo);
		}

		@Override
		public String toString() {
			String pkg = getPackageName();
			// For example, "pkg" for user 0 and "pkg(10)" for user 10.
			if (userId != 0) {
				return pkg + "(" + userId + ")";
			}
			return pkg;
		}
	}

	/**
	 * Builds one ActivityEntry per declared activity. A package with none shares the static empty
	 * array, so getActivities never returns null.
	 */
	public static class PackageEntry extends AppEntry {
		final PackageInfo packageInfo;
		final ActivityEntry[] activities;

		PackageEntry(PackageInfo packageInfo) {
			super(packageInfo.applicationInfo);

			this.packageInfo = packageInfo;

			ActivityInfo[] activities = packageInfo.activities;
			ActivityEntry[] entries;
			if (activities != null && activities.length > 0) {
				entries = new ActivityEntry[activities.length];
				for (int a = 0; a < entries.length; ++a) {
					entries[a] = new ActivityEntry(packageInfo.activities[a]);
				}
			} else {
				entries = EMPTY_ACTIVITIES;
			}
			this.activities = entries;
		}

		public ActivityEntry[] getActivities() {
			return activities;
		}

		private static final ActivityEntry[] EMPTY_ACTIVITIES = new ActivityEntry[0];
	}

	public static class ActivityEntry extends AppEntry {
		/**
		 * cachedComponent and cachedShortName are derived from this field on first use and are not
		 * refreshed if the field is later reassigned.
		 */
		ActivityInfo activityInfo;
		ComponentName cachedComponent;
		private String cachedShortName;

		ActivityEntry(ActivityInfo activityInfo) {
			super(activityInfo.applicationInfo);
			this.activityInfo = activityInfo;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			ActivityEntry another = (ActivityEntry) o;
			ActivityInfo activity1 = activityInfo;
			ActivityInfo activity2 = another.activityInfo;
			// hashCode combines the activity name's hash with the uid, which stays consistent with
			// this equality.
			return applicationInfo.uid == another.applicationInfo.uid &&
					activity1.name.equals(activity2.name) &&
					activity1.packageName.equals(activity2.packageName);
		}

		@Override
		public int hashCode() {
			return activityInfo.name.hashCode() + applicationInfo.uid;
		}

		@Override
		public boolean isEnabled() {
			// Reports enabled only when both the activity and its application are enabled.
			return activityInfo.enabled && applicationInfo.enabled;
		}

		@Override
		protected Drawable loadIcon() {
			return PackageUtils.getActivityIcon(activityInfo);
		}

		@Override
		protected CharSequence loadLabelText() {
			return PackageUtils.getActivityLabel(activityInfo);
		}

		public Action.LabeledAction toListItem() {
			// Secondary-user activities keep their user id in the action, while other users'
			// activities get a plain component action.
			return isWorkProfile() ? new Action.ActivityComponentAction(
					activityInfo.packageName, activityInfo.name, userId) :
					new Action.ComponentAction(activityInfo.packageName, activityInfo.name);
		}

		public final String getName() {
			return activityInfo.name;
		}

		public final ComponentName getComponentName() {
			ComponentName component = this.cachedComponent;
			if (component == null) {
				ActivityInfo activity = activityInfo;
				component = new ComponentName(activity.packageName, activity.name);
				cachedComponent = component;
			}
			return component;
		}

		public final String getShortName() {
			String name = cachedShortName;
			if (name == null) {
				ActivityInfo activity = activityInfo;
				name = PackageUtils.relativeClassName(activity.packageName, activity.name);
				cachedShortName = name;
			}
			return name;
		}

		@Override
		public String toString() {
			String pkg = getPackageName();
			String cls = getShortName();
			// For example, "a.b/.Main" for user 0 and "a.b(10)/.Main" for user 10.
			if (userId == 0) {
				return pkg + "/" + cls;
			} else {
				return pkg + "(" + userId + ")/" + cls;
			}
		}

		public final boolean isActivityEnabled() {
			return activityInfo.enabled;
		}
	}

	/**
	 * Takes its icon and label from the ResolveInfo, with application fallbacks, and caches each
	 * drawable as RunningTaskEntry does.
	 */
	public static class ResolvedEntry extends ActivityEntry {
		final ResolveInfo resolveInfo;

		ResolvedEntry(ResolveInfo resolveInfo) {
			super(resolveInfo.activityInfo);
			this.resolveInfo = resolveInfo;
		}

		@Override
		public BadgeDrawable getDrawable() {
			BadgeDrawable drawable = super.getDrawable();
			drawable.enableCache();
			return drawable;
		}

		@Override
		protected Drawable loadIcon() {
			return PackageUtils.getResolveIcon(resolveInfo);
		}

		@Override
		protected CharSequence loadLabelText() {
			return PackageUtils.getResolveLabel(resolveInfo);
		}

		@Override
		public Action.LabeledAction toListItem() {
			// Always builds an AppAction carrying the user id, whatever the profile, unlike
			// ActivityEntry.
			return new Action.AppAction(applicationInfo.packageName, activityInfo.name, userId);
		}

		public Intent createLaunchIntent() {
			// Returns a launcher MAIN intent aimed explicitly at this component; no user id or
			// flags are set.
			return createLauncherIntent().setComponent(getComponentName());
		}
	}
}
