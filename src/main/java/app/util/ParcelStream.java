/*
 * Adapts an Android Parcel to DataStream, so Action serialization reads and writes strings and
 * ints through it. One object serves as both reader and writer, and Action's own readAction and
 * writeTo decide field order. Values must be read back in the order they were written.
 */
package app.util;

import app.Action;

import android.os.Parcel;

public class ParcelStream implements DataStream {
	private final Parcel parcel;

	public ParcelStream(Parcel parcel) {
		this.parcel = parcel;
	}

	@Override
	public String readString() {
		return parcel.readString();
	}

	@Override
	public String readStringSafe() {
		return readString();
	}

	@Override
	public Action readAction() {
		return Action.readAction(this);
	}

	@Override
	public int readInt() {
		return parcel.readInt();
	}

	public boolean isReadable() {
		return true;
	}

	public ParcelStream asWriter() {
		return this;
	}

	public void close() {
	}

	public void release() {
	}

	@Override
	public ParcelStream writeInt(int value) {
		parcel.writeInt(value);
		return this;
	}

	@Override
	public ParcelStream writeAction(Action action) {
		action.writeTo(this);
		return this;
	}

	@Override
	public ParcelStream writeString(String s) {
		parcel.writeString(s);
		return this;
	}

	@Override
	public ParcelStream writeText(String text) {
		return writeString(text);
	}
}
