/*
 * Sends messages to Logcat under LOG_TAG and, once init has run, also keeps timestamped copies in
 * a ring buffer of 1024 lines that getLogs returns as one string. Before init, every method logs
 * only to Logcat and getLogs returns an empty string. Each line gets a time since boot in the form
 * days-hh:mm:ss.mmm and ends with a newline, so the buffer text is the lines joined in order.
 */
package app.util;

import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

public class DebugLog implements AppConstants {
    private static LogBuffer buffer;

    public static void init() {
        // Repeated calls keep the existing buffer and its lines.
        if (buffer == null)
            buffer = new LogBuffer();
    }

    public static String getLogs() {
        if (buffer != null)
            return buffer.getText();
        return "";
    }

    public static void logThrowable(Throwable t) {
        Log.e(LOG_TAG, "Caught throwable:", t);
        if (buffer != null) {
            try {
                // Index 0 of a fresh stack trace is logThrowable itself, so index 1 names the
                // method that called it.
                StackTraceElement[] at = new Throwable().getStackTrace();
                appendToBuffer(t.getClass().getName() + ": " + t.getMessage() + " - at " + at[1].getClassName() + '.' + at[1].getMethodName());
            } catch (Throwable t2) {
            }
        }
    }

    public static void info(String s) {
        Log.i(LOG_TAG, s);
        if (buffer != null)
            appendToBuffer(s);
    }

    public static void logObjects(Object... obj) {
        String string;
        if (obj.length == 0) {
            string = "";
        } else if (obj.length == 1) {
            string = obj[0] != null ? obj[0].toString() : "null";
        } else {
            // With two or more arguments, deepToString also expands any nested arrays among them.
            string = Arrays.deepToString(obj);
        }
        Log.i(LOG_TAG, string);
        if (buffer != null)
            appendToBuffer(string);
    }

    public static void appendToBuffer(String s) {
        if (buffer != null)
            buffer.addWithTime(s);
    }

    // Ring buffer holding the most recent log lines.
    private static class LogBuffer {
        private final String[] lines;
        /**
         * head is the slot for the next write; count is the total number of lines ever added and
         * is not capped at the capacity.
         */
        private int head;
        private int count;
        private String cachedText;

        private LogBuffer() {
            lines = new String[1024];
            head = 0;
            count = 0;
            cachedText = null;
        }

        private synchronized void add(String s) {
            // Any change drops the cached text, so getText rebuilds it on its next call.
            cachedText = null;
            lines[head] = s;
            ++count;
            head = head + 1 < lines.length ? head + 1 : 0;
        }

        void addWithTime(String s) {
            long clock = SystemClock.elapsedRealtime();
            // The time is split from elapsed milliseconds since boot. For example, 90061001 ms is
            // formatted as 001-01:01:01.001.
            int msec = (int) (clock % 1000);
            clock /= 1000;
            int sec = (int) (clock % 60);
            clock /= 60;
            int min = (int) (clock % 60);
            clock /= 60;
            int hrs = (int) (clock % 24);
            clock /= 24;
            int days = (int) clock;
            String time = String.format(Locale.ENGLISH, "%03d-%02d:%02d:%02d.%03d  %s\n", days, hrs, min, sec, msec, s);

            // Formatting happens outside the lock; only the store in add is synchronized.
            add(time);
        }

        synchronized String getText() {
            if (count == 0)
                return "";

            if (cachedText == null) {
                StringBuilder b = new StringBuilder(1024);
                int c = count;
                if (c > lines.length) {
                    c = lines.length;
                    // Once more lines were added than there are slots, the oldest are overwritten,
                    // and a "..." line marks the gap.
                    b.append("...\n");
                }
                // h may be negative and is wrapped per index. For example, count 1030 leaves head
                // at 6, so h=-1018 and reading starts at slot 6, the oldest kept line, then ends
                // at slot 5.
                int h = head - c;
                for (int i = 0; i < c; ++i) {
                    int p = h + i;
                    if (p < 0)
                        p += lines.length;
                    b.append(lines[p]);
                }
                cachedText = b.toString();
            }
            return cachedText;
        }
    }
}
