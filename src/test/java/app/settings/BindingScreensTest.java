/*
 * Drives the binding screens of ActivityMain under Robolectric the way a user does, tapping list
 * rows by position or label, and then reads the result back through fresh EdgeSettings or
 * TileStore objects built from the data folder. setUp empties that folder, resets the static state
 * of the stores, Xposed hooks and Reflector, loads HookMain into the app's own package and runs
 * Application.onCreate through XposedBridge before the activity starts, so the screens see the
 * module as loaded. The helpers let the main looper run a second before each tap, and every one
 * finds the list of the screen on top anew. Many tests then go back and reopen the same screen to
 * check that the stored binding is shown again.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.landetro.xedge.ApplicationMain;
import com.landetro.xedge.R;
import com.landetro.xedge.service.SuperTileService;
import com.landetro.xedge.ui.ActivityMain;
import com.landetro.xedge.xposed.HookMain;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import app.Action;
import app.Condition;
import app.EdgeSettings;
import app.IntPrefs;
import app.TileStore;
import app.util.ActionBundle;
import app.util.AppConstants;
import app.util.AppUtils;
import app.util.Reflector;

/**
 * The binding screens as a user drives them from the main screen: open the row, open the slot,
 * pick an action, then read the setting back from the file the module reads and reopen the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BindingScreensTest {
    /**
     * Kept so customPanelEditorComesBackAfterTheProcessIsKilled can save the instance state of the
     * first activity.
     */
    private ActivityController<ActivityMain> controller;
    private Activity activity;
    /**
     * Label of the Home action, used to find the picker row by its text and to spot a bound slot
     * on reopening.
     */
    private String home;

    @Before
    public void setUp() throws Throwable {
        // The app starts on an empty data folder, as after installing, with the module loaded into
        // its process as its host loads it, before the app's onCreate.
        clear(new File(AppConstants.DATA_ROOT));
        // Resets the cached stores so they read the emptied folder and keep nothing from an
        // earlier test.
        IntPrefs.reset();
        TileStore.recycle();
        ((Map<?, ?>) XposedHelpers.findField(XposedBridge.class, "hooks").get(null)).clear();
        XposedHelpers.findField(Reflector.class, "initialized").setBoolean(null, false);
        // Reset so the settings screen runs its module warning check again for this test.
        XposedHelpers.findField(SettingsFragment.class, "moduleWarningShown").setBoolean(null, false);
        XC_LoadPackage.LoadPackageParam app = new XC_LoadPackage.LoadPackageParam();
        app.packageName = AppConstants.APP_PACKAGE;
        app.classLoader = getClass().getClassLoader();
        new HookMain().handleLoadPackage(app);
        // Runs onCreate on the Robolectric application through XposedBridge, so the hooks just
        // registered can act on it.
        XposedBridge.callHooked(Application.class.getMethod("onCreate"), RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        home = activity.getString(R.string.action_home);
    }

    @After
    public void tearDown() throws Exception {
        // This static is cleared after every test, so the next test starts with the module seen as
        // inactive until its own setUp hooks it again.
        Field activated = ApplicationMain.class.getDeclaredField("moduleActivated");
        activated.setAccessible(true);
        activated.set(null, false);
    }

    @Test
    public void gestureSlotAndSideSwitch() {
        click(0);             // Gestures
        click(0);             // left-top side (side 4) opens its seven slots
        // The first row's switch turns the side on, which isSideEnabled(4) checks below.
        find(row(0), CompoundButton.class).performClick();
        click(2);             // its double tap
        click(row(home));
        EdgeSettings stored = new EdgeSettings();
        // Row 2 is stored as slot 1, one below its row, so the double tap on side 4 holds Home,
        // whose id is 3.
        assertEquals(3, stored.getKeyAction(4, 1).actionId);
        assertTrue(stored.isSideEnabled(4));

        // Back to the main list, then the same side is opened again to check the screen shows what
        // was stored.
        back();
        click(0);
        click(0);
        assertTrue(text(2).contains(home));
        assertTrue(find(row(0), CompoundButton.class).isChecked());
    }

    @Test
    public void masterSwitchAsksModuleAndShowsItsState() {
        // Lets the module check's delays run out; with the module hooked in setUp, no warning
        // dialog may show.
        idleFor(4);
        assertNull(ShadowDialog.getLatestDialog()); // no "module not activated"
        find(row(0), CompoundButton.class).performClick();
        idle();
        List<Intent> sent = shadowOf((Application) activity.getApplicationContext()).getBroadcastIntents();
        // The last broadcast sent carries the toggle request: action 34 with state 1, asking the
        // module to turn the switch on.
        Action.ToggleAction asked = (Action.ToggleAction) ActionBundle.readFromIntent(sent.get(sent.size() - 1));
        assertEquals(34, asked.actionId);
        assertEquals(1, asked.state);

        // The module keeps the switches' state; the switch follows it.
        ContentResolver resolver = activity.getContentResolver();
        Settings.System.putInt(resolver, "xedge_state", 3); // both switches at once
        resolver.notifyChange(Settings.System.getUriFor("xedge_state"), null);
        idle();
        assertTrue(find(row(0), CompoundButton.class).isChecked());
        assertTrue(find(row(1), CompoundButton.class).isChecked());
        // A new activity reads the state from Settings.System again, so its switch is on without a
        // change notice.
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertTrue(find(row(0), CompoundButton.class).isChecked());
    }

    @Test
    public void activityActionMenuDropsItsParameters() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setClassName(activity, ActivityMain.class.getName());
        ((ApplicationMain) activity.getApplication()).getSettings().setActionAt(activity, 0, 4, 1, new Action.ActivityIntentAction(intent, 0));
        click(0);             // Gestures
        click(0);             // left-top side
        longClick(2);         // its double tap's menu: Edit first
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.edit_action), menu.getListView().getAdapter().getItem(0));
        // A tap within 500 ms of the long press would be dropped, so a second passes first.
        idleFor(1);
        menu.getListView().performItemClick(null, 0, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the edit stores an action with id 113 in the slot.
        assertEquals(113, new EdgeSettings().getKeyAction(4, 1).actionId);
    }

    /** Confirming a conditional whose actions are both unset shows why, and the editor stays open to finish it. */
    @Test
    public void conditionalEditorStaysOpenUntilItIsValid() {
        Action none = Action.getDefault();
        ((ApplicationMain) activity.getApplication()).getSettings().setActionAt(activity, 0, 4, 1,
                new Action.ConditionalAction(new Condition.ScreenOnCondition(), none, none));
        click(0);             // Gestures
        click(0);             // left-top side
        longClick(2);         // its double tap's menu
        idleFor(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // Edit
        idle();
        activity.getActionBar().getCustomView().performClick(); // OK
        idle();
        assertEquals(activity.getString(R.string.condition_invalid), ShadowToast.getTextOfLatestToast());
        // Three rows is the editor's list, not the gesture screen, so the editor was not closed.
        assertEquals(3, list().getAdapter().getCount()); // still its condition and two actions
    }

    @Test
    public void customPanelEditorComesBackAfterTheProcessIsKilled() {
        click(4);             // Custom panels
        click(0);             // the add row
        idleFor(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // 2 x 2
        idle();
        Bundle state = new Bundle();
        // The saved state goes through a Parcel and back, as after the process is killed, so
        // everything in it must survive parceling; the class loader lets readBundle find the app's
        // own Parcelable classes.
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        activity = Robolectric.buildActivity(ActivityMain.class).setup(parcel.readBundle(getClass().getClassLoader())).get();
        parcel.recycle();
        idle();
        // A fresh activity built from that state shows the panel editor again, with the two rows
        // of the 2 x 2 grid chosen before.
        assertEquals(2, list().getAdapter().getCount()); // the 2 x 2 grid's rows
    }

    @Test
    public void keyAddedEnabledAndBound() {
        click(1);             // Keys
        // Android key codes: 27 is the camera key and 24 volume up.
        captureKey(27);
        captureKey(24);
        String camera = AppUtils.getKeyName(activity, 27);
        // The camera key's row is found by its label, and the switch in that row is tapped to
        // enable it.
        find(row(row(camera)), CompoundButton.class).performClick();
        click(row(camera));   // the new key opens its three presses
        longClick(row(AppUtils.getKeyName(activity, 24))); // another key's menu, cancelled
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The camera key's three presses follow its row, so the row after it is its first press,
        // stored as press 0.
        click(row(camera) + 1); // the first
        click(row(home));
        EdgeSettings stored = new EdgeSettings();
        assertEquals(3, stored.getGestureAction(27, 0).actionId);
        // Key 24 was added but never bound, so it holds action 0.
        assertEquals(0, stored.getGestureAction(24, 0).actionId);
        assertTrue(stored.hasGesture(27));

        back();
        click(1);
        click(row(camera));
        assertTrue(text(row(camera) + 1).contains(home));
    }

    @Test
    public void pieSlotBound() {
        click(2);             // Pie
        click(1);             // right edge
        // Rows 2 and on are the twelve items, so row 4 is item 2, the one read back below.
        click(4);             // its third item (rows 2.. are its twelve items)
        click(row(home));
        assertEquals(3, new EdgeSettings().getLongPressAction(1, 2).actionId);

        back();
        click(2);
        click(1);
        assertTrue(text(4).contains(home));
    }

    @Test
    public void shortcutsPanelCellBound() {
        click(3);             // Shortcuts panel
        click(1);             // row 2
        click(4);             // column 3
        click(row(home));
        // Row 1 and row 4 are stored as panel row 1 and column 2, the indexes passed to
        // getDoubleTapAction.
        assertEquals(3, new EdgeSettings().getDoubleTapAction(1, 2).actionId);

        back();
        click(3);
        click(1);
        assertTrue(text(4).contains(home));
    }

    @Test
    public void sideBarEntryAdded() {
        click(6);             // right side bar
        click(0);             // the add row
        click(row(home));
        // The entries of side bar 1 are the children of its action list; one entry was added.
        Action[] entries = new EdgeSettings().getActionList(1).children;
        assertEquals(1, entries.length);
        assertEquals(3, entries[0].actionId);

        back();
        click(6);
        assertTrue(text(0).contains(home));
    }

    @Test
    public void tileBound() {
        click(7);             // Tiles
        click(2);             // the third tile opens the action editor
        click(0);             // its action row opens the picker
        click(row(home));
        // Only OK in the editor's action bar stores the tile's action.
        activity.getActionBar().getCustomView().performClick(); // OK
        idle();
        // Drops the cached TileStore so the next getInstance reads the tile back from storage.
        TileStore.recycle();
        Action tile = TileStore.getInstance().getTileFor(SuperTileService.tileClassNames[2]);
        assertEquals(3, Action.unwrap(tile).actionId);

        back();
        click(7);
        assertTrue(text(2).contains(home));
        // Only the third tile was bound, so the first tile's row must not show Home.
        assertFalse(text(0).contains(home));
    }

    @Test
    public void keyCaptureAddsAKeyOnceAndRefusesPower() {
        click(1);
        int rows = list().getAdapter().getCount();
        // Key 26 is the power key; capturing it adds no row.
        captureKey(26);       // power is never intercepted
        assertEquals(rows, list().getAdapter().getCount());
        captureKey(27);
        // The same key a second time adds no second row, so the count rises by one only.
        captureKey(27);
        assertEquals(rows + 1, list().getAdapter().getCount());
        assertTrue(new EdgeSettings().getGestureIds().contains(27));
    }

    /** The add row opens the key capture; the module reports the pressed key; OK. */
    private void captureKey(int keyCode) {
        // The add row is the list's last row.
        click(list().getAdapter().getCount() - 1);
        // Stands in for the module's report: the key code goes into the intent through
        // ActionBundle and is sent as a broadcast the open capture dialog receives.
        Intent key = new Intent(Action.BroadcastAction.KEYCODE_ACTION);
        new ActionBundle(key).start().writeInt(keyCode).save();
        activity.sendBroadcast(key);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // A user's tap: a second after the last one (the screens drop taps within 500 ms).
    private void click(int position) {
        idleFor(1);
        ListView list = list();
        // The row view comes fresh from the adapter and is not one shown in the list; idle then
        // runs the work the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private void longClick(int position) {
        idleFor(1);
        ListView list = list();
        // Calls the long-click listener directly, passing it a freshly built view of the row.
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, position);
        idle();
    }

    private void back() {
        idleFor(1);
        activity.onBackPressed();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The list of the screen on top. */
    private ListView list() {
        // Taking only shown views skips the lists of hidden fragments, so the first visible
        // ListView is the top screen's one.
        return find(activity.getWindow().getDecorView(), ListView.class, true);
    }

    private View row(int position) {
        ListView list = list();
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Finds the first row whose text starts with the label and a '|', so "Home" matches "Home|…"
     * but not "Homepage|…"; it fails the test when no row has it.
     */
    private int row(String text) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            if (text(i).startsWith(text + "|")) return i;
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Joins the row's texts in view order with a '|' after each; a title "Home" and a summary "x"
     * give "Home|x|".
     */
    private String text(int position) {
        StringBuilder sb = new StringBuilder();
        collect(row(position), sb);
        return sb.toString();
    }

    /**
     * Walks the view tree depth first; an empty TextView still adds its '|'.
     */
    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    private static <T> T find(View view, Class<T> type) {
        return find(view, type, false);
    }

    /**
     * Depth first, returning the first view of the type; with shownOnly, a view not VISIBLE is
     * skipped along with everything under it; null if nothing matches.
     */
    private static <T> T find(View view, Class<T> type, boolean shownOnly) {
        if (shownOnly && view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, shownOnly);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Deletes all files under the folder; folders themselves, including dir, are kept, only
     * emptied.
     */
    private static void clear(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            clear(file);
            if (file.isFile()) file.delete();
        }
    }
}
