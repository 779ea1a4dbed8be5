/*
 * Serializes an Action into one byte array stored under a single key, either in an Intent extra or
 * in a Bundle, and reads it back through the DataStream interface. To write, call start(), then
 * the write calls that append to a fresh DataBuffer, then save(), which copies the bytes into the
 * wrapped container. To read, call load(), then the read calls, then release(). The buffer field
 * is the only shared state and is null outside those sequences, so every read or write call needs
 * the matching start or load first.
 */
package app.util;

import app.Action;

import android.content.Intent;
import android.os.Bundle;

public class ActionBundle implements DataStream {
    private DataBuffer buffer = null;
    /**
     * Key that holds the whole serialized byte array, used for intent extras and bundles alike.
     */
    private static final String BYTES_KEY = AppConstants.KEY_PREFIX + "BYTES";
    private final Intent intent;
    private final Bundle bundle;

    /**
     * Exactly one of intent and bundle is non-null; load and save check intent first to pick the
     * container.
     */
    public ActionBundle(Intent intent) {
        this.intent = intent;
        this.bundle = null;
    }

    public ActionBundle(Bundle bundle) {
        this.intent = null;
        this.bundle = bundle;
    }

    /**
     * Loads the bytes, decodes one Action, then releases the buffer so no state outlives the call.
     */
    public static Action readFromIntent(Intent intent) {
        ActionBundle bundle = new ActionBundle(intent);
        Action action = bundle.load() ? Action.readAction(bundle) : Action.getDefault();
        bundle.release();
        return action;
    }

    public static Action readFromBundle(Bundle data) {
        ActionBundle bundle = new ActionBundle(data);
        Action action = bundle.load() ? Action.readAction(bundle) : Action.getDefault();
        bundle.release();
        return action;
    }

    @Override
    public String readString() {
        return buffer.readString();
    }

    @Override
    public String readStringSafe() {
        return buffer.readStringSafe();
    }

    @Override
    public Action readAction() {
        return Action.readAction(buffer);
    }

    @Override
    public int readInt() {
        return buffer.readInt();
    }

    /**
     * A missing byte array is replaced with DataBuffer.EMPTY instead of failing, so this always
     * returns true and the caller reads from an empty buffer.
     */
    public boolean load() {
        byte[] bytes = null;

        // 通过 intent 的 bytes 数据加载
        if (intent != null) {
            bytes = intent.getByteArrayExtra(BYTES_KEY);
        }
        // 通过 bundle 的 bytes 数据加载
        else if (bundle != null) {
            bytes = bundle.getByteArray(BYTES_KEY);
        }

        if (bytes == null) {
            bytes = DataBuffer.EMPTY;
            DebugLog.info("No data found for action.");
        }

        buffer = new DataBuffer();
        buffer.setBytes(bytes);

        return true;
    }

    public ActionBundle start() {
        buffer = new DataBuffer().allocate();
        return this;
    }

    /**
     * Must follow load or start; with buffer null, the clear call throws.
     */
    public void release() {
        buffer.clear();
        buffer = null;
    }

    public void save() {
        byte[] bytes = buffer.toByteArray();

        if (intent != null) {
            intent.putExtra(BYTES_KEY, bytes);
        } else if (bundle != null) {
            bundle.putByteArray(BYTES_KEY, bytes);
        } else {
            DebugLog.logThrowable(new Throwable("intent == null && bundle == null!"));
        }

        // Once the buffer is dropped, further writes need another start().
        buffer = null;
    }

    @Override
    public ActionBundle writeInt(int value) {
        buffer.writeInt(value);
        return this;
    }

    @Override
    public ActionBundle writeString(String value) {
        buffer.writeString(value);
        return this;
    }

    @Override
    public ActionBundle writeText(String value) {
        buffer.writeText(value);
        return this;
    }

    @Override
    public ActionBundle writeAction(Action action) {
        action.writeTo(buffer);
        return this;
    }
}
