/*
 * Hides whether the platform has notification channels: create returns an API 26 builder that
 * configures a NotificationChannel, or a legacy one that keeps the values for
 * Notification.Builder. Callers set defaults and importance on the returned object, then call
 * build to get a Notification.Builder. The static importance fields hold the channel importance
 * levels 1..5 on API 26 and above and the legacy priorities -2..2 below it, so a value from them
 * suits whichever subclass create chose.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public abstract class ChannelBuilder implements AppConstants {
    public static int importanceMin, importanceLow, importanceDefault, importanceHigh, importanceMax;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importanceMin = 1;
            importanceLow = 2;
            importanceDefault = 3;
            importanceHigh = 4;
            importanceMax = 5;
        } else {
            importanceMin = -2;
            importanceLow = -1;
            importanceDefault = 0;
            importanceHigh = 1;
            importanceMax = 2;
        }
    }

    public static ChannelBuilder create(String id, CharSequence name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new ChannelBuilderApi26(id, name);
        } else {
            return new LegacyChannelBuilder();
        }
    }

    /**
     * A private constructor means only the nested classes can extend this type.
     */
    private ChannelBuilder() {
    }

    public abstract Notification.Builder build(Context context);

    public abstract ChannelBuilder setDefaults(int defaults);

    public abstract ChannelBuilder setImportance(int priority);

    private static class LegacyChannelBuilder extends ChannelBuilder {
        private int defaults;
        private int priority;

        private LegacyChannelBuilder() {
            defaults = 0;
            // id and name are not stored; legacy notifications have no channel, so the builder
            // only carries defaults and priority.
            priority = importanceDefault;
        }

        @Override
        public Notification.Builder build(Context context) {
            return new Notification.Builder(context).setDefaults(defaults).setPriority(priority);
        }

        @Override
        public ChannelBuilder setDefaults(int defaults) {
            this.defaults = defaults;
            return this;
        }

        @Override
        public ChannelBuilder setImportance(int priority) {
            this.priority = priority;
            return this;
        }
    }

    private static class ChannelBuilderApi26 extends ChannelBuilder {
        private final NotificationChannel channel;
        private boolean channelCreated;

        /**
         * New channels start at the default importance, with launcher badges off and, from API 29,
         * bubbles off.
         */
        ChannelBuilderApi26(String id, CharSequence name) {
            channelCreated = false;
            channel = new NotificationChannel(id, name, importanceDefault);
            channel.setShowBadge(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                channel.setAllowBubbles(false);
            }
        }

        @Override
        public Notification.Builder build(Context context) {
            // The channel is registered only on the first build, so setDefaults and setImportance
            // must come before it; later changes alter this object's channel but are not sent
            // again.
            if (!channelCreated) {
                NotificationManager man = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                man.createNotificationChannel(channel);
                channelCreated = true;
            }
            return new Notification.Builder(context, channel.getId());
        }

        @Override
        public ChannelBuilder setDefaults(int defaults) {
            // Each DEFAULT_* flag bit is turned into the matching channel setting. Sound uses the
            // system default notification tone when DEFAULT_SOUND is set, and none otherwise.
            channel.enableLights((defaults & Notification.DEFAULT_LIGHTS) != 0);
            channel.enableVibration((defaults & Notification.DEFAULT_VIBRATE) != 0);
            channel.setSound((defaults & Notification.DEFAULT_SOUND) != 0 ? Settings.System.DEFAULT_NOTIFICATION_URI : null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            return this;
        }

        @Override
        public ChannelBuilder setImportance(int priority) {
            channel.setImportance(priority);
            return this;
        }
    }
}
