/*
 * Keeps up to four actions per package name, one for each app event code, in a map that is saved
 * to a file and mirrored through broadcasts. The constructor of the lazily created singleton fills
 * the map from the file. putTrigger and clearTriggers change the map, rewrite the whole file, then
 * broadcast command 1 (one slot) or 2 (clear all). handleBroadcast decodes those commands into the
 * receiving instance's map. getTrigger and hasTrigger only read the map.
 */
package app;

import android.content.Context;
import android.content.Intent;

import app.util.ActionBundle;
import app.util.AppConstants;
import app.util.DebugLog;
import app.util.FileStore;

import com.landetro.xedge.R;

import java.util.HashMap;
import java.util.Map;

public class AppTriggerStore extends BroadcastHub {
    private static final String prefsName = AppConstants.FILE_PREFIX + "app_triggers";

    /**
     * Event codes are 1-based; a package's slot for code c sits at index c - 1, so code 3 lands at
     * index 2 of a four-slot array.
     */
    public static final int[] eventTypes = {1, 2, 3, 4};

    /**
     * Label resources pair with eventTypes by position.
     */
    public static final int[] eventLabels = {R.string.app_started,
            R.string.app_stopped,
            R.string.app_got_focus,
            R.string.app_lost_focus};

    private static AppTriggerStore instance = null;
    private final FileStore prefs = new FileStore(prefsName);

    /**
     * Maps a package name to an array of eventTypes.length slots, where a null slot means no
     * action for that event.
     */
    private Map<String, Action[]> triggers;

    private AppTriggerStore() {
        super(AppConstants.ACTION_PREFIX + "APP_STATES");
        loadTriggers();
    }

    public static AppTriggerStore getInstance() {
        synchronized (AppTriggerStore.class) {
            if (instance == null) instance = new AppTriggerStore();
            return instance;
        }
    }

    // Actions with id 1 or 0 clear the slot; a package with no actions left is removed.
    private void setTrigger(String packageName, int eventType, Action action) {
        // For eventType 3 the index is 2; a package with no entry yet gets a fresh four-slot array
        // only when there is a real action to store.
        final int index = eventType - 1;
        if (action.actionId == 1 || action.actionId == 0)
            action = null;
        Action[] actions = triggers.get(packageName);
        if (actions == null) {
            if (action != null) {
                actions = new Action[eventTypes.length];
                actions[index] = action;
                triggers.put(packageName, actions);
            }
        } else {
            actions[index] = action;
            for (Action a : actions) {
                if (a != null) return;
            }
            triggers.remove(packageName);
        }
    }

    public static void resetInstance() {
        synchronized (AppTriggerStore.class) {
            instance = null;
        }
    }

    /**
     * Each non-null slot becomes one record of event code, package name and action, in the field
     * order that loadTriggers reads back.
     */
    private void savePrefs() {
        prefs.allocate();
        for (Map.Entry<String, Action[]> entry : triggers.entrySet()) {
            String packageName = entry.getKey();
            Action[] actions = entry.getValue();
            for (int i = 0; i < eventTypes.length; i++) {
                Action action = actions[i];
                if (action != null) {
                    prefs.writeInt(i + 1)
                            .writeString(packageName)
                            .writeAction(action)
                            .endRecord();
                }
            }
        }
        prefs.flush();
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        // Command 1 carries package, event type and action; unlike setTrigger, this path stores
        // the action as received and keeps a package whose slots are all null.
        ActionBundle actionBundle = new ActionBundle(intent);
        if (actionBundle.load()) {
            int cmd = actionBundle.readInt();
            if (cmd == 1) {
                String packageName;
                int eventType;
                Action action;
                packageName = actionBundle.readString();
                eventType = actionBundle.readInt();
                action = actionBundle.readAction();
                Action[] actions = triggers.get(packageName);
                if (actions != null) {
                    actions[eventType - 1] = action;
                } else if (action != null) {
                    actions = new Action[eventTypes.length];
                    actions[eventType - 1] = action;
                    // A new package is added to a copy of the map, and the copy then replaces the
                    // field.
                    Map<String, Action[]> newTriggers = new HashMap<>(triggers);
                    newTriggers.put(packageName, actions);
                    triggers = newTriggers;
                }
            } else if (cmd == 2) {
                // A new empty map replaces the field.
                triggers = new HashMap<>();
            }
        }
        actionBundle.release();
    }

    /**
     * The local map and file are updated before command 2 is broadcast.
     */
    public void clearTriggers(Context context) {
        triggers.clear();
        savePrefs();

        Intent intent = new Intent();
        new ActionBundle(intent).start().writeInt(2).save();
        broadcast(context, intent);
    }

    public Action getTrigger(String packageName, int eventType) {
        Action[] actions;
        Action action;
        actions = triggers.get(packageName);
        if (actions != null) {
            action = actions[eventType - 1];
            if (action != null) return action;
        }
        // With no action for the slot, the result is the fallback from Action.getNoneAction(),
        // never null.
        return Action.getNoneAction();
    }

    public boolean hasTrigger(String packageName) {
        Action[] actions;
        actions = triggers.get(packageName);
        return actions != null;
    }

    public boolean isEmpty() {
        return triggers.isEmpty();
    }

    /**
     * setTrigger may turn the action into an empty slot, but the broadcast still carries the
     * action as given.
     */
    public void putTrigger(Context context, String packageName, int eventType, Action action) {
        setTrigger(packageName, eventType, action);

        savePrefs();
        Intent intent = new Intent();
        new ActionBundle(intent).start().writeInt(1).writeString(packageName).writeInt(eventType)
                .writeAction(action).save();
        broadcast(context, intent);
    }

    /**
     * Records are read before the first hasMore check, and each goes through setTrigger, so
     * actions with id 0 or 1 are dropped. A throw is logged and leaves the records read so far in
     * the map.
     */
    public void loadTriggers() {
        triggers = new HashMap<>();
        try {
            if (prefs.load()) {
                int eventType;
                String packageName;
                Action action;
                do {
                    eventType = prefs.readInt();
                    packageName = prefs.readString();
                    action = prefs.readAction();
                    setTrigger(packageName, eventType, action);
                } while (prefs.hasMore());
            }
            prefs.clear();
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }
}
