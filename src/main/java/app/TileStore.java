/*
 * Maps each tile class in SuperTileService.tileClassNames to an editable action, persisted through
 * a FileStore. The base class holds the tile slots and loads them. getInstance always builds the
 * LiveTileStore subclass, which also tracks the registered tile services, saves on every setTile
 * and tells the affected service to reload. Ids are matched only by their last two characters.
 * recycle drops the singleton when no service is registered; otherwise it reloads tiles from
 * storage and refreshes each registered service.
 */
package app;

import app.util.AppConstants;
import app.util.FileStore;
import com.landetro.xedge.service.SuperTileService;

public class TileStore
{
    private static final String tilesKey = AppConstants.PREFS_PREFIX + "tiles";
    /**
     * Slot indices in tiles and services line up with this array.
     */
    static final String[] tileIds = SuperTileService.tileClassNames;
    private static LiveTileStore instance = null;
    /**
     * A single shared placeholder fills every slot that has no stored action and is returned for
     * unknown ids.
     */
    private final Action.EditableAction emptyTile;
    final Action.EditableAction[] tiles;

    private TileStore() {
        emptyTile = new Action.EditableAction(Action.getNoneAction());
        tiles = new Action.EditableAction[tileIds.length];
        loadTiles();
    }

    public static LiveTileStore getInstance() {
        synchronized (LiveTileStore.class) {
            if (instance == null) {
                instance = new LiveTileStore();
            }
            return instance;
        }
    }

    // Tiles are told apart by the last two characters of their class name.
    static int indexOf(String id) {
        // The id must be at least two characters long, or charAt throws. The first entry whose
        // last two characters match wins, so "FooTile03" maps to the entry ending in "03". The
        // method returns -1 when nothing matches.
        final int length = tileIds.length;
        final int len = id.length();

        final char last = id.charAt(len - 1);
        final char penultimate = id.charAt(len - 2);
        for (int i = 0; i < length; i++) {
            final String tileId = tileIds[i];
            int l = tileId.length();

            if (tileId.charAt(l - 1) == last && tileId.charAt(l - 2) == penultimate)
                return i;
        }
        return -1;
    }

    public static void recycle() {
        LiveTileStore store;
        synchronized (LiveTileStore.class) {
            // With no services registered the singleton is dropped, and the next getInstance
            // rebuilds it from the file. reloadServices runs outside the lock.
            if (instance != null && !instance.hasServices())
                instance = null;
            store = instance;
        }
        if (store != null)
            store.reloadServices();
    }

    public Action.EditableAction getTileAt(int i) {
        return tiles[i];
    }

    public Action.EditableAction getTileFor(String id) {
        final int i = indexOf(id);
        // An unknown id yields the shared emptyTile, never null.
        return i >= 0 ? tiles[i] : emptyTile;
    }

    FileStore openPrefs() {
        return new FileStore(tilesKey);
    }

    void putTile(String id, Action.EditableAction a) {
        final int i = indexOf(id);
        // Ids that match no slot are ignored without any notice.
        if (i >= 0)
            tiles[i] = a;
    }

    void loadTiles() {
        // Every slot is reset first, so tiles absent from the file end up empty and don't keep
        // stale actions.
        for (int i = 0; i < tileIds.length; ++i)
            tiles[i] = emptyTile;

        final FileStore prefs = openPrefs();

        if (prefs.load()) {
            // The first int is the record count written by saveTiles. Reading stops at that count
            // or at the end of the data. Ids that match no slot are skipped, and a later duplicate
            // overwrites an earlier one.
            for (int i = prefs.readInt(); i > 0 && prefs.hasMore(); --i) {
                final String id = prefs.readString();
                Action.EditableAction a = (Action.EditableAction) prefs.readAction();
                putTile(id, a);
            }
        }

        // Runs whether or not load succeeded.
        prefs.clear();
    }

    public String getTileId(int i) {
        return tileIds[i];
    }

    public int size() {
        return tiles.length;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(256);
        final int count = tileIds.length;

        sb.append('[');
        sb.append(count).append(" tiles ");

        for (int i = 0; i < count; i++)
            sb.append('[').append(tileIds[i]).append(' ').append(tiles[i].label).append("] ");

        sb.append(']');

        return sb.toString();
    }

    public static class LiveTileStore extends TileStore {
        private final SuperTileService[] services;

        private LiveTileStore() {
            // The super constructor has already loaded the tiles; this array only starts empty.
            services = new SuperTileService[TileStore.tileIds.length];
        }

        private void saveTiles() {
            final FileStore prefs = openPrefs();
            prefs.allocate();
            // Writes the count, then one id-and-action record for every slot, empty ones included,
            // in the layout loadTiles reads.
            prefs.writeInt(TileStore.tileIds.length).endRecord();
            for (int i = 0; i < TileStore.tileIds.length; i++)
                prefs.writeString(tileIds[i]).writeAction(tiles[i]).endRecord();
            prefs.flush();
        }

        boolean hasServices() {
            final int count = TileStore.tileIds.length;
            for (int i = 0; i < count; i++)
                if (services[i] != null)
                    return true;
            return false;
        }

        public void register(SuperTileService service) {
            // The runtime class name is matched on its last two characters, as indexOf does.
            final int i = indexOf(service.getClass().getName());
            if (i >= 0)
                services[i] = service;
        }

        /**
         * Takes a slot index, not an id. It stores the action, rewrites the whole file, then asks
         * the registered service for that slot, if any, to reload.
         */
        public void setTile(int i, Action.EditableAction a) {
            tiles[i] = a;
            saveTiles();
            SuperTileService service = services[i];
            if (service != null)
                service.reloadTile();
        }

        public void unregister(SuperTileService service) {
            final int i = indexOf(service.getClass().getName());
            if (i >= 0)
                services[i] = null;
        }

        public void unregisterById(String id) {
            final int i = indexOf(id);
            if (i >= 0)
                services[i] = null;
        }

        void reloadServices() {
            boolean first = true;
            final int count = TileStore.tileIds.length;
            for (int i = 0; i < count; i++) {
                if (services[i] != null) {
                    // loadTiles runs at most once, and only when at least one service is
                    // registered. Every registered service then reloads.
                    if (first) {
                        loadTiles();
                        first = false;
                    }
                    services[i].reloadTile();
                }
            }
        }
    }
}
