/*
 * Drives the stores through the same calls the settings screens make, then reads them back from
 * their files with fresh instances. setUp deletes everything under DATA_ROOT and resets the
 * SavedMultiAction profiles and the CollectionStore singleton, so each test starts on empty files
 * and nothing is served from memory. Writes made through ConfigController are checked with a new
 * EdgeSettings. ProfileStore and CollectionStore are reset after their edits and loaded again, so
 * only what reached the file is seen. Actions are compared by their encode text rather than as
 * objects.
 */
package app;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import app.Action.*;
import app.util.AppConstants;
import app.util.FileUtils;

import com.landetro.xedge.ApplicationMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.*;

/** The stores, written as the screens write them and read back from their files. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    /**
     * The Robolectric application, cast so that its ConfigController can be reached.
     */
    private ApplicationMain app;

    @Before
    public void setUp() {
        FileUtils.deleteAll(new File(AppConstants.DATA_ROOT).listFiles());
        SavedMultiAction.resetProfiles();
        CollectionStore.resetInstance();
        app = (ApplicationMain) RuntimeEnvironment.getApplication();
    }

    /** What the screens bind through the app's ConfigController, the module reads with EdgeSettings. */
    @Test
    public void bindingsReadBackInAFreshEdgeSettings() {
        ConfigController controller = app.getSettings();
        // Each binding uses a different action kind, with spaces or a newline in its text, so a
        // mix-up between slots or a codec error shows up.
        Action edge = new ToastAction("left edge\nswipe up");
        Action key = new KeyEventAction(KeyEvent.KEYCODE_MEDIA_NEXT, 1, 0);
        Action pie = new CommandAction(false, true, "echo a b");
        Action shortcut = new EditableAction(new VibrateAction(20)).withLabel("Buzz me");
        Action trigger = new SpeechAction("screen on");
        MultiAction sideBar = new MultiAction(new Action[] {new DelayAction(100), new VolumeLevelAction(6, 3)});

        // As GesturesFragment, KeysFragment, PieEdgeSettings, ShortcutsPanelSettings,
        // TriggerPanel, SideBarSettings, the preferences and PenColorsScreen do.
        controller.setActionAt(app, 0, 5, 2, edge);
        // The key is reset before its first binding, as on the key screen; its action at press 1
        // is set next.
        controller.resetKey(app, KeyEvent.KEYCODE_CAMERA);
        controller.setActionAt(app, 1, KeyEvent.KEYCODE_CAMERA, 1, key);
        // Read back below through hasGesture and getGestureIds.
        controller.setBooleanValue(app, KeyEvent.KEYCODE_CAMERA, true);
        // The first argument picks the table, as the reads below show: 0 returns through
        // getKeyAction, 1 through getGestureAction, 2 through getLongPressAction and 3 through
        // getDoubleTapAction, each with the same two indices.
        controller.setActionAt(app, 2, 1, 11, pie);
        controller.setActionAt(app, 3, 2, 3, shortcut);
        controller.setActionSlot(app, 9, trigger);
        controller.setGestureSlot(app, 1, sideBar);
        controller.setFlag(app, 13, true);
        // A cleared flag is included, so a store that answers true for every flag fails.
        controller.setFlag(app, 8, false);
        controller.setFlag(app, 35, true);
        controller.setIntValue(app, 14, 250);
        controller.setFloatValue(app, 37, 2.5f);
        controller.setColors(app, new int[] {0xff112233, 0xff445566});

        // A new EdgeSettings holds no state from the controller, so isLoaded and every value below
        // show what the file holds.
        EdgeSettings read = new EdgeSettings();
        assertTrue(read.isLoaded());
        assertEquals(Action.encode(edge), Action.encode(read.getKeyAction(5, 2)));
        assertEquals(Action.encode(key), Action.encode(read.getGestureAction(KeyEvent.KEYCODE_CAMERA, 1)));
        assertTrue(read.hasGesture(KeyEvent.KEYCODE_CAMERA));
        assertTrue(read.getGestureIds().contains(KeyEvent.KEYCODE_CAMERA));
        assertEquals(Action.encode(pie), Action.encode(read.getLongPressAction(1, 11)));
        assertEquals(Action.encode(shortcut), Action.encode(read.getDoubleTapAction(2, 3)));
        assertEquals(Action.encode(trigger), Action.encode(read.getStateAction(9)));
        assertEquals(Action.encode(sideBar), Action.encode(read.getActionList(1)));
        assertTrue(read.isExtendedFlagSet(13));
        assertFalse(read.isExtendedFlagSet(8));
        assertTrue(read.isExtendedFlagSet(35));
        assertEquals(250, read.getValue(14));
        // A delta of 0 means the float must come back exactly; 0f is only the fallback for an
        // unset value.
        assertEquals(2.5f, read.getFloatValue(37, 0f), 0f);
        assertArrayEquals(new int[] {0xff112233, 0xff445566}, read.getPenColors());
    }

    /** KeysFragment's delete: the key and its actions are gone from the file. */
    @Test
    public void aRemovedKeyIsGoneFromTheFile() {
        ConfigController controller = app.getSettings();
        controller.resetKey(app, KeyEvent.KEYCODE_CAMERA);
        controller.setActionAt(app, 1, KeyEvent.KEYCODE_CAMERA, 0, new VibrateAction(20));
        controller.setBooleanValue(app, KeyEvent.KEYCODE_CAMERA, true);
        // Binding first and then calling resetAll shows that removal clears both the list of key
        // ids and the stored action.
        controller.resetAll(app, KeyEvent.KEYCODE_CAMERA);

        EdgeSettings read = new EdgeSettings();
        assertFalse(read.getGestureIds().contains(KeyEvent.KEYCODE_CAMERA));
        assertFalse(read.hasGesture(KeyEvent.KEYCODE_CAMERA));
        // A removed key's action reads back with id 0 rather than as null.
        assertEquals(0, read.getGestureAction(KeyEvent.KEYCODE_CAMERA, 0).actionId);
    }

    /** ActionEditorPanel's app icon (request 5) on a fresh install, before files/ exists. */
    @Test
    public void iconSavedBeforeTheFilesFolderExists() {
        // setUp emptied DATA_ROOT, so withBitmap must create ICONS_DIR itself and write exactly
        // one file for the 4 x 4 bitmap.
        new EditableAction(new VibrateAction(20)).withBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), app);
        assertEquals(1, new File(Action.IconStore.ICONS_DIR).list().length);
    }

    // The item stores are seeded with putAt and fixed ids: add takes the current second as id
    // and waits for a free one.

    /** ItemListScreen (saved multi-actions, custom panels): move up, move down, rename. */
    @Test
    public void profilesMovedUpAndDownKeepTheirNewPlace() {
        ProfileStore store = SavedMultiAction.profiles();
        Action[] entries = {new ToastAction("two words"), new DelayAction(5)};
        // With fixed ids 1 to 3 the starting order is known before the moves.
        store.putAt(app, 1, new Profile("first one", new Action[] {new VibrateAction(9)}));
        store.putAt(app, 2, new Profile("second", entries));
        store.putAt(app, 3, new Profile("third", new Action[0]));

        store.moveUpById(3);                                               // 1 3 2
        store.moveDownById(1);                                             // 3 1 2
        // The rename reuses id 2 and its entries, so only the name changes and its place after the
        // moves must stay.
        store.putAt(app, 2, new Profile("renamed", store.get(2).entries)); // rename in place

        // Dropping the loaded profiles makes profiles() read the file again.
        SavedMultiAction.resetProfiles();
        ProfileStore read = SavedMultiAction.profiles();
        assertEquals(Arrays.asList(3, 1, 2), read.ids());
        assertEquals("first one", read.get(1).name);
        assertEquals("renamed", read.get(2).name);
        // Wrapping each entry array in a MultiAction gives one encode text for the whole list.
        assertEquals(Action.encode(new MultiAction(entries)), Action.encode(new MultiAction(read.get(2).entries)));
    }

    /** ActionCollectionFragment: insert, move and replace by position. */
    @Test
    public void collectionInsertsMovesAndReplacesByPosition() {
        CollectionStore store = CollectionStore.getInstance();
        Action a = new ToastAction("a"), b = new VibrateAction(2), c = new DelayAction(3);
        Action d = new SpeechAction("d d"), e = new KeyEventAction(KeyEvent.KEYCODE_HOME, 0, 0);
        store.putAt(app, 1, a);
        store.putAt(app, 2, b);
        store.putAt(app, 3, c);

        // insertAt takes a position while putAt takes an id, so d lands at position 1 between a
        // and b.
        store.insertAt(app, 1, d);      // a d b c
        store.moveUpAt(3);              // a d c b
        store.moveDownAt(0);            // d a c b
        store.setAt(app, 2, e);        // replace c: d a e b

        // Resetting the instance forces the order and the actions below to come from the file.
        CollectionStore.resetInstance();
        CollectionStore read = CollectionStore.getInstance();
        Action[] expected = {d, a, e, b};
        assertEquals(expected.length, read.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("position " + i, Action.encode(expected[i]), Action.encode(read.getAt(i)));
        }
        // Positions 1 to 3 hold a, e and b with ids 1, 3 and 2, so e kept the id of c, which it
        // replaced. The id of d at position 0 is not checked.
        assertEquals(Arrays.asList(1, 3, 2), read.ids().subList(1, 4));
    }
}
