/*
 * Opens the module's panels through server.send with an id and a second number, then reads what
 * the shown sheet lists. It finds the first GridView in the shadow window manager's views and
 * reads each cell's TextView. Items are picked with performItemClick, and effects are checked as
 * started activities, package enabled states, force stops or tasks moved to front. Apps are
 * installed with a launcher filter and tasks are set on the shadow ActivityManager. Most tests set
 * flag 11 and idle the looper before sending. The overlays are released after each test.
 */
package com.landetro.xedge.xposed;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.landetro.xedge.R;

import app.Action;
import app.ConfigController;
import app.HiddenApps;
import app.WidgetStore;
import app.util.AppConstants;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The drawers, the app option menu, the floating widget and the pen show what their code lists, and their items act. */
@Config(application = android.app.Application.class, shadows = { SystemServer.Display.class, SystemServer.Bar.class, SystemServer.Activities.class,
        SystemServer.Tasks.class, SystemServer.Packages.class, SystemServer.Widgets.class })
public class PanelsTest extends ModuleTestBase {
    private final PackageManager pm = app.getPackageManager();

    /** The overlay windows outlive a test. */
    @After
    public void closeOverlays() {
        // Otherwise a later test's windows() could find views left from this one.
        OverlayManager.release();
    }


    /** An app with a launcher activity, installed in Robolectric's package manager. */
    private ComponentName install(String packageName, int flags) throws Exception {
        // The class name is the package plus ".Main", and that string is the label the sheets are
        // compared with.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        // Extra ApplicationInfo flags, such as FLAG_SYSTEM, are OR'd in.
        shadowOf(pm).getInternalMutablePackageInfo(packageName).applicationInfo.flags |= flags;
        return main;
    }

    /** The views of the shown windows. */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The labels of the shown sheet. */
    private List<String> sheet() {
        // Needs a sheet on screen: find returns null when no GridView is shown.
        GridView grid = HookMainTest.find(windows(), GridView.class);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            labels.add(HookMainTest.find(List.of(grid.getAdapter().getView(i, null, grid)), TextView.class).getText().toString());
        }
        return labels;
    }

    /** Picks the item at the position of the shown sheet. */
    private void pick(int position) {
        GridView grid = HookMainTest.find(windows(), GridView.class);
        // The position also serves as the item id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // Runs main-looper work due within one second, so the pick's effects are in place before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The activity manager's tasks, the first in front; each app is the task's only activity. */
    private void runTasks(ComponentName... apps) {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        for (ComponentName app : apps) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            // Ids start at 1 in the given order, and the first app is the front task.
            task.id = task.taskId = tasks.size() + 1;
            task.baseActivity = task.topActivity = app;
            task.baseIntent = new Intent().setComponent(app);
            task.numActivities = 1;
            tasks.add(task);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    @Test
    public void appsDrawerShowsTheLauncherAppsOfItsPanelButHiddenOnesAndStartsThePicked() throws Exception {
        ComponentName mail = install("org.example.mail", 0);
        install("org.example.notes", 0);
        ComponentName phone = install("org.example.phone", ApplicationInfo.FLAG_SYSTEM);
        // Notes is hidden, so it should appear in no panel.
        HiddenApps.getInstance().hide(app, "org.example.notes");
        new ConfigController().setFlag(app, 11, true);
        shadowOf(Looper.getMainLooper()).idle();

        // With 1 only the system app phone is listed; with 2 mail and "XEdge" are listed, and the
        // hidden notes never appears.
        server.send(82, 1);
        assertEquals(List.of(phone.getClassName()), sheet());
        server.send(82, 2);
        assertEquals(List.of(mail.getClassName(), "XEdge"), sheet());
        pick(0);
        Intent started = server.activities.started.get(0);
        assertEquals(mail, started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** A frozen app started from the freezer is unfrozen, stays listed while unfrozen, and refreeze freezes it again. */
    @Test
    public void freezerStartsAFrozenAppUnfrozenUntilRefreeze() throws Exception {
        ComponentName mail = install("org.example.mail", 0);
        install("org.example.notes", 0);
        // Disabling mail freezes it, so it becomes the only app the freezer lists.
        pm.setApplicationEnabledSetting(mail.getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        new ConfigController().setFlag(app, 11, true);
        shadowOf(Looper.getMainLooper()).idle();

        server.send(42, -1);
        assertEquals(List.of(mail.getClassName()), sheet());
        pick(0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getApplicationEnabledSetting(mail.getPackageName()));
        assertEquals(mail, server.activities.started.get(0).getComponent());

        // Mail was unfrozen, yet the freezer still lists it.
        server.send(42, -1);
        assertEquals(1, sheet().size());
        // Id 81 refreezes the app started from the freezer.
        server.send(81, -1);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting(mail.getPackageName()));
    }

    /** The tasks behind the one in front, home left out; a picked one comes to the front. */
    @Test
    public void runningAppsShowsTheTasksBehindTheFrontOneAndBringsThePickedForward() throws Exception {
        // Mail is task 1 in front, notes is task 2, and home is task 3. Only notes remains once
        // the front task and home are left out.
        runTasks(install("org.example.mail", 0), install("org.example.notes", 0), new ComponentName("android", "Home"));
        new ConfigController().setFlag(app, 11, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The list is static and would otherwise hold moves from earlier tests.
        SystemServer.Tasks.movedToFront.clear();

        server.send(55, -1);
        assertEquals(List.of("org.example.notes.Main"), sheet());
        pick(0);
        assertEquals(List.of(2), SystemServer.Tasks.movedToFront);
    }

    @Test
    public void appOptionMenuActsOnTheAppInFront() throws Exception {
        ComponentName mail = install("org.example.mail", 0);
        runTasks(mail);
        new ConfigController().setFlag(app, 11, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The menu labels come from the module's own resources, so they are read through its
        // context.
        Context appContext = XposedHelper.getAppContext(app);

        server.send(71, -1);
        assertEquals(List.of(appContext.getString(R.string.app_info), appContext.getString(R.string.view_on_play_store),
                appContext.getString(R.string.action_kill_app), appContext.getString(R.string.action_finish_activity), appContext.getString(R.string.freeze)), sheet());
        pick(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, server.activities.started.get(0).getAction());
        // The data is a package: URI whose scheme-specific part is the package name.
        assertEquals(mail.getPackageName(), server.activities.started.get(0).getData().getSchemeSpecificPart());
        server.send(71, -1);
        // Positions follow the listed order: 2 kills the app, and 4 freezes it.
        pick(2);
        assertTrue(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isPackageForceStopped(mail.getPackageName()));
        server.send(71, -1);
        pick(4);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting(mail.getPackageName()));

        // System UI is never frozen.
        ComponentName systemUi = install("com.android.systemui", 0);
        runTasks(systemUi);
        server.send(71, -1);
        pick(4);
        // Picking freeze with System UI in front leaves it enabled.
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting(systemUi.getPackageName()));
    }

    /**
     * A widget that the app binds after the module first looked for one floats, until the timeout
     * the app stores (value 27) passes without a touch.
     */
    @Test
    public void floatingWidgetShowsUntilItsTimeout() {
        Action.send(app, new Action.FloatingWidgetAction(7));
        shadowOf(Looper.getMainLooper()).idle();
        // No widget is bound to 7 yet, so nothing floats.
        assertNull(HookMainTest.find(windows(), AppWidgetHostView.class));

        AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
        clock.provider = new ComponentName("org.example.clock", "org.example.clock.Widget");
        clock.minWidth = clock.minHeight = 110;
        // Bound on the widget side and also saved in the app's store. The store is a shared
        // instance, so it is reset first.
        SystemServer.Widgets.bound.put(7, clock);
        WidgetStore.reset(); // the app's process reads its own store
        WidgetStore.getInstance().put(7, clock, app);
        // Value 27 is set to 5, and the widget should close after 5 seconds without a touch.
        new ConfigController().setIntValue(app, 27, 5);
        shadowOf(Looper.getMainLooper()).idle();

        Action.send(app, new Action.FloatingWidgetAction(7));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(HookMainTest.find(windows(), AppWidgetHostView.class));
        // Five seconds pass with no touch, and the widget window is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(HookMainTest.find(windows(), AppWidgetHostView.class));
    }

    /** Whether the module's gestures are on, by the last state the hub broadcast (bit 0x80, flag 34). */
    private boolean gesturesOn() {
        List<Intent> sent = shadowOf((Application) app).getBroadcastIntents();
        // Searches backward from the newest broadcast. With no STATE_CHANGED broadcast sent at
        // all, the index runs below zero and get throws.
        for (int i = sent.size() - 1; ; i--) {
            if ((AppConstants.ACTION_PREFIX + "STATE_CHANGED").equals(sent.get(i).getAction())) return (sent.get(i).getIntExtra("bits", 0) & 0x80) != 0;
        }
    }

    /**
     * The pen's painter, in the pen colours the app stores and with its toolbar hidden at first
     * (flag 37), pauses the gestures until its toolbar lets them continue or it closes; a second
     * pen closes it.
     */
    @Test
    public void penShowsThePainterInThePenColoursAndPausesGestures() {
        ConfigController config = new ConfigController();
        // Two pen colours, so the palette row checked below holds two entries.
        config.setColors(app, new int[] { 0xFFFF0000, 0xFF0000FF });
        config.setFlag(app, 37, true);
        config.saveFlag(app, 1, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gesturesOn());

        // The first pen opens the painter with its toolbar invisible and the gestures paused.
        server.send(39, -1);
        ScreenPainter painter = HookMainTest.find(windows(), ScreenPainter.class);
        ViewGroup toolbar = (ViewGroup) painter.getChildAt(1);
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        assertFalse(gesturesOn());
        // The toolbar's fourth child opens the panel whose first row holds one entry per stored
        // colour.
        toolbar.getChildAt(3).performClick();
        assertEquals(2, ((ViewGroup) ((ViewGroup) painter.getChildAt(2)).getChildAt(0)).getChildCount());

        // The fifth child opens a menu: its third item toggles the gestures and its fourth closes
        // the painter.
        toolbar.getChildAt(4).performClick();
        ViewGroup more = (ViewGroup) ((ViewGroup) painter.getChildAt(3)).getChildAt(0);
        more.getChildAt(2).performClick();
        assertTrue(gesturesOn());
        more.getChildAt(2).performClick();
        assertFalse(gesturesOn());
        more.getChildAt(3).performClick();
        assertNull(HookMainTest.find(windows(), ScreenPainter.class));
        assertTrue(gesturesOn());

        // A second pen closes the painter that the first opened, and the gestures are on again.
        server.send(39, -1);
        server.send(39, -1);
        assertNull(HookMainTest.find(windows(), ScreenPainter.class));
        assertTrue(gesturesOn());
    }
}
