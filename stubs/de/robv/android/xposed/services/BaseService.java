// Stand-in for the Xposed framework's API (not served by any registry here): file access on behalf of a module.
package de.robv.android.xposed.services;

import java.io.IOException;

public abstract class BaseService {
    public abstract boolean checkFileExists(String filename);

    public abstract long getFileModificationTime(String filename) throws IOException;

    public abstract byte[] readFile(String filename) throws IOException;
}
