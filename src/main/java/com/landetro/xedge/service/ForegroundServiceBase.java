/*
 * An abstract base for started services that run in the foreground behind one low-importance
 * notification. onStartCommand routes each intent: the private stop action stops the service, and
 * any other intent goes to the subclass's handleCommand, which decides whether the service keeps
 * running. On Android O and later, onCreate posts a default notification right away. Tapping that
 * notification sends the stop action back to the same service class. A broadcast of
 * stopServiceAction stops every live instance. The notification channel and the id counter are
 * static, so all subclasses share them.
 */
package com.landetro.xedge.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;

import com.landetro.xedge.R;

import app.util.AppConstants;
import app.util.ChannelBuilder;
import app.util.DebugLog;

@SuppressWarnings("unused")
public abstract class ForegroundServiceBase extends Service implements AppConstants {
    /**
     * Action set on the notification's content intent; onStartCommand stops the service when an
     * intent carries it.
     */
    private static final String stopSelfAction = ACTION_PREFIX + "STOP_SELF";

    /**
     * Every live instance registers stopReceiver for this action in onCreate, so a single
     * broadcast stops all of them.
     */
    public static final String stopServiceAction = ACTION_PREFIX + "STOP_SERVICE";

    /**
     * Built lazily by ensureChannel on first use, then reused by every subclass for the rest of
     * the process.
     */
    private static ChannelBuilder notificationChannel = null;
    /**
     * Pre-incremented on each foreground call from any subclass, so the first id is
     * Integer.MAX_VALUE / 2 + 1 and each later call gets a new, nonzero id.
     */
    private static int notificationId = Integer.MAX_VALUE / 2;

    /**
     * 当前服务在前台运行
     */
    private boolean isForeground;

    public ForegroundServiceBase() {
        this.isForeground = false;
    }

    /**
     * Return true to keep the service running after this command. Returning false makes
     * onStartCommand call stopSelf, and so does an exception, which is logged first.
     */
    protected abstract boolean handleCommand(Intent intent);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The app name resource serves as both arguments to ChannelBuilder.create.
     */
    private ChannelBuilder ensureChannel() {
        if(notificationChannel == null) {
            String name = getString(AppConstants.APP_NAME_RES);
            notificationChannel = ChannelBuilder.create(name, name);
        }
        return notificationChannel;
    }

    /**
     * Errors from stopSelf are logged here and not thrown out of the broadcast callback.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                stopSelf();
            } catch (Throwable throwable) {
                DebugLog.logThrowable(throwable);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(stopReceiver, new IntentFilter(stopServiceAction));
        // A service started through startForegroundService must call startForeground soon after it
        // starts. A fresh instance always has isForeground false, so on O and later this always
        // posts the default notification, even for subclasses that never call showForeground.
        if(!isForeground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            showDefaultForeground();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(stopReceiver);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Calling equals on the constant means a null action simply fails the test.
        if(stopSelfAction.equals(intent.getAction())) {
            stopSelf();
        } else try {
            if(handleCommand(intent))
                return START_NOT_STICKY;
            stopSelf();
        } catch (Throwable throwable) {
            DebugLog.logThrowable(throwable);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Limits the intent to this app's package and lets it reach stopped packages, then starts it
     * as a foreground service on O and later. Returns true when the system returned a
     * ComponentName.
     */
    public static boolean startServiceCompat(Context context, Intent intent) {
        intent.setPackage(PACKAGE_NAME);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? context.startForegroundService(intent)
                : context.startService(intent)) != null;
    }

    protected void showForeground(int iconId, CharSequence contentText) {
        // Only the first call on an instance posts a notification, and later calls are ignored
        // even with a new icon or text. The flag is set before the try, so a failed attempt still
        // counts as shown.
        if(isForeground)
            return;
        isForeground = true;

        try {
            Notification.Builder builder = ensureChannel().setDefaults(0).
                    setImportance(ChannelBuilder.importanceLow).build(this);
            builder.setContentTitle(getText(AppConstants.APP_NAME_RES)).
                    setContentText(contentText).setSmallIcon(iconId > 0 ? iconId :
                    R.drawable.ic_launcher);
            // A positive iconId serves as both the small and the large icon. An id of 0, as passed
            // by showDefaultForeground, gives the launcher icon and no large icon.
            if(iconId > 0) {
                // Icon.createWithResource exists from M onward; older versions decode a Bitmap
                // from the resource instead.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    builder.setLargeIcon(Icon.createWithResource(AppConstants.PACKAGE_NAME, iconId));
                else builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), iconId));
            }

            Intent stopServiceIntent = new Intent(this, getClass());//向服务发送一个intent停止自己。
            stopServiceIntent.setAction(stopSelfAction);
            // Android S and later require an explicit mutability flag on a PendingIntent.
            builder.setContentIntent(PendingIntent.getService(this, 0, stopServiceIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            PendingIntent.FLAG_MUTABLE : 0));

            startForeground(++notificationId, builder.build());
        } catch (Throwable throwable) {
            DebugLog.logThrowable(throwable);
        }
    }

    protected void showDefaultForeground() {
        showForeground(0, null);
    }

}
