package app.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable record of a named byte payload with an expiry. The parcel order is name, expiry, data
 * and must match writeToParcel.
 */
public class Payload extends BinaryData implements Parcelable {

    public static final Creator<Payload> CREATOR = new Creator<Payload>() {
        @Override
        public Payload createFromParcel(Parcel in) {
            return new Payload(in);
        }

        @Override
        public Payload[] newArray(int size) {
            return new Payload[size];
        }
    };

    public final String name;
    public final long expiry;
    /**
     * Null and an empty array are different here: exists() is false only for null.
     */
    public final byte[] data; // null if no payload.

    Payload(Parcel src) {
        name = src.readString();
        expiry = src.readLong();
        // createByteArray() returns null for an array written as null, so exists() survives the
        // parcel round trip.
        data = src.createByteArray();
    }

    public Payload(String item, long expiry, byte[] payload) {
        name = item;
        this.expiry = expiry;
        data = payload;
    }

    @Override
    public boolean exists() {
        return data != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public long lastModified() {
        return expiry;
    }

    @Override
    public byte[] readBytes() {
        // Callers that cannot handle null get the shared EMPTY_BYTES array.
        return data == null ? EMPTY_BYTES : data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(expiry);
        dest.writeByteArray(data);
    }

}
