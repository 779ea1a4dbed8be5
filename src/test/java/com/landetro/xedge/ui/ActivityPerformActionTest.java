/*
 * Starts ActivityPerformAction the way a launcher starts a ShortcutHelper shortcut and checks the
 * result. When the module is marked active, the action is broadcast to the system package.
 * Otherwise ActivityMain is started in a new task. Another test starts it with the import action
 * and collects the file names of the replies. ApplicationMain's static moduleActivated flag is
 * cleared by reflection before each test, and launch() returns only the broadcasts sent after a 1
 * s idle.
 */
package com.landetro.xedge.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.landetro.xedge.ApplicationMain;

import app.Action;
import app.FileSync;
import app.util.ActionBundle;
import app.util.ShortcutHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** ActivityPerformAction, started from a launcher shortcut that ShortcutHelper made. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPerformActionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void moduleInactive() throws Exception {
        // ApplicationMain has no way back once the module answered; the flag outlives a test.
        Field flag = ApplicationMain.class.getDeclaredField("moduleActivated");
        // The field is private and static, so access is opened and null is passed as the target.
        flag.setAccessible(true);
        flag.setBoolean(null, false);
    }

    /** Starts the shortcut as the launcher does, runs the delayed send; gives what it broadcast. */
    private List<Intent> launch(Action action) {
        // The size before the launch, so only this launch's broadcasts are returned.
        int before = shadowOf(app).getBroadcastIntents().size();
        Robolectric.buildActivity(ActivityPerformAction.class, ShortcutHelper.createActionIntent(action)).setup();
        // Idling one second runs the send, which the activity posts with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.subList(before, sent.size());
    }

    @Test
    public void shortcutSendsItsActionToTheModule() {
        // Marking the module active makes the shortcut broadcast its action instead of opening the
        // app.
        ApplicationMain.markModuleActivated();
        List<Intent> sent = launch(new Action.PackageAction("org.example.mail"));

        assertEquals(1, sent.size());
        assertEquals(Action.PERFORM_ACTION, sent.get(0).getAction());
        assertEquals("android", sent.get(0).getPackage());
        // Unlike the tile's broadcast, this one carries the action itself, with no unwrap needed.
        Action action = ActionBundle.readFromIntent(sent.get(0));
        assertEquals("org.example.mail", ((Action.PackageAction) action).packageName);
        // When the module is active, nothing is started besides the broadcast.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The other edition's IMPORT: each reply names its file as BackupFragment.receiveImportedFiles writes it. */
    @Test
    public void importRepliesNameFilesInTheDataFolder() {
        ((ApplicationMain) app).getSettings().setIntValue(app, 17, 150); // writes files/prefs
        // No idle follows, so the replies checked are those sent while the activity is created,
        // started and resumed.
        Robolectric.buildActivity(ActivityPerformAction.class, new Intent(FileSync.IMPORT_ACTION)).setup();
        List<String> names = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (FileSync.IMPORT_REPLY_ACTION.equals(sent.getAction())) names.add(sent.getStringExtra("name"));
        }
        // The collected names are the failure message, showing what was sent instead.
        assertTrue(names.toString(), names.contains("files/prefs"));
    }

    @Test
    public void withoutTheModuleTheShortcutLaunchesTheAppItself() {
        // With the flag cleared in @Before, the launch broadcasts nothing even for the app's own
        // package.
        assertTrue(launch(new Action.PackageAction(app.getPackageName())).isEmpty());

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
