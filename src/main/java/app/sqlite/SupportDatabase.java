/*
 * Closeable database handle that offers transactions (begin, mark successful, end, plus a
 * non-exclusive end), raw SQL execution and compiled statements. It also runs queries through
 * SqlQuery, optionally with a CancellationSignal, and reports its path, attached databases,
 * whether it is open and whether the current thread holds its lock.
 */
package app.sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;

public interface SupportDatabase extends Closeable {
    void beginTransaction();

    void endTransaction();

    void execSQL(String sql);

    List getAttachedDbs();

    String getPath();

    boolean inTransaction();

    boolean isOpen();

    Cursor query(SqlQuery sqlQuery);

    void setTransactionSuccessful();

    SqlStatement compileStatement(String sql);

    void endTransactionNonExclusive();

    boolean isDbLockedByCurrentThread();

    Cursor queryWithSignal(SqlQuery query, CancellationSignal cancellationSignal);
}
