/*
 * Sends the app's stored files to other components as broadcasts that carry each file's bytes.
 * sendAll walks the running package's data directories and broadcasts every file to PACKAGE_NAME
 * with its path relative to SHARED_PREFIX, then sends an empty reply to mark the end. sendPaths
 * instead sends the files under ROOT_PATHS to the "android" package with absolute paths and
 * modification times, between marker broadcasts that carry an "extra" code. syncOnce and
 * sendPathIfEnabled run that second route only while isEnabled holds, and syncOnce runs it at most
 * once while the class stays loaded.
 */
package app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.landetro.xedge.ui.ActivityPerformAction;

import app.util.AppConstants;
import app.util.AsyncExecutor;
import app.util.BinaryData;
import app.util.DebugLog;

import java.io.File;

public class FileSync implements AppConstants {
    public static final String IMPORT_ACTION = ALT_PACKAGE_NAME + ".IMPORT";
    public static final String IMPORT_REPLY_ACTION = PACKAGE_NAME + ".IMPORT_REPLY";
    /**
     * The data directory of the running package, which sendAll reads. Its length is cut from each
     * file path so the receiver gets a path relative to that directory.
     */
    public static final String SHARED_PREFIX = IS_ALT_PACKAGE ? DATA_DIR.replace(PACKAGE_NAME, ALT_PACKAGE_NAME) : DATA_DIR;
    public static final int SHARED_PREFIX_LENGTH = SHARED_PREFIX.length();
    public static final String READ_FILES_ACTION = SYSTEM_ACTION_PREFIX + ".READ_FILES";
    public static final String READ_FILES_REPLY_ACTION = SYSTEM_ACTION_PREFIX + ".READ_FILES_REPLY";

    public static final String[] SYNC_PATHS = {
            PREFS_DIR, SHARED_DATA_DIR, SHARED_EXTRA_DIR, APP_DATA_DIR, APP_EXTRA_DIR
    };

    private static final String[] ROOT_PATHS = { PREFS_DIR, SHARED_DATA_DIR, SHARED_EXTRA_DIR };

    private static final String[] EXCLUDED_PATHS = { "prefs/collection", "prefs/tiles" };

    /**
     * Filled on the first sendAll and reused afterwards, so the package mapping is worked out only
     * once.
     */
    private static File[] resolvedFiles = null;
    /**
     * Set before the asynchronous send starts, so a send that fails is not retried by a later
     * syncOnce.
     */
    private static boolean synced = false;

    private static void sendFile(Context context, File file) {
        if (!file.exists()) return;
        byte[] contents = new BinaryData.FileContents(file).readBytes();
        if (contents == null) return;
        // The substring assumes the path starts with SHARED_PREFIX. Files outside it would lose
        // the wrong number of characters.
        context.sendBroadcast(new Intent(IMPORT_REPLY_ACTION).setPackage(PACKAGE_NAME)
                .putExtra("name", file.getPath().substring(SHARED_PREFIX_LENGTH))
                .putExtra("buffer", contents));
    }

    public static void sendAll(Context context) {
        if (resolvedFiles == null) {
            resolvedFiles = new File[SYNC_PATHS.length];
            // Paths are declared under the main package and mapped when running as the other one.
            if (IS_ALT_PACKAGE) {
                for (int i = 0; i < SYNC_PATHS.length; i++) {
                    resolvedFiles[i] = new File(SYNC_PATHS[i].replace(PACKAGE_NAME, ALT_PACKAGE_NAME));
                }
            } else {
                for (int i = 0; i < SYNC_PATHS.length; i++) {
                    resolvedFiles[i] = new File(SYNC_PATHS[i]);
                }
            }
        }
        try {
            importFiles(context, resolvedFiles);
        } finally {
            // The end marker carries no name or buffer and is sent even if the walk throws, so the
            // receiver can always tell the transfer is over.
            context.sendBroadcast(new Intent(IMPORT_REPLY_ACTION).setPackage(PACKAGE_NAME));
        }
    }

    private static void importFiles(Context context, File[] files) {
        if (files == null) return;
        for (File file : files) {
            if (!file.exists()) continue;
            if (file.isDirectory()) {
                // Recurses into subdirectories. A null listing, for example from an unreadable
                // directory, returns at once.
                importFiles(context, file.listFiles());
            } else {
                sendFile(context, file);
            }
        }
    }

    /**
     * With resetCollection set, the receiver gets "extra" 1 first and 3 at the end. Without it,
     * only a single 2 at the end.
     */
    private static void sendPaths(boolean resetCollection, Context context) {
        Intent intent = new Intent(READ_FILES_REPLY_ACTION);
        intent.setPackage("android");
        if (resetCollection) {
            intent.putExtra("extra", 1);
            context.sendBroadcast(intent);
        }
        try {
            for (String path : ROOT_PATHS) {
                sendPath(context, path);
            }
        } finally {
            // Reuses the same intent, so this putExtra overwrites the earlier value. The closing
            // broadcast is sent even if a path fails.
            intent.putExtra("extra", (resetCollection) ? 3 : 2);
            context.sendBroadcast(intent);
        }
    }

    public static void openImport(Context context) {
        Intent intent = new Intent(IMPORT_ACTION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        Class<?> activityClass = ActivityPerformAction.class;
        // Points at the activity of the same class name, mapped into the alternate package.
        intent.setComponent(new ComponentName(ALT_PACKAGE_NAME, activityClass.getName().replace(PACKAGE_NAME, ALT_PACKAGE_NAME)));
        context.startActivity(intent);
    }

    public static void sendPathsAsync(Context context, boolean resetCollection) {
        AsyncExecutor.execute(() -> sendPaths(resetCollection, context));
    }

    /**
     * The flag is set only when isEnabled passes, so a disabled first call leaves room for a later
     * one. Errors are logged, not thrown.
     */
    public static void syncOnce(Context context) {
        try {
            if (!synced && isEnabled(context)) {
                synced = true;
                sendPathsAsync(context, false);
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    private static void sendFileContents(Context context, File file) {
        if (file == null || !file.exists()) return;
        String path = file.getAbsolutePath();
        for (String excluded : EXCLUDED_PATHS) {
            // Matches by suffix of the absolute path, so "/d/prefs/tiles" is skipped, and
            // "/d/myprefs/tiles" is skipped as well.
            if (path.endsWith(excluded)) return;
        }
        byte[] contents = new BinaryData.FileContents(file).readBytes();
        if (contents == null) return;
        context.sendBroadcast(new Intent(READ_FILES_REPLY_ACTION).setPackage("android")
                .putExtra("name", path).putExtra("buffer", contents)
                .putExtra("last_modified", file.lastModified()));
        // Logged after the broadcast, only for files larger than 64 KiB.
        if (contents.length > 65536) {
            DebugLog.info("sending " + path + ", size: " + contents.length);
        }
    }

    private static void sendPath(Context context, String path) {
        if (path == null) return;
        File file = new File(path);
        if (file.isDirectory()) {
            sendFiles(context, file.listFiles());
        } else {
            sendFileContents(context, file);
        }
    }

    public static void sendPathIfEnabled(Context context, String path) {
        try {
            if (isEnabled(context)) {
                sendPath(context, path);
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    private static void sendFiles(Context context, File[] files) {
        if (files == null) return;
        for (File file : files) {
            if (!file.exists()) continue;
            if (file.isDirectory()) {
                sendFiles(context, file.listFiles());
            } else {
                sendFileContents(context, file);
            }
        }
    }

    public static boolean isEnabled(Context context) {
        // A null context returns false without consulting the settings.
        return context != null && EdgeSettings.isFlagSet(context, 8);
    }
}
