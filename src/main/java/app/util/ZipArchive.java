/*
 * Packs files and directory trees into a zip file and unpacks one into a directory using the
 * java.util.zip classes. compress walks each input depth-first through addDirectory and addFile,
 * naming entries by their path relative to the input's parent. extractTo recreates entries on disk
 * and rejects any whose resolved path leaves the target. The one copy buffer is a field reused in
 * both directions, so two calls running at once on one instance would share it.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipArchive {
    private final byte[] buffer = new byte[51200];
    private final File zipFile;

    public ZipArchive(File zipFile) {
        this.zipFile = zipFile;
    }

    public ZipArchive(String zipPath) {
        this.zipFile = new File(zipPath);
    }

    /**
     * Creates missing ancestors from the top down, then dir itself. mkdir results are ignored, so
     * an existing directory causes no error.
     */
    private void ensureDir(File dir) {
        File parent = dir.getParentFile();
        if (parent != null && !parent.exists()) {
            ensureDir(parent);
            parent.mkdir();
        }

        dir.mkdir();
    }

    /**
     * parentDir is the entry prefix and is empty at top level. Example: compressing photos, which
     * contains a.jpg and an empty subdirectory raw, gives the entries photos/a.jpg and
     * photos/raw/.
     */
    private void addDirectory(File dir, ZipOutputStream out, String parentDir) throws IOException {
        File[] files = dir.listFiles();
        StringBuilder sb = new StringBuilder();
        sb.append(parentDir);
        sb.append(dir.getName());
        sb.append('/');
        parentDir = sb.toString();
        if (files == null || files.length == 0) {
            // Empty directories are stored as a bare entry
            try {
                out.putNextEntry(new ZipEntry(parentDir));
            } finally {
                out.closeEntry();
            }
        } else {
            for(File child : files) {
                if (child.isDirectory()) {
                    addDirectory(child, out, parentDir);
                } else {
                    addFile(child, out, parentDir);
                }
            }
        }

    }

    private void addFile(File file, ZipOutputStream out, String parentDir) throws IOException {
        FileInputStream input = null;

        try {
            input = new FileInputStream(file);
            StringBuilder sb = new StringBuilder();
            sb.append(parentDir);
            sb.append(file.getName());
            out.putNextEntry(new ZipEntry(sb.toString()));

            // Streams the file into the open entry in buffer-sized chunks until end of stream.
            while (true) {
                int count = input.read(buffer);
                if (count <= 0) {
                    break;
                }

                out.write(buffer, 0, count);
            }
        } finally {
            out.closeEntry();
            if (input != null) {
                input.close();
            }

        }
    }

    public File getFile() {
        return zipFile;
    }

    /**
     * True when any entry name exactly equals either argument, so a directory entry needs its
     * trailing slash; an unreadable archive is logged and gives false.
     */
    public boolean contains(String name1, String name2) {
        try {
            Enumeration<? extends ZipEntry> enm = (new ZipFile(zipFile)).entries();

            while (enm.hasMoreElements()) {
                String name = enm.nextElement().getName();
                if (name.equals(name1) || name.equals(name2)) {
                    return true;
                }
            }
        } catch (Throwable e) {
            DebugLog.logThrowable(e);
        }

        return false;
    }

    public void extractTo(String targetDir) throws IOException {
        ZipFile zi = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> enm = zi.entries();
        // The base directory is the canonical parent of targetDir plus one extra character. For
        // targetDir /data/out/ it is /data/out. Entry names are appended to targetDir as plain
        // strings, so targetDir needs a trailing separator for files to land inside it.
        String basePath = new File(targetDir + "_").getAbsoluteFile().getParentFile().getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

        while (enm.hasMoreElements()) {
            ZipEntry entry = enm.nextElement();
            StringBuilder sb = new StringBuilder();
            sb.append(targetDir);
            sb.append(entry.getName());
            File file = new File(sb.toString());
            String filePath = file.getCanonicalPath();
            // An entry such as ../x whose canonical path falls outside the base stops the whole
            // extraction with an IOException; entries written before it stay.
            if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
                throw new IOException("Invalid zip entry: " + entry.getName());
            }

            // Missing parents are created first. Directory entries, named with a trailing slash,
            // are made and skipped, and a directory entry that already exists is skipped too.
            // Existing files are overwritten.
            if (!file.exists()) {
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    ensureDir(parent);
                }

                if (entry.getName().endsWith("/")) {
                    file.mkdir();
                    continue;
                }

                file.createNewFile();
            } else if (entry.getName().endsWith("/")) {
                continue;
            }

            InputStream inputStream = zi.getInputStream(entry);

            try {
                OutputStream outputStream = new FileOutputStream(file);

                try {
                    while (true) {
                        int count = inputStream.read(buffer);
                        if (count <= 0) {
                            break;
                        }

                        outputStream.write(buffer, 0, count);
                    }
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
        }
    }

    public void compress(File[] files) throws IOException {
        // The zip file is created if missing, and otherwise the output stream overwrites it from
        // the start. Inputs that don't exist are skipped.
        if (!this.zipFile.exists() && !this.zipFile.createNewFile()) {
            throw new IOException("File creation failed!");
        }

        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(this.zipFile));

        try {
            for (File file : files) {
                if (file.exists()) {
                    if (file.isDirectory()) {
                        addDirectory(file, out, "");
                    } else {
                        addFile(file, out, "");
                    }
                }
            }
        } finally {
            out.close();
        }
    }

    public void compressPaths(String[] paths) throws IOException {
        File[] files = new File[paths.length];

        for(int i = 0; i < paths.length; ++i) {
            files[i] = new File(paths[i]);
        }

        compress(files);
    }
}
