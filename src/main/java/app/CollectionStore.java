/*
 * Holds the collection of actions as a singleton item store, writing and reading each item with
 * the stream's action methods. While deferring, submit queues actions instead of adding them.
 * endDeferring posts the flush to the main handler, and the flush then adds the queued actions in
 * submission order.
 */
package app;

import android.content.Context;

import app.util.AppConstants;
import app.util.DebugLog;
import app.util.DataStream;
import app.util.SafeHandler;

import java.util.ArrayList;
import java.util.List;

public class CollectionStore extends ItemStore<Action> {

    private static final String fileName = AppConstants.FILE_PREFIX + "collection";
    private static volatile CollectionStore instance = null;

    /**
     * While set, submit queues into pending, which is created on first use; null means nothing is
     * queued.
     */
    private boolean deferred = false;
    private List<Action> pending;

    private CollectionStore() {
        super(null, fileName);
    }

    public static CollectionStore getInstance() {
        synchronized (CollectionStore.class) {
            if (instance == null) instance = new CollectionStore();
            return instance;
        }
    }

    // Adds the queued actions; stops at the first failure.
    private void flushPending(Context context) {
        // Deferring is checked again because the flush runs later on the main handler, and
        // startDeferring may have been called again by then. The queue is dropped either way, so
        // actions after a failure are not retried.
        if (!deferred && pending != null) {
            try {
                final int size = pending.size();
                for (int i = 0; i < size; i++) add(context, pending.get(i));
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
            pending = null;
        }
    }

    public static void resetInstance() {
        synchronized (CollectionStore.class) {
            instance = null;
        }
    }

    public void startDeferring() {
        deferred = true;
    }

    public void submit(Context context, Action action) {
        if (deferred) {
            if (pending == null) pending = new ArrayList<>();
            pending.add(action);
        } else {
            add(context, action);
        }
    }

    public void endDeferring(final Context context) {
        deferred = false;
        if (pending == null) return;

        // The flush waits for the main handler instead of running on the caller's thread.
        SafeHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                flushPending(context);
            }
        });
    }

    @Override
    protected void writeItem(DataStream dataStream, Action item) {
        dataStream.writeAction(item);
    }

    @Override
    protected Action readItem(DataStream dataStream) {
        return dataStream.readAction();
    }

}
