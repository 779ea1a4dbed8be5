/*
 * Gives other processes read and write access to files by path. A bound client calls the store: a
 * read returns the file's path, modification time and bytes as a Payload, and a write puts a
 * Payload's bytes at a path. Without binding, sendBatch and sendGesture pack the same data into an
 * explicit intent, and startServiceCompat delivers it to handleCommand, which unpacks it into the
 * store or the gesture records. dispatchIntent sends such an intent on to the service when it
 * reaches an activity instead.
 */
package com.landetro.xedge.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Pair;

import app.Action;
import app.RemoteStore;
import app.drawable.MotionSnapshot;
import app.util.DebugLog;
import app.util.Payload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The app's service. Its binder is the remote store through which the module reads the app's
 * files: a key is a file's path, a value the file as a Payload.
 */
public class BinderService extends ForegroundServiceBase {
    /**
     * Both actions share ACTION_PREFIX, so handleCommand and dispatchIntent tell them apart only
     * by the full string.
     */
    private static final String storeAction = ACTION_PREFIX + "STORE";
    private static final String gestureAction = ACTION_PREFIX + "GESTURE";

    private final RemoteStore.RemoteStoreStub store = new RemoteStore.RemoteStoreStub() {
        @Override
        public Parcelable getValue(String key) {
            File file = new File(key);
            // A missing path and a directory both give null, and so does a failed read below, so a
            // caller cannot tell these cases apart.
            if (!file.isFile()) return null;
            try {
                // The whole file is read into memory, and its lastModified time is sent with it.
                return new Payload(key, file.lastModified(), Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                DebugLog.logThrowable(e);
                return null;
            }
        }

        @Override
        public void putValue(String key, Parcelable value) {
            // Null and any Parcelable other than a Payload are dropped without touching the file
            // system.
            if (!(value instanceof Payload)) return;
            File file = new File(key);
            File dir = file.getParentFile();
            // The result of mkdirs is not checked; if the directory still does not exist, opening
            // the stream throws a FileNotFoundException, which is an IOException and is logged
            // below.
            if (dir != null) dir.mkdirs();
            // FileOutputStream truncates an existing file, so afterwards the file holds exactly
            // the payload's bytes.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(((Payload) value).readBytes());
            } catch (IOException e) {
                DebugLog.logThrowable(e);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return store;
    }

    /** Stores the values that sendBatch put into the intent, or saves the gesture that sendGesture sent. */
    @Override
    protected boolean handleCommand(Intent intent) {
        // Each extra key is a file path and its value the Payload for it, as sendBatch puts them;
        // putValue ignores any extra that is not a Payload.
        if (storeAction.equals(intent.getAction()) && intent.getExtras() != null) {
            Bundle values = intent.getExtras();
            for (String key : values.keySet()) store.putValue(key, values.getParcelable(key));
        } else if (gestureAction.equals(intent.getAction())) {
            ArrayList<MotionSnapshot> records = intent.getParcelableArrayListExtra("records");
            if (records != null) Action.GestureInjectAction.recordLater(this, records, intent.getBooleanExtra("alternate", false));
        }
        return false;
    }

    /** Hands this service's commands that reached an activity on to the service; false for any other intent. */
    public static boolean dispatchIntent(Activity activity, Intent intent) {
        if (!storeAction.equals(intent.getAction()) && !gestureAction.equals(intent.getAction())) return false;
        // The copy keeps the action and all extras, and only its component is set to this service.
        startServiceCompat(activity, new Intent(intent).setComponent(new ComponentName(PACKAGE_NAME, BinderService.class.getName())));
        return true;
    }

    /** From the module: a recorded gesture, to be saved among the gesture records. */
    public static void sendGesture(Context context, boolean alternate, ArrayList<MotionSnapshot> records) {
        // The records go into a new ArrayList, so later changes to the caller's list do not reach
        // this intent.
        Intent intent = new Intent(gestureAction).setComponent(new ComponentName(PACKAGE_NAME, BinderService.class.getName()))
                .putExtra("alternate", alternate).putParcelableArrayListExtra("records", new ArrayList<>(records));
        startServiceCompat(context, intent);
    }

    /** Hands values to the service without binding; values may be null. */
    public static void sendBatch(Context context, Pair<String, Parcelable>[] values) {
        if (values == null) return;
        Intent intent = new Intent(storeAction).setComponent(new ComponentName(PACKAGE_NAME, BinderService.class.getName()));
        // Pairs are put in array order, so a key that appears twice keeps the later value; an
        // empty array still starts the service with no extras.
        for (Pair<String, Parcelable> value : values) intent.putExtra(value.first, value.second);
        startServiceCompat(context, intent);
    }

    public static class ServiceBinder {
        public static boolean bindRemote(Context context, ServiceConnection connection) {
            Intent intent = new Intent().setComponent(new ComponentName(PACKAGE_NAME, BinderService.class.getName()));
            // BIND_AUTO_CREATE creates the service if it is not running; the return value only
            // says whether the bind request was accepted.
            return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }
}
