/*
 * Reads stream volumes from AudioManager and builds a display label for each audio stream type,
 * indexed by the same type number that is passed to AudioManager. Labels come from a table of
 * bundled string ids. The first getStreamLabel call partly replaces those ids with the framework's
 * own strings, looked up by name in the android package. An alias table, set through setAliases,
 * lets a stream's label also name the stream it is aliased to.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;

import com.landetro.xedge.R;

public class VolumeHelper implements AppConstants {
    private static final int[] ids = new int[]{
            R.string.volume_stream_voice_call,
            R.string.volume_stream_system,
            R.string.volume_stream_ring,
            R.string.volume_stream_music,
            R.string.volume_stream_alarm,
            R.string.volume_stream_notification,
            R.string.volume_stream_bluetooth_sco,
            R.string.volume_stream_system_enforced,
            R.string.volume_stream_dtmf,
            R.string.volume_stream_tts
    };
    private static int[] aliases = ids;
    /**
     * Framework string names at the same positions as ids; null entries keep the bundled label.
     * The field is set to null after the first lookup, so the lookup runs once.
     */
    private static String[] names = new String[]{
            "volume_call",
            null,
            "volume_ringtone",
            "volume_music",
            "volume_alarm",
            "volume_notification",
            "volume_bluetooth_call",
            null,
            null,
            null
    };

    public static int getMaxVolume(Context context, int streamType) {
        AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return manager.getStreamMaxVolume(streamType);
    }

    public static int getVolume(Context context, int streamType) {
        AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return manager.getStreamVolume(streamType);
    }

    public static int[] getAliases() {
        return aliases;
    }

    /**
     * A negative or out-of-range type gets the default label. When the alias differs from the type
     * and is in range, the label reads as the stream's own label followed by the alias's label in
     * parentheses; otherwise it is the stream's label alone.
     */
    public static CharSequence getStreamLabel(Context context, int streamType) {
        CharSequence label;
        if (streamType >= 0) {
            int[] labels = aliases;
            if (streamType < labels.length && streamType < ids.length) {
                int alias = labels[streamType];
                Resources resources = context.getResources();
                labels = ids;
                String[] systemNames = names;
                // On first use, replace the bundled labels with the framework's own strings where present
                if (systemNames != null) {
                    // Cleared before the loop, so the lookup is not retried even if it throws
                    // partway.
                    names = null;

                    try {
                        for (int i = 0; i < systemNames.length; ++i) {
                            if (systemNames[i] != null) {
                                int identifier = resources.getIdentifier(systemNames[i], "string", "android");
                                // getIdentifier returns 0 when no such resource exists, which
                                // keeps the bundled id.
                                if (identifier > 0) {
                                    labels[i] = identifier;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        DebugLog.logThrowable(e);
                    }
                }

                if (alias != streamType && alias < labels.length) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(context.getString(labels[streamType]));
                    sb.append('(');
                    sb.append(context.getString(labels[alias]));
                    sb.append(')');
                    label = sb.toString();
                } else {
                    label = context.getText(labels[streamType]);
                }

                return label;
            }
        }

        label = context.getText(R.string.volume_stream_default);
        return label;
    }

    public static void setAliases(int[] alias) {
        // The table must cover every stream in ids; a null or shorter array is logged and the
        // previous aliases stay.
        if (alias != null && alias.length >= ids.length) {
            aliases = alias;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Invalid alias: ");
            if (alias == null) {
                sb.append("null");
            } else {
                sb.append("length ");
                sb.append(alias.length);
            }

            DebugLog.info(sb.toString());
        }
    }
}
