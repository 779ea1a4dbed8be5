/*
 * Models every user-assignable action as a subclass of Action, identified by the integer actionId
 * and carrying a string and a drawable resource for its default label and icon. Each subclass's
 * writeTo writes the id and then its own fields into a DataStream; readAction reads the id, picks
 * the matching constructor, which must read those fields back in the same order, and turns several
 * older ids into their current classes on the spot. The same stream format carries actions inside
 * a Parcel, inside a hex string built with TextDataBuffer, and inside the broadcast Intent built
 * by sendInternal. getAllActions and createSet supply the choosable actions, while getLabel,
 * getIcon and describeTo build what the user sees. Static stores hold icon files, gesture
 * recordings, custom panels and saved multi-actions.
 */
package app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.util.Pair;
import android.view.KeyEvent;

import com.landetro.xedge.R;

import app.drawable.BadgeDrawable;
import app.drawable.GridDrawable;
import app.drawable.LayeredStackDrawable;
import app.drawable.MotionSnapshot;
import app.drawable.ScaledOverlayDrawable;
import app.util.ActionBundle;
import app.util.AppCatalog;
import app.util.AppConstants;
import app.util.AppUtils;
import app.util.BinaryData;
import app.util.BrightnessSettings;
import app.util.DataStream;
import app.util.DebugLog;
import app.util.Expression;
import app.util.FileStore;
import app.util.PackageUtils;
import app.util.ParcelStream;
import app.util.PersistentStringMap;
import app.util.SafeHandler;
import app.util.Storable;
import app.util.TextDataBuffer;
import app.util.UserHelper;
import app.util.VariableValue;
import app.util.VolumeHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Base class of all actions. An action is identified by its id and is serialized
 * through a {@link DataStream}, a Parcel or a hex string.
 */
public abstract class Action implements AppConstants, Parcelable {
    /**
     * Created on the first call to getDefault and handed out from then on; readAction, CREATOR,
     * fromString and getAllActions all use this one object whenever they need the id 0 action.
     */
    private static DefaultAction defaultInstance;
    /**
     * Created lazily by getNoneAction(), then reused: readAction, GestureSetAction and
     * RepeatAction all share this one instance for id 1.
     */
    private static NoneAction noneInstance;

    /**
     * PERFORM_ACTION is the intent action of the broadcast that sendInternal builds. PERFORM is
     * the action named in the command line from toShellCommand, where the encoded action travels
     * in the string extra "data". Both start with PREFIX, which comes from the AppConstants
     * interface this class implements.
     */
    public static final String
            PERFORM_ACTION = PREFIX + "PERFORM_ACTION",
            PERFORM = PREFIX + "PERFORM";

    /**
     * Zero-length result that createSet returns for an unknown flag value; it is shared, so those
     * callers all get the same empty array.
     */
    private static final Action[] EMPTY_ACTIONS = new Action[0];

    /**
     * Catalog of choosable actions, built on the first call to getAllActions and then kept for the
     * life of the process; createSet only ever filters copies of it.
     */
    private static Action[] allActions = null;

    /**
     * Subclasses pass their fixed id together with the resources that the base getLabel and
     * getIcon resolve. The id is what writeTo writes first and what readAction switches on, so a
     * new subclass needs an id that readAction maps back to it.
     */
    protected Action(int actionId, int nameRes, int iconRes) {
        this.actionId = actionId;
        this.nameRes = nameRes;
        this.iconRes = iconRes;
    }

    public static DefaultAction getDefault() {
        // Builds the DefaultAction only on the first call, so later calls return that same object.
        if (defaultInstance == null) defaultInstance = new DefaultAction();
        return defaultInstance;
    }

    /**
     * Rebuilds an action from a Parcel by reading the stream that writeToParcel filled: readAction
     * takes the id and then that class's fields. When the stream reports it cannot be read, the
     * default action is returned instead, and the stream is released in both cases before
     * returning.
     */
    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel in) {
            ParcelStream stream = new ParcelStream(in);
            Action action = stream.isReadable() ? readAction(stream) : getDefault();
            stream.release();
            return action;
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Writes through the same writeTo used by every other carrier, so the Parcel holds the id
     * followed by the subclass fields; the stream is closed once the action is written, and
     * CREATOR reads it back.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        ParcelStream stream = new ParcelStream(dest).asWriter();
        writeTo(stream);
        stream.close();
    }

    /** Id of this action. */
    public final int actionId;

    /**
     * String resource of the default label. It is package-private so the command actions can print
     * the plain resource text in describeTo instead of their own getLabel, which appends the whole
     * script.
     */
    final int nameRes;

    /** Drawable resource id of the icon of this action. */
    public final int iconRes;

    /**
     * Reverses encode: the hex string becomes bytes, the bytes are loaded into a TextDataBuffer,
     * and readAction rebuilds the action, so every id rule there applies here too, legacy
     * conversions and unknown ids becoming the default included. A null code gives the default
     * action; the buffer is cleared once the action has been read.
     */
    public static Action fromString(String code) {
        if (code == null) return getDefault();
        byte[] data = AppUtils.hexToBytes(code);
        TextDataBuffer buffer = new TextDataBuffer();
        buffer.setBytes(data);
        Action action = buffer.readAction();
        buffer.clear();
        return action;
    }

    /**
     * Builds a command line for the Android am tool that broadcasts PERFORM with the encoded
     * action in the extra "data"; an action whose encoding is H becomes am broadcast -a followed
     * by the prefixed PERFORM value, then -e data H.
     */
    public static String toShellCommand(Action action) {
        String dataText = encode(action);
        return "am broadcast -a " + PERFORM + " -e data " + dataText;
    }

    public static String encode(Action action) {
        // Writes the action with writeAction into a newly allocated TextDataBuffer and returns its
        // bytes as hex text, the form fromString accepts.
        return AppUtils.bytesToHex(new TextDataBuffer().allocate().writeAction(action).toByteArray());
    }

    private static void sendNow(Context context, Action action) {
        // Target of the delayed post from sendDelayed; it only forwards to send, so the delayed
        // path keeps the same id filter and the user 0 route.
        send(context, action);
    }

    public static void send(Context context, Action action) {
        // Sends for user 0, so sendInternal skips the per-user attempt and uses a plain
        // sendBroadcast.
        sendInternal(context, action, 0);
    }

    static void sendInternal(Context context, Action action, int userId) {
        // Packs the action into an Intent with action PERFORM_ACTION and broadcasts it. The ids
        // filtered out below belong to the default, none, pie, delay, slide-adjust,
        // gesture-pointer and gesture-set classes, judging by the ids those classes pass to the
        // constructor.
        int id = action.actionId;
        // These actions are never sent by broadcast.
        if (id == 0 || id == 1 || id == 51 || id == 54 || id == 68 || id == 106 || id == 107) return;
        // setPackage limits delivery to receivers in the package named android instead of any app
        // that listens for this action.
        Intent i = new Intent(PERFORM_ACTION).setPackage("android");
        // The action goes into the Intent through ActionBundle between start and save; this must
        // happen before either broadcast call below so both paths carry it.
        new ActionBundle(i).start().writeAction(action).save();
        // A non-zero user id first tries a broadcast as the system user handle from UserHelper; if
        // that throws, the error is logged and the plain sendBroadcast below runs instead. With
        // user 0 the try block is skipped entirely.
        if (userId != 0) try {
            context.sendBroadcastAsUser(i, UserHelper.getSystemHandle());
            return;
        } catch (Throwable e) {
            DebugLog.info(e.toString());
        }
        context.sendBroadcast(i);
    }

    public static void sendDelayed(final Context context, final Action action, final long delay) {
        // Posts a send to the main thread's handler after delay milliseconds; the lambda keeps the
        // context and the action until it runs, and nothing here cancels a pending post.
        SafeHandler.getMainHandler().postDelayed(() -> sendNow(context, action), delay);
    }

    /** Create a set of defined actions by flags. */
    public static Action[] createSet(int flags) {
        // Each flag maps to a set of ids to leave out of the full catalog; flags 0 and 5 keep
        // everything, and any other unknown value logs and returns the shared empty array. For
        // known flags the result is a new array holding the shared catalog instances, in catalog
        // order.
        Action[] actions;
        switch (flags) {
            case 0:
            case 5:
                actions = filterActions(null);
                break;

            // Flag 1 drops the pie, slide-adjust, gesture-pointer, gesture-set, delay and abort
            // actions, which are the ids filtered in sendInternal minus default and none, plus
            // abort.
            case 1:
                actions = filterActions(new int[] { 51, 68, 106, 107, 54, 102 });
                break;

            // Flag 2 only drops the delay and abort actions.
            case 2:
                actions = filterActions(new int[] { 54, 102 });
                break;

            // Flag 3 drops ten ids: default, none, pie, slide-adjust, gesture-pointer,
            // gesture-set, successive-adjust, shortcut-intent, delay and abort.
            case 3:
                actions = filterActions(new int[] { 0, 1, 51, 68, 106, 107, 86, 78, 54, 102 });
                break;

            // Flag 4 is flag 3 without the shortcut-intent, delay and abort exclusions, so those
            // three stay in the list.
            case 4:
                actions = filterActions(new int[] { 0, 1, 51, 68, 106, 107, 86 });
                break;

            // Flag 6 keeps the none action but drops the default one, together with pie,
            // slide-adjust, gesture-pointer, gesture-set, delay and abort.
            case 6:
                actions = filterActions(new int[] { 0, 51, 68, 106, 107, 54, 102 });
                break;

            // Flag 7 drops only default, none and the collection action with id 79.
            case 7:
                actions = filterActions(new int[] { 0, 1, 79 });
                break;
            default:
                DebugLog.info("Unknown flag!");
                actions = EMPTY_ACTIONS;
        }
        return actions;
    }

    /**
     * Copies the catalog into a new array, dropping null slots (entries that were not created for
     * the running SDK) and every action whose id is in except. A null or empty except keeps every
     * non-null entry. For example, except {54, 102} removes the delay and abort actions and keeps
     * the rest in catalog order.
     */
    private static Action[] filterActions(int[] except) {
        Action[] actions = getAllActions();
        ArrayList<Action> result = new ArrayList<>(actions.length);
        if (except != null && except.length != 0) {
            for (Action a : actions) if (a != null && AppUtils.indexOf(except, a.actionId) == -1) result.add(a);
        } else {
            for (Action a : actions) if (a != null) result.add(a);
        }
        return result.toArray(new Action[result.size()]);
    }

    /**
     * Strips EditableAction wrappers, which are the only class here using id 72, until the action
     * underneath is reached. For an editable around an editable around the home action, two passes
     * return the home action; an action that is not editable comes back unchanged.
     */
    public static Action unwrap(Action action) {
        while (action.actionId == 72) action = ((EditableAction) action).inner;
        return action;
    }

    /**
     * Builds the catalog once, choosing the SDK-dependent entries at that moment. The array order
     * is the order createSet returns. On older releases some slots are null; the only caller,
     * filterActions, skips them.
     */
    private static Action[] getAllActions() {
        if (allActions == null) {
            int sdk = Build.VERSION.SDK_INT;
            // Toggle and cyclable entries are created in their neutral state, 0 or -1, so the
            // catalog shows the plain name and icon and a concrete variant comes later from
            // withSub. Below SDK 24 the split-screen slot is null and the older screenshot class
            // takes the place of the mode-based one.
            allActions = new Action[] {
                    getDefault(),
                    getNoneAction(),
                    new GestureSetAction(),
                    new BackAction(),
                    new HomeAction(),
                    new RecentAppsAction(),
                    new MenuAction(),
                    new SleepWakeAction(),
                    new DismissKeyguardAction(),
                    new MediaControlAction(-1),
                    new NotificationsPanelAction(),
                    new QuickSettingsPanelAction(),
                    sdk >= 24 ? new SplitScreenAction() : null,
                    sdk >= 24 ? new ScreenshotAction(0) : new ScreenshotLegacyAction(),
                    new FastScrollAction(),
                    new RotateScreenAction(),
                    new SoftKeyboardAction(0),
                    new ContentAction(-1),
                    new ClipboardAction(),
                    new UniversalCopyAction(),
                    new RingerModeAction(),
                    new AutoBrightnessAction(0),
                    new AutoRotationAction(0),
                    new WifiAction(0),
                    new MobileDataAction(0),
                    new LocationAction(0),
                    new BluetoothAction(0),
                    new NfcAction(0),
                    new SyncAction(0),
                    new WifiApAction(0),
                    new AirplaneModeAction(0),
                    new ImmersiveStatusBarAction(0),
                    new ImmersiveNavBarAction(0),
                    new KeepScreenOnAction(0),
                    new TorchAction(0),
                    new ScreenFilterAction(0),
                    new GestureRecordAction(0),
                    new GestureEnabledAction(0),
                    new KeyEnabledAction(0),
                    new GameModeAction(0),
                    new LastAppAction(),
                    new PreviousAppAction(),
                    new NextAppAction(),
                    new FinishActivityAction(),
                    new KillForegroundAppAction(),
                    new KillCustomAppAction(null),
                    new AppOptionMenuAction(),
                    new ClearBackgroundAppsAction(),
                    new RefreezeAction(),
                    new PowerMenuAction(),
                    new RebootAction(),
                    new SoftRebootAction(),
                    new ShutdownAction(),
                    new ShortcutsPanelAction(),
                    new CustomPanelAction(),
                    new AppsDrawerAction(),
                    new FreezerAction(),
                    new RunningAppsAction(),
                    new SideBarAction(-1),
                    new FloatingWidgetAction(),
                    new KeyEventAction(),
                    new GestureInjectAction(),
                    new InjectTextAction(),
                    new VibrateAction(),
                    new PlaySoundAction(),
                    new NotifyAction(),
                    new ToastAction(),
                    new SpeechAction(),
                    new ReadClipboardAction(),
                    new PenAction(),
                    new PieAction(),
                    new SlideAdjustAction(-1),
                    new GesturePointerAction(0),
                    new SuccessiveAdjustAction(),
                    new VolumeLevelAction(),
                    new AppAction(),
                    new ComponentAction(),
                    new ShortcutIntentAction(),
                    new DelayAction(),
                    new CommandAction(),
                    new SetVariableAction(),
                    new AbortAction(),
                    new StopAllAction(),
                    new RepeatAction(),
                    new ConditionalAction(),
                    new MultiAction(),
                    new SavedMultiAction(),
                    new CollectionAction(),
                    new EditableAction(),
            };
        }
        return allActions;
    }

    /** The shared instance of the "none" action. */
    public static NoneAction getNoneAction() {
        // Besides the users listed at the field, ConditionalAction fills missing branches with
        // this instance and SavedMultiActionRef uses it for a missing id. Checks elsewhere compare
        // actionId with 1 rather than testing for this object.
        if (noneInstance == null) noneInstance = new NoneAction();
        return noneInstance;
    }

    public void writeTo(DataStream stream) {
        // Base layout: the id alone. Every subclass with fields calls this first and then appends
        // its fields; the reading constructors begin after the id, because readAction has already
        // consumed it to choose the class.
        stream.writeInt(actionId);
    }

    public static Action readAction(DataStream data) {
        // Reads one id and dispatches to the class for it; constructors that take data read that
        // class's fields straight after. Several older ids are read in their old layout and
        // converted on the spot, so writing the result back uses the newer id and layout.
        int id = data.readInt();
        switch (id) {
            // 65535 is the BroadcastAction id, used for internal events sent through send; that
            // class is not part of the catalog.
            case 65535: return new BroadcastAction(data);
            // Ids 0 and 1 return the shared instances and read nothing more, since their writeTo
            // writes only the id.
            case 0: return getDefault();
            case 1: return getNoneAction();
            case 2: return new BackAction();
            case 3: return new HomeAction();
            case 4: return new RecentAppsAction();
            case 5: return new MenuAction();
            // Reads the sleep/wake state that SleepWakeAction.writeTo appends: 0 switches, 1
            // sleeps, 2 wakes.
            case 6: return new SleepWakeAction(data.readInt());
            // Ids 7 and 8 carry no fields. They become a volume action with stream -1 and volume
            // -1 (up) or -2 (down), converted like id 60.
            case 7: return new VolumeAction(-1, -1).toVolumeLevel();
            case 8: return new VolumeAction(-1, -2).toVolumeLevel();
            // Ids 9 to 14 still build their own play/pause, stop, previous, next and brightness
            // classes without conversion; none of these classes appears in the catalog.
            case 9: return new MediaPlayPauseAction();
            case 10: return new MediaStopAction();
            case 11: return new MediaPreviousAction();
            case 12: return new MediaNextAction();
            case 13: return new BrightnessUpAction();
            case 14: return new BrightnessDownAction();
            case 15: return new NotificationsPanelAction();
            case 16: return new QuickSettingsPanelAction();
            // Id 17 keeps its own screenshot class, the same one getAllActions offers below SDK
            // 24.
            case 17: return new ScreenshotLegacyAction();
            // Id 18 carries no field and gives a ringer action with mode 0; written back, it uses
            // id 70 and appends that mode.
            case 18: return new RingerModeAction();
            case 19: return new AutoBrightnessAction(data.readInt());
            case 20: return new AutoRotationAction(data.readInt());
            case 21: return new WifiAction(data.readInt());
            case 22: return new MobileDataAction(data.readInt());
            case 23: return new LocationAction(data.readInt());
            case 24: return new BluetoothAction(data.readInt());
            case 25: return new NfcAction(data.readInt());
            case 26: return new SyncAction(data.readInt());
            case 27: return new WifiApAction(data.readInt());
            case 28: return new AirplaneModeAction(data.readInt());
            case 29: return new ImmersiveNavBarAction(data.readInt());
            case 30: return new KeepScreenOnAction(data.readInt());
            case 31: return new GestureRecordAction(data.readInt());
            case 32: return new TorchAction(data.readInt());
            case 33: return new ScreenFilterAction(data.readInt());
            case 34: return new GestureEnabledAction(data.readInt());
            case 35: return new KeyEnabledAction(data.readInt());
            case 36: return new LastAppAction();
            case 37: return new KillForegroundAppAction();
            case 38: return new ClearBackgroundAppsAction();
            case 39: return new PenAction();
            case 40: return new ShortcutsPanelAction();
            // Id 41 has no fields and becomes the apps drawer with panel 0, which is written back
            // as id 82.
            case 41: return new AppsDrawerLegacyAction().toAppsDrawer();
            case 42: return new FreezerAction();
            case 43: return new PowerMenuAction();
            case 44: return new RebootAction();
            case 45: return new SoftRebootAction();
            case 46: return new ShutdownAction();
            // Id 47 stays a PackageAction holding only the package name; it is not turned into an
            // AppAction.
            case 47: return new PackageAction(data);
            case 48: return new ComponentAction(data);
            // Id 49 is read in the shortcut layout (intent URI, Uri-encoded label, icon name,
            // package) and converted to the id 78 ShortcutIntentAction with the same four values.
            case 49: return new ShortcutAction(data).toIntentAction();
            // Id 50 stores a saved multi-action as a hex string; resolve parses it, so "1a" gives
            // SavedMultiAction 26, written back as id 84, and a null string gives the none action.
            case 50: return new SavedMultiActionRef(data.readString()).resolve();
            case 51: return new PieAction();
            // Id 52 holds key code and click type only; the converted id 105 action gets meta
            // state 0.
            case 52: return new KeyEventLegacyAction(data).toKeyEvent();
            case 53: return new GestureInjectAction(data);
            case 54: return new DelayAction(data);
            case 55: return new RunningAppsAction();
            // Ids 56 to 58 read Uri-encoded text in the old layout and convert to the id 108, 109
            // and 110 classes; the notify and speech readers turn a missing string into an empty
            // one.
            case 56: return new InjectTextLegacyAction(data).toInjectText();
            case 57: return new NotifyLegacyAction(data).toNotify();
            // A legacy speech entry without text becomes a SpeechAction with empty text, which
            // shows the stop-speech label and icon instead of the plain speech name.
            case 58: return new SpeechLegacyAction(data).toSpeech();
            case 59: return new ReadClipboardAction();
            // Id 60 reads stream type and volume and maps to VolumeLevelAction with target stream
            // + 3; stream 0 with volume -2 becomes target 3 with amount -2.
            case 60: return new VolumeAction(data).toVolumeLevel();
            // Id 61 is not converted: it stays a CommandTextAction with its checked flag and
            // Uri-encoded text, and toCommandAction gives the id 100 form when needed.
            case 61: return new CommandTextAction(data);
            case 62: return new ConditionalAction(data);
            case 63: return new MultiAction(data);
            case 64: return new FastScrollAction(data.readInt());
            case 65: return new SideBarAction(data.readInt());
            case 66: return new PreviousAppAction();
            case 67: return new NextAppAction();
            case 68: return new SlideAdjustAction(data.readInt());
            // Id 69 reads its intent through ShortcutUriAction.parseUri, which handles the
            // space-count form of text streams, and is then converted to id 78.
            case 69: return new ShortcutUriAction(data).toIntentAction();
            case 70: return new RingerModeAction(data.readInt());
            case 71: return new AppOptionMenuAction();
            case 72: return new EditableAction(data);
            case 73: return new ImmersiveStatusBarAction(data.readInt());
            case 74: return new RotateScreenAction(data.readInt());
            case 75: return new DismissKeyguardAction();
            case 76: return new IntentAction(data);
            case 77: return new KillCustomAppAction(data.readString());
            case 78: return new ShortcutIntentAction(data);
            // Id 80 carries no field and maps to the gesture-pointer action with index 0; writing
            // it back uses id 106 and appends that index.
            case 80: return new GesturePointerAction(0);
            case 81: return new RefreezeAction();
            case 82: return new AppsDrawerAction(data.readInt());
            case 83: return new CustomPanelAction(data.readInt());
            case 84: return new SavedMultiAction(data.readInt());
            case 85: return new SoftKeyboardAction(data.readInt());
            // Reads target, then any non-zero int as increase = true;
            // SuccessiveAdjustAction.writeTo writes 1 or 0 in that same order.
            case 86: return new SuccessiveAdjustAction(data.readInt(), data.readInt() != 0);
            case 87: return new ContentAction(data.readInt());
            case 88: return new SetVariableAction(data);
            case 89: return new VolumeLevelAction(data.readInt(), data.readInt());
            case 90: return new ClipboardAction();
            case 91: return new ToastLegacyAction(data).toToast();
            case 92: return new VibrateAction(data.readInt());
            case 93: return new PlaySoundAction(data);
            case 94: return new FloatingWidgetAction(data.readInt());
            case 95: return new ScreenshotAction(data.readInt());
            case 96: return new SplitScreenAction();
            case 97: return new GameModeAction(data.readInt());
            case 98: return new UniversalCopyAction();
            case 99: return new FinishActivityAction();
            case 100: return new CommandAction(data);
            case 101: return new RepeatAction(data);
            case 102: return new AbortAction();
            case 104: return new MediaControlAction(data.readInt());
            case 105: return new KeyEventAction(data);
            case 106: return new GesturePointerAction(data.readInt());
            // Reads exactly five nested actions, one for each GESTURE_LABELS slot.
            case 107: return new GestureSetAction(data);
            case 108: return new InjectTextAction(data);
            case 109: return new NotifyAction(data);
            case 110: return new SpeechAction(data);
            case 111: return new ToastAction(data);
            case 112: return new StopAllAction();
            case 113: return new ActivityComponentAction(data);
            case 114: return new ActivityIntentAction(data);
            case 115: return new AppAction(data);
            default:
                // Unknown ids are only logged; the caller gets the default action and nothing more
                // is read for this entry.
                DebugLog.info("Unknown action id: " + id);
                return getDefault();
        }
    }

    /** Get a description of this action */
    public final StringBuilder describe(Context context) {
        // Starts the recursive describeTo with an empty indent and returns the filled builder.
        StringBuilder sb = new StringBuilder();
        describeTo(sb, context, "");
        return sb;
    }

    protected StringBuilder describeTo(StringBuilder result, Context context, String indent) {
        // Default description: the indent followed by getLabel. Container actions call this on
        // their children with a deeper indent and add newlines between them, so an override must
        // append to result and return that same builder for the chaining to hold.
        return result.append(indent).append(getLabel(context));
    }

    /** Get and returns the icon of this action. */
    public Drawable getIcon(Context context) {
        // Loads iconRes through the theme-less Resources.getDrawable; subclasses with states swap
        // in other resources or composite drawables.
        return context.getResources().getDrawable(iconRes);
    }

    /** Get and returns the label of this action. */
    public CharSequence getLabel(Context context) {
        // Text of nameRes; most subclasses override getLabel to add their fields to this name.
        return context.getText(this.nameRes);
    }

    public Drawable getIconDrawable(Context context) {
        // Plain icon meant for use inside another action's composite icon. The multi, saved multi,
        // custom panel and conditional actions override it to return their resource icon instead
        // of their stacked or grid drawable.
        return this.getIcon(context);
    }

    /** Get the plain label from the name resource. */
    public CharSequence getLabelText(Context context) {
        // Resolves nameRes directly; no class here overrides it, so it gives the plain name even
        // where getLabel shows fields or a custom label.
        return context.getText(this.nameRes);
    }

    @Override
    public String toString() {
        // Id only, so it can be logged without a Context.
        return "Action<" + actionId + ">";
    }

    /**
     * Id 79 with no fields; it is in the catalog, left out by createSet flag 7, and readAction has
     * no case that builds it.
     */
    private static final class CollectionAction extends Action {
        private CollectionAction() {
            super(79, R.string.action_action_collection, R.drawable.ic_action_collection);
        }
    }

    /**
     * Names one activity of one user, id 113. Label and icon come from AppCatalog's per-user
     * lookups; with a null className neither lookup runs and the resource label and icon are used.
     */
    public static final class ActivityComponentAction extends LabeledAction {
        public final String packageName;
        public final String className;
        public final int userId;

        private ActivityComponentAction(DataStream data) {
            // Reads package, class and user id in the order writeTo writes them.
            this(data.readString(), data.readString(), data.readInt());
        }

        public ActivityComponentAction(String packageName, String className, int userId) {
            super(113, R.string.action_activity, R.drawable.ic_activity);
            this.packageName = packageName;
            this.className = className;
            this.userId = userId;
        }

        @Override
        protected CharSequence resolveLabel(Context context) {
            // When the catalog lookup throws, the fallback text is the package, the class name
            // relative to it, PackageUtils.nameSuffix, the user id and a closing parenthesis. A
            // null className returns null, which LabeledAction replaces with the resource label.
            if (this.className != null) try {
                return AppCatalog.getInstance(context).getActivityLabelAsUser(packageName, className, userId);
            } catch (Throwable e) {
                String name = PackageUtils.relativeClassName(packageName, className);
                return packageName + "/" + name + PackageUtils.nameSuffix + userId + ")";
            }
            return null;
        }

        @Override protected StringBuilder describeTo(StringBuilder result, Context context, String indent) {
            // With a class set, the description gets a second line, four spaces deeper, showing
            // package/class and the user id.
            if (className == null) return super.describeTo(result, context, indent);
            String name = PackageUtils.relativeClassName(packageName, className);
            result.append(indent).append(getLabel(context)).append('\n').append(indent).append("    ")
                    .append(packageName).append('/').append(name).append(PackageUtils.nameSuffix).append(userId).append(')');
            return result;
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeString(packageName).writeString(className).writeInt(userId);
        }

        /**
         * Null className returns null, so LabeledAction falls back to the activity resource icon;
         * a lookup that throws has the same effect.
         */
        @Override protected Drawable resolveIcon(Context context) throws PackageManager.NameNotFoundException {
            if (this.className != null) {
                return AppCatalog.getInstance(context).getActivityIconAsUser(packageName, className, userId);
            }
            return null;
        }
    }

    /**
     * Activity chosen by a full Intent for one user, id 114; the intent travels as its URI text.
     */
    public static final class ActivityIntentAction extends LabeledAction {
        public final Intent intent;
        public final int userId;

        public ActivityIntentAction(Intent intent, int userId) {
            super(114, R.string.action_activity, R.drawable.ic_activity);
            this.intent = intent;
            this.userId = userId;
        }

        private ActivityIntentAction(DataStream data) {
            // The intent URI comes first, read by ShortcutIntentAction.parseIntent, which returns
            // null when parsing fails; the user id follows.
            this(ShortcutIntentAction.parseIntent(data), data.readInt());
        }

        @Override
        protected CharSequence resolveLabel(Context context) {
            if (intent != null) try {
                return AppCatalog.getInstance(context).getIntentLabelAsUser(intent, userId);
            } catch (Throwable e) {
                String target = PackageUtils.intentTarget(intent);
                return target + PackageUtils.nameSuffix + userId + ")";
            }
            return null;
        }

        /**
         * Reduces the intent to its explicit component and keeps the user. It returns null when
         * there is no intent or the intent names no component, so callers must check the result.
         */
        public Action toActivityComponentAction() {
            if (intent != null) {
                ComponentName component = intent.getComponent();
                if (component != null) {
                    return new ActivityComponentAction(
                            component.getPackageName(), component.getClassName(), userId);
                }
            }
            return null;
        }

        @Override protected StringBuilder describeTo(StringBuilder result, Context context, String indent) {
            if (intent == null) return super.describeTo(result, context, indent);
            result.append(indent).append(getLabel(context)).append('\n');
            result.append(indent).append("    ").append(intent).append(PackageUtils.nameSuffix).append(userId).append(')');
            return result;
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            // intent.toUri(0) gives the URI form that Intent.parseUri reads back; a null intent is
            // written as null text.
            data.writeText(intent != null ? intent.toUri(0) : null).writeInt(userId);
        }

        @Override protected Drawable resolveIcon(Context context) throws PackageManager.NameNotFoundException {
            if (this.intent != null) {
                return AppCatalog.getInstance(context).getIntentIconAsUser(intent, userId);
            }
            return null;
        }
    }

    /**
     * Whole app chosen by package name, id 47, without a user. Its describeTo always writes the
     * package on a second line.
     */
    public static final class PackageAction extends LabeledAction {
        public final String packageName;

        private PackageAction() {
            this((String) null);
        }

        private PackageAction(DataStream data) {
            this(data.readString());
        }

        public PackageAction(String packageName) {
            super(47, R.string.action_app, R.drawable.ic_app);
            this.packageName = packageName;
        }

        /**
         * Falls back to the bare package name when the catalog lookup throws; a null package
         * returns null and so the resource label.
         */
        @Override protected CharSequence resolveLabel(Context context) {
            if (this.packageName != null) try {
                return AppCatalog.getInstance(context).getApplicationLabel(packageName);
            } catch (Throwable e) {
                return packageName;
            }
            return null;
        }

        @Override protected StringBuilder describeTo(StringBuilder result, Context context, String indent) {
            result.append(indent).append(getLabel(context)).append('\n').append(indent).append("    ").append(packageName);
            return result;
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeString(packageName);
        }

        @Override protected Drawable resolveIcon(Context context) throws PackageManager.NameNotFoundException {
            if (this.packageName != null) {
                return AppCatalog.getInstance(context).getApplicationIcon(packageName);
            }
            return null;
        }
    }

    /**
     * Activity named by package and class without a user, id 48; it uses AppCatalog's plain
     * lookups rather than the AsUser ones.
     */
    public static class ComponentAction extends LabeledAction {
        public final String packageName;
        public final String className;

        private ComponentAction() {
            this(null, null);
        }

        private ComponentAction(DataStream data) {
            this(data.readString(), data.readString());
        }

        public ComponentAction(String packageName, String className) {
            super(48, R.string.action_activity, R.drawable.ic_activity);
            this.packageName = packageName;
            this.className = className;
        }

        @Override protected CharSequence resolveLabel(Context context) {
            if (this.className != null) try {
                return AppCatalog.getInstance(context).getActivityLabel(packageName, className);
            } catch (Throwable e) {
                // PackageUtils.flattenComponent builds the fallback text from the two names.
                return PackageUtils.flattenComponent(packageName, className);
            }
            return null;
        }

        @Override protected StringBuilder describeTo(StringBuilder result, Context context, String indent) {
            if (className == null) return super.describeTo(result, context, indent);
            String name = PackageUtils.relativeClassName(packageName, className);
            result.append(indent).append(getLabel(context)).append('\n').append(indent).append("    ")
                    .append(packageName).append('/').append(name);
            return result;
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeString(packageName).writeString(className);
        }

        @Override protected Drawable resolveIcon(Context context) throws PackageManager.NameNotFoundException {
            if (this.className != null) {
                return AppCatalog.getInstance(context).getActivityIcon(packageName, className);
            }
            return null;
        }
    }

    /**
     * Activity chosen by an Intent without a user, id 76; the intent is stored as URI text like
     * ActivityIntentAction's.
     */
    public static class IntentAction extends LabeledAction {
        public final Intent intent;

        public IntentAction(Intent intent) {
            super(76, R.string.action_activity, R.drawable.ic_activity);
            this.intent = intent;
        }

        private IntentAction(DataStream data) {
            this(ShortcutIntentAction.parseIntent(data));
        }

        @Override
        protected CharSequence resolveLabel(Context context) {
            if (intent != null) try {
                return AppCatalog.getInstance(context).getIntentLabel(intent);
            } catch (Throwable e) {
                return PackageUtils.intentTarget(intent);
            }
            return null;
        }

        /**
         * Same rule as ActivityIntentAction: only an intent with an explicit component converts,
         * otherwise null.
         */
        public Action toComponentAction() {
            if (intent != null) {
                ComponentName component = intent.getComponent();
                if (component != null) {
                    return new ComponentAction(component.getPackageName(), component.getClassName());
                }
            }
            return null;
        }

        @Override protected StringBuilder describeTo(StringBuilder result, Context context, String indent) {
            if (intent == null) return super.describeTo(result, context, indent);
            result.append(indent).append(getLabel(context)).append('\n').append(indent).append("    ").append(intent);
            return result;
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeText(intent != null ? intent.toUri(0) : null);
        }

        @Override protected Drawable resolveIcon(Context context) throws PackageManager.NameNotFoundException {
            if (this.intent != null) {
                return AppCatalog.getInstance(context).getIntentIcon(intent);
            }
            return null;
        }
    }

    /**
     * Launcher shortcut: an intent plus an optional label and icon. The icon is a drawable
     * resource name inside packageName's app, or, when packageName is null, a file name in the
     * icon directory. Instances with id 49 come only from readAction, which converts them at once;
     * the subclasses add ids 69 and 78.
     */
    public static class ShortcutAction extends LabeledAction {
        public final Intent intent;
        protected String iconName;
        protected String packageName;
        protected static final String ICONS_DIR = IconStore.ICONS_DIR;
        /**
         * Stored title; when non-null it replaces the resolved label in getLabel.
         */
        protected final String label;

        protected ShortcutAction(int actionId, Intent intent, String label, String iconName, String packageName) {
            super(actionId, R.string.action_shortcut, R.drawable.ic_shortcut);
            this.intent = intent;
            this.label = label;
            this.iconName = iconName;
            this.packageName = packageName;

            // A shortcut using an icon file claims that file in IconStore, so a running cleanup
            // round keeps it. With a package set the icon name is a resource name, not a file, and
            // nothing is claimed.
            if (packageName == null && iconName != null) IconStore.forget(iconName);
        }

        private ShortcutAction(Intent intent, String label, String iconName, String packageName) {
            this(49, intent, label, iconName, packageName);
        }

        private ShortcutAction(DataStream data) {
            this(readIntent(data), Uri.decode(data.readString()), data.readString(), data.readString());
        }

        /**
         * Parses the URI written by ShortcutAction.writeTo; a failure is logged and gives a null
         * intent instead of an exception.
         */
        protected static Intent readIntent(DataStream data) {
            try {
                return Intent.parseUri(data.readString(), 0);
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
                return null;
            }
        }

        /**
         * Order: the component's label, or its short flattened name when that lookup throws; then
         * the app label of packageName, or of the intent's package; then null, which makes
         * LabeledAction use the resource name. getLabel below only reaches this when no label is
         * stored.
         */
        @Override protected CharSequence resolveLabel(Context context) {
            if (intent != null) {
                ComponentName component = intent.getComponent();
                if (component != null) {
                    try {
                        return AppCatalog.getInstance(context).getComponentLabel(component);
                    } catch (Throwable e) {
                        return component.flattenToShortString();
                    }
                }
            }
            String pkgName = packageName != null ? packageName :
                    intent != null ? intent.getPackage() : null;
            if (pkgName != null) try {
                return AppCatalog.getInstance(context).getApplicationLabel(pkgName);
            } catch (Throwable e) {
                return pkgName;
            }
            return pkgName;
        }

        public ShortcutIntentAction toIntentAction() {
            // Copies all four values into the id 78 class; readAction uses it for ids 49 and 69.
            return new ShortcutIntentAction(intent, label, iconName, packageName);
        }

        @Override protected StringBuilder describeTo(StringBuilder result, Context context, String indent) {
            if (intent == null) return super.describeTo(result, context, indent);
            result.append(indent).append(getLabel(context)).append('\n').append(indent).append("    ").append(intent);
            return result;
        }

        @Override public CharSequence getLabel(Context context) {
            // A stored label wins and skips LabeledAction's per-locale cache.
            return label != null ? label : super.getLabel(context);
        }

        @Override public void writeTo(DataStream data) {
            // Layout after the id: intent URI, Uri-encoded label, icon name, package. Uri.encode
            // turns spaces into %XX escapes, and every reader decodes the label again.
            super.writeTo(data);
            try {
                data.writeString(intent.toUri(0)).writeString(Uri.encode(label)).writeString(iconName).writeString(packageName);
            } catch (Throwable e) {
                if (intent != null) DebugLog.logObjects(intent);
                DebugLog.logThrowable(e);
            }
        }

        @Override protected Drawable resolveIcon(Context context) throws PackageManager.NameNotFoundException {
            if (packageName != null) {
                // With a package, the icon name is looked up as a drawable in that app's resources
                // and wrapped in BadgeDrawable; any failure falls through to the app's own icon
                // below.
                if (iconName != null) try {
                    Resources res = context.getPackageManager().getResourcesForApplication(packageName);
                    int id = res.getIdentifier(iconName, "drawable", null);
                    if (id != 0) {
                        Drawable drawable = res.getDrawable(id);
                        if (drawable != null) return new BadgeDrawable(drawable);
                    }
                } catch (Throwable e) {
                    // ignore
                }
                return AppCatalog.getInstance(context).getApplicationIcon(packageName);
            } else {
                // Without a package, the icon name is a file in the icon directory; next comes the
                // intent's icon, and finally null, which LabeledAction turns into the resource
                // icon.
                if (iconName != null) {
                    Drawable drawable = BinaryData.loadDrawable(ICONS_DIR + iconName);
                    if (drawable != null) return drawable;
                }
                if (intent != null) {
                    return AppCatalog.getInstance(context).getIntentIcon(intent);
                }
                return null;
            }
        }
    }

    /**
     * Older shortcut form with id 69; readAction converts it to id 78 straight after reading.
     */
    public static final class ShortcutUriAction extends ShortcutAction {
        private ShortcutUriAction(Intent intent, String label, String iconName, String packageName) {
            super(69, intent, label, iconName, packageName);
        }

        private ShortcutUriAction(DataStream data) {
            this(parseUri(data), Uri.decode(data.readString()), data.readString(), data.readString());
        }

        private static Intent parseUri(DataStream data) {
            // For a TextDataBuffer the writer stored the number of spaces first, so the URI is
            // rebuilt from count + 1 pieces joined by single spaces; other streams hold it as one
            // string. Example: count 2 with pieces a, b and c gives "a b c". Parse failures are
            // logged and give null.
            boolean isText = data instanceof TextDataBuffer;
            try {
                if (isText) {
                    int num = data.readInt();
                    StringBuilder sb = new StringBuilder(data.readString());
                    for (int i = 0; i<num; i++) {
                        sb.append(' ').append(data.readString());
                    }
                    return Intent.parseUri(sb.toString(), 0);
                } else {
                    return Intent.parseUri(data.readString(), 0);
                }

            } catch (Throwable e) {
                DebugLog.logThrowable(e);
                return null;
            }
        }

        @Override public void writeTo(DataStream data) {
            // Writes the id itself instead of calling super.writeTo, because the text form puts
            // the space count between the id and the URI.
            try {
                String text = intent.toUri(0);
                if (data instanceof TextDataBuffer) {
                    // The text format splits at spaces, so the number of spaces is written first.
                    int count = 0;
                    // Each search starts at the previous hit and i++ moves past it, so "a b c"
                    // finds spaces at 1 and 3 and counts 2.
                    for (int i = 0; (i = text.indexOf(' ', i)) != -1; i++) count++;
                    data.writeInt(actionId).writeInt(count).writeString(text).writeString(Uri.encode(label)).writeString(iconName).writeString(packageName);
                } else {
                    data.writeInt(actionId).writeString(text).writeString(Uri.encode(label)).writeString(iconName).writeString(packageName);
                }
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
            }
        }
    }

    /**
     * Current shortcut form, id 78. The public constructors cover three icon sources: a resource
     * in another package, a bitmap saved to the icon directory, or just the app icon of a package.
     */
    public static final class ShortcutIntentAction extends ShortcutAction {
        private ShortcutIntentAction() {
            this((Intent) null, (String) null, (String) null, (String) null);
        }

        public ShortcutIntentAction(Intent intent, String label, Intent.ShortcutIconResource iconRes) {
            // ShortcutIconResource supplies the drawable name and the package it belongs to.
            this(intent, label, iconRes.resourceName, iconRes.packageName);
        }

        public ShortcutIntentAction(Intent intent, String label, Bitmap icon, Context context) {
            // Saves the bitmap as a new PNG in the icon directory and keeps its file name. If
            // saving fails the name is null and no path is synced; otherwise the new file's path
            // goes to FileSync.sendPathIfEnabled.
            this(intent, label, IconStore.saveBitmap(icon), null);
            if (iconName != null) {
                FileSync.sendPathIfEnabled(context, ICONS_DIR + iconName);
            }
        }

        public ShortcutIntentAction(Intent intent, String label, String packageName) {
            // No icon name, so resolveIcon uses the app icon of packageName.
            this(intent, label, null, packageName);
        }

        private ShortcutIntentAction(Intent intent, String label, String iconName, String packageName) {
            super(78, intent, label, iconName, packageName);
        }

        private ShortcutIntentAction(DataStream data) {
            this(parseIntent(data), Uri.decode(data.readString()), data.readString(), data.readString());
        }

        private static Intent parseIntent(DataStream data) {
            // Reads with readStringSafe to match writeTo's writeText; an unparsable URI is logged
            // and becomes a null intent.
            try {
                return Intent.parseUri(data.readStringSafe(), 0);
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
                return null;
            }
        }

        @Override public void writeTo(DataStream data) {
            try {
                // Writes the id itself, then the intent as text (null when there is none), the
                // Uri-encoded label, the icon name and the package, the order the reading
                // constructor expects.
                DataStream out = data.writeInt(actionId);
                out.writeText(intent != null ? intent.toUri(0) : null).
                        writeString(Uri.encode(label)).writeString(iconName).writeString(packageName);
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
            }
        }
    }

    /**
     * Shared base of the two command actions: the checked flag is written as 1 or 0 right after
     * the id, so both readers take it before anything else.
     */
    public abstract static class CommandBaseAction extends Action implements Storable {
        public final boolean checked;

        protected CommandBaseAction(int actionId, boolean checked) {
            super(actionId, R.string.action_command, R.drawable.ic_command);
            this.checked = checked;
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(checked ? 1 : 0);
        }
    }

    /**
     * Shell script action, id 100. The script may span several lines; getLines splits it on first
     * use and keeps the result.
     */
    public static class CommandAction extends CommandBaseAction {
        private String[] lines = null;
        public final boolean hashPrefix;
        public final String script;

        private CommandAction() {
            this(false, false, null);
        }

        /**
         * Takes the id as a parameter; the public constructor supplies 100.
         */
        private CommandAction(int actionId, boolean checked, boolean hashPrefix, String script) {
            super(actionId, checked);
            this.hashPrefix = hashPrefix;
            this.script = script;
        }

        private CommandAction(final DataStream data) {
            // Java evaluates the arguments left to right, so the order is checked
            // (CommandBaseAction writes it first), hashPrefix, then the script through
            // readStringSafe to match writeText.
            this(data.readInt() != 0, data.readInt() != 0, data.readStringSafe());
        }

        public CommandAction(boolean checked, boolean hashPrefix, String script) {
            this(100, checked, hashPrefix, script);
        }

        public String[] getLines() {
            // Splits at CR and LF and drops empty lines, because StringTokenizer merges adjacent
            // delimiters: "ls\r\n\r\npwd" gives ls and pwd. The array is built once and reused; a
            // null script returns null.
            if (script != null && lines == null) {
                StringTokenizer tokenizer = new StringTokenizer(script, "\r\n");
                int count = tokenizer.countTokens();
                lines = new String[count];
                for (int i = 0; i < count; i++) {
                    lines[i] = tokenizer.nextToken();
                }
            }
            return lines;
        }

        @Override protected StringBuilder describeTo(StringBuilder result, Context context, String indent) {
            // Prints the plain resource name rather than getLabel, which would repeat the whole
            // script, then " #: " or " $: " by hashPrefix and the first line; each further line
            // follows on its own line four spaces deeper than indent.
            String[] lines = getLines();
            result.append(indent).append(context.getText(nameRes));
            if (lines != null && lines.length > 0) {
                result.append(hashPrefix ? " #: " : " $: ");
                result.append(lines[0]);
                if (lines.length > 1) for (int i = 1; i < lines.length; i++) {
                    result.append('\n').append(indent).append("    ").append(lines[i]);
                }
            }
            return result;
        }

        @Override public CharSequence getLabel(Context context) {
            // Appends the whole script, line breaks included, after the name.
            return script == null ? super.getLabel(context) : super.getLabel(context) + ": " + script;
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(hashPrefix ? 1 : 0).writeText(script);
        }

        public String getScript() {
            return this.script;
        }
    }

    /**
     * Older command form with Uri-encoded text and no hashPrefix, id 61; readAction keeps it in
     * this form.
     */
    public static final class CommandTextAction extends CommandBaseAction {
        private String[] lines = null;
        public final String text;

        private CommandTextAction(DataStream data) {
            this(data.readInt() != 0, Uri.decode(data.readString()));
        }

        private CommandTextAction(boolean checked, String text) {
            super(61, checked);
            this.text = text;
        }

        public CommandAction toCommandAction() {
            // Converts to the id 100 form with hashPrefix false, so its description uses " $: ".
            return new CommandAction(checked, false, text);
        }

        @Override protected StringBuilder describeTo(StringBuilder result, Context context, String indent) {
            // Unlike CommandAction, the first line always follows ": ".
            String[] lines = getLines();
            result.append(indent).append(context.getText(nameRes));
            if (lines != null && lines.length > 0) {
                result.append(": ").append(lines[0]);
                if (lines.length > 1) for (int i = 1; i < lines.length; i++) {
                    result.append('\n').append(indent).append("    ").append(lines[i]);
                }
            }
            return result;
        }

        @Override public CharSequence getLabel(Context context) {
            return text == null ? super.getLabel(context) : super.getLabel(context) + ": " + text;
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeString(Uri.encode(text));
        }

        String[] getLines() {
            // Same splitting as CommandAction.getLines, but each line is also trimmed: " a \n b"
            // gives a and b.
            if (text != null && lines == null) {
                StringTokenizer tokenizer = new StringTokenizer(text, "\r\n");
                int count = tokenizer.countTokens();
                lines = new String[count];
                for (int i = 0; i < count; i++) {
                    lines[i] = tokenizer.nextToken().trim();
                }
            }
            return lines;
        }
    }

    /**
     * Pause in milliseconds, id 54, as the label's "ms" suffix shows; -1 means unset and shows the
     * plain name. sendInternal never broadcasts it, and createSet flags 1, 2, 3 and 6 leave it
     * out.
     */
    public static final class DelayAction extends Action implements Storable {
        public final int delay;

        private DelayAction() {
            this(-1);
        }

        public DelayAction(int delay) {
            super(54, R.string.action_delay, R.drawable.ic_delay);
            this.delay = delay;
        }

        private DelayAction(DataStream data) {
            this(data.readInt());
        }

        @Override public CharSequence getLabel(Context context) {
            return delay != -1 ? super.getLabel(context) + ": " + delay + "ms" : super.getLabel(context);
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(delay);
        }
    }

    /**
     * Snapshot of the icon directory's file names taken at construction; files added later are not
     * seen, and the getters address entries by index into that snapshot.
     */
    public static final class IconFiles {
        private static final String DIR = IconStore.ICONS_DIR;
        private final String[] files;

        public IconFiles() {
            File dir = new File(DIR);
            // A missing directory gives an empty list.
            if (dir.exists()) {
                files = dir.list();
            } else {
                files = new String[0];
            }
        }

        public static Drawable getDrawable(String name) {
            // Loads one icon by file name without listing the directory.
            return BinaryData.loadDrawable(DIR + name);
        }

        public int size() {
            return files.length;
        }

        public Drawable getDrawable(int index) {
            return BinaryData.loadDrawable(DIR + files[index]);
        }

        public String getName(int index) {
            return files[index];
        }
    }

    /** Icon files of actions; tracks files that no action refers to so they can be deleted. */
    public static class IconStore {
        /**
         * Directory of icon files, under FILES_DIR from AppConstants; file names stored in actions
         * are relative to it.
         */
        static final String ICONS_DIR = FILES_DIR + "icons/";
        /**
         * Names still treated as unused during a cleanup round; entries become null as actions
         * claim them, and a null array means no round is running.
         */
        private static String[] unusedIcons = null;

        public static void collectIcons() {
            // Starts a cleanup round by marking every icon file as unused. Only files not claimed
            // between this call and deleteUnused are removed, so all stored actions must be loaded
            // in between (ShortcutAction and EditableAction constructors call forget). An empty or
            // missing directory leaves the current list as it is.
            String[] names = new File(ICONS_DIR).list();
            if (names != null && names.length > 0) {
                unusedIcons = names;
            }
        }

        static void forget(String name) {
            // Claims one name: the first matching entry is cleared so deleteUnused keeps that
            // file. Null names and calls outside a round do nothing.
            if (name == null) return;
            String[] icons = unusedIcons;
            if (icons != null) {
                for (int i = 0; i < icons.length; i++) {
                    String icon = icons[i];
                    if (icon != null && icon.equals(name)) {
                        icons[i] = null;
                        return;
                    }
                }
            }
        }

        private static String newIconName() {
            // Random int as hex plus .png, retried until no file with that name exists; 255 gives
            // ff.png and -1 gives ffffffff.png.
            String name;
            do {
                name = Integer.toHexString(AppUtils.randomInt()) + ".png";
            } while (new File(ICONS_DIR + name).exists());
            return name;
        }

        public static void deleteUnused() {
            // Ends the round: the list is dropped first, then each unclaimed name is deleted from
            // the icon directory; failed deletes are not reported.
            String[] icons = unusedIcons;
            if (icons != null) {
                unusedIcons = null;
                for (String icon : icons) {
                    if (icon != null) {
                        new File(ICONS_DIR + icon).delete();
                    }
                }
            }
        }

        static String saveBitmap(Bitmap bitmap) {
            // Creates the directory when missing and makes it executable for all users; if either
            // step fails, null is returned and nothing is written. The bitmap is written as PNG at
            // quality 100 under a fresh name and made readable for all users, and the bare name,
            // not the path, is returned.
            String dir = ICONS_DIR;
            File dirFile = new File(dir);
            if (!dirFile.exists() && (!dirFile.mkdirs() || !dirFile.setExecutable(true, false))) {
                return null;
            }
            String name = newIconName();
            File file = new File(dir + name);
            try (FileOutputStream stream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
                return null;
            }
            file.setReadable(true, false);
            return name;
        }

        public static void clearUnused() {
            // Cancels a round without deleting any file.
            unusedIcons = null;
        }
    }

    /**
     * Id 39 with no fields; readAction builds it and the catalog lists it.
     */
    public static final class PenAction extends Action {
        public PenAction() {
            super(39, R.string.action_pen, R.drawable.ic_pen);
        }
    }

    /**
     * Id 51; sendInternal never broadcasts it, and createSet flags 1, 3, 4 and 6 leave it out.
     */
    public static final class PieAction extends Action {
        private PieAction() {
            super(51, R.string.action_pie, R.drawable.ic_pie);
        }
    }

    /**
     * Action to inject a recorded gesture.
     */
    public static final class GestureInjectAction extends Action {
        /**
         * Recordings queued by recordLater while deferred is set, each paired with its alternate
         * flag; null when nothing is waiting.
         */
        private static List<Pair<List<MotionSnapshot>, Boolean>> pendingRecords;
        public static final String CHANGE_ACTION = AppConstants.PACKAGE_NAME + ".GESTURE_RECORDS_CHANGES";
        public static final String RECORDS_DIR = AppConstants.GESTURE_DIR;
        /**
         * Map from record file name to display name; the display name's first character is 'l' for
         * alternate records and 'p' otherwise. Built lazily from RECORDS_DIR.
         */
        private static PersistentStringMap store = null;
        /**
         * While true, recordLater queues instead of writing and savePending does nothing.
         */
        private static boolean deferred = false;
        private final boolean alternate;
        /**
         * Key in the store and file name under RECORDS_DIR; null for the catalog entry.
         */
        private final String fileName;

        private GestureInjectAction() {
            this(null, false);
        }

        public GestureInjectAction(Context context, List<MotionSnapshot> records, boolean alternate) {
            // Writes the recording at once, regardless of deferral, and keeps the generated file
            // name.
            this(saveRecord(context, records, alternate), alternate);
        }

        private GestureInjectAction(DataStream data) {
            // Bit 0 of the stored int is the alternate flag; writeTo writes 1 or 0.
            this(data.readString(), (data.readInt() & 1) != 0);
        }

        private GestureInjectAction(String fileName, boolean alternate) {
            super(53, R.string.action_inject_gesture, R.drawable.ic_gesture);
            this.alternate = alternate;
            this.fileName = fileName;
        }

        private static PersistentStringMap getStore() {
            // Synchronized on the class so only one map is created; resetStore clears it under the
            // same lock so the next call reloads from disk.
            synchronized (GestureInjectAction.class) {
                if (store == null) store = new PersistentStringMap(RECORDS_DIR);
                return store;
            }
        }

        public static List<GestureInjectAction> getAll() {
            // Builds one action per stored key, with alternate taken from a leading 'l' in the
            // display name. This relies on every value starting with that marker, which saveRecord
            // and setDisplayName both write.
            PersistentStringMap store = GestureInjectAction.getStore();
            Set<String> keys = store.keys();
            ArrayList<GestureInjectAction> result = new ArrayList<>(keys.size());
            for (String key : keys) {
                result.add(new GestureInjectAction(key, store.get(key).charAt(0) == 'l'));
            }
            return result;
        }

        private static void savePending(Context context) {
            // Runs on the main thread after endDeferring. If deferring was switched on again
            // before it ran, it returns and leaves the queue for the next endDeferring. A failing
            // record is logged and the others are still saved; the queue is then dropped.
            if (deferred || pendingRecords == null) return;
            for (int i = 0, size = pendingRecords.size(); i < size; i++) try {
                Pair<List<MotionSnapshot>, Boolean> p = pendingRecords.get(i);
                saveRecord(context, p.first, p.second);
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
            }
            pendingRecords = null;
        }

        public static void beginDeferring() {
            deferred = true;
        }

        public static void removeRecord(GestureInjectAction action) {
            // The store operations below take the action's file name; a null action or one without
            // a file does nothing.
            if (action != null && action.fileName != null) GestureInjectAction.getStore().removeEntry(action.fileName);
        }

        public static void discardRecord(GestureInjectAction action) {
            if (action != null && action.fileName != null) GestureInjectAction.getStore().discardEntry(action.fileName);
        }

        public static void resetStore() {
            synchronized (GestureInjectAction.class) {
                store = null;
            }
        }

        public static void refreshStore() {
            GestureInjectAction.getStore().refresh();
        }

        public static void moveUp(GestureInjectAction action) {
            // moveUp passes false and moveDown passes true as the direction flag of moveEntry.
            if (action != null && action.fileName != null) GestureInjectAction.getStore().moveEntry(action.fileName, false);
        }

        public static void moveDown(GestureInjectAction action) {
            if (action != null && action.fileName != null) GestureInjectAction.getStore().moveEntry(action.fileName, true);
        }

        public static void deleteRecord(GestureInjectAction action) {
            if (action != null && action.fileName != null) GestureInjectAction.getStore().deleteEntry(action.fileName);
        }

        private static String saveRecord(Context context, List<MotionSnapshot> records, boolean alternate) {
            // The raw name is 'l' or 'p' plus a timestamp; the store's add returns the key
            // actually used, which also serves as the file name under RECORDS_DIR. Each snapshot
            // is saved and closed with endRecord, the file is flushed, and its path is passed to
            // FileSync.
            String rawName = new StringBuilder().append(alternate ? 'l' : 'p').append(AppUtils.getTimestampString()).toString();
            String name = GestureInjectAction.getStore().add(rawName);
            String path = RECORDS_DIR + name;
            FileStore file = new FileStore(path);
            file.allocate();
            for (MotionSnapshot snapshot : records) {
                 snapshot.save(file);
                 file.endRecord();
            }
            file.flush();
            FileSync.sendPathIfEnabled(context, path);
            return name;
        }

        public static void recordLater(Context context, List<MotionSnapshot> records, boolean alternate) {
            // Queues while deferred; otherwise saves at once on the calling thread.
            if (deferred) {
                if (pendingRecords == null) pendingRecords = new ArrayList<>();
                pendingRecords.add(new Pair<>(records, alternate));
            } else {
                saveRecord(context, records, alternate);
            }
        }

        /**
         * Clears the flag first so savePending runs. The save is posted to the main handler
         * instead of running inline.
         */
        public static void endDeferring(final Context context) {
            deferred = false;
            // When nothing was queued, no save is posted.
            if (pendingRecords == null) return;
            SafeHandler.getMainHandler().post(() -> savePending(context));
        }

        public String getDisplayName() {
            // Display name without its l/p marker; "-" when the store has no entry for this file.
            String name = getStore().get(fileName);
            return name != null ? name.substring(1) : "-";
        }

        public int getTimeOffset() {
            // Duration of the last loaded snapshot, or 0 when the records load as null.
            List<MotionSnapshot> records = this.loadGestures();
            if (records == null) return 0;
            MotionSnapshot snapshot = records.get(records.size() - 1);
            return snapshot.duration;
        }

        public List<MotionSnapshot> loadGestures() {
            // Loads the snapshots from the record file; without a file name it logs and returns
            // null.
            if (this.fileName == null) {
                DebugLog.info("File of gesture: null");
                return null;
            }
            return BinaryData.loadItems(RECORDS_DIR + this.fileName);
        }

        public boolean isAlternate() {
            return this.alternate;
        }

        public void setDisplayName(String suffix) {
            // Stores the new name behind the same l/p marker, so getAll still reads the alternate
            // flag correctly.
            getStore().updateEntry(this.fileName, new StringBuilder().append(this.alternate ? 'l' : 'p').append(suffix).toString());
        }

        @Override public CharSequence getLabel(Context context) {
            return this.fileName != null ? super.getLabel(context) + ": " + getDisplayName() : super.getLabel(context);
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeString(this.fileName).writeInt(alternate ? 1 : 0);
        }
    }

    /**
     * Actions with numbered variants: getSubCount gives how many, getSubLabel names variant subId,
     * and withSub builds the action for it. Implementations here store subId directly as the new
     * state, mode or target, except FastScrollAction and ScreenshotAction, which remap it.
     */
    public interface Cyclable {
        CharSequence getSubLabel(Context context, int subId);
        int getSubCount();
        Action withSub(int subId);
    }

    public static final class FreezerAction extends Action {
        private FreezerAction() {
            super(42, R.string.action_freezer_drawer, R.drawable.ic_freezer_panel);
        }
    }

    /**
     * Opens a user-defined panel whose entries live in a ProfileStore, id 83; panelId -1 is the
     * unset catalog entry. Label, icon and description each look the profile up on every call.
     */
    public static final class CustomPanelAction extends Action {
        private static ProfileStore panelStore;
        public final int panelId;

        private CustomPanelAction() {
            this(-1);
        }

        public CustomPanelAction(int panelId) {
            super(83, R.string.action_custom_panel, R.drawable.ic_custom_panel);
            this.panelId = panelId;
        }

        /** Lazy initializer of the panel store. */
        public static ProfileStore getPanels() {
            // Builds the store lazily under the class lock, with key PREFIX + CUSTOM_PANELS and
            // directory DATA_DIR + panels; resetPanels clears it so the next call reloads.
            synchronized (CustomPanelAction.class) {
                if (panelStore == null) {
                    panelStore = new ProfileStore(PREFIX + "CUSTOM_PANELS", DATA_DIR + "panels");
                }
                return panelStore;
            }
        }

        public static void resetPanels() {
            synchronized (CustomPanelAction.class) {
                panelStore = null;
            }
        }

        @Override protected StringBuilder describeTo(StringBuilder result, Context context, String indent) {
            // Header: the panel name, the resource name in parentheses and a colon; then each
            // entry on its own line four spaces deeper. Past MultiAction.MAX_INDENT_LENGTH the
            // entries are replaced by "...", which bounds the depth when panels and saved lists
            // nest each other.
            if (panelId >= 0) {
                Profile profile = CustomPanelAction.getPanels().get(panelId);
                if (profile != null) {
                    result.append(indent).append(getLabel(context)).append('(').append(super.getLabel(context)).append("): ");
                    if (indent.length() > MultiAction.MAX_INDENT_LENGTH) {
                        result.append('\n').append(indent).append("    ").append("...");
                        return result;
                    }
                    Action[] entries = profile.entries;
                    if (entries != null) {
                        String prefix = indent + "    ";
                        for (Action action : entries) {
                            result.append('\n');
                            action.describeTo(result, context, prefix);
                        }
                    }
                }
                return result;
            } else {
                return super.describeTo(result, context, indent);
            }
        }

        @Override public Drawable getIcon(Context context) {
            // A found panel with entries shows a GridDrawable of them; otherwise the resource
            // icon.
            if (panelId >= 0) {
                Profile profile = CustomPanelAction.getPanels().get(panelId);
                if (profile != null && profile.entries != null)
                    return new GridDrawable(context, profile.entries, null);
            }
            return super.getIcon(context);
        }

        @Override public CharSequence getLabel(Context context) {
            // The panel's own name replaces the resource name; an unknown id is logged and the
            // resource name used.
            CharSequence label = super.getLabel(context);
            if (panelId >= 0) {
                Profile profile = CustomPanelAction.getPanels().get(panelId);
                if (profile != null) {
                    return profile.name;
                }
                DebugLog.info("Panel id not found: " + panelId);
            }
            return label;
        }

        @Override public Drawable getIconDrawable(Context context) {
            // Plain resource icon, used when this panel is drawn inside another composite icon.
            return super.getIcon(context);
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(panelId);
        }

        public Action[] getEntries() {
            // Throws RuntimeException when the id is not in the store.
            Profile profile = getPanels().get(panelId);
            if (profile == null) throw new RuntimeException("Panel not exists!");
            return profile.entries;
        }
    }

    /**
     * Selects one of the gesture pointer modes labeled by EdgeSettings.ModeLabels.MODE_LABELS, id
     * 106; index 0 shows the plain name. sendInternal never broadcasts it and createSet flags 1,
     * 3, 4 and 6 leave it out.
     */
    public static final class GesturePointerAction extends Action implements Cyclable {
        public final int pointerIndex;

        private GesturePointerAction(int pointerIndex) {
            super(106, R.string.action_gesture_pointer, R.drawable.ic_gesture_pointer);
            this.pointerIndex = pointerIndex;
        }

        public static CharSequence getPointerLabel(Context context, int index) {
            // Indexes at or past the end of MODE_LABELS fall back to entry 0; with three labels,
            // index 5 shows label 0.
            int[] pointers = EdgeSettings.ModeLabels.MODE_LABELS;
            return context.getText(pointers[index >= pointers.length ? 0 : index]);
        }

        @Override public CharSequence getSubLabel(Context context, int subId) {
            return GesturePointerAction.getPointerLabel(context, subId);
        }

        @Override public int getSubCount() {
            return EdgeSettings.ModeLabels.MODE_LABELS.length;
        }

        @Override public Action withSub(int subId) {
            return new GesturePointerAction(subId);
        }

        @Override public CharSequence getLabel(Context context) {
            return pointerIndex != 0 ? super.getLabel(context) + ": " + GesturePointerAction.getPointerLabel(context, pointerIndex) : super.getLabel(context);
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(pointerIndex);
        }
    }

    /**
     * Base for on/off settings: state 0 toggles, 1 turns on, 2 turns off. The state shows in the
     * label (turn_on_f or turn_off_f format) and as a corner badge on the icon, and is written
     * right after the id.
     */
    public static abstract class ToggleAction extends Action implements Cloneable, Cyclable {
        public final int state;

        protected ToggleAction(int actionId, int nameRes, int iconRes, int state) {
            super(actionId, nameRes, iconRes);
            this.state = state;
        }

        @Override public CharSequence getSubLabel(Context context, int subId) {
            return context.getText(subId == 1 ? R.string.turn_on : subId == 2 ? R.string.turn_off : R.string.toggle);
        }

        @Override public int getSubCount() {
            return 3;
        }

        @Override public Action withSub(int subId) {
            // Sub ids are used directly as states: 0 toggle, 1 on, 2 off.
            return this.copyWithState(subId);
        }

        @Override public Drawable getIcon(Context context) {
            // The badge is drawn over the base icon at 0.8 scale; state 0 or any unknown value
            // leaves the icon alone.
            Drawable drawable = super.getIcon(context);
            if (state == 1) return new ScaledOverlayDrawable(drawable, context.getResources().getDrawable(R.drawable.ic_on_corner), 0.8f, true);
            else if (state == 2) return new ScaledOverlayDrawable(drawable, context.getResources().getDrawable(R.drawable.ic_off_corner), 0.8f, true);
            else return drawable;
        }

        @Override public CharSequence getLabel(Context context) {
            switch (state) {
                default: return super.getLabel(context);
                case 1: return context.getString(R.string.turn_on_f, super.getLabel(context));
                case 2: return context.getString(R.string.turn_off_f, super.getLabel(context));
            }
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(state);
        }

        public ToggleAction copyWithState(int state) {
            // Builds a new instance through the subclass's public int constructor by reflection,
            // so every subclass must keep a public constructor taking only the state; without it
            // the error is logged and null returned.
            try {
                return (ToggleAction) getClass().getConstructor(int.class).newInstance(state);
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
                return null;
            }
        }
    }

    /**
     * Each toggle subclass below fixes an id that readAction maps back to it, reading the state
     * int in each case.
     */
    public static final class AutoBrightnessAction extends ToggleAction {
        public AutoBrightnessAction(int state) {
            super(19, R.string.action_auto_brightness, R.drawable.ic_auto_brightness, state);
        }
    }

    public static final class AutoRotationAction extends ToggleAction {
        public AutoRotationAction(int state) {
            super(20, R.string.action_auto_rotation, R.drawable.ic_auto_rotation, state);
        }
    }

    public static final class WifiAction extends ToggleAction {
        public WifiAction(int state) {
            super(21, R.string.action_wifi, R.drawable.ic_wifi, state);
        }
    }

    public static final class MobileDataAction extends ToggleAction {
        public MobileDataAction(int state) {
            super(22, R.string.action_mobile_data, R.drawable.ic_mobile_data, state);
        }
    }

    public static final class BluetoothAction extends ToggleAction {
        public BluetoothAction(int state) {
            super(24, R.string.action_bluetooth, R.drawable.ic_bluetooth, state);
        }
    }

    public static final class NfcAction extends ToggleAction {
        public NfcAction(int state) {
            super(25, R.string.action_nfc, R.drawable.ic_nfc, state);
        }
    }

    public static final class LocationAction extends ToggleAction {
        public LocationAction(int state) {
            super(23, R.string.action_location, R.drawable.ic_location, state);
        }
    }

    public static final class SyncAction extends ToggleAction {
        public SyncAction(int state) {
            super(26, R.string.action_sync, R.drawable.ic_sync, state);
        }
    }

    public static final class WifiApAction extends ToggleAction {
        public WifiApAction(int state) {
            super(27, R.string.action_wifi_ap, R.drawable.ic_wifi_ap, state);
        }
    }

    public static final class AirplaneModeAction extends ToggleAction {
        public AirplaneModeAction(int state) {
            super(28, R.string.action_airplane_mode, R.drawable.ic_airplane_mode, state);
        }
    }

    public static final class ImmersiveStatusBarAction extends ToggleAction {
        public ImmersiveStatusBarAction(int state) {
            super(73, R.string.action_immersive_status_bar, R.drawable.ic_immersive_status_bar, state);
        }
    }

    public static final class ImmersiveNavBarAction extends ToggleAction {
        public ImmersiveNavBarAction(int state) {
            super(29, R.string.action_immersive_nav_bar, R.drawable.ic_immersive_nav_bar, state);
        }
    }

    public static final class KeepScreenOnAction extends ToggleAction {
        public KeepScreenOnAction(int state) {
            super(30, R.string.action_keep_screen_on, R.drawable.ic_keep_screen_on, state);
        }
    }

    public static final class TorchAction extends ToggleAction {
        public TorchAction(int state) {
            super(32, R.string.action_torch, R.drawable.ic_torch, state);
        }
    }

    public static final class ScreenFilterAction extends ToggleAction {
        public ScreenFilterAction(int state) {
            super(33, R.string.action_screen_filter, R.drawable.ic_screen_filter, state);
        }
    }

    public static final class GestureRecordAction extends ToggleAction {
        public GestureRecordAction(int state) {
            super(31, R.string.action_gesture_record, R.drawable.ic_gesture_record, state);
        }
    }

    public static final class GestureEnabledAction extends ToggleAction {
        public GestureEnabledAction(int state) {
            super(34, R.string.action_gesture_enabled, R.drawable.ic_gesture_enabled, state);
        }
    }

    public static final class KeyEnabledAction extends ToggleAction {
        public KeyEnabledAction(int state) {
            super(35, R.string.action_key_enabled, R.drawable.ic_key_enabled, state);
        }
    }

    public static final class GameModeAction extends ToggleAction {
        public GameModeAction(int state) {
            super(97, R.string.action_game_mode, R.drawable.ic_game_mode, state);
        }
    }

    /**
     * Side bar, id 65: side -1 is the catalog entry, 0 left, 1 right. Label and icon follow side;
     * other values fall back to the resource name and icon.
     */
    public static final class SideBarAction extends Action implements Cyclable {
        public final int side;

        private SideBarAction(int side) {
            super(65, R.string.action_side_bar, R.drawable.ic_left_side_bar);
            this.side = side;
        }

        @Override public CharSequence getSubLabel(Context context, int subId) {
            // Sub 1 is the right side; every other sub id is labeled left.
            return context.getText(subId == 1 ? R.string.side_right : R.string.side_left);
        }

        @Override public int getSubCount() {
            return 2;
        }

        @Override public Action withSub(int subId) {
            return new SideBarAction(subId);
        }

        @Override public Drawable getIcon(Context context) {
            switch (side) {
                default: return super.getIcon(context);
                case 0: return context.getResources().getDrawable(R.drawable.ic_left_side_bar);
                case 1: return context.getResources().getDrawable(R.drawable.ic_right_side_bar);
            }
        }

        @Override public CharSequence getLabel(Context context) {
            switch (side) {
                default: return super.getLabel(context);
                case 0: return context.getText(R.string.left_side_bar);
                case 1: return context.getText(R.string.right_side_bar);
            }
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(side);
        }
    }

    /**
     * Id 0, the "use the default" choice; getDefault returns one shared instance. sendInternal
     * never broadcasts it.
     */
    public static final class DefaultAction extends Action {
        public DefaultAction() {
            super(0, R.string.action_as_default, R.drawable.ic_as_default);
        }
    }

    /**
     * Id 1, the "nothing" choice; containers test for it by id, as ConditionalAction does when it
     * hides an else branch.
     */
    public static final class NoneAction extends Action {
        public NoneAction() {
            super(1, R.string.action_none, R.drawable.ic_none);
        }
    }

    /**
     * Id 17 with no fields; the catalog lists it only below SDK 24.
     */
    public static final class ScreenshotLegacyAction extends Action {
        public ScreenshotLegacyAction() {
            super(17, R.string.action_screenshot, R.drawable.ic_screenshot);
        }
    }

    public static final class ReadClipboardAction extends Action {
        public ReadClipboardAction() {
            super(59, R.string.action_read_clipboard, R.drawable.ic_read_clipboard);
        }
    }

    /** Switch or set the ringer mode. */
    public static final class RingerModeAction extends Action implements Cyclable {
        /**
         * 0 uses the sub_action_switch text, 1 silent, 2 vibrate, 3 normal, matching getSubLabel.
         */
        public final int mode;

        private RingerModeAction() {
            this(0);
        }

        private RingerModeAction(int mode) {
            super(70, R.string.action_ringer_mode, R.drawable.ic_ringer_mode);
            this.mode = mode;
        }

        @Override public CharSequence getSubLabel(Context context, int subId) {
            switch (subId) {
                default: return null;
                case 0: return context.getText(R.string.sub_action_switch);
                case 1: return context.getText(R.string.ringer_mode_silent);
                case 2: return context.getText(R.string.ringer_mode_vibrate);
                case 3: return context.getText(R.string.ringer_mode_normal);
            }
        }

        @Override public int getSubCount() {
            return 4;
        }

        @Override public Action withSub(int subId) {
            return new RingerModeAction(subId);
        }

        @Override public Drawable getIcon(Context context) {
            // Only silent and vibrate have their own icons; switch and normal use the resource
            // icon.
            switch (mode) {
                default: return super.getIcon(context);
                case 1: return context.getResources().getDrawable(R.drawable.ic_ringer_mode_silent);
                case 2: return context.getResources().getDrawable(R.drawable.ic_ringer_mode_vibrate);
            }
        }

        @Override public CharSequence getLabel(Context context) {
            // Mode 0 shows just the name; other modes append ": " and the sub label, so mode 2
            // shows the name followed by the vibrate text.
            if (mode == 0) return super.getLabel(context);
            return super.getLabel(context) + ": " + getSubLabel(context, mode);
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(mode);
        }
    }

    public static final class KillForegroundAppAction extends Action {
        private KillForegroundAppAction() {
            super(37, R.string.action_kill_foreground_app, R.drawable.ic_kill_app);
        }
    }

    public static final class ShutdownAction extends Action {
        private ShutdownAction() {
            super(46, R.string.action_shutdown, R.drawable.ic_shut_down);
        }
    }

    public static final class SoftRebootAction extends Action {
        private SoftRebootAction() {
            super(45, R.string.action_soft_reboot, R.drawable.ic_soft_reboot);
        }
    }

    public static final class RebootAction extends Action {
        private RebootAction() {
            super(44, R.string.action_reboot, R.drawable.ic_reboot);
        }
    }

    public static final class PowerMenuAction extends Action {
        private PowerMenuAction() {
            super(43, R.string.action_power_menu, R.drawable.ic_power_menu);
        }
    }

    public static final class LastAppAction extends Action {
        private LastAppAction() {
            super(36, R.string.action_last_app, R.drawable.ic_last_app);
        }
    }

    public static final class PreviousAppAction extends Action {
        private PreviousAppAction() {
            super(66, R.string.action_previous_app, R.drawable.ic_previous_app);
        }
    }

    public static final class NextAppAction extends Action {
        private NextAppAction() {
            super(67, R.string.action_next_app, R.drawable.ic_next_app);
        }
    }

    public static final class FinishActivityAction extends Action {
        private FinishActivityAction() {
            super(99, R.string.action_finish_activity, R.drawable.ic_finish_activity);
        }
    }

    /**
     * Names the app to kill by package, id 77; null for the catalog entry.
     */
    public static final class KillCustomAppAction extends Action {
        public final String packageName;

        public KillCustomAppAction(String packageName) {
            super(77, R.string.action_kill_app, R.drawable.ic_kill_custom_app);
            this.packageName = packageName;
        }

        @Override public Drawable getIcon(Context context) {
            // App icon with the kill badge at 0.7 scale; if the lookup throws, the resource icon
            // is used.
            if (this.packageName != null) try {
                Drawable base = AppCatalog.getInstance(context).getApplicationIcon(packageName);
                return new ScaledOverlayDrawable(base, context.getResources().getDrawable(R.drawable.ic_kill), 0.7f, true);
            } catch (Throwable e) {
                // ignore
            }
            return super.getIcon(context);
        }

        @Override public CharSequence getLabel(Context context) {
            // Name plus app label, or plus the package name when the lookup throws.
            if (this.packageName != null) try {
                return super.getLabel(context) + ": " + AppCatalog.getInstance(context).getApplicationLabel(packageName);
            } catch (Throwable e) {
                return super.getLabel(context) + ": " + packageName;
            }
            return super.getLabel(context);
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeString(packageName);
        }
    }

    public static final class AppOptionMenuAction extends Action {
        private AppOptionMenuAction() {
            super(71, R.string.action_app_option_menu, R.drawable.ic_app_option_menu);
        }
    }

    public static final class DismissKeyguardAction extends Action {
        public DismissKeyguardAction() {
            super(75, R.string.action_dismiss_keyguard, R.drawable.ic_dismiss_keyguard);
        }
    }

    /**
     * Injects a key with a click type and meta state, id 105; all three ints follow the id in
     * field order.
     */
    public static final class KeyEventAction extends Action {
        public final int keyCode;
        /** 0: click, 1: double click, 2: long press. */
        public final int clickType;
        /** One of {@link KeyEvent#META_SHIFT_ON} {@link KeyEvent#META_ALT_ON} {@link KeyEvent#META_CTRL_ON} {@link KeyEvent#META_META_ON}
         * {@link KeyEvent#META_FUNCTION_ON} {@link KeyEvent#META_SYM_ON} */
        public final int metaState;

        private KeyEventAction() {
            this(0, 0, 0);
        }

        public KeyEventAction(int keyCode, int clickType, int metaState) {
            super(105, R.string.action_inject_key_event, R.drawable.ic_inject_key_event);
            this.keyCode = keyCode;
            this.clickType = clickType;
            this.metaState = metaState;
        }

        private KeyEventAction(DataStream data) {
            this(data.readInt(), data.readInt(), data.readInt());
        }

        @Override public CharSequence getLabel(Context context) {
            // KeyEvent.keyCodeToString returns KEYCODE_ names, and substring(8) drops that
            // eight-character prefix, so KEYCODE_ENTER shows as ENTER. An unknown click type gives
            // the plain name without meta keys. Meta keys are appended in a fixed order: Shift
            // with Ctrl gives the click text plus " + Shift + Ctrl".
            if (this.keyCode == 0) return super.getLabel(context);
            String keyLabel = KeyEvent.keyCodeToString(this.keyCode).substring(8);
            String prefix;
            switch (this.clickType) {
                case 0:
                    prefix = context.getString(R.string.key_click_f, keyLabel);
                    break;
                case 1:
                    prefix = context.getString(R.string.key_double_click_f, keyLabel);
                    break;
                case 2:
                    prefix = context.getString(R.string.key_long_press_f, keyLabel);
                    break;
                default:
                    return super.getLabel(context);
            }
            if (this.metaState == 0) return prefix;
            StringBuilder result = new StringBuilder(prefix);
            if ((this.metaState & KeyEvent.META_SHIFT_ON) != 0) result.append(" + Shift");
            if ((this.metaState & KeyEvent.META_ALT_ON) != 0) result.append(" + Alt");
            if ((this.metaState & KeyEvent.META_CTRL_ON) != 0) result.append(" + Ctrl");
            if ((this.metaState & KeyEvent.META_META_ON) != 0) result.append(" + Meta");
            if ((this.metaState & KeyEvent.META_FUNCTION_ON) != 0) result.append(" + Fn");
            if ((this.metaState & KeyEvent.META_SYM_ON) != 0) result.append(" + Sym");
            return result.toString();
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(this.keyCode).writeInt(this.clickType).writeInt(this.metaState);
        }
    }

    /**
     * Older key action without meta state, id 52; readAction converts it with toKeyEvent.
     */
    public static final class KeyEventLegacyAction extends Action {
        public final int keyCode;
        /** 0: click, 1: double click, 2: long press. */
        public final int clickType;

        public KeyEventLegacyAction(int keyCode, int clickType) {
            super(52, R.string.action_inject_key_event, R.drawable.ic_inject_key_event);
            this.keyCode = keyCode;
            this.clickType = clickType;
        }

        private KeyEventLegacyAction(DataStream data) {
            this(data.readInt(), data.readInt());
        }

        @Override public CharSequence getLabel(Context context) {
            if (this.keyCode == 0) return super.getLabel(context);
            String keyLabel = KeyEvent.keyCodeToString(this.keyCode).substring(8);
            switch (this.clickType) {
                case 0:
                    return context.getString(R.string.key_click_f, keyLabel);
                case 1:
                    return context.getString(R.string.key_double_click_f, keyLabel);
                case 2:
                    return context.getString(R.string.key_long_press_f, keyLabel);
                default:
                    return super.getLabel(context);
            }
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(this.keyCode).writeInt(this.clickType);
        }

        KeyEventAction toKeyEvent() {
            // Meta state 0 means no modifiers, so the converted label reads the same as the old
            // one.
            return new KeyEventAction(keyCode, clickType, 0);
        }
    }

    /** Sub actions for hold and the four swipe directions. */
    public static final class GestureSetAction extends Action implements Storable {
        /**
         * String resources for the five slots of actions, in slot order: hold, swipe left, right,
         * up, down.
         */
        public static final int[] GESTURE_LABELS = {R.string.gesture_hold, R.string.gesture_swipe_left, R.string.gesture_swipe_right,
                R.string.gesture_swipe_up, R.string.gesture_swipe_down};
        /**
         * Five references to the shared none action; the no-argument constructor uses this array
         * itself as its slots.
         */
        public static final Action[] DEFAULT_ACTIONS = {getNoneAction(), getNoneAction(), getNoneAction(), getNoneAction(), getNoneAction()};
        public final Action[] actions;

        public GestureSetAction() {
            this(DEFAULT_ACTIONS);
        }

        private GestureSetAction(DataStream data) {
            // Reads five actions in slot order; the count is fixed and not stored.
            this(new Action[] {data.readAction(), data.readAction(), data.readAction(), data.readAction(), data.readAction()});
        }

        public GestureSetAction(Action[] actions) {
            super(107, R.string.action_sub_gestures, R.drawable.ic_sub_gesture);
            this.actions = actions;
        }

        @Override public void writeTo(DataStream data) {
            // Each slot's writeTo puts that slot's id before its fields; the reading constructor
            // takes exactly five actions back with data.readAction, so actions must hold five
            // entries.
            super.writeTo(data);
            for (Action action : actions) {
                action.writeTo(data);
            }
        }
    }

    /**
     * Id 56 reader only; toInjectText converts it.
     */
    private static final class InjectTextLegacyAction extends Action {
        public final String text;

        private InjectTextLegacyAction(DataStream data) {
            this(Uri.decode(data.readString()));
        }

        private InjectTextLegacyAction(String text) {
            super(56, R.string.action_inject_text, R.drawable.ic_inject_text);
            this.text = text;
        }

        private InjectTextAction toInjectText() {
            return new InjectTextAction(text);
        }
    }

    /**
     * Text to type, id 108, stored with writeText and read with readStringSafe; null text is the
     * catalog entry and shows the plain name.
     */
    public static final class InjectTextAction extends Action {
        public final String text;

        private InjectTextAction() {
            this((String) null);
        }

        private InjectTextAction(DataStream data) {
            this(data.readStringSafe());
        }

        public InjectTextAction(String text) {
            super(108, R.string.action_inject_text, R.drawable.ic_inject_text);
            this.text = text;
        }

        @Override public CharSequence getLabel(Context context) {
            return this.text != null ? super.getLabel(context) + ": " + text : super.getLabel(context);
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeText(text);
        }
    }

    /**
     * Ids 13 and 14 have no fields; readAction still builds them, while the catalog lists
     * VolumeLevelAction for brightness changes.
     */
    public static final class BrightnessUpAction extends Action {
        private BrightnessUpAction() {
            super(13, R.string.action_brightness_up, R.drawable.ic_brightness_up);
        }
    }

    public static final class BrightnessDownAction extends Action {
        private BrightnessDownAction() {
            super(14, R.string.action_brightness_down, R.drawable.ic_brightness_down);
        }
    }

    public static final class MediaNextAction extends Action {
        private MediaNextAction() {
            super(12, R.string.action_media_next, R.drawable.ic_media_next);
        }
    }

    public static final class MediaPreviousAction extends Action {
        private MediaPreviousAction() {
            super(11, R.string.action_media_previous, R.drawable.ic_media_previous);
        }
    }

    public static final class MediaStopAction extends Action {
        private MediaStopAction() {
            super(10, R.string.action_media_stop, R.drawable.ic_media_stop);
        }
    }

    /**
     * Ids 9 to 12 are the older media actions; MediaControlAction (104) offers these four commands
     * plus plain play as sub actions.
     */
    public static final class MediaPlayPauseAction extends Action {
        private MediaPlayPauseAction() {
            super(9, R.string.action_media_play_pause, R.drawable.ic_media_play_pause);
        }
    }

    /**
     * State -1 is the catalog entry; 0 play, 1 play/pause, 2 stop, 3 previous and 4 next select
     * both the label and the icon.
     */
    public static final class MediaControlAction extends Action implements Cyclable {
        public final int state;

        private MediaControlAction(int state) {
            super(104, R.string.action_media_control, R.drawable.ic_media_play_pause);
            this.state = state;
        }

        @Override public CharSequence getSubLabel(Context context, int subId) {
            switch (subId) {
                default: return super.getLabel(context);
                case 0: return context.getText(R.string.action_media_play);
                case 1: return context.getText(R.string.action_media_play_pause);
                case 2: return context.getText(R.string.action_media_stop);
                case 3: return context.getText(R.string.action_media_previous);
                case 4: return context.getText(R.string.action_media_next);
            }
        }

        @Override public int getSubCount() {
            return 5;
        }

        @Override public Action withSub(int subId) {
            return new MediaControlAction(subId);
        }

        @Override public Drawable getIcon(Context context) {
            switch (state) {
                default: return super.getIcon(context);
                case 0: return context.getResources().getDrawable(R.drawable.ic_media_play);
                case 1: return context.getResources().getDrawable(R.drawable.ic_media_play_pause);
                case 2: return context.getResources().getDrawable(R.drawable.ic_media_stop);
                case 3: return context.getResources().getDrawable(R.drawable.ic_media_previous);
                case 4: return context.getResources().getDrawable(R.drawable.ic_media_next);
            }
        }

        @Override public CharSequence getLabel(Context context) {
            // Always the sub label of the state, so -1 reaches the default branch and gives the
            // resource name.
            return getSubLabel(context, this.state);
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(state);
        }
    }

    /**
     * Orientation 0 is the plain rotate action; 1 to 4 pick portrait, landscape, upside-down and
     * seascape, and 5 to 7 rotate by 90, 180 and 270. Only 1 to 4 change the icon: 1 and 3 use the
     * portrait icon, 2 and 4 the landscape icon.
     */
    public static final class RotateScreenAction extends Action implements Cyclable {
        public final int orientation;

        private RotateScreenAction() {
            this(0);
        }

        private RotateScreenAction(int orientation) {
            super(74, R.string.action_rotate_screen, R.drawable.ic_rotate_screen);
            this.orientation = orientation;
        }

        @Override public CharSequence getSubLabel(Context context, int subId) {
            switch (subId) {
                default: return super.getLabel(context);
                case 1: return context.getText(R.string.rotate_portrait);
                case 2: return context.getText(R.string.rotate_landscape);
                case 3: return context.getText(R.string.rotate_upside_down);
                case 4: return context.getText(R.string.rotate_seascape);
                case 5: return context.getText(R.string.rotate_90);
                case 6: return context.getText(R.string.rotate_180);
                case 7: return context.getText(R.string.rotate_270);
            }
        }

        @Override public int getSubCount() {
            return 8;
        }

        @Override public Action withSub(int subId) {
            return new RotateScreenAction(subId);
        }

        @Override public Drawable getIcon(Context context) {
            switch (orientation) {
                default: return super.getIcon(context);
                case 1:
                case 3:
                    return context.getResources().getDrawable(R.drawable.ic_rotate_portrait);
                case 2:
                case 4:
                    return context.getResources().getDrawable(R.drawable.ic_rotate_landscape);
            }
        }

        @Override public CharSequence getLabel(Context context) {
            return getSubLabel(context, this.orientation);
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(orientation);
        }
    }

    /**
     * Direction -1 is the catalog entry, 0 scrolls to the top, 1 to the bottom.
     */
    public static final class FastScrollAction extends Action implements Cyclable {
        public final int direction;

        private FastScrollAction() {
            this(-1);
        }

        public FastScrollAction(int direction) {
            super(64, R.string.action_fast_scroll, R.drawable.ic_fast_scroll);
            this.direction = direction;
        }

        @Override public CharSequence getSubLabel(Context context, int subId) {
            return context.getText(subId == 0 ? R.string.scroll_to_top : R.string.scroll_to_bottom);
        }

        @Override public int getSubCount() {
            return 2;
        }

        @Override public Action withSub(int subId) {
            // Any sub id other than 0 becomes direction 1.
            return new FastScrollAction(subId == 0 ? 0 : 1);
        }

        @Override public Drawable getIcon(Context context) {
            switch (direction) {
                default: return super.getIcon(context);
                case 0: return context.getResources().getDrawable(R.drawable.ic_scroll_to_top);
                case 1: return context.getResources().getDrawable(R.drawable.ic_scroll_to_bottom);
            }
        }

        @Override public CharSequence getLabel(Context context) {
            switch (direction) {
                default: return super.getLabel(context);
                case 0: return context.getText(R.string.scroll_to_top);
                case 1: return context.getText(R.string.scroll_to_bottom);
            }
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(direction);
        }
    }

    /**
     * Mode 0 is the catalog entry; withSub turns sub 0 into mode 1 (full screen) and sub 1 into
     * mode 2 (selected region). Only mode 2 changes label and icon, so modes 0 and 1 both show the
     * plain screenshot name.
     */
    public static final class ScreenshotAction extends Action implements Cyclable {
        public final int mode;

        public ScreenshotAction(int mode) {
            super(95, R.string.action_screenshot, R.drawable.ic_screenshot);
            this.mode = mode;
        }

        @Override public CharSequence getSubLabel(Context context, int subId) {
            return context.getText(subId == 1 ? R.string.screenshot_selected_region : R.string.screenshot_fullscreen);
        }

        @Override public int getSubCount() {
            return 2;
        }

        @Override public Action withSub(int subId) {
            return new ScreenshotAction(subId == 0 ? 1 : 2);
        }

        @Override public Drawable getIcon(Context context) {
            switch (mode) {
                default: return super.getIcon(context);
                case 2: return context.getResources().getDrawable(R.drawable.ic_screenshot_selected_region);
            }
        }

        @Override public CharSequence getLabel(Context context) {
            switch (mode) {
                default: return super.getLabel(context);
                case 2: return context.getText(R.string.screenshot_selected_region);
            }
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(mode);
        }
    }

    /**
     * Id 96; the catalog lists it only from SDK 24.
     */
    public static final class SplitScreenAction extends Action {
        public SplitScreenAction() {
            super(96, R.string.action_split_screen, R.drawable.ic_split_screen);
        }
    }

    /**
     * Id 41, used by readAction only to produce AppsDrawerAction with panel 0.
     */
    private static final class AppsDrawerLegacyAction extends Action {
        private AppsDrawerLegacyAction() {
            super(41, R.string.action_apps_drawer, R.drawable.ic_apps_panel);
        }

        public AppsDrawerAction toAppsDrawer() {
            return new AppsDrawerAction();
        }
    }

    /**
     * panelId 0 shows the plain name, 1 the system apps drawer, 2 the downloaded apps drawer; the
     * label is always the sub label of panelId.
     */
    public static final class AppsDrawerAction extends Action implements Cyclable {
        public final int panelId;

        private AppsDrawerAction() {
            this(0);
        }

        private AppsDrawerAction(int panelId) {
            super(82, R.string.action_apps_drawer, R.drawable.ic_apps_panel);
            this.panelId = panelId;
        }

        @Override public CharSequence getSubLabel(Context context, int subId) {
            switch (subId) {
                default: return super.getLabel(context);
                case 1: return context.getText(R.string.system_apps_drawer);
                case 2: return context.getText(R.string.download_apps_drawer);
            }
        }

        @Override public int getSubCount() {
            return 3;
        }

        @Override public Action withSub(int subId) {
            return new AppsDrawerAction(subId);
        }

        @Override public CharSequence getLabel(Context context) {
            return getSubLabel(context, this.panelId);
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(panelId);
        }
    }

    public static final class ShortcutsPanelAction extends Action {
        private ShortcutsPanelAction() {
            super(40, R.string.action_shortcuts_panel, R.drawable.ic_shortcuts_panel);
        }
    }

    /**
     * Steps a value up or down, id 86. Target 0 is the screen filter alpha, 1 the brightness, 2 to
     * 12 volume streams at index target - 3, 13 scrolling and 14 the caret; -1 is the catalog
     * entry.
     */
    public static final class SuccessiveAdjustAction extends Action {
        public final int target;
        public final boolean increase;

        private SuccessiveAdjustAction() {
            this(-1, false);
        }

        public SuccessiveAdjustAction(int target, boolean increase) {
            super(86, R.string.action_successive_adjust, R.drawable.ic_successive_adjust);
            this.target = target;
            this.increase = increase;
        }

        public static CharSequence getDirectionLabel(Context context, int target, boolean increase) {
            // For scrolling, increase means up; for the caret, increase means left; every other
            // target uses the generic up and down texts.
            switch (target) {
                case 13:
                    return context.getText(increase ? R.string.scroll_up : R.string.scroll_down);
                case 14:
                    return context.getText(increase ? R.string.caret_left : R.string.caret_right);
                default:
                    return context.getText(increase ? R.string.adjust_up : R.string.adjust_down);
            }
        }

        public static CharSequence getTargetLabel(Context context, int target) {
            // Targets 2 to 12, and any other unlisted target, go to VolumeHelper with target - 3,
            // so target 5 asks for stream index 2.
            switch (target) {
                case 0:
                    return context.getText(R.string.adjust_screen_filter_alpha);
                case 1:
                    return context.getText(R.string.adjust_brightness);
                case 13:
                    return context.getText(R.string.adjust_scroll);
                case 14:
                    return context.getText(R.string.adjust_caret);
                default:
                    return VolumeHelper.getStreamLabel(context, target - 3);
            }
        }

        @Override public CharSequence getLabel(Context context) {
            // Targets 0 to 12 wrap the target label in the up_f or down_f format; 13 and 14 use
            // the direction texts alone; any other target, -1 included, shows the name.
            switch (this.target) {
                default: return super.getLabel(context);
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    return this.increase ?
                            context.getString(R.string.up_f, getTargetLabel(context, target)) :
                            context.getString(R.string.down_f, getTargetLabel(context, target));
                case 13:
                    return context.getText(this.increase ? R.string.scroll_up : R.string.scroll_down);
                case 14:
                    return context.getText(this.increase ? R.string.caret_left : R.string.caret_right);
            }
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(target).writeInt(increase ? 1 : 0);
        }
    }

    /**
     * Assigns to a named variable, id 88: variable, operator (=, += or -=) and expression text.
     * The parsed expression is cached on first use; the text fields are final, so the cache never
     * goes stale.
     */
    public static final class SetVariableAction extends Action implements Storable {
        private Expression cachedExpression = null;
        public final String variable;
        public final String operator;
        public final String expression;

        private SetVariableAction() {
            this(null, null, null);
        }

        private SetVariableAction(DataStream data) {
            // Variable and operator are plain strings; the expression is read with readStringSafe
            // to match writeText.
            this(data.readString(), data.readString(), data.readStringSafe());
        }

        public SetVariableAction(String variable, String operator, String expression) {
            super(88, R.string.action_set_variable, R.drawable.ic_set_variable);
            this.variable = variable;
            this.operator = operator;
            this.expression = expression;
        }

        private int evaluateExpression(Expression.VariableResolver resolver) {
            // Parses the expression text once and evaluates the cached tree on each call with the
            // given resolver.
            if (this.cachedExpression == null) {
                this.cachedExpression = Expression.parse(this.expression);
            }
            return this.cachedExpression.evaluate(resolver);
        }

        /**
         * Applies the operator to the variable and returns its new value.
         */
        public int apply(final Expression.VariableResolver resolver) {
            // Changes the resolver's VariableValue in place, so the variable holds the new value
            // afterwards. Example: value 5, operator +=, expression evaluating to 2 leaves 7 and
            // returns 7. A missing variable or any other operator throws RuntimeException before
            // the value changes.
            final VariableValue value = resolver.getVariable(this.variable);
            if (value == null) throw new RuntimeException("Variable not exists: " + this.variable);
            switch (this.operator) {
                case "=":
                    value.value = this.evaluateExpression(resolver);
                    break;
                case "+=":
                    value.value += this.evaluateExpression(resolver);
                    break;
                case "-=":
                    value.value -= this.evaluateExpression(resolver);
                    break;
                default:
                    throw new RuntimeException("Invalid operator: " + this.operator);
            }
            return value.value;
        }

        @Override public CharSequence getLabel(Context context) {
            // Shows the assignment as written, such as x += 2; a null variable marks the catalog
            // entry and shows the name.
            if (this.variable == null) return super.getLabel(context);
            return this.variable + " " + this.operator + " " + this.expression;
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeString(this.variable).writeString(this.operator).writeText(this.expression);
        }
    }

    /**
     * App, or one of its activities, for a user, id 115; stored userId 0 means the main user,
     * looked up through UserHelper whenever it is needed.
     */
    public static final class AppAction extends LabeledAction {
        public final String packageName;
        public final String className;
        private final int userId;

        private AppAction() {
            this(null, null, 0);
        }

        private AppAction(DataStream data) {
            this(data.readString(), data.readString(), data.readInt());
        }

        public AppAction(String packageName, String className, int userId) {
            super(115, R.string.action_app, R.drawable.ic_app);
            this.packageName = packageName;
            this.className = className;
            this.userId = userId;
        }

        @Override protected CharSequence resolveLabel(Context context) {
            // Uses the activity label when className is set, else the app label, both for the
            // resolved user. On failure it shows the package, with the user suffix only when the
            // resolved user is not 0.
            if (this.packageName != null) {
                int userId = resolveUserId();
                try {
                    if (className != null) {
                        return AppCatalog.getInstance(context).getActivityLabelAsUser(packageName, className, userId);
                    } else {
                        return AppCatalog.getInstance(context).getApplicationLabelAsUser(packageName, userId);
                    }
                } catch (Throwable e) {
                    return userId != 0? packageName + PackageUtils.nameSuffix + userId + ")" : packageName;
                }
            }
            return null;
        }

        public int resolveUserId() {
            // A stored 0 is replaced by the main user's id at call time; the stored value stays 0
            // and is written as 0.
            int mainUserId = UserHelper.getMainUserId();
            return this.userId != 0 ? this.userId : mainUserId;
        }

        @Override protected StringBuilder describeTo(StringBuilder result, Context context, String indent) {
            // The second line shows the package; the user suffix appears only for an explicitly
            // stored user, not for the main-user default.
            result.append(indent).append(getLabel(context)).append('\n').append(indent).append("    ").append(packageName);
            if (userId != 0) {
                result.append(PackageUtils.nameSuffix).append(userId).append(')');
            }
            return result;
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeString(packageName);
            data.writeString(className);
            data.writeInt(userId);
        }

        @Override protected Drawable resolveIcon(Context context) throws PackageManager.NameNotFoundException {
            // Activity icon when a class is set, else the app icon, for the resolved user; a null
            // package returns null and LabeledAction uses the resource icon.
            if (this.packageName != null) {
                int userId = resolveUserId();
                AppCatalog appCatalog = AppCatalog.getInstance(context);
                if (className != null) {
                    return appCatalog.getActivityIconAsUser(packageName, className, userId);
                } else {
                    return appCatalog.getApplicationIconAsUser(packageName, userId);
                }
            }
            return null;
        }
    }

    /**
     * Wraps another action with an optional custom label and an optional custom icon, given as a
     * drawable resource name in this app or as a file in the icon directory, id 72. All fields but
     * an icon id cache are final; the with methods return new wrappers.
     */
    public static final class EditableAction extends LabeledAction implements Storable {
        private final static String ICONS_DIR = IconStore.ICONS_DIR;
        /**
         * Resolved id of iconResName; it stays 0 until a lookup finds the name, so a name that
         * does not resolve is looked up again on every call.
         */
        private int cachedIconRes = 0;
        public final Action inner;
        final String label;
        private final String iconResName;
        private final String iconFile;

        private EditableAction() {
            this(null, null, null, null);
        }

        public EditableAction(Action inner) {
            this(inner, null, null, null);
        }

        private EditableAction(Action inner, String label, String iconResName, String iconFile) {
            // Every construction claims iconFile in IconStore, so a wrapper loaded during a
            // cleanup round keeps its icon file.
            super(72, R.string.action_editable_action, R.drawable.ic_edit);
            this.inner = inner;
            this.label = label;
            this.iconResName = iconResName;
            this.iconFile = iconFile;
            IconStore.forget(iconFile);
        }

        private EditableAction(final DataStream data) {
            // Inner action first, then the Uri-decoded label, the icon resource name and the icon
            // file, as writeTo writes them.
            this(data.readAction(), Uri.decode(data.readString()), data.readString(), data.readString());
        }

        @Override protected CharSequence resolveLabel(Context context) {
            // The inner action's label, or the resource name when there is no inner action.
            return inner != null ? inner.getLabel(context) : context.getText(nameRes);
        }

        public boolean hasCustomIcon() {
            return this.iconResName != null || this.iconFile != null;
        }

        public boolean hasLabel() {
            return this.label != null;
        }

        public EditableAction mergeWith(Action other) {
            // If other is also editable, its inner action is taken; the label is this one's when
            // set, else other's; the icon is this one's when it has one, else other's. A plain
            // other is wrapped with this label and icon. Example: this has label L and no icon,
            // other wraps X with file F: the result wraps X with label L and file F.
            if (other.actionId == 72) {
                EditableAction action = (EditableAction) other;
                if (iconResName == null && iconFile == null)
                    return new EditableAction(
                            action.inner,
                            this.label != null ? this.label : action.label,
                            action.iconResName, action.iconFile);

                return new EditableAction(
                        action.inner,
                        this.label != null ? this.label : action.label,
                        this.iconResName, this.iconFile);
            }
            return new EditableAction(other, this.label, this.iconResName, this.iconFile);
        }

        public EditableAction withoutIcon() {
            return new EditableAction(this.inner, this.label, null, null);
        }

        public EditableAction withBitmap(Bitmap iconBitmap, Context context) {
            // Saves the bitmap to a new icon file and uses it; a failed save leaves no custom
            // icon. A saved file's path goes to FileSync, and a file used before is not deleted
            // here.
            EditableAction result = new EditableAction(this.inner, this.label, null, IconStore.saveBitmap(iconBitmap));
            if (result.iconFile != null) {
                FileSync.sendPathIfEnabled(context, ICONS_DIR + result.iconFile);
            }
            return result;
        }

        public EditableAction withIconFile(String iconFile) {
            // Setting one kind of icon clears the other, so these methods leave at most one of
            // iconResName and iconFile set.
            return new EditableAction(this.inner, this.label, null, iconFile);
        }

        public EditableAction withIconResName(String iconResName) {
            return new EditableAction(this.inner, this.label, iconResName, null);
        }

        public EditableAction withLabel(String label) {
            return new EditableAction(this.inner, label, this.iconResName, this.iconFile);
        }

        @Override protected StringBuilder describeTo(StringBuilder result, Context context, String indent) {
            // The description comes from the inner action, so a custom label does not appear in
            // it.
            return inner != null ? inner.describeTo(result, context, indent) : super.describeTo(result, context, indent);
        }

        @Override public CharSequence getLabel(Context context) {
            // Custom label, or the inner label resolved on every call, bypassing LabeledAction's
            // locale cache.
            return label != null ? label : resolveLabel(context);
        }

        @Override public void writeTo(DataStream data) {
            // The inner action is written as a nested action, followed by the Uri-encoded label,
            // the resource name and the file.
            super.writeTo(data);
            data.writeAction(inner).writeString(Uri.encode(label)).
                    writeString(iconResName).writeString(iconFile);
        }

        @Override protected Drawable resolveIcon(Context context) {
            // Order: the resource name in this app's package (id cached), then the icon file, then
            // the inner action's icon; errors in the first two are swallowed. A null result makes
            // LabeledAction use the edit icon.
            Drawable drawable = null;
            try {
                if (iconResName != null) {
                    Resources res = context.getResources();
                    int id = cachedIconRes == 0 ? (cachedIconRes =
                                    res.getIdentifier(iconResName, "drawable", PACKAGE_NAME))
                            : cachedIconRes;
                    if (id > 0) {
                        drawable = res.getDrawable(id);
                        if (drawable != null) return drawable;
                    }
                }
                if (iconFile != null) {
                    drawable = BinaryData.loadDrawable(ICONS_DIR + iconFile);
                    if (drawable != null) return drawable;
                }
            } catch (Throwable e) {
                // ignore
            }
            return inner != null ? inner.getIcon(context) : null;
        }
    }

    /**
     * Internal event carrier with id 65535: an int key, optional text and flags, sent with
     * Action.send. It has no name or icon resources and its label is empty.
     */
    public static final class BroadcastAction extends Action {
        public final static String
            KEYCODE_ACTION = PREFIX + "KEYCODE",
            WIFI_LIST_ACTION = PREFIX + "WIFI_LIST",
            VOLUME_ALIAS_ACTION = PREFIX + "VOLUME_STREAM_ALIAS",
            LOGS_ACTION = PREFIX + "LOGS";

        public final int extraKey;
        public final String extraValue;
        public final int flags;

        private BroadcastAction(int extraKey, String extraValue, int flags) {
            super(65535, 0, 0);
            this.extraKey = extraKey;
            this.extraValue = extraValue;
            this.flags = flags;
        }

        private BroadcastAction(DataStream data) {
            this(data.readInt(), data.readString(), data.readInt());
        }

        public static void sendUserCommand(Context context, String command) {
            // Event 27 with the command prefixed by the caller's uid: uid 10050 and command ls
            // give [u10050]ls.
            sendEvent(context, 27, "[u" + Process.myUid() + "]" + command, 0);
        }

        public static void sendCode(Context context, int eventCode) {
            sendEvent(context, eventCode, null, 0);
        }

        public static void sendCodeFlags(Context context, int eventCode, int flags) {
            sendEvent(context, eventCode, null, flags);
        }

        public static void sendText(Context context, int eventCode, String extraText) {
            sendEvent(context, eventCode, extraText, 0);
        }

        public static void sendEvent(Context context, int eventCode, String extraText, int flags) {
            Action.send(context, new BroadcastAction(eventCode, extraText, flags));
        }

        public static void sendFlag(Context context, int eventCode, boolean enabled) {
            // The enabled state travels in flags as 1 or 0.
            sendEvent(context, eventCode, null, enabled ? 1 : 0);
        }

        /** Send to only current user */
        public static void sendToCurrentUser(Context context, int eventCode, String extraText) {
            // Goes through sendInternal with this process's user id, so a non-zero user takes the
            // as-user broadcast and, if that throws, the plain one.
            Action.sendInternal(context, new BroadcastAction(eventCode, extraText, 0), UserHelper.getMyUserId());
        }

        @Override public CharSequence getLabel(Context context) {
            return "";
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(extraKey).writeString(extraValue).writeInt(flags);
        }

        public boolean hasFlags() {
            // True for any non-zero flags value, such as sendFlag with enabled set.
            return this.flags != 0;
        }
    }

    public static final class RefreezeAction extends Action {
        private RefreezeAction() {
            super(81, R.string.action_refreeze, R.drawable.ic_refreeze);
        }
    }

    public static final class ClearBackgroundAppsAction extends Action {
        private ClearBackgroundAppsAction() {
            super(38, R.string.action_clear_background_apps, R.drawable.ic_clear_background_apps);
        }
    }

    public static final class ClipboardAction extends Action {
        private ClipboardAction() {
            super(90, R.string.action_clipboard, R.drawable.ic_clipboard);
        }
    }

    public static final class UniversalCopyAction extends Action {
        public UniversalCopyAction() {
            super(98, R.string.action_universal_copy, R.drawable.ic_universal_copy);
        }
    }

    /**
     * Text editing command, id 87: 0 cut, 1 copy, 2 paste, 3 select all, 4 undo, 5 redo; -1 is the
     * catalog entry and shows the name.
     */
    public static final class ContentAction extends Action implements Cyclable {
        /**
         * Undo and redo, ops 4 and 5, are offered only from Android M; earlier releases get the
         * first four.
         */
        private static final int SUB_COUNT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 6 : 4;
        public final int contentOp;

        private ContentAction(int contentOp) {
            super(87, R.string.action_content, R.drawable.ic_content);
            this.contentOp = contentOp;
        }

        @Override public CharSequence getSubLabel(Context context, int subId) {
            switch (subId) {
                case 0: return context.getText(android.R.string.cut);
                case 1: return context.getText(android.R.string.copy);
                case 2: return context.getText(android.R.string.paste);
                case 3: return context.getText(android.R.string.selectAll);
                case 4: return context.getText(R.string.undo);
                case 5: return context.getText(R.string.redo);
                default: return super.getLabel(context);
            }
        }

        @Override public int getSubCount() {
            return SUB_COUNT;
        }

        @Override public Action withSub(int subId) {
            return new ContentAction(subId);
        }

        @Override public Drawable getIcon(Context context) {
            switch (contentOp) {
                default: return super.getIcon(context);
                case 0: return context.getResources().getDrawable(R.drawable.ic_content_cut);
                case 1: return context.getResources().getDrawable(R.drawable.ic_content_copy);
                case 2: return context.getResources().getDrawable(R.drawable.ic_content_paste);
                case 3: return context.getResources().getDrawable(R.drawable.ic_content_select_all);
                case 4: return context.getResources().getDrawable(R.drawable.ic_content_undo);
                case 5: return context.getResources().getDrawable(R.drawable.ic_content_redo);
            }
        }

        @Override public CharSequence getLabel(Context context) {
            return getSubLabel(context, contentOp);
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(contentOp);
        }
    }

    /**
     * Mode 0 toggles the soft keyboard; 1 shows it, 2 hides it, 3 opens the input method menu, 4
     * switches to the last input method.
     */
    public static final class SoftKeyboardAction extends Action implements Cyclable {
        public final int mode;

        public SoftKeyboardAction(int mode) {
            super(85, R.string.action_soft_keyboard, R.drawable.ic_soft_keyboard);
            this.mode = mode;
        }

        @Override public CharSequence getSubLabel(Context context, int subId) {
            switch (subId) {
                default: return context.getText(R.string.toggle);
                case 1: return context.getText(R.string.show_soft_keyboard);
                case 2: return context.getText(R.string.hide_soft_keyboard);
                case 3: return context.getText(R.string.input_method_menu);
                case 4: return context.getText(R.string.last_input_method);
            }
        }

        @Override public int getSubCount() {
            return 5;
        }

        @Override public Action withSub(int subId) {
            return new SoftKeyboardAction(subId);
        }

        @Override public Drawable getIcon(Context context) {
            switch (mode) {
                default: return super.getIcon(context);
                case 1: return context.getResources().getDrawable(R.drawable.ic_show_soft_keyboard);
                case 2: return context.getResources().getDrawable(R.drawable.ic_hide_soft_keyboard);
                case 3: return context.getResources().getDrawable(R.drawable.ic_input_method_menu);
                case 4: return context.getResources().getDrawable(R.drawable.ic_last_input_method);
            }
        }

        @Override public CharSequence getLabel(Context context) {
            switch (mode) {
                default: return super.getLabel(context);
                case 1: return context.getText(R.string.show_soft_keyboard);
                case 2: return context.getText(R.string.hide_soft_keyboard);
                case 3: return context.getText(R.string.input_method_menu);
                case 4: return context.getText(R.string.last_input_method);
            }
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(mode);
        }
    }

    /** Target 0 is the screen filter alpha, 1 the brightness, 2 and above the volume streams. */
    public static final class VolumeLevelAction extends Action {
        /**
         * Targets 2 to 12 map to volume stream index target - 3; -1 is the catalog entry.
         */
        public final int target;
        /**
         * -1 steps up, -2 steps down; any other value is an absolute level, where 0 shows the mute
         * icon for volume targets.
         */
        public final int amount;

        private VolumeLevelAction() {
            this(-1, 0);
        }

        public VolumeLevelAction(int target, int amount) {
            super(89, R.string.action_adjust, R.drawable.ic_adjust);
            this.target = target;
            this.amount = amount;
        }

        public static int getMaxValue(Context context, int target) {
            // Screen filter alpha tops out at 15, brightness at BrightnessSettings.MAX_BRIGHTNESS,
            // target 2 at 0, other targets at the stream's maximum volume.
            switch (target) {
                case 0:
                    return 15;
                case 1:
                    return BrightnessSettings.MAX_BRIGHTNESS;
                case 2:
                    return 0;
                default:
                    return VolumeHelper.getMaxVolume(context, target - 3);
            }
        }

        public static int getMinValue(int target) {
            // Alpha starts at 1, brightness at MIN_BRIGHTNESS, all other targets at 0.
            switch (target) {
                case 0:
                    return 1;
                case 1:
                    return BrightnessSettings.MIN_BRIGHTNESS;
                default:
                    return 0;
            }
        }

        public static CharSequence getTargetLabel(Context context, int target) {
            switch (target) {
                case 0:
                    return context.getText(R.string.adjust_screen_filter_alpha);
                case 1:
                    return context.getText(R.string.adjust_brightness);
                default:
                    return VolumeHelper.getStreamLabel(context, target - 3);
            }
        }

        /**
         * Operations are numbered as in getOperationLabel (0 up, 1 down, 2 set level), so a count
         * of 2 leaves out set level.
         */
        public static int getOperationCount(int target) {
            // Target 2 offers two operations and every other target three.
            return target != 2 ? 3 : 2;
        }

        public static CharSequence getOperationLabel(Context context, int operation) {
            switch (operation) {
                case 0:
                    return context.getText(R.string.adjust_up);
                case 1:
                    return context.getText(R.string.adjust_down);
                default:
                    return context.getText(R.string.set_level);
            }
        }

        public static int getCurrentValue(Context context, int target) {
            // -1 for targets with no readable current value (alpha and target 2); brightness and
            // streams read their live values.
            switch (target) {
                case 0:
                case 2:
                    return -1;
                case 1:
                    return BrightnessSettings.getBrightness(context);
                default:
                    return VolumeHelper.getVolume(context, target - 3);
            }
        }

        @Override public Drawable getIcon(Context context) {
            // Volume targets 2 to 12 pick mute for 0, down for -2 and up otherwise; brightness
            // picks down only for -2; targets above 12 use the resource icon.
            if (target < 0) return super.getIcon(context);
            switch (target) {
                default: return super.getIcon(context);
                case 0:
                    return context.getResources().getDrawable(R.drawable.ic_screen_filter);
                case 1:
                    return context.getResources().getDrawable(amount == -2 ? R.drawable.ic_brightness_down : R.drawable.ic_brightness_up);
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    switch (amount) {
                        default: return context.getResources().getDrawable(R.drawable.ic_volume_up);
                        case 0: return context.getResources().getDrawable(R.drawable.ic_volume_mute);
                        case -2: return context.getResources().getDrawable(R.drawable.ic_volume_down);
                    }
            }
        }

        @Override public CharSequence getLabel(Context context) {
            // Target 1 with amount 120 gives the brightness label, ": " and 120; with -1 it gives
            // the up_f format around the brightness label.
            if (target < 0) return super.getLabel(context);
            switch (this.amount) {
                case -2: return context.getString(R.string.down_f, getTargetLabel(context, target));
                case -1: return context.getString(R.string.up_f, getTargetLabel(context, target));
                default: return getTargetLabel(context, target) + ": " + amount;
            }
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(target).writeInt(amount);
        }
    }

    /** Adjust one of the stream volumes */
    public static final class VolumeAction extends Action {
        /**
         * Stream -2 shows the plain name and icon; readAction passes -1 for the older ids 7 and 8.
         */
        public final int streamType;
        public final int volume;

        public VolumeAction(int streamType, int volume) {
            super(60, R.string.action_adjust_volume, R.drawable.ic_volume_up);
            this.streamType = streamType;
            this.volume = volume;
        }

        private VolumeAction(DataStream data) {
            this(data.readInt(), data.readInt());
        }

        public static CharSequence getVolumeLabel(Context context, int volume) {
            // -1 up, -2 down, 0 mute, any other value printed as the number.
            switch (volume) {
                case -1: return context.getString(R.string.adjust_up);
                case -2: return context.getString(R.string.adjust_down);
                case 0: return context.getString(R.string.mute);
                default: return Integer.toString(volume);
            }
        }

        public VolumeLevelAction toVolumeLevel() {
            // Legacy streams move up by 3 to become targets. Example: stream 3 becomes target 6,
            // which is slider index 3.
            return new VolumeLevelAction(streamType + 3, this.volume);
        }

        @Override public Drawable getIcon(Context context) {
            if (this.streamType == -2) return super.getIcon(context);
            switch (this.volume) {
                default: return super.getIcon(context);
                case -2: return context.getResources().getDrawable(R.drawable.ic_volume_down);
                case 0: return context.getResources().getDrawable(R.drawable.ic_volume_mute);
            }
        }

        @Override public CharSequence getLabel(Context context) {
            if (this.streamType == -2) return super.getLabel(context);
            // Stream label, a space, then the volume text: volume 7 shows the stream label and 7.
            return VolumeHelper.getStreamLabel(context, this.streamType) + " " + getVolumeLabel(context, volume);
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(streamType).writeInt(volume);
        }
    }

    /**
     * State 0 switches, 1 sleeps, 2 wakes; the label follows the state and other values show the
     * name.
     */
    public static final class SleepWakeAction extends Action implements Cyclable {
        public final int state;

        private SleepWakeAction() {
            this(0);
        }

        public SleepWakeAction(int state) {
            super(6, R.string.action_sleep_wake, R.drawable.ic_sleep_wake);
            this.state = state;
        }

        @Override public CharSequence getSubLabel(Context context, int subId) {
            switch (subId) {
                default: return context.getText(R.string.sub_action_switch);
                case 1: return context.getText(R.string.sub_action_sleep);
                case 2: return context.getText(R.string.sub_action_wake_up);
            }
        }

        @Override public int getSubCount() {
            return 3;
        }

        @Override public Action withSub(int subId) {
            return new SleepWakeAction(subId);
        }

        @Override public CharSequence getLabel(Context context) {
            switch (state) {
                default: return context.getText(R.string.action_sleep_wake);
                case 1: return context.getText(R.string.sub_action_sleep);
                case 2: return context.getText(R.string.sub_action_wake_up);
            }
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(state);
        }
    }

    /** Target 0 is the screen filter alpha, 1 the brightness, 13 the caret, others the volume streams. */
    public static final class SlideAdjustAction extends Action implements Cyclable {
        /**
         * -1 is the catalog entry and shows the plain name.
         */
        public final int target;

        private SlideAdjustAction(int target) {
            super(68, R.string.action_slide_adjust, R.drawable.ic_swipe_adjust);
            this.target = target;
        }

        @Override public CharSequence getSubLabel(Context context, int subId) {
            // Subs 2 to 12 are volume streams at index subId - 3; the 14 subs run from 0 to 13.
            switch (subId) {
                case 0: return context.getText(R.string.adjust_screen_filter_alpha);
                case 1: return context.getText(R.string.adjust_brightness);
                case 13: return context.getText(R.string.adjust_caret);
                default: return VolumeHelper.getStreamLabel(context, subId - 3);
            }
        }

        @Override public int getSubCount() {
            return 14;
        }

        @Override public Action withSub(int subId) {
            return new SlideAdjustAction(subId);
        }

        @Override public Drawable getIcon(Context context) {
            int icon;
            switch (target) {
                case 0:
                    icon = R.drawable.ic_swipe_adjust_screen_filter;
                    break;
                case 1:
                    icon = R.drawable.ic_swipe_adjust_brightness;
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    icon = R.drawable.ic_swipe_adjust_volume;
                    break;
                case 13:
                    icon = R.drawable.ic_caret;
                    break;
                default:
                    return super.getIcon(context);
            }
            return context.getResources().getDrawable(icon);
        }

        @Override public CharSequence getLabel(Context context) {
            // Name, a space and the sub label, e.g. target 1 appends the brightness text.
            return target == -1 ? super.getLabel(context) : super.getLabel(context) + " " + getSubLabel(context, target);
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(target);
        }
    }

    /**
     * widgetId 0 means no widget is chosen yet; otherwise it is the app widget id whose provider
     * label is shown.
     */
    public static final class FloatingWidgetAction extends Action {
        public final int widgetId;

        public FloatingWidgetAction() {
            this(0);
        }

        public FloatingWidgetAction(int widgetId) {
            super(94, R.string.action_floating_widget, R.drawable.ic_floating_widget);
            this.widgetId = widgetId;
        }

        @Override public CharSequence getLabel(Context context) {
            // From Lollipop the provider label comes from loadLabel, before that from the label
            // field; failures are logged and the plain name is returned.
            if (widgetId != 0) try {
                AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId);
                if (info != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        return super.getLabel(context) + ": " + info.loadLabel(context.getPackageManager());
                    }
                    return super.getLabel(context) + ": " + info.label;
                }
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
            }
            return super.getLabel(context);
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(widgetId);
        }
    }

    /**
     * Text to speak, id 110: null is the catalog entry, empty text stops speech, any other text is
     * spoken.
     */
    public static final class SpeechAction extends Action {
        public final String text;

        private SpeechAction() {
            this((String) null);
        }

        private SpeechAction(DataStream data) {
            this(data.readStringSafe());
        }

        public SpeechAction(String text) {
            super(110, R.string.action_speech, R.drawable.ic_speech);
            this.text = text;
        }

        @Override public Drawable getIcon(Context context) {
            return text != null && text.length() == 0 ? context.getResources().getDrawable(R.drawable.ic_stop_speech)
                    : super.getIcon(context);
        }

        @Override public CharSequence getLabel(Context context) {
            if (text == null) return super.getLabel(context);
            if (text.length() == 0) return context.getText(R.string.stop_speech);
            return super.getLabel(context) + ": " + text;
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeText(text);
        }
    }

    /**
     * Id 58 reader only; toSpeech converts it.
     */
    private static final class SpeechLegacyAction extends Action {
        public final String text;

        private SpeechLegacyAction(DataStream data) {
            this(readText(data));
        }

        private SpeechLegacyAction(String text) {
            super(58, R.string.action_speech, R.drawable.ic_speech);
            this.text = text;
        }

        private static String readText(DataStream data) {
            // A missing string becomes empty text instead of null.
            String text = data.readString();
            return text != null ? Uri.decode(text) : "";
        }

        private SpeechAction toSpeech() {
            return new SpeechAction(text);
        }
    }

    /**
     * Toast text, id 111; null shows the plain name.
     */
    public static final class ToastAction extends Action {
        public final String text;

        private ToastAction() {
            this((String) null);
        }

        private ToastAction(DataStream data) {
            this(data.readStringSafe());
        }

        public ToastAction(String text) {
            super(111, R.string.action_toast, R.drawable.ic_toast);
            this.text = text;
        }

        @Override public CharSequence getLabel(Context context) {
            if (text == null) return super.getLabel(context);
            return super.getLabel(context) + ": " + text;
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeText(text);
        }
    }

    /**
     * Id 91 reader only; a missing string becomes empty text, so the converted toast shows the
     * name followed by ": " and nothing more.
     */
    private static final class ToastLegacyAction extends Action {
        public final String text;

        private ToastLegacyAction(DataStream data) {
            this(readText(data));
        }

        private ToastLegacyAction(String text) {
            super(91, R.string.action_toast, R.drawable.ic_toast);
            this.text = text;
        }

        private static String readText(DataStream data) {
            String text = data.readString();
            return text != null ? Uri.decode(text) : "";
        }

        private ToastAction toToast() {
            return new ToastAction(text);
        }
    }

    /**
     * Notification id plus text, id 109; the id is written before the text.
     */
    public static final class NotifyAction extends Action {
        public final int notificationId;
        public final String text;

        private NotifyAction() {
            this(0, null);
        }

        public NotifyAction(int notificationId, String text) {
            super(109, R.string.action_notify, R.drawable.ic_notify);
            this.notificationId = notificationId;
            this.text = text;
        }

        private NotifyAction(DataStream data) {
            this(data.readInt(), data.readStringSafe());
        }

        @Override public CharSequence getLabel(Context context) {
            if (text == null) return super.getLabel(context);
            return super.getLabel(context) + ": " + text;
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(notificationId).writeText(text);
        }
    }

    /**
     * Id 57 reader only; toNotify keeps both fields.
     */
    private static final class NotifyLegacyAction extends Action {
        public final int notificationId;
        public final String text;

        private NotifyLegacyAction(int notificationId, String text) {
            super(57, R.string.action_notify, R.drawable.ic_notify);
            this.notificationId = notificationId;
            this.text = text;
        }

        private NotifyLegacyAction(DataStream data) {
            this(data.readInt(), readText(data));
        }

        private static String readText(DataStream data) {
            String text = data.readString();
            return text != null ? Uri.decode(text) : "";
        }

        private NotifyAction toNotify() {
            return new NotifyAction(notificationId, text);
        }
    }

    /**
     * Sound URI (empty means stop playing), stream type and repeat flag, id 93; the ringtone title
     * is looked up once for the label and kept.
     */
    public static final class PlaySoundAction extends Action {
        private CharSequence soundTitle = null;
        public final String soundUri;
        public final int streamType;
        public final boolean repeat;

        private PlaySoundAction() {
            this(null, 0, false);
        }

        private PlaySoundAction(DataStream data) {
            this(data.readStringSafe(), data.readInt(), data.readInt() == 1);
        }

        public PlaySoundAction(String soundUri, int streamType, boolean repeat) {
            super(93, R.string.action_play_sound, R.drawable.ic_play_sound);
            this.soundUri = soundUri;
            this.streamType = streamType;
            this.repeat = repeat;
        }

        @Override public Drawable getIcon(Context context) {
            // Empty URI shows the stop icon; otherwise the repeat flag picks between the repeat
            // icon and the resource icon.
            if (soundUri != null && soundUri.length() == 0) {
                return context.getResources().getDrawable(R.drawable.ic_stop_play_sound);
            }
            if (!repeat) return super.getIcon(context);
            return context.getResources().getDrawable(R.drawable.ic_play_sound_repeat);
        }

        @Override public CharSequence getLabel(Context context) {
            // The title comes from RingtoneManager for the URI; on failure "-" is logged and kept,
            // so the lookup is not retried.
            if (soundUri == null) return super.getLabel(context);
            if (soundUri.length() == 0) return context.getText(R.string.stop_play_sound);
            if (soundTitle == null) {
                try {
                    soundTitle = RingtoneManager.getRingtone(context, Uri.parse(soundUri)).getTitle(context);
                } catch (Throwable e) {
                    DebugLog.logThrowable(e);
                    soundTitle = "-";
                }
            }
            return super.getLabel(context) + ": " + soundTitle;
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            // repeat is written as 1 or 0, and the reader treats only 1 as true.
            data.writeText(soundUri).writeInt(streamType).writeInt(repeat ? 1 : 0);
        }
    }

    /**
     * Duration as an int, id 92; 0 or less marks the catalog entry.
     */
    public static final class VibrateAction extends Action {
        public final int duration;

        private VibrateAction() {
            this(0);
        }

        public VibrateAction(int duration) {
            super(92, R.string.action_vibrate, R.drawable.ic_vibrate);
            this.duration = duration;
        }

        @Override protected StringBuilder describeTo(StringBuilder result, Context context, String indent) {
            // Durations above 0 append ": " and the number to the label.
            if (duration <= 0) return super.describeTo(result, context, indent);
            return result.append(indent).append(getLabel(context)).append(": ").append(duration);
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(duration);
        }
    }

    public static final class NotificationsPanelAction extends Action {
        private NotificationsPanelAction() {
            super(15, R.string.action_expand_notifications_panel, R.drawable.ic_notifications_panel);
        }
    }

    public static final class QuickSettingsPanelAction extends Action {
        private QuickSettingsPanelAction() {
            super(16, R.string.action_expand_quick_settings_panel, R.drawable.ic_quick_settings_panel);
        }
    }

    public static final class RunningAppsAction extends Action {
        private RunningAppsAction() {
            super(55, R.string.action_running_apps_drawer, R.drawable.ic_running_apps_panel);
        }
    }

    public static final class MenuAction extends Action {
        private MenuAction() {
            super(5, R.string.action_menu, R.drawable.ic_menu);
        }
    }

    public static final class HomeAction extends Action {
        private HomeAction() {
            super(3, R.string.action_home, R.drawable.ic_home);
        }
    }

    public static final class RecentAppsAction extends Action {
        private RecentAppsAction() {
            super(4, R.string.action_recent_apps, R.drawable.ic_recent_apps);
        }
    }

    public static final class BackAction extends Action {
        private BackAction() {
            super(2, R.string.action_back, R.drawable.ic_back);
        }
    }

    /**
     * Id 102; createSet flags 1, 2, 3 and 6 leave it out.
     */
    public static final class AbortAction extends Action implements Storable {
        private AbortAction() {
            super(102, R.string.action_abort, R.drawable.ic_abort);
        }
    }

    public static final class StopAllAction extends Action {
        private StopAllAction() {
            super(112, R.string.action_stop_all, R.drawable.ic_stop_all);
        }
    }

    /**
     * Pairs a count with a body action, id 101; -1 with the none action as body is the catalog
     * entry.
     */
    public static final class RepeatAction extends Action implements Storable {
        public final int times;
        public final Action body;

        private RepeatAction() {
            this(-1, getNoneAction());
        }

        public RepeatAction(int times, Action body) {
            super(101, R.string.action_repeat, R.drawable.ic_repeat);
            this.times = times;
            this.body = body;
        }

        private RepeatAction(DataStream data) {
            this(data.readInt(), data.readAction());
        }

        @Override protected StringBuilder describeTo(StringBuilder result, Context context, String indent) {
            // Layout: name(times), then the body inside braces four spaces deeper. With times 3
            // and body B at empty indent: name(3), then {, then four spaces and B, then }.
            result.append(indent).append(super.getLabel(context)).append('(').append(times).append(")\n");
            result.append(indent).append("{\n");
            body.describeTo(result, context, indent + "    ").append('\n');
            return result.append(indent).append('}');
        }

        @Override public Drawable getIcon(Context context) {
            // Counts above 0 show the body's icon with a repeat badge at 0.8 scale; 0 or less show
            // the resource icon.
            if (this.times <= 0) return super.getIcon(context);
            return new ScaledOverlayDrawable(
                    this.body.getIcon(context),
                    context.getResources().getDrawable(R.drawable.ic_repeat_corner),
                    0.8f, true);
        }

        @Override public CharSequence getLabel(Context context) {
            // Only -1 gives the plain name; any other count, 0 included, shows name: body label.
            return this.times == -1 ? super.getLabel(context) :
                    super.getLabel(context) + ": " + this.body.getLabel(context);
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(times).writeAction(body);
        }
    }

    /**
     * Older reference to a saved multi-action by hex id, id 50; only readAction creates it, and
     * resolve converts it at once.
     */
    public static final class SavedMultiActionRef extends Action implements Storable {
        private final static String LISTS_DIR = FILES_DIR + "lists/";
        private final String hexId;

        private SavedMultiActionRef(String hexId) {
            super(50, R.string.action_saved_multi_action, R.drawable.ic_saved_multi_action);
            this.hexId = hexId;
        }

        Action resolve() {
            // hexId must be a hexadecimal number, otherwise Integer.parseInt throws
            // NumberFormatException.
            return this.hexId != null ? new SavedMultiAction(Integer.parseInt(this.hexId, 16)) : getNoneAction();
        }
    }

    /**
     * Refers to a stored list of actions by id in the multi-action ProfileStore, id 84; -1 is the
     * catalog entry.
     */
    public static final class SavedMultiAction extends Action implements Storable {
        private static ProfileStore profileStore;
        public final int multiId;

        private SavedMultiAction() {
            this(-1);
        }

        public SavedMultiAction(int multiId) {
            super(84, R.string.action_saved_multi_action, R.drawable.ic_saved_multi_action);
            this.multiId = multiId;
        }

        public static ProfileStore profiles() {
            // Builds the store lazily under the class lock, with key PREFIX + MULTI_ACTION and
            // directory DATA_DIR + multi_actions; resetProfiles clears it so the next call
            // reloads.
            synchronized (SavedMultiAction.class) {
                if (profileStore == null) {
                    profileStore = new ProfileStore(PREFIX + "MULTI_ACTION", DATA_DIR + "multi_actions");
                }
                return profileStore;
            }
        }

        public static void resetProfiles() {
            synchronized (SavedMultiAction.class) {
                profileStore = null;
            }
        }

        @Override protected StringBuilder describeTo(StringBuilder result, Context context, String indent) {
            // Same layout and depth limit as CustomPanelAction.describeTo; an unknown id falls
            // back to the plain description.
            if (multiId >= 0) {
                Profile profile = SavedMultiAction.profiles().get(multiId);
                if (profile != null) {
                    result.append(indent).append(getLabel(context)).append('(').append(super.getLabel(context)).append("): ");
                    if (indent.length() > MultiAction.MAX_INDENT_LENGTH) {
                        result.append('\n').append(indent).append("    ").append("...");
                        return result;
                    }
                    Action[] entries = profile.entries;
                    if (entries != null) {
                        String prefix = indent + "    ";
                        for (Action action : entries) {
                            result.append('\n');
                            action.describeTo(result, context, prefix);
                        }
                    }
                    return result;
                }
            }
            return super.describeTo(result, context, indent);
        }

        @Override public Drawable getIcon(Context context) {
            // A found list with entries shows a LayeredStackDrawable of them with a small save
            // badge; otherwise the resource icon.
            if (this.multiId >= 0) {
                Profile profile = SavedMultiAction.profiles().get(multiId);
                if (profile != null && profile.entries != null)
                    return new LayeredStackDrawable(context, profile.entries,
                            context.getResources().getDrawable(R.drawable.ic_save_small));
            }
            return super.getIcon(context);
        }

        @Override public CharSequence getLabel(Context context) {
            // The stored name replaces the resource name; an unknown id is logged and the resource
            // name used.
            if (this.multiId >= 0) {
                Profile profile = SavedMultiAction.profiles().get(multiId);
                if (profile != null) return profile.name;
                DebugLog.info("Saved multi-action id not found: " + multiId);
            }
            return super.getLabel(context);
        }

        @Override public Drawable getIconDrawable(Context context) {
            return super.getIcon(context);
        }

        @Override public void writeTo(DataStream data) {
            super.writeTo(data);
            data.writeInt(multiId);
        }

        public Action[] getEntries() {
            // Throws RuntimeException when the id is not in the store.
            Profile profile = SavedMultiAction.profiles().get(multiId);
            if (profile == null) throw new RuntimeException("Multi-action not exists!");
            return profile.entries;
        }
    }

    /**
     * Plain list of child actions stored inline in the action itself, id 63.
     */
    public static final class MultiAction extends Action implements Storable {
        /**
         * Indent length past which nested descriptions stop expanding. Each indenting container
         * level adds four spaces, so expansion stops at the eleventh level, where the indent
         * reaches 44.
         */
        static final int MAX_INDENT_LENGTH = 40;
        public final Action[] children;

        private MultiAction() {
            this((Action[]) null);
        }

        private MultiAction(DataStream data) {
            this(readChildren(data));
        }

        public MultiAction(List<Action> actions) {
            this(actions.toArray(new Action[actions.size()]));
        }

        public MultiAction(Action[] children) {
            super(63, R.string.action_multi_action, R.drawable.ic_multi_action);
            this.children = children;
        }

        private static Action[] readChildren(DataStream data) {
            // A count, then that many nested actions; a stored 0 gives an empty array, not null.
            int count = data.readInt();
            Action[] children = new Action[count];
            for (int i = 0; i < count; i++) {
                children[i] = data.readAction();
            }
            return children;
        }

        @Override protected StringBuilder describeTo(StringBuilder result, Context context, String indent) {
            // No header of its own: children share the caller's indent and are separated by
            // newlines. Null children append nothing; past the depth limit only the name is shown.
            if (children == null) return result;
            if (indent.length() > MAX_INDENT_LENGTH) {
                result.append(indent).append(super.getLabel(context));
                return result;
            }
            for (int i = 0, length = children.length; i < length; i++) {
                if (i != 0) result.append('\n');
                children[i].describeTo(result, context, indent);
            }
            return result;
        }

        @Override public Drawable getIcon(Context context) {
            // Stacked icon of the children; null or empty children give the resource icon.
            if (children == null || children.length == 0)
            return super.getIcon(context);

            return new LayeredStackDrawable(context, children);
        }

        @Override public CharSequence getLabel(Context context) {
            // Child labels inside brackets, each preceded by a space: children labeled A and B
            // give [ A B ].
            if (children == null || children.length == 0)
            return super.getLabel(context);

            StringBuilder sb = new StringBuilder();

            sb.append('[');
            for (Action child : children) {
                sb.append(' ').append(child.getLabel(context));
            }
            sb.append(" ]");

            return sb;
        }

        @Override public Drawable getIconDrawable(Context context) {
            return super.getIcon(context);
        }

        @Override public void writeTo(DataStream data) {
            // Null children are written as count 0, so they read back as an empty array.
            super.writeTo(data);
            if (children != null) {
                data.writeInt(children.length);
                for (Action child : children) data.writeAction(child);
            } else {
                data.writeInt(0);
            }
        }
    }

    /**
     * Condition with an if branch and an else branch, id 62; the constructor replaces nulls, so
     * none of the three fields is ever null.
     */
    public static final class ConditionalAction extends Action implements Storable {
        /**
         * Shared InvalidCondition used when the constructor gets a null condition.
         */
        private static final Condition.InvalidCondition EMPTY_CONDITION = new Condition.InvalidCondition();
        public final Condition condition;
        public final Action ifAction;
        public final Action elseAction;

        private ConditionalAction() {
            this(null, null, null);
        }

        public ConditionalAction(Condition condition, Action ifAction, Action elseAction) {
            super(62, R.string.action_conditional, R.drawable.ic_conditional);
            this.condition = condition == null ? EMPTY_CONDITION : condition;
            this.ifAction = ifAction == null ? Action.getNoneAction() : ifAction;
            this.elseAction = elseAction == null ? Action.getNoneAction() : elseAction;
        }

        private ConditionalAction(final DataStream data) {
            // Condition first through Condition.read, then the if and else branches in order.
            this(Condition.read(data), data.readAction(), data.readAction());
        }

        @Override protected StringBuilder describeTo(StringBuilder result, Context context, String indent) {
            // if plus the condition text, the if branch in braces four spaces deeper, then an else
            // block only when the else branch is not the none action.
            result.append(indent).append("if ").append(condition.describe(context)).append('\n');
            result.append(indent).append("{\n");
            ifAction.describeTo(result, context, indent + "    ").append('\n');
            result.append(indent).append('}');
            if (elseAction.actionId != 1) {
                result.append('\n').append(indent).append("else\n");
                result.append(indent).append("{\n");
                elseAction.describeTo(result, context, indent + "    ").append('\n');
                result.append(indent).append('}');
            }
            return result;
        }

        @Override public Drawable getIcon(Context context) {
            // Branch icons come from getIconDrawable, so nested composites show their plain icons.
            // The if icon goes in the second grid slot, the else icon in the fourth, and the
            // half-conditional drawable last; with both branches none the resource icon is used.
            if (ifAction.actionId != 1) {
                if (elseAction.actionId != 1) {
                    return new GridDrawable(null,
                            ifAction.getIconDrawable(context),
                            null,
                            elseAction.getIconDrawable(context),
                            context.getResources().getDrawable(R.drawable.ic_conditional_half));
                } else {
                    return new GridDrawable(null,
                            ifAction.getIconDrawable(context),
                            null,
                            null,
                            context.getResources().getDrawable(R.drawable.ic_conditional_half));
                }
            } else {
                if (elseAction.actionId != 1) {
                    return new GridDrawable(null,
                            null,
                            null,
                            elseAction.getIconDrawable(context),
                            context.getResources().getDrawable(R.drawable.ic_conditional_half));
                } else {
                    return super.getIcon(context);
                }
            }
        }

        @Override public CharSequence getLabel(Context context) {
            // Name only when the condition id is 0 or both branches are none; otherwise an inline
            // if { ... } form, with else { ... } added when the else branch is set.
            if (condition.conditionId == 0 || (ifAction.actionId == 1 && elseAction.actionId == 1))
            return super.getLabel(context);

            if (elseAction.actionId == 1) return "if " + condition.describe(context) + " { " + ifAction.getLabel(context) + " }";
            else return "if " + condition.describe(context) + " { " + ifAction.getLabel(context) + " } else { " + elseAction.getLabel(context) + " }";
        }

        @Override public Drawable getIconDrawable(Context context) {
            return super.getIcon(context);
        }

        @Override public void writeTo(DataStream data) {
            // Condition fields right after the id, then both branches as nested actions, matching
            // the reading constructor.
            super.writeTo(data);
            condition.writeFields(data);
            data.writeAction(ifAction).writeAction(elseAction);
        }
    }

    /** An action whose label and icon are resolved on demand; the label is cached per locale. */
    public static abstract class LabeledAction extends Action {
        /**
         * Label from the last successful resolveLabel and the default Locale it was resolved
         * under.
         */
        private CharSequence cachedLabel;
        private Locale cachedLocale;

        LabeledAction(int actionId, int nameRes, int iconRes) {
            super(actionId, nameRes, iconRes);
        }

        protected abstract CharSequence resolveLabel(Context context);

        @Override public Drawable getIcon(Context context) {
            // resolveIcon may return null or throw; both fall back to the resource icon.
            try {
                Drawable drawable = resolveIcon(context);
                if (drawable != null) return drawable;
            } catch (Throwable e) {
                // fall back to the default icon
            }
            return super.getIcon(context);
        }

        @Override public CharSequence getLabel(Context context) {
            // Reuses the cached label while the default Locale is unchanged. A resolve that throws
            // returns the old cached label, and since the locale is not updated the next call
            // tries again. A null result is cached as null, so it is resolved again next time, and
            // the resource name is returned meanwhile.
            CharSequence label = cachedLabel;
            Locale previous = cachedLocale;
            Locale locale = Locale.getDefault();
            if (label != null && locale.equals(previous)) return label;
            try {
                label = resolveLabel(context);
                cachedLabel = label;
                cachedLocale = locale;
            } catch (Throwable e) {
                // keep the previous label
            }
            return label == null ? super.getLabel(context) : label;
        }

        protected abstract Drawable resolveIcon(Context context) throws PackageManager.NameNotFoundException;
    }

    /**
     * Id 65537 with no resources; readAction has no case for that id, so a written placeholder
     * reads back as the default action.
     */
    public static final class PlaceholderAction extends Action {
        public PlaceholderAction() {
            super(65537, 0, 0);
        }
    }
}
