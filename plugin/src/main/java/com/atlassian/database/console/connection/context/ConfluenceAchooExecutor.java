package com.atlassian.database.console.connection.context;

import com.atlassian.annotations.nullability.ParametersAreNonnullByDefault;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.Objects;

/**
 * This class is only used <b>when Achoo is running as a Confluence plugin</b>.
 *
 * Inside the <code>TransactionTemplate</code> a new transaction is started with the
 * <code>TransactionalExecutor</code>; its JDBC connection is shared through
 * {@link InheritableThreadLocalConnection} while the task runs.
 */
@ParametersAreNonnullByDefault
public class ConfluenceAchooExecutor implements AchooExecutor {
    private final TransactionalExecutor transactionalExecutor;
    private final TransactionTemplate transactionTemplate;

    public ConfluenceAchooExecutor(final TransactionalExecutor transactionalExecutor, final TransactionTemplate transactionTemplate) {
        this.transactionalExecutor = Objects.requireNonNull(transactionalExecutor);
        this.transactionTemplate = Objects.requireNonNull(transactionTemplate);
    }

    @Override
    public void run(final Runnable runnable) {
        // The template transaction is entered first, and a new read-write transaction is opened
        // inside it; that inner connection is the one the task sees.
        transactionTemplate.execute(() -> transactionalExecutor.readWrite().newTransaction().execute(connection -> {
            // Set while the task runs so ConfluenceConnectionProvider returns this connection to
            // code on this thread and to threads it starts; removed once the task ends.
            InheritableThreadLocalConnection.set(connection);
            try {
                runnable.run();
            } finally {
                InheritableThreadLocalConnection.connectionStore.remove();
            }
            return null;
        }));
    }
}
