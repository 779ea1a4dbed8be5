/*
 * Records placed app widgets by id, each with its provider name, size and grid cell, in a
 * SparseArray persisted to a FileStore. Static helpers compute cell sizes and load widget labels
 * and previews. The singleton loads every record in its constructor. Each put, remove, setCells
 * and setSize rewrites the whole file. Access to entries is guarded by locking the array itself,
 * and save holds that lock while writing.
 */
package app;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import app.drawable.LayoutMetrics;
import app.drawable.ViewUtils;
import app.util.AppConstants;
import app.util.DebugLog;
import app.util.FileStore;

import java.util.ArrayList;

public class WidgetStore implements AppConstants {
    private static WidgetStore instance;
    /**
     * Computed once and then cached; 0 means it has not been computed yet.
     */
    private static int cachedSize;
    private final FileStore prefs = new FileStore(WIDGET_PREFS);
    private final SparseArray<WidgetEntry> entries = new SparseArray<>();

    private WidgetStore() {
        // Each record is six fields read in the order save writes them.
        if (prefs.load())
            do {
                final int id = prefs.readInt();
                final String provider = prefs.readString();
                final int width = prefs.readInt();
                final int height = prefs.readInt();
                final int cellX = prefs.readInt();
                final int cellY = prefs.readInt();
                entries.append(id, new WidgetEntry(provider, width, height, cellX, cellY));
            } while (prefs.hasMore());

        prefs.clear();
    }

    public static int calcCellSize(Context context, int px) {
        // Rounds the dp size up to a whole number of 70 dp steps, offset by 30. For example, 100
        // dp gives (70/70)+1 = 2 cells, and 170 dp gives 3. Anything under 100 dp gives 1, because
        // integer division truncates toward zero (20 dp gives -10/70 = 0, plus 1).
        return ((ViewUtils.pxToDp(px) - 30) / 70 + 1) * getCellSize(context);
    }

    public static int getCellSize(Context context) {
        // The cell is half of baseSize plus a quarter of the shorter screen side. For example,
        // baseSize 100 on a 1080×2340 screen gives (100+270)/2 = 185. Once nonzero, it is never
        // recomputed here.
        if (cachedSize == 0) {
            int mw = LayoutMetrics.createWide(context).baseSize;
            final Point screen = ViewUtils.getScreenSize(context, new Point());
            int ms = mw + Math.min(screen.x, screen.y) / 4;
            cachedSize = ms / 2;
        }
        return cachedSize;
    }

    private WidgetEntry findEntry(String provider) {
        synchronized (entries) {
            for (int i = 0, c = entries.size(); i < c; ++i) {
                // Returns the first entry with a matching provider string, or null.
                if (provider.equals(entries.valueAt(i).provider))
                    return entries.valueAt(i);
            }
        }
        return null;
    }

    public static WidgetStore getInstance() {
        synchronized (WidgetStore.class) {
            if (instance == null)
                instance = new WidgetStore();
            return instance;
        }
    }

    public static String getLabel(Context context, AppWidgetProviderInfo info) {
        // A null info gives "-". On Lollipop and later, loadLabel is tried first, and the plain
        // label field is the fallback if it throws; earlier versions use the label field directly.
        if (info == null) {
            return "-";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            try {
                return info.loadLabel(context.getPackageManager());
            } catch (Throwable ie) {
                DebugLog.logThrowable(ie);
            }
        return info.label;
    }

    public static Drawable getPreview(Context context, AppWidgetProviderInfo info) {
        Drawable d = null;
        // A null info returns a null drawable.
        if (info == null) {

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d = info.loadPreviewImage(context, -1);

        } else {
            try {
                final String packageName = info.provider.getPackageName();
                final Resources res = context.getPackageManager().getResourcesForApplication(packageName);
                int i = info.previewImage;
                // A previewImage id of 0 or less falls back to the provider's icon.
                if (i <= 0)
                    i = info.icon;
                d = res.getDrawable(i);
            } catch (Throwable ie) {
                DebugLog.logThrowable(ie);
            }
        }
        return d;
    }

    public static void reset() {
        synchronized (WidgetStore.class) {
            instance = null;
        }
    }

    private void save() {
        final FileStore prefs = this.prefs;
        synchronized (entries) {
            prefs.allocate();

            for (int i = 0, c = entries.size(); i < c; ++i) {
                final WidgetEntry entry = entries.valueAt(i);
                prefs
                        .writeInt(entries.keyAt(i))
                        .writeString(entry.provider)
                        .writeInt(entry.width)
                        .writeInt(entry.height)
                        .writeInt(entry.cellX)
                        .writeInt(entry.cellY)
                        .endRecord();
            }

            prefs.flush();
        }
    }

    public void put(int id, AppWidgetProviderInfo info, Context context) {
        int ww = info.minWidth;
        int wh = info.minHeight;
        final String provider = info.provider.flattenToShortString();
        // Minimum sizes above 1 px become cell multiples. Otherwise the size is copied from
        // another entry with the same provider, or set to 0×0. The cells reset to 0,0, and any
        // entry already stored under this id is replaced.
        if (ww > 1 && wh > 1) {
            ww = calcCellSize(context, ww);
            wh = calcCellSize(context, wh);
        } else {
            final WidgetEntry oldEntry = findEntry(provider);
            if (oldEntry != null) {
                ww = oldEntry.width;
                wh = oldEntry.height;
            } else {
                DebugLog.info("Error load size!");
                wh = ww = 0;
            }
        }
        final WidgetEntry entry = new WidgetEntry(provider, ww, wh, 0, 0);

        synchronized (entries) {
            entries.put(id, entry);
        }

        save();
    }

    public void clear() {
        synchronized (entries) {
            entries.clear();
        }
        // Flushing right after allocate leaves the file with no records.
        prefs.allocate().flush();
    }

    public int findIdFor(String provider) {
        synchronized (entries) {
            for (int i = 0, c = entries.size(); i < c; i++) {
                if (provider.equals(entries.valueAt(i).provider))
                    return entries.keyAt(i);
            }
        }
        // Returns 0 when nothing matches, so a miss looks the same as a widget whose id is 0.
        return 0;
    }

    public WidgetEntry get(int id) {
        synchronized (entries) {
            return entries.get(id);
        }
    }

    public ArrayList<Integer> getIds() {
        final ArrayList<Integer> ids = new ArrayList<>();
        synchronized (entries) {
            for (int i = 0, c = entries.size(); i < c; ++i)
                ids.add(entries.keyAt(i));
        }
        return ids;
    }

    public void remove(int id) {
        synchronized (entries) {
            entries.delete(id);
        }

        save();
    }

    public void setCells(int id, int cellX, int cellY) {
        WidgetEntry entry;
        synchronized (entries) {
            entry = entries.get(id, null);
        }

        // An unknown id is ignored and nothing is saved.
        if (entry != null) {
            entry.cellX = cellX;
            entry.cellY = cellY;
            save();
        }
    }

    public void setSize(int id, int width, int height) {
        WidgetEntry entry;
        synchronized (entries) {
            entry = entries.get(id, null);
        }

        // An unknown id is ignored and nothing is saved.
        if (entry != null) {
            entry.width = width;
            entry.height = height;
            save();
        }
    }

    /**
     * The provider is fixed for the entry's life. Size and cell are changed in place through
     * setSize and setCells.
     */
    public static class WidgetEntry {
        public final String provider;
        public int width;
        public int height;
        public int cellX;
        public int cellY;

        public WidgetEntry(String provider, int width, int height, int cellX, int cellY) {
            this.provider = provider;
            this.width = width;
            this.height = height;
            this.cellX = cellX;
            this.cellY = cellY;
        }
    }
}
