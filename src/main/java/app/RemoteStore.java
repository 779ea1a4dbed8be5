/*
 * Defines a binder interface to get and put Parcelable values by string key, plus a shared
 * connection that binds to the service lazily. store and runWhenConnected use a live service at
 * once; otherwise they queue the value or task and bind. onServiceConnected then sends queued
 * values before running queued tasks. Every access and every connect posts the connection itself
 * as a delayed runnable, and its run unbinds; getService and bind cancel the pending one. The stub
 * checks the caller's uid and unpacks transactions, while the proxy packs them for a remote
 * binder.
 */
package app;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.os.RemoteException;
import android.util.Pair;

import app.util.AppConstants;
import app.util.DebugLog;
import app.util.FileUtils;
import app.util.SafeHandler;
import app.util.UserHelper;

import com.landetro.xedge.service.BinderService;

import java.util.ArrayList;
import java.util.List;

public interface RemoteStore extends IInterface {
    Parcelable getValue(String key);
    void putValue(String key, Parcelable value);

    final class RemoteStoreConnection implements ServiceConnection, Runnable {
        private final Handler handler = SafeHandler.getDefaultHandler();
        /**
         * Both queues have their own locks, separate from the connection's monitor that guards
         * bound and service.
         */
        private final List<Runnable> pendingTasks = new ArrayList<>();
        private final List<Pair<String, Parcelable>> pendingValues = new ArrayList<>();
        private final Context context;

        /**
         * Set when a bind request succeeds and cleared on death, null binding, disconnect, a dead
         * binder or unbind; service is filled only in onServiceConnected.
         */
        private boolean bound = false;
        private RemoteStore service = null;

        public RemoteStoreConnection(Context context) {
            this.context = context;
        }

        /**
         * When bound is already set, this only cancels the idle unbind. If binding fails and the
         * main user id is 0, queued values go to BinderService.sendBatch, which gets null when
         * nothing is queued. Queued tasks stay in their list.
         */
        private boolean bind() {
            boolean result;
            synchronized (this) {
                handler.removeCallbacks(this);
                if (bound) return true;
                result = BinderService.ServiceBinder.bindRemote(context, this);
                bound = result;
            }
            if (!result) {
                DebugLog.info("Failed to bind service!");
                if (UserHelper.getMainUserId() == 0) {
                    BinderService.sendBatch(context, takePendingValues());
                }
            }
            return result;
        }

        /**
         * Empties the list under its lock, so each queued task is handed out once; returns null
         * rather than an empty array.
         */
        private Runnable[] takePendingTasks() {
            synchronized (pendingTasks) {
                Runnable[] tasks;
                int count = pendingTasks.size();
                tasks = (count > 0) ? pendingTasks.toArray(new Runnable[count]) : null;
                pendingTasks.clear();
                return tasks;
            }
        }

        private Pair<String, Parcelable>[] takePendingValues() {
            synchronized (pendingValues) {
                Pair<String, Parcelable>[] staged;
                int count = pendingValues.size();
                staged = (count > 0) ? pendingValues.toArray(new Pair[count]) : null;
                pendingValues.clear();
                return staged;
            }
        }

        /**
         * A service whose binder has died clears bound, so the next bind call issues a fresh bind
         * request.
         */
        private synchronized RemoteStore getService() {
            handler.removeCallbacks(this);
            RemoteStore instance = service;
            if (instance != null) {
                IBinder binder = instance.asBinder();
                if (binder != null && binder.isBinderAlive()) return service;
            }
            bound = false;
            service = null;
            return null;
        }

        private volatile static RemoteStoreConnection instance;

        /**
         * Double-checked creation on the volatile field; the first caller's context is kept, and
         * later contexts are ignored.
         */
        public static RemoteStoreConnection getInstance(Context context) {
            if (instance == null) {
                synchronized (RemoteStoreConnection.class) {
                    if (instance == null) instance = new RemoteStoreConnection(context);
                }
            }
            return instance;
        }

        // Unbinds after two idle minutes.
        private void scheduleUnbind() {
            handler.postDelayed(this, 120000L);
        }

        /**
         * Without a live service the value stays queued and the result is whether binding
         * succeeded, not whether the value was written.
         */
        public boolean store(String key, Parcelable value) {
            RemoteStore remoteStore = getService();
            if (remoteStore != null) {
                remoteStore.putValue(key, value);
                scheduleUnbind();
                return true;
            }
            synchronized (pendingValues) {
                pendingValues.add(new Pair(key, value));
            }
            return bind();
        }

        /**
         * Does not bind, so it returns null until a store or runWhenConnected call has connected
         * the service.
         */
        public Parcelable fetch(String key) {
            RemoteStore remoteStore = getService();
            Parcelable value = (remoteStore != null) ? remoteStore.getValue(key) : null;
            scheduleUnbind();
            return value;
        }

        /**
         * A live service makes the task run at once on the caller's thread; the task must reach
         * the service through other means, since none is passed in.
         */
        public void runWhenConnected(Runnable task) {
            if (task == null) return;
            RemoteStore remoteStore = getService();
            if (remoteStore != null) {
                try {
                    task.run();
                    return;
                } finally {
                    scheduleUnbind();
                }
            }
            synchronized (pendingTasks) {
                pendingTasks.add(task);
            }
            bind();
        }

        @Override
        public synchronized void onBindingDied(ComponentName name) {
            bound = false;
            service = null;
        }

        @Override
        public synchronized void onNullBinding(ComponentName name) {
            bound = false;
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                RemoteStore remote = RemoteStoreStub.asInterface(service);
                this.service = remote;
                if (remote != null) {
                    Pair<String, Parcelable>[] pairs = takePendingValues();
                    if (pairs != null) {
                        for (Pair<String, Parcelable> pair : pairs) remote.putValue(pair.first, pair.second);
                    }
                    Runnable[] pending = takePendingTasks();
                    if (pending != null) {
                        for (Runnable r : pending) {
                            try {
                                r.run();
                            } catch (Throwable t) {
                                DebugLog.logThrowable(t);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
            scheduleUnbind();
        }

        @Override
        public synchronized void onServiceDisconnected(ComponentName name) {
            bound = false;
            service = null;
        }

        @Override
        public synchronized void run() {
            if (bound) {
                bound = false;
                service = null;
                try {
                    context.unbindService(this);
                } catch (Throwable t) {
                    DebugLog.info(t.toString());
                }
            }
        }
    }

    abstract class RemoteStoreStub extends Binder implements RemoteStore {
        /**
         * The interface token the proxy writes and enforceInterface checks; both sides must agree
         * on it and on the transaction codes.
         */
        private static final String DESCRIPTOR = AppConstants.PACKAGE_NAME + ".BinderInterface";
        private static final int TRANSACTION_getValue = (IBinder.FIRST_CALL_TRANSACTION + 0);
        private static final int TRANSACTION_putValue = (IBinder.FIRST_CALL_TRANSACTION + 1);

        private static int ownerUid = -1;
        protected RemoteStoreStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from the same process returns its local stub directly; any other binder is
         * wrapped in a proxy.
         */
        public static RemoteStore asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof RemoteStore) return ((RemoteStore) iin);
            return new RemoteStore.RemoteStoreStub.RemoteStoreProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * A failed lookup returns -1 without caching, so the next transaction tries again.
         */
        protected int getOwnerUid() {
            if (ownerUid < 0) {
                try {
                    ownerUid = FileUtils.getUid(AppConstants.OWNER_PATH);
                } catch (Throwable t) {
                    DebugLog.logThrowable(t);
                    return -1;
                }
            }
            return ownerUid;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            final int uid = Binder.getCallingUid();
            final int ownerUid = getOwnerUid();
            // Other apps may only call when they are the known owner.
            if (uid >= Process.FIRST_APPLICATION_UID && (ownerUid < 0 || (ownerUid > 0 && ownerUid != uid))) {
                DebugLog.info("Unsupported caller uid: " + uid);
                return false;
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // The reply holds the no-exception marker followed by the value; a throw from
                // getValue returns false before anything is written.
                case TRANSACTION_getValue:
                    data.enforceInterface(DESCRIPTOR);
                    Parcelable p;
                    try {
                        p = getValue(data.readString());
                        reply.writeNoException();
                    } catch (Throwable t) {
                        DebugLog.logThrowable(t);
                        return false;
                    }
                    reply.writeParcelable(p, 0);
                    return true;
                case TRANSACTION_putValue:
                    data.enforceInterface(DESCRIPTOR);
                    try {
                        // The value is read with this class's loader; reply is null for one-way
                        // calls, so the marker is written only when a reply exists.
                        putValue(data.readString(), data.readParcelable(getClass().getClassLoader()));
                        if (reply != null) reply.writeNoException();
                        return true;
                    } catch (Throwable t) {
                        DebugLog.logThrowable(t);
                        return false;
                    }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static final class RemoteStoreProxy implements RemoteStore {
            private final IBinder remote;

            RemoteStoreProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Any failure, including a false status, yields null, and both parcels are recycled
             * either way.
             */
            @Override
            public Parcelable getValue(String key) {
                Parcelable p = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    boolean status = remote.transact(TRANSACTION_getValue, data, reply, 0);
                    if (status) {
                        reply.readException();
                        p = reply.readParcelable(getClass().getClassLoader());
                    } else DebugLog.info("Failed to read " + key);
                } catch (Throwable t) {
                    DebugLog.logThrowable(t);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return p;
            }

            @Override
            public void putValue(String key, Parcelable value) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeParcelable(value, 0);
                    // One-way with no reply parcel, so the call does not wait and the caller never
                    // sees errors from the service side.
                    boolean status = remote.transact(TRANSACTION_putValue, data, null, IBinder.FLAG_ONEWAY);
                    if (!status) DebugLog.info("Failed to commit: " + key);
                } catch (Throwable t) {
                    DebugLog.logThrowable(t);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
