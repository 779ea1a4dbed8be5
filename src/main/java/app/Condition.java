/*
 * Models the conditions a rule can test, stores them in a binary stream and passes them between
 * processes as Parcelables. Each subclass hands its constructor a fixed numeric id and a string
 * resource label. writeFields writes that id first and then the subclass's own fields, and
 * readFields switches on the id to rebuild the matching subclass, reading the fields back in the
 * same order. And, Or and Not hold child conditions, so both writing and reading recurse through
 * the whole tree in preorder. InvalidCondition, with id 0, stands in wherever data is unknown or
 * is read outside the alternate package.
 */
package app;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.landetro.xedge.R;

import app.util.AppCatalog;
import app.util.AppConstants;
import app.util.DataStream;
import app.util.DateUtil;
import app.util.DebugLog;
import app.util.Expression;
import app.util.ParcelStream;

public abstract class Condition implements AppConstants, Parcelable {
    /**
     * The tag that writeFields puts first and readFields switches on. Every subclass passes a
     * distinct value: 0 for InvalidCondition and 1 to 38 for the rest, with 31 kept for the legacy
     * SSID form.
     */
    public final int conditionId;
    /**
     * A string resource id, resolved against a Context only when the text is needed, by describe
     * or getLabel.
     */
    private final int labelRes;

    protected Condition(int conditionId, int labelRes) {
        this.conditionId = conditionId;
        this.labelRes = labelRes;
    }

    /**
     * Built lazily under the class lock on the first getAllTypes call. The same array instance is
     * returned every time after that, so its elements are shared by all callers.
     */
    private static Condition[] sAllTypes = null;
    public static Condition[] getAllTypes() {
        synchronized (Condition.class) {
            if (sAllTypes == null) {
                // Holds one template of each selectable kind. They are built with null children or
                // placeholder fields, and LegacyWifiSsidCondition and InvalidCondition are left
                // out. The array order is not id order: OrientationCondition (33) sits between
                // OffHookCondition (25) and SoftKeyboardCondition (34), and BatteryLevelCondition
                // (26) comes later still, so an array index cannot be used as an id.
                sAllTypes = new Condition[] {
                        new AndCondition(null, null),
                        new OrCondition(null, null),
                        new NotCondition(null),
                        new ScreenOnCondition(),
                        new KeyguardOnCondition(),
                        new AutoBrightnessCondition(),
                        new AutoRotationCondition(),
                        new WifiOnCondition(),
                        new MobileDataOnCondition(),
                        new LocationOnCondition(),
                        new BluetoothOnCondition(),
                        new NfcOnCondition(),
                        new SyncOnCondition(),
                        new WifiApCondition(),
                        new AirplaneModeCondition(),
                        new GestureEnabledCondition(),
                        new KeyEnabledCondition(),
                        new PowerConnectedCondition(),
                        new WifiConnectedCondition(),
                        new NetConnectedCondition(),
                        new HeadsetPluggedCondition(),
                        new UsbPluggedCondition(),
                        new MusicActiveCondition(),
                        new RingingCondition(),
                        new OffHookCondition(),
                        new OrientationCondition(false),
                        new SoftKeyboardCondition(),
                        new StatusBarCondition(),
                        new NavBarCondition(),
                        new BatteryLevelCondition(),
                        new VariableCondition(),
                        new TimePeriodCondition(),
                        new DaysOfWeekCondition(),
                        new DaysOfMonthCondition(),
                        new MonthsCondition(),
                        new WifiSsidCondition(),
                        new AppFocusedCondition()
                };
            }
            return sAllTypes;
        }
    }

    /**
     * Reads exactly one condition from the stream, together with its whole subtree when it is a
     * composite kind.
     */
    public static Condition read(DataStream stream) {
        // Outside the alternate package every stored condition reads as invalid. Its fields are
        // still consumed, so what follows in the stream is read in step.
        Condition condition = readFields(stream);
        return IS_ALT_PACKAGE ? condition : new InvalidCondition();
    }

    /**
     * Reads the id, then exactly the fields that the matching writeFields wrote after it, in the
     * same order. A mismatch in count or order would shift every later read in the stream. For an
     * id with no case, including 0, it logs and returns InvalidCondition without consuming
     * anything more, so any fields that followed stay unread.
     */
    private static Condition readFields(DataStream stream) {
        int id = stream.readInt();
        switch (id) {
            case 1:
                try {
                    // Reads first and then second, matching the order in AndCondition.writeFields.
                    // Each child goes through read, so the IS_ALT_PACKAGE rule applies to nested
                    // conditions as well.
                    Condition first = Condition.read(stream);
                    Condition second = Condition.read(stream);
                    return new AndCondition(first, second);
                } catch (Throwable e) {
                    throw e;
                }
            case 2: {
                // Same layout as And: the first subtree, then the second.
                Condition first = Condition.read(stream);
                Condition second = Condition.read(stream);
                return new OrCondition(first, second);
            }
            case 3: {
                // A Not holds a single subtree directly after its id.
                Condition condition = Condition.read(stream);
                return new NotCondition(condition);
            }
            case 4:
                return new ScreenOnCondition();
            case 5:
                return new KeyguardOnCondition();
            case 6:
                return new AutoBrightnessCondition();
            case 7:
                return new AutoRotationCondition();
            case 8:
                return new WifiOnCondition();
            case 9:
                return new MobileDataOnCondition();
            case 10:
                return new LocationOnCondition();
            case 11:
                return new BluetoothOnCondition();
            case 12:
                return new NfcOnCondition();
            case 13:
                return new SyncOnCondition();
            case 14:
                return new WifiApCondition();
            case 15:
                return new AirplaneModeCondition();
            case 16:
                return new GestureEnabledCondition();
            case 17:
                return new KeyEnabledCondition();
            case 18:
                return new PowerConnectedCondition();
            case 19:
                return new WifiConnectedCondition();
            case 20:
                return new NetConnectedCondition();
            case 21:
                return new HeadsetPluggedCondition();
            case 22:
                return new UsbPluggedCondition();
            case 23:
                return new MusicActiveCondition();
            case 24:
                return new RingingCondition();
            case 25:
                return new OffHookCondition();
            case 26: {
                // The operator index comes before the level because
                // BatteryLevelCondition.writeFields writes them in that order.
                int opIndex = stream.readInt();
                int level = stream.readInt();
                return new BatteryLevelCondition(opIndex, level);
            }
            case 27:
                // The stream constructor reads four ints. Java evaluates arguments left to right,
                // so they arrive as start hour, start minute, end hour, end minute, which is the
                // writeFields order.
                return new TimePeriodCondition(stream);
            case 28: {
                // One int whose meaning is left to DateUtil.formatWeekdays.
                int daysOfWeek = stream.readInt();
                return new DaysOfWeekCondition(daysOfWeek);
            }
            case 29: {
                int daysOfMonth = stream.readInt();
                return new DaysOfMonthCondition(daysOfMonth);
            }
            case 30: {
                int months = stream.readInt();
                return new MonthsCondition(months);
            }
            case 31: {
                // The legacy form stores a raw SSID. upgrade turns it at once into a
                // WifiSsidCondition (id 38), so writing it back later uses id 38 and the
                // Uri-encoded form.
                String ssid = stream.readString();
                return new LegacyWifiSsidCondition(ssid).upgrade();
            }
            case 32: {
                String packageName = stream.readString();
                return new AppFocusedCondition(packageName);
            }
            case 33: {
                // Any nonzero int reads as landscape. writeFields only ever writes 1 or 0.
                boolean landscape = stream.readInt() != 0;
                return new OrientationCondition(landscape);
            }
            case 34:
                return new SoftKeyboardCondition();
            case 35:
                return new StatusBarCondition();
            case 36:
                return new NavBarCondition();
            case 37:
                // Reads the left expression, the operator and the right expression, in the order
                // writeFields writes them.
                return new VariableCondition(stream);
            case 38:
                // The stream constructor Uri-decodes the single string that writeFields encoded.
                return new WifiSsidCondition(stream);
            default:
                // Unknown ids are logged rather than thrown, so one bad entry becomes an
                // InvalidCondition instead of failing the whole read.
                DebugLog.info("Unknown condition id: " + id);
                return new InvalidCondition();
        }
    }

    /**
     * By default this is just the label in parentheses. Composites nest it: an And of kinds
     * labelled A and B describes as "((A) && (B))".
     */
    public String describe(Context context) {
        return "(" + context.getString(labelRes) + ")";
    }

    /**
     * Uses getText rather than getString, so any styling in the resource survives, unlike the
     * plain String that describe builds.
     */
    public CharSequence getLabel(Context context) {
        return context.getText(labelRes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every override calls this first, so the id always comes before the subclass fields, which is
     * what readFields depends on.
     */
    public void writeFields(DataStream stream) {
        stream.writeInt(conditionId);
    }

    /**
     * Puts the same binary format used for storage into the parcel, written through a ParcelStream
     * that is closed once the fields are written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelStream writer = new ParcelStream(dest).asWriter();
        writeFields(writer);
        writer.close();
    }

    /**
     * Goes through Condition.read, so a parcelled condition obeys the same IS_ALT_PACKAGE rule as
     * a stored one. If the parcel has nothing readable, it yields InvalidCondition.
     */
    public static final Creator<Condition> CREATOR = new Creator<Condition>() {
        public Condition createFromParcel(Parcel source) {
            ParcelStream reader = new ParcelStream(source);
            Condition condition = reader.isReadable() ? Condition.read(reader) : new InvalidCondition();
            reader.release();
            return condition;
        }

        public Condition[] newArray(int size) {
            return new Condition[size];
        }
    };

    /**
     * A binary AND of two subtrees. writeFields calls into both children, so both must be set
     * before writing. The getAllTypes template leaves them null and is only described.
     */
    public static final class AndCondition extends Condition {
        public final Condition first;
        public final Condition second;

        public AndCondition(Condition first, Condition second) {
            super(1, R.string.condition_and);
            this.first = first;
            this.second = second;
        }

        @Override
        public String describe(Context context) {
            // If either child is null, the text falls back to the plain label, as it does for the
            // template.
            return (first == null || second == null)
                    ? super.describe(context)
                    : ("(" + first.describe(context) + " && " + second.describe(context) + ")");
        }

        @Override
        public void writeFields(DataStream stream) {
            // Preorder: id 1, then the entire first subtree, then the entire second, which
            // readFields consumes in the same order.
            super.writeFields(stream);
            first.writeFields(stream);
            second.writeFields(stream);
        }
    }

    /**
     * Same structure as AndCondition, with id 2 and " || " joining the two descriptions.
     */
    public static final class OrCondition extends Condition {
        public final Condition first;
        public final Condition second;

        public OrCondition(Condition first, Condition second) {
            super(2, R.string.condition_or);
            this.first = first;
            this.second = second;
        }

        @Override
        public String describe(Context context) {
            return (first == null || second == null)
                    ? super.describe(context)
                    : ("(" + first.describe(context) + " || " + second.describe(context) + ")");
        }

        @Override
        public void writeFields(DataStream stream) {
            super.writeFields(stream);
            first.writeFields(stream);
            second.writeFields(stream);
        }
    }

    /**
     * Negates one subtree. Writing requires condition to be non-null. describe wraps the child as
     * "(!child)", so a child labelled A gives "(!(A))".
     */
    public static final class NotCondition extends Condition {
        public final Condition condition;

        public NotCondition(Condition condition) {
            super(3, R.string.condition_not);
            this.condition = condition;
        }

        @Override
        public String describe(Context context) {
            return condition == null ? super.describe(context)
                    : ("(!" + condition.describe(context) + ")");
        }

        @Override
        public void writeFields(DataStream stream) {
            super.writeFields(stream);
            condition.writeFields(stream);
        }
    }

    /**
     * Carries no fields beyond its id, so it is stored as that single int and describes as its
     * label alone. The same holds for every other kind below that does not override writeFields.
     */
    public static final class ScreenOnCondition extends Condition {
        public ScreenOnCondition() {
            super(4, R.string.condition_screen_on);
        }
    }

    public static final class KeyguardOnCondition extends Condition {
        public KeyguardOnCondition() {
            super(5, R.string.condition_keyguard_on);
        }
    }

    public static final class AutoBrightnessCondition extends Condition {
        public AutoBrightnessCondition() {
            super(6, R.string.condition_auto_brightness);
        }
    }

    public static final class AutoRotationCondition extends Condition {
        public AutoRotationCondition() {
            super(7, R.string.condition_auto_rotation);
        }
    }

    public static final class WifiOnCondition extends Condition {
        public WifiOnCondition() {
            super(8, R.string.condition_wifi_on);
        }
    }

    public static final class MobileDataOnCondition extends Condition {
        public MobileDataOnCondition() {
            super(9, R.string.condition_mobile_data_on);
        }
    }

    public static final class LocationOnCondition extends Condition {
        public LocationOnCondition() {
            super(10, R.string.condition_location_on);
        }
    }

    public static final class BluetoothOnCondition extends Condition {
        public BluetoothOnCondition() {
            super(11, R.string.condition_bluetooth_on);
        }
    }

    public static final class NfcOnCondition extends Condition {
        public NfcOnCondition() {
            super(12, R.string.condition_nfc_on);
        }
    }

    public static final class SyncOnCondition extends Condition {
        public SyncOnCondition() {
            super(13, R.string.condition_sync_on);
        }
    }

    public static final class WifiApCondition extends Condition {
        public WifiApCondition() {
            super(14, R.string.condition_wifi_ap_on);
        }
    }

    public static final class AirplaneModeCondition extends Condition {
        public AirplaneModeCondition() {
            super(15, R.string.condition_airplane_mode_on);
        }
    }

    public static final class GestureEnabledCondition extends Condition {
        public GestureEnabledCondition() {
            super(16, R.string.condition_gesture_enabled);
        }
    }

    public static final class KeyEnabledCondition extends Condition {
        public KeyEnabledCondition() {
            super(17, R.string.condition_key_enabled);
        }
    }

    public static final class PowerConnectedCondition extends Condition {
        public PowerConnectedCondition() {
            super(18, R.string.condition_power_connected);
        }
    }

    public static final class WifiConnectedCondition extends Condition {
        public WifiConnectedCondition() {
            super(19, R.string.condition_wifi_connected);
        }
    }

    public static final class NetConnectedCondition extends Condition {
        public NetConnectedCondition() {
            super(20, R.string.condition_net_connected);
        }
    }

    public static final class HeadsetPluggedCondition extends Condition {
        public HeadsetPluggedCondition() {
            super(21, R.string.condition_headset_plugged);
        }
    }

    public static final class UsbPluggedCondition extends Condition {
        public UsbPluggedCondition() {
            super(22, R.string.condition_usb_plugged);
        }
    }

    public static final class MusicActiveCondition extends Condition {
        public MusicActiveCondition() {
            super(23, R.string.condition_music_active);
        }
    }

    public static final class RingingCondition extends Condition {
        public RingingCondition() {
            super(24, R.string.condition_ringing);
        }
    }

    public static final class OffHookCondition extends Condition {
        public OffHookCondition() {
            super(25, R.string.condition_off_hook);
        }
    }

    /**
     * Id 33 even though the kind is listed among the earlier ids. describe shows only the
     * landscape or portrait text, not the condition label.
     */
    public static final class OrientationCondition extends Condition {
        public final boolean landscape;

        public OrientationCondition(boolean landscape) {
            super(33, R.string.condition_orientation);
            this.landscape = landscape;
        }

        @Override
        public String describe(Context context) {
            StringBuilder sb = new StringBuilder();
            sb.append('(').append(context.getString(landscape ? R.string.orientation_landscape : R.string.orientation_portrait)).append(')');
            return sb.toString();
        }

        @Override
        public void writeFields(DataStream stream) {
            super.writeFields(stream);
            stream.writeInt(landscape ? 1 : 0);
        }
    }

    public static final class SoftKeyboardCondition extends Condition {
        public SoftKeyboardCondition() {
            super(34, R.string.condition_soft_keyboard_showing);
        }
    }

    public static final class StatusBarCondition extends Condition {
        public StatusBarCondition() {
            super(35, R.string.condition_status_bar_showing);
        }
    }

    public static final class NavBarCondition extends Condition {
        public NavBarCondition() {
            super(36, R.string.condition_nav_bar_showing);
        }
    }

    public static final class BatteryLevelCondition extends Condition {
        /**
         * Indexed by operatorIndex. The order must stay fixed because stored conditions keep the
         * index, not the symbol.
         */
        public static final String[] OPERATORS = {" == ", " > ", " >= ", " < ", " <= ", " != "};
        public final int operatorIndex;
        public final int level;

        /**
         * Used only for the getAllTypes template, which marks both fields with -1.
         */
        private BatteryLevelCondition() {
            this(-1, -1);
        }

        public BatteryLevelCondition(int operatorIndex, int level) {
            super(26, R.string.condition_battery_level);
            this.operatorIndex = operatorIndex;
            this.level = level;
        }

        @Override
        public String describe(Context context) {
            // operatorIndex must lie in 0..5. For example, index 2 with level 30 gives "(label >=
            // 30)".
            return "(" + super.getLabel(context) + OPERATORS[operatorIndex] + level + ")";
        }

        @Override
        public void writeFields(DataStream stream) {
            super.writeFields(stream);
            stream.writeInt(operatorIndex).writeInt(level);
        }
    }

    /**
     * Compares two integer expressions that are kept as text. Each side is parsed into an
     * Expression on first use and cached in its evaluator field, so later checks reuse the parse.
     */
    public static final class VariableCondition extends Condition {
        private Expression leftEvaluator;
        private Expression rightEvaluator;
        public final String leftExpression;
        public final String operator;
        public final String rightExpression;
        /**
         * A list of symbols with surrounding spaces. check matches the bare operator string
         * instead.
         */
        public static final String[] OPERATORS = {" == ", " > ", " >= ", " < ", " <= ", " != "};

        private VariableCondition() {
            this(null, null, null);
        }

        /**
         * Arguments are evaluated left to right, so the three strings are read as left, operator,
         * right, the writeFields order.
         */
        private VariableCondition(DataStream stream) {
            this(stream.readStringSafe(), stream.readString(), stream.readStringSafe());
        }

        public VariableCondition(String leftExpression, String operator, String rightExpression) {
            super(37, R.string.condition_variable);
            this.leftEvaluator = null;
            this.rightEvaluator = null;
            this.leftExpression = leftExpression;
            this.operator = operator;
            this.rightExpression = rightExpression;
        }

        /**
         * Parses leftExpression only once, on the first call. Later calls evaluate the cached
         * Expression against the given resolver.
         */
        private int leftValue(Expression.VariableResolver resolver) {
            if (leftEvaluator == null) {
                leftEvaluator = Expression.parse(leftExpression);
            }
            return leftEvaluator.evaluate(resolver);
        }

        private int rightValue(Expression.VariableResolver resolver) {
            if (rightEvaluator == null) {
                rightEvaluator = Expression.parse(rightExpression);
            }
            return rightEvaluator.evaluate(resolver);
        }

        @Override
        public String describe(Context context) {
            // A template with no left expression shows the label. Otherwise, left "x+1", operator
            // "<" and right "5" give "((x+1) < (5))".
            return leftExpression == null
                    ? super.describe(context)
                    : "((" + leftExpression + ") " + operator + " (" + rightExpression + "))";
        }

        @Override
        public void writeFields(DataStream stream) {
            super.writeFields(stream);
            stream.writeText(leftExpression).writeString(operator).writeText(rightExpression);
        }

        /**
         * Each branch evaluates the left side and then the right. An operator other than the six
         * bare symbols throws a RuntimeException and no comparison is made.
         */
        public boolean check(Expression.VariableResolver resolver) {
            switch (operator) {
                case "<":
                    return leftValue(resolver) < rightValue(resolver);
                case ">":
                    return leftValue(resolver) > rightValue(resolver);
                case "!=":
                    return leftValue(resolver) != rightValue(resolver);
                case "<=":
                    return leftValue(resolver) <= rightValue(resolver);
                case "==":
                    return leftValue(resolver) == rightValue(resolver);
                case ">=":
                    return leftValue(resolver) >= rightValue(resolver);
                default:
                    throw new RuntimeException("Invalid operator: " + operator);
            }
        }
    }

    /**
     * Tests the focused app by package name. The template from getAllTypes has a null name.
     */
    public static final class AppFocusedCondition extends Condition {
        public final String packageName;

        private AppFocusedCondition() {
            this(null);
        }

        public AppFocusedCondition(String packageName) {
            super(32, R.string.condition_app_focused);
            this.packageName = packageName;
        }

        @Override
        public String describe(Context context) {
            String label = packageName;
            try {
                // Any failure in looking up the label, including a null name, is logged and the
                // raw package name is used instead. An unresolvable "a.b" therefore shows as "(a.b
                // <focused text>)".
                label = AppCatalog.getInstance(context).getApplicationLabel(packageName).toString();
            } catch (Throwable t) {
                DebugLog.info(t.toString());
            }
            return "(" + label + " " + context.getString(R.string.focused) + ")";
        }

        @Override
        public void writeFields(DataStream stream) {
            super.writeFields(stream);
            stream.writeString(packageName);
        }
    }

    /**
     * A time window given as hour and minute pairs. Here the values are only stored, written and
     * described.
     */
    public static final class TimePeriodCondition extends Condition {
        public final int startHour;
        public final int startMinute;
        public final int endHour;
        public final int endMinute;

        private TimePeriodCondition() {
            this(0, 0, 0, 0);
        }

        public TimePeriodCondition(int startHour, int startMinute, int endHour, int endMinute) {
            super(27, R.string.condition_time_period);
            this.startHour = startHour;
            this.startMinute = startMinute;
            this.endHour = endHour;
            this.endMinute = endMinute;
        }

        private TimePeriodCondition(DataStream stream) {
            this(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
        }

        @Override
        public String describe(Context context) {
            // Each value below 10 gets a leading zero. Start 7:05 and end 18:30 give "(07:05 -
            // 18:30)".
            return (startHour < 10 ? "(0" : "(") + startHour
                    + (startMinute < 10 ? ":0" : ":") + startMinute
                    + (endHour < 10 ? " - 0" : " - ") + endHour
                    + (endMinute < 10 ? ":0" : ":") + endMinute + ")";
        }

        @Override
        public void writeFields(DataStream stream) {
            super.writeFields(stream);
            stream.writeInt(startHour).writeInt(startMinute).writeInt(endHour).writeInt(endMinute);
        }
    }

    /**
     * Keeps the selection as one int that is written and read unchanged. Only
     * DateUtil.formatWeekdays interprets it, for display.
     */
    public static final class DaysOfWeekCondition extends Condition {
        public final int daysOfWeek;

        private DaysOfWeekCondition() {
            this(0);
        }

        public DaysOfWeekCondition(int daysOfWeek) {
            super(28, R.string.condition_in_days_of_week);
            this.daysOfWeek = daysOfWeek;
        }

        @Override
        public String describe(Context context) {
            return "(" + this.getLabel(context) + "(" + DateUtil.formatWeekdays(daysOfWeek) + "))";
        }

        @Override
        public void writeFields(DataStream stream) {
            super.writeFields(stream);
            stream.writeInt(daysOfWeek);
        }
    }

    /**
     * Like DaysOfWeekCondition, but formatted through DateUtil.formatDays, which also takes the
     * Context.
     */
    public static final class DaysOfMonthCondition extends Condition {
        public final int daysOfMonth;

        public DaysOfMonthCondition() {
            this(0);
        }

        public DaysOfMonthCondition(int daysOfMonth) {
            super(29, R.string.condition_in_days_of_month);
            this.daysOfMonth = daysOfMonth;
        }

        @Override
        public String describe(Context context) {
            return "(" + this.getLabel(context) + "(" + DateUtil.formatDays(context, daysOfMonth) + "))";
        }

        @Override
        public void writeFields(DataStream stream) {
            super.writeFields(stream);
            stream.writeInt(daysOfMonth);
        }
    }

    /**
     * Likewise a single int, rendered for display by DateUtil.formatMonths.
     */
    public static final class MonthsCondition extends Condition {
        public final int months;

        public MonthsCondition() {
            this(0);
        }

        public MonthsCondition(int months) {
            super(30, R.string.condition_in_months);
            this.months = months;
        }

        @Override
        public String describe(Context context) {
            return "(" + this.getLabel(context) + "(" + DateUtil.formatMonths(months) + "))";
        }

        @Override
        public void writeFields(DataStream stream) {
            super.writeFields(stream);
            stream.writeInt(months);
        }
    }

    /**
     * Exists only so stored id-31 data can be read. readFields upgrades it straight away, so it
     * never comes out of read. Its writeFields would still produce id 31 with the raw SSID.
     */
    public static final class LegacyWifiSsidCondition extends Condition {
        public final String ssid;

        private LegacyWifiSsidCondition(String ssid) {
            super(31, R.string.condition_wifi_connected_to);
            this.ssid = ssid;
        }

        @Override
        public String describe(Context context) {
            return "(" + this.getLabel(context) + ": " + ssid + ")";
        }

        @Override
        public void writeFields(DataStream stream) {
            super.writeFields(stream);
            stream.writeString(ssid);
        }

        public WifiSsidCondition upgrade() {
            return new WifiSsidCondition(ssid);
        }
    }

    /**
     * Stores the SSID Uri-encoded, so the stream holds only characters that Uri.encode leaves as
     * they are. For example, "My Net" is written as "My%20Net" and decoded back when read.
     */
    public static final class WifiSsidCondition extends Condition {
        public final String ssid;

        private WifiSsidCondition() {
            this((String) null);
        }

        public WifiSsidCondition(DataStream stream) {
            this(Uri.decode(stream.readString()));
        }

        public WifiSsidCondition(String ssid) {
            super(38, R.string.condition_wifi_connected_to);
            this.ssid = ssid;
        }

        @Override
        public String describe(Context context) {
            return "(" + this.getLabel(context) + ": " + ssid + ")";
        }

        @Override
        public void writeFields(DataStream stream) {
            super.writeFields(stream);
            stream.writeString(Uri.encode(ssid));
        }
    }

    /**
     * Id 0 has no case in readFields, so an InvalidCondition that is written and read again comes
     * back as InvalidCondition through the default branch.
     */
    public static final class InvalidCondition extends Condition {
        public InvalidCondition() {
            super(0, R.string.condition_invalid);
        }
    }
}
