package app.util;

import android.os.Environment;

import com.landetro.xedge.R;

/**
 * The constants that the app and the module share: the package names and the edition, the names
 * of the broadcasts between them, and the paths of the files that the app writes and the module
 * reads.
 */
public interface AppConstants {
    String PACKAGE_NAME = "com.landetro.xedge";
    /** The other edition's package. */
    String ALT_PACKAGE_NAME = PACKAGE_NAME + "pro";
    /** True in a build that runs under ALT_PACKAGE_NAME. */
    boolean IS_ALT_PACKAGE = false;
    String APP_PACKAGE = PACKAGE_NAME;
    String OWN_PACKAGE = PACKAGE_NAME;
    /** A listing that opens only in the Play Store app. */
    String PLAY_STORE_ONLY_PACKAGE = PACKAGE_NAME;
    String PRO_STORE_URL = ALT_PACKAGE_NAME;

    /** The free build: the pro features stay locked. */
    boolean IS_PRO = false;
    boolean proEnabled = IS_PRO;
    boolean proBuild = IS_PRO;

    String APP_NAME = "XEdge";
    int APP_NAME_RES = R.string.app_name;
    String LOG_TAG = APP_NAME;
    String VERSION_NAME = "1.0";
    String VERSION_LABEL = "v" + VERSION_NAME;
    String APP_VERSION_INFO = APP_NAME + " " + VERSION_LABEL;
    /** What the module reports when it runs the same build as the app. */
    String EXPECTED_TIMESTAMP = VERSION_NAME;
    String EXPECTED_BUILD_TIME = VERSION_NAME;

    boolean DISABLE_IMPORT = false;
    boolean SUPPORTS_GESTURE_SET = true;
    boolean USE_ALT_MARKER = IS_ALT_PACKAGE;

    /** Broadcast actions, intent extras and bundle keys start with these. */
    String PREFIX = PACKAGE_NAME + ".";
    String ACTION_PREFIX = PACKAGE_NAME + ".action.";
    String BROADCAST_PREFIX = ACTION_PREFIX;
    String SYSTEM_ACTION_PREFIX = PACKAGE_NAME + ".system";
    /** Held only by apps signed as this one (its editions), so no other app can send what needs it. */
    String BROADCAST_PERMISSION = PACKAGE_NAME + ".permission.BROADCAST";
    String KEY_PREFIX = PREFIX;

    /**
     * The app's device-protected data folder (/data/user_de/0/...). Backups and imports hold paths
     * relative to it, and its sub-folders below are the ones that FileSync copies.
     */
    String DATA_ROOT = Environment.getDataDirectory() + "/user_de/0/" + PACKAGE_NAME + "/";
    String DATA_DIR = DATA_ROOT;
    String DATA_SUFFIX = PACKAGE_NAME;
    /** The small stores: hidden apps, tiles, variables, alarms, collection, app triggers. */
    String PREFS_DIR = DATA_ROOT + "shared_prefs/";
    String PREFS_PREFIX = PREFS_DIR;
    String FILE_PREFIX = PREFS_DIR;
    /** The settings file, icons and lists. */
    String SHARED_DATA_DIR = DATA_ROOT + "files/";
    String PKG_PREFIX = SHARED_DATA_DIR;
    String FILES_DIR = SHARED_DATA_DIR;
    /** The recorded gestures. */
    String SHARED_EXTRA_DIR = DATA_ROOT + "gestures/";
    String GESTURE_DIR = SHARED_EXTRA_DIR;
    /** What only the app reads. */
    String APP_DATA_DIR = DATA_ROOT + "app_data/";
    String APP_EXTRA_DIR = DATA_ROOT + "app_extra/";
    String INT_PREFS_NAME = APP_DATA_DIR + "int_prefs";
    String WIDGET_PREFS = APP_DATA_DIR + "widgets";
    /** The folder the system side must pass through to reach the files. */
    String binaryPath = DATA_ROOT;
    /** Owned by the app's uid, which the remote store lets in. */
    String OWNER_PATH = DATA_ROOT;
    /** A backup holds the settings file under this name or under its path in DATA_ROOT. */
    String BACKUP_SETTINGS_ENTRY = "prefs";
    String fileTag = IS_PRO ? "xedgepro" : "xedge";
}
