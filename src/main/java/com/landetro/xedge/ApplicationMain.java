/*
 * Builds the process-wide settings object when the app starts, runs migration and file sync on it,
 * and tracks through a static flag whether the module is present. Screens get the settings from
 * here and reload them after a restore. They subscribe to switch state through one shared watcher
 * that fans each event out to a list of listeners.
 */
package com.landetro.xedge;

import android.app.Application;

import app.AppTriggerStore;
import app.CollectionStore;
import app.ConfigController;
import app.FileSync;
import app.HiddenApps;
import app.IntPrefs;
import app.SettingsMigrator;
import app.TileStore;
import app.WidgetStore;
import app.util.AppUtils;

import java.util.ArrayList;

/**
 * The app's process: it holds the settings that the screens edit, and knows whether the module
 * has answered.
 */
public class ApplicationMain extends Application {
    /** Set once the module is loaded into this process, or a broadcast from it has arrived. */
    private static boolean moduleActivated = false;

    private ConfigController settings;
    private final ArrayList<ConfigController.StateListener> stateListeners = new ArrayList<>();
    private boolean watching = false;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new ConfigController();
        // Needs the ConfigController built on the line above.
        SettingsMigrator.migrate(settings, this);
        FileSync.syncOnce(this);
    }

    public static boolean isModuleActivated() {
        return moduleActivated;
    }

    public static void markModuleActivated() {
        // Never cleared, so it stays true for the life of the process.
        moduleActivated = true;
    }

    /**
     * The module's part in this process (AssistDataHook) registers a listener here before
     * onCreate, as its host loads it: that tells the app the module runs.
     */
    @Override
    public void registerOnProvideAssistDataListener(OnProvideAssistDataListener callback) {
        // Any registration marks the module active, and the mark is set before the listener is
        // passed on.
        markModuleActivated();
        super.registerOnProvideAssistDataListener(callback);
    }

    public static boolean isAnyHookActive() {
        // Any nonzero result counts as a hook framework being present.
        return AppUtils.detectHookFramework() != 0;
    }

    /** The module reports no build of its own, so it counts as this build (null). */
    public static String getTimeStamp() {
        return null;
    }

    public static String getBuildTime() {
        return null;
    }

    public ConfigController getSettings() {
        return settings;
    }

    /** After a restore: reads the settings file again and drops every store read before. */
    public void reloadSettings() {
        settings.reset();
        settings.load();
        IntPrefs.reset();
        HiddenApps.reset();
        WidgetStore.reset();
        CollectionStore.resetInstance();
        AppTriggerStore.resetInstance();
        TileStore.recycle();
    }

    /** The switches' state, watched once for all listeners. */
    public void addSettingsListener(ConfigController.StateListener listener) {
        if (!watching) {
            watching = true;
            // Registered only on the first call; later calls just add to stateListeners.
            settings.registerListener(this, new ConfigController.StateListener() {
                @Override
                public void onStateOn(boolean on) {
                    // Iterates a copy, so a listener may add or remove listeners during the
                    // callback without a ConcurrentModificationException.
                    for (ConfigController.StateListener l : new ArrayList<>(stateListeners)) l.onStateOn(on);
                }

                @Override
                public void onStateOff(boolean off) {
                    for (ConfigController.StateListener l : new ArrayList<>(stateListeners)) l.onStateOff(off);
                }
            });
        }
        // A listener already in the list is not added twice.
        if (!stateListeners.contains(listener)) stateListeners.add(listener);
    }

    public void removeSettingsListener(ConfigController.StateListener listener) {
        // The shared watcher stays registered even when the list empties; events then reach no
        // listener.
        stateListeners.remove(listener);
    }
}
