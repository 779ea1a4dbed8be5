/*
 * Holds the set of hidden package names, saved one per line in a FileStore and kept in step across
 * instances through BroadcastHub broadcasts. hide, unhide and unhideAll swap in a new set, rewrite
 * the whole file and broadcast an action code (1 add, 2 remove, 3 clear) together with the package
 * name. handleBroadcast applies the same code to its own set without writing the file. Every
 * update assigns a new set rather than changing the current one in place, so a set returned
 * earlier by getHiddenPackages is not changed by later updates here.
 */
package app;

import android.content.Context;
import android.content.Intent;

import app.util.ActionBundle;
import app.util.AppConstants;
import app.util.DebugLog;
import app.util.FileStore;

import java.util.HashSet;
import java.util.Set;

public class HiddenApps extends BroadcastHub {
    /**
     * Process-wide instance. reset drops it, so the next getInstance reloads the set from the
     * file.
     */
    private static HiddenApps instance = null;

    private static final String PREFS_NAME = AppConstants.PREFS_DIR + "hidden_apps";
    private static final String ACTION = AppConstants.ACTION_PREFIX + "HIDDEN_APPS";

    private final FileStore prefs = new FileStore(PREFS_NAME);
    private Set<String> hiddenPackages;

    private HiddenApps() {
        super(ACTION);
        load();
        if (this.hiddenPackages == null) {
            this.hiddenPackages = new HashSet<>();
        }
    }

    public static HiddenApps getInstance() {
        synchronized (HiddenApps.class) {
            if (instance == null) {
                instance = new HiddenApps();
            }
            return instance;
        }
    }

    public static void reset() {
        synchronized (HiddenApps.class) {
            instance = null;
        }
    }

    private void broadcastChange(Context context, int action, String packageName) {
        // Rewrites the whole file from the current set on every change, then broadcasts only the
        // single delta.
        prefs.allocate();
        for (String pkg : hiddenPackages) prefs.writeLine(pkg);
        prefs.flush();
        Intent intent = new Intent();
        new ActionBundle(intent).start().writeInt(action).writeString(packageName).save();
        broadcast(context, intent);
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        // These defaults send an intent whose bundle fails to load to the default branch, where it
        // is ignored.
        int action = -1;
        String packageName = null;

        ActionBundle bundle = new ActionBundle(intent);
        if (bundle.load()) {
            action = bundle.readInt();
            packageName = bundle.readString();
        }
        bundle.release();

        final Set<String> newSet;

        switch (action) {
            case 1:
                // A null or empty name is ignored for add and remove, leaving the set as it was.
                if (packageName == null || packageName.length() <= 0) return;
                newSet = new HashSet<>(hiddenPackages);
                newSet.add(packageName);
                break;
            case 2:
                if (packageName == null || packageName.length() <= 0) return;
                newSet = new HashSet<>(hiddenPackages);
                newSet.remove(packageName);
                break;
            case 3:
                newSet = new HashSet<>();
                break;
            default:
                return;
        }

        hiddenPackages = newSet;
    }

    public void hide(Context context, String packageName) {
        // Hiding a name that is already present does nothing: no file write and no broadcast.
        if (hiddenPackages.contains(packageName)) return;
        Set<String> newSet = new HashSet<>(hiddenPackages);
        newSet.add(packageName);
        hiddenPackages = newSet;
        broadcastChange(context, 1, packageName);
    }

    public void unhideAll(Context context) {
        // Clearing an empty set is skipped, so no needless write or broadcast happens.
        if (hiddenPackages.isEmpty()) return;
        hiddenPackages = new HashSet<>();
        broadcastChange(context, 3, null);
    }

    public boolean isHidden(String packageName) {
        return hiddenPackages.contains(packageName);
    }

    public Set<String> getHiddenPackages() {
        return hiddenPackages;
    }

    public boolean isEmpty() {
        return hiddenPackages.isEmpty();
    }

    public void load() {
        Set<String> set = new HashSet<>();
        // An error while reading is logged, and the lines read before it are kept as the set.
        try {
            if (prefs.load()) {
                String line;
                while ((line = prefs.readLine()) != null) {
                    if (line.length() > 0) set.add(line);
                }
            }
            prefs.clear();
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
        }
        hiddenPackages = set;
    }

    public void unhide(Context context, String packageName) {
        Set<String> newSet = new HashSet<>(hiddenPackages);
        // remove returns false for a name that is not present, and then nothing is written or
        // broadcast.
        if (!newSet.remove(packageName)) return;
        hiddenPackages = newSet;
        broadcastChange(context, 2, packageName);
    }
}
