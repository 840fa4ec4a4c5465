package app.sqlite;

import db.SqlProgram;

/**
 * A query's SQL text plus the step that binds its arguments into a program.
 */
public interface SqlQuery {
    void bindTo(SqlProgram sqlProgram);

    String getSql();
}
