/*
 * Runs edge gestures, key bindings and actions inside the system server by hooking the window
 * manager policy. The constructor builds the parts that hook early services and hooks the policy's
 * init and systemReady and the input manager's filterInputEvent; init then builds the
 * context-bound parts on the policy's looper thread, and systemReady starts the service-bound
 * ones. Key and touch events from the filter go to KeyEventHandler and TouchGestureHandler, which
 * call back here. Every action, whether from them, a broadcast, a state change, an app trigger, an
 * alarm or a grid, is posted to one handler, where runActions expands lists, delays and repeats
 * and execute carries out each plain action.
 */
package com.landetro.xedge.xposed;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import com.landetro.xedge.R;

import app.Action;
import app.Alarm;
import app.AppTriggerStore;
import app.Condition;
import app.EdgeSettings;
import app.FeatureFlags;
import app.FileSync;
import app.HiddenApps;
import app.VariableStore;
import app.WidgetStore;
import app.drawable.MotionSnapshot;
import app.drawable.SelectionToolbar;
import app.drawable.WidgetController;
import app.util.ActionBundle;
import app.util.AppCatalog;
import app.util.AppConstants;
import app.util.ChannelBuilder;
import app.util.DateUtil;
import app.util.DebugLog;
import app.util.PackageUtils;
import app.util.ShellRunner;
import app.util.ShortcutHelper;
import app.util.TorchController;
import app.util.TtsSpeaker;
import app.util.UserHelper;
import app.util.VariableValue;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The hub of the system side. It hooks PhoneWindowManager: when the policy starts (init) it takes
 * the system context and the policy's handler, registers the live reload of the settings and
 * stores, and creates the parts that need a context; when the system is ready (systemReady) it
 * starts the parts that need the other services. It hands key and touch events from the input
 * filter (InputManagerService.filterInputEvent) to KeyEventHandler and TouchGestureHandler, and
 * carries out the actions they, the app (PERFORM_ACTION broadcast) and the other parts ask for.
 */
class PhoneWindowManagerHook extends EventDispatcher {
    /**
     * The policy class name for the running version: the class sits in com.android.server.policy
     * from Android 6 (M) on and in com.android.internal.policy.impl before; the name is passed to
     * the superclass constructor.
     */
    private static final String POLICY_CLASS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? "com.android.server.policy.PhoneWindowManager"
            : "com.android.internal.policy.impl.PhoneWindowManager";

    private final ClassLoader classLoader;
    /**
     * The settings and stores come in from the caller; start registers each of them for live
     * reload on the hub's handler, and reload reads them all again after a restore or sync.
     */
    private final EdgeSettings settings;
    private final AppTriggerStore triggers;
    private final HiddenApps hiddenApps;
    private final Alarm.NotifyingAlarms alarms;

    // Created with the hub: they hook services that start before the policy.
    private final ScreenInfo screenInfo;
    /**
     * Besides hiding the bars, it is the window manager bridge: getWindowManagerService returns
     * its display controller, and init passes it the window manager argument.
     */
    private final ExpandedDesktopHook desktop;
    private final DisplayMonitor displayMonitor;
    private final AppTaskManager appTasks;
    private final InputMethodHook inputMethod;
    private final ClipboardHistory clipboard;

    // Created when the policy starts.
    private Context context = null;
    /**
     * Bound to the looper of the thread that ran init. Every action run, toast, repeat step and
     * store reload is posted here, so they run one at a time in posting order.
     */
    private Handler handler = null;
    /**
     * Feature flags keyed by action id (31 recording, 32 torch, 33 screen filter, 34 gestures, 35
     * keys, 97 game mode and more); the tiles and conditions read them, and dispatchInput reads 34
     * and 35 to decide whether input reaches the handlers.
     */
    private FeatureFlags features;
    private VibrationHelper vibration;
    private GridPopup gridPopup;
    private RingMenuController ringMenu;
    private GestureRecorder recorder;
    /**
     * Both handlers stay null until the end of start; until then dispatchInput lets every event
     * through untouched.
     */
    private KeyEventHandler keyHandler = null;
    private TouchGestureHandler touchHandler = null;
    /**
     * Not reference counted, so each acquireWakeLock call only resets the timeout instead of
     * stacking another hold.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Held by the keep-screen-on action (30), whose toggle reads isHeld to know the current state.
     */
    private PowerManager.WakeLock screenOnLock;
    /**
     * Created by the first torch action; its listener keeps feature flag 32 in step with the
     * torch.
     */
    private TorchController torch = null;
    /** The sound that the play sound action started, until the next one. */
    private Ringtone sound = null;
    /**
     * Created by the first speech action and kept for later ones.
     */
    private TtsSpeaker speaker = null;
    /**
     * Replaced by a fresh controller whenever it has no widget id, so a widget bound since the
     * last show is picked up.
     */
    private WidgetController widget = null;

    // Created when the system is ready.
    private QuickSettingsController quickSettings;
    /**
     * Stays null when its construction fails in onSystemReady; copyTextAt then falls back to
     * asking the app under the point.
     */
    private TouchProbeService touchProbe;
    /**
     * The input manager's InputFilterHost, built by the first onFilterCall and reused for every
     * later one.
     */
    private Object inputFilterHost = null;

    /** True while the app's key capture dialog waits for a key (event codes 4 and 5). */
    private volatile boolean keyCapture = false;
    /**
     * Set by the screen on and off broadcasts; condition 4, isScreenOn and the feedback check in
     * performAction read it.
     */
    private volatile boolean screenOff = false;
    /**
     * While true every touchscreen event is fed to the recorder and still passed on; action 31
     * sets it and onRecordingFinished clears it.
     */
    private volatile boolean recording = false;
    /**
     * Followed through onImeShownChanged; decides isExcludedPoint, the soft keyboard toggle,
     * condition 34 and whether a plain key click goes through the input connection.
     */
    private volatile boolean imeShown = false;
    /**
     * Both bars hidden, as last reported by onBarsHiddenChanged.
     */
    private volatile boolean fullscreen = false;
    /** The touch under way began while a copy or a relay waited for it. */
    private boolean armedTouch = false;
    /** The key pressed last was pressed while the app captured keys. */
    private boolean capturedKey = false;
    /** Raised by the stop-all action; every run of actions started before it ends. */
    private volatile int runGeneration = 0;

    /**
     * One shared instance, so removeCallbacks in onRelayStart and scheduleRelayEnd can find and
     * cancel the pending clear; it uses touchHandler, which exists from start on.
     */
    private final Runnable relayEnd = () -> touchHandler.clearRelayPosition();

    /**
     * Runs before the policy exists, so it only creates the parts that hook services and installs
     * hooks; anything that needs a Context waits for start.
     */
    PhoneWindowManagerHook(ClassLoader classLoader, EdgeSettings settings, AppTriggerStore triggers, HiddenApps hiddenApps,
                           Alarm.NotifyingAlarms alarms, VariableStore variables) {
        super(POLICY_CLASS, classLoader, variables);
        this.classLoader = classLoader;
        this.settings = settings;
        this.triggers = triggers;
        this.hiddenApps = hiddenApps;
        this.alarms = alarms;

        screenInfo = new ScreenInfo(this);
        desktop = new ExpandedDesktopHook(getWrappedClass(), classLoader, this, settings);
        displayMonitor = new DisplayMonitor(this);
        // Multi-user tracking turns itself on when a task of another user shows up.
        appTasks = new AppTaskManager(classLoader, settings, this, displayMonitor, false);
        inputMethod = new InputMethodHook(classLoader, this);
        clipboard = new ClipboardHistory(classLoader, this, appTasks, settings);
        TouchProbeService.installHooks(classLoader);

        // A failure hooking init or systemReady is logged, and the input filter hook below is
        // still tried because it lies outside this try.
        try {
            // init(Context, ...) is the public one, with the most parameters on every version; its
            // second is the window manager service (as IWindowManager or as WindowManagerFuncs).
            hookMethodByName("init", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    // Runs before the original init, so the hub's parts are set up before the
                    // policy itself starts; args[1] goes on to desktop.init.
                    start(param.thisObject, (Context) param.args[0], param.args[1]);
                }
            });
            hookMethod("systemReady", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    // Runs before the policy's own systemReady, with each part started separately
                    // by safely.
                    onSystemReady();
                }
            });
        } catch (Throwable t) {
            XposedHelper.logError(t);
        }
        hookInputFilter();
    }

    // ==================== Start ====================

    /**
     * The policy starts. init runs on the thread whose looper the policy's own handler uses, so
     * the hub's handler runs there too.
     */
    private void start(Object policy, Context context, Object windowManager) {
        // Stored first so the instance helpers (getInstance, getObjectField, callMethod) act on
        // this policy from here on.
        setInstance(policy);
        this.context = context;
        handler = new Handler(Looper.myLooper());

        // The handler made just above is passed to every register call, so the stores' reload
        // callbacks run on the same thread as the actions that read them.
        settings.register(context, handler);
        triggers.register(context, handler);
        hiddenApps.register(context, handler);
        variables.register(context, handler);
        // The listener is set before the store is registered, so alarm actions go through
        // performAction and onto the handler; a failing alarm registration is logged and start
        // carries on.
        alarms.setListener(this::performAction);
        safely(() -> alarms.register(context, handler));
        Action.CustomPanelAction.getPanels().register(context, handler);
        Action.SavedMultiAction.profiles().register(context, handler);
        ModuleFileCache.init(context);

        features = new FeatureFlags(context);
        // Flag 34 (gestures) is seeded from settings bit 1 and flag 35 (keys) from bit 0, the same
        // pairing that actions 34 and 35 keep when they toggle.
        features.setFlag(34, settings.isFlagOn(1));
        features.setFlag(35, settings.isFlagOn(0));
        appTasks.attach(context, handler);
        safely(() -> clipboard.attach(context, handler));
        desktop.init(handler, windowManager);
        // Assigned here and used throughout: ringer mode, volume steps, media keys, sound effects
        // and the active stream for target 2.
        ringerController = new AudioVolumeController(this);
        vibration = new VibrationHelper(policy, getWrappedClass(), context, settings);
        gridPopup = new GridPopup(this);
        ringMenu = new RingMenuController(settings, this, context, handler);
        recorder = new GestureRecorder(this);
        // Extended flag 35 is read once here; event 19 from the app changes the setting
        // afterwards.
        OverlayManager.setNotFocusable(settings.isExtendedFlagSet(35));

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running for key handling; the screen lock below keeps
        // the screen bright for action 30.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AppConstants.APP_NAME + ":key");
        wakeLock.setReferenceCounted(false);
        screenOnLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, AppConstants.APP_NAME + ":screen");
        screenOnLock.setReferenceCounted(false);

        // Registered before the handlers exist; onBroadcast only queues states and actions, and
        // those run on the handler.
        registerReceivers();

        // Created last: dispatchInput checks them for null, so no event is taken until every part
        // they call back into exists.
        keyHandler = new KeyEventHandler(this, this, handler);
        touchHandler = new TouchGestureHandler(this, this, handler);
        XposedHelper.logInfo("Policy started.");
    }

    /** The other system services are up. */
    private void onSystemReady() {
        // Each step is wrapped on its own, so a failure leaves only that part off; quickSettings
        // and touchProbe then stay null.
        safely(appTasks::enable);
        safely(displayMonitor::registerListener);
        safely(desktop::onResume);
        safely(desktop::start);
        safely(desktop::syncNavBarModeSetting);
        safely(() -> getWindowManagerService().registerWindowChangeListener());
        safely(() -> quickSettings = new QuickSettingsController(ServiceLocator.getStatusBarService(), this));
        safely(() -> touchProbe = new TouchProbeService(this));
        // Switched on here, and again when the setInputFilter hook sees the filter removed or the
        // app sends event 8.
        safely(() -> enableInputFilter(ServiceLocator.getInputService()));
        XposedHelper.logInfo("System ready.");
    }

    /** A part that fails to start is logged; the others still start. */
    private static void safely(Runnable part) {
        try {
            part.run();
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    private void registerReceivers() {
        // The system broadcasts that become states, the shell action and the file sync's replies;
        // the app's own action gets a second, permission-guarded registration below.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Action.PERFORM);
        filter.addAction(FileSync.READ_FILES_REPLY_ACTION);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_USER_SWITCHED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // isInitialStickyBroadcast tells a replayed sticky intent from a live one,
                    // which only the headset case uses; any exception is logged so the receiver
                    // never throws into the system.
                    onBroadcast(intent, isInitialStickyBroadcast());
                } catch (Throwable t) {
                    DebugLog.logThrowable(t);
                }
            }
        };
        // Delivered on the hub's handler, so onBroadcast runs on the same thread as the actions
        // and reloads it may trigger.
        context.registerReceiver(receiver, filter, null, handler);
        // The app's actions run with the system's rights, so only the app may send them.
        context.registerReceiver(receiver, new IntentFilter(Action.PERFORM_ACTION), AppConstants.BROADCAST_PERMISSION, handler);
    }

    /**
     * Maps system broadcasts to state numbers that runState looks up in the settings; for example
     * ACTION_POWER_CONNECTED runs state 7 and a freshly plugged headset state 15.
     */
    private void onBroadcast(Intent intent, boolean sticky) {
        String action = intent.getAction();
        if (action == null) return;
        switch (action) {
            case Action.PERFORM_ACTION:
                // The action travels as a bundle written by the app; ActionBundle turns it back
                // into an Action.
                performAction(ActionBundle.readFromIntent(intent));
                break;
            case Action.PERFORM:
                // Actions from the shell (Action.toShellCommand) run only when the user allows it.
                if (settings.isExtendedFlagSet(32)) performAction(ShortcutHelper.readAction(intent));
                break;
            case FileSync.READ_FILES_REPLY_ACTION:
                // Extra 1 comes before the files of a restore, 2 or 3 after the last file.
                int extra = intent.getIntExtra("extra", 0);
                if (extra == 1) ModuleFileCache.clearCache();
                else if (extra != 0) reload();
                else ModuleFileCache.loadFromIntent(intent);
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                runState(0);
                break;
            case Intent.ACTION_SCREEN_ON:
                // Cleared before the state runs, so a condition in that state's action already
                // sees the screen as on.
                screenOff = false;
                runState(1);
                break;
            case Intent.ACTION_SCREEN_OFF:
                screenOff = true;
                runState(2);
                break;
            case Intent.ACTION_USER_PRESENT:
                runState(3);
                break;
            case Intent.ACTION_BATTERY_LOW:
                runState(5);
                break;
            case Intent.ACTION_BATTERY_OKAY:
                runState(6);
                break;
            case Intent.ACTION_POWER_CONNECTED:
                runState(7);
                break;
            case Intent.ACTION_POWER_DISCONNECTED:
                runState(8);
                break;
            case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                runState(intent.getBooleanExtra("state", false) ? 13 : 14);
                break;
            case Intent.ACTION_HEADSET_PLUG:
                // The sticky copy delivered on registering is the old state, not a change.
                if (!sticky) runState(intent.getIntExtra("state", 0) != 0 ? 15 : 16);
                break;
            case Intent.ACTION_USER_SWITCHED:
                // The user handle picks the user that later launches and task tracking use; 0 when
                // the extra is absent.
                int userId = intent.getIntExtra("android.intent.extra.user_handle", 0);
                UserHelper.switchUser(userId);
                appTasks.setDefaultUserId(userId);
                break;
        }
    }

    /** Reads the settings and stores again, after the app restored or synced its files. */
    private void reload() {
        // The same stores that start registers, plus the panels, the saved multi actions and the
        // gesture store; called for event 25 and for the file sync's closing reply.
        settings.load();
        triggers.loadTriggers();
        hiddenApps.load();
        variables.loadVariables();
        alarms.reload();
        Action.CustomPanelAction.getPanels().load();
        Action.SavedMultiAction.profiles().load();
        Action.GestureInjectAction.refreshStore();
    }

    // ==================== Parts and state for the other classes ====================

    @Override
    Context getContext() {
        return context;
    }

    @Override
    Handler getHandler() {
        return handler;
    }

    @Override
    EdgeSettings getSettings() {
        return settings;
    }

    @Override
    ScreenInfo getScreenInfo() {
        return screenInfo;
    }

    @Override
    WindowManagerHook getWindowManagerService() {
        return desktop.getDisplayController();
    }

    AppTaskManager getAppTasks() {
        return appTasks;
    }

    /** The policy's screen state: false from screen off until screen on (or a captured key). */
    boolean isScreenOn() {
        return !screenOff;
    }

    void clearScreenOffFlag() {
        screenOff = false;
    }

    boolean isCapturingKeys() {
        return keyCapture;
    }

    boolean isRingerVibrate() {
        // True only for RINGER_MODE_VIBRATE; silent and normal both give false.
        return ringerController.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }

    void acquireWakeLock(long ms) {
        // Because the lock is not reference counted, a second call replaces the timeout rather
        // than adding a hold.
        wakeLock.acquire(ms);
    }

    boolean isLocked() {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as unlocked.
        return km != null && km.isKeyguardLocked();
    }

    /** Both bars are hidden. */
    boolean isFullscreen() {
        return fullscreen;
    }

    /** The game mode action's state, kept in its feature flag for the tile. */
    boolean isGameMode() {
        return features.isEnabled(97, false);
    }

    /** The point lies on the soft keyboard while it shows. */
    boolean isExcludedPoint(int x, int y) {
        // The IME rectangle is asked for only while the keyboard shows; a failure counts as not
        // excluded, so the gesture goes on.
        if (!imeShown) return false;
        try {
            Rect rect = getWindowManagerService().getImeTouchRect();
            return rect != null && rect.contains(x, y);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
            return false;
        }
    }

    /** Top of the focused window, 0 if there is none. */
    int getWindowTop() {
        try {
            Object window = getWindowManagerService().getFocusedWindow();
            // The frame's top edge; 0 when no window has focus or the lookup throws.
            if (window != null) return WindowStateHelper.getFrame(window, new Rect()).top;
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        return 0;
    }

    void launchIntent(Intent intent) {
        try {
            // Always started for the main user; failures are logged, not thrown, so callers such
            // as the copy editor carry on.
            appTasks.startIntent(intent, true, null, UserHelper.getMainUserId());
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    /** Commits text to the focused input, now or, with later true, after the pending messages. */
    void injectText(String text, boolean later) {
        if (later) handler.post(() -> inputMethod.commitText(text));
        else inputMethod.commitText(text);
    }

    @Override
    void showToast(String text) {
        // Posted, so it may be called from any thread; the toast shows on the hub's looper.
        handler.post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }

    @Override
    void showToast(int resId) {
        // The string comes from the module app's resources, reached through the app context rather
        // than the system context.
        showToast(XposedHelper.getAppContext(context).getString(resId));
    }

    // ==================== Callbacks of the other parts ====================

    @Override
    void onFocusedPackageChanged(String oldPackage, String newPackage) {
        // Leaving is reported before entering, so the old app's trigger (event 4) is queued ahead
        // of the new app's (event 3) and runs first.
        if (oldPackage != null) runTrigger(oldPackage, 4);
        if (newPackage != null) runTrigger(newPackage, 3);
    }

    @Override
    void onPackageAdded(String packageName) {
        // Event 1 is installed, 2 removed; each runs the trigger stored for that package, if any.
        runTrigger(packageName, 1);
    }

    @Override
    void onPackageRemoved(String packageName) {
        runTrigger(packageName, 2);
    }

    void onNavBarChanged(boolean shown) {
        runState(shown ? 33 : 34);
    }

    void onStatusBarChanged(boolean shown) {
        runState(shown ? 31 : 32);
    }

    void onBarsHiddenChanged(boolean bothHidden) {
        // Stored before the state runs, so isFullscreen already reflects the change.
        fullscreen = bothHidden;
        runState(bothHidden ? 35 : 36);
    }

    void onLandscapeChanged(boolean landscape) {
        // State 19 runs on every orientation change, followed by 20 for portrait or 21 for
        // landscape.
        runState(19);
        runState(landscape ? 21 : 20);
    }

    void onImeShownChanged(boolean shown) {
        // Stored before the state runs, so condition 34 inside the state's action sees the new
        // value.
        imeShown = shown;
        runState(shown ? 29 : 30);
    }

    void onRecordingFinished() {
        recording = false;
        // Cleared on the handler thread, where action 31 also sets it, so the two never
        // interleave.
        handler.post(() -> features.setFlag(31, false));
    }

    private void runTrigger(String packageName, int eventType) {
        Action action = triggers.getTrigger(packageName, eventType);
        // Action ids 0 and 1 do nothing in execute, so such bindings are not queued at all; the
        // same check guards runState.
        if (action.actionId > 1) performAction(action);
    }

    private void runState(int state) {
        Action action = settings.getStateAction(state);
        if (action.actionId > 1) performAction(action);
    }

    // ==================== Input ====================

    private void hookInputFilter() {
        try {
            // A missing class or method is logged and input handling stays off; the rest of the
            // hub still works.
            Class<?> inputManagerClass = XposedHelpers.findClass("com.android.server.input.InputManagerService", classLoader);
            XposedHelpers.findAndHookMethod(inputManagerClass, "filterInputEvent", InputEvent.class, int.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    // false drops the event; the handlers dispatch it again when they give it up
                    if (dispatchInput(param)) param.setResult(false);
                }
            });
            // Accessibility replaces or removes the framework's input filter; the events must
            // still come here.
            XposedBridge.hookAllMethods(inputManagerClass, "setInputFilter", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // Only a null argument, the filter being removed, switches the native filter
                    // back on, so events keep reaching filterInputEvent.
                    if (param.args[0] == null) enableInputFilter(param.thisObject);
                }
            });
        } catch (Throwable t) {
            XposedHelper.logError(t);
        }
    }

    /** Makes the native input dispatcher pass every event through filterInputEvent. */
    private void enableInputFilter(Object inputManager) {
        // From Android 13 the native flag sits behind the mNative object; before, behind a static
        // native method taking the mPtr handle. Errors are logged.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                XposedHelpers.callMethod(XposedHelpers.getObjectField(inputManager, "mNative"), "setInputFilterEnabled", true);
            } else {
                XposedHelpers.callStaticMethod(inputManager.getClass(), "nativeSetInputFilterEnabled",
                        XposedHelpers.getObjectField(inputManager, "mPtr"), true);
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    /**
     * Returns true when a handler took the event, which makes filterInputEvent return false. Keys
     * reach KeyEventHandler while the app captures, while a captured key finishes, or while flag
     * 35 is on; touchscreen motion reaches TouchGestureHandler while flag 34 is on or when its
     * down was armed.
     */
    private boolean dispatchInput(XC_MethodHook.MethodHookParam param) {
        Object event = param.args[0];
        if (event instanceof KeyEvent) {
            KeyEvent keyEvent = (KeyEvent) event;
            // A key pressed while the app captures keys reaches the handler up to its up, though
            // the app ends capturing as soon as it hears of the down.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0) capturedKey = keyCapture;
            if (keyHandler == null || !(keyCapture || capturedKey || features.isEnabled(35, true))) return false;
            return keyHandler.handleKey(param, keyEvent);
        }
        if (event instanceof MotionEvent) {
            MotionEvent motionEvent = (MotionEvent) event;
            if (touchHandler == null || !motionEvent.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) return false;
            if (recording) {
                // A recorded gesture still reaches the apps.
                recorder.record(motionEvent);
                // The up ends the recording with finish(false); switching action 31 off while
                // recording ends it with finish(true).
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) recorder.finish(false);
                return false;
            }
            // A universal copy or a pointer relay armed for the next touch takes that touch even
            // while gestures are off.
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) armedTouch = touchHandler.isWaitingForTouch();
            // armedTouch was fixed at the down, so the moves and the up of an armed touch are
            // handled even with gestures off.
            if (!features.isEnabled(34, true) && !armedTouch) return false;
            return touchHandler.handleMotion(param, motionEvent);
        }
        return false;
    }

    /**
     * Dispatches a held or copied event as if it had passed the filter, through the input
     * manager's filter host.
     */
    void onFilterCall(XC_MethodHook.MethodHookParam param) {
        // Built once by reflection: the input manager's inner InputFilterHost class, constructed
        // with the input manager as its outer instance.
        if (inputFilterHost == null) {
            Class<?> hostClass = XposedHelpers.findClass(param.thisObject.getClass().getName() + "$InputFilterHost", classLoader);
            inputFilterHost = XposedHelpers.newInstance(hostClass, param.thisObject);
        }
        // args[0] is the event and args[1] the policy flags of the filterInputEvent call, passed
        // on unchanged.
        XposedHelpers.callMethod(inputFilterHost, "sendInputEvent", param.args[0], param.args[1]);
    }

    /** Injects a mouse scroll at a screen point. */
    private void injectScroll(float x, float y, float vscroll) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, vscroll);
        // One mouse pointer at (x, y) with only the vertical scroll axis set, from the mouse
        // source; injectEvent sends it asynchronously and the event is recycled after.
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[] { properties }, new MotionEvent.PointerCoords[] { coords },
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        injectEvent(event);
        event.recycle();
    }

    private void injectEvent(InputEvent event) {
        try {
            // 0 is INJECT_INPUT_EVENT_MODE_ASYNC
            XposedHelpers.callMethod(context.getSystemService(Context.INPUT_SERVICE), "injectInputEvent", event, 0);
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    /**
     * Injects a key press as the input command does: a click (click type 0), a double click (1) or
     * a long press (2), with the meta state.
     */
    private void injectKey(int keyCode, int metaState, int clickType) {
        long down = SystemClock.uptimeMillis();
        injectKeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0, metaState);
        if (clickType == 2) {
            // The repeat flagged as a long press comes after the long press timeout, then the up.
            handler.postDelayed(() -> {
                long now = SystemClock.uptimeMillis();
                injectKeyEvent(down, now, KeyEvent.ACTION_DOWN, keyCode, 1, metaState);
                injectKeyEvent(down, now, KeyEvent.ACTION_UP, keyCode, 0, metaState);
            }, ViewConfiguration.getLongPressTimeout());
            return;
        }
        // A plain click sends the up with the same time as the down.
        injectKeyEvent(down, down, KeyEvent.ACTION_UP, keyCode, 0, metaState);
        // A double click is this click followed by a second plain click with its own down time:
        // down, up, down, up.
        if (clickType == 1) injectKey(keyCode, metaState, 0);
    }

    private void injectKeyEvent(long downTime, long eventTime, int action, int keyCode, int repeat, int metaState) {
        // A repeat above 0 marks the event FLAG_LONG_PRESS; every event comes from the virtual
        // keyboard device.
        injectEvent(new KeyEvent(downTime, eventTime, action, keyCode, repeat, metaState, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                repeat > 0 ? KeyEvent.FLAG_LONG_PRESS : 0, InputDevice.SOURCE_KEYBOARD));
    }

    /** Replays a recorded gesture on the touchscreen at the pace it was recorded. */
    private void injectGesture(List<MotionSnapshot> snapshots) {
        if (snapshots == null) return;
        // All snapshots are scheduled at once against one start time, each at start plus its
        // duration, so the replay keeps the recorded pace; snapshots at 0, 16 and 120 fire at
        // start, start + 16 and start + 120.
        long start = SystemClock.uptimeMillis();
        for (MotionSnapshot snapshot : snapshots) {
            handler.postAtTime(() -> {
                MotionEvent event = snapshot.toMotionEvent(start, start);
                injectEvent(event);
                event.recycle();
            }, start + snapshot.duration);
        }
    }

    @Override
    void scrollStep(boolean backward) {
        // The scroll is sent at the centre point that the desktop part reports.
        Point center = desktop.getCenterPoint();
        // A positive vertical scroll moves towards the start, like a wheel turned up.
        injectScroll(center.x, center.y, backward ? 1f : -1f);
    }

    // ==================== The edge gestures (TouchGestureHandler's host) ====================

    void onTouchDown() {
        // Any touch closes a showing ring menu first.
        ringMenu.hideIfShowing();
    }

    /** The touch that picks a point for the universal copy starts. */
    void onSuppressedTouch() {
        vibration.vibrate();
    }

    /** The point picked for the universal copy. */
    void locateTouch(float x, float y) {
        // Posted to the hub's handler, where copyTextAt probes the point.
        handler.post(() -> copyTextAt(x, y));
    }

    void onRelayStart() {
        // Cancels a pending clear so a new relay keeps its position.
        handler.removeCallbacks(relayEnd);
    }

    void scheduleRelayEnd(long delayMs) {
        // Only the latest schedule counts; an earlier pending clear is removed first.
        handler.removeCallbacks(relayEnd);
        handler.postDelayed(relayEnd, delayMs);
    }

    TouchGestureHandler.GestureSender getRingMenuSender() {
        return ringMenu;
    }

    /**
     * Target 0 binds the screen filter tint, 1 brightness, 13 scrolling, and the others a volume
     * stream; for example target 5 binds stream 5 - 3 = 2.
     */
    TouchGestureHandler.GestureSender createSlideAdjustSender(Action.SlideAdjustAction action) {
        CharSequence name = action.getLabel(XposedHelper.getAppContext(context));
        switch (action.target) {
            case 0:
                return new TintSliderBinding(this, name);
            case 1:
                return new BrightnessSliderBinding(this, name);
            case 13:
                return new ScrollDeltaBinding(this, name);
            default:
                // Target 2 is the stream that the volume keys would change.
                return new IndexedSliderBinding(this, name, action.target == 2 ? ringerController.getActiveStreamType() : action.target - 3);
        }
    }

    TouchGestureHandler.GestureSender createSuccessiveAdjustSender(Action.SuccessiveAdjustAction action) {
        return new AdjustTask(action);
    }

    /**
     * Every pointer mode hands the next touch to the place where the finger let go: that touch,
     * whatever it is (tap, long press, double tap, drag), is replayed shifted to there.
     */
    TouchGestureHandler.GestureSender createPointerSender(int pointerIndex) {
        // Only the release acts: it stores the lift point as the relay position, and relayEnd
        // clears it later when scheduled.
        return new TouchGestureHandler.GestureSender() {
            @Override
            public void onRelease(float x, float y, long now) {
                touchHandler.setRelayPosition(x, y, null);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onMove(float x, float y, long now) {
            }

            @Override
            public void onGestureStart(int direction, float x, float y, long now) {
            }
        };
    }

    // ==================== Actions ====================

    KeyEventHandler.PendingAction createAdjustTask(Action.SuccessiveAdjustAction action) {
        return new AdjustTask(action);
    }

    /**
     * The action to run for a binding: editable wrappers are opened and, unless only peeking, a
     * condition picks its branch. Never null.
     */
    Action resolveActionChain(Action action, boolean peek) {
        // A null binding yields the default action, so callers never get null.
        if (action == null) return Action.getDefault();
        action = Action.unwrap(action);
        // Nested conditions resolve recursively until a plain action remains; with peek the
        // conditional itself is returned and its condition is not evaluated.
        if (!peek && action.actionId == 62) {
            Action.ConditionalAction conditional = (Action.ConditionalAction) action;
            return resolveActionChain(checkCondition(conditional.condition) ? conditional.ifAction : conditional.elseAction, false);
        }
        return action;
    }

    @Override
    void performAction(Action action) {
        // The generation at queueing time; if stop-all runs before this posted run starts,
        // runActions does nothing at all.
        final int generation = runGeneration;
        ArrayDeque<Action> queue = new ArrayDeque<>();
        queue.add(action);
        handler.post(() -> runActions(queue, -1, generation));
    }

    @Override
    void performAction(Action action, int direction, Object extra) {
        // Feedback only for real actions, and not while the screen is off if extended flag 9 is
        // set; the click sound needs extended flag 4 too.
        if (action.actionId > 1 && (!screenOff || !settings.isExtendedFlagSet(9))) {
            vibration.vibrate();
            if (settings.isExtendedFlagSet(4)) ringerController.playSoundEffect(SoundEffectConstants.CLICK);
        }
        final int generation = runGeneration;
        ArrayDeque<Action> queue = new ArrayDeque<>();
        queue.add(action);
        handler.post(() -> runActions(queue, direction, generation));
    }

    /**
     * Runs the queued actions in order: a delay waits before the rest, an abort ends this run and
     * stop-all ends every run.
     */
    private void runActions(ArrayDeque<Action> queue, int direction, int generation) {
        // Checked before each action, so a stop-all (112) in any run makes every other run stop at
        // its next step, including runs waiting in a delay.
        while (generation == runGeneration) {
            Action next = queue.pollFirst();
            if (next == null) return;
            final Action action = resolveActionChain(next, false);
            try {
                switch (action.actionId) {
                    case 54:
                        // The rest of the same queue resumes after the delay, a negative delay
                        // counting as 0; other posted runs may go in between.
                        handler.postDelayed(() -> runActions(queue, direction, generation), Math.max(0, ((Action.DelayAction) action).delay));
                        return;
                    case 102:
                        // The remaining queue is dropped; other runs go on.
                        return;
                    case 112:
                        // Raising the generation ends every run queued or resumed before now, this
                        // one too; running shell commands are killed.
                        runGeneration++;
                        ShellRunner.killAll();
                        return;
                    case 63:
                        // Children go in front of what is left, so a nested list runs fully before
                        // the outer one continues: [A, Multi(B, C), D] runs A, B, C, D.
                        addFirst(queue, ((Action.MultiAction) action).children);
                        break;
                    case 84:
                        addFirst(queue, ((Action.SavedMultiAction) action).getEntries());
                        break;
                    case 101: {
                        Action.RepeatAction repeat = (Action.RepeatAction) action;
                        // The body is queued at the front once per repeat: times 3 runs it three
                        // times before the rest, and 0 or less skips it.
                        for (int i = 0; i < repeat.times; i++) queue.addFirst(repeat.body);
                        break;
                    }
                    default:
                        execute(action, direction);
                }
            } catch (Throwable t) {
                // A failing action is logged and the loop goes on with the next one.
                DebugLog.logThrowable(t);
            }
        }
    }

    private static void addFirst(ArrayDeque<Action> queue, Action[] actions) {
        // Walking backwards keeps the array's order at the queue's head: {A, B, C} ends as A, B, C
        // followed by the old head.
        for (int i = actions.length - 1; i >= 0; i--) queue.addFirst(actions[i]);
    }

    /** On for state 1, off for 2, the other way round for 0. */
    private static boolean toggled(int state, boolean current) {
        // For example state 0 with current true gives false, with current false gives true; states
        // 1 and 2 ignore current.
        return state == 1 || (state != 2 && !current);
    }

    /** Carries out one plain action. */
    private void execute(Action action, int direction) throws Throwable {
        // Only plain actions come here: runActions has already handled delays, aborts, stop-all,
        // lists and repeats, and resolved conditions.
        switch (action.actionId) {
            // Launch targets
            case 47:
                // The direction of the gesture picks the animation options for the start, here and
                // in every launch below.
                appTasks.startPackage(((Action.PackageAction) action).packageName, AnimationOptions.getActivityOptions(appTasks, direction), UserHelper.getMainUserId());
                break;
            case 48: {
                Action.ComponentAction a = (Action.ComponentAction) action;
                launch(new Intent().setComponent(new ComponentName(a.packageName, a.className)), UserHelper.getMainUserId(), direction);
                break;
            }
            case 76:
                launch(new Intent(((Action.IntentAction) action).intent), UserHelper.getMainUserId(), direction);
                break;
            case 78:
                launch(new Intent(((Action.ShortcutAction) action).intent), UserHelper.getMainUserId(), direction);
                break;
            case 113: {
                Action.ActivityComponentAction a = (Action.ActivityComponentAction) action;
                launch(new Intent().setComponent(new ComponentName(a.packageName, a.className)), a.userId, direction);
                break;
            }
            case 114: {
                Action.ActivityIntentAction a = (Action.ActivityIntentAction) action;
                launch(new Intent(a.intent), a.userId, direction);
                break;
            }
            case 115: {
                Action.AppAction a = (Action.AppAction) action;
                // With a class name the component starts; otherwise the package's default start,
                // both for the user the action resolves.
                if (a.className != null) launch(new Intent().setComponent(new ComponentName(a.packageName, a.className)), a.resolveUserId(), direction);
                else appTasks.startPackage(a.packageName, AnimationOptions.getActivityOptions(appTasks, direction), a.resolveUserId());
                break;
            }

            // Apps and tasks
            case 36:
                appTasks.moveNextTaskForward(0);
                break;
            case 66:
                appTasks.moveToPreviousTask(0);
                break;
            case 67:
                appTasks.moveToNextTask(0);
                break;
            case 96:
                toggleSplitScreen();
                break;
            case 99:
                appTasks.finishCurrent();
                break;
            case 37:
                appTasks.forceStopCurrent();
                break;
            case 77:
                appTasks.forceStopPackage(((Action.KillCustomAppAction) action).packageName, UserHelper.getMainUserId());
                break;
            case 38:
                showToast(appTasks.freeMemoryMb() + " MB");
                break;
            case 81:
                appTasks.disablePendingPackages();
                break;

            // Panels
            case 40: {
                // Four rows of four cells, as the app's shortcuts panel screen stores them.
                Action[] cells = new Action[16];
                // i / 4 is the row and i % 4 the column: cell 6 reads row 1, column 2.
                for (int i = 0; i < cells.length; i++) cells[i] = settings.getDoubleTapAction(i / 4, i % 4);
                // The built-in grids use the negated action id as grid id (-40 here, -65 - side
                // for side bars, -55, -71, -42 and -82 - panel for sheets), so repeating the
                // action finds its grid showing and closes it.
                showActionGrid(cells, 0, 4, 10, -40);
                break;
            }
            case 65: {
                int side = ((Action.SideBarAction) action).side;
                // Side 0 uses GridPopup position 3, any other side position 4, with one column;
                // labels follow extended flag 26.
                showActionGrid(settings.getActionList(side).children, side == 0 ? 3 : 4, 1, 26, -65 - side);
                break;
            }
            case 83:
                // A custom panel uses position 2, columns 0 and its own panel id as grid id;
                // labels follow extended flag 11.
                showActionGrid(((Action.CustomPanelAction) action).getEntries(), 2, 0, 11, ((Action.CustomPanelAction) action).panelId);
                break;
            case 90:
                clipboard.showPanel();
                break;
            case 98:
                // The next tap picks the point whose text is copied (locateTouch).
                touchHandler.setSuppressed(true);
                break;
            case 82:
                showAppsDrawer(((Action.AppsDrawerAction) action).panelId, false, direction);
                break;
            case 42:
                showAppsDrawer(0, true, direction);
                break;
            case 55: {
                List<AppTaskManager.TaskEntry> tasks = appTasks.getRecentTasks();
                Bundle options = AnimationOptions.getActivityOptions(appTasks, direction);
                // The recent tasks and the animation options are read once when the sheet opens; a
                // pick starts that task with them.
                new AppSheet(tasks) {
                    @Override void pick(int position) { tasks.get(position).startWith(options); }
                }.show(-55);
                break;
            }
            case 71:
                showAppOptions(appTasks.getCurrentAppInfo());
                break;
            case 94:
                // A widget is shown from the store read anew, so one the app bound since shows.
                if (widget == null || widget.getWidgetId() == 0) {
                    // Resetting the store forces the re-read; the new controller releases itself
                    // when it stops.
                    WidgetStore.reset();
                    widget = new WidgetController(context, XposedHelper.getAppContext(context));
                    widget.setOnStopCallback(widget::release);
                }
                widget.showWidget(((Action.FloatingWidgetAction) action).widgetId, settings.getValue(27));
                break;
            case 39:
                // A second pen closes the painter; a new one in its place would find the gestures unpaused.
                if (OverlayManager.getInstance().isShowing(ScreenPainter.TAG)) OverlayManager.getInstance().hide(ScreenPainter.TAG);
                else OverlayManager.getInstance().show(new ScreenPainter(this, features), ScreenPainter.TAG);
                break;

            // Input
            case 85:
                // Mode 0 and any unknown mode toggle by whether the keyboard currently shows.
                switch (((Action.SoftKeyboardAction) action).mode) {
                    case 1: inputMethod.showInput(); break;
                    case 2: inputMethod.hideInput(); break;
                    case 3: inputMethod.showInputMethodPicker(); break;
                    case 4: inputMethod.switchToPreviousMethod(); break;
                    default:
                        if (imeShown) inputMethod.hideInput();
                        else inputMethod.showInput();
                }
                break;
            case 87: {
                int[] ids = { android.R.id.cut, android.R.id.copy, android.R.id.paste, android.R.id.selectAll, android.R.id.undo, android.R.id.redo };
                int op = ((Action.ContentAction) action).contentOp;
                // op indexes cut, copy, paste, select all, undo and redo; any other value is
                // ignored.
                if (op >= 0 && op < ids.length) inputMethod.performContextMenu(ids[op]);
                break;
            }
            case 108:
                injectText(((Action.InjectTextAction) action).text, false);
                break;
            case 2:
            case 3:
            case 4:
            case 5: {
                // Back, home, recents, menu
                int[] keys = { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_MENU };
                // actionId - 2 picks the key: 2 back, 3 home, 4 recents, 5 menu.
                injectKey(keys[action.actionId - 2], 0, 0);
                break;
            }
            case 105: {
                Action.KeyEventAction a = (Action.KeyEventAction) action;
                // A plain click goes into the input connection while the soft keyboard shows.
                if (a.clickType == 0 && a.metaState == 0 && imeShown) inputMethod.sendKeyPress(a.keyCode);
                else injectKey(a.keyCode, a.metaState, a.clickType);
                break;
            }
            case 53:
                injectGesture(((Action.GestureInjectAction) action).loadGestures());
                break;
            case 31: {
                // Switching off while recording ends it with finish(true); flag 31 mirrors the new
                // state for the tile.
                boolean on = toggled(((Action.ToggleAction) action).state, recording);
                if (!on && recording) recorder.finish(true);
                recording = on;
                features.setFlag(31, on);
                break;
            }
            case 64: {
                Point center = desktop.getCenterPoint();
                // The scroll carries ScrollHooks.markerToTop or markerToBottom as its vertical
                // value instead of a single step.
                injectScroll(center.x, center.y, ((Action.FastScrollAction) action).direction == 0 ? ScrollHooks.markerToTop : ScrollHooks.markerToBottom);
                break;
            }

            // Audio
            case 104: {
                int[] keys = { KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_NEXT };
                int state = ((Action.MediaControlAction) action).state;
                // state indexes play, play/pause, stop, previous and next; any other value is
                // ignored.
                if (state >= 0 && state < keys.length) ringerController.sendMediaKey(keys[state]);
                break;
            }
            case 9:
                ringerController.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                break;
            case 10:
                ringerController.sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
                break;
            case 11:
                ringerController.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                break;
            case 12:
                ringerController.sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
                break;
            case 89: {
                Action.VolumeLevelAction a = (Action.VolumeLevelAction) action;
                setLevel(a.target, a.amount);
                break;
            }
            case 60: {
                // The older volume action is turned into the level form and handled the same way
                // by setLevel.
                Action.VolumeLevelAction a = ((Action.VolumeAction) action).toVolumeLevel();
                setLevel(a.target, a.amount);
                break;
            }
            case 70: {
                // Mode 0 cycles normal, vibrate, silent, normal; modes 1, 2 and 3 map through mode
                // - 1 to RINGER_MODE_SILENT (0), RINGER_MODE_VIBRATE (1) and RINGER_MODE_NORMAL
                // (2).
                int mode = ((Action.RingerModeAction) action).mode;
                if (mode == 0) {
                    int current = ringerController.getRingerMode();
                    ringerController.setRingerMode(current == AudioManager.RINGER_MODE_NORMAL ? AudioManager.RINGER_MODE_VIBRATE
                            : current == AudioManager.RINGER_MODE_VIBRATE ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_NORMAL);
                } else {
                    // 1 silent, 2 vibrate, 3 normal
                    ringerController.setRingerMode(mode - 1);
                }
                break;
            }

            // Brightness and screen
            case 13:
            case 14:
                // Action 13 steps brightness up, 14 down.
                BrightnessController.getInstance(context, false).stepBrightness(context, action.actionId == 13);
                break;
            case 19: {
                BrightnessController brightness = BrightnessController.getInstance(context, false);
                brightness.setAutoBrightness(context, toggled(((Action.ToggleAction) action).state, brightness.isAutoBrightness(context)));
                break;
            }
            case 33:
                // The filter counts as on while its view exists.
                setScreenFilter(toggled(((Action.ToggleAction) action).state, screenFilterView != null));
                break;
            case 30: {
                // The lock's isHeld is the current state, so state 0 flips it; flag 30 follows.
                boolean on = toggled(((Action.ToggleAction) action).state, screenOnLock.isHeld());
                if (on) screenOnLock.acquire();
                else screenOnLock.release();
                features.setFlag(30, on);
                break;
            }

            // Device toggles
            case 20:
                // Each device toggle reads its current state, from DeviceStates or the setting, so
                // that state 0 flips it.
                ContentHelper.SystemSettings.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,
                        toggled(((Action.ToggleAction) action).state, DeviceStates.isAutoRotateEnabled(context)) ? 1 : 0);
                break;
            case 21:
                ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(toggled(((Action.ToggleAction) action).state, DeviceStates.isWifiOn(context)));
                break;
            case 22:
                // Called by reflection on the telephony service with the new state.
                XposedHelpers.callMethod(context.getSystemService(Context.TELEPHONY_SERVICE), "setDataEnabled",
                        toggled(((Action.ToggleAction) action).state, DeviceStates.isMobileDataEnabled(context)));
                break;
            case 23:
                setLocationEnabled(toggled(((Action.ToggleAction) action).state, DeviceStates.isLocationEnabled(context)));
                break;
            case 24:
                if (toggled(((Action.ToggleAction) action).state, DeviceStates.isBluetoothOn())) BluetoothAdapter.getDefaultAdapter().enable();
                else BluetoothAdapter.getDefaultAdapter().disable();
                break;
            case 25:
                // Calls enable or disable on the NFC adapter by name.
                XposedHelpers.callMethod(NfcAdapter.getDefaultAdapter(context), toggled(((Action.ToggleAction) action).state, DeviceStates.isNfcOn(context)) ? "enable" : "disable");
                break;
            case 26:
                ContentResolver.setMasterSyncAutomatically(toggled(((Action.ToggleAction) action).state, DeviceStates.isAutoSyncEnabled()));
                break;
            case 27:
                setWifiApEnabled(toggled(((Action.ToggleAction) action).state, DeviceStates.isWifiApEnabled(context)));
                break;
            case 28:
                XposedHelpers.callMethod(context.getSystemService(Context.CONNECTIVITY_SERVICE), "setAirplaneMode", toggled(((Action.ToggleAction) action).state,
                        Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0));
                break;

            // Bars and rotation
            case 73: {
                // The desktop part holds the bar state; flag 73 mirrors it for the tile, as flag
                // 29 does for the navigation bar below.
                boolean hide = toggled(((Action.ToggleAction) action).state, desktop.isHideStatusBar());
                desktop.setHideStatusBar(hide);
                features.setFlag(73, hide);
                break;
            }
            case 29: {
                boolean hide = toggled(((Action.ToggleAction) action).state, desktop.isHideNavBar());
                desktop.setHideNavBar(hide);
                features.setFlag(29, hide);
                break;
            }
            case 74:
                desktop.rotateTo(((Action.RotateScreenAction) action).orientation);
                break;

            // Power
            case 44:
                getWindowManagerService().reboot();
                break;
            case 46:
                getWindowManagerService().shutdown();
                break;
            case 45:
                // Setting ctl.restart to zygote asks init to restart the zygote, which restarts
                // the Android framework without a full reboot.
                SystemPropertySetter.setProperty("ctl.restart", "zygote");
                break;
            case 6:
                sleepOrWake(((Action.SleepWakeAction) action).state);
                break;
            case 17:
            case 95:
                // Mode 2 is a selected region (TAKE_SCREENSHOT_SELECTED_REGION); the other modes and
                // the legacy id the full screen (TAKE_SCREENSHOT_FULLSCREEN).
                takeScreenshot(action.actionId == 95 && ((Action.ScreenshotAction) action).mode == 2 ? 2 : 1);
                break;
            case 43:
                callMethod("showGlobalActions");
                break;
            case 75: {
                // No callback and no message; older versions take fewer parameters.
                Method dismiss = getLongestMethod("dismissKeyguardLw");
                // An array of nulls as long as the parameter list fills every parameter, whatever
                // the version's signature.
                dismiss.invoke(getInstance(), new Object[dismiss.getParameterTypes().length]);
                break;
            }

            // Status bar panels
            case 15:
                // Needs quickSettings from onSystemReady; a failure there is logged by runActions.
                quickSettings.expandNotificationsPanel();
                break;
            case 16:
                quickSettings.expandSettingsPanel();
                break;

            // Module toggles
            case 34:
            case 35: {
                // The state goes where the app's switches and the checks read it (bit 1 gestures,
                // bit 0 keys), and to the tiles.
                int id = action.actionId, bit = id == 34 ? 1 : 0;
                // For example action 34 with state 0 while bit 1 is on saves bit 1 off and sets
                // flag 34 off, so dispatchInput stops handing touches on unless one is armed.
                boolean on = toggled(((Action.ToggleAction) action).state, settings.isFlagOn(bit));
                settings.saveFlag(context, bit, on);
                features.setFlag(id, on);
                break;
            }
            case 97:
                // The handlers read the edges and keys that game mode sets aside (isGameMode).
                features.setFlag(97, toggled(((Action.ToggleAction) action).state, isGameMode()));
                break;
            case 32: {
                // Created on first use; its listener keeps flag 32 right even when the torch
                // changes by other means it reports.
                if (torch == null) torch = TorchController.create(handler, context, new TorchController.Listener() {
                    @Override public void onTorchOn() { features.setFlag(32, true); }
                    @Override public void onTorchOff() { features.setFlag(32, false); }
                });
                if (toggled(((Action.ToggleAction) action).state, torch.isOn())) torch.turnOn();
                else torch.turnOff();
                break;
            }

            // Output
            case 92:
                vibration.vibrateMillis(((Action.VibrateAction) action).duration);
                break;
            case 93:
                playSound((Action.PlaySoundAction) action);
                break;
            case 110:
                speak(((Action.SpeechAction) action).text);
                break;
            case 59: {
                ClipData clip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) speak(clip.getItemAt(0).coerceToText(context).toString());
                break;
            }
            case 111:
                showToast(((Action.ToastAction) action).text);
                break;
            case 109:
                notify((Action.NotifyAction) action);
                break;

            // Shell
            case 100:
                // Extended flags 24 and 25 are passed to ShellRunner with the command, the context
                // and the handler.
                ShellRunner.execute((Action.CommandAction) action, context, handler, settings.isExtendedFlagSet(24), settings.isExtendedFlagSet(25));
                break;
            case 61:
                ShellRunner.execute(((Action.CommandTextAction) action).toCommandAction(), context, handler, settings.isExtendedFlagSet(24), settings.isExtendedFlagSet(25));
                break;
            case 88:
                ((Action.SetVariableAction) action).apply(new ItemLookupAdapter(this));
                break;

            case 65535:
                // Events from the app arrive as broadcast actions with id 65535 and are dispatched
                // by onEvent.
                onEvent((Action.BroadcastAction) action);
                break;

            default:
                // 0 and 1, and the gesture-only ids (51, 68, 86, 106, 107).
                break;
        }
    }

    /** A frozen app is unfrozen first. */
    private void launch(Intent intent, int userId, int direction) throws PackageManager.NameNotFoundException {
        // The final true asks startPackageActivity to unfreeze a frozen app before starting it.
        appTasks.startPackageActivity(intent, AnimationOptions.getActivityOptions(appTasks, direction), userId, true);
    }

    /**
     * The top task goes into split screen, or back to full screen when it is there, started from
     * recents in that windowing mode.
     */
    private void toggleSplitScreen() {
        // The top task's current windowing mode decides the direction; the task is then restarted
        // from recents with the other mode.
        ActivityManager.RunningTaskInfo task = appTasks.getTopTask();
        int mode = TaskInfoHelper.isSplitScreen(task) ? 1 /* WINDOWING_MODE_FULLSCREEN */
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 6 /* WINDOWING_MODE_MULTI_WINDOW */ : 3 /* WINDOWING_MODE_SPLIT_SCREEN_PRIMARY */;
        appTasks.callMethod("startActivityFromRecents", task.id, AnimationOptions.withWindowingMode(null, mode));
    }

    /** State 1 sleeps, 2 wakes up, 0 does what the screen's state calls for. */
    private void sleepOrWake(int state) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // State 0 sleeps when the screen is interactive and wakes it otherwise; 2 and any value
        // other than 0 and 1 wake.
        boolean sleep = state == 1 || (state == 0 && pm.isInteractive());
        XposedHelpers.callMethod(pm, sleep ? "goToSleep" : "wakeUp", SystemClock.uptimeMillis());
    }

    /**
     * The window manager's display policy takes it from Android 10 on, with a source from 11 (5 is
     * SCREENSHOT_OTHER); before, the policy's screenshot runnable.
     */
    private void takeScreenshot(int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            XposedHelper.callMethod(getWindowManagerService().getDisplayPolicy(), "takeScreenshot", type, 5);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            XposedHelper.callMethod(getWindowManagerService().getDisplayPolicy(), "takeScreenshot", type);
        } else {
            // Before Android 7 the runnable keeps its own type; from 7 on the type is set on it
            // first.
            Object runnable = getObjectField("mScreenshotRunnable");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) XposedHelpers.callMethod(runnable, "setScreenshotType", type);
            ((Runnable) runnable).run();
        }
    }

    /** For the current user; before Android 9 through the location mode setting. */
    private void setLocationEnabled(boolean on) {
        // Both paths act on the main user.
        int userId = UserHelper.getMainUserId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            XposedHelpers.callMethod(context.getSystemService(Context.LOCATION_SERVICE), "setLocationEnabledForUser", on, UserHelper.getUserHandle(userId));
        } else {
            Settings.Secure.putIntForUser(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF, userId);
        }
    }

    /** Wi-Fi tethering, through the connectivity service from Android 7 on. */
    private void setWifiApEnabled(boolean on) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            XposedHelpers.callMethod(context.getSystemService(Context.WIFI_SERVICE), "setWifiApEnabled", null, on);
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Provisioning UI is off and the empty callback ignores the result.
        if (on) cm.startTethering(ConnectivityManager.TETHERING_WIFI, false, new ConnectivityManager.OnStartTetheringCallback() { });
        else cm.stopTethering(ConnectivityManager.TETHERING_WIFI);
    }

    /** A sound stops the one playing before; an empty one only stops it. */
    private void playSound(Action.PlaySoundAction action) {
        // The previous sound stops even when the new URI is empty or cannot be opened, and sound
        // is null afterwards.
        if (sound != null) sound.stop();
        sound = null;
        if (TextUtils.isEmpty(action.soundUri)) return;
        sound = RingtoneManager.getRingtone(context, Uri.parse(action.soundUri));
        if (sound == null) return;
        sound.setStreamType(action.streamType);
        // Looping exists only from Android 9; before, the sound plays once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) sound.setLooping(action.repeat);
        sound.play();
    }

    /**
     * Target 0 is the screen filter level, 1 the brightness and the others a volume stream
     * (target - 3; target 2 the stream the volume keys would change). Amount -1 is one step up, -2
     * one step down, any other value the level.
     */
    private void setLevel(int target, int amount) {
        switch (target) {
            case 0:
                // With opacity level 7, amount -1 asks for 8 and -2 for 6; setFilterLevel keeps
                // the result within 1 to 15.
                setFilterLevel(amount == -1 ? settings.getOpacityLevel() + 1 : amount == -2 ? settings.getOpacityLevel() - 1 : amount);
                break;
            case 1:
                // Negative amounts step, -1 up and -2 down; any other value sets the level
                // directly.
                if (amount < 0) BrightnessController.getInstance(context, false).stepBrightness(context, amount == -1);
                else BrightnessController.setBrightness(context, amount);
                break;
            default: {
                // Target 2 follows the volume keys; otherwise target 6, for example, gives stream
                // 3, STREAM_MUSIC.
                int stream = target == 2 ? ringerController.getActiveStreamType() : target - 3;
                if (amount == -1 || amount == -2)
                    ringerController.adjustVolume(stream, amount == -1 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                else ringerController.setStreamVolume(stream, amount, AudioManager.FLAG_SHOW_UI);
            }
        }
    }

    /** One step of a successive adjustment. */
    private void adjustStep(int target, boolean increase) {
        // Called by AdjustTask for each repeat; targets follow setLevel, plus 13 for scrolling and
        // 14 for the left and right keys through the input method.
        switch (target) {
            case 0:
                setFilterLevel(settings.getOpacityLevel() + (increase ? 1 : -1));
                break;
            case 1:
                BrightnessController.getInstance(context, false).stepBrightness(context, increase);
                break;
            case 13:
                scrollStep(increase);
                break;
            case 14:
                inputMethod.sendKeyPress(increase ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
                break;
            default:
                ringerController.adjustVolume(target - 3, increase ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Repeats one step of a successive adjustment while a key or the finger is held, like a held
     * key repeats.
     */
    private final class AdjustTask implements Runnable, KeyEventHandler.PendingAction, TouchGestureHandler.GestureSender {
        private final Action.SuccessiveAdjustAction action;
        private volatile boolean running = false;
        /**
         * The first repeat waits the key repeat timeout, later ones the key repeat delay, like a
         * held key.
         */
        private boolean first = true;

        AdjustTask(Action.SuccessiveAdjustAction action) {
            this.action = action;
        }

        @Override
        public void start() {
            running = true;
            // The first step runs as soon as the handler reaches it; first is reset so a restart
            // waits the longer timeout again.
            first = true;
            handler.post(this);
        }

        @Override
        public void cancel() {
            running = false;
            // Removes the pending step, so no further adjustment runs after release or cancel.
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (!running) return;
            adjustStep(action.target, action.increase);
            // running is checked again after the step, so a cancel during adjustStep posts nothing
            // more.
            if (running) handler.postDelayed(this, first ? ViewConfiguration.getKeyRepeatTimeout() : ViewConfiguration.getKeyRepeatDelay());
            first = false;
        }

        @Override
        public void onGestureStart(int direction, float x, float y, long now) {
            start();
        }

        @Override
        public void onMove(float x, float y, long now) {
        }

        @Override
        public void onRelease(float x, float y, long now) {
            cancel();
        }

        @Override
        public void onCancel() {
            cancel();
        }
    }

    /** Screen filter levels go from 1 to 15. */
    private void setFilterLevel(int level) {
        // 0 becomes 1 and 16 becomes 15; the clamped level is saved in the settings.
        if (level < 1) level = 1;
        else if (level > 15) level = 15;
        settings.setOpacity(context, level);
        // A showing filter takes the new colour at once.
        if (screenFilterView != null) screenFilterView.setBackgroundColor(settings.getBackgroundColor());
    }

    private void setScreenFilter(boolean on) {
        // Nothing happens when the filter is already in the requested state; otherwise the view
        // shows or hides under overlay id 257 and flag 33 follows.
        if (on == (screenFilterView != null)) return;
        if (on) {
            View view = new View(context);
            view.setBackgroundColor(settings.getBackgroundColor());
            screenFilterView = view;
            OverlayManager.getInstance().show(view, 257);
        } else {
            OverlayManager.getInstance().hide(257);
            screenFilterView = null;
        }
        features.setFlag(33, on);
    }

    /** Empty text stops the speech. */
    private void speak(String text) {
        // Created on first use and kept.
        if (speaker == null) speaker = new TtsSpeaker(context);
        if (text == null || text.isEmpty()) speaker.shutdown();
        else speaker.speak(text, true, false);
    }

    /** Empty text removes the notification. */
    private void notify(Action.NotifyAction action) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (action.text == null || action.text.isEmpty()) {
            // The notification id lets a later action with the same id replace or remove it.
            nm.cancel(action.notificationId);
            return;
        }
        nm.notify(action.notificationId, ChannelBuilder.create(AppConstants.PACKAGE_NAME, AppConstants.APP_NAME).build(context)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(AppConstants.APP_NAME)
                .setContentText(action.text)
                .build());
    }

    /**
     * A grid of actions at a GridPopup position, labelled when the extended flag is set; a second
     * call for the same grid closes it.
     */
    private void showActionGrid(Action[] entries, int position, int columns, int labelFlag, int id) {
        // A second call with the same id closes the grid instead of opening another.
        if (gridPopup.isShowing(id)) {
            gridPopup.dismiss();
            return;
        }
        Context appContext = XposedHelper.getAppContext(context);
        gridPopup.showAt(new GridPopup.GridItemSource() {
            @Override public boolean hasLabels() { return settings.isExtendedFlagSet(labelFlag); }
            @Override public boolean isLongClickable(int position) { return false; }
            @Override public int getCount() { return entries.length; }
            @Override public Drawable getIcon(int position) { return entries[position].getIcon(appContext); }
            @Override public CharSequence getLabel(int position) { return entries[position].getLabel(appContext); }
            @Override public void onItemSelected(int position, View itemView) {
                // Dismissed first; performAction posts the run, so the action runs on a later
                // handler turn.
                gridPopup.dismiss();
                performAction(entries[position]);
            }
            @Override public void onDismiss() { }
        }, position, columns, id);
    }

    /**
     * A GridPopup bottom sheet, labelled when the extended flag 11 is set (the app's other
     * drawers); a second call for the same sheet closes it.
     */
    private abstract class Sheet implements GridPopup.GridItemSource {
        @Override public boolean hasLabels() { return settings.isExtendedFlagSet(11); }
        @Override public boolean isLongClickable(int position) { return false; }
        @Override public void onDismiss() { }
        @Override public void onItemSelected(int position, View itemView) {
            // A failing pick is logged so the popup's item callback never throws.
            try {
                pick(position);
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }

        abstract void pick(int position) throws Throwable;

        void show(int id) {
            // Same toggle as the grids: showing the same id again closes it.
            if (gridPopup.isShowing(id)) gridPopup.dismiss();
            else gridPopup.showPopup(this, id);
        }
    }

    /** A sheet of apps, the frozen ones in grey. */
    private abstract class AppSheet extends Sheet {
        private final List<? extends PackageUtils.AppEntry> apps;

        AppSheet(List<? extends PackageUtils.AppEntry> apps) {
            this.apps = apps;
        }

        @Override public int getCount() { return apps.size(); }
        @Override public Drawable getIcon(int position) { return apps.get(position).getMutableDrawable(); }
        @Override public CharSequence getLabel(int position) { return apps.get(position).getLabel(); }
    }

    /**
     * The apps drawer (panel 0 all apps, 1 the system ones, 2 the others) or the freezer: the
     * launcher activities but the hidden apps'; the freezer's are the frozen ones, after the apps
     * unfrozen until the next refreeze (81). A picked app starts, unfrozen first when frozen.
     */
    private void showAppsDrawer(int panel, boolean freezer, int direction) {
        PackageUtils.ComponentSet excluded = new PackageUtils.ComponentSet();
        // Every hidden package is excluded from the catalogue query.
        excluded.addComponents(hiddenApps.getHiddenPackages(), -1);
        List<PackageUtils.AppEntry> apps = new ArrayList<>();
        if (freezer) {
            // The freezer lists the pending apps first; collectPending receives the exclusion set
            // before the catalogue is queried.
            appTasks.collectPending(excluded);
            apps.addAll(appTasks.getPendingApps());
        }
        // The catalogue is queried with 0x20000 in place of the panel number for the freezer.
        apps.addAll(AppCatalog.getInstance(context).getActivities(excluded, freezer ? 0x20000 : panel));
        new AppSheet(apps) {
            @Override void pick(int position) throws Throwable {
                PackageUtils.AppEntry app = apps.get(position);
                // A TaskApp from the pending list starts itself; any other entry is a
                // ResolvedEntry started through launch, which unfreezes it first.
                if (app instanceof AppTaskManager.TaskApp) ((AppTaskManager.TaskApp) app).start(AnimationOptions.getActivityOptions(appTasks, direction));
                else launch(((PackageUtils.ResolvedEntry) app).createLaunchIntent(), app.getUserId(), direction);
            }
        }.show(freezer ? -42 : -82 - panel);
    }

    /** The app option menu: the details, the store page, force stop, finish and freeze of the app in front. */
    private void showAppOptions(AppTaskManager.TaskApp app) {
        Context appContext = XposedHelper.getAppContext(context);
        int[] icons = { R.drawable.ic_about, R.drawable.ic_rate, R.drawable.ic_kill_app, R.drawable.ic_finish_activity, R.drawable.ic_freezer };
        int[] labels = { R.string.app_info, R.string.view_on_play_store, R.string.action_kill_app, R.string.action_finish_activity, R.string.freeze };
        new Sheet() {
            @Override public int getCount() { return icons.length; }
            @Override public Drawable getIcon(int position) { return appContext.getDrawable(icons[position]); }
            @Override public CharSequence getLabel(int position) { return appContext.getText(labels[position]); }
            @Override void pick(int position) throws Throwable {
                switch (position) {
                    case 0: app.showAppDetails(); break;
                    case 1: app.openStore(); break;
                    case 2: app.forceStop(); break;
                    case 3: app.finishTarget(); break;
                    // The fifth item and any other position freeze the app, only when the package
                    // counts as hideable for its user.
                    default: if (appTasks.appEnableController.isHideablePackage(app.getPackageName(), app.getUserId())) app.setHidden(true);
                }
            }
        }.show(-71);
    }

    // ==================== Universal copy ====================

    /**
     * Reads the text at the point through the accessibility bridge; when that finds none, the app
     * under the point is asked (AccessibilityTextHook), which answers with event 20.
     */
    private void copyTextAt(float x, float y) {
        // Without the probe the app under the point is asked at once, by a scroll carrying the
        // marker value.
        if (touchProbe == null) {
            injectScroll(x, y, AccessibilityTextHook.markerValue);
            return;
        }
        // Text found by the probe opens the editor; none falls back to asking the app, whose
        // answer returns as event 20.
        touchProbe.probeWindowAt(x, y, (available, text) -> {
            if (text != null) showCopiedText(text);
            else injectScroll(x, y, AccessibilityTextHook.markerValue);
        });
    }

    /** Opens the clipboard editor with the text; saving it adds it to the clipboard history. */
    private void showCopiedText(String text) {
        // Null or empty text opens nothing.
        if (text == null || text.isEmpty()) return;
        clipboard.showEditor(text, null, new SelectionToolbar.ActionListener() {
            @Override public void launchIntent(Intent intent) { PhoneWindowManagerHook.this.launchIntent(intent); }
            @Override public boolean acceptText(CharSequence accepted) { clipboard.addText(accepted); return true; }
        }, null);
    }

    // ==================== Events from the app (BroadcastAction) ====================

    private void onEvent(Action.BroadcastAction event) throws Throwable {
        // extraKey selects the event; extraValue and flags carry its data. Unknown keys are
        // logged.
        switch (event.extraKey) {
            case 1:
            case 2:
                // Freeze (1) or unfreeze (2) the package for the user in the flags.
                appTasks.appEnableController.setPackageEnabledSafe(event.extraValue, event.flags, event.extraKey == 2);
                break;
            case 4:
                // Events 4 and 5 bracket the app's key capture dialog.
                keyCapture = true;
                break;
            case 5:
                keyCapture = false;
                break;
            case 8:
                // Gestures or one of their zones (the flags, -1 for all) were switched on, or the
                // zones resized: the input filter that brings their touches here is switched on
                // again, in case something switched it off.
                enableInputFilter(ServiceLocator.getInputService());
                break;
            case 9:
                // The SSID list is sent back to the app through the current task as an intent
                // addressed to the app's package.
                appTasks.sendIntentToCurrent(new Intent(Action.BroadcastAction.WIFI_LIST_ACTION)
                        .setPackage(AppConstants.PACKAGE_NAME)
                        .putExtra("list", AppPolicy.getWifiSsids(context)));
                break;
            case 10:
                vibration.vibrate();
                break;
            case 11:
                // The screen filter's colour (value 1) changed.
                if (screenFilterView != null) screenFilterView.setBackgroundColor(settings.getBackgroundColor());
                break;
            case 14: {
                VariableValue value = variables.getVariable(event.extraValue);
                // An unknown variable name shows nothing.
                if (value != null) showToast(event.extraValue + " = " + value.value);
                break;
            }
            case 15:
                clipboard.trimToLimit();
                break;
            case 18:
                ringerController.playSoundEffect(event.flags);
                break;
            case 19:
                OverlayManager.setNotFocusable(event.hasFlags());
                break;
            case 20:
                showCopiedText(event.extraValue);
                break;
            case 21:
                // Clears the feature flags; the tiles read them afresh.
                features.reset();
                break;
            case 22:
                quickSettings.addTileByName(event.extraValue);
                break;
            case 23:
                quickSettings.removeTileByName(event.extraValue);
                break;
            case 25:
                reload();
                break;
            case 26:
                appTasks.sendIntentToCurrent(new Intent(Action.BroadcastAction.LOGS_ACTION)
                        .setPackage(AppConstants.PACKAGE_NAME)
                        .putExtra("logs", DebugLog.getLogs()));
                break;
            case 28:
                desktop.syncNavBarModeSetting();
                break;
            case 29:
                appTasks.openAppDetails(event.extraValue, event.flags);
                break;
            default:
                DebugLog.info("Unhandled event: " + event.extraKey);
        }
    }

    // ==================== Conditions ====================

    /** The conditions that nothing in the module can read are false. */
    private boolean checkCondition(Condition condition) {
        switch (condition.conditionId) {
            case 1: {
                Condition.AndCondition c = (Condition.AndCondition) condition;
                // Short-circuits: the second half of an and is not checked when the first is
                // false, nor of an or when the first is true.
                return checkCondition(c.first) && checkCondition(c.second);
            }
            case 2: {
                Condition.OrCondition c = (Condition.OrCondition) condition;
                return checkCondition(c.first) || checkCondition(c.second);
            }
            case 3:
                return !checkCondition(((Condition.NotCondition) condition).condition);
            case 4: return !screenOff;
            case 5: return isLocked();
            case 6: return DeviceStates.isAutoBrightnessEnabled(context);
            case 7: return DeviceStates.isAutoRotateEnabled(context);
            case 8: return DeviceStates.isWifiOn(context);
            case 9: return DeviceStates.isMobileDataEnabled(context);
            case 10: return DeviceStates.isLocationEnabled(context);
            case 11: return DeviceStates.isBluetoothOn();
            case 12: return DeviceStates.isNfcOn(context);
            case 13: return DeviceStates.isAutoSyncEnabled();
            case 14: return DeviceStates.isWifiApEnabled(context);
            case 15: return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            case 16: return features.isEnabled(34, true);
            case 17: return features.isEnabled(35, true);
            // No battery intent or no plugged extra gives -1, which counts as not plugged.
            case 18: return batteryStatus(BatteryManager.EXTRA_PLUGGED) > 0;
            case 19: {
                NetworkInfo wifi = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                return wifi != null && wifi.isConnected();
            }
            case 20: {
                NetworkInfo net = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                return net != null && net.isConnected();
            }
            case 21: return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
            case 22: return batteryStatus(BatteryManager.EXTRA_PLUGGED) == BatteryManager.BATTERY_PLUGGED_USB;
            case 23: return ringerController.isMusicActive();
            case 24: return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_RINGING;
            case 25: return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
            case 26: {
                Condition.BatteryLevelCondition c = (Condition.BatteryLevelCondition) condition;
                int scale = batteryStatus(BatteryManager.EXTRA_SCALE);
                if (scale <= 0) return false;
                // The level becomes a percentage of the scale: level 90 with scale 200 gives 45; a
                // missing or zero scale makes the condition false.
                int level = batteryStatus(BatteryManager.EXTRA_LEVEL) * 100 / scale;
                switch (c.operatorIndex) { // the order of BatteryLevelCondition.OPERATORS
                    case 0: return level == c.level;
                    case 1: return level > c.level;
                    case 2: return level >= c.level;
                    case 3: return level < c.level;
                    case 4: return level <= c.level;
                    case 5: return level != c.level;
                    default: return false;
                }
            }
            case 27: {
                // From the start up to the end; an end before the start is on the next day.
                Condition.TimePeriodCondition c = (Condition.TimePeriodCondition) condition;
                DateUtil now = new DateUtil();
                // Times compare as minutes since midnight: for 22:00 to 06:00, start 1320 and end
                // 360, 23:00 (1380) and 05:00 (300) match while 12:00 (720) does not.
                int minute = now.getHour() * 60 + now.getMinute();
                int start = c.startHour * 60 + c.startMinute;
                int end = c.endHour * 60 + c.endMinute;
                return start <= end ? start <= minute && minute < end : start <= minute || minute < end;
            }
            // Bit n of the mask stands for the day number that getDayOfWeek returns; day 3 needs
            // bit 3 (value 8) set.
            case 28: return (((Condition.DaysOfWeekCondition) condition).daysOfWeek & 1 << new DateUtil().getDayOfWeek()) != 0;
            case 29: {
                // Bit 31 is the last day of the month.
                int days = ((Condition.DaysOfMonthCondition) condition).daysOfMonth;
                DateUtil today = new DateUtil();
                int day = today.getDayOfMonth();
                // Bit 31 is the sign bit, so days < 0 is the test for it.
                return (days & 1 << day) != 0 || (days < 0 && day == today.getMaxDayOfMonth() - 1);
            }
            case 30: return (((Condition.MonthsCondition) condition).months & 1 << new DateUtil().getMonth()) != 0;
            // A null focused package never equals the stored name, so nothing focused gives false.
            case 32: return ((Condition.AppFocusedCondition) condition).packageName.equals(getWindowManagerService().getFocusedPackage());
            case 33: return ((Condition.OrientationCondition) condition).landscape == desktop.isLandscape();
            case 34: return imeShown;
            case 35: return desktop.isStatusBarVisible();
            case 36: return desktop.isNavigationBarShowing();
            case 37: return ((Condition.VariableCondition) condition).check(new ItemLookupAdapter(this));
            case 38: {
                WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                // The SSID is compared without its surrounding quotes; no connection info gives
                // false.
                return info != null && ((Condition.WifiSsidCondition) condition).ssid.equals(AppPolicy.stripQuotes(info.getSSID()));
            }
            default: return false;
        }
    }

    /** An extra of the sticky battery broadcast, -1 when there is none. */
    private int batteryStatus(String extra) {
        // Registering a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
        // without keeping a registration, so each check reads fresh values.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery == null ? -1 : battery.getIntExtra(extra, -1);
    }
}
