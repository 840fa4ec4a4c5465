/*
 * Binds values to a statement's parameters by index; bindBlob takes the value first and the index
 * second, unlike the other three methods.
 */
package app.sqlite;

import java.io.Closeable;

public interface SqlStatementBinder extends Closeable {
    void bindBlob(byte[] value, int index);

    void bindLong(int index, long value);

    void bindNull(int index);

    void bindString(int index, String value);
}
