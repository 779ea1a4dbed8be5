/*
 * Keeps an ordered key-to-string map in memory, mirrored to a FileStore as key/value record pairs,
 * with values stored Uri-encoded. Every public access first calls refresh, which reloads the whole
 * map whenever the file's modification time differs from the last one this instance wrote or read.
 * Each write records the new time so that the instance's own change does not trigger a reload.
 */
package app.util;

import android.net.Uri;

import java.io.File;
import java.util.Set;

/**
 * 用于保存持久化的 key-value 数据对.
 *
 * 每次访问数据前都会比较修改时间判断
 * 是否需要重新加载.
 */
public class PersistentStringMap {
    private final String prefix;
    private final ListMultimap<String, String> entries;
    private final FileStore store;
    /**
     * Modification time seen at the last save, append or reload; it stays 0 until one of those
     * happens.
     */
    private long lastSyncStamp = 0;

    public PersistentStringMap(String prefix) {
        this.prefix = prefix;
        entries = new ListMultimap<>();
        store = new FileStore(prefix + "_list");
    }

    /**
     * Rewrites the whole file from the in-memory entries in their current order, which is how
     * removals and reorders reach disk.
     */
    private void save() {
        store.allocate();

        for (int i = 0, size = entries.size(); i < size; i++) {
            store.writeString(entries.keyAt(i)).writeString(entries.valueAt(i)).endRecord();
        }

        store.flush();
        lastSyncStamp = store.lastModified();
    }

    public String add(String data) {
        data = Uri.encode(data);
        refresh();

        String key;

        // Keys are the hex form of AppUtils.nowSeconds(); if that key is already taken, the loop
        // repeats until a different value comes back.
        do {
            key = Integer.toHexString(AppUtils.nowSeconds());
        } while (entries.containsKey(key));

        // Appends only the new record instead of rewriting the file, then updates memory to match.
        store.setAppend(true).writeString(key).writeString(data).endRecord().flush();
        entries.put(key, data);

        lastSyncStamp = store.lastModified();
        return key;
    }

    public String get(String key) {
        if (key != null) {
            refresh();

            String data = entries.get(key);
            if (data != null) {
                return Uri.decode(data);
            }
        }

        return null;
    }

    public void refresh() {
        long modifyTime = store.lastModified();

        // A modification time of 0 is treated as no file, so the in-memory map is kept as it is.
        if (modifyTime > 0 && modifyTime != lastSyncStamp) {
            entries.clear();

            if (store.load()) {
                // Records are read as key then value, matching the write order in save and add.
                do {
                    entries.put(store.readString(), store.readString());
                } while (store.hasMore());
            }

            store.clear();
            lastSyncStamp = modifyTime;
        }
    }

    /**
     * 从硬盘中删除一个数据.
     */
    public void discardEntry(String key) {
        if (key == null) { return; }
        refresh();

        int index = entries.indexOfKey(key);
        if (index == -1) { return; }

        entries.removeAt(index);

        save();
    }

    /**
     * 从硬盘中删除一个数据.
     */
    public void removeEntry(String key) {
        if (key == null) { return; }
        refresh();

        int index = entries.indexOfKey(key);
        if (index == -1) { return; }

        entries.removeAt(index);

        save();
    }

    /**
     * 更新一个数据.
     */
    public void updateEntry(String key, String data) {
        if (key == null) { return; }
        refresh();

        // Only existing keys are updated; an unknown key is ignored and nothing is saved.
        if (entries.containsKey(key)) {
            entries.put(key, Uri.encode(data));
            save();
        }
    }

    /**
     * 删除一个数据. 把数据从硬盘中删除.
     */
    public void deleteEntry(String key) {
        refresh();

        if (entries.containsKey(key)) {
            entries.remove(key);
            // Besides dropping the entry, this deletes a separate file named by prefix plus key.
            new File(prefix + key).delete();

            save();
        } else {
            DebugLog.info("not contains: " + key);
        }
    }

    /**
     * Swaps an entry with the one before it, or after it when down, and saves the new order.
     */
    public void moveEntry(String key, boolean down) {
        refresh();

        int index = entries.indexOfKey(key);
        if (index == -1) { return; }

        if (down) entries.moveDown(index);
        else entries.moveUp(index);

        save();
    }

    public Set<String> keys() {
        refresh();

        return entries.keySet();
    }
}
