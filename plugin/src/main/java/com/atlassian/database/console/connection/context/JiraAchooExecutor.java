package com.atlassian.database.console.connection.context;

import com.atlassian.jira.database.DatabaseAccessor;

import java.sql.Connection;
import java.util.Objects;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Runs the task inside Jira's <code>DatabaseAccessor</code> and shares its JDBC connection through
 * {@link InheritableThreadLocalConnection} while the task runs.
 */
@ParametersAreNonnullByDefault
public class JiraAchooExecutor implements AchooExecutor {
    private final DatabaseAccessor databaseAccessor;

    public JiraAchooExecutor(final DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = Objects.requireNonNull(databaseAccessor);
    }

    @Override
    public void run(final Runnable runnable) {
        // The callback's result is discarded, so it returns null; the task runs while the accessor
        // holds its connection.
        databaseAccessor.executeQuery(jiraApiConnection -> {
            // the connection is managed by the DatabaseAccessor and is not closed here
            Connection jdbcConnection = jiraApiConnection.getJdbcConnection();
            // Shared so code in the task, on this thread or threads it starts, uses Jira's
            // connection; removed once the task ends.
            InheritableThreadLocalConnection.set(jdbcConnection);
            try {
                runnable.run();
            } finally {
                InheritableThreadLocalConnection.connectionStore.remove();
            }
            return null;
        });
    }
}
