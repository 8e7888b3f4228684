/*
 * Fakes a transactional executor, a transaction template and a database accessor that all hand out
 * one in-memory H2 connection, then runs the Confluence and Jira executors in turn with a task
 * that reads ConfluenceConnectionProvider. The provider is built with no arguments and apart from
 * both executors, so the connection can only reach it through state that each executor sets while
 * the task runs and clears afterwards.
 */
package com.atlassian.database.console.connection.context;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.atlassian.database.console.connection.provider.ConfluenceConnectionProvider;
import com.atlassian.jira.database.DatabaseAccessor;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Confluence's and Jira's executors share the transaction's connection only while the task runs. */
class SharedConnectionTest {
    @Test
    void connectionIsSharedOnlyWhileTheTaskRuns() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:shared")) {
            // Any chain of readWrite and newTransaction returns this same executor, and execute
            // passes the shared connection straight to the callback.
            final TransactionalExecutor transactionalExecutor = new TransactionalExecutor() {
                public TransactionalExecutor readWrite() {
                    return this;
                }

                public TransactionalExecutor newTransaction() {
                    return this;
                }

                public <A> A execute(final Callback<A> callback) {
                    return callback.apply(connection);
                }
            };
            // Runs the callback directly, with no transaction or connection of its own.
            final TransactionTemplate transactionTemplate = new TransactionTemplate() {
                public <T> T execute(final Callback<T> callback) {
                    return callback.doInTransaction();
                }
            };
            // The callback gets a DatabaseConnection whose getJdbcConnection returns the shared
            // connection.
            final DatabaseAccessor databaseAccessor = new DatabaseAccessor() {
                public <R> R executeQuery(final ConnectionFunction<R> callback) {
                    return callback.run(() -> connection);
                }
            };
            final ConfluenceConnectionProvider provider = new ConfluenceConnectionProvider();
            for (AchooExecutor executor : List.of(new ConfluenceAchooExecutor(transactionalExecutor, transactionTemplate),
                    new JiraAchooExecutor(databaseAccessor))) {
                executor.run(() -> assertSame(connection, provider.get()));
                // Once run returns, the provider must give null again; the check also runs before
                // the Jira executor starts, so a connection left over by the Confluence executor
                // would be caught.
                assertNull(provider.get());
            }
        }
    }
}
