package com.landetro.xedge.xposed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import app.Action;
import app.util.AppConstants;
import app.util.FileUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The module's parts reach the system services they work through, from actions the app sends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = { SystemServer.Display.class, SystemServer.Bar.class, SystemServer.Activities.class })
public class SystemPartsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private SystemServer server;

    @Before
    public void start() throws Throwable {
        FileUtils.deleteAll(new File(AppConstants.DATA_ROOT).listFiles());
        server = new SystemServer(app);
    }

    /** An action of the picker's set, as the app sends it. */
    private void send(int id, int sub) {
        for (Action action : Action.createSet(0)) {
            if (action.actionId != id) continue;
            Action.send(app, sub < 0 ? action : ((Action.Cyclable) action).withSub(sub));
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        fail("no action " + id);
    }

    /** A launch by component of a frozen app unfreezes it, then starts it through the activity manager. */
    @Test
    public void launchUnfreezesTheApp() {
        ComponentName main = new ComponentName("org.example.mail", "org.example.mail.Main");
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(main);
        pm.setApplicationEnabledSetting(main.getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        Action.send(app, new Action.ComponentAction(main.getPackageName(), main.getClassName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getApplicationEnabledSetting(main.getPackageName()));
        assertEquals(main, server.activities.started.get(0).getComponent());
    }

    @Test
    public void barsAndRotationChangeThroughTheWindowManager() {
        send(29, 1);
        assertFalse(server.navigationBar.shown);
        send(73, 0);
        assertFalse(server.statusBar.shown);
        send(73, 0);
        assertTrue(server.statusBar.shown);

        server.display.rotation = 1;
        send(74, 5);
        assertEquals(2, server.display.frozenRotation);
    }
}
