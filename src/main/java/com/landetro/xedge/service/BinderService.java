package com.landetro.xedge.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Pair;

import app.RemoteStore;
import app.util.DebugLog;
import app.util.Payload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The app's service. Its binder is the remote store through which the module reads the app's
 * files: a key is a file's path, a value the file as a Payload.
 */
public class BinderService extends ForegroundServiceBase {
    private static final String storeAction = ACTION_PREFIX + "STORE";

    private final RemoteStore.RemoteStoreStub store = new RemoteStore.RemoteStoreStub() {
        @Override
        public Parcelable getValue(String key) {
            File file = new File(key);
            if (!file.isFile()) return null;
            try {
                return new Payload(key, file.lastModified(), Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                DebugLog.logThrowable(e);
                return null;
            }
        }

        @Override
        public void putValue(String key, Parcelable value) {
            if (!(value instanceof Payload)) return;
            File file = new File(key);
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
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

    /** Stores the values that sendBatch put into the intent. */
    @Override
    protected boolean handleCommand(Intent intent) {
        if (storeAction.equals(intent.getAction()) && intent.getExtras() != null) {
            Bundle values = intent.getExtras();
            for (String key : values.keySet()) store.putValue(key, values.getParcelable(key));
        }
        return false;
    }

    /** Hands values to the service without binding; values may be null. */
    public static void sendBatch(Context context, Pair<String, Parcelable>[] values) {
        if (values == null) return;
        Intent intent = new Intent(storeAction).setComponent(new ComponentName(PACKAGE_NAME, BinderService.class.getName()));
        for (Pair<String, Parcelable> value : values) intent.putExtra(value.first, value.second);
        startServiceCompat(context, intent);
    }

    public static class ServiceBinder {
        public static boolean bindRemote(Context context, ServiceConnection connection) {
            Intent intent = new Intent().setComponent(new ComponentName(PACKAGE_NAME, BinderService.class.getName()));
            return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }
}
