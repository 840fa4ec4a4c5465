/*
 * Compiled statement that is bound like any binder and then run as an insert or as an update or
 * delete.
 */
package app.sqlite;

public interface SqlStatement extends SqlStatementBinder {
    int executeUpdateDelete();

    long executeInsert();
}
