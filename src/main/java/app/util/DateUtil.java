/*
 * Calendar helpers: leap-year and month-length math, readers for the fields of one Calendar
 * instant, and formatters that turn bitmasks of days, months or weekdays into space-separated
 * localized labels. Month, day-of-month and weekday indexes are zero-based throughout. TimePoint
 * snapshots an instant, truncated to the minute, into those zero-based fields.
 */
package app.util;

import android.content.Context;

import com.landetro.xedge.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class DateUtil {
    /**
     * Indexed by zero-based month; daysInMonth bypasses February's 28.
     */
    private static final int[] DAYS_IN_MONTH = {31,28,31,30,31,30,31,31,30,31,30,31};
    private final Calendar c = Calendar.getInstance();

    public static boolean isLeapYear(int y) {
        // Century years are leap years only if divisible by 400: 1900 gives false and 2000 gives
        // true, while 2024, not a century, is true by the divisible-by-4 rule.
        return y % 100 != 0 ? y % 4 == 0 : y % 400 == 0;
    }

    public static int daysInMonth(int y, int m) {
        // m is zero-based, so m == 1 is February; any other value indexes DAYS_IN_MONTH directly
        // and must be 0 to 11.
        return m != 1 ? DAYS_IN_MONTH[m] : isLeapYear(y) ? 29 : 28;
    }

    public int getYear() {
        return c.get(Calendar.YEAR);
    }

    public int getMonth() {
        return c.get(Calendar.MONTH);
    }

    public int getMaxDayOfMonth() {
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Zero-based, so the 1st of the month returns 0.
     */
    public int getDayOfMonth() {
        return c.get(Calendar.DAY_OF_MONTH) - 1;
    }

    /**
     * Calendar's SUNDAY is 1, so Sunday becomes 0 and Saturday 6.
     */
    public int getDayOfWeek() {
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    public int getHour() {
        return c.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return c.get(Calendar.MINUTE);
    }

    public DateUtil() {}

    public DateUtil(long date) {
        c.setTimeInMillis(date);
    }

    /**
     * Bit i selects labels[i], which is day i + 1, and bit 31 selects the last-day-of-month label;
     * days = 0b101 gives "1 3", and 0 gives "-".
     */
    public static String formatDays(Context context, int days) {
        String result = "-";

        if (days != 0) {
            StringBuilder sb = new StringBuilder();

            // 格式化月的每一天，用空格分隔
            String[] labels = getMonthDayLabels(context);
            for (int i = 0; i < labels.length; i++) {
                if ((1 << i & days) != 0) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(labels[i]);
                }
            }

            result = sb.toString();
        }

        return result;
    }

    /**
     * Bit 0 is January; months = 0b11 gives the short names of January and February joined by a
     * space.
     */
    public static String formatMonths(int months) {
        String result = "-";

        if (months != 0) {
            StringBuilder sb = new StringBuilder();

            // 格式化月份，用空格分隔
            String[] labels = getShortMonthNames();
            for (int i = 0; i < labels.length; i++) {
                if ((1 << i & months) != 0) {
                    if (sb.length() > 0) { sb.append(' '); }
                    sb.append(labels[i]);
                }
            }

            result = sb.toString();
        }

        return result;
    }

    /**
     * Bit 0 is Sunday, because getShortWeekdayNames drops the unused index 0 of DateFormatSymbols;
     * weekdays = 0b10 yields Monday's short name.
     */
    public static String formatWeekdays(int weekdays) {
        String result = "-";

        if (weekdays != 0) {
            StringBuilder sb = new StringBuilder();

            String[] labels = getShortWeekdayNames();
            for (int i = 0; i < labels.length; i++) {
                if ((weekdays & (1 << i)) != 0) {
                    if (sb.length() > 0) { sb.append(' '); }
                    sb.append(labels[i]);
                }
            }

            result = sb.toString();
        }

        return result;
    }

    /**
     * Returns 32 labels: "1" to "31" at indexes 0 to 30 and the localized last-day string at 31,
     * matching the bits that formatDays tests.
     */
    public static String[] getMonthDayLabels(Context context) {
        String[] labels = new String[32];
        for (int i = 0; i < 31; i++) {
            labels[i] = Integer.toString(i + 1);
        }
        labels[31] = context.getString(R.string.last_day_of_month);
        return labels;
    }

    public static String[] getShortMonthNames() {
        return new DateFormatSymbols().getShortMonths();
    }

    public static String[] getWeekdayNames() {
        String[] name = new DateFormatSymbols().getWeekdays();
        String[] result = new String[7];
        // DateFormatSymbols weekday arrays are indexed by Calendar day constants starting at 1, so
        // copying from index 1 puts Sunday at index 0.
        System.arraycopy(name, 1, result, 0, result.length);
        return result;
    }

    public static String[] getMonthNames() {
        return new DateFormatSymbols().getMonths();
    }

    public static String[] getShortWeekdayNames() {
        String[] name = new DateFormatSymbols().getShortWeekdays();
        String[] result = new String[7];
        System.arraycopy(name, 1, result, 0, result.length);
        return result;
    }

    /**
     * Searches the eight years after the current one and returns midnight in local time of the
     * first February 29 found, or 0 if none lies in that range.
     */
    public static long findNextLeapDay() {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);

        for (int year = currentYear + 1; year < currentYear + 9; year++) {
            if (isLeapYear(year)) {
                calendar.set(year, Calendar.FEBRUARY, 29, 0, 0, 0);
                return calendar.getTimeInMillis();
            }
        }

        return 0L;
    }

    public static class TimePoint {
        public final long millis;
        public final int year, month, dayOfMonth, dayOfWeek, hour, minute;

        /**
         * @param timePoint 不用精确到毫秒
         * */
        public TimePoint(long timePoint) {
            // Integer division drops seconds and milliseconds, so 125999 becomes 120000.
            millis = timePoint / 60000L * 60000L;

            DateUtil date = new DateUtil(millis);
            year = date.getYear();
            month = date.getMonth();
            dayOfMonth = date.getDayOfMonth();
            dayOfWeek = date.getDayOfWeek();
            hour = date.getHour();
            minute = date.getMinute();
        }

        @Override
        public String toString() {
            // The "+1" markers show that month and dayOfMonth are stored zero-based.
            return "TimePoint { " + year + ", " + month + "+1/" + dayOfMonth + "+1, " + dayOfWeek + ", " + hour + ":" + minute + " }";
        }
    }
}
