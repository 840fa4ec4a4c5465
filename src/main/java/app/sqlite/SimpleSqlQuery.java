/*
 * SqlQuery over fixed SQL text with no arguments; the text must be non-null, and getSql returns it
 * unchanged.
 */
package app.sqlite;

import util.Preconditions;

public final class SimpleSqlQuery implements SqlQuery {
    @Override // app.sqlite.SqlQuery
    public void bindTo(SqlStatementBinder sqlProgram) {
        // plain SQL without arguments, nothing to bind
    }


    public final String query;

    public SimpleSqlQuery(String query) {
        Preconditions.checkNotNull(query, "query");
        this.query = query;
    }


    @Override // app.sqlite.SqlQuery
    public String getSql() {
        return this.query;
    }
}
