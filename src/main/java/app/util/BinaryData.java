/*
 * Reads whole files into byte arrays and turns them into snapshot lists or drawables, caching both
 * per path in static tables. Every load goes through a replaceable ResourceFactory, whose default
 * yields a FileContents that reads the file in one pass. loadItems and loadDrawable check their
 * cache first and read bytes only on a miss. clearCache empties both tables, so later loads read
 * the files again, and read failures go to one throttled logger.
 */
package app.util;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import app.drawable.BadgeDrawable;
import app.drawable.MotionSnapshot;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class BinaryData {
    /**
     * Returned for zero-length files, so callers can tell an empty file from a failed read, which
     * yields null.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Static and shared by create; setFactory swaps it for all later loads.
     */
    private static ResourceFactory factory = new ResourceFactory();
    /**
     * Uptime in milliseconds of the last logged error; 0 means nothing has been logged yet.
     */
    private static long lastErrorTime = 0L;
    /**
     * Holds constant states rather than drawables, so each hit hands out a fresh drawable instead
     * of sharing one instance.
     */
    private static final Hashtable<String, Drawable.ConstantState> drawableCache = new Hashtable<>();
    private static final Hashtable<String, List<MotionSnapshot>> listCache = new Hashtable<>();

    public abstract boolean exists();
    public abstract long lastModified();
    public abstract byte[] readBytes();

    public static void clearCache() {
        drawableCache.clear();
        listCache.clear();
    }

    public static BinaryData create(String path) {
        return factory.create(path);
    }

    public static ResourceFactory getFactory() {
        return factory;
    }

    /**
     * The loop adds a snapshot before testing hasMore, so the list holds at least one entry by the
     * time the size checks run. A list with exactly one snapshot is emptied and not cached, while
     * two or more are cached under the path. A null read returns null without caching.
     */
    public static List<MotionSnapshot> loadItems(String path) {
        List<MotionSnapshot> cached = listCache.get(path);
        if (cached != null) {
            return cached;
        } else {
            byte[] bytes = create(path).readBytes();
            if (bytes == null) {
                return null;
            } else {
                List<MotionSnapshot> list = new ArrayList<>();
                TextDataBuffer buffer = new TextDataBuffer();
                buffer.setBytes(bytes);
                MotionSnapshot item = new MotionSnapshot(buffer);

                while (true) {
                    list.add(item);
                    if (!buffer.hasMore()) {
                        buffer.clear();
                        int size = list.size();
                        if (size != 0) {
                            if (size != 1) {
                                listCache.put(path, list);
                            } else {
                                list.clear();
                            }
                        }

                        return list;
                    }

                    item = new MotionSnapshot(buffer);
                }
            }
        }
    }

    /**
     * On a hit, builds a new drawable from the cached state. On a miss, decodes the bytes as a
     * bitmap, wraps it in a BadgeDrawable and caches the wrapper's state. A wrapper with no
     * constant state is still returned, only not cached, and a failed decode gives null.
     */
    public static Drawable loadDrawable(String path) {
        Drawable result = null;
        Hashtable<String, Drawable.ConstantState> cache = drawableCache;
        Drawable.ConstantState state = cache.get(path);
        if (state != null) {
            return state.newDrawable();
        } else {
            byte[] bytes = create(path).readBytes();
            if (bytes == null) {
                return null;
            } else {
                Drawable drawable = BitmapDrawable.createFromStream(new ByteArrayInputStream(bytes), path);
                if (drawable != null) {
                    drawable = new BadgeDrawable(drawable);
                    state = drawable.getConstantState();
                    if (state != null) {
                        cache.put(path, state);
                    }

                    result = drawable;
                }

                return result;
            }
        }
    }

    // Logs at most one read error every 4 seconds.
    private static void logError(Throwable error) {
        // Uses uptime rather than wall-clock time, so changes to the clock don't shift the 4000 ms
        // window.
        long now = SystemClock.uptimeMillis();
        long last = lastErrorTime;
        if (last == 0L || now - last > 4000L) {
            lastErrorTime = now;
            String message = error.getMessage();
            if (message != null) {
                // Permission-denied messages become a short fixed text, other messages are logged
                // as they are, and a null message falls back to the error's toString.
                if (message.contains("EACCES")) {
                    message = "Cannot access file!!!";
                } else {
                    DebugLog.info(message);
                    return;
                }
            } else {
                message = error.toString();
            }

            DebugLog.info(message);
        }
    }

    public static void setFactory(ResourceFactory newFactory) {
        // Null restores the default file-backed factory, so factory is never null.
        if (newFactory == null) {
            newFactory = new ResourceFactory();
        }

        factory = newFactory;
    }

    public static class FileContents extends BinaryData {
        private final File file;

        public FileContents(File file) {
            this.file = file;
        }

        public FileContents(String path) {
            this.file = new File(path);
        }

        @Override
        public boolean exists() {
            return this.file.exists();
        }

        @Override
        public long lastModified() {
            return this.file.lastModified();
        }

        /**
         * Allocates the file's full length and reads it with one read call. An I/O failure goes to
         * logError and returns null, and a zero length returns the shared empty array without
         * opening the file.
         */
        @Override
        public byte[] readBytes() {
            int length = (int)this.file.length();
            if (length == 0) {
                return BinaryData.EMPTY_BYTES;
            } else {
                byte[] bytes = new byte[length];

                try {
                    FileInputStream input = new FileInputStream(this.file);

                    try {
                        if (input.read(bytes, 0, length) != length) {
                            IOException error = new IOException("Error read: " + this.file.getPath());
                            DebugLog.logThrowable(error);
                        }
                    } finally {
                        input.close();
                    }

                    return bytes;
                } catch (Throwable e) {
                    BinaryData.logError(e);
                    return null;
                }
            }
        }
    }

    public static class ResourceFactory {
        public BinaryData create(String path) {
            return new FileContents(path);
        }
    }
}
