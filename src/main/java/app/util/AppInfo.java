/*
 * Builds fixed app identity strings: the package name, its variant with or without a trailing
 * "pro", the version text, the build stamp and the on-disk data directory path.
 */
package app.util;

import android.os.Build;
import android.os.Environment;

import java.io.File;

class AppInfo {
    static String getDataDirectory() {
        String packageName = getPackageName();

        {
            // From Android N on, the device-protected user_de path for user 0 is used only if it
            // already exists; any failure while checking falls through to the classic path, which
            // is "/data" + "/data/" + package name + "/".
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                String dataPath = Environment.getDataDirectory() + "/user_de/0/" + packageName + "/";
                try {
                    if (new java.io.File(dataPath).exists()) {
                        // 只有明确找到 user_de 的数据目录才使用
                        return dataPath;
                    }
                } catch (Throwable ignored) {}
            }
        }

        return Environment.getDataDirectory() + "/data/" + packageName + "/";
    }

    static String getBasePackageName() {
        String packageName = getPackageName();
        // Any package name that contains "pro" loses its last three characters, so a name ending
        // in "pro" maps back to the base name.
        if (packageName.contains("pro")) {
            return packageName.substring(0, packageName.length() - "pro".length());
        }
        return packageName;
    }

    static String getProPackageName() {
        String packageName = getPackageName();
        if (!packageName.contains("pro")) {
            return packageName + "pro";
        }
        return packageName;
    }

    static String getVersionName() {
        return 'v' + "8.0.1";
    }

    static String getBuildStamp() {
        return "2210241503";
    }

    static String getPackageName() {
        return "com.example.xedge";
    }
}
