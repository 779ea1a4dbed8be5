/*
 * Wraps the system AudioManager, plus a hidden audio service object fetched by reflection, so the
 * host hook can change volumes and ringer mode, play sound effects and send media key presses.
 * Both objects are looked up once in the constructor. If that lookup throws, the failure is only
 * logged and later calls run against whatever was assigned. A play key press schedules a check on
 * the host's handler one second later. If nothing is playing by then, playMusic resumes the first
 * active media session or, with none, sends a play key broadcast to the default music app.
 */
package com.landetro.xedge.xposed;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;

import de.robv.android.xposed.XposedHelpers;

import app.util.DebugLog;
import app.util.UserHelper;

import java.util.List;

class AudioVolumeController {
    private final PhoneWindowManagerHook host;
    private final Handler handler;
    private AudioManager audioManager;
    private Object audioService = null;

    /**
     * Kept as a single instance so that removeCallbacks in sendMediaKey can cancel a pending post
     * of it.
     */
    private final Runnable playMusicTask = this::playMusic;

    AudioVolumeController(PhoneWindowManagerHook host) {
        this.host = host;
        // The handler comes from the host, so delayed playback attempts run on the host's thread.
        this.handler = host.getHandler();

        try {
            audioManager = (AudioManager) host.getContext().getSystemService(Context.AUDIO_SERVICE);

            // getService是隐藏方法，通过Xposed反射调用
            audioService = XposedHelpers.callStaticMethod(AudioManager.class, "getService");
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    void adjustVolume(int streamType, int direction, int flags) {
        // A negative stream type means no specific stream, and adjustVolume then lets the audio
        // manager pick the stream to change.
        if (streamType >= 0) {
            audioManager.adjustStreamVolume(streamType, direction, flags);
        } else {
            audioManager.adjustVolume(direction, flags);
        }
    }

    void sendMediaKey(int keyCode) {
        // Backdating by 10 ms lets the up event, stamped 10 ms after the down event, carry a time
        // equal to the current uptime rather than a later one.
        long now = SystemClock.uptimeMillis() - 10;
        audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now + 10, KeyEvent.ACTION_UP, keyCode, 0));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Every key press cancels any pending playback retry, so only a play press made while
            // music is silent leaves one queued.
            handler.removeCallbacks(playMusicTask);
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && !isMusicActive()) {
                handler.postDelayed(playMusicTask, 1000);
            }
        }
    }

    int getActiveStreamType() {
        try {
            // Asks the audio service which stream a default volume change would affect. If the
            // reflective call fails, it falls back to music while music plays and to the ring
            // stream otherwise.
            return (int) XposedHelpers.callMethod(audioService, "getActiveStreamType",
                    AudioManager.USE_DEFAULT_STREAM_TYPE);
        } catch (Throwable t) {
            return audioManager.isMusicActive() ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_RING;
        }
    }

    int getRingerMode() {
        return audioManager.getRingerMode();
    }

    int getMaxVolume(int streamType) {
        return audioManager.getStreamMaxVolume(streamType);
    }

    int[] getStreamVolumeAlias() {
        try {
            // Reads the service's internal alias table by field name and returns null on failure,
            // so callers must handle null.
            return (int[]) XposedHelpers.getObjectField(audioService, "mStreamVolumeAlias");
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
            return null;
        }
    }

    boolean isMusicActive() {
        return audioManager.isMusicActive();
    }

    void playMusic() {
        // Checked again because playback may have started during the one second delay.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || isMusicActive()) return;

        int userId = UserHelper.getMainUserId();

        try {
            MediaSessionManager mediaSessionManager =
                    (MediaSessionManager) host.getContext().getSystemService(Context.MEDIA_SESSION_SERVICE);

            final List<MediaController> controllers;
            // User 0 uses the public API with a null listener component; other users need the
            // per-user variant.
            if (userId == 0) {
                controllers = mediaSessionManager.getActiveSessions(null);
            } else {
                // 其他用户通过隐藏方法getActiveSessionsForUser获取
                controllers = (List<MediaController>) XposedHelpers.callMethod(mediaSessionManager, "getActiveSessionsForUser", null, userId);
            }
            // Only the first returned session receives play.
            if (controllers.size() > 0) {
                controllers.get(0).getTransportControls().play();
            } else {
                AppTaskManager appTaskManager = host.getAppTasks();
                // Looks up the package registered for the music app category; if there is none,
                // the method gives up without any action.
                String pkg = appTaskManager.appEnableController.getHomePackage(Intent.CATEGORY_APP_MUSIC, false);
                if (pkg == null) return;

                // Sends a down intent and then an up MEDIA_BUTTON intent, both addressed to that
                // package and allowed to reach stopped packages, with the same 10 ms backdating as
                // sendMediaKey.
                long now = SystemClock.uptimeMillis() - 10;
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setPackage(pkg);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0));
                appTaskManager.sendIntentToCurrent(intent);

                intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setPackage(pkg);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now + 10, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0));
                appTaskManager.sendIntentToCurrent(intent);
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    void playSoundEffect(int effectType) {
        audioManager.playSoundEffect(effectType, -1);
    }

    void setRingerMode(int mode) {
        audioManager.setRingerMode(mode);
    }

    void setStreamVolume(int streamType, int index, int flags) {
        audioManager.setStreamVolume(streamType, index, flags);
    }
}
