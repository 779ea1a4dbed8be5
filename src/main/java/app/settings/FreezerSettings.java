/*
 * Shows every package from AppCatalog, per user, and lets the user freeze, unfreeze, launch, open
 * the store listing or open app info for it. The list lives in the nested AppListAdapter, which
 * registers with the catalog and applies each package add, change or removal to the list. It tells
 * the fragment which rows changed through a weak reference, so the fragment can still be
 * collected. The adapter is built in getItemCount or recovered in createEmptyView from the object
 * stored in onSaveInstanceState, and it is detached in cleanupActionBar or, as a fallback, in
 * finalize. A row tap stores the package, user and offered string ids in the args, and
 * onResultReceived reads them back to run handleAppAction.
 */
package app.settings;

import android.os.Bundle;

import app.Action;
import app.base.ChoiceDialog;
import app.base.ConfirmDialog;
import app.base.ItemListFragment;
import app.util.AppCatalog;
import app.util.AppConstants;
import app.util.AppUtils;
import app.util.PackageUtils.AppEntry;
import app.util.PackageUtils.PackageEntry;
import app.util.UserHelper;
import com.landetro.xedge.ApplicationMain;
import com.landetro.xedge.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class FreezerSettings extends ItemListFragment implements ItemListFragment.NamedItems {
    /**
     * Null until built or restored; getItemCount, createEmptyView and restoreState assign it, and
     * releaseAppList clears it.
     */
    private AppListAdapter appList;

    /**
     * Static so a saved instance holds no strong link to the fragment that created it; only the
     * weak owner reference points back.
     */
    private static class AppListAdapter implements AppCatalog.CatalogListener {
        /**
         * Row order equals list order; every change made here is mirrored by a notify call on the
         * owner when one is attached.
         */
        final List<PackageEntry> apps;
        private final AppCatalog registry;
        private WeakReference<FreezerSettings> owner;

        AppListAdapter(FreezerSettings owner, List<PackageEntry> packages) {
            apps = packages;
            // Registering in the constructor means every new adapter receives catalog events at
            // once; detach is the only place that unregisters.
            AppCatalog registry = AppCatalog.getInstance(owner.getAppContext());
            this.registry  = registry;
            registry.setListener(this);
            attach(owner);
        }

        static AppListAdapter restore(FreezerSettings owner, Object savedState) {
            // Anything other than an adapter, including null, yields null, and createEmptyView
            // then shows the loading state.
            if (savedState instanceof AppListAdapter) {
                AppListAdapter al = (AppListAdapter)savedState;
                // The reused list is re-sorted and then bound to the new fragment instance.
                AppCatalog.sortByLocale(al.apps);
                al.attach(owner);
                return al;
            } else {
                return null;
            }
        }

        @Override
        public void onPackageAdded(PackageEntry info) {
            updateApp(info);
        }

        @Override
        public void onPackageRemoved(String packageName, int userId) {
            // Matched on package and user together, so the same package under another user is left
            // alone.
            final int oldIndex = indexOfApp(apps, packageName, userId);
            if (oldIndex >= 0) {
                apps.remove(oldIndex);
                FreezerSettings owner = getOwner();
                // With the fragment gone, the list is still updated, so a later reattach sees
                // current data.
                if (owner != null) {
                    owner.notifyItemRemoved(oldIndex);
                }
            }
        }

        @Override
        public void onPackageChanged(PackageEntry info) {
            updateApp(info);
        }

        FreezerSettings getOwner() {
            // Null when never attached or when the fragment has been collected.
            return (owner != null) ? owner.get() : null;
        }

        void updateApp(PackageEntry info) {
            FreezerSettings owner = getOwner();
            // oldIndex is found through equals on the current list, and newIndex through
            // AppCatalog.indexOf.
            int oldIndex = apps.indexOf(info);
            int newIndex = AppCatalog.indexOf(apps, info);
            // A negative result is turned into its bitwise complement and used as the insertion
            // point, so -3 becomes 2.
            if (newIndex < 0) newIndex ^= 0xffffffff;

            if (oldIndex < 0) {
                apps.add(newIndex, info);
                if (owner != null) {
                    owner.notifyItemInserted(newIndex);
                }
            } else {
                // newIndex was measured with the old entry still present, so when it lies after
                // oldIndex it shifts down by one once that entry is removed: old 1 with insertion
                // point 4 becomes a move from 1 to 3.
                if (newIndex > oldIndex) --newIndex;
                if (oldIndex == newIndex) {
                    // At the same position the entry is replaced in place, and a change is
                    // reported instead of a move.
                    apps.set(oldIndex, info);
                    if (owner != null) {
                        owner.notifyItemChanged(oldIndex);
                    }
                } else {
                    apps.remove(oldIndex);
                    apps.add(newIndex, info);
                    if (owner != null) {
                        owner.notifyItemRemoved(oldIndex);
                        owner.notifyItemInserted(newIndex);
                    }
                }
            }
        }

        void attach(FreezerSettings owner) {
            // A fresh weak reference replaces the old owner, so after restore the notifications
            // reach the new fragment.
            this.owner  = new WeakReference<>(owner);
        }

        void detach() {
            // Only stops catalog events; the list and owner reference are kept.
            registry.setListener(null);
        }
    }

    /**
     * Linear scan; a null package name returns -1 without scanning.
     */
    static int indexOfApp(List<PackageEntry> apps, String packageName, int userId) {
        if (packageName != null) {
            int n = apps.size();
            for (int i = 0; i < n; ++i) {
                AppEntry info = apps.get(i);
                if (packageName.equals(info.getPackageName()) && userId == info.getUserId()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Nothing is manageable without the module active. A disabled app is always manageable, so it
     * can be unfrozen. An enabled one is refused when it is the own package on user 0, or
     * "android" or "com.android.systemui" on any user.
     */
    private static boolean canManageApp(PackageEntry appInfo) {
        if (ApplicationMain.isModuleActivated()) {
            if (!appInfo.isEnabled()) return true;
            String pkg = appInfo.getPackageName();
            return !(((appInfo.getUserId() == 0) && AppConstants.OWN_PACKAGE.equals(pkg)) ||
                    "android".equals(pkg) || "com.android.systemui".equals(pkg));
        }
        return false;
    }

    /**
     * action is a string resource id taken from the item_ids array built in onItemClick, not a
     * position.
     */
    private void handleAppAction(int action, PackageEntry appInfo) {
        if (action == R.string.freeze) {
            if (appInfo.isSystemApp()) {
                // System apps need confirmation; a positive answer arrives as code 1 in
                // onResultReceived, which then freezes the app.
                showDialog(new ConfirmDialog().setMessage(getTextRes(R.string.unsafe_to_freeze_system_app)), 1);
            } else {
                setAppFrozen(appInfo, false);
            }
        } else if (action == R.string.unfreeze) {
            if (ApplicationMain.isModuleActivated()) {
                setAppFrozen(appInfo, true);
            } else {
                showDialog(new ConfirmDialog().setMessage(getTextRes(R.string.module_not_activated)), 2);
            }
        } else if (action == R.string.launch) {
            if (ApplicationMain.isModuleActivated()) {
                // With the module active, launch goes through an AppAction carrying the user id;
                // otherwise only an enabled app is launched directly, and a disabled one gets a
                // toast.
                Action.AppAction launch = new Action.AppAction(appInfo.getPackageName(), null, appInfo.getUserId());
                Action.send(getAppContext(), launch);
            } else if (appInfo.isEnabled()) {
                AppUtils.launchApp(getAppContext(), appInfo.getPackageName());
            } else {
                showToastRes(R.string.module_not_activated);
            }
        } else if (action == R.string.view_on_play_store) {
            AppUtils.openStoreListing(getActivity(), appInfo.getPackageName());
        } else if (action == R.string.app_info) {
            // For another user's app with the module active, event 29 is sent with the package and
            // user; otherwise the settings page for the package is opened.
            if (appInfo.getUserId() != UserHelper.getMyUserId() && ApplicationMain.isModuleActivated()) {
                Action.BroadcastAction.sendEvent(getAppContext(), 29, appInfo.getPackageName(), appInfo.getUserId());
            } else {
                AppUtils.openAppSettings(getAppContext(), appInfo.getPackageName());
            }
        }
    }

    private void setAppFrozen(PackageEntry appInfo, boolean unfreeze) {
        // Event 1 freezes and event 2 unfreezes; unfreeze=false therefore means freeze.
        int action = 1;
        if (unfreeze) {
            action = 2;
        }
        Action.BroadcastAction.sendEvent(getAppContext(), action, appInfo.getPackageName(), appInfo.getUserId());
    }

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.freezer);
    }

    @Override
    protected int getItemCount() {
        if (appList == null) {
            // Built lazily on the first count when nothing was restored; the constructor registers
            // it with the catalog.
            List<PackageEntry> packages = AppCatalog.getInstance(getAppContext()).getPackages(true);
            appList = new AppListAdapter(this, packages);
        }
        return appList.apps.size();
    }

    @Override
    protected void cleanupActionBar() {
        super.cleanupActionBar();
        // Releasing here unregisters the catalog listener when the screen is left.
        releaseAppList();
    }

    @Override
    protected void onResultReceived(Bundle data, int code) {
        // A dialog that returns no data is ignored.
        if (data == null) return;
        Bundle args = getArgs();
        // The entry is found again by the package and user stored at click time, because catalog
        // updates may have moved rows since; the selected position is only a fallback.
        int selAppPos = indexOfApp(appList.apps, args.getString("package"), args.getInt("user_id", 0));
        if (selAppPos < 0) selAppPos = getSelectedPosition();
        PackageEntry selectedApp = appList.apps.get(selAppPos);
        switch (code) {
            case 0: {
                int which = data.getInt("result");
                int[] ids = args.getIntArray("item_ids");
                // which must index the offered ids: with four ids, which 0 picks freeze or
                // unfreeze and which 3 picks app info.
                if (ids != null && which >= 0 && which < ids.length) {
                    handleAppAction(ids[which], selectedApp);
                }
                break;
            }

            case 1: {
                // Only a positive confirmation freezes; code 1 comes only from the system-app
                // warning.
                if (data.getBoolean("result", false)) {
                    setAppFrozen(selectedApp, false);
                }
                break;
            }
        }
    }

    @Override
    protected IconItemView createItemView(int position) {
        AppEntry appInfo = appList.apps.get(position);
        IconItemView item = new IconItemView(appInfo.getMutableDrawable(), appInfo.getLabel(), appInfo.getPackageName());
        // Disabled packages get a disabled row.
        if (!appInfo.isEnabled()) {
            item.setEnabled(false);
        }
        return item;
    }

    @Override
    public final String[] getItemNames() {
        return AppCatalog.getLabels(appList.apps);
    }

    /**
     * This is a fallback: the catalog listener is released here if cleanupActionBar never ran.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        releaseAppList();
    }

    private void releaseAppList() {
        if (appList != null) {
            // Clearing appList after detach makes a second call, such as finalize after
            // cleanupActionBar, a no-op.
            appList.detach();
            appList = null;
        }
    }

    @Override
    protected void restoreState(Object data) {
        // A plain package list gets a new adapter, which registers itself with the catalog.
        if (data instanceof List) {
            List<PackageEntry> packages = (List<PackageEntry>)data;
            appList = new AppListAdapter(this, packages);
        }
    }

    @Override
    protected void onItemClick(int position) {
        PackageEntry appInfo = appList.apps.get(position);
        boolean canManage = canManageApp(appInfo);
        Bundle args = getArgs();
        args.putString("package", appInfo.getPackageName());
        args.putInt("user_id", appInfo.getUserId());
        if (! canManage) {
            // Unmanageable apps get only three entries; manageable ones get freeze for an enabled
            // app, or unfreeze for a disabled one, in front of the same three.
            args.putIntArray("item_ids", new int[] {R.string.launch, R.string.view_on_play_store, R.string.app_info });
        } else {
            args.putIntArray("item_ids", new int[] {appInfo.isEnabled() ? R.string.freeze : R.string.unfreeze,
                    R.string.launch, R.string.view_on_play_store, R.string.app_info });
        }

        // The ids are read back from the args, so the dialog labels and the later result lookup
        // use the same array.
        int[] itemIds = args.getIntArray("item_ids");
        CharSequence[] items = new CharSequence[itemIds.length];
        for (int i = 0; i < itemIds.length; ++i) {
            items[i] = getTextRes(itemIds[i]);
        }
        showDialog(new ChoiceDialog().setItems(items), 0);
    }

    @Override
    protected final EmptyState createEmptyView() {
        Object savedState = getStoredObject();
        // A restored adapter means the data is ready and no empty view is needed; otherwise a
        // loading state is shown.
        appList = AppListAdapter.restore(this, savedState);
        return (appList != null) ? null : new EmptyState.Loading();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (appList != null) {
            // The adapter object itself is stored, still registered with the catalog, so
            // createEmptyView can reuse it after recreation.
            setStoredObject(appList);
        }
        super.onSaveInstanceState(outState);
    }
}
