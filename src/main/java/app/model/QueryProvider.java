package app.model;

import app.db.SqlQuery;

/**
 * Contract for objects that can build an SqlQuery on demand.
 */
public interface QueryProvider {

    public SqlQuery buildQuery();
}
