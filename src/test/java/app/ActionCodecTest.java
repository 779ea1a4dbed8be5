/*
 * Checks that every kind of Action the app stores comes back field for field, both from its
 * Action.encode text and from a Parcel. The first test gathers three sets of actions: the
 * prototypes of Action.createSet(0), the last variant of each cyclable one, and hand-built
 * instances with awkward text, nested actions and intents. Each action goes through encode and
 * then fromString, must re-encode to the identical text, and must also survive throughParcel. The
 * second test puts a conditional inside a multi-action, to check that the stream stays aligned
 * past a condition the free build does not keep. assertSameFields compares by reflection over
 * every instance field up the class chain, recursing into actions, conditions and action arrays.
 */
package app;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.KeyEvent;

import app.Action.*;
import app.util.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Actions go into the settings files as Action.encode text and between screens as Parcels. */
@RunWith(RobolectricTestRunner.class)
public class ActionCodecTest {

    @Test
    public void everyStoredKindSurvivesEncodeAndParcel() throws Exception {
        // The URI has a space and a percent escape, and the extra has a newline, so both codecs
        // must carry them unchanged. The same intent is reused by four intent-based actions below.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a b?q=%41"))
                .setClassName("com.example", "com.example.Main").putExtra("note", "two words\nline");
        Action toast = new ToastAction("50% done,  next\nline");
        List<Action> kinds = new ArrayList<>();
        for (Action action : Action.createSet(0)) {
            // Never stored: the collection (79) opens a list; the editable (72) wraps an action.
            if (action.actionId != 79 && action.actionId != 72) kinds.add(action);
            // The prototype holds the unset value, the last variant a set one.
            if (action instanceof Cyclable) {
                Cyclable cyclable = (Cyclable) action;
                // getSubCount() - 1 is the index of the last variant: with three variants,
                // withSub(2) is added next to the prototype.
                kinds.add(cyclable.withSub(cyclable.getSubCount() - 1));
            }
        }
        // These cover payloads the prototypes leave empty: doubled spaces, CR/LF, quotes, an empty
        // string, a trailing space and non-ASCII letters. They also cover nesting through
        // RepeatAction, EditableAction, GestureSetAction and MultiAction, with the none and
        // default actions as list members.
        Collections.addAll(kinds,
                new CommandAction(true, true, "echo \"a  b\"\nls -l /sdcard\r\n  cd ~"),
                new SpeechAction(""),
                toast,
                new NotifyAction(7, "Übung 1 + 2 = 3 "),
                new InjectTextAction("typed  text\n"),
                new PlaySoundAction("content://media/internal/audio/media/12", 4, true),
                new IntentAction(intent),
                new ActivityIntentAction(intent, 10),
                new ShortcutIntentAction(intent, "My shortcut", "com.example"),
                new ActivityComponentAction("com.example", "com.example.Main", 10),
                new AppAction("com.example", "com.example.Main", 10),
                new KillCustomAppAction("com.example"),
                new KeyEventAction(KeyEvent.KEYCODE_VOLUME_UP, 2, KeyEvent.META_SHIFT_ON | KeyEvent.META_CTRL_ON),
                new VolumeLevelAction(5, 7),
                new SuccessiveAdjustAction(4, true),
                new FloatingWidgetAction(12),
                new DelayAction(1500),
                new SetVariableAction("count", "+=", "count * 2 + (x - 1)"),
                new SavedMultiAction(3),
                new CustomPanelAction(2),
                new RepeatAction(3, toast),
                new EditableAction(toast).withLabel("My label\twith spaces").withIconResName("ic_home"),
                new EditableAction(new VibrateAction(5)).withIconFile("1f3a.png"),
                new GestureSetAction(new Action[] {toast, Action.getNoneAction(), new DelayAction(5),
                        Action.getDefault(), new VibrateAction(1)}),
                new MultiAction(new Action[] {toast, new DelayAction(10), new CommandAction(false, false, "a b")}));

        for (Action action : kinds) {
            String code = Action.encode(action);
            Action decoded = Action.fromString(code);
            assertSameFields(action.toString(), action, decoded);
            // Equal fields alone are not enough: re-encoding the decoded copy must give the very
            // same text, so a field that is read one way and written another shows up here.
            assertEquals(action.toString(), code, Action.encode(decoded));
            // The parcel path is separate from the text path, so every kind is checked through
            // both.
            assertSameFields(action.toString(), action, throughParcel(action));
        }
    }

    /** The free build reads every stored condition as invalid, but must still consume its fields. */
    @Test
    public void conditionalKeepsItsBranchesAndTheStreamInStep() throws Exception {
        // And and Not wrap a variable expression, so the reader must consume several nested levels
        // of condition fields.
        Condition condition = new Condition.AndCondition(new Condition.BatteryLevelCondition(2, 20),
                new Condition.NotCondition(new Condition.VariableCondition("x + 1", ">=", "y * 2")));
        Action conditional = new ConditionalAction(condition, new ToastAction("low battery"), new VibrateAction(30));
        // The DelayAction after the conditional only reads back right if every condition field was
        // consumed, whichever build runs.
        MultiAction multi = new MultiAction(new Action[] {conditional, new DelayAction(250)});

        // The copy from text and the copy from a parcel go through the same checks.
        for (Action copy : new Action[] {Action.fromString(Action.encode(multi)), throughParcel(multi)}) {
            Action[] children = ((MultiAction) copy).children;
            assertEquals(2, children.length);
            ConditionalAction read = (ConditionalAction) children[0];
            assertSameFields("if", new ToastAction("low battery"), read.ifAction);
            assertSameFields("else", new VibrateAction(30), read.elseAction);
            // Outside the alt package the condition reads back with conditionId 0, yet both
            // branches and the following action must still match.
            if (AppConstants.IS_ALT_PACKAGE) assertSameFields("condition", condition, read.condition);
            else assertEquals(0, read.condition.conditionId);
            assertSameFields("after", new DelayAction(250), children[1]);
        }
    }

    /**
     * Writes the action, rewinds to 0 and reads it back through CREATOR. The read must end exactly
     * at dataSize, so a reader that skips or over-reads fails even when the fields it returns look
     * right.
     */
    private static Action throughParcel(Action action) {
        Parcel parcel = Parcel.obtain();
        try {
            action.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Action read = Action.CREATOR.createFromParcel(parcel);
            assertEquals(action + " reads the whole parcel", parcel.dataSize(), parcel.dataPosition());
            return read;
        } finally {
            // Recycling in finally hands the parcel back even when an assertion fails.
            parcel.recycle();
        }
    }

    /** Every instance field, through nested actions and conditions; intents by their URI. */
    private static void assertSameFields(String what, Object expected, Object actual) throws Exception {
        // The classes must match first, because the fields are then taken from the expected class
        // and read from the actual object.
        assertEquals(what, expected.getClass(), actual.getClass());
        // Walks the superclasses up to Object, so fields declared in Action and other parents are
        // compared too.
        for (Class<?> type = expected.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Static fields are shared by the class, not state of this instance.
                if (Modifier.isStatic(field.getModifiers())) continue;
                // Private fields need setAccessible before get works.
                field.setAccessible(true);
                String name = what + " " + type.getSimpleName() + "." + field.getName();
                Object e = field.get(expected), a = field.get(actual);
                // Nested actions and conditions recurse, with the path of the field growing in the
                // message. Intents have no field-wise equals, so their toUri(0) text is compared
                // instead.
                if (e instanceof Action || e instanceof Condition) assertSameFields(name, e, a);
                else if (e instanceof Intent) assertEquals(name, ((Intent) e).toUri(0), ((Intent) a).toUri(0));
                else if (field.getType() == Action[].class) {
                    // A null list reads back empty, as MultiAction says.
                    Action[] x = e != null ? (Action[]) e : new Action[0], y = (Action[]) a;
                    // The lengths are compared first, so the loop below never indexes past the
                    // actual array.
                    assertEquals(name, x.length, y.length);
                    for (int i = 0; i < x.length; i++) assertSameFields(name + "[" + i + "]", x[i], y[i]);
                } else assertEquals(name, e, a);
            }
        }
    }
}
