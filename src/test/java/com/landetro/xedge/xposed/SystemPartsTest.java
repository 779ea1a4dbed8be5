/*
 * Robolectric tests that drive the module's hooks through a simulated system server and check what
 * reaches the fake window, status bar, activity and input services. Each test sets state either
 * through the app side (ConfigController, Action.send, the broadcast codes) or by injecting events
 * and key or touch input with server.send and server.input. It then idles the main looper so the
 * queued broadcasts and posted work run before asserting on the recorded calls. Configuration is
 * written before input arrives, because the hooks act on whatever the module holds when an event
 * comes in.
 */
package com.landetro.xedge.xposed;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.InputDevice;
import android.view.InsetsSource;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;


import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.landetro.xedge.ApplicationMain;

import app.Action;
import app.ConfigController;
import app.util.ActionBundle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The module's parts reach the system services they work through, from actions the app sends. */
@Config(application = android.app.Application.class, shadows = { SystemServer.Display.class, SystemServer.Bar.class, SystemServer.Activities.class })
public class SystemPartsTest extends ModuleTestBase {

    /** A launch by component of a frozen app unfreezes it, then starts it through the activity manager. */
    @Test
    public void launchUnfreezesTheApp() {
        ComponentName main = new ComponentName("org.example.mail", "org.example.mail.Main");
        PackageManager pm = app.getPackageManager();
        // The activity is registered first so the package exists; disabling the whole application
        // then gives the launch something to unfreeze.
        shadowOf(pm).addActivityIfNotPresent(main);
        pm.setApplicationEnabledSetting(main.getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        Action.send(app, new Action.ComponentAction(main.getPackageName(), main.getClassName()));
        // Idling for a second rather than once lets work the module posts with a delay run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getApplicationEnabledSetting(main.getPackageName()));
        // The launch is checked through the first activity the fake activity manager records, so
        // it must have gone through that service.
        assertEquals(main, server.activities.started.get(0).getComponent());
    }

    @Test
    public void barsAndRotationChangeThroughTheWindowManager() {
        server.send(29, 1);
        assertFalse(server.navigationBar.shown);
        // Sending the same event twice flips the status bar hidden and then shown again, so the
        // event toggles rather than sets.
        server.send(73, 0);
        assertFalse(server.statusBar.shown);
        server.send(73, 0);
        assertTrue(server.statusBar.shown);

        // The current rotation is set before the event, because the frozen value the module
        // chooses depends on it.
        server.display.rotation = 1;
        server.send(74, 5);
        assertEquals(2, server.display.frozenRotation);
    }

    /** The window manager's insets tell the status bar (state 32: hidden) from the navigation bar (34). */
    @Test
    public void hiddenBarsAreToldApart() throws Throwable {
        // Slot 32 is bound to action 15 and slot 34 to action 16, so each bar's hide can be told
        // apart by the panel it opens.
        new ConfigController().setActionSlot(app, 32, SystemServer.action(15));
        new ConfigController().setActionSlot(app, 34, SystemServer.action(16));
        // Idling delivers the new slots to the module before the hooked method runs.
        shadowOf(Looper.getMainLooper()).idle();
        Class<?> providerClass = Class.forName("com.android.server.wm.InsetsSourceProvider");
        Method update = providerClass.getDeclaredMethod("updateVisibility");
        for (int type : new int[] { WindowInsets.Type.statusBars(), WindowInsets.Type.navigationBars() }) {
            // Without a constructed provider, the fields updateVisibility reads are set one by one
            // by reflection.
            Object provider = SystemServer.bare(providerClass, null);
            XposedHelpers.setObjectField(provider, "mDisplayContent", server.display.content);
            InsetsSource source = new InsetsSource(type, type);
            XposedHelpers.setObjectField(provider, "mSource", source);
            XposedHelpers.setBooleanField(provider, "mServerVisible", true);
            // Client visibility goes from true to false, so each bar reports a change to hidden
            // once.
            for (boolean visible : new boolean[] { true, false }) {
                XposedHelpers.setBooleanField(provider, "mClientVisible", visible);
                // callHooked runs updateVisibility with the module's hooks around it, as the
                // system would.
                XposedBridge.callHooked(update, provider);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The order follows the loop: the status bar's hide runs action 15 first, then the
        // navigation bar's hide runs action 16.
        assertEquals(List.of("expandNotificationsPanel", "expandSettingsPanel"), server.statusBarCalls);
    }

    /** Only the app may have the module run an action: another app's ask does nothing. */
    @Test
    public void panelsExpandThroughTheStatusBarService() throws Exception {
        PackageInfo other = new PackageInfo(); // another app
        other.packageName = "org.example.other";
        other.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).installPackage(other);
        // The final check lists exactly the two calls from the server events, so this foreign send
        // must add none.
        Action.send(app.createPackageContext("org.example.other", 0), SystemServer.action(15));
        server.send(15, -1);
        server.send(16, -1);
        assertEquals(List.of("expandNotificationsPanel", "expandSettingsPanel"), server.statusBarCalls);
    }

    /**
     * With the keys switch off, as after installing, the app's key capture (event 4, which the
     * dialog ends with event 5 once it hears of a key) gets two keys in a row; a bound key then
     * runs its action once keys are on.
     */
    @Test
    public void keyCaptureTakesKeysInARowThenABoundKeyRuns() throws Throwable {
        List<Integer> captured = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each reply carries the captured key code; sending event 5 afterwards ends the
                // capture, so every key has to be armed afresh.
                ActionBundle reply = new ActionBundle(intent);
                if (reply.load()) captured.add(reply.readInt());
                Action.BroadcastAction.sendCode(app, 5);
            }
        }, new IntentFilter(Action.BroadcastAction.KEYCODE_ACTION));
        for (int key : new int[] { KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN }) {
            // Each key is armed with event 4 and delivered with an idle before it is pressed;
            // otherwise the press would not be captured.
            Action.BroadcastAction.sendCode(app, 4);
            shadowOf(Looper.getMainLooper()).idle();
            press(key);
        }
        assertEquals(List.of(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN), captured);

        new ConfigController().setActionAt(app, 1, KeyEvent.KEYCODE_VOLUME_UP, 0, SystemServer.action(16));
        new ConfigController().setBooleanValue(app, KeyEvent.KEYCODE_VOLUME_UP, true);
        server.send(35, 1);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A single call shows the keys pressed during capture ran no action; only the bound press
        // after the change did.
        assertEquals(List.of("expandSettingsPanel"), server.statusBarCalls);
    }

    private void press(int key) throws Throwable {
        // Both the down and the up must be consumed by the module; idling after each lets the
        // handlers it posts run.
        assertTrue(server.input(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.input(new KeyEvent(KeyEvent.ACTION_UP, key)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Event 11: the colour the app picked for the screen filter shows on the filter. */
    @Test
    public void filterTakesTheNewColour() throws Exception {
        server.send(33, 1);
        // activateModule runs with the static activation flag set.
        ApplicationMain.markModuleActivated();
        new ConfigController().activateModule(app, 0x66112233);
        // The flag is static, so it is cleared here to keep it from carrying into later tests in
        // the same run.
        XposedHelpers.findField(ApplicationMain.class, "moduleActivated").setBoolean(null, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x66112233, ((ColorDrawable) server.hub.screenFilterView.getBackground()).getColor());
    }

    /** With gestures off, a copy armed from a key takes the next touch, and only that one. */
    @Test
    public void armedCopyTakesATouchWhileGesturesAreOff() throws Throwable {
        server.send(34, 2);
        // While gestures are off, a touch passes through unconsumed.
        assertFalse(server.input(touch(MotionEvent.ACTION_DOWN)));

        server.send(98, -1);
        // After arming, both halves of one touch are consumed, and the next down passes through
        // again, so the arm lasts exactly one touch.
        assertTrue(server.input(touch(MotionEvent.ACTION_DOWN)));
        assertTrue(server.input(touch(MotionEvent.ACTION_UP)));
        assertFalse(server.input(touch(MotionEvent.ACTION_DOWN)));
    }

    private static MotionEvent touch(int action) {
        // The event is a touch at (500, 900) with event time 10; the source is set so the module's
        // input path treats it as a touchscreen event.
        MotionEvent event = MotionEvent.obtain(0, 10, action, 500, 900, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return event;
    }

    /** Event 8 (gestures or a zone switched on) switches the input filter on again. */
    @Test
    public void gesturesSwitchedOnReenableTheInputFilter() {
        // The list already holds one call before any event is sent, so the event is checked by the
        // second entry it adds.
        assertEquals(List.of("setInputFilterEnabled"), server.inputCalls);
        Action.BroadcastAction.sendCodeFlags(app, 8, -1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("setInputFilterEnabled", "setInputFilterEnabled"), server.inputCalls);
    }
}
