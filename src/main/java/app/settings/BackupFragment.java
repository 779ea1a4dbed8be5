/*
 * Shows a list screen for making, restoring, exporting, importing, renaming and deleting zip
 * backups of the paths in FileSync.SYNC_PATHS. The first four rows are fixed actions, and each
 * later row is one .bak file found in BACKUP_DIR, so a row index minus four gives the position in
 * backupFiles. File work runs as one BackupTask inside the static BackupAsyncTask, which shows a
 * progress dialog, runs the task off the main thread and reports back through onBackupFinished.
 * Importing from the other edition instead registers a broadcast receiver that writes each
 * received file under the data root. While either kind of work runs, the busy flag makes clicks do
 * nothing and keeps the back action on this screen.
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.landetro.xedge.R;

import app.Action;
import app.ConfigController;
import app.EdgeSettings;
import app.FileSync;
import app.base.ChoiceDialog;
import app.base.ConfirmDialog;
import app.base.ItemListFragment;
import app.base.ProgressDialog;
import app.base.TextInputDialog;
import app.util.AppCatalog;
import app.util.AppConstants;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.FileUtils;
import app.util.ZipArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class BackupFragment extends ItemListFragment {
    /**
     * Static so a running task outlives a recreated fragment; onCreate attaches the new instance,
     * onDestroy detaches, and onPostExecute clears the field.
     */
    private static BackupAsyncTask currentTask = null;
    private static final String BACKUP_DIR;
    private static final String LEGACY_BACKUP_DIR;

    static {
        // If the storage path ends with DATA_SUFFIX, the suffix and the one character before it
        // are cut off, e.g. "/sdcard/S" with suffix "S" becomes "/sdcard".
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String suffix = AppConstants.DATA_SUFFIX;
        if (dir.endsWith(suffix))
            dir = dir.substring(0, dir.length() - suffix.length() - 1);

        BACKUP_DIR = dir + "/XEdgePro/";
        // Older location; migrateLegacyBackups moves it to BACKUP_DIR when the screen is created.
        LEGACY_BACKUP_DIR = dir + "/Android/data/XEdgePro/";
    }

    /**
     * Rebuilt by getItemCount on each listing; entry i belongs to list row i + 4.
     */
    private ArrayList<File> backupFiles;
    /**
     * Cached by getItemCount so createItemView and onItemClick agree on whether row 2 is usable.
     */
    private boolean freeVersionAvailable = false;
    /**
     * True while a task or an import runs.
     */
    private boolean busy = false;

    /**
     * Restores a backup zip in place; it passes the prefs file path relative to DATA_ROOT and
     * BACKUP_SETTINGS_ENTRY to contains, and throws "Invalid file!" when that check fails, which
     * onBackupFinished turns into a localized toast.
     */
    private static class RestoreTask implements BackupTask {
        final File backupFile;

        RestoreTask(String path) {
            backupFile = new File(path);
        }

        @Override
        public String run() throws IOException {
            final ZipArchive archive = new ZipArchive(backupFile);
            final String rootPath = AppConstants.DATA_ROOT;
            if (!archive.contains(EdgeSettings.PREFS_FILE.substring(rootPath.length()), AppConstants.BACKUP_SETTINGS_ENTRY))
                throw new IOException("Invalid file!");
            // Deleting the synced paths first means files absent from the backup do not survive
            // the restore.
            FileUtils.deletePaths(FileSync.SYNC_PATHS);
            archive.extractTo(rootPath);
            ConfigController.fixFilePermissions();
            // A null result with no error tells onBackupFinished that a restore completed.
            return null;
        }
    }

    /**
     * Copies a picked document into a temp file at the given path and then restores from it as
     * RestoreTask does.
     */
    private static class RestoreFromStreamTask extends RestoreTask {
        private final InputStream input;

        RestoreFromStreamTask(InputStream input, String path) {
            super(path);
            this.input = input;
        }

        @Override
        public String run() throws IOException {
            try (OutputStream output = new FileOutputStream(backupFile)) {
                FileUtils.copyStream(input, output);
            }
            finally {
                // The task owns the stream once constructed, so it is closed even when the copy
                // fails.
                input.close();
            }

            super.run();

            // Reached only when the restore succeeded; if super.run throws, the temp file stays at
            // its path.
            try {
                backupFile.delete();
            }
            catch (Throwable ignore) {}

            return null;
        }
    }

    /**
     * Zips the synced paths into a temp file, then copies that file into the document the user
     * chose.
     */
    private static class ExportTask implements BackupTask {
        private final OutputStream output;
        private final String tempPath;

        ExportTask(OutputStream output, String tempPath) {
            this.output = output;
            this.tempPath = tempPath;
        }

        @Override
        public String run() throws IOException {
            ZipArchive archive = new ZipArchive(tempPath);
            archive.compressPaths(FileSync.SYNC_PATHS);

            try (InputStream input = new FileInputStream(tempPath)) {
                FileUtils.copyStream(input, output);
            }
            finally {
                // The output stream belongs to this task and is closed even if the copy fails.
                output.close();
            }

            try {
                archive.getFile().delete();
            }
            catch (Throwable ignore) {}

            // An empty string makes onBackupFinished show the saved toast instead of adding a list
            // row.
            return "";
        }
    }

    private static class CreateBackupTask implements BackupTask {
        @Override
        public String run() throws IOException {
            File backupDir = new File(BACKUP_DIR);
            if (!backupDir.exists()) {
                // mkdir creates only the last directory level, so the parent of BACKUP_DIR must
                // already exist.
                if (!backupDir.mkdir())
                    throw new IOException("Failed to make dir!");
            }

            String name;
            // Retries until the timestamp gives a file name not yet taken in BACKUP_DIR.
            do {
                name = AppUtils.getTimestampString();
            } while (new File(BACKUP_DIR + name + ".bak").exists());

            ZipArchive archive = new ZipArchive(BACKUP_DIR + name + ".bak");
            archive.compressPaths(FileSync.SYNC_PATHS);

            // The bare name lets onBackupFinished add a row for BACKUP_DIR + name + ".bak".
            return name;
        }
    }

    /**
     * Runs the first BackupTask passed to execute; runTask always passes exactly one.
     */
    private static class BackupAsyncTask extends AsyncTask<BackupTask, Void, String> {
        private BackupFragment owner;
        private String error = null;

        BackupAsyncTask(BackupFragment backups) {
            owner = backups;
        }

        @Override
        protected String doInBackground(BackupTask... backupTasks) {
            try {
                // The task's own result passes through; any Throwable is caught so the caller
                // always gets a callback.
                return backupTasks[0].run();
            }
            catch (Throwable error) {
                DebugLog.logThrowable(error);
                // Kept for onPostExecute; returning null together with this message reports the
                // failure.
                this.error = error.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String name) {
            // Cleared before the callback so the owner can start another task from it.
            currentTask = null;
            // Owner is null when the fragment was destroyed without a new instance attaching; the
            // result is then dropped.
            if (owner != null)
                owner.onBackupFinished(name, error);
        }

        void setOwner(BackupFragment owner) {
            this.owner = owner;
        }

        @Override
        protected void onPreExecute() {
            if (owner != null) {
                owner.busy = true;
                // Request code 0; onBackupFinished dismisses this dialog by looking up the child
                // fragment.
                owner.showDialog(new ProgressDialog(), 0);
            }
        }
    }

    private boolean hasFreeVersionBackup() {
        // Treats the other edition as present when its prefs file exists (this prefs path with
        // DATA_SUFFIX replaced by PACKAGE_NAME) or when PACKAGE_NAME is installed.
        String filePath = EdgeSettings.PREFS_FILE.replace(AppConstants.DATA_SUFFIX, AppConstants.PACKAGE_NAME);
        return new File(filePath).exists() ||
                AppCatalog.getInstance(getAppContext()).isInstalled(AppConstants.PACKAGE_NAME);
    }

    static boolean hasStoragePermission(Context context) {
        // On Android R and later without legacy storage, all-files access is required; below M it
        // is always true; otherwise the WRITE_EXTERNAL_STORAGE runtime grant decides.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageLegacy())
                ? Environment.isExternalStorageManager()
                : Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns -1 when the size is unknown: for android.resource URIs, file URIs without a path, a
     * null descriptor or any exception.
     */
    private static long getUriSize(ContentResolver cr, Uri uri) {
        String scheme = uri.getScheme();
        AssetFileDescriptor fd;
        try {
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) return -1;

            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                if (uri.getPath() != null) return new File(uri.getPath()).length();
            } else {
                fd = cr.openAssetFileDescriptor(uri, "r", null);
                if (fd != null) return fd.getLength();
            }
        }
        catch (Throwable ignore) {}
        return -1;
    }

    private static void setBackupMimeType(Intent intent) {
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Extra read by the system document picker to show its advanced storage roots.
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        final String ext = "bak";
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // Falls back to any type when no MIME type is registered for the .bak extension.
        intent.setType(type != null ? type : "*/*");
    }

    private String getBackupName(int index) {
        // Row 5 maps to backupFiles[1]; "a.bak" becomes "a", since isBackupFile lists only names
        // ending in ".bak".
        String name = backupFiles.get(index - 4).getName();
        return name.substring(0, name.length() - 4); // remove '.bak'
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        // The trailing separator stops "/data/rootX/f" from matching "/data/root", and canonical
        // paths resolve ".." and symlinks before comparing.
        if (!dirPath.endsWith(File.separator)) dirPath += File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private static boolean isBackupFile(File dir, String name) {
        final String ext = ".bak";
        return name.endsWith(ext);
    }

    /**
     * Any error is ignored, so opening the screen never fails because of the move.
     */
    private void migrateLegacyBackups() {
        try {
            File legacyDir = new File(LEGACY_BACKUP_DIR);
            if (legacyDir.exists()) {
                FileUtils.move(legacyDir, new File(BACKUP_DIR));
                DebugLog.info("Backups moved from " + LEGACY_BACKUP_DIR + " to " + BACKUP_DIR);
            }
        }
        catch (Throwable ignore) {}
    }

    /**
     * Decodes the task result: "" means an export finished, a non-null name a new backup, null
     * with an error a failure, and null with no error a finished restore.
     */
    private void onBackupFinished(String name, String error) {
        Fragment frag = findChildFragment();
        if (frag instanceof ProgressDialog) ((ProgressDialog) frag).dismiss();
        busy = false;

        if ("".equals(name)) {
            showToastRes(R.string.saved);
        }
        else if (name != null) {
            // Appends to the cached list without rescanning the directory, then rebuilds the rows.
            backupFiles.add(new File(BACKUP_DIR + name + ".bak"));
            refreshItems();
        }
        else if (error != null) {
            if ("Invalid file!".equals(error))
                showToastRes(R.string.invalid_file);
            else
                showToast(error);
        }
        else
            onRestoreFinished();
    }

    /**
     * Reloads settings and recreates the activity, then either pushes the restored files through
     * FileSync or sends broadcast code 25 when syncing is off.
     */
    private void onRestoreFinished() {
        showToast(getTextRes(R.string.settings_restored));
        try {
            getAppInstance().reloadSettings();
            getActivity().recreate();
        } catch (Throwable error) {
            DebugLog.logThrowable(error);
        }

        Context context = getAppContext();
        if (FileSync.isEnabled(context)) {
            DebugLog.info("send files after restored.");
            FileSync.sendPathsAsync(context, true);
        } else {
            DebugLog.info("notify restore.");
            Action.BroadcastAction.sendCode(context, 25);
        }
    }

    private void startImportPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        setBackupMimeType(intent);
        // Request code 1 is handled in onActivityResult as an import.
        startActivityForResult(intent, 1);
    }

    private void startExportPicker() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.putExtra(Intent.EXTRA_TITLE, "xposed-edge-pro-backup.bak");
        setBackupMimeType(intent);
        // Request code 2 is handled in onActivityResult as an export.
        startActivityForResult(intent, 2);
    }

    private void runTask(BackupTask task) {
        (currentTask = new BackupAsyncTask(this)).execute(task);
    }

    private void startRestore() {
        receiveImportedFiles();
    }

    // Receives the exported files one broadcast at a time and writes them into the data root.
    private void receiveImportedFiles() {
        // Set before registering so clicks are ignored until onImportFinished clears it.
        busy = true;
        Context context = getAppContext();
        BroadcastReceiver receiver = null;
        try {
            receiver = new BroadcastReceiver() {
                // Ends the import and unregisters, so later broadcasts are not handled.
                private void finish(Context context, String error) {
                    onImportFinished(error);
                    try {
                        context.unregisterReceiver(this);
                    } catch (Throwable e) {
                        DebugLog.logThrowable(e);
                    }
                }

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each broadcast carries one file's bytes and its path relative to DATA_ROOT;
                    // a broadcast missing either extra ends the import with no error, which leads
                    // to onRestoreFinished.
                    byte[] buffer = intent.getByteArrayExtra("buffer");
                    String name = intent.getStringExtra("name");
                    String error = null;
                    if (buffer != null && name != null) {
                        try {
                            File file = new File(AppConstants.DATA_ROOT + name);
                            // Names that resolve outside DATA_ROOT, such as "../x", are skipped
                            // while the import keeps listening.
                            if (!isInsideDir(new File(AppConstants.DATA_ROOT), file)) {
                                DebugLog.info("Error import " + name);
                                return;
                            }
                            File parent = file.getParentFile();
                            // mkdir creates only one level, so a file whose grandparent directory
                            // is missing is skipped and logged.
                            if (parent == null || parent.exists() || parent.mkdir()) {
                                try (FileOutputStream stream = new FileOutputStream(file)) {
                                    stream.write(buffer);
                                }
                                return;
                            }
                            DebugLog.info("Error import " + file.getName());
                            return;
                        } catch (IOException e) {
                            DebugLog.logThrowable(e);
                            // An IOException ends the whole import and shows its message.
                            error = e.getMessage();
                        }
                    }
                    finish(context, error);
                }
            };
            // Only the other edition may send the files that are written into the data root.
            context.registerReceiver(receiver, new IntentFilter(FileSync.IMPORT_REPLY_ACTION), AppConstants.BROADCAST_PERMISSION, null);
            // Runs after registering so no reply is missed, and before openImport asks for the
            // files.
            FileUtils.deletePaths(FileSync.SYNC_PATHS);
            FileSync.openImport(context);
        } catch (Throwable t) {
            // Undoes the setup, then rethrows to onResultReceived, which reports the error.
            busy = false;
            if (receiver != null) context.unregisterReceiver(receiver);
            throw t;
        }
        // Request code 0; onImportFinished dismisses it.
        showDialog(new ProgressDialog(), 0);
    }

    private void onImportFinished(String error) {
        busy = false;
        // Run even after an error, since some files may already have been written.
        ConfigController.fixFilePermissions();
        Fragment frag = findChildFragment();
        if (frag instanceof DialogFragment) ((DialogFragment) frag).dismiss();
        if (error != null)
            showToast(error);
        else
            onRestoreFinished();
    }

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.backups);
    }

    @Override
    protected int getItemCount() {
        // Rescans the directory on each count; listFiles returns null when the directory is
        // missing or cannot be read.
        File[] files = new File(BACKUP_DIR).listFiles((dir, name) -> isBackupFile(dir, name));
        if (files != null) {
            backupFiles = new ArrayList<>(files.length);
            Collections.addAll(backupFiles, files);
        }
        else
            backupFiles = new ArrayList<>();

        freeVersionAvailable = hasFreeVersionBackup();
        // Four fixed action rows precede the backup rows.
        return backupFiles.size() + 4;
    }

    @Override
    protected void onResultReceived(Bundle result, int reqCode) {
        if (result == null)
            return;

        Throwable error = null;
        switch (reqCode) {
            case 1:
                // Choice 0 restores, 1 deletes, 2 renames; anything else, including -1 when
                // missing, returns.
                int choice = result.getInt("result", -1);
                int idx = getSelectedPosition();
                if (choice == 0) {
                    idx -= 4;
                    runTask(new RestoreTask(backupFiles.get(idx).getPath()));
                }
                else if (choice == 1) {
                    try {
                        backupFiles.get(idx - 4).delete();
                        backupFiles.remove(idx - 4);
                        // The adapter gets the row index, while the list removal above uses the
                        // file index.
                        notifyItemRemoved(idx);
                    } catch (Throwable e) {
                        error = e;
                    }
                }
                else if (choice == 2) {
                    // The new name arrives as request code 3, which reads the selected row again.
                    showDialog(new TextInputDialog().configure(getTextRes(R.string.enter_name), null,
                            getBackupName(idx), 8, 64), 3);
                }
                else
                    return;
                break;
            case 2:
                if (result.getBoolean("result", false))
                    try {
                        startRestore();
                    } catch (Throwable e) {
                        error = e;
                    }
                else
                    return;
                break;
            case 3:
                CharSequence name = result.getCharSequence("result", null);
                if (name != null && name.length() > 0) {
                    String text = name.toString().trim();
                    if (text.length() > 0) {
                        int index = getSelectedPosition();
                        // The name is used as typed after trimming; if the path stays the same
                        // nothing is renamed.
                        String newPath = BACKUP_DIR + text + ".bak";
                        File file = backupFiles.get(index - 4);
                        if (newPath.equals(file.getAbsolutePath()))
                            return;
                        File newFile = new File(newPath);
                        // On success only the cached file and row text change; the list is not
                        // rebuilt.
                        if (file.renameTo(newFile)) {
                            backupFiles.set(index - 4, newFile);
                            HeaderItem item = (HeaderItem) getItemView(index);
                            item.setText(text);
                        }
                        else
                            DebugLog.info("Failed to rename to " + newPath);
                    }
                }
                return;
        }

        // Reached only from cases 1 and 2, because case 3 always returns.
        if (error != null) reportError(error);
    }

    @Override
    protected View createItemView(int index) {
        switch (index) {
            case 0:
                HeaderItem view = new HeaderItem(getTextRes(R.string.add_backup), null);
                // Disabled without storage permission; onItemClick checks again because this state
                // is set only when the row is built.
                if (!hasStoragePermission(getActivity())) view.setEnabled(false);
                return view;
            case 1:
                return new HeaderItem(getTextRes(R.string.add_backup_to), null);
            case 2:
                view = new HeaderItem(getTextRes(R.string.import_from_free_version), null);
                view.setEnabled(freeVersionAvailable);
                return view;
            case 3:
                return new HeaderItem(getTextRes(R.string.open_from), null);
        }
        return new HeaderItem(getBackupName(index));
    }

    @Override
    protected void onItemClick(int index) {
        // Clicks during work only log.
        if (busy) {
            DebugLog.info("working...");
            return;
        }
        switch (index) {
            case 0:
                if (hasStoragePermission(getActivity()))
                    runTask(new CreateBackupTask());
                else
                    showToastRes(R.string.permission_denied);
                break;
            case 1:
                startExportPicker();
                break;
            case 2:
                if (freeVersionAvailable)
                    showDialog(new ConfirmDialog().setMessage(
                            getTextRes(R.string.check_import_from_free_version)), 2);
                break;
            case 3:
                startImportPicker();
                break;
            default:
                showDialog(new ChoiceDialog().setItems(
                        new CharSequence[]{getTextRes(R.string.restore),
                                getTextRes(R.string.delete), getTextRes(R.string.rename)}), 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result data is read only when the picker returned RESULT_OK.
        if (resultCode != Activity.RESULT_OK) return;
        Uri uri = data.getData();
        Activity activity = getActivity();
        if (uri != null && activity != null) {
            try {
                ContentResolver cr = activity.getContentResolver();
                BackupTask task;
                if (requestCode == 1) {
                    // 20 MiB, 20,971,520 bytes; an unknown size of -1 passes this check.
                    int maxSize = 20 * 1024 * 1024;
                    if (getUriSize(cr, uri) > maxSize) {
                        showToastRes(R.string.invalid_file);
                        return;
                    }
                    InputStream input = cr.openInputStream(uri);
                    if (input != null)
                        task = new RestoreFromStreamTask(input, activity.getCacheDir() + "/tmp.bak");
                    else
                        throw new IOException("Failed to open input stream!");
                }
                else if (requestCode == 2) {
                    OutputStream output = cr.openOutputStream(uri);
                    if (output != null)
                        task = new ExportTask(output, activity.getCacheDir() + "/tmp.bak");
                    else
                        throw new IOException("Failed to open output stream!");
                }
                else {
                    DebugLog.info(Arrays.toString(new File(BACKUP_DIR + "XEdgePro").list()));
                    return;
                }
                runTask(task);
            } catch (Throwable error) {
                reportError(error);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reattaches a task started by an earlier instance so its result reaches this one.
        if (currentTask != null) currentTask.setOwner(this);
        migrateLegacyBackups();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches so the task's callbacks skip this destroyed instance.
        if (currentTask != null) currentTask.setOwner(null);
    }

    private interface BackupTask {
        /**
         * Returns "" after an export, the new name after a backup, and null after a restore.
         */
        String run() throws IOException;
    }

    @Override
    protected void onBack() {
        // While busy, the back action does not leave the screen.
        if (busy) {
            // Only an import waits for replies; a running backup task ends by itself.
            if (currentTask == null) onImportFinished(null);
        }
        else
            super.onBack();
    }
}
