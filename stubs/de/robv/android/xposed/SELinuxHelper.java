// Stand-in for the Xposed framework's API (not served by any registry here): the SELinux state and a
// file service that reads the files directly, as the framework does where SELinux lets it.
package de.robv.android.xposed;

import de.robv.android.xposed.services.BaseService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public final class SELinuxHelper {
    private static final BaseService DIRECT_ACCESS = new BaseService() {
        @Override
        public boolean checkFileExists(String filename) {
            return new File(filename).exists();
        }

        @Override
        public long getFileModificationTime(String filename) throws IOException {
            File file = new File(filename);
            if (!file.exists()) throw new FileNotFoundException(filename);
            return file.lastModified();
        }

        @Override
        public byte[] readFile(String filename) throws IOException {
            File file = new File(filename);
            if (!file.isFile()) throw new FileNotFoundException(filename);
            return Files.readAllBytes(file.toPath());
        }
    };

    private SELinuxHelper() {
    }

    /** True when /sys/fs/selinux/enforce holds 1. */
    public static boolean isSELinuxEnforced() {
        try {
            byte[] data = Files.readAllBytes(new File("/sys/fs/selinux/enforce").toPath());
            return data.length > 0 && data[0] == '1';
        } catch (IOException e) {
            return false;
        }
    }

    public static BaseService getAppDataFileService() {
        // This stub always hands back direct file reads, while the framework picks its app data
        // file service by how SELinux is set up.
        return DIRECT_ACCESS;
    }
}
