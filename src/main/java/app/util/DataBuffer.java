/*
 * Holds one byte array with a position and a limit. Writes append at the position through put,
 * which allocates on first use and grows when full. Reads advance the position without passing the
 * limit that setBytes set. Subclasses reach the array and cursor through the protected accessors
 * and override the read and write methods, so Action.readAction and writeTo produce whichever form
 * the buffer gives.
 */
package app.util;

import app.Action;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer in a compact binary form: an int is 4 bytes, big-endian; a string is its
 * UTF-8 length (-1 for null) followed by its bytes. allocate() starts writing, setBytes() starts
 * reading. Reads past the end give 0 and null, so an empty buffer reads as the default action.
 */
public class DataBuffer implements DataStream {
    public static final byte[] EMPTY = new byte[0];

    private byte[] buffer;
    private int position;
    private int limit;

    public DataBuffer allocate() {
        // A fresh 16384-byte array. The limit stays 0 because nothing written is readable until
        // setBytes.
        buffer = new byte[16384];
        position = 0;
        limit = 0;
        return this;
    }

    public void setBytes(byte[] data) {
        buffer = data;
        position = 0;
        limit = data.length;
    }

    public byte[] toByteArray() {
        // Copies only the bytes written so far: after three writeInt calls, 12 bytes.
        return buffer == null ? EMPTY : Arrays.copyOf(buffer, position);
    }

    public void clear() {
        clearBuffer();
    }

    protected final byte[] getBuffer() {
        return buffer;
    }

    protected final int getPosition() {
        return position;
    }

    protected final void setPosition(int position) {
        this.position = position;
    }

    protected final int getLimit() {
        return limit;
    }

    protected final void clearBuffer() {
        buffer = null;
        position = 0;
        limit = 0;
    }

    /**
     * Called when the next write of required bytes does not fit; returns the array to go on
     * writing into at getPosition().
     */
    protected byte[] grow(int required) {
        // Doubles the array, or makes it exactly big enough if doubling is too small. A 16384
        // array at position 16380 taking 8 bytes becomes 32768; a single 40000-byte write at
        // position 0 gets 40000.
        return Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + required));
    }

    protected final void put(byte[] bytes, int offset, int length) {
        if (buffer == null) allocate();
        if (position + length > buffer.length) buffer = grow(length);
        System.arraycopy(bytes, offset, buffer, position, length);
        position += length;
    }

    protected final void put(byte value) {
        put(new byte[]{value}, 0, 1);
    }

    @Override
    public int readInt() {
        // With fewer than 4 bytes left, the rest is skipped, so every later read also gives 0 or
        // null.
        if (position + 4 > limit) {
            position = limit;
            return 0;
        }
        // & 0xff keeps each byte unsigned; bytes 00 00 01 02 give 258.
        int value = ((buffer[position] & 0xff) << 24) | ((buffer[position + 1] & 0xff) << 16)
                | ((buffer[position + 2] & 0xff) << 8) | (buffer[position + 3] & 0xff);
        position += 4;
        return value;
    }

    @Override
    public String readString() {
        int length = readInt();
        // Covers the -1 null marker and a length that runs past the end. In both cases the length
        // itself stays consumed.
        if (length < 0 || position + length > limit) return null;
        String value = new String(buffer, position, length, StandardCharsets.UTF_8);
        position += length;
        return value;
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
    public DataBuffer writeInt(int value) {
        put(new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value}, 0, 4);
        return this;
    }

    @Override
    public DataBuffer writeString(String value) {
        if (value == null) return writeInt(-1);
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The count is UTF-8 bytes, not chars: "é" is written as length 2.
        writeInt(bytes.length);
        put(bytes, 0, bytes.length);
        return this;
    }

    @Override
    public DataBuffer writeText(String value) {
        return writeString(value);
    }

    @Override
    public DataBuffer writeAction(Action action) {
        action.writeTo(this);
        return this;
    }
}
