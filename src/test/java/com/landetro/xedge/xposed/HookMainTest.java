/*
 * Exercises the module's system-server start through SystemServer. Settings stored with
 * ConfigController before the start are loaded into the hub. Changes made afterwards arrive
 * through a PREFS_CHANGED broadcast addressed to package "android", and they take effect only once
 * the main looper runs. The panels opened by actions 40 and 65 show the action the app bound. A
 * kill-switch file under the data directory keeps loadModule from hooking PhoneWindowManager.init.
 * find, a depth-first view search, is shared with other tests.
 */
package com.landetro.xedge.xposed;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.server.policy.PhoneWindowManager;
import com.android.server.policy.WindowManagerPolicy;

import app.Action;
import app.ConfigController;
import app.util.AppConstants;
import app.util.FileUtils;

import de.robv.android.xposed.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Method;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** HookMain in the system server, driven by the Xposed stand-in as the framework drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = { SystemServer.Display.class, SystemServer.Bar.class, SystemServer.Activities.class })
public class HookMainTest {
    // Kept under the system data directory's system_de folder. Its presence alone is what the test
    // checks.
    private static final File KILL_SWITCH = new File(Environment.getDataDirectory(), "system_de/disable_xedge");
    private final Context system = RuntimeEnvironment.getApplication();
    // The exact init(Context, WindowManagerFuncs) method whose registered hooks the kill-switch
    // test inspects.
    private final Method init = XposedHelpers.findMethodExact(PhoneWindowManager.class, "init", Context.class, WindowManagerPolicy.WindowManagerFuncs.class);
    private final Action bound = new Action.PackageAction("org.example.mail");

    @Before
    public void clearData() {
        // Every test starts with no stored settings.
        FileUtils.deleteAll(new File(AppConstants.DATA_ROOT).listFiles());
    }

    @Test
    public void systemServerStartCreatesTheHubWithTheStoredSettings() throws Throwable {
        // These are stored before the SystemServer is built, so only the hub's start can have
        // loaded them.
        ConfigController app = new ConfigController();
        app.setActionAt(system, 0, 4, 1, bound);
        app.setActionAt(system, 1, 7, 0, bound);
        app.setBooleanValue(system, 7, true);
        app.setIntValue(system, 18, 40);

        PhoneWindowManagerHook hub = new SystemServer(system).hub;

        assertSame(system, hub.getContext());
        assertNotNull(hub.ringerController);
        // Compared by encoding, which works whether or not the hub holds the same instance or
        // Action overrides equals.
        assertEquals(Action.encode(bound), Action.encode(hub.getSettings().getKeyAction(4, 1)));
        assertEquals(Action.encode(bound), Action.encode(hub.getSettings().getGestureAction(7, 0)));
        assertTrue(hub.getSettings().hasGesture(7));
        assertEquals(40, hub.getSettings().getValue(18));
    }

    @Test
    public void settingChangedInTheAppReachesTheModule() throws Throwable {
        PhoneWindowManagerHook hub = new SystemServer(system).hub;
        ConfigController app = new ConfigController();
        app.setActionAt(system, 0, 4, 1, bound);
        app.setFloatValue(system, 36, 1.5f);

        // Robolectric delivers to receivers of any package, so the package is checked here.
        List<Intent> sent = shadowOf((Application) system).getBroadcastIntents();
        // The newest broadcast, the one sent by setFloatValue.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(AppConstants.ACTION_PREFIX + "PREFS_CHANGED", last.getAction());
        assertEquals("android", last.getPackage());
        // The hub's receiver runs only when the main looper idles. Before this line, the settings
        // below still hold the old values.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Action.encode(bound), Action.encode(hub.getSettings().getKeyAction(4, 1)));
        // A delta of 0 requires the exact stored float.
        assertEquals(1.5f, hub.getSettings().getFloatValue(36, 0f), 0f);
    }

    @Test
    public void panelAndSideBarShowWhatTheAppBound() throws Throwable {
        PhoneWindowManagerHook hub = new SystemServer(system).hub;
        ConfigController app = new ConfigController();
        app.setFlag(system, 10, true);
        app.setFlag(system, 26, true);
        app.setActionAt(system, 3, 1, 2, bound);
        app.setGestureSlot(system, 1, new Action.MultiAction(new Action[] { bound }));
        shadowOf(Looper.getMainLooper()).idle();
        String label = bound.getLabel(system).toString();

        // Walks action set 0 and acts only on ids 40 and 65. Id 65 is first given sub 1 through
        // Cyclable.withSub.
        for (Action shown : Action.createSet(0)) {
            if (shown.actionId == 40) hub.performAction(shown);
            else if (shown.actionId == 65) hub.performAction(((Action.Cyclable) shown).withSub(1));
            else continue;
            shadowOf(Looper.getMainLooper()).idle();
            // The first GridView in any window the shadow window manager has added.
            GridView grid = find(((ShadowWindowManagerImpl) Shadow.extract(system.getSystemService(Context.WINDOW_SERVICE))).getViews(), GridView.class);
            // Id 40 shows 16 cells with the bound action at position 6. Id 65 shows one cell, the
            // single action in the MultiAction.
            assertEquals(shown.actionId == 40 ? 16 : 1, grid.getAdapter().getCount());
            View cell = grid.getAdapter().getView(shown.actionId == 40 ? 6 : 0, null, grid);
            assertEquals(label, find(List.of(cell), TextView.class).getText().toString());
        }
    }

    // Depth-first search in list order that returns the first view of the type, checking each view
    // before its children. Returns null when nothing matches.
    static <T> T find(List<View> views, Class<T> type) {
        for (View view : views) {
            if (type.isInstance(view)) return type.cast(view);
            if (view instanceof ViewGroup) {
                List<View> children = new ArrayList<>();
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) children.add(((ViewGroup) view).getChildAt(i));
                T found = find(children, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void killSwitchFileStopsTheSystemHooks() throws Throwable {
        // The data directory may lack system_de. createNewFile must return true, so a file left
        // over from earlier fails the test.
        KILL_SWITCH.getParentFile().mkdirs();
        assertTrue(KILL_SWITCH.createNewFile());
        try {
            SystemServer.loadModule();
            // No hook on init means the system-side hooks were never installed.
            assertTrue(XposedBridge.getHooks(init).isEmpty());
        } finally {
            // Deleted in finally so that the switch cannot stop the hooks in later tests.
            KILL_SWITCH.delete();
        }
    }
}
