/*
 * Installs a hook on Application.onCreate, but only in processes of user 0 and only when
 * Reflector.initialize returns false for the given class loader. Before each hooked onCreate body
 * runs, the hook asks Reflector for an assist-data listener and registers, then immediately
 * unregisters, it on that application. A throw inside the hook goes to logError; a failure while
 * installing the hook goes to DebugLog.
 */
package com.landetro.xedge.xposed;

import android.app.Application;

import app.util.DebugLog;
import app.util.Reflector;
import app.util.UserHelper;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

/**
 * AssistDataHook - Hook Application.onCreate 以注册并注销 AssistData 监听器
 */
class AssistDataHook extends XposedHelper {

    /**
     * 构造函数 - 安装 Application.onCreate hook 完成监听器注册
     *
     * @param classLoader ClassLoader
     */
    AssistDataHook(ClassLoader classLoader) {
        if (UserHelper.getMyUserId() != 0) return;  // 仅限用户 0
        // When Reflector.initialize returns true for this class loader, the constructor returns
        // without installing any hook.
        if (Reflector.initialize(classLoader)) return;
        try {
            XC_MethodHook hook = new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        // Runs before the application's own onCreate body. The catch lets onCreate
                        // proceed even when this step throws.
                        registerAssistListener((Application) param.thisObject);
                    } catch (Throwable t) {
                        logError(t);
                    }
                }
            };
            XposedHelpers.findAndHookMethod(Application.class, "onCreate", hook);  // hook Application.onCreate
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    /**
     * 注册并立即注销 Assist 数据监听器
     * @param application Application
     */
    void registerAssistListener(Application application) {
        Application.OnProvideAssistDataListener listener = Reflector.createAssistListener();
        if (listener != null) {
            // The listener is unregistered on the next line, so it is not left attached after this
            // call. A null listener from Reflector skips both steps.
            application.registerOnProvideAssistDataListener(listener);
            application.unregisterOnProvideAssistDataListener(listener);
        }
    }
}
