/*
 * Provides recursive copy, delete and move for files and directory trees, plus permission and stat
 * helpers. copy and delete walk directories depth-first by calling back into themselves, and move
 * builds on both when a plain rename fails. getMode and getUid read stat fields through
 * android.system.Os on Lollipop and later, and through reflection before that. The reflective
 * handles they look up are cached in static fields that both methods share.
 */
package app.util;

import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileUtils {
    /**
     * Reflective handles for the pre-Lollipop stat path, filled lazily; os and statMethod are
     * shared by getMode and getUid, and each of the two caches its own field.
     */
    private static Object os;
    private static Field stModeField;
    private static Field stUidField;
    private static Method statMethod;

    /**
     * A missing source is skipped without error; an existing target file is overwritten.
     */
    public static void copy(File source, File target) throws IOException {
        if (source.exists()) {
            if (source.isDirectory()) {
                copyDirectory(source, target);
            } else {
                copyFile(source, target);
            }
        }

    }

    private static void copyFile(File source, File target) throws IOException {
        FileInputStream input = null;
        FileOutputStream output = null;

        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(target);
            copyStream(input, output);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }

        }
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];

        while (true) {
            int count = input.read(buffer);
            // Stops at end of stream (-1) and also at a zero-byte read.
            if (count <= 0) {
                return;
            }

            output.write(buffer, 0, count);
        }
    }

    private static void copyDirectory(File source, File target) throws IOException {
        // An existing target directory is reused, so its other contents stay and same-named
        // children are overwritten. Each child goes back through copy, so nested directories
        // recurse.
        if (!target.exists() && !target.mkdir()) {
            throw new IOException("Failed to make dir: " + target.getPath());
        } else {
            String[] children = source.list();
            if (children != null) {
                String sourcePath = source.getPath();
                String targetPath = target.getPath();
                int count = children.length;

                for(int i = 0; i < count; ++i) {
                    String child = children[i];
                    copy(new File(sourcePath + "/" + child), new File(targetPath + "/" + child));
                }

            }
        }
    }

    /**
     * Empties a directory first and deletes it only if every child went; a missing file counts as
     * deleted. Example: a directory with one undeletable child returns false and stays, though its
     * other children are gone.
     */
    public static boolean delete(File file) {
        if (file.exists()) {
            boolean deleted = false;
            if (!file.isDirectory() || deleteAll(file.listFiles())) {
                deleted = file.delete();
            }

            return deleted;
        } else {
            return true;
        }
    }

    /**
     * Keeps going after a failure so as much as possible is removed; returns false if any delete
     * failed, and true for null or empty input.
     */
    public static boolean deleteAll(File[] files) {
        boolean result = true;
        if (files == null) {
            return true;
        } else {
            for(File file : files) {
                if (!delete(file)) {
                    result = false;
                }
            }

            return result;
        }
    }

    public static boolean deletePaths(String[] paths) {
        File[] files = new File[paths.length];

        for(int i = 0; i < paths.length; ++i) {
            files[i] = new File(paths[i]);
        }

        return deleteAll(files);
    }

    /**
     * Makes the directory searchable by everyone and its direct children readable by everyone,
     * without recursing. Returns false at the first permission change that fails; a missing path
     * returns true.
     */
    public static boolean makeAccessible(String path) {
        boolean result = true;
        File dir = new File(path);
        if (dir.exists()) {
            if (!dir.setExecutable(true, false)) {
                return false;
            }

            File[] children = dir.listFiles();
            if (children != null) {
                int count = children.length;

                for(int i = 0; i < count; ++i) {
                    if (!children[i].setReadable(true, false)) {
                        return false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Tries a rename first; when that fails or throws, as a rename across file systems does, it
     * falls back to copy followed by delete.
     */
    public static void move(File source, File target) throws IOException {
        boolean renamed = false;

        try {
            if (source.renameTo(target)) {
                renamed = true;
            }
        } catch (Throwable e) {
        }

        if (!renamed) {
            copy(source, target);
            delete(source);
        }

    }

    public static void move(String source, String target) throws IOException {
        move(new File(source), new File(target));
    }

    /**
     * Returns the st_mode bits of stat(path). Failures surface as the declared exceptions:
     * ErrnoException on the Lollipop path, reflection exceptions before it.
     */
    public static int getMode(String path) throws ErrnoException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Os.stat(path).st_mode;
        } else {
            // Older releases only expose stat through hidden libcore classes
            if (stModeField == null) {
                if (os == null) {
                    os = Class.forName("libcore.io.Libcore").getField("os").get(null);
                }

                if (statMethod == null) {
                    statMethod = Class.forName("libcore.io.Os").getMethod("stat", String.class);
                }

                stModeField = Class.forName("libcore.io.StructStat").getField("st_mode");
            }

            return stModeField.getInt(statMethod.invoke(os, path));
        }
    }

    public static int getUid(String path) throws ErrnoException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Os.stat(path).st_uid;
        } else {
            if (stUidField == null) {
                if (os == null) {
                    os = Class.forName("libcore.io.Libcore").getField("os").get(null);
                }

                if (statMethod == null) {
                    statMethod = Class.forName("libcore.io.Os").getMethod("stat", String.class);
                }

                stUidField = Class.forName("libcore.io.StructStat").getField("st_uid");
            }

            return stUidField.getInt(statMethod.invoke(os, path));
        }
    }
}
