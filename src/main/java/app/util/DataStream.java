package app.util;

import app.Action;

/**
 * Each with-method returns a DataStream, so calls can be chained.
 */
public interface DataStream {
    String getKey();
    Action getPath();
    int getSize();
    String getValue();

    DataStream withKey(String key);
    DataStream withPath(Action path);
    DataStream withSize(int size);
    DataStream withValue(String value);
}
