/*
 * A query's SQL text together with the step that binds its arguments to a statement binder.
 */
package app.sqlite;

public interface SqlQuery {
    void bindTo(SqlStatementBinder sqlProgram);

    String getSql();
}
