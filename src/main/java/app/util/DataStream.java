package app.util;

import app.Action;

/**
 * Reads values back in the order they were written. Each write-method returns a DataStream, so
 * calls can be chained.
 */
public interface DataStream {
    int readInt();
    String readString();
    /** Reads what writeText wrote: any text, with spaces and line breaks, or null. */
    String readStringSafe();
    Action readAction();

    DataStream writeInt(int value);
    DataStream writeString(String value);
    DataStream writeText(String value);
    DataStream writeAction(Action action);
}
