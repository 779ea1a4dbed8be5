/*
 * Drives the list screens of ActivityMain under Robolectric, tapping rows by position and
 * answering dialogs, then checks what the stores read back after their cached instances are reset.
 * Each test starts on an emptied data folder with reloaded settings and a reset alarm list, and
 * the module warning dialog that comes after a few seconds is dismissed before any tap. top()
 * finds the fragment shown in the content container and list() takes the first child of its view
 * as the ListView, so the helpers always act on the screen on top. Every helper step lets the main
 * looper run 600 ms, more than the window in which the screens drop taps.
 */
package app.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.landetro.xedge.ApplicationMain;
import com.landetro.xedge.R;
import com.landetro.xedge.ui.ActivityMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import app.Action;
import app.Alarm;
import app.CollectionStore;
import app.ConfigController;
import app.EdgeSettings;
import app.FileSync;
import app.HiddenApps;
import app.util.AppConstants;

/** The list screens of the main settings screen, driven through ActivityMain as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Empties the data folder first, so a test does not see files left by another test class.
        tearDown();
        ((ApplicationMain) RuntimeEnvironment.getApplication()).reloadSettings();
        Alarm.AlarmList.reset();
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The module is not active here: its warning comes after two checks 1.5 s apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The warning is dismissed only if it was shown, so the root settings list is on top when
        // the test starts.
        if (dialog() != null && dialog().isShowing()) press(DialogInterface.BUTTON_NEGATIVE);
    }

    @After
    public void tearDown() {
        // Passing false keeps the data folder itself and deletes only what is inside it.
        delete(new File(AppConstants.DATA_ROOT), false);
    }

    @Test
    public void actionCollectionAddsAndReorders() {
        Action back = action(2), home = action(3);
        // The collection starts with Back; its row 1 is then the add row.
        CollectionStore.getInstance().putAt(activity, 1, back);
        click(13);
        assertTrue(top() instanceof ActionCollectionFragment);
        click(1); // the add row opens the action picker
        // The picker's row for Home is taken to be its index in createSet(7), the set the picker
        // lists.
        click(indexIn(Action.createSet(7), 3));
        // Two actions and the add row.
        assertEquals(3, list().getCount());
        click(1); // the new action: move up
        choose(1);
        // Resetting makes getInstance read the collection from storage, so the order checked is
        // the stored one: Home moved up above Back.
        CollectionStore.resetInstance();
        CollectionStore stored = CollectionStore.getInstance();
        assertEquals(2, stored.size());
        assertEquals(3, stored.getAt(0).actionId);
        assertEquals(2, stored.getAt(1).actionId);
        activity.onBackPressed();
        idle();
        click(13);
        assertEquals(String.valueOf(home.getLabel(activity)), text(row(0)));
    }

    @Test
    public void hiddenAppsHidesAnApp() throws Exception {
        String pkg = activity.getPackageName();
        openApps();
        assertTrue(text(row(0)).endsWith(pkg));
        click(0); // toggles the app's switch
        // Reloads the hidden list from storage before checking.
        HiddenApps.reset();
        assertTrue(HiddenApps.getInstance().isHidden(pkg));
        activity.onBackPressed();
        idle();
        openApps();
        // The last child of the app's row is its switch, which shows the stored hidden state when
        // the screen is reopened.
        assertTrue(((CompoundButton) last(row(0))).isChecked());
    }

    @Test
    public void preferenceIsStoredAndShownAgain() {
        click(16);
        click(15); // scroll speed: a slider of steps of 10
        // The test expects progress 19 to be stored as 200 under key 17; 100 is only the default
        // for an absent value.
        find(dialog().getWindow().getDecorView(), SeekBar.class).setProgress(19);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(200, new EdgeSettings().getValueOr(17, 100));
        activity.onBackPressed();
        idle();
        click(16);
        // text() joins a row's texts with '|', so the value shown is the part after the last '|'.
        assertTrue(text(row(15)).endsWith("|200"));
    }

    @Test
    public void proRowsStayShutButTheirScreenWorks() {
        for (int row = 8; row <= 11; row++) {
            assertFalse(row(row).isEnabled());
            // Each of rows 8 to 11 is disabled, and tapping it leaves the root settings list on
            // top.
            click(row);
            assertTrue(top() instanceof SettingsFragment);
        }
        Fragment root = top();
        // The schedule editor is added over the root by a direct transaction, since its row cannot
        // open it.
        activity.getFragmentManager().beginTransaction()
                .add(root.getId(), new ScheduleEditorScreen(), "1").hide(root).commit();
        idle();
        click(0); // the add row
        choose(0); // as week
        activity.getActionBar().getCustomView().performClick(); // save
        // Reloads the alarm list from storage so the saved week alarm is read back.
        Alarm.AlarmList.reset();
        assertEquals(1, Alarm.AlarmList.getInstance().size());
        assertTrue(Alarm.AlarmList.getInstance().get(0) instanceof Alarm.WeekAlarm);
    }

    /** Backup's import from the other edition, behind the pro lock: its files replace the values held. */
    @Test
    public void importReplacesTheValuesHeld() throws Exception {
        ConfigController settings = ((ApplicationMain) RuntimeEnvironment.getApplication()).getSettings();
        // A value set before the import, which the import must remove.
        settings.setIntValue(activity, 17, 150);
        ShadowEnvironment.setIsExternalStorageLegacy(true); // Robolectric can't answer isExternalStorageManager
        Fragment root = top();
        activity.getFragmentManager().beginTransaction()
                .add(root.getId(), new BackupFragment(), "1").hide(root).commit();
        idle();
        click(2); // import from the other edition
        press(DialogInterface.BUTTON_POSITIVE);
        PackageInfo other = new PackageInfo(); // another app
        other.packageName = "org.example.other";
        other.applicationInfo = new ApplicationInfo();
        shadowOf(activity.getPackageManager()).installPackage(other);
        // A reply sent from another package's context carries a file that must not be written into
        // the data folder.
        activity.createPackageContext("org.example.other", 0).sendBroadcast(new Intent(FileSync.IMPORT_REPLY_ACTION)
                .putExtra("name", "other").putExtra("buffer", new byte[] { 1 })); // another app's file is not taken
        idle();
        assertFalse(new File(AppConstants.DATA_ROOT + "other").exists());
        activity.sendBroadcast(new Intent(FileSync.IMPORT_REPLY_ACTION)); // its last reply; it had no settings file
        idle();
        // Key 17 is absent after the import, so getValueOr gives its default 100 rather than 150.
        assertEquals(100, settings.getValueOr(17, 100));
    }

    @Test
    public void penColorsRefuseAnEmptyColour() {
        click(16);
        click(34);
        // n is the add row's position, and the new colour takes that position once it is added.
        int n = list().getCount() - 1;
        click(n); // the add row: the picker starts at opaque grey
        press(DialogInterface.BUTTON_POSITIVE);
        click(n);
        choose(0); // edit
        // An empty colour is refused with a toast, and the row keeps its grey.
        find(dialog().getWindow().getDecorView(), EditText.class).setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.invalid_color), ShadowToast.getTextOfLatestToast());
        assertEquals("#FF888888", text(row(n)));
        activity.getActionBar().getCustomView().performClick(); // save
        int[] stored = new EdgeSettings().getPenColors();
        // Saving stores the n existing colours plus the new one, which is last.
        assertEquals(n + 1, stored.length);
        assertEquals(0xFF888888, stored[n]);
    }

    private void openApps() throws InterruptedException {
        click(15);
        // The list loads off the main thread, after the module has not answered for 6 s.
        for (int i = 0; i < 400 && list().getCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private static Action action(int id) {
        Action[] set = Action.createSet(7);
        // Picks the action with the id out of a new createSet(7) array.
        return set[indexIn(set, id)];
    }

    private static int indexIn(Action[] set, int id) {
        for (int i = 0; i < set.length; i++) if (set[i].actionId == id) return i;
        throw new AssertionError("no action " + id);
    }

    // user steps

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private Fragment top() {
        // The first child of the content view is the fragment container, and the fragment found by
        // its id is the one shown on top.
        int container = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getId();
        return activity.getFragmentManager().findFragmentById(container);
    }

    private ListView list() {
        // Each list screen's view has the ListView as its first child.
        return (ListView) ((ViewGroup) top().getView()).getChildAt(0);
    }

    private View row(int position) {
        ListView list = list();
        return list.getAdapter().getView(position, null, list);
    }

    private void click(int position) {
        ListView list = list();
        // The row view comes fresh from the adapter, not from those the list shows.
        list.performItemClick(row(position), position, position);
        idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void choose(int item) {
        // Taps an item of the latest dialog's list, then lets the screen react.
        dialog().getListView().performItemClick(null, item, item);
        idle();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static View last(View row) {
        return ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1);
    }

    /**
     * A TextView gives its own text; a group joins its children's non-empty texts with '|', with
     * none before the first or after the last, as in "Scroll speed|200".
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = text(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? "|" : "").append(t);
            }
        return sb.toString();
    }

    /**
     * Deletes depth first, so each folder is empty by the time it is deleted.
     */
    private static void delete(File file, boolean self) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child, true);
        if (self) file.delete();
    }
}
