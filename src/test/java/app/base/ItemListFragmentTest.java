/*
 * Checks the list base through the action picker of ActivityShortcut, using ShortcutListTest's
 * helpers to start it, find lists, click rows and read the chosen action. While no group is open,
 * rows follow the entries of Action.createSet(3), held in set. Once a cyclable group opens, its
 * child rows are inserted right below it and every later row shifts down by getSubCount. The tests
 * cover opening and closing a group, clicks on a child row or on a row below an open group, and
 * the app picker handing its result back to the fragment that opened it.
 */
package app.base;

import static com.landetro.xedge.ui.ShortcutListTest.chosen;
import static com.landetro.xedge.ui.ShortcutListTest.click;
import static com.landetro.xedge.ui.ShortcutListTest.findList;
import static com.landetro.xedge.ui.ShortcutListTest.start;
import static com.landetro.xedge.ui.ShortcutListTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import com.landetro.xedge.ui.ActivityShortcut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.Action;
import app.settings.AppPickerScreen;
import app.util.Storable;

/** The rules of the list base, through the action picker of ActivityShortcut. */
@RunWith(RobolectricTestRunner.class)
public class ItemListFragmentTest {
    /**
     * The same set the picker shows, so while no group is open a list position indexes it
     * directly.
     */
    private final Action[] set = Action.createSet(3);

    /** The first cyclable row of the picker that opens child rows (and is not pro-only). */
    private int group() {
        // Stops before the last entry because the tests read the row after the group as set[g +
        // 1].
        for (int i = 0; i < set.length - 1; i++) {
            // More than one sub is required, so that there is a child row 1 to click.
            if (set[i] instanceof Action.Cyclable && !(set[i] instanceof Storable) && ((Action.Cyclable) set[i]).getSubCount() > 1) return i;
        }
        throw new AssertionError("no cyclable action");
    }

    /**
     * Puts bars around a label so it matches a whole text in the bar-separated row text that the
     * tests compare against, not part of a longer one.
     */
    private static String bar(CharSequence text) {
        return "|" + text + "|";
    }

    @Test
    public void groupRowOpensItsChildRowsUnderItAndClosesThemAgain() {
        ActivityShortcut activity = start();
        ListView list = findList(activity.getWindow().getDecorView());
        int count = list.getAdapter().getCount(), g = group();
        Action.Cyclable cyclable = (Action.Cyclable) set[g];
        int n = cyclable.getSubCount();

        click(list, g);
        // Opening the group adds exactly n rows.
        assertEquals(count + n, list.getAdapter().getCount());
        for (int k = 0; k < n; k++) {
            // Child k sits at g + 1 + k and shows getSubLabel for k.
            assertEquals(bar(cyclable.getSubLabel(activity, k)), texts(list.getAdapter().getView(g + 1 + k, null, list)));
        }
        // The row that followed the group now follows its children, shifted down by n.
        assertTrue(texts(list.getAdapter().getView(g + 1 + n, null, list)).startsWith(bar(set[g + 1].getLabelText(activity))));

        // A second click closes the group, and the rows return to their old positions.
        click(list, g);
        assertEquals(count, list.getAdapter().getCount());
        assertTrue(texts(list.getAdapter().getView(g + 1, null, list)).startsWith(bar(set[g + 1].getLabelText(activity))));
        // Clicking a group opens or closes it without picking, so the activity stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void clicksUnderAnOpenGroupReachTheChildHookAndTheRowBelow() {
        int g = group(), n = ((Action.Cyclable) set[g]).getSubCount();
        ActivityShortcut activity = start();
        ListView list = findList(activity.getWindow().getDecorView());
        click(list, g);
        click(list, g + 2); // child row 1
        // The actions are compared through their toShellCommand text, which includes the chosen
        // sub.
        assertEquals(Action.toShellCommand(((Action.Cyclable) set[g]).withSub(1)), Action.toShellCommand(chosen(activity)));

        // A fresh activity, since the click above picked an action.
        activity = start();
        list = findList(activity.getWindow().getDecorView());
        click(list, g);
        int below = g + 1;
        while (set[below] instanceof Action.Cyclable || set[below] instanceof Storable) below++;
        // The group's n children sit above this row, so its position is below + n.
        click(list, below + n); // the first plain top row below the group
        assertEquals(Action.toShellCommand(set[below]), Action.toShellCommand(chosen(activity)));
    }

    @Test
    public void resultOfAChildFragmentReachesTheFragmentThatAskedWithItsRequestCode() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        // An installed package gives the app picker a row that is known in advance.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

        ActivityShortcut activity = start();
        ListView list = findList(activity.getWindow().getDecorView());
        int kill = 0;
        while (set[kill].actionId != 77) kill++;
        // Clicks within 500 ms of the last one (at first: of uptime 0) are dropped; this clock starts
        // near 0, a device's long after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(list, kill); // opens the app picker with request code 77
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is looked up by the tag it was added with.
        Fragment picker = activity.getFragmentManager().findFragmentByTag("1");
        assertTrue(picker instanceof AppPickerScreen);

        // The apps load off the main thread: the catalogue first asks the module and waits 6 s
        // (by the clock, which only the test moves) for an answer that never comes here.
        ListView apps = findList(picker.getView());
        // Polls up to 400 times, about 20 s of real sleep, while moving the test clock 100 ms each
        // round. The 6 s wait thus passes on the clock, and the loader's result reaches the main
        // thread.
        for (int i = 0; i < 400 && apps.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        int row = 0;
        while (row < apps.getAdapter().getCount() && !texts(apps.getAdapter().getView(row, null, apps)).contains("|" + info.packageName + "|")) row++;
        click(apps, row);
        shadowOf(Looper.getMainLooper()).idle();

        Action action = chosen(activity);
        assertTrue(action instanceof Action.KillCustomAppAction);
        assertEquals(info.packageName, ((Action.KillCustomAppAction) action).packageName);
        // The picker is removed once it has returned its result.
        assertFalse(picker.isAdded());
    }
}
