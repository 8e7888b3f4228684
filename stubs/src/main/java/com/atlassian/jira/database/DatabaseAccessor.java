// Stand-in for the host application's API, which no registry serves: only the members this plug-in calls.
package com.atlassian.jira.database;

import java.sql.Connection;

public interface DatabaseAccessor {
    /** Runs the callback on a connection to the host's database and returns its result. */
    <R> R executeQuery(ConnectionFunction<R> callback);

    interface ConnectionFunction<R> {
        R run(DatabaseConnection connection);
    }

    interface DatabaseConnection {
        Connection getJdbcConnection();
    }
}
