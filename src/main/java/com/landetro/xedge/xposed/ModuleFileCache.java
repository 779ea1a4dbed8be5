/*
 * Keeps a process-wide map from module file names to Payload objects, and installs a BinaryData
 * factory that serves lookups from it. A lookup tries the map first, then a synchronous fetch from
 * RemoteStore. On a miss it queues the name, asks RemoteStore to run a batch fetch once connected,
 * and meanwhile returns whatever the previous factory yields. Entries can also be pushed in
 * through an Intent via loadFromIntent(), which marks the cache as loaded. init() must run before
 * lookups go through the cache, and only its first call has any effect.
 */
package com.landetro.xedge.xposed;

import android.content.Context;
import android.content.Intent;

import app.RemoteStore;
import app.util.BinaryData;
import app.util.Payload;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 模块文件缓存
 *
 * 缓存模块文件，并在缓存未命中时触发缓存加载。
 */
class ModuleFileCache {
    private static final Hashtable<String, Payload> cache = new Hashtable<>();
    private static boolean loaded = false;
    private static CachingFileResolver resolver = null;

    static void clearCache() {
        cache.clear();
        // Both the map here and BinaryData's own cache are emptied, so later lookups go back to
        // their sources.
        BinaryData.clearCache();
    }

    static void loadFromIntent(final Intent intent) {
        String name = intent.getStringExtra("name");
        // An Intent without a name is ignored and leaves the loaded flag unchanged; a missing
        // timestamp defaults to 0.
        if (name == null) return;
        long lastModified = intent.getLongExtra("last_modified", 0);
        byte[] buffer = intent.getByteArrayExtra("buffer");
        cachePut(name, new Payload(name, lastModified, buffer));
        loaded = true;
    }

    private static void cachePut(final String name, final Payload data) {
        cache.put(name, data);
    }

    private static Payload cacheGet(final String name) {
        return cache.get(name);
    }

    static boolean isLoaded() {
        return loaded;
    }

    static void init(final Context context) {
        if (resolver == null) {
            resolver = new CachingFileResolver(BinaryData.getFactory(), context);
            // Whatever factory is installed at this point becomes the fallback parent, so the
            // cache wraps it; for example, if AppDataFile.install() ran earlier, misses fall back
            // to its factory.
            BinaryData.setFactory(resolver);
        }
    }

    private static class CachingFileResolver extends BinaryData.ResourceFactory implements Runnable {
        private final BinaryData.ResourceFactory parentResolver;
        private final Context context;
        private final ArrayList<String> pendingNames = new ArrayList<>();

        CachingFileResolver(final BinaryData.ResourceFactory parentResolver, final Context context) {
            this.parentResolver = parentResolver;
            this.context = context;
        }

        @Override
        public BinaryData create(final String relativePath) {
            Payload data = cacheGet(relativePath);
            // Payload is returned directly as the BinaryData, so a hit needs no wrapping.
            if (data != null) return data;

            data = (Payload) RemoteStore.RemoteStoreConnection.getInstance(context).fetch(relativePath);
            if (data != null) {
                cachePut(relativePath, data);
                return data;
            }

            // A name that misses several times is queued once per miss, and run() fetches it once
            // for each entry.
            pendingNames.add(relativePath);
            scheduleLoad(this);
            // With no parent, the base factory's create() is used.
            return parentResolver != null ? parentResolver.create(relativePath) : super.create(relativePath);
        }

        void scheduleLoad(final Runnable task) {
            RemoteStore.RemoteStoreConnection.getInstance(context).runWhenConnected(task);
        }

        @Override
        public void run() {
            // Fetches that still come back null are dropped rather than re-queued; the name is
            // tried again only when a later create() misses.
            for (String name : pendingNames) {
                Payload data = (Payload) RemoteStore.RemoteStoreConnection.getInstance(context).fetch(name);
                if (data != null) cachePut(name, data);
            }
            pendingNames.clear();
        }
    }    // CachingFileResolver
}    // ModuleFileCache
