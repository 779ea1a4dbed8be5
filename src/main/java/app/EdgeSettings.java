/*
 * Holds the app's edge, key, gesture and state-triggered action settings in memory, loads them
 * from a record-based preference file, and applies single updates that arrive as broadcasts. Both
 * sources go through readCommand, which reads an int record type and then that record's payload. A
 * file record carries whole arrays, while a broadcast record carries one key and value. Gesture
 * actions sit in GestureMap: keys below 320 use fixed arrays and a bitmask, and larger keys go
 * into a sparse map of ExtraEntry objects. Mode flags are also mirrored into system settings under
 * STATE_KEY, so other processes can read them through isFlagSet.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.landetro.xedge.R;

import app.Action.DefaultAction;
import app.Action.MultiAction;
import app.Action.NoneAction;
import app.drawable.ViewUtils;
import app.util.ActionBundle;
import app.util.AppConstants;
import app.util.BinaryData;
import app.util.DataStream;
import app.util.DebugLog;
import app.util.FileStore;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Extends BroadcastHub, which delivers each received intent to handleBroadcast. The constructor
 * loads the saved file at once, so a new instance already holds the stored state.
 */
public class EdgeSettings extends BroadcastHub {
    public static final String PREFS_FILE = AppConstants.PKG_PREFIX + "prefs";
    /**
     * The pro and free builds use separate system-settings keys, so each keeps its own flag word.
     */
    static final String STATE_KEY = AppConstants.IS_PRO ? "xedgepro_state" : "xedge_state";

    /**
     * KEY_CODES are the bit numbers that isEdgeEnabled tests in value 24 for the four whole sides.
     * KEY_INDEXES are the bits 0 to 5 that isNavKeyEnabled tests for the six navigation and volume
     * keys.
     */
    public interface EdgeConstants {
        static final int [] EDGE_LABELS =
                { R.string.edge_left, R.string.edge_right, R.string.edge_top, R.string.edge_bottom };
        static final int [] KEY_LABELS =
                { R.string.key_back, R.string.key_home, R.string.key_recent_apps,
                R.string.key_menu, R.string.key_volume_up, R.string.key_volume_down };
        static final int [] KEY_CODES = { 16, 17, 18, 19 };
        static final int [] KEY_INDEXES = { 0,1,2,3,4,5 };
    }

    public interface ModeLabels {
        static final int[] MODE_LABELS = {
                R.string.mode_default, R.string.mode_tap, R.string.mode_long_press,
                R.string.mode_double_tap, R.string.mode_transform
        };
    }

    public interface ActionLabels {
        static final int[] ACTION_LABELS =
                { R.string.action_keep_screen_on, R.string.action_torch, R.string.action_screen_filter,
                R.string.action_gesture_record, R.string.action_gesture_enabled, R.string.action_key_enabled,
                R.string.action_game_mode };
    }

    /**
     * Each state takes two ints: its id and then its label resource.
     */
    public interface StateLabels {
        //@formatter:off
        static final int[] STATE_PAIRS = {
                0, R.string.state_boot_completed, //开机
                1, R.string.state_screen_on, //屏幕点亮
                2, R.string.state_screen_off, //屏幕熄灭
                3, R.string.state_user_present, //屏幕解锁
                4, R.string.state_battery_full, //电池充满
                5, R.string.state_battery_low, //电池低电量
                6, R.string.state_battery_okay, //电池电量恢复
                7, R.string.state_power_connected, //电源已连接
                8, R.string.state_power_disconnected, //电源已断开
                9, R.string.state_wifi_connected, //WiFi已连接
                10, R.string.state_wifi_disconnected, //WiFi断开
                11, R.string.state_net_connected, //网络已连接
                12, R.string.state_net_disconnected, //网络断开
                13, R.string.state_airplane_mode_on, //飞行模式启用
                14, R.string.state_airplane_mode_off, //飞行模式禁用
                15, R.string.state_headset_plugged, //有线耳机已连接
                16, R.string.state_headset_unplugged, //有线耳机断开
                17, R.string.state_usb_plugged, //USB已连接
                18, R.string.state_usb_unplugged, //USB断开
                19, R.string.state_screen_rotated, //屏幕方向发生变化
                20, R.string.state_screen_rotated_portrait, //屏幕处于竖屏状态
                21, R.string.state_screen_rotated_landscape, //屏幕处于横屏状态
                29, R.string.state_soft_keyboard_shown, //软键盘将会显示
                30, R.string.state_soft_keyboard_hidden, //软键盘已经隐藏
                31, R.string.state_status_bar_shown, //状态栏将会显示
                32, R.string.state_status_bar_hidden, //状态栏已经隐藏
                33, R.string.state_nav_bar_shown, //导航栏将会显示
                34, R.string.state_nav_bar_hidden, //导航栏已经隐藏
                35, R.string.state_full_screen, //进入全屏
                36, R.string.state_exit_full_screen, //退出全屏
                22, R.string.state_sms_received, //短信已经收到
                23, R.string.state_incoming_call_ringed, //来电响铃
                24, R.string.state_incoming_call_connected, //来电已接通
                25, R.string.state_incoming_call_ended, //来电已挂断
                26, R.string.state_outgoing_call_dialed, //去电已拨出
                27, R.string.state_outgoing_call_connected, //去电已接通
                28, R.string.state_outgoing_call_ended, //去电已挂断
        };
        //@formatter:on
        static final int STATE_COUNT = STATE_PAIRS.length / 2;
    }

    /**
     * Each side has four slots: three sub-positions followed by the whole side. This matches the
     * groups in groupOf, where side 0 owns 4, 5 and 6.
     */
    public interface EdgeSlots {
        static final int[] SIDE_ORDER = {
                4, 5, 6, 0,   // left side
                7, 8, 9, 1,   // right side
                10, 11, 12, 2,   // top side
                13, 14, 15, 3    // bottom side
        };

        /**
         * Icons and labels use the same four-per-side order as SIDE_ORDER, so entry i belongs to
         * slot SIDE_ORDER[i].
         */
        static final int[] ICONS = {
                R.drawable.ic_edge_left_top,
                R.drawable.ic_edge_left_center,
                R.drawable.ic_edge_left_bottom,
                R.drawable.ic_edge_left,
                R.drawable.ic_edge_right_top,
                R.drawable.ic_edge_right_center,
                R.drawable.ic_edge_right_bottom,
                R.drawable.ic_edge_right,
                R.drawable.ic_edge_top_left,
                R.drawable.ic_edge_top_center,
                R.drawable.ic_edge_top_right,
                R.drawable.ic_edge_top,
                R.drawable.ic_edge_bottom_left,
                R.drawable.ic_edge_bottom_center,
                R.drawable.ic_edge_bottom_right,
                R.drawable.ic_edge_bottom,
        };

        static final int[] LABELS = {
                R.string.edge_left_top,
                R.string.edge_left_center,
                R.string.edge_left_bottom,
                R.string.edge_left,
                R.string.edge_right_top,
                R.string.edge_right_center,
                R.string.edge_right_bottom,
                R.string.edge_right,
                R.string.edge_top_left,
                R.string.edge_top_center,
                R.string.edge_top_right,
                R.string.edge_top,
                R.string.edge_bottom_left,
                R.string.edge_bottom_center,
                R.string.edge_bottom_right,
                R.string.edge_bottom,
        };

        /**
         * ORDER_B[i] is the extended-flag bit that isSideEnabled tests for SIDE_ORDER[i]. For
         * example, SIDE_ORDER[1] is 5, and isSideEnabled maps 5 to bit 14, which equals
         * ORDER_B[1].
         */
        static final int[] ORDER_B = {
                12, 14, 13, 0,  // left
                15, 17, 16, 1,  // right
                18, 20, 19, 2,  // top
                21, 23, 22, 3,  // bottom
        };
    }

    public interface VibrateLabels {
        static final int [] VIBRATE_LABELS = {
                R.string.vibrate_disable, R.string.vibrate_custom, R.string.vibrate_click,
                R.string.vibrate_double_click, R.string.vibrate_tick, R.string.vibrate_heavy_click
        };
    }

    /**
     * Maps two setting names to value indexes; any other name gives -1.
     */
    @SuppressWarnings("ConstantConditions")
    static int indexOfName(String value) {
        switch (value)
        {
            case "toast_command_output": return 36;
            case "show_app_process_state":  return 39;
        }
        return -1;
    }

    /**
     * Maps each of the 16 edge codes to its side group, then compares the gesture index with group
     * plus 3. For example, category 7 is in group 1, so it matches only gestureIndex 4. Codes
     * outside 0 to 15 never match.
     */
    public static boolean matchesCategory(int category, int gestureIndex) {
        switch (category)
        {
            case 0:
            case 4:
            case 5:
            case 6:
                return gestureIndex == 3;
            case 1:
            case 7:
            case 8:
            case 9:
                return gestureIndex == 4;
            case 2:
            case 10:
            case 11:
            case 12:
                return gestureIndex == 5;
            case 3:
            case 13:
            case 14:
            case 15:
                return gestureIndex == 6;
        }

        return false;
    }

    /**
     * Decodes one record whose type has already been read. When the stream is an ActionBundle (a
     * broadcast), records 4, 6 and 7 carry a single key and value. When it is the preference file,
     * they carry the whole flag word, the gesture bitmask or every entry of values. The read order
     * of ints and actions must match what the writer emitted, or every later record is misread.
     */
    private void readCommand(int type, DataStream s) {
        switch (type)
        {
            case 0:
                // The arguments are evaluated left to right, giving the order key, position,
                // action.
                setKeyAction(s.readInt(), s.readInt(), s.readAction());
                break;
            case 1:
                gestures.readEntry(s);
                break;
            case 2:
                setLongPressAction(s.readInt(), s.readInt(), s.readAction());
                break;
            case 3:
                setDoubleTapAction(s.readInt(), s.readInt(), s.readAction());
                break;
            case 4:
                if (s instanceof ActionBundle)
                    setExtendedFlag(s.readInt(), 0 != s.readInt());
                else extendedFlags = s.readInt();
                break;
            case 6:
                if (s instanceof ActionBundle)
                    setEnabledState(s.readInt(), 0 != s.readInt());
                else
                    gestures.readBits(s);
                break;
            case 7:
                if (s instanceof ActionBundle) {
                    final int k = s.readInt(), v = s.readInt();
                    switch (k)
                    {
                        case 36:
                        case 37:
                        case 38:
                            // Indexes 36 to 38 arrive as raw float bits. setFloatValue also
                            // updates their paired pixel values.
                            setFloatValue(k, Conversions.bitsToFloat(v));
                            break;
                        default:
                            setValue(k, v);
                            break;
                    }
                }
                else {
                    // Reads exactly values.length ints, so the file must hold 39 ints for this
                    // record.
                    for (int i = 0; i < values.length; ++i) values[i] = s.readInt();
                }
                break;
            case 8:
                setStateAction(s.readInt(), s.readAction());
                break;
            case 9: // add a list of actions
                final int id = s.readInt();
                final Action action = s.readAction();
                // Only a list action with id 63 is stored. Any other action read here is dropped,
                // but it has still been consumed from the stream.
                if (action.actionId == 63)
                    setStateList(id, (MultiAction) action);
                break;
            case 10:
                final int sz = s.readInt();
                // A negative count is logged and the record is skipped. A count of zero installs
                // an empty color array.
                if (sz < 0) {
                    DebugLog.info("Invalid size: " + sz);
                    break;
                }
                final int[] penColors = new int[sz];
                for (int i = 0;i<sz;++i) penColors[i] = s.readInt();
                setPenColors(penColors);
                break;
            case 11:
                gestures.readExtra(s);
                break;
            default:
                DebugLog.info("Unknown type: " + type);
                break;
        }
    }

    /**
     * DEFAULT_ACTION is the fallback for key slots, and NULL_ACTION is the fallback for
     * long-press, double-tap and state slots.
     */
    protected final DefaultAction DEFAULT_ACTION = Action.getDefault();
    protected final NoneAction NULL_ACTION = Action.getNoneAction();
    /**
     * One row per edge code 0 to 15. Each row is created lazily with 7 positions by setKeyAction.
     */
    protected final Action[][] keyActions = new Action[16][];
    protected final GestureMap gestures = new GestureMap();
    /**
     * Long-press rows hold 12 positions and double-tap rows hold 4. In both arrays, rows are
     * created only when first written.
     */
    protected final Action[][] longPressActions = new Action[4][];
    protected final Action[][] doubleTapActions = new Action[4][];
    protected final Action[] stateActions = new Action[StateLabels.STATE_COUNT];
    /**
     * Two action lists, indexed 0 and 1, are set through record type 9.
     */
    protected final MultiAction[] actionLists = new MultiAction[2];
    /**
     * Bits 4 to 7 of flags hold the background opacity level, and the other bits are mode switches
     * tested by isFlagOn. extendedFlags holds the extended-flag codes below 32.
     */
    protected int flags = 0, extendedFlags = 0;
    protected int[] values = new int[39], penColors = new int[0];
    /**
     * Set by every mutator. Nothing in this class clears it.
     */
    protected boolean dirty = false;

    /**
     * Stores the three actions and the enabled bit for a gesture key at or above 320, which is
     * outside GestureMap's fixed arrays.
     */
    private static class ExtraEntry {
        boolean enabled;
        Action slot0, slot1, slot2;
        ExtraEntry(boolean e, Action a0, Action a1, Action a2) {
            enabled = e; slot0 = a0; slot1 = a1; slot2 = a2;
        }
        /**
         * Slots outside 0 to 2, or null slots, return the fallback instead of null.
         */
        Action get(int slot, Action fallback) {
            Action a = null;
            switch (slot) {
                case 0: a = slot0; break;
                case 1: a = slot1; break;
                case 2: a = slot2; break;
            }
            return (a != null) ? a : fallback;
        }
        /**
         * An entry counts only if it is enabled and at least one slot holds an action with a
         * nonzero id.
         */
        boolean isActive() {
            return enabled && ((slot0 != null && slot0.actionId != 0) ||
                    (slot1 != null && slot1.actionId != 0) ||
                    (slot2 != null && slot2.actionId != 0));
        }
        void set(int slot, Action a) {
            switch (slot) {
                case 0: slot0 = a; break;
                case 1: slot1 = a; break;
                case 2: slot2 = a; break;
            }
        }
    }

    /**
     * Keys 0 to 319 use slots plus the bits array, where 10 ints give exactly 320 enabled bits.
     * Larger keys are kept in extras.
     */
    static class GestureMap {
        final Action[][] slots = new Action[320][];
        int[] bits = new int[10];
        /**
         * Holds enabled bits read from the file for keys beyond 320 until compact folds them into
         * extras.
         */
        private int[] extraBits = null;
        private SparseArray<ExtraEntry> extras = new SparseArray<>();
        private final DefaultAction emptyAction = Action.getDefault();
        /**
         * Once true, adding a new extra key replaces extras with a modified clone. Code holding
         * the previous map reference never sees the addition.
         */
        private boolean copyOnWrite = false;
        /**
         * The highest key seen in gesture entry records during loading.
         */
        private int maxSlot = 0;

        /**
         * Runs only when extraBits exists and an entry key of at least 320 was loaded. It then
         * enables each extra entry whose key is covered by maxSlot and whose bit is set in
         * extraBits, and finally drops extraBits.
         */
        void compact() {
            if (extraBits == null || maxSlot < slots.length) return;
            final int sz = extras.size();
            for (int i = 0; i < sz; ++i) {
                final int key = extras.keyAt(i);
                if (key <= maxSlot) {
                    if ((extraBits[key / Integer.SIZE] & (1 << (key % Integer.SIZE))) != 0)
                        extras.valueAt(i).enabled = true;
                }
            }
            extraBits = null;
        }

        /**
         * Worked example: key 37 sets bit 5 of bits[1], since 37 / 32 = 1 and 37 % 32 = 5. For a
         * key of 320 or more, an enabled state on an unknown key creates an entry with three empty
         * actions.
         */
        void setBit(int key, boolean enabled) {
            if (key < 0) return;
            if (key < slots.length) {
                if (enabled)
                    bits[key / Integer.SIZE] |= 1 << (key % Integer.SIZE);
                else
                    bits[key / Integer.SIZE] &= ~(1 << (key % Integer.SIZE));
            } else {
                ExtraEntry ext = extras.get(key);
                if (ext != null) ext.enabled = enabled;
                else createEntry(key, enabled);
            }
        }

        /**
         * A fixed-range key loses its action row but keeps its enabled bit.
         */
        void removeKey(int key) {
            if (key < slots.length) slots[key] = null;
            else extras.remove(key);
        }

        private ExtraEntry createEntry(int key, boolean enabled) {
            ExtraEntry ext = new ExtraEntry(enabled, emptyAction, emptyAction, emptyAction);
            if (copyOnWrite) {
                final SparseArray<ExtraEntry> copy = extras.clone();
                copy.append(key, ext);
                extras = copy;
            } else {
                extras.append(key, ext);
            }
            return ext;
        }

        /**
         * Replaces only position 0 with the empty action; positions 1 and 2 keep their actions.
         */
        void resetKey(int key) {
            put(key, 0, emptyAction);
        }

        /**
         * Rows that exist are overwritten with the empty action but not removed. keyIds therefore
         * still lists them after a reset.
         */
        private void clear() {
            fillAll(slots, emptyAction);
            bits = new int[10];
            extras = new SparseArray<>();
        }

        /**
         * Fixed keys come first in ascending order, followed by the extra keys in the order the
         * SparseArray stores them.
         */
        ArrayList<Integer> keyIds() {
            final ArrayList<Integer> keys = new ArrayList<>(16);
            for (int i = 0; i < slots.length; ++i)
                if (slots[i] != null) keys.add(i);
            final int sz = extras.size();
            for (int i = 0; i < sz; ++i)
                keys.add(extras.keyAt(i));
            return keys;
        }

        boolean isSet(int key) {
            if (key < 0) return false;
            if (key < slots.length)
                return (bits[key / Integer.SIZE] & (1 << (key % Integer.SIZE))) != 0;
            final ExtraEntry ext = extras.get(key);
            return ext != null && ext.enabled;
        }

        /**
         * A fixed key needs both its enabled bit and at least one nonzero action among its three
         * positions.
         */
        boolean hasAction(int key) {
            if (key < slots.length) {
                final Action[] slot = slots[key];
                return slot != null && isSet(key) && ((slot[0] != null && slot[0].actionId != 0)
                        || (slot[1] != null && slot[1].actionId != 0) || (slot[2] != null && slot[2].actionId != 0));
            }
            final ExtraEntry ext = extras.get(key);
            return ext != null && ext.isActive();
        }

        /**
         * Never returns null: a missing entry, a missing row, a null slot or a negative key all
         * yield emptyAction. The type index is not range-checked on the fixed-key path.
         */
        Action get(int key, int type) {
            if (key >= slots.length) {
                final ExtraEntry ext = extras.get(key);
                return ext != null ? ext.get(type, emptyAction) : emptyAction;
            }
            if (key < 0) return emptyAction;
            final Action[] slot = slots[key];
            if (slot == null) return emptyAction;
            final Action a = slot[type];
            return a != null ? a : emptyAction;
        }

        /**
         * Calls with a negative key, or a type outside 0 to 2, are ignored. A new extra key is
         * created disabled, so it needs setBit before hasAction or isSet report it.
         */
        void put(int key, int type, Action a) {
            if (key < 0 || type < 0 || type >= 3) return;
            if (a == null) a = emptyAction;
            if (key < slots.length) {
                Action[] slot = slots[key];
                if (slot == null) {
                    slot = new Action[3];
                    slots[key] = slot;
                }
                slot[type] = a;
            } else {
                ExtraEntry ext = extras.get(key);
                if (ext == null) ext = createEntry(key, false);
                ext.set(type, a);
            }
        }

        /**
         * Writes one type-11 record per extra entry, with fields key, enabled flag and three
         * actions. This is the layout readExtra expects.
         */
        void writeExtra(FileStore s) {
            final int sz = extras.size();
            for (int i = 0; i < sz; ++i) {
                final int key = extras.keyAt(i);
                final ExtraEntry ext = extras.valueAt(i);
                if (ext == null) continue;
                s.writeInt(11).writeInt(key).writeInt(ext.enabled ? 1 : 0)
                        .writeAction(ext.slot0).writeAction(ext.slot1).writeAction(ext.slot2)
                        .endRecord();
            }
        }

        /**
         * A key of 320 or more is added to extras directly. A smaller key is spread into the
         * enabled bit and the three slot positions.
         */
        void readExtra(DataStream s) {
            final int key = s.readInt();
            if (key >= slots.length) {
                final ExtraEntry ext = new ExtraEntry(0 != s.readInt(),
                        s.readAction(), s.readAction(), s.readAction());
                extras.append(key, ext);
            } else {
                setBit(key, 0 != s.readInt());
                put(key, 0, s.readAction());
                put(key, 1, s.readAction());
                put(key, 2, s.readAction());
            }
        }

        /**
         * The record layout is key, position, action. The position is checked in put, and
         * out-of-range positions are ignored.
         */
        void readEntry(DataStream s) {
            int key = s.readInt();
            if (key > maxSlot) maxSlot = key;
            put(key, s.readInt(), s.readAction());
        }

        /**
         * Always reads 10 ints into bits. When the platform's highest key code exceeds 320, the
         * code rounds it up to whole ints, allocates extraBits, and reads the remaining words from
         * the stream. The number of ints consumed therefore depends on the device's key-code
         * range.
         */
        void readBits(DataStream s) {
            for (int i = 0; i < bits.length; ++i) bits[i] = s.readInt();
            int maxKey = KeyEvent.getMaxKeyCode();
            if (maxKey > slots.length) {
                // keys beyond the fixed slots keep their enabled bits until compact()
                maxKey += Integer.SIZE - 1;
                extraBits = new int[maxKey / Integer.SIZE];
                extraBits[bits.length - 1] = bits[bits.length - 1];
                for (int i = bits.length; i < extraBits.length; ++i) extraBits[i] = s.readInt();
            }
        }
    }

    /**
     * Returns the side group for an edge code: whole sides 0 to 3 and their sub-positions map to
     * the same group. Other codes give -1.
     */
    public static int groupOf(int code) {
        switch (code) {
            case 0: case 4: case 5: case 6: return 0;
            case 1: case 7: case 8: case 9: return 1;
            case 2: case 10: case 11: case 12: return 2;
            case 3: case 13: case 14: case 15: return 3;
        }
        return -1;
    }

    /**
     * Reads the flag word other components mirrored into system settings, so it works without a
     * loaded instance. A missing setting counts as all bits clear.
     */
    public static boolean isFlagSet(Context ctx, int code) {
        final int flags = android.provider.Settings.System.getInt(ctx.getContentResolver(), STATE_KEY, 0);
        return 0 != (flags & (1 << code));
    }

    public EdgeSettings() {
        super(AppConstants.ACTION_PREFIX + "PREFS_CHANGED");
        load();
    }

    FileStore openStore() { return new FileStore(PREFS_FILE); }

    /**
     * Reports saved state only when the file has at least one byte. Any error is logged and
     * treated as no state.
     */
    public static boolean hasSavedState() {
        try {
            final byte[] data = BinaryData.create(PREFS_FILE).readBytes();
            return data != null && data.length > 0;
        } catch (Throwable e) {
            DebugLog.logThrowable(e);
            return false;
        }
    }

    /**
     * A stored color of 0 falls back to a fixed constant. A nonzero opacity level replaces the
     * alpha byte with level * 208 / 15. For example, level 15 gives alpha 208, and level 1 gives
     * 13 because of integer division.
     */
    public int getBackgroundColor() {
        int color = getValue(1);
        if (color == 0) color = 0x55222200;
        int opacityLevel = (flags >>> 4) & 0xf;
        if (opacityLevel == 0) return color;
        return (color & 0xffffff) | ((opacityLevel * 208 / 15) << 24);
    }

    public int getOpacityLevel() {
        return (flags >>> 4) & 0xf;
    }

    /**
     * Every code of a side tests that side's bit 16 to 19 in value 24. For example, mode 8 belongs
     * to the right side and tests bit 17.
     */
    public boolean isEdgeEnabled(int mode) {
        final int mask;
        switch (mode) {
            case 0: case 4: case 5: case 6: mask = 16; break;
            case 1: case 7: case 8: case 9: mask = 17; break;
            case 2: case 10: case 11: case 12: mask = 18; break;
            case 3: case 13: case 14: case 15: mask = 19; break;
            default: return false;
        }
        return (getValue(24) & (1 << mask)) != 0;
    }

    public boolean isNavKeyEnabled(int keyCode) {
        final int mask;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK: mask = 0; break;
            case KeyEvent.KEYCODE_HOME: mask = 1; break;
            case KeyEvent.KEYCODE_APP_SWITCH: mask = 2; break;
            case KeyEvent.KEYCODE_MENU: mask = 3; break;
            case KeyEvent.KEYCODE_VOLUME_UP: mask = 4; break;
            case KeyEvent.KEYCODE_VOLUME_DOWN: mask = 5; break;
            default: return false;
        }
        return ((getValue(24)) & (1 << mask)) != 0;
    }

    /**
     * Requires flag 1. The loop checks the key itself and then its whole-side group, so a
     * sub-position with no bound action still reports true when its side has one. For key 0, the
     * same row is checked twice.
     */
    public boolean isKeyBound(int key) {
        if (key < 0 || key >= 16 || !isFlagOn(1))
            return false;
        for (int i = 0;i<2;++i, key = groupOf(key)) {
            if (!isSideEnabled(key) || keyActions[key] == null) continue;
            for (Action action : keyActions[key]) {
                if (action != null && action.actionId != 0) return true;
            }
        }
        return false;
    }

    public boolean isGestureEnabled(int mode) {
        return isFlagOn(0) && gestures.hasAction(mode);
    }

    public boolean isLoaded() { return loaded; }

    private boolean loaded = false;

    /**
     * A stored value of -1 for the first record type means an empty store. Otherwise records are
     * read until the store has no more data. Records merge into the current state and do not
     * replace it. compact must run after all gesture records are read. The store is cleared on
     * both paths.
     */
    public boolean load() {
        final FileStore s = openStore();

        if (s.load()) {
            loaded = true;
            int type = s.readInt();
            if (type != -1) {
                for (;;) {
                    readCommand(type, s);
                    if (!s.hasMore())
                        break;
                    type = s.readInt();
                }
            }
            gestures.compact();
        } else loaded = false;

        s.clear();
        return loaded;
    }

    /**
     * Position 0 is written whenever it is non-null, even with id 0. Later positions are written
     * only when they hold a nonzero action. Each record is type, row, position, action, the same
     * layout readCommand reads for types 0, 2 and 3.
     */
    protected void writeActions(FileStore s, int type, Action[][] actions) {
        for (int i = 0; i < actions.length; ++i) {
            if (actions[i] == null) continue;
            if (actions[i][0] != null)
                s.writeInt(type).writeInt(i).writeInt(0).writeAction(actions[i][0]).endRecord();
            for (int j = 1; j < actions[i].length; ++j) {
                if (actions[i][j] != null && actions[i][j].actionId != 0)
                    s.writeInt(type).writeInt(i).writeInt(j).writeAction(actions[i][j]).endRecord();
            }
        }
    }

    /**
     * Event numbers follow readCommand's record types 0 to 3. The dirty mark is set even for an
     * unknown event.
     */
    protected void setAction(int event, int location, int type, Action action) {
        switch (event)
        {
            case 0:
                setKeyAction(location, type, action);
                break;
            case 1:
                gestures.put(location, type, action);
                break;
            case 2:
                setLongPressAction(location, type, action);
                break;
            case 3:
                setDoubleTapAction(location, type, action);
                break;
            default:
                DebugLog.info("unknown type: " + event);
                break;
        }
        dirty = true;
    }

    private static void fillAll(Action[][] arr, Action v) {
        for (int i = arr.length - 1; i >= 0; --i) if (arr[i] != null) fillRow(arr[i], v);
    }

    private static void fillRow(Action[] arr, Action v) { for (int i = arr.length - 1; i >= 0; --i) arr[i] = v; }

    /**
     * Writes outside 16 rows by 7 positions are silently dropped.
     */
    private void setKeyAction(int key, int pos, Action a) {
        if (key < 0 || key >= keyActions.length || pos < 0 || pos >= 7) return;
        if (keyActions[key] == null) keyActions[key] = new Action[7];
        keyActions[key][pos] = a;
    }

    protected void setStateAction(int state, Action action) { if (state >= 0 && state < stateActions.length) { stateActions[state] = action; dirty = true; } }

    protected void setStateList(int state, MultiAction action) { if (state >= 0 && state < actionLists.length) { actionLists[state] = action; dirty = true; } }

    private void setLongPressAction(int key, int pos, Action a) {
        if (key < 0 || key >= longPressActions.length || pos < 0 || pos >= 12) return;
        if (longPressActions[key] == null) longPressActions[key] = new Action[12];
        longPressActions[key][pos] = a;
    }

    private void setDoubleTapAction(int key, int pos, Action a) {
        if (key < 0 || key >= doubleTapActions.length || pos < 0 || pos >= 4) return;
        if (doubleTapActions[key] == null) doubleTapActions[key] = new Action[4];
        doubleTapActions[key][pos] = a;
    }

    /**
     * Codes of 32 or more do not change extendedFlags, but the dirty mark is still set.
     */
    protected void setExtendedFlag(int code, boolean on) {
        if (code < 32) extendedFlags = on ? extendedFlags | (1 << code) : extendedFlags & ~(1 << code);
        dirty = true;
    }

    private void setFlag(int code, boolean on) {
        flags = on ? flags | (1 << code) : flags & ~(1 << code);
        dirty = true;
    }

    /**
     * Updates the in-memory word and publishes the whole word to system settings, so isFlagSet in
     * other processes sees the change.
     */
    public void saveFlag(Context ctx, int code, boolean flag) {
        setFlag(code, flag);
        android.provider.Settings.System.putInt(ctx.getContentResolver(), STATE_KEY, flags);
    }

    /**
     * Conversions.pixelIndexFor maps a float index to its paired pixel index. If it returns the
     * same index, the flag counts as unknown and nothing is stored. Otherwise the float keeps its
     * raw bits, and the paired index receives val times the display's horizontal dpi, or 0 for
     * non-positive values.
     */
    protected void setFloatValue(int flag, float val) {
        int paired = Conversions.pixelIndexFor(flag);
        if (paired != flag) {
            values[flag] = Conversions.floatToBits(val);
            values[paired] = val <= 0.0f ? 0 : (int) (val * ViewUtils.getDisplayXdpi());
            dirty = true;
        } else {
            DebugLog.logThrowable(new IllegalArgumentException("Unknown flag: " + flag));
        }
    }

    protected void setValue(int flag, int val) {
        if (flag < 0 || flag >= values.length) return;
        values[flag] = val; dirty = true;
    }

    protected void setEnabledState(int gesture, boolean on) {
        gestures.setBit(gesture, on); dirty = true;
    }

    /**
     * A broadcast carries one record. Release runs even when loading fails.
     */
    @Override
    protected void handleBroadcast(Intent intent) {
        ActionBundle ab = new ActionBundle(intent);

        if (ab.load()) {
            int type = ab.readInt();
            if (type != -1) readCommand(type, ab);
        }

        ab.release();
    }

    protected void setPenColors(int[] newColors) {
        penColors = newColors;
        dirty = true;
    }

    /**
     * Levels above 15 are clamped to 15. Nothing is written when the level is unchanged. Only bits
     * 4 to 7 are replaced, and the new word is published to system settings.
     */
    public void setOpacity(Context ctx, int level) {
        if (level > 15) level = 15;
        if (level == getOpacityLevel()) return;
        flags = (flags & ~(0xf << 4)) | (level << 4);
        android.provider.Settings.System.putInt(ctx.getContentResolver(), STATE_KEY, flags);
    }

    @Override
    public void register(Context ctx, Handler h) {
        // The settings value wins, and the in-memory flags serve only as the default when the
        // setting is absent.
        flags = android.provider.Settings.System.getInt(ctx.getContentResolver(), STATE_KEY, flags);
        // Enabled before registration so that broadcast updates which add extra gesture keys
        // replace the map rather than change it in place.
        gestures.copyOnWrite = true;
        super.register(ctx, h);
    }

    /**
     * Only rows that exist are refilled, and unset rows stay null, so getters still fall back.
     * flags, extendedFlags and penColors are left unchanged.
     */
    public void reset() {
        fillAll(keyActions, DEFAULT_ACTION);
        gestures.clear();
        fillAll(longPressActions, NULL_ACTION);
        fillAll(doubleTapActions, NULL_ACTION);
        fillRow(stateActions, NULL_ACTION);
        fillRow(actionLists, new MultiAction(new Action[0]));
        values = new int[values.length];
        loaded = false;
    }

    /**
     * No range check: key must be within 0 to 15 and position within 0 to 6.
     */
    public Action getKeyAction(int key, int position) {
        return (keyActions[key] == null || keyActions[key][position] == null) ?
                DEFAULT_ACTION : keyActions[key][position];
    }

    public Action getGestureAction(int gesture, int pos) { return gestures.get(gesture, pos); }

    /**
     * States beyond the table, unset states and actions with id 0 all give NULL_ACTION.
     */
    public Action getStateAction(int state) {
        if (state >= stateActions.length) return NULL_ACTION;
        final Action a = stateActions[state];
        return (a==null || a.actionId == 0) ? NULL_ACTION : a;
    }

    public Action getLongPressAction(int gesture, int position) {
        if (longPressActions[gesture] == null) return NULL_ACTION;
        final Action a = longPressActions[gesture][position];
        return (a==null || a.actionId == 0) ? NULL_ACTION : a;
    }

    public Action getDoubleTapAction(int gesture, int position) {
        if (doubleTapActions[gesture] == null) return NULL_ACTION;
        final Action a = doubleTapActions[gesture][position];
        return (a==null || a.actionId == 0) ? NULL_ACTION : a;
    }

    /**
     * An unset list yields a new empty MultiAction that is not stored.
     */
    public MultiAction getActionList(int action) {
        final MultiAction a = actionLists[action];
        return a != null ? a : new MultiAction(new ArrayList<Action>());
    }

    /**
     * Codes below 32 test extendedFlags. Higher codes test bit code minus 32 of value 21, so code
     * 40 tests bit 8.
     */
    public boolean isExtendedFlagSet(int code) { return ((code < 32) ? (1 << code) & extendedFlags :
                                    (1 << (code - 32)) & getValue(21)) != 0; }

    public boolean isFlagOn(int code) { return 0 != (flags & (1 << (code))); }

    /**
     * Negative sizes give 0 and an unset size gives 16.
     */
    public int getClipHistorySize() {
        int size = getValue(18);
        if (size < 0) size = 0;
        else if (size == 0) size = 16;

        return size;
    }

    /**
     * Whole sides 0 to 3 use bits 0 to 3. The sub-positions use bits 12 to 23, which are listed in
     * ORDER_B.
     */
    public boolean isSideEnabled(int side) {
        final int mask;
        switch (side) {
            case 0: mask = 0; break;
            case 1: mask = 1; break;
            case 2: mask = 2; break;
            case 3: mask = 3; break;
            case 4: mask = 12; break;
            case 5: mask = 14; break;
            case 6: mask = 13; break;
            case 7: mask = 15; break;
            case 8: mask = 17; break;
            case 9: mask = 16; break;
            case 10: mask = 18; break;
            case 11: mask = 20; break;
            case 12: mask = 19; break;
            case 13: mask = 21; break;
            case 14: mask = 23; break;
            case 15: mask = 22; break;
            default: return false;
        }
        return isExtendedFlagSet(mask);
    }

    /**
     * Index 36 pairs with pixel value 0, index 37 with 8, and index 38 with 9. Other indexes
     * return dp unchanged.
     */
    public float getFloatValue(int index, float dp) {
        int value;
        final int xIndex;
        switch (index) {
            case 36: xIndex = 0; break;
            case 37: xIndex = 8; break;
            case 38: xIndex = 9; break;
            default: return dp;
        }
        // stored as float bits; otherwise fall back to the paired pixel value
        value = values[index];
        // Only a float of exactly +0.0 has all-zero bits, so a stored 0.0f falls through to the
        // pixel fallback.
        if (value != 0) return Conversions.bitsToFloat(value);
        value = values[xIndex];
        if (value > 0) return value / ViewUtils.getDisplayXdpi();
        return dp;
    }

    public int getValue(int key) {
        return key < 0 || key >= values.length ? 0 : values[key];
    }

    public int getValueOr(int index, int default_value) {
        final int v = getValue(index);
        return v != 0 ? v : default_value;
    }

    public boolean hasGesture(int gesture) { return gestures.isSet(gesture); }

    public ArrayList<Integer> getGestureIds() { return gestures.keyIds(); }

    public int[] getPenColors() { return penColors; }

    /**
     * Trace of the default value: its bytes from low to high are 0x09, 0x0A, 0x0B and 0x0C. Each
     * has bit 3 set, so the result is {1, 2, 3, 4}.
     */
    public int[] getEdgeSlots() {
        // one byte per slot: bit 3 marks it as used, the low three bits hold the edge
        final int order = getValueOr(20, 0x0C0B0A09);
        final int[] slots = new int[4];
        int count = 0;
        for (int i = 0; i < 4; ++i) {
            // Only the low four bits of each shifted value are tested, so the higher bytes do not
            // affect this slot.
            final int s = order >>> (i * 8);
            if ((s & 8) != 0) slots[count++] = s & 7;
        }
        return Arrays.copyOf(slots, count);
    }
}
