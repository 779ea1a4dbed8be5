/*
 * Stores a sequence of ints and strings as separate Intent extras keyed "__0", "__1" and so on in
 * call order, and reads them back in the same order. writeAction and readAction hand this parcel
 * to Action, which drives the individual calls.
 */
package app.util;

import app.Action;

import android.content.Intent;

public class IntentParcel implements DataStream {
    /**
     * Shared by reads and writes; each call consumes the next key, so reading back what was just
     * written needs rewind() first.
     */
    private int index = 0;
    private final Intent intent;

    public IntentParcel(Intent intent) {
        this.intent = intent;
    }

    @Override
    public String readString() {
        return intent.getStringExtra("__".concat(Integer.toString(index++)));
    }

    @Override
    public String readStringSafe() {
        return readString();
    }

    @Override
    public int readInt() {
        // A missing key reads as 0.
        return intent.getIntExtra("__".concat(Integer.toString(index++)), 0);
    }

    public boolean rewind() {
        index = 0;
        return true;
    }

    public void commit() {}

    public void finish() {}

    public IntentParcel start() {
        return this;
    }

    @Override
    public IntentParcel writeInt(int value) {
        intent.putExtra("__".concat(Integer.toString(index++)), value);
        return this;
    }

    @Override
    public IntentParcel writeString(String value) {
        intent.putExtra("__".concat(Integer.toString(index++)), value);
        return this;
    }

    @Override
    public IntentParcel writeText(String value) {
        return writeString(value);
    }

    @Override
    public IntentParcel writeAction(Action action) {
        action.writeTo(this);
        return this;
    }

    @Override
    public Action readAction() {
        return Action.readAction(this);
    }
}
