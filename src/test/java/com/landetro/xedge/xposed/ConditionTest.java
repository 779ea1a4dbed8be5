/*
 * Checks that the hub judges each kind of condition correctly. Each condition is wrapped in a
 * ConditionalAction whose then-branch is `yes` and has no else-branch, and the hub resolves that
 * chain: the condition holds exactly when the result is `yes` itself. Before each test the data
 * folder and the variable names are reset and a fresh SystemServer hub is built. Local time is
 * faked by swapping the default time zone, and an @After step puts the original zone back.
 */
package com.landetro.xedge.xposed;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.WindowManager;


import de.robv.android.xposed.XposedHelpers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.Action;
import app.Condition;
import app.VariableStore;
import app.util.AppConstants;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The hub decides the condition of a conditional action (id 62) by the condition's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = { SystemServer.Display.class, SystemServer.Bar.class, SystemServer.Activities.class })
public class ConditionTest {
    // The zone in force before the test, so that setLocalTime's change does not leak into later
    // tests.
    private final TimeZone zone = TimeZone.getDefault();
    // holds compares by identity, so this single instance must be the branch that the chain
    // returns.
    private final Action yes = new Action.SetVariableAction("r", "=", "1");
    private Context context;
    private PhoneWindowManagerHook hub;

    /** The module starts as in examples/ModuleStart: the framework's part, then the policy's start. */
    @Before
    public void startHub() throws Throwable {
        context = RuntimeEnvironment.getApplication();
        // The walk's stream keeps directory handles open, so it is closed here; only regular files
        // are deleted and the folders remain.
        try (var files = Files.walk(new File(AppConstants.DATA_ROOT).toPath())) {
            files.filter(Files::isRegularFile).forEach(f -> f.toFile().delete());
        }
        // The name store is a shared instance, so it is reset and then given x and r, the names
        // these tests set and read.
        VariableStore.VariableNameStore.reset();
        VariableStore.VariableNameStore.getInstance().add(context, "x");
        VariableStore.VariableNameStore.getInstance().add(context, "r");

        // Built after the data is cleared, so the hub starts from empty settings.
        hub = new SystemServer(context).hub;
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** The local clock (Calendar, hence DateUtil) reads hour:minute now. */
    private static void setLocalTime(int hour, int minute) {
        // Milliseconds in a day, used to find how far UTC has moved past midnight.
        long day = 24 * 60 * 60_000L;
        // The offset is the target minute of the day minus the current UTC time of day, so the
        // local clock reads hour:minute. For example, at 10:00 UTC (36,000,000 ms) a target of
        // 23:30 (84,600,000 ms) gives +48,600,000 ms, which is +13:30. The offset can be negative
        // and always stays under one day, so it fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 60 + minute) * 60_000L - System.currentTimeMillis() % day), "test"));
    }

    private boolean holds(Condition condition) {
        // The result is identical to `yes` only when the hub took the then-branch.
        return hub.resolveActionChain(new Action.ConditionalAction(condition, yes, null), false) == yes;
    }

    @Test
    public void timePeriodIncludesNowAlsoAcrossMidnight() {
        setLocalTime(23, 30);
        // At 23:30, 23:00–23:45 contains now, but 8:00–23:15 does not.
        assertTrue(holds(new Condition.TimePeriodCondition(23, 0, 23, 45)));
        assertFalse(holds(new Condition.TimePeriodCondition(8, 0, 23, 15)));
        // 22:00–1:00 wraps midnight and contains 23:30. 23:45–23:00 wraps nearly the whole day,
        // but 23:30 falls in the gap it leaves out.
        assertTrue(holds(new Condition.TimePeriodCondition(22, 0, 1, 0)));
        assertFalse(holds(new Condition.TimePeriodCondition(23, 45, 23, 0)));
        setLocalTime(0, 30);
        // At 0:30, 22:00–1:00 contains now, while 22:00–0:15 ended fifteen minutes earlier.
        assertTrue(holds(new Condition.TimePeriodCondition(22, 0, 1, 0)));
        assertFalse(holds(new Condition.TimePeriodCondition(22, 0, 0, 15)));
    }

    @Test
    public void daysOfWeekMonthAndMonths() {
        // Noon keeps the Calendar read here and the hub's own read on the same day.
        setLocalTime(12, 0);
        Calendar today = Calendar.getInstance();
        // `-` binds tighter than `<<`, and DAY_OF_WEEK runs 1 (Sunday) to 7. Wednesday (4)
        // therefore gives 1 << 3, which is 0x08.
        int weekday = 1 << today.get(Calendar.DAY_OF_WEEK) - 1;
        assertTrue(holds(new Condition.DaysOfWeekCondition(weekday)));
        // 0x7F sets all seven weekday bits, and today's bit is cleared.
        assertFalse(holds(new Condition.DaysOfWeekCondition(0x7F & ~weekday)));
        int day = today.get(Calendar.DAY_OF_MONTH);
        // Day of the month d maps to bit d−1, so the 15th is bit 14.
        assertTrue(holds(new Condition.DaysOfMonthCondition(1 << day - 1)));
        // 0x7FFFFFFF sets bits 0–30, which are days 1–31.
        assertFalse(holds(new Condition.DaysOfMonthCondition(0x7FFFFFFF & ~(1 << day - 1))));
        // Bit 31: the last day of the month, whatever its length.
        assertEquals(day == today.getActualMaximum(Calendar.DAY_OF_MONTH), holds(new Condition.DaysOfMonthCondition(1 << 31)));
        // MONTH is zero-based, so January is bit 0 and 0xFFF covers all twelve months.
        int month = 1 << today.get(Calendar.MONTH);
        assertTrue(holds(new Condition.MonthsCondition(month)));
        assertFalse(holds(new Condition.MonthsCondition(0xFFF & ~month)));
    }

    @Test
    public void batteryLevelAndPlugs() {
        // Level 80 on a scale of 200 is 40 percent.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 200);
        // Sent sticky so that the last battery state stays available to whatever reads it later.
        context.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // Operators by index: == > >= < <= !=, on the level in percent.
        boolean[] expected = {true, false, true, false, true, false};
        // Against 40 percent: == holds, > does not, >= holds, < does not, <= holds, != does not.
        for (int op = 0; op < 6; op++) assertEquals(expected[op], holds(new Condition.BatteryLevelCondition(op, 40)));
        assertTrue(holds(new Condition.PowerConnectedCondition()));
        assertTrue(holds(new Condition.UsbPluggedCondition()));
        // Reusing the intent overwrites the plugged extra. AC still counts as power connected but
        // is not USB.
        context.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        assertTrue(holds(new Condition.PowerConnectedCondition()));
        assertFalse(holds(new Condition.UsbPluggedCondition()));
    }

    /** The hub performs x = 3, then ifs on a variable condition whose branches set r. */
    @Test
    public void variableConditionPicksTheBranch() {
        Action r1 = new Action.SetVariableAction("r", "=", "1"), r2 = new Action.SetVariableAction("r", "=", "2");
        hub.performAction(new Action.SetVariableAction("x", "=", "3"));
        // x is 3, and 3 * 2 = 6 > 5, so the then-branch sets r to 1.
        hub.performAction(new Action.ConditionalAction(new Condition.VariableCondition("x * 2", ">", "5"), r1, r2));
        // r is read only after the main looper has run the work that performAction queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, hub.variables.getVariable("r").value);
        // x equals 3, so != fails and the else-branch sets r to 2.
        hub.performAction(new Action.ConditionalAction(new Condition.VariableCondition("x", "!=", "3"), r1, r2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, hub.variables.getVariable("r").value);
    }

    /** The window manager's focus moves to a window of the package (what its focus listener does). */
    @Test
    public void appFocused() throws Exception {
        // Only the window's mAttrs is filled in, because the package name the condition compares
        // is read from those layout params.
        Object window = SystemServer.bare(Class.forName("com.android.server.wm.WindowState"), null);
        WindowManager.LayoutParams attrs = new WindowManager.LayoutParams();
        attrs.packageName = "com.example.focused";
        XposedHelpers.setObjectField(window, "mAttrs", attrs);
        hub.getWindowManagerService().setFocusedWindow(window);
        assertTrue(holds(new Condition.AppFocusedCondition("com.example.focused")));
        assertFalse(holds(new Condition.AppFocusedCondition("com.example.other")));
    }

    @Test
    public void andOrNot() {
        // 0x7F has every weekday bit set, so this holds on any day; the mask 0 never holds.
        Condition always = new Condition.DaysOfWeekCondition(0x7F);
        Condition never = new Condition.DaysOfWeekCondition(0);
        assertFalse(holds(new Condition.AndCondition(always, never)));
        assertTrue(holds(new Condition.AndCondition(always, new Condition.NotCondition(never))));
        assertTrue(holds(new Condition.OrCondition(never, always)));
        assertFalse(holds(new Condition.OrCondition(never, new Condition.NotCondition(always))));
    }
}
