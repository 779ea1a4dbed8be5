/*
 * Loads a file's bytes whole into the inherited buffer for reading. save writes the bytes up to
 * the current position out to the file, then drops the buffer.
 */
package app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** A DataBuffer that is read from and saved to one file. */
public class FileDataBuffer extends DataBuffer {
    private final File file;
    private final boolean createDirs;

    /** With createDirs, save() first makes the folders the file lies in. */
    public FileDataBuffer(File file, boolean createDirs) {
        this.file = file;
        this.createDirs = createDirs;
    }

    public FileDataBuffer(String path, boolean createDirs) {
        this(new File(path), createDirs);
    }

    /** False when the file is missing, empty or unreadable. */
    public boolean load() {
        try {
            // A missing path, or a path that names a folder, reads as no bytes rather than
            // failing.
            setBytes(file.isFile() ? Files.readAllBytes(file.toPath()) : EMPTY);
        } catch (IOException e) {
            DebugLog.info(e.toString());
            setBytes(EMPTY);
        }
        return getLimit() > 0;
    }

    public void save() throws IOException {
        File dir = file.getParentFile();
        if (createDirs && dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Replaces any earlier content. If the write throws, the stream still closes and the
        // buffer is kept.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(getBuffer(), 0, getPosition());
        }
        clear();
    }
}
