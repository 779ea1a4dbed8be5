/*
 * Builds the app's main settings list: eighteen fixed rows of switches and entries that open child
 * fragments, plus an expandable "more" row whose menu depends on the pro flag and on whether the
 * module is active. The gesture and key switches read and write flags 1 and 0 in the shared
 * ConfigController, and a settings listener keeps the two switches in step with outside changes.
 * Dialogs and child fragments return through onResultReceived, keyed by request code. While the
 * view exists, a repeating task checks module status and shows one warning dialog at most, tracked
 * by a static flag. Backup and restore first obtains storage access, using the path that suits the
 * SDK level.
 */
package app.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.landetro.xedge.ApplicationMain;
import com.landetro.xedge.R;

import app.Action;
import app.ConfigController;
import app.IntPrefs;
import app.base.ChoiceDialog;
import app.base.ConfirmDialog;
import app.base.ItemListFragment;
import app.base.MessageDialog;
import app.util.AppConstants;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.RepeatingTask;
import app.util.SafeHandler;
import app.util.UserHelper;

import java.io.File;

public class SettingsFragment extends ItemListFragment {
    // data
    private static boolean moduleWarningShown = false;
    /**
     * Indexed by item number; must stay parallel to itemTitles and the case numbers in createItemView
     * and onItemClick.
     */
    private static final int[] itemIcons = {R.drawable.ic_gesture_enabled, R.drawable.ic_key_enabled, R.drawable.ic_pie,
            R.drawable.ic_shortcuts_panel, R.drawable.ic_custom_panel,
            R.drawable.ic_left_side_bar, R.drawable.ic_right_side_bar, R.drawable.ic_quick_settings_tiles,
            R.drawable.ic_schedule, R.drawable.ic_app, R.drawable.ic_more_triggers,
            R.drawable.ic_saved_multi_action, R.drawable.ic_gesture_records, R.drawable.ic_action_collection,
            R.drawable.ic_freezer, R.drawable.ic_hidden_apps, R.drawable.ic_preferences, R.drawable.ic_more};
    private static final int[] itemTitles = {R.string.gestures, R.string.keys, R.string.pie, R.string.shortcuts_panel,
            R.string.custom_panels, R.string.left_side_bar, R.string.right_side_bar, R.string.tiles, R.string.schedule,
            R.string.app_state, R.string.more_triggers, R.string.saved_multi_actions, R.string.gesture_records,
            R.string.action_collection, R.string.freezer, R.string.hidden_apps, R.string.preferences, R.string.more};
    /**
     * Assigned in onCreateView; createItemView, applyToggle and onItemLongClick all read the
     * gesture and key flags from it.
     */
    private ConfigController prefs;
    private Runnable pendingCallback = null;
    private RepeatingTask moduleCheckTimer;
    private ConfigController.StateListener prefsListener = null;
    private BroadcastReceiver logReceiver = null;
    /**
     * Built lazily by buildMenuTitles and then kept, so the menu rows stay fixed for the life of
     * this instance even if the module status changes.
     */
    private int[] menuTitles;
    boolean toggleChecked = false;

    /**
     * The position of each title is the detail row index used by createDetailItemView and
     * onDetailItemClick. Non-pro builds insert get_pro_version at index 3, and only an active
     * module adds logs at the end. For example, pro with an active module gives six rows with logs
     * at index 5, while non-pro without the module also gives six rows, ending with about.
     */
    private int[] buildMenuTitles() {
        if (menuTitles == null)
            if (ApplicationMain.isModuleActivated())
                menuTitles = AppConstants.IS_PRO ?
                        new int[]{R.string.backup_restore, R.string.rate, R.string.share,
                                R.string.help_and_support, R.string.about, R.string.logs} :
                        new int[]{R.string.backup_restore, R.string.rate, R.string.share,
                                R.string.get_pro_version, R.string.help_and_support, R.string.about, R.string.logs};
            else
                menuTitles = AppConstants.IS_PRO ?
                        new int[]{R.string.backup_restore, R.string.rate, R.string.share,
                                R.string.help_and_support, R.string.about} :
                        new int[]{R.string.backup_restore, R.string.rate, R.string.share,
                                R.string.get_pro_version, R.string.help_and_support, R.string.about};
        return menuTitles;
    }

    // flag 0: keys, flag 1: gestures
    private void onKeyToggled(CompoundButton view, boolean checked) {
        applyToggle(view, checked, 0);
    }

    private void onGestureToggled(CompoundButton view, boolean checked) {
        applyToggle(view, checked, 1);
    }

    /**
     * Only the first toggle checks module activation; later toggles skip the check because
     * toggleChecked stays true. Flag 0 is keys and flag 1 is gestures, matching the prefs flags
     * read in createItemView.
     */
    private void applyToggle(CompoundButton view, boolean checked, int flag) {
        if (!toggleChecked) {
            toggleChecked = true;
            if (!ApplicationMain.isModuleActivated()) {
                showToastRes(R.string.module_not_activated);
                view.setChecked(prefs.isFlagOn(flag));
                return;
            }
        }
        // saveFlag runs only when the stored flag differs from the requested state. The later
        // broadcast is sent only for the gesture flag, and only when it was already on and the
        // switch is on.
        boolean enabled = prefs.isFlagOn(flag);
        if (enabled != checked)
            prefs.saveFlag(view.getContext(), flag, checked);
        view.setChecked(enabled);
        if (enabled && checked && flag == 1)
            Action.BroadcastAction.sendCodeFlags(view.getContext(), 8, -1);
    }

    private void showHelp(View menuItem) {
        showChildFragment(new HelpFragment(), 5);
    }

    /**
     * On R and later without legacy storage, a missing all-files grant is requested only when the
     * package declares that permission. The system settings screen opens only if hasAppChanged
     * reports a new APK stamp; otherwise a permission-denied toast is shown. If the package does
     * not request the permission, or the settings intent throws, control falls through to the
     * backup screen. On M through Q, missing read or write grants trigger a runtime request and
     * onRequestPermissionsResult continues.
     */
    private void startBackupRestore() {
        Context ctx = getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageLegacy()) {
            if (!Environment.isExternalStorageManager()) {
                final String pkgName = AppConstants.PACKAGE_NAME;
                if (AppUtils.requestsPermission(ctx, pkgName, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    if (hasAppChanged())
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            intent.setData(Uri.fromParts("package", pkgName, null));
                            startActivityForResult(intent, 2);
                            return;
                        } catch (Throwable t) {
                            reportError(t);
                        }
                    else
                        showToastRes(R.string.permission_denied);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (ctx.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED ||
                ctx.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
            return;
        }
        showChildFragment(new BackupFragment(), 1);
    }

    /**
     * Compares the APK file's modification time, cast to int, with the value stored in IntPrefs
     * slot 5. When they differ it stores the new value and returns true, so a second call with an
     * unchanged file returns false. Any failure is logged and counts as unchanged.
     */
    private boolean hasAppChanged() {
        boolean changed = false;
        try {
            String filePath = getAppContext().getApplicationInfo().sourceDir;
            int newStamp = (int) new File(filePath).lastModified();
            IntPrefs prefs = IntPrefs.getInstance();
            if (prefs.get(5) != newStamp) {
                prefs.set(5, newStamp);
                changed = true;
            }
        } catch (Throwable t) {DebugLog.logThrowable(t);}
        return changed;
    }

    private void shareText(CharSequence title, CharSequence subject, CharSequence text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            // A failure to start the chooser is swallowed, so the share row then does nothing.
            startActivity(Intent.createChooser(intent, title));
        } catch (Throwable t) {}
    }

    private void openXposedManager() {
        // Does nothing on O and later. Otherwise it tries three manager packages in order and
        // stops at the first one that has a launch intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return;
        if (openModuleManager("de.robv.android.xposed.installer", 1)) // Xposed
            return;
        if (openModuleManager("org.meowcat.edxposed.manager", 3)) // EdXposed
            return;
        openModuleManager("com.solohsu.android.edxp.manager", 1);
    }

    /**
     * Launches the package with fragment and section extras as a new task. It returns false when
     * the package has no launch intent or when the launch throws, which lets the caller try the
     * next package.
     */
    private boolean openModuleManager(String pkgName, int fragmentId) {
        try {
            PackageManager pm = getAppContext().getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(pkgName);
            if (intent != null) {
                intent.putExtra("fragment", fragmentId);
                intent.putExtra("section", "modules");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return true;
            }
        } catch (Throwable t) {}
        return false;
    }

    // methods
    @Override
    protected void onShown() {
        super.onShown();
        CharSequence title = getTextRes(AppConstants.APP_NAME_RES);
        // User 0 gets the plain app name; any other user, such as user 10, sees "name (10)".
        int userId = UserHelper.getMyUserId();
        setTitleText(userId == 0 ? title : title + " (" + userId + ")");
        if (getArgs().getBoolean("init", false))
            setActionIcon(R.drawable.ic_action_bar_help, (view) -> showHelp(view));
    }

    // abstract implementations
    @Override
    protected int getItemCount() {
        return itemTitles.length;
    }

    @Override
    protected void onIntent(Intent intent) {
        super.onIntent(intent);
        // An intent carrying a "clicked" row acts as a tap on that row. It also sets
        // moduleWarningShown so that later instances skip the module warning.
        int clicked = intent.getIntExtra("clicked", -1);
        if (clicked >= 0) {
            moduleWarningShown = true;
            onItemClick(clicked);
        }
    }

    @Override
    protected void onResultReceived(Bundle result, int requestCode) {
        if (result == null)
            return;
        switch (requestCode) {
            // module not activated
            case 2:
                if (result.getBoolean("result", false))
                    openXposedManager();
                break;
            // gestures
            case 3: {
                int choice = result.getInt("result");
                // The choice dialog lists enable and disable, so 0 turns the switch on, 1 turns it
                // off, and any other value is ignored.
                if (choice > 1)
                    break;
                // Item 0 is gestures and item 1 is keys, matching createItemView.
                CheckItem gesturesItem = (CheckItem) getItemView(0);
                gesturesItem.setChecked(choice == 0);
                break;
            }
            // keys
            case 4: {
                int choice = result.getInt("result");
                if (choice > 1)
                    break;
                CheckItem keysItem = (CheckItem) getItemView(1);
                keysItem.setChecked(choice == 0);
                break;
            }
            // help
            case 5: {
                // After the help screen returns, the list scrolls back to the top and the rows are
                // rebuilt.
                ListView list = getListView();
                if (list != null) {
                    list.setSelectionFromTop(0, 0);
                    refreshItems();
                }
            }
        }
    }

    @Override
    protected boolean isItemExpandable(int itemNo) {
        // Only "more" expands, showing the rows from buildMenuTitles under it.
        return itemNo == 17; // more
    }

    @Override
    protected HeaderItem createItemView(int itemNo) {
        HeaderItem item;
        boolean disabled;
        switch (itemNo) {
            case 0: // gestures
                // The gestures switch reflects flag 1, and the keys switch below reflects flag 0.
                CheckItem gesturesItem = new SwitchItem(getTintedDrawable(itemIcons[itemNo]),
                        getTextRes(itemTitles[itemNo]), null,
                        prefs.isFlagOn(1));
                gesturesItem.setOnCheckedChangeListener((button, checked) -> onGestureToggled(button, checked));
                return gesturesItem;
            case 1: // keys
                CheckItem keysItem = new SwitchItem(getTintedDrawable(itemIcons[itemNo]),
                        getTextRes(itemTitles[itemNo]), null,
                        prefs.isFlagOn(0));
                keysItem.setOnCheckedChangeListener((button, checked) -> onKeyToggled(button, checked));
                return keysItem;
            // Tiles are shown but disabled below N. onItemClick also refuses them there.
            case 7: // tiles
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    return new IconItemView(getTintedDrawable(itemIcons[itemNo]),
                            getTextRes(itemTitles[itemNo]), null);
                item = new IconItemView(getTintedDrawable(itemIcons[itemNo]),
                        getTextRes(itemTitles[itemNo]), getTextRes(R.string.since_nougat));
                disabled = true;
                break;
            case 8: // schedule
            case 9: // app state
            case 10: // more triggers
            case 11: // saved multi actions
                // Schedule, app state, more triggers and saved multi-actions are shown disabled
                // with a pro-only subtitle on non-pro builds, and onItemClick ignores them there.
                disabled = !AppConstants.IS_PRO;
                if (!disabled)
                    return new IconItemView(getTintedDrawable(itemIcons[itemNo]), getTextRes(itemTitles[itemNo]), null);
                item = new IconItemView(getTintedDrawable(itemIcons[itemNo]),
                        getTextRes(itemTitles[itemNo]), getTextRes(R.string.pro_only));
                break;
            default:
                return new IconItemView(getTintedDrawable(itemIcons[itemNo]), getTextRes(itemTitles[itemNo]), null);
        }
        // Reached only by the disabled variants of the tiles and pro-only rows; every enabled row
        // returns earlier.
        item.setEnabled(!disabled);
        return item;
    }

    /**
     * Stores a row number that onViewCreated clicks once the view exists.
     */
    public SettingsFragment withClickedItem(int itemNo) {
        getArgs().putInt("clicked", itemNo);
        return this;
    }

    @Override
    protected View createDetailItemView(int itemNo) {
        // itemNo indexes the cached menu titles, and the switch picks an icon by the title
        // resource rather than by position.
        CharSequence title = getTextRes(buildMenuTitles()[itemNo]);
        switch (buildMenuTitles()[itemNo]) {
            case R.string.backup_restore:
                if (AppConstants.IS_PRO)
                    return new IconItemView(getTintedDrawable(R.drawable.ic_backup_restore), title, null);
                HeaderItem backupItem = new IconItemView(getTintedDrawable(R.drawable.ic_backup_restore), title, getTextRes(R.string.pro_only));
                backupItem.setEnabled(false);
                return backupItem;
            case R.string.get_pro_version:
                return new IconItemView(getTintedDrawable(R.drawable.ic_get_pro_version), title, null);
            case R.string.rate:
                return new IconItemView(getTintedDrawable(R.drawable.ic_rate), title, null);
            case R.string.share:
                return new IconItemView(getTintedDrawable(R.drawable.ic_share), title, null);
            case R.string.help_and_support:
                return new IconItemView(getTintedDrawable(R.drawable.ic_help), title, null);
            case R.string.about:
                return new IconItemView(getTintedDrawable(R.drawable.ic_about), title, null);
            case R.string.logs:
                return new IconItemView(getTintedDrawable(R.drawable.ic_activity), title, null);
        }
        return null;
    }

    @Override
    protected void onItemClick(int itemNo) {
        ItemListFragment fragment;
        switch (itemNo) {
            case 0: // gestures
                fragment = new GesturesFragment();
                break;
            case 1: // keys
                fragment = new KeysFragment();
                break;
            case 2: // pie
                fragment = new PieEdgeSettings();
                break;
            case 3: // shortcuts panel
                fragment = new ShortcutsPanelSettings();
                break;
            case 4: // custom panels
                fragment = new CustomPanelsPanel();
                break;
            case 5: // left side bar
            case 6: // right side bar
                ConfigController prefs = getAppInstance().getSettings();
                // Row 5 opens the left side with 0, and row 6 opens the right side with 1.
                fragment = new SideBarSettings().withSide(prefs, itemNo != 5 ? 1 : 0);
                break;
            case 7: // tiles
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    fragment = new TilesFragment();
                else
                    return;
                break;
            case 8: // schedule
                if (AppConstants.IS_PRO)
                    fragment = new ScheduleEditorScreen();
                else
                    return;
                break;
            case 9: // app state
                if (AppConstants.IS_PRO)
                    fragment = new AppStatePickerFragment();
                else
                    return;
                break;
            case 10: // more triggers
                if (AppConstants.IS_PRO)
                    fragment = new TriggerPanel();
                else
                    return;
                break;
            case 11: // saved multi-actions
                if (AppConstants.IS_PRO)
                    fragment = new SavedMultiActionsPanel().setSelectable(false);
                else
                    return;
                break;
            case 12: // gesture records
                fragment = new GestureRecordsFragment().setSelectable(false);
                break;
            case 13: // action collection
                fragment = new ActionCollectionFragment().setSelectMode(false);
                break;
            case 14: // freezer
                fragment = new FreezerSettings();
                break;
            case 15: // hidden apps
                fragment = new HiddenAppsFragment();
                break;
            case 16: // preferences
                fragment = new PreferencesFragment();
                break;
            case 17: // more
                // Opens or closes the detail rows under "more", one per entry from
                // buildMenuTitles.
                toggleGroup(17, buildMenuTitles().length);
                return;
            default:
                return;
        }
        addChild(fragment);
    }

    @Override
    protected boolean onItemLongClick(int itemNo) {
        ChoiceDialog dialog;
        switch (itemNo) {
            case 0: // gestures
                dialog = new ChoiceDialog();
                // The checked entry shows the current state: 0 (enable) when the flag is on, 1
                // (disable) otherwise. The answer returns under request 3 for gestures and request
                // 4 for keys.
                dialog.setItemsChecked(new CharSequence[] {getTextRes(R.string.enable), getTextRes(R.string.disable)},
                        prefs.isFlagOn(1) ? 0 : 1);
                showDialog(dialog, 3);
                return true;
            case 1: // keys
                dialog = new ChoiceDialog();
                dialog.setItemsChecked(new CharSequence[] {getTextRes(R.string.enable), getTextRes(R.string.disable)},
                        prefs.isFlagOn(0) ? 0 : 1);
                showDialog(dialog, 4);
                return true;
        }
        return false;
    }

    @Override
    protected void onDetailItemClick(int itemNo) {
        Activity activity;
        String id;
        switch (buildMenuTitles()[itemNo]) {
            case R.string.backup_restore:
                // On non-pro builds the row is disabled in createDetailItemView, and a click here
                // does nothing either.
                if (AppConstants.IS_PRO)
                    startBackupRestore();
                return;
            case R.string.rate:
                activity = getActivity();
                id = AppConstants.PACKAGE_NAME;
                break;
            case R.string.get_pro_version:
                activity = getActivity();
                id = AppConstants.PRO_STORE_URL;
                break;
            case R.string.share:
                CharSequence title = getTextRes(AppConstants.APP_NAME_RES);
                shareText(title, title, getTextRes(R.string.description) +
                        "\nhttp://play.google.com/store/apps/details?id=" + AppConstants.PACKAGE_NAME);
                return;
            case R.string.help_and_support:
                showChildFragment(new HelpFragment(), 5);
                return;
            case R.string.about:
                StringBuilder strBuilder = new StringBuilder(256);
                strBuilder.append(AppConstants.VERSION_LABEL);
                final String lastTimeStamp = ApplicationMain.getTimeStamp();
                final String buildTime = ApplicationMain.getBuildTime();
                // A null timestamp or build time counts as matching. When the build time differs,
                // "(buildTime)" follows the version label; when only the timestamp differs,
                // "-expected(actual)" follows it instead.
                final boolean timestampOK = lastTimeStamp == null || lastTimeStamp.equals(AppConstants.EXPECTED_TIMESTAMP);
                final boolean buildTimeOK = buildTime == null || buildTime.equals(AppConstants.EXPECTED_BUILD_TIME);
                if (!timestampOK || !buildTimeOK)
                    if (!buildTimeOK)
                        strBuilder.append('(').append(buildTime).append(')');
                    else
                        strBuilder.append('-').append(AppConstants.EXPECTED_TIMESTAMP).append('(').append(lastTimeStamp).append(')');
                strBuilder.append("\n\n").append(getTextRes(R.string.about_description));
                showDialog(new MessageDialog().setTitleAndMessage(getTextRes(R.string.about), strBuilder.toString()), 1);
                return;
            case R.string.logs:
                // The receiver is registered on the application context the first time logs is
                // chosen. It is kept until onDestroyView, so later clicks only send the code. Each
                // broadcast it receives opens a LogFragment, with a reboot notice added first when
                // the running timestamps differ from the expected ones.
                if (logReceiver == null) {
                    logReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String logs = intent.getStringExtra("logs");
                            final String lastTimeStamp = ApplicationMain.getTimeStamp();
                            final String buildTime = ApplicationMain.getBuildTime();
                            final boolean timestampOK = lastTimeStamp == null || lastTimeStamp.equals(AppConstants.EXPECTED_TIMESTAMP);
                            final boolean buildTimeOK = buildTime == null || buildTime.equals(AppConstants.EXPECTED_BUILD_TIME);
                            if (!timestampOK || !buildTimeOK) {
                                StringBuilder strBuilder = new StringBuilder();
                                strBuilder.append("Please reboot to activate new version: ").append(AppConstants.VERSION_LABEL);
                                if (!buildTimeOK)
                                    strBuilder.append('(').append(buildTime).append(')');
                                else
                                    strBuilder.append('-').append(AppConstants.EXPECTED_TIMESTAMP).append('(').append(lastTimeStamp).append(')');
                                logs = strBuilder.append("\n\n").append(logs).toString();
                            }
                            addChild(new LogFragment().setLogs(logs));
                        }
                    };
                    getAppContext().registerReceiver(logReceiver, new IntentFilter(Action.BroadcastAction.LOGS_ACTION));
                }
                Action.BroadcastAction.sendCode(getAppContext(), 26);
                return;
            default:
                return;
        }
        // Rate opens the store listing for this package; get pro opens the pro store link.
        AppUtils.openStoreListing(activity, id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                // The backup screen opens whether or not all-files access was granted; a refusal
                // only adds a toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager())
                    showToastRes(R.string.permission_denied);
                showChildFragment(new BackupFragment(), 1);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // prefs is set before the base view is created, since building the rows reads the flags
        // from it.
        prefs = getAppInstance().getSettings();
        // register prefs listener
        prefsListener = new ConfigController.StateListener() {
            @Override
            public void onStateOn(boolean enabled) {
                // onStateOn updates row 0 (gestures) and onStateOff updates row 1 (keys), which
                // match flags 1 and 0.
                SwitchItem item = (SwitchItem) getItemView(0);
                item.setChecked(enabled);
            }

            @Override
            public void onStateOff(boolean enabled) {
                SwitchItem item = (SwitchItem) getItemView(1);
                item.setChecked(enabled);
            }
        };
        getAppInstance().addSettingsListener(prefsListener);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listener and unregistering the receiver here balances the registrations
        // made in onCreateView and onDetailItemClick. The fields are cleared so that a new view
        // registers them again.
        if (prefsListener != null) {
            getAppInstance().removeSettingsListener(prefsListener);
            prefsListener = null;
        }
        if (logReceiver != null) {
            getAppContext().unregisterReceiver(logReceiver);
            logReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the module check, and onResume restarts it only if execute has not yet
        // cleared the timer.
        if (moduleCheckTimer != null)
            moduleCheckTimer.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The break leaves only the loop: a denial shows one toast, and the backup screen
                // opens in either case.
                for (int result : grantResults)
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        showToastRes(R.string.permission_denied);
                        break;
                    }
                showChildFragment(new BackupFragment(), 1);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (moduleCheckTimer != null)
            moduleCheckTimer.reset();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        View view = getView();
        if (view != null)
            view.removeCallbacks(pendingCallback);
        pendingCallback = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view == null)
            return;
        if (!moduleWarningShown) {
            // warn if module isn't activated
            moduleCheckTimer = new RepeatingTask(SafeHandler.getMainHandler(), 2, 1500L) {
                @Override
                protected boolean shouldContinue(int execCount) {
                    if (UserHelper.getMyUserId() != 0) {
                        moduleWarningShown = true;
                        showDialog(new ConfirmDialog().setMessage(getTextRes(R.string.user_not_supported)), 1);
                        return false;
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !ApplicationMain.isAnyHookActive()) {
                        moduleWarningShown = true;
                        showDialog(new ConfirmDialog().setMessage(getTextRes(R.string.xposed_not_installed)), 1);
                        return false;
                    }
                    return !ApplicationMain.isModuleActivated() ? true : !(moduleWarningShown = true);
                }

                @Override
                protected void execute() {
                    // Clearing the field tells onPause and onResume that no check remains to
                    // cancel or restart.
                    moduleCheckTimer = null;
                    if (!moduleWarningShown) {
                        moduleWarningShown = true;
                        showDialog(new ConfirmDialog().setMessage(getTextRes(R.string.module_not_activated)), 2);
                    }
                }
            };
        }
        // handle option menu item click
        Bundle args = getArgs();
        int clicked = args.getInt("clicked", -1);
        if (clicked >= 0) {
            // The stored row is reset to -1 before the click, so a recreated view does not open
            // the same child again.
            args.putInt("clicked", -1);
            onItemClick(clicked);
        }
    }
}
