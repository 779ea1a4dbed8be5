/*
 * Supplies BinaryData objects whose existence check, modification time and contents come from the
 * Xposed app data file service rather than from direct file access. install() sets the BinaryData
 * factory to one that builds an AppDataFile bound to each requested path, but only below Android P
 * while SELinux is enforcing. Every service failure is absorbed: exists() reports false,
 * lastModified() reports 0 and readBytes() returns the empty array, so callers never see an
 * exception from these accessors.
 */
package com.landetro.xedge.xposed;

import android.os.Build;

import app.util.BinaryData;
import app.util.DebugLog;

import de.robv.android.xposed.SELinuxHelper;
import de.robv.android.xposed.services.BaseService;

import java.io.FileNotFoundException;

/**
 * 获取应用文件
 *
 * 通过 Xposed 的应用数据文件服务读取应用文件（Android 8.1 或以下 && SELinux 为强制模式）。
 */
class AppDataFile extends BinaryData {
    private final BaseService fileService;
    private final String path;

    private AppDataFile(final String path) {
        this.path = path;
        // The service is looked up once per instance and then reused by all three accessors.
        this.fileService = SELinuxHelper.getAppDataFileService();
    }

    static void install() {
        try {
            // Any throwable, including one from the SELinux check, is only logged and leaves the
            // existing factory in place.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P) && SELinuxHelper.isSELinuxEnforced()) {
                setFactory(new AppDataFileFactory());
            }
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
    }

    @Override
    public boolean exists() {
        try {
            return fileService.checkFileExists(path);
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public long lastModified() {
        try {
            return fileService.getFileModificationTime(path);
        } catch (Throwable t) {
            return 0;
        }
    }

    @Override
    public byte[] readBytes() {
        try {
            return fileService.readFile(path);
        } catch (FileNotFoundException e) {
            DebugLog.info(e.toString());
        } catch (Throwable t) {
            // unknown error
        }
        return EMPTY_BYTES;
    }

    private static class AppDataFileFactory extends BinaryData.ResourceFactory {
        @Override
        public BinaryData create(final String path) {
            return new AppDataFile(path);
        }
    }
}
