// Stand-in for the host application's API, which no registry serves: only the members this plug-in calls.
package com.atlassian.sal.api.rdbms;

import java.sql.Connection;

public interface TransactionalExecutor {
    TransactionalExecutor readWrite();

    TransactionalExecutor newTransaction();

    /** Gives the callback a connection to the host's database in a transaction and returns its result. */
    <A> A execute(Callback<A> callback);

    interface Callback<A> {
        A apply(Connection connection);
    }
}
