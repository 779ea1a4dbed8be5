/*
 * Tests the time arithmetic of alarms and the path from a saved alarm list to the system
 * AlarmManager. Before each test, clean forces UTC, deletes every file under DATA_ROOT and resets
 * AlarmList, so no alarm from an earlier test is read back; restoreZone puts the old default zone
 * back afterwards. The first two tests feed fixed instants built by at() into minutesUntil. The
 * last test saves alarms, registers NotifyingAlarms on the main looper and checks the time of the
 * next scheduled system alarm.
 */
package app;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import app.util.AppConstants;
import app.util.DateUtil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** An alarm computes its next time; the module's NotifyingAlarms schedules the next one due. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * The number of minutes in a day; minutesUntil answers in minutes.
     */
    private static final int DAY = 24 * 60;
    /**
     * Captured when the test object is built, before clean replaces the default, so that
     * restoreZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void clean() throws Exception {
        // No daylight saving: the alarms count minutes of the wall clock.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // try-with-resources closes the stream that Files.walk opens. Only regular files are
        // deleted; the folders stay.
        try (var files = Files.walk(new File(AppConstants.DATA_ROOT).toPath())) {
            files.filter(Files::isRegularFile).forEach(f -> f.toFile().delete());
        }
        // The list is reset as well as the files, so each test starts with no alarms.
        Alarm.AlarmList.reset();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * The month is zero-based, as in Calendar. The calendar uses the default zone, which clean set
     * to UTC, and its seconds and milliseconds are zero.
     */
    private static DateUtil.TimePoint at(int year, int month, int day, int hour, int minute) {
        return new DateUtil.TimePoint(new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis());
    }

    @Test
    public void weekAlarmNextWeekdayAndTime() {
        Alarm.WeekAlarm alarm = new Alarm.WeekAlarm();
        alarm.enabled = true;
        // One bit per Calendar day constant minus one: Monday (2) is bit 1 and Wednesday (4) is
        // bit 3. Subtraction binds tighter than the shift, so this is 1 << 1 | 1 << 3.
        alarm.weekMask = 1 << Calendar.MONDAY - 1 | 1 << Calendar.WEDNESDAY - 1;
        alarm.hour = 7;
        alarm.minute = 30;
        // 14 December 2026 is a Monday.
        assertEquals(30, alarm.minutesUntil(at(2026, Calendar.DECEMBER, 14, 7, 0)));
        // At exactly 7:30 the answer is 0, so the alarm time itself counts as due rather than a
        // week later.
        assertEquals(0, alarm.minutesUntil(at(2026, Calendar.DECEMBER, 14, 7, 30)));
        // From Monday 8:00 the next alarm is Wednesday 7:30: two days less 30 minutes.
        assertEquals(2 * DAY - 30, alarm.minutesUntil(at(2026, Calendar.DECEMBER, 14, 8, 0)));
        // From Wednesday 8:00 the next alarm is Monday 7:30, five days on.
        assertEquals(5 * DAY - 30, alarm.minutesUntil(at(2026, Calendar.DECEMBER, 16, 8, 0)));
        alarm.weekMask = 1 << Calendar.MONDAY - 1;
        // With only Monday left, the wait from just after the time is a full week less 30 minutes.
        assertEquals(7 * DAY - 30, alarm.minutesUntil(at(2026, Calendar.DECEMBER, 14, 8, 0)));
    }

    @Test
    public void dateAlarmLastDayOfChosenMonths() {
        Alarm.DateAlarm alarm = new Alarm.DateAlarm();
        alarm.enabled = true;
        // The twelve low bits, one per zero-based Calendar month, select every month.
        alarm.monthMask = 0xFFF;
        alarm.dayMask = 1 << 31; // the last day of the month
        alarm.hour = 9;
        alarm.minute = 0;
        // From 10 April 10:00 to 30 April 9:00 is 20 days less an hour.
        assertEquals(20 * DAY - 60, alarm.minutesUntil(at(2026, Calendar.APRIL, 10, 10, 0)));
        // Once the last day of April has passed, the next last day is 31 May, 31 days on.
        assertEquals(31 * DAY - 60, alarm.minutesUntil(at(2026, Calendar.APRIL, 30, 10, 0)));
        alarm.monthMask = 1 << Calendar.FEBRUARY;
        // 2027 is not a leap year, so 31 January 10:00 to 28 February 9:00 is 28 days less an
        // hour. In 2028 it is 29 days.
        assertEquals(28 * DAY - 60, alarm.minutesUntil(at(2027, Calendar.JANUARY, 31, 10, 0)));
        assertEquals(29 * DAY - 60, alarm.minutesUntil(at(2028, Calendar.JANUARY, 31, 10, 0)));
        // From 1 March to the end of next February.
        assertEquals(364 * DAY, alarm.minutesUntil(at(2026, Calendar.MARCH, 1, 9, 0)));
    }

    /**
     * The app saves the alarms, the module's NotifyingAlarms reads them and sets the system alarm at
     * the next one due: a Feb 29 alarm at the next leap day (years ahead), then a daily one.
     */
    @Test
    public void notifyingAlarmsScheduleTheNextDue() {
        Context context = RuntimeEnvironment.getApplication();
        Alarm.DateAlarm leapDay = new Alarm.DateAlarm();
        leapDay.enabled = true;
        leapDay.monthMask = 1 << Calendar.FEBRUARY;
        // Bit 28 is the 29th day, so with February alone this alarm only falls on leap days.
        leapDay.dayMask = 1 << 28;
        leapDay.hour = 6;
        leapDay.minute = 15;
        Alarm.AlarmList.getInstance().add(leapDay);
        // The list is broadcast before NotifyingAlarms registers, so the system alarm set on
        // register comes from what was already saved.
        Alarm.AlarmList.getInstance().broadcastAll(context);
        new Alarm.NotifyingAlarms().register(context, new Handler(Looper.getMainLooper()));
        GregorianCalendar next = new GregorianCalendar();
        next.clear();
        // Steps through leap years from 2024 until the first 29 February at 6:15 after now. The
        // cleared calendar starts at the epoch, which is in the past, so the loop always runs at
        // least once.
        for (int year = 2024; next.getTimeInMillis() <= System.currentTimeMillis(); year += 4) next.set(year, Calendar.FEBRUARY, 29, 6, 15);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // findNextLeapDay leaves the milliseconds of the current time.
        assertEquals(next.getTimeInMillis() / 60_000, shadowOf(manager).peekNextScheduledAlarm().triggerAtTime / 60_000);

        Calendar inTwoHours = Calendar.getInstance();
        inTwoHours.add(Calendar.MINUTE, 120);
        // Seconds and milliseconds are zeroed because the alarm keeps only hour and minute.
        inTwoHours.set(Calendar.SECOND, 0);
        inTwoHours.set(Calendar.MILLISECOND, 0);
        // No weekMask is set; the test expects this alarm to fire at its next time of day, which
        // comes two hours from now and so before the leap day.
        Alarm.WeekAlarm daily = new Alarm.WeekAlarm();
        daily.enabled = true;
        daily.hour = inTwoHours.get(Calendar.HOUR_OF_DAY);
        daily.minute = inTwoHours.get(Calendar.MINUTE);
        Alarm.AlarmList.getInstance().add(daily);
        Alarm.AlarmList.getInstance().broadcastAll(context);
        // The new list reaches the NotifyingAlarms already registered through the main looper, so
        // the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike the leap-day check, this one compares to the millisecond, since inTwoHours
        // carries no seconds.
        assertEquals(inTwoHours.getTimeInMillis(), shadowOf(manager).peekNextScheduledAlarm().triggerAtTime);
    }
}
