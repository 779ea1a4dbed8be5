package com.landetro.xedge.xposed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.os.ShellCallback;

import java.io.FileDescriptor;

/**
 * A do-nothing IBinder in which every operation succeeds without doing work. It reports the binder
 * as alive, pings, transactions and unlinkToDeath as successful, and the interface descriptor as
 * an empty string. queryLocalInterface returns null, so no local interface is ever found, and the
 * dump and shellCommand calls write nothing.
 */
class EmptyBinder implements IBinder {
    @Override
    public void dump(FileDescriptor fd, String[] args) {}

    @Override
    public void dumpAsync(FileDescriptor fd, String[] args) {}

    @Override
    public String getInterfaceDescriptor() {
        return "";
    }

    @Override
    public boolean isBinderAlive() {
        return true;
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {}

    @Override
    public boolean pingBinder() {
        return true;
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    public boolean transact(int code, Parcel data, Parcel reply, int flags) {
        return true;
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return true;
    }

    @Override
    public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                             ShellCallback shellCallback, ResultReceiver resultReceiver) {}
}
