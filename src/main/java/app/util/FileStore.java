/*
 * Buffers text through TextDataBuffer and spills it to a file. Whenever the buffer must grow, its
 * contents are written out and the buffer is reused or enlarged; flush writes the remainder.
 * hasWritten chooses truncate or append for each write, so a session begins with allocate or
 * setAppend and ends with flush.
 */
package app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileStore extends TextDataBuffer {

    protected final File file;

    /**
     * False makes the next write truncate the file; true makes it append.
     */
    private boolean hasWritten = false;

    public FileStore(String path) {
        file = new File(path);
    }

    public boolean load() {
        // Goes through super.setBytes because this class's own setBytes override throws.
        byte[] data = BinaryData.create(file.getPath()).readBytes();
        if (data == null) data = BinaryData.EMPTY_BYTES;
        super.setBytes(data);

        return data != null && data.length != 0;
    }

    @Override
    public FileStore allocate() {
        return setAppend(false);
    }

    public FileStore setAppend(boolean append) {
        hasWritten = file.exists() && append;
        super.allocate();

        return this;
    }

    public File getFile() {
        return file;
    }

    public long lastModified() {
        return file.lastModified();
    }

    @Override
    protected byte[] grow(int required) {
        byte[] data = getBuffer();
        writeBytes(data, getPosition());
        setPosition(0);

        // The new capacity is required rounded up past a multiple of 16384. For example, 20000
        // gives 32768, and exactly 16384 also gives 32768.
        return required > data.length ? new byte[((required + 16384) / 16384) * 16384] : data;
    }

    protected void writeBytes(byte[] data, final int length) {
        if (data == null) return;

        File dir = file.getParentFile();
        // Only one missing directory level is created, and it is made searchable by all users.
        if (dir == null || dir.exists() || (dir.mkdir() && dir.setExecutable(true, false))) {
            FileOutputStream fileOutputStream = null;

            try {
                fileOutputStream = new FileOutputStream(file, hasWritten);
                fileOutputStream.write(data, 0, length);
                hasWritten = true;
            } catch (IOException e) {
                DebugLog.info(e.toString());
                clearBuffer();
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    DebugLog.logThrowable(e);
                }
            }
        }
    }

    @Override
    public void setBytes(byte[] data) {
        throw new UnsupportedOperationException("Use beginRead() instead!");
    }

    @Override
    public void clear() {
        clearBuffer();
    }

    @Override
    public void flush() {
        writeBytes(getBuffer(), getPosition());
        clearBuffer();

        file.setReadable(true, false);

        // Reset so the next session truncates instead of appending to this output.
        hasWritten = false;
    }

}
