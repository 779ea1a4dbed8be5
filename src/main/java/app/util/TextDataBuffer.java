/*
 * Keeps the binary buffer's array and cursor but swaps the encoding. Each write appends a token
 * and a separator through putText, and each read scans forward from the position with readToken.
 * Because Action reads and writes only through these methods, the same Action code yields this
 * text form.
 */
package app.util;

import app.Action;

import android.net.Uri;

import java.nio.charset.StandardCharsets;

/**
 * The text form of the settings files and of Action.encode: values are tokens that each end with
 * a space, and a record (a line) ends with a line break. An int is written in decimal, a string as
 * it is (so it must hold no space or line break) and null as a lone NUL character; writeText
 * URI-encodes its text, so any text survives. Reads stop at the end of the current record and
 * give 0 or an empty string there; hasMore() moves on to the next record.
 */
public class TextDataBuffer extends DataBuffer {
    private static final String NULL_TOKEN = "\0";

    @Override
    public TextDataBuffer allocate() {
        super.allocate();
        return this;
    }

    private String readToken() {
        byte[] data = getBuffer();
        int start = getPosition(), end = start, limit = getLimit();
        while (end < limit && data[end] != ' ' && data[end] != '\n') end++;
        // A trailing space is consumed but a newline is not, so at a record's end every read
        // returns an empty token and stays put until hasMore. For "12 ab\n", readInt gives 12,
        // readString gives "ab", and then readInt gives 0.
        setPosition(end < limit && data[end] == ' ' ? end + 1 : end);
        return new String(data, start, end - start, StandardCharsets.UTF_8);
    }

    @Override
    public int readInt() {
        String token = readToken();
        // A token that is not a decimal number throws NumberFormatException.
        return token.isEmpty() ? 0 : Integer.parseInt(token);
    }

    @Override
    public String readString() {
        String token = readToken();
        return NULL_TOKEN.equals(token) ? null : token;
    }

    @Override
    public String readStringSafe() {
        return Uri.decode(readString());
    }

    /** The rest of the current record, or null at the end of the data; moves on to the next record. */
    public String readLine() {
        byte[] data = getBuffer();
        int start = getPosition(), end = start, limit = getLimit();
        if (start >= limit) return null;
        while (end < limit && data[end] != '\n') end++;
        // Consumes the line break, so the next read starts the following record.
        setPosition(end < limit ? end + 1 : end);
        return new String(data, start, end - start, StandardCharsets.UTF_8);
    }

    /** Moves to the start of the next record; false when there is none. */
    public boolean hasMore() {
        byte[] data = getBuffer();
        int position = getPosition(), limit = getLimit();
        while (position < limit && data[position] != '\n') position++;
        if (position < limit) position++;
        setPosition(position);
        return position < limit;
    }

    private TextDataBuffer putText(String text, char end) {
        byte[] bytes = (text + end).getBytes(StandardCharsets.UTF_8);
        put(bytes, 0, bytes.length);
        return this;
    }

    @Override
    public TextDataBuffer writeInt(int value) {
        return putText(Integer.toString(value), ' ');
    }

    @Override
    public TextDataBuffer writeString(String value) {
        return putText(value == null ? NULL_TOKEN : value, ' ');
    }

    @Override
    public TextDataBuffer writeText(String value) {
        // Encoding turns spaces and line breaks into escapes, so the text stays one token;
        // readStringSafe undoes it.
        return writeString(Uri.encode(value));
    }

    @Override
    public TextDataBuffer writeAction(Action action) {
        action.writeTo(this);
        return this;
    }

    /** Writes a whole record; readLine() reads it back. */
    public TextDataBuffer writeLine(String line) {
        return putText(line, '\n');
    }

    public TextDataBuffer endRecord() {
        // Ends the record that the preceding tokens belong to; hasMore then starts the next.
        put((byte) '\n');
        return this;
    }

    /** Writes the data out; a plain buffer has nowhere to write it, FileStore writes its file. */
    public void flush() {
        throw new UnsupportedOperationException();
    }
}
