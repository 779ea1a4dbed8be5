package com.landetro.xedge.xposed;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import app.Action;
import app.util.AppConstants;
import app.util.FileUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The module's parts reach the system services they work through, from actions the app sends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = { SystemServer.Display.class, SystemServer.Bar.class })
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
