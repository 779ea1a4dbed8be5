/*
 * Xposed entry point that sets up the module in the zygote and in the system server. initZygote
 * loads the configuration when it runs as uid 0 and installs the process-wide hooks once. Below
 * Lollipop it also hooks the system server from there. On Lollipop and later, handleLoadPackage
 * hooks the system server when the "android" package loads, and installs AssistDataHook when the
 * module's own app loads. hookSystemServer can be disabled by a marker file. Otherwise it logs
 * device details, loads the configuration if it was not yet loaded, and passes the shared stores
 * to PhoneWindowManagerHook. Errors in both entry points are logged and not rethrown.
 */
package com.landetro.xedge.xposed;

import app.Action;
import app.Alarm;
import app.AppTriggerStore;
import app.EdgeSettings;
import app.HiddenApps;
import app.VariableStore;
import app.util.AppConstants;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.FileUtils;

import android.content.ClipData;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.view.View;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.SELinuxHelper;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;

/**
 * Xposed hook 入口类逻辑
 */
public class HookMain extends XposedHelper implements IXposedHookZygoteInit, IXposedHookLoadPackage {
    /**
     * These fields stay null until initCore fills them. A null settings value is what logStart,
     * hookSystemServer and initZygote treat as "configuration not loaded yet".
     */
    private EdgeSettings settings;
    private HiddenApps hiddenApps;
    private AppTriggerStore triggers;
    private Alarm.NotifyingAlarms alarms;
    private VariableStore variables;

    /**
     * Static, so the hooks are installed once per process even if another HookMain instance calls
     * hookOnce.
     */
    private static boolean hooked = false;
    private void hookOnce(ClassLoader classLoader) {
        if (hooked) {
            return;
        }
        hooked = true;

        new ScrollHooks();
        new AccessibilityTextHook(classLoader);
    }

    private void hookSystemServer(ClassLoader classLoader) {
        // When this marker exists, nothing is hooked in the system server, and not even the start
        // banner is logged.
        if (new File(Environment.getDataDirectory(), "system_de/disable_xedge").exists()) {
            DebugLog.info("Found file /data/system_de/disable_xedge, disable hook!!!");
            return;
        } else {
            logStart();      // 系统启动时显示名称
        }

        logDeviceInfo();        // 记录系统信息

        setClassLoader(classLoader);

        // Skipped when initZygote has already loaded the configuration in this process.
        if (settings == null) {
            initCore();
        }

        new PhoneWindowManagerHook(classLoader, settings, triggers, hiddenApps, alarms, variables);

        logInfo("System hooked.");

        // Only for SDK Q and for Lollipop through M, the View drag-start method is replaced so
        // that it always returns false. Q uses "startDragAndDrop" and Lollipop to M use
        // "startDrag", so no drag can begin in this process on those releases.
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M))) {
            String methodName = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? "startDragAndDrop" : "startDrag");
            XposedHelpers.findAndHookMethod(View.class, methodName, ClipData.class, View.DragShadowBuilder.class, Object.class, int.class, XC_MethodReplacement.returnConstant(Boolean.FALSE));
        }
    }

    private void initCore() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppDataFile.install();

            // 设置应用数据目录执行权限
            try {
                String folder = AppConstants.APP_DATA_DIR;
                // The low mode bit is the execute permission for others. When it is clear, the
                // folder is changed only by a root process without enforced SELinux, and in any
                // other case the problem is just logged.
                if ((FileUtils.getMode(folder) & 1) == 0) {
                    if (SELinuxHelper.isSELinuxEnforced() || (Process.myUid() != 0)) {
                        logInfo(folder + " not executable!");
                    }
                    else {
                        File file = new File(folder);
                        // The false argument grants execute to all users, not only the owner.
                        if (file.setExecutable(true, false)) {
                            DebugLog.info("Set app data folder executable.");
                        }
                        else {
                            DebugLog.info("Failed to set app data folder executable.");
                        }
                    }
                }
            } catch (Throwable e) {
                // A failure here is logged, and loading the configuration below still goes ahead.
                logError(e);
            }
        }

        // 加载配置
        settings = new EdgeSettings();
        hiddenApps = HiddenApps.getInstance();
        triggers = AppTriggerStore.getInstance();
        alarms = new Alarm.NotifyingAlarms();
        variables = new VariableStore();

        Action.CustomPanelAction.getPanels();

        Action.SavedMultiAction.profiles();

        Action.GestureInjectAction.refreshStore();
    }

    /**
     * Returns false below Lollipop or if the SELinux query throws, so the device log then shows no
     * "enforced" note.
     */
    private boolean checkSelinux() {
        // 检测 SELinux 权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try{
                return SELinuxHelper.isSELinuxEnforced();
            } catch (Throwable e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The banner is printed only while settings is null. When the zygote has already loaded the
     * configuration, the later call from hookSystemServer prints nothing.
     */
    private void logStart() {
        if (settings == null) {
            DebugLog.info("---------------------------------------- Starting " + AppConstants.APP_NAME + " ----------------------------------------");
        }
    }

    private void logDeviceInfo() {
        // 记录系统信息
        DebugLog.init();
        StringBuilder buf = new StringBuilder(256);
        buf.append(AppConstants.APP_VERSION_INFO);
        // Code 1 adds no framework name, 2 and 3 name EdXposed and LSPosed, and any other code
        // adds "? ".
        int version = AppUtils.detectHookFramework();
        switch (version) {
            case 1:
                buf.append(". ");
                break;
            case 2:
                buf.append(", activated by EdXposed. ");
                break;
            case 3:
                buf.append(", activated by LSPosed. ");
                break;
            default:
                buf.append("? ");
        }
        buf.append("\n    ");
        buf.append(Build.MANUFACTURER).append('-');
        buf.append(Build.MODEL).append(", ");
        buf.append(Build.DEVICE).append(", ");
        // Example of the result: "<version info>, activated by LSPosed. " followed by a new line
        // and "maker-model, device, Android x, SDK n, ROM: display(id), SELinux enforced."
        buf.append("Android ").append(Build.VERSION.RELEASE).append(", SDK ").append(Build.VERSION.SDK_INT).append(", ");
        buf.append("ROM: ").append(Build.DISPLAY).append('(').append(Build.ID).append(')');

        if (checkSelinux()) {
            buf.append(", SELinux enforced.");
        }
        else {
            buf.append('.');
        }

        logInfo(buf.toString());
    }

    /**
     * Xposed hook 模块加载入口
     * @param lpparam 当前进程上下文
     */
    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        try {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && "android".equals(lpparam.packageName)) {
                hookSystemServer(lpparam.classLoader);
            } else if (AppConstants.APP_PACKAGE.equals(lpparam.packageName)) {
                new AssistDataHook(lpparam.classLoader);
            }
        } catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Xposed Zygote 初始化入口
     * @param param ZygoteInit StartupParam
     */
    @Override
    public void initZygote(StartupParam param) {
        try {
            // Configuration is loaded in the zygote only when running as root. Otherwise
            // hookSystemServer loads it later.
            if ((settings == null) && (Process.myUid() == 0)) {
                logStart();
                initCore();
            }

            ClassLoader bootClassLoader = ClassLoader.getSystemClassLoader();

            // Below Lollipop, handleLoadPackage never hooks the system server, so it is hooked
            // here with the system class loader instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                hookSystemServer(bootClassLoader);
            }

            hookOnce(bootClassLoader);
        } catch (Throwable e) {
            logError(e);
        }
    }

}
