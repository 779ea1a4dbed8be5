/*
 * Applies settings changes from the UI in three steps: update the inherited in-memory state,
 * persist everything to a file store through pushSettings, then broadcast an ActionBundle intent
 * whose first int names the record type (1 slot action, 4 flag, 6 enabled state, 7 value, 8 state
 * action, 9 action list, 10 colors). pushSettings writes only while dirty is set and clears it
 * after a successful flush, so several setters in a row cost at most one rewrite each. Each setter
 * catches any Throwable, logs it and shows a toast instead of letting it escape. Static helpers
 * copy the synced files between the user_de/0 path and the matching data path, and repair file
 * modes. registerListener mirrors a system setting into flags and reports flipped state bits to a
 * StateListener.
 */
package app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.landetro.xedge.ApplicationMain;
import com.landetro.xedge.R;

import app.util.ActionBundle;
import app.util.AppConstants;
import app.util.DebugLog;
import app.util.FileStore;
import app.util.FileUtils;
import app.util.SafeHandler;

import java.io.File;

public class ConfigController extends EdgeSettings {
    /**
     * Returns true only on API 24 or later, when PREFS_FILE is absent at its user_de/0 path but
     * present at the data path, and every sync path then copies over; the && chain short-circuits,
     * so the copy runs only after the three checks pass.
     */
    public static boolean canMigrateData() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !new File(PREFS_FILE).exists()
                && new File(PREFS_FILE.replace("user_de/0", "data")).exists()
                && copyDataFiles(true));
    }

    /**
     * Maps each sync path by replacing "user_de/0" with "data", for example
     * "/data/user_de/0/pkg/f" becomes "/data/data/pkg/f"; migrate true copies data into user_de,
     * false copies the other way. Returns false at the first failure after logging, and files
     * copied before it stay in place.
     */
    private static boolean copyDataFiles(boolean migrate) {
        try {
            for (String file : FileSync.SYNC_PATHS) {
                String oldFile = file.replace("user_de/0", "data");
                if (migrate) FileUtils.copy(new File(oldFile), new File(file)); // data -> user_de
                else FileUtils.copy(new File(file), new File(oldFile)); // user_de -> data
            }
            return true;
        } catch (Throwable e) {
            DebugLog.logThrowable(e);
            return false;
        }
    }

    /**
     * Returns true if either step changed something; a failure in the binary step is swallowed so
     * the prefs step still runs.
     */
    public static boolean fixFilePermissions() {
        boolean result = false;
        try {
            String binaryFile = AppConstants.binaryPath;
            int permissions = FileUtils.getMode(binaryFile);
            // Bit 1 is the others-execute bit of a Unix mode: 0755 has it, 0750 does not;
            // setExecutable(true, false) grants execute to all users, not just the owner.
            if ((permissions & 1) == 0) { // need fix
                new File(binaryFile).setExecutable(true, false);
                result = true;
            }
        } catch (Throwable e) {
            // ignore
        }
        // Before the prefs file exists there is nothing to open up, so only the binary result is
        // returned.
        if (!new File(PREFS_FILE).exists()) return result; // not initialized
        try {
            int permissions = FileUtils.getMode(PREFS_FILE);
            // Bit 4 is others-read, so a mode such as 0644 means the files are already readable
            // and the loop is skipped.
            if ((permissions & 4) == 4) return result;
            // Stops at the first path that cannot be made accessible; result is true if at least
            // the first path succeeded.
            for (String file : FileSync.SYNC_PATHS) {
                if (!FileUtils.makeAccessible(file)) {
                    DebugLog.info("Failed to set world readable: " + file);
                    break;
                }
                result = true;
            }
            DebugLog.info("Set readable.");
        } catch (Throwable e) {
            DebugLog.logThrowable(e);
        }
        return result;
    }

    /**
     * Receives changes seen by registerListener: onStateOn gets the new state of bit 1 and
     * onStateOff the new state of bit 0.
     */
    public interface StateListener {
        void onStateOn(boolean on);
        void onStateOff(boolean off);
    }

    /**
     * Set by registerListener when a listener is given; stays null otherwise.
     */
    private ContentObserver observer = null;

    /**
     * Logs an exception object without throwing, so a call does nothing and the caller carries on;
     * setOpacity and register below follow the same pattern.
     */
    @Override
    protected void handleBroadcast(Intent intent) {
        DebugLog.logThrowable(new UnsupportedOperationException("Should not used!"));
    }

    @Override
    public void setOpacity(Context context, int value) {
        DebugLog.logThrowable(new UnsupportedOperationException("Use clearScreenFilterProgress(context) instead."));
    }

    /**
     * Sets dirty by hand so pushSettings rewrites the store; unlike the other setters this sends
     * no broadcast.
     */
    public void resetKey(Context context, int index) {
        gestures.resetKey(index);
        dirty = true;

        try {
            pushSettings();
        } catch (Throwable e) {
            showError(context, e);
        }
    }

    @Override
    public void register(Context context, Handler handler) {
        DebugLog.logThrowable(new UnsupportedOperationException("Use startReceive(context, listener) instead."));
    }

    /**
     * Accepts "#name 1" to set and "#name 0" to clear a named flag; for "#foo 1" the length is 6
     * and substring(1, 4) gives "foo". The shortest accepted text is four characters, such as "#a
     * 1"; any other text returns false so the caller can treat it as something else.
     */
    public boolean handleShortcutCommand(Context context, String text) {
        text = text.trim();
        int length = text.length();
        if (length < 4) return false;

        if (text.charAt(0) == '#') {
            if (text.endsWith(" 1")) {
                String name = text.substring(1, length - 2);
                int index = indexOfName(name);
                // Index -1 means the name is unknown and is rejected.
                if (index >= 0) {
                    setFlag(context, index, true);
                    return true;
                }
            } else if (text.endsWith(" 0")) {
                String name = text.substring(1, length - 2);
                int index = indexOfName(name);
                if (index >= 0) {
                    setFlag(context, index, false);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isFlagSet(int bit) {
        // Shift binds tighter than &, so this is (1 << bit) & value 24; bit 3 with value 0b1000
        // gives true.
        return (1 << bit & getValue(24)) != 0;
    }

    /**
     * Disables the slot, puts DEFAULT_ACTION in positions 0 to 2 of action kind 1 and removes the
     * slot's gesture key, then persists once.
     */
    public void resetAll(Context context, int slotIndex) {
        setEnabledState(slotIndex, false);
        setAction(1, slotIndex, 0, DEFAULT_ACTION);
        setAction(1, slotIndex, 1, DEFAULT_ACTION);
        setAction(1, slotIndex, 2, DEFAULT_ACTION);
        gestures.removeKey(slotIndex);

        try {
            pushSettings();

            // Four separate broadcasts mirror the stored changes: one type 6 with enabled 0, then
            // one type 1 for each action position; each gets a fresh Intent so their bundles do
            // not mix.
            Intent intent = new Intent();
            new ActionBundle(intent).start().writeInt(6).writeInt(slotIndex).writeInt(0).save();
            broadcast(context, intent);

            intent = new Intent();
            new ActionBundle(intent).start().writeInt(1).writeInt(slotIndex).writeInt(0)
                    .writeAction(DEFAULT_ACTION).save();
            broadcast(context, intent);

            intent = new Intent();
            new ActionBundle(intent).start().writeInt(1).writeInt(slotIndex).writeInt(1)
                    .writeAction(DEFAULT_ACTION).save();
            broadcast(context, intent);

            intent = new Intent();
            new ActionBundle(intent).start().writeInt(1).writeInt(slotIndex).writeInt(2)
                    .writeAction(DEFAULT_ACTION).save();
            broadcast(context, intent);
        } catch (Throwable e) {
            showError(context, e);
        }
    }

    public void setActionAt(Context context, int action, int slotIndex, int actionIndex, Action value) {
        // Action id 1 is not kept for kinds 2, 3 and 8; it is replaced before both storing and
        // broadcasting, so the store and the receivers agree.
        if (value.actionId == 1 && (
                action == 2
                        || action == 3
                        || action == 8)) {
            value = DEFAULT_ACTION;
        }
        setAction(action, slotIndex, actionIndex, value);

        try {
            pushSettings();

            Intent intent = new Intent();
            new ActionBundle(intent).start().writeInt(action).writeInt(slotIndex).writeInt(actionIndex)
                    .writeAction(value).save();
            broadcast(context, intent);
        } catch (Throwable e) {
            showError(context, e);
        }
    }

    /**
     * Stores a single state action and broadcasts it as a type 8 record, the same type
     * pushSettings uses for stateActions.
     */
    public void setActionSlot(Context context, int slotIndex, Action value) {
        setStateAction(slotIndex, value);

        try {
            pushSettings();

            Intent intent = new Intent();
            new ActionBundle(intent).start().writeInt(8).writeInt(slotIndex).writeAction(value).save();
            broadcast(context, intent);
        } catch (Throwable e) {
            showError(context, e);
        }
    }

    /**
     * Stores a multi-action list and broadcasts it as a type 9 record, matching the actionLists
     * records in pushSettings.
     */
    public void setGestureSlot(Context context, int slotIndex, Action.MultiAction value) {
        setStateList(slotIndex, value);

        try {
            pushSettings();

            Intent intent = new Intent();
            new ActionBundle(intent).start().writeInt(9).writeInt(slotIndex).writeAction(value).save();
            broadcast(context, intent);
        } catch (Throwable e) {
            showError(context, e);
        }
    }

    public void setFlag(Context context, int index, boolean enabled) {
        // Indices below 32 go to the extended flags and a type 4 broadcast; higher indices map to
        // bit index - 32 of value 21, so index 35 gives bitFlag 8, and are sent through
        // setIntValue as a type 7 record.
        if (index < 32) {
            setExtendedFlag(index, enabled);

            try {
                pushSettings();

                Intent intent = new Intent();
                new ActionBundle(intent).start().writeInt(4).writeInt(index).writeInt(enabled ? 1 : 0).save();
                broadcast(context, intent);
            } catch (Throwable e) {
                showError(context, e);
            }
        } else {
            int flags = getValue(21);
            int bitFlag = 1 << (index - 32);
            flags = enabled ? (flags | bitFlag) : (flags & ~bitFlag);
            setIntValue(context, 21, flags);
        }
    }

    public void setClipHistorySize(Context context, int size) {
        // Size 0 is stored as -1; other sizes are stored as given.
        setIntValue(context, 18, size == 0 ? -1 : size);
    }

    /**
     * Read-modify-write of value 24: flags 0b0101 with bit 1 set becomes 0b0111, and clearing bit
     * 2 of it gives 0b0011.
     */
    public void setBitValue(Context context, int bit, boolean value) {
        int flags = getValue(24);
        int bitFlag = 1 << bit;
        flags = value ? (flags | bitFlag) : (flags & ~bitFlag);
        setIntValue(context, 24, flags);
    }

    /**
     * The type 7 record carries an int, so the float is sent as the int returned by
     * Conversions.floatToBits.
     */
    public void setFloatValue(Context context, int itemIndex, float newValue) {
        setFloatValue(itemIndex, newValue);
        sendValueIntent(context, itemIndex, Conversions.floatToBits(newValue));
    }

    public void setIntValue(Context context, int itemIndex, int newValue) {
        setValue(itemIndex, newValue);
        sendValueIntent(context, itemIndex, newValue);
    }

    /**
     * Broadcasts type 6 with 1 for enabled and 0 for disabled after persisting.
     */
    public void setBooleanValue(Context context, int slotIndex, boolean enable) {
        setEnabledState(slotIndex, enable);

        try {
            pushSettings();

            Intent intent = new Intent();
            new ActionBundle(intent).start().writeInt(6).writeInt(slotIndex).writeInt(enable ? 1 : 0).save();
            broadcast(context, intent);
        } catch (Throwable e) {
            showError(context, e);
        }
    }

    public boolean setColors(Context context, int[] buffer) {
        // A null buffer is rejected before any state changes.
        if (buffer == null) {
            DebugLog.info("colors == null");
            return false;
        }

        setPenColors(buffer);

        try {
            pushSettings();

            Intent intent = new Intent();
            // The broadcast lists the count and then the entries of penColors as stored by
            // setPenColors, not the raw buffer; returns true only when both persisting and
            // broadcasting finish.
            ActionBundle bundle = new ActionBundle(intent).start().writeInt(10).writeInt(penColors.length);
            for (int i : penColors) bundle.writeInt(i);
            bundle.save();
            broadcast(context, intent);

            return true;
        } catch (Throwable e) {
            showError(context, e);
            return false;
        }
    }

    public void activateModule(Context context, int state) {
        // Does nothing but log unless the module is active; then stores value 1, sends code 11 and
        // clears bits 4 to 7 of flags, so 0xf3 becomes 0x03.
        if (ApplicationMain.isModuleActivated()) {
            setIntValue(context, 1, state);
            Action.BroadcastAction.sendCode(context, 11);
            flags &= ~0xf0;
            // setIntValue has already pushed, so this dirty mark makes the next pushSettings
            // rewrite the store.
            dirty = true;
        } else
            DebugLog.info("Module not activated.");
    }

    public void registerListener(Context context, StateListener listener) {
        Uri _uri = Settings.System.getUriFor(STATE_KEY);
        ContentResolver _resolver = context.getContentResolver();
        // Syncs flags from the system setting, keeping the current flags when the key is missing;
        // with no listener the method stops after this sync.
        flags = Settings.System.getInt(_resolver, STATE_KEY, flags);
        if (listener == null) return;

        // The observer runs on the handler from SafeHandler.newLooperHandler and rereads the
        // setting on each change; XOR of old and new flags shows which bits flipped, so 0b01 to
        // 0b10 gives diff 0b11.
        observer = new ContentObserver(SafeHandler.newLooperHandler()) {
            @Override
            public void onChange(boolean selfChange) {
                int oldFlags = flags;
                flags = Settings.System.getInt(_resolver, STATE_KEY, oldFlags);
                int diff = oldFlags ^ flags;
                if (diff == 0) return;

                // Each listener whose bit flipped is called; both when bits 0 and 1 flip together.
                if ((diff & 2) != 0) {
                    listener.onStateOn(isFlagOn(1));
                }
                if ((diff & 1) != 0) {
                    listener.onStateOff(isFlagOn(0));
                }
            }
        };
        _resolver.registerContentObserver(_uri, true, observer);
    }

    // Writes all pending settings to the store, only when something changed.
    private void pushSettings() {
        if (!dirty) return;
        FileStore store = openStore();
        // Each record starts with its type int and ends with endRecord; the fixed records 4, 6, 7
        // and 10 come first, then the action tables, then the optional records.
        store.allocate();

        store.writeInt(4).writeInt(extendedFlags).endRecord();
        store.writeInt(6);
        for (int i : gestures.bits) store.writeInt(i);
        store.endRecord();
        store.writeInt(7);
        for (int i : values) store.writeInt(i);
        store.endRecord();
        store.writeInt(10).writeInt(penColors.length);
        for (int i : penColors) store.writeInt(i);
        store.endRecord();

        writeActions(store, 0, keyActions);
        writeActions(store, 1, gestures.slots);
        writeActions(store, 2, longPressActions);
        writeActions(store, 3, doubleTapActions);

        // Empty state slots, null or action id 0, get no type 8 record; actionLists skips only
        // null entries.
        for (int i = 0; i < stateActions.length; i++) {
            Action action = stateActions[i];
            if (action != null && action.actionId != 0)
                store.writeInt(8).writeInt(i).writeAction(action).endRecord();
        }
        for (int i = 0; i < actionLists.length; i++) {
            if (actionLists[i] != null)
                store.writeInt(9).writeInt(i).writeAction(actionLists[i]).endRecord();
        }
        gestures.writeExtra(store);

        store.flush();

        // Cleared only after flush returns; if any write throws, dirty stays true and the next
        // call rewrites the whole set.
        dirty = false;
    }

    /**
     * Shared by setFloatValue and setIntValue: persists, then broadcasts a type 7 record with the
     * item index and its int value.
     */
    private void sendValueIntent(Context context, int itemIndex, int newValue) {
        try {
            pushSettings();

            Intent intent = new Intent();
            new ActionBundle(intent).start().writeInt(7).writeInt(itemIndex).writeInt(newValue).save();
            broadcast(context, intent);
        } catch (Throwable e) {
            showError(context, e);
        }
    }

    private void showError(Context context, Throwable e) {
        DebugLog.logThrowable(e);
        // String concatenation turns a null exception message into "null" after the save_failed
        // text.
        Toast.makeText(context,
                context.getString(R.string.save_failed) + e.getMessage(),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps bits 0, 1 and 2 to key, gesture and screen-filter toggles with state 1 for on and 2 for
     * off; any other bit leaves action null and sends nothing.
     */
    @Override
    public void saveFlag(Context context, int bit, boolean value) {
        int state = value ? 1 : 2;
        Action.ToggleAction action = null;
        switch (bit) {
            case 0:
                action = new Action.KeyEnabledAction(state);
                break;
            case 1:
                action = new Action.GestureEnabledAction(state);
                break;
            case 2:
                action = new Action.ScreenFilterAction(state);
                break;
        }
        if (action != null) {
            Action.send(context, action);
        }
    }
}
