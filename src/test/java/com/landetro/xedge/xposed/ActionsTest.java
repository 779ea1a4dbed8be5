/*
 * Sends actions through the test system server that ModuleTestBase provides, and checks their
 * effects on the shadowed services named in @Config. These effects include injected input events,
 * the interactive state, screenshot and policy calls, toggled device states, media playback, task
 * windowing modes, key filtering, text in the input connection and command output. server.send
 * takes either an action id with a value or an Action object. Several tests first swap a field of
 * a system server object for a recording object through XposedHelpers or Robolectric's shadow
 * field, so the recording holds only that test's calls.
 */
package com.landetro.xedge.xposed;

import android.app.ActivityManager;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.internal.inputmethod.IRemoteInputConnection;
import com.android.server.input.InputManagerService;
import com.android.server.inputmethod.InputMethodManagerService;
import com.android.server.wm.ActivityTaskManagerService;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.Action;
import app.ConfigController;
import app.drawable.MotionSnapshot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The key, power, toggle, sound and window actions the app sends reach their effect through the module. */
@Config(application = android.app.Application.class, shadows = { SystemServer.Display.class, SystemServer.Bar.class, SystemServer.Activities.class,
        SystemServer.Input.class, SystemServer.Power.class, SystemServer.Policy.class, SystemServer.Screenshots.class, SystemServer.Recents.class })
public class ActionsTest extends ModuleTestBase {

    @Test
    public void keysAndGesturesAreInjected() {
        // Ids 2 to 5 are expected to inject back, home, app switch and menu in that order, as the
        // key array below lists.
        for (int id = 2; id <= 5; id++) server.send(id, -1);
        server.send(new Action.KeyEventAction(KeyEvent.KEYCODE_A, 2, KeyEvent.META_CTRL_ON));
        long down = 1000;
        List<MotionSnapshot> gesture = List.of(new MotionSnapshot(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 200, 0), down),
                new MotionSnapshot(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 300, 400, 0), down));
        server.send(new Action.GestureInjectAction(app, gesture, false));

        // Every injected event, in order, recorded by the InputManager shadow.
        List<InputEvent> events = ((SystemServer.Input) Shadow.extract(app.getSystemService(InputManager.class))).injected;
        int[] keys = { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_MENU };
        for (int i = 0; i < keys.length; i++) {
            // Each key action fills two slots, a down at 2i and an up at 2i + 1, so these four
            // take indexes 0 to 7.
            assertEquals(keys[i], ((KeyEvent) events.get(2 * i)).getKeyCode());
            assertEquals(KeyEvent.ACTION_UP, ((KeyEvent) events.get(2 * i + 1)).getAction());
        }
        // The key event action fills indexes 8 to 10. The one at 9 must be a long press of A with
        // ctrl held, and 10 its release.
        KeyEvent held = (KeyEvent) events.get(9);
        assertTrue(held.isLongPress() && held.isCtrlPressed() && held.getKeyCode() == KeyEvent.KEYCODE_A);
        assertEquals(KeyEvent.ACTION_UP, ((KeyEvent) events.get(10)).getAction());
        // The gesture's down lands at 11 and its up at 12. The up keeps the sent X of 300 and its
        // 50 ms gap after the down.
        MotionEvent up = (MotionEvent) events.get(12);
        assertEquals(MotionEvent.ACTION_UP, up.getAction());
        assertEquals(300, up.getX(), 0);
        assertEquals(50, up.getEventTime() - up.getDownTime());
    }

    @Test
    public void powerActionsReachThePolicy() throws Exception {
        PowerManager power = app.getSystemService(PowerManager.class);
        // Sending value 1 for id 6 turns the screen off, and 0 turns it back on.
        server.send(6, 1);
        assertFalse(power.isInteractive());
        server.send(6, 0);
        assertTrue(power.isInteractive());

        SystemServer.Screenshots screenshots = new SystemServer.Screenshots();
        Object displayPolicy = server.hub.getWindowManagerService().getDisplayPolicy();
        // The display policy's shadow is replaced with a fresh Screenshots, so its types list
        // holds only the two calls below.
        XposedHelpers.findField(displayPolicy.getClass(), "__robo_data__").set(displayPolicy, screenshots);
        server.send(95, 1);
        server.send(95, 0);
        // Trace: value 1 was recorded as type 2, and value 0 as type 1, in send order.
        assertEquals(List.of(2, 1), screenshots.types);

        server.send(43, -1);
        server.send(75, -1);
        // The policy shadow keeps the method names it saw, in call order.
        assertEquals(List.of("showGlobalActions", "dismissKeyguardLw"), ((SystemServer.Policy) Shadow.extract(server.hub.getInstance())).calls);
    }

    /** Each toggle sent as "toggle" turns over its state as DeviceStates reads it (NFC and hotspot: see the README). */
    @Test
    public void togglesTurnTheirStateOver() {
        // Each id is paired by index with the reader at the same place in states, and value 0
        // sends it as a toggle.
        int[] ids = { 20, 21, 22, 23, 24, 26, 28 };
        List<BooleanSupplier> states = List.of(() -> DeviceStates.isAutoRotateEnabled(app), () -> DeviceStates.isWifiOn(app),
                () -> DeviceStates.isMobileDataEnabled(app), () -> DeviceStates.isLocationEnabled(app), DeviceStates::isBluetoothOn,
                DeviceStates::isAutoSyncEnabled, () -> Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
        for (int i = 0; i < ids.length; i++) {
            boolean before = states.get(i).getAsBoolean();
            server.send(ids[i], 0);
            // The id in the message names the toggle that did not change.
            assertNotEquals("toggle " + ids[i], before, states.get(i).getAsBoolean());
        }
    }

    @Test
    public void soundPlaysOnItsStreamUntilStopped() {
        Uri alarm = Uri.parse("content://media/internal/audio/media/7");
        // MediaInfo gives a 1000 ms length and no preparation delay, so the player can prepare and
        // start this URI at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is collected, and the last one is taken as the action's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);

        server.send(new Action.PlaySoundAction(alarm.toString(), AudioManager.STREAM_ALARM, true));
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying() && player.isLooping());
        // The player's attributes must name the alarm stream as the one whose volume controls it.
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getAudioAttributes().getVolumeControlStream());

        // An empty URI with false stops the sound now playing.
        server.send(new Action.PlaySoundAction("", 0, false));
        assertFalse(player.isPlaying());
    }

    @Test
    public void splitScreenTogglesTheTopTasksWindowingMode() throws Exception {
        SystemServer.Recents recents = new SystemServer.Recents();
        // The app tasks' task manager is replaced with a bare service recording into recents,
        // which keeps each start as a task id and windowing mode.
        XposedHelpers.setObjectField(server.hub.getAppTasks().getInstance(), "mActivityTaskManager", SystemServer.bare(ActivityTaskManagerService.class, recents));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = 12;
        // The single running task, id 12, is the one the action works on.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));

        server.send(96, -1);
        // Trace: the first send started task 12 in mode 6. Setting that mode makes the second send
        // start it in mode 1.
        task.configuration.windowConfiguration.setWindowingMode(6);
        server.send(96, -1);

        assertArrayEquals(new int[] { 12, 6 }, recents.started.get(0));
        assertArrayEquals(new int[] { 12, 1 }, recents.started.get(1));
    }

    /** Game mode swallows a key set aside for it, and shows on its tile. */
    @Test
    public void gameModeSwallowsItsKeys() throws Throwable {
        server.send(35, 1);
        new ConfigController().setBitValue(app, 0, true);
        server.send(97, 1);

        Intent tile = shadowOf((android.app.Application) app).getBroadcastIntents().stream()
                .filter(i -> i.hasExtra("bits")).reduce((a, b) -> b).get();
        // Bit 0x40 of the bits is expected to be set after the sends.
        assertNotEquals(0, tile.getIntExtra("bits", 0) & 0x40);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        Method filter = XposedHelpers.findMethodExact(InputManagerService.class, "filterInputEvent", InputEvent.class, int.class);
        // Calling the hooked filterInputEvent with a back-key down returns false, so the key does
        // not pass.
        assertEquals(false, XposedBridge.callHooked(filter, null, back, 0));
    }

    /** Text (108) goes into the input connection of the app whose keyboard shows. */
    @Test
    public void injectedTextGoesIntoTheInputConnection() throws Throwable {
        List<String> calls = new ArrayList<>();
        // A bare service with only the context and the current input connection set by reflection.
        Object ime = SystemServer.bare(InputMethodManagerService.class, null);
        XposedHelpers.setObjectField(ime, "mContext", app);
        XposedHelpers.setObjectField(ime, "mCurInputConnection", Proxy.newProxyInstance(IRemoteInputConnection.class.getClassLoader(),
                new Class<?>[] { IRemoteInputConnection.class }, (proxy, method, args) -> {
                    calls.add(method.getName().equals("commitText") ? "commitText " + args[1] : method.getName());
                    return null;
                }));
        Method status = XposedHelpers.findMethodExact(InputMethodManagerService.class, "setImeWindowStatus", IBinder.class, int.class, int.class);
        try {
            // The status call must pass through the hook so the text action finds this connection.
            // The exception the call throws on this bare service is ignored.
            XposedBridge.callHooked(status, ime, null, 2, 0);
        } catch (Throwable originalWithoutItsService) {
        }
        server.send(new Action.InjectTextAction("hello"));
        // The order matters: composing is finished before the text is committed.
        assertEquals(List.of("finishComposingText", "commitText hello"), calls);
    }

    /** A shell command (100) runs, and its output, however long, is shown when it ends. */
    @Test
    public void commandOutputIsShownHoweverLong() throws Exception {
        ConfigController config = new ConfigController();
        config.setFlag(app, 24, true);
        config.setFlag(app, 25, true);
        // Idling lets the main-looper work posted by the two flag changes run before the command
        // is sent.
        shadowOf(Looper.getMainLooper()).idle();
        // seq prints 100000 lines, about 589 thousand characters with their line breaks.
        server.send(new Action.CommandAction(false, false, "seq 1 100000"));
        // This waits up to 400 rounds of 50 ms in real time, because the command runs off the main
        // looper. Each idle delivers a toast that has been posted.
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The last two lines must end the toast, so the end of an output this long is kept.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("99999\n100000"));
    }
}
