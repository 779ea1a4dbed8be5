/*
 * Runs a one-shot exact alarm and reports it through AlarmCallback, hiding which AlarmManager API
 * delivers it. create picks a listener-based scheduler on Android N and later and a
 * broadcast-based one before that; the listener variant switches permanently to a broadcast
 * variant if setExact throws. Both keep scheduledTime as the pending trigger time, with 0 meaning
 * none, and clear it before invoking the callback so the callback may schedule the next alarm.
 * Each instance gets its own action name from a shared counter, so alarms of different schedulers
 * do not collide.
 */
package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

public abstract class AlarmScheduler {
    private static final String namePrefix = AppConstants.ACTION_PREFIX + "SCHEDULE-";
    /**
     * Shared across all instances and incremented in the constructor, so the first scheduler's
     * action ends in 1, the second in 2, and so on.
     */
    private static int instanceCount = 0;

    /**
     * Set only after setExact succeeds, and reset to 0 by cancel and when the alarm fires.
     */
    long scheduledTime = 0;
    protected final String alarmAction;

    AlarmScheduler() {
        alarmAction = namePrefix + (++instanceCount);
    }

    public static AlarmScheduler create(Context context, Handler handler, AlarmCallback callback,
                                        int type) {
        // setExact with an OnAlarmListener exists only from API 24, so older devices use a
        // PendingIntent broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new ExactAlarmScheduler(context, handler, callback, type);
        } else {
            return new BroadcastAlarmScheduler(context, handler, callback, type);
        }
    }

    public abstract void cancel();

    public abstract void schedule(long time);

    public long getScheduledTime() {
        return scheduledTime;
    }

    public interface AlarmCallback {
        void onAlarmFired(AlarmScheduler scheduler, long triggeredTime);
    }

    private static class ExactAlarmScheduler extends AlarmScheduler
            implements AlarmManager.OnAlarmListener {
        private final Context context;
        private final Handler handler;
        private final AlarmCallback callback;
        private final int alarmType;
        private BroadcastAlarmScheduler fallback = null;

        ExactAlarmScheduler(Context context, Handler handler, AlarmCallback callback,
                            int alarmType) {
            this.context = context;
            this.handler = handler;
            this.callback = callback;
            this.alarmType = alarmType;
        }

        @Override
        public void cancel() {
            // Once a fallback exists it owns the alarm, so every call is forwarded to it.
            if (fallback != null) {
                fallback.cancel();
            } else {
                scheduledTime = 0;
                try {
                    AlarmManager alarmManager =
                            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(this);
                } catch (Throwable e) {
                    DebugLog.logThrowable(e);
                }
            }
        }

        @Override
        public void schedule(long time) {
            if (fallback != null) {
                fallback.schedule(time);
            } else {
                AlarmManager alarmManager =
                        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // A pending listener alarm is cancelled first, so only the newest time stays set.
                if (scheduledTime > 0) {
                    try {
                        alarmManager.cancel(this);
                    } catch (Throwable e) {
                        DebugLog.logThrowable(e);
                    }
                }
                try {
                    // The action name serves as the alarm's tag, and onAlarm runs on the given
                    // handler.
                    alarmManager.setExact(alarmType, time, alarmAction, this, handler);
                    scheduledTime = time;
                } catch (Throwable e) {
                    DebugLog.logThrowable(e);
                    // The fallback is kept for all later calls, and the time that failed here is
                    // scheduled on it at once.
                    fallback = new BroadcastAlarmScheduler(context, handler, callback, alarmType);
                    fallback.schedule(time);
                }
            }
        }

        @Override
        public void onAlarm() {
            try {
                // 時刻をリセットしてから通知するので、コールバック内で次のscheduleができる
                long triggeredTime = scheduledTime;
                scheduledTime = 0;
                // An exception thrown by the callback is logged and swallowed here.
                callback.onAlarmFired(this, triggeredTime);
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
            }
        }
    }

    private static class BroadcastAlarmScheduler extends AlarmScheduler {
        private final Context context;
        private final Handler handler;
        private final AlarmCallback callback;
        private final int alarmType;
        private BroadcastReceiver receiver;

        BroadcastAlarmScheduler(Context context, Handler handler, AlarmCallback callback,
                                int alarmType) {
            this.context = context;
            this.handler = handler;
            this.callback = callback;
            this.alarmType = alarmType;
        }

        @Override
        public void cancel() {
            // The time is cleared even when no receiver is registered, so repeated cancel calls
            // leave the same state.
            scheduledTime = 0;
            if (receiver != null) {
                try {
                    context.unregisterReceiver(receiver);
                    receiver = null;
                    AlarmManager alarmManager =
                            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(alarmAction);
                    intent.setPackage("android");
                    // FLAG_CANCEL_CURRENT discards the existing PendingIntent before creating one;
                    // Android S and later require a mutability flag, hence FLAG_MUTABLE.
                    final int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE) :
                            PendingIntent.FLAG_CANCEL_CURRENT;
                    PendingIntent pendingIntent =
                            PendingIntent.getBroadcast(context, 0, intent, flag);
                    alarmManager.cancel(pendingIntent);
                } catch (Throwable e) {
                    DebugLog.logThrowable(e);
                }
            }
        }

        @Override
        public void schedule(long time) {
            // The receiver is registered once and reused across schedules, and onReceive runs on
            // handler.
            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            // 時刻をリセットしてから通知するので、コールバック内で次のscheduleができる
                            long triggeredTime = scheduledTime;
                            scheduledTime = 0;
                            callback.onAlarmFired(BroadcastAlarmScheduler.this, triggeredTime);
                            // If the callback scheduled again, scheduledTime is positive and the
                            // receiver stays registered for that alarm; otherwise it is
                            // unregistered.
                            if (scheduledTime <= 0) {
                                context.unregisterReceiver(receiver);
                                receiver = null;
                            }
                        } catch (Throwable e) {
                            DebugLog.logThrowable(e);
                        }
                    }
                };
                context.registerReceiver(receiver, new IntentFilter(alarmAction), null, handler);
            }
            AlarmManager alarmManager =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(alarmAction);
            // cancel builds this PendingIntent with the same package, so it finds and cancels
            // it.
            intent.setPackage("android");
            final int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                    (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE) :
                    PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_UPDATE_CURRENT with the same action and request code 0 yields the same
            // PendingIntent, so a new setExact replaces any earlier alarm from this scheduler.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flag);
            try {
                alarmManager.setExact(alarmType, time, pendingIntent);
                scheduledTime = time;
            } catch (Throwable e) {
                // On failure scheduledTime keeps its previous value and the receiver stays
                // registered.
                DebugLog.logThrowable(e);
            }
        }
    }
}
