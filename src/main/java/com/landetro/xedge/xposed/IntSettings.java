package com.landetro.xedge.xposed;

import app.util.AppConstants;
import app.util.DebugLog;
import app.util.FileStore;

class IntSettings {
    private static final String prefsName = XposedHelper.xedgeDataDir + (AppConstants.IS_PRO ? "sys_prefs_pro" : "sys_prefs"); // NON-NLS

    private final FileStore prefs;
    private final int[] values = new int[1];

    /**
     * A failed load leaves every value at 0. The buffer is cleared afterwards, so save always
     * rewrites it from values.
     */
    IntSettings() {
        prefs = new FileStore(prefsName);
        if (prefs.load()) {
            for (int i = 0; i < values.length; ++i) {
                values[i] = prefs.readInt();
            }
        }
        prefs.clear();
    }

    @SuppressWarnings("CharsetObjectCanBeUsed")
    private void save() {
        // If all values are 0, the file is deleted instead of written, since loading treats a
        // missing file as all zeros.
        boolean needRemove = true;
        for (int value : values) {
            if (value != 0) {
                needRemove = false;
                break;
            }
        }

        // all values are default: remove the file instead of writing it
        if (needRemove) {
            try {
                prefs.getFile().delete();
                // If the delete throws, execution falls through and the zeros are written to the
                // file instead.
                return;
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
            }
        }

        prefs.allocate();
        for (int value : values) {
            prefs.writeInt(value);
        }
        prefs.flush();
    }

    public int getValue(int index) {
        return values[index];
    }

    /**
     * Writes to the file only when the value actually changes. An index outside 0..values.length-1
     * throws ArrayIndexOutOfBoundsException.
     */
    public void setValue(int index, int value) {
        if (values[index] != value) {
            values[index] = value;
            save();
        }
    }
}
