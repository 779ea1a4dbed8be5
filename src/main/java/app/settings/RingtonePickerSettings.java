/*
 * Offers a play-sound action chosen from the device ringtones, notification sounds or alarm
 * sounds, plus a fourth header for stopping playback. Groups 0 to 2 expand to the sounds of their
 * type, each loaded from RingtoneManager on first use and cached. Tapping a sound previews it on
 * the group's stream, while its button or a long press asks whether to play once or repeat. That
 * choice comes back as dialog code 1 and applies a PlaySoundAction with the URI kept in the args,
 * the group's stream and the loop flag.
 */
package app.settings;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import app.Action;
import app.base.ChoiceDialog;
import com.landetro.xedge.R;

import java.util.ArrayList;

public class RingtonePickerSettings extends ActionPickerBase {
    /**
     * Lazily filled caches, one per group, each null until first requested.
     */
    private ArrayList<Pair<CharSequence, Uri>> ringtones = null;
    private ArrayList<Pair<CharSequence, Uri>> notificationSounds = null;
    private ArrayList<Pair<CharSequence, Uri>> alarmSounds = null;
    private Ringtone previewRingtone = null;

    private ArrayList<Pair<CharSequence, Uri>> getSoundList(int type) {
        // type is the group index 0..2; group 3 and any other value have no list and get null.
        switch (type) {
            case 0: {
                if (ringtones == null) {
                    ringtones = loadSounds(RingtoneManager.TYPE_RINGTONE);
                }
                return ringtones;
            }
            case 1: {
                if (notificationSounds == null) {
                    notificationSounds = loadSounds(RingtoneManager.TYPE_NOTIFICATION);
                }
                return notificationSounds;
            }
            case 2: {
                if (alarmSounds == null) {
                    alarmSounds = loadSounds(RingtoneManager.TYPE_ALARM);
                }
                return alarmSounds;
            }
            default: return null;
        }
    }

    /**
     * Group 0 plays on the ring stream, 1 on notification and 2 on alarm; any other index falls
     * back to notification.
     */
    private static int streamTypeFor(int index) {
        switch (index) {
            default: return AudioManager.STREAM_NOTIFICATION;
            case 0: return AudioManager.STREAM_RING;
            case 1: return AudioManager.STREAM_NOTIFICATION;
            case 2: return AudioManager.STREAM_ALARM;
        }
    }

    private ArrayList<Pair<CharSequence, Uri>> loadSounds(int type) {
        Context ctx = getActivity();
        ArrayList<Pair<CharSequence, Uri>> sounds = new ArrayList<>();
        // Position 0 of every list is the system default for the type, so device sounds start at
        // position 1.
        sounds.add(new Pair<>(getTextRes(R.string.system_default), RingtoneManager.getDefaultUri(type)));
        RingtoneManager manager = new RingtoneManager(ctx);
        manager.setType(type);
        Cursor cursor = manager.getCursor();

        while (cursor.moveToNext()) {
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            // Each sound URI is the base URI from the cursor with the row id appended.
            Uri uri = ContentUris.withAppendedId(Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX)),
                                                cursor.getLong(RingtoneManager.ID_COLUMN_INDEX));
            sounds.add(new Pair<>(title, uri));
        }

        cursor.close();
        return sounds;
    }

    private void askPlayMode(final int pos) {
        ArrayList<Pair<CharSequence, Uri>> sounds = getSoundList(getCurrentIndex());
        if (sounds != null) {
            // The URI is kept in the args as a string, so onDialogResult can read it after the
            // dialog closes.
            getArgs().putString("uri", sounds.get(pos).second.toString());
            showDialog(new ChoiceDialog().setItems(new CharSequence[] { getTextRes(R.string.play_once),
                    getTextRes(R.string.repeat)}), 1);
        }
    }

    @Override
    protected int getItemCount() {
        setTitleText(getTextRes(R.string.action_play_sound));
        // Groups 0 to 3 are ringtone, notification, alarm and stop.
        return 4;
    }

    @Override
    protected void onDialogResult(Bundle data, int code) {
        int which = -1;
        switch (code) {
            case 1:
                which = data.getInt("result", -1);
                // 0 is play once and 1 is repeat, matching the dialog items; any other result,
                // such as -1 for a missing value, applies nothing.
                if (which == 0 || which == 1) {
                    boolean loop = (which == 1);
                    ArrayList<Pair<CharSequence, Uri>> sounds = getSoundList(getCurrentIndex());
                    String uri = getArgs().getString("uri");
                    if (sounds != null && uri != null) {
                        // The stream comes from the group that is still expanded when the dialog
                        // returns.
                        applyAction(new Action.PlaySoundAction(uri, streamTypeFor(getCurrentIndex()), loop));
                    }
                }
                break;
        }
    }

    @Override
    protected boolean isItemExpandable(int pos) {
        // The stop header at position 3 never expands.
        return pos < 3;
    }

    @Override
    protected View createItemView(int pos) {
        switch (pos) {
            case 0: return new HeaderItem(getTextRes(R.string.ringtone));
            case 1: return new HeaderItem(getTextRes(R.string.notification));
            case 2: return new HeaderItem(getTextRes(R.string.alarm));
            default: return new HeaderItem(getTextRes(R.string.stop_play_sound));
        }
    }

    @Override
    protected View createDetailItemView(final int position) {
        Context ctx = getActivity();
        ArrayList<Pair<CharSequence, Uri>> sounds = getSoundList(getCurrentIndex());
        if (sounds != null) {
            IconItemView item = new IconItemView(sounds.get(position).first, null,
                                                 getTintedDrawable(R.drawable.ic_select));
            // The row button asks for a play mode, while a tap on the row previews the sound.
            item.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    askPlayMode(position);
                }
            });
            return item;
        }
        // Fallback for a group without a list.
        return new View(ctx);
    }

    @Override
    protected void onItemClick(int pos) {
        ArrayList<Pair<CharSequence, Uri>> sounds = getSoundList(pos);
        if (sounds != null) {
            // The group shows every sound of the type, including the default entry.
            toggleGroup(pos, sounds.size());
        } else {
            // The stop header applies its action directly, with an empty URI, stream 0 and no
            // loop.
            applyAction(new Action.PlaySoundAction("", 0, false));
        }
    }

    @Override
    protected void onDetailItemClick(int position) {
        ArrayList<Pair<CharSequence, Uri>> sounds = getSoundList(getCurrentIndex());
        if (sounds != null) {
            // Stopping the previous preview keeps at most one preview playing.
            if (previewRingtone != null) {
                previewRingtone.stop();
            }
            previewRingtone = RingtoneManager.getRingtone(getActivity(), sounds.get(position).second);
            // getRingtone can return null, in which case no preview plays.
            if (previewRingtone != null) {
                previewRingtone.setStreamType(streamTypeFor(getCurrentIndex()));
                previewRingtone.play();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the preview when the fragment is destroyed, so it does not keep playing.
        if (previewRingtone != null) {
            previewRingtone.stop();
            previewRingtone = null;
        }
    }

    @Override
    protected boolean onSubItemLongClick(int position) {
        askPlayMode(position);
        return true;
    }
}
