package com.atlassian.database.console.connection.context;

import com.atlassian.annotations.nullability.ParametersAreNonnullByDefault;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.Objects;

/**
 * This class is only used <b>when Achoo in running as a Bamboo plugin</b>.
 *
 * Runs the task inside the SAL <code>TransactionTemplate</code>.
 */
@ParametersAreNonnullByDefault
public class BambooAchooExecutor implements AchooExecutor {
    private final TransactionTemplate transactionTemplate;

    public BambooAchooExecutor(final TransactionTemplate transactionTemplate) {
        this.transactionTemplate = Objects.requireNonNull(transactionTemplate);
    }

    @Override
    public void run(final Runnable runnable) {
        // TransactionTemplate.execute expects a callback with a result, so the Runnable is adapted
        // and returns null, which is discarded.
        transactionTemplate.execute(() -> {
            runnable.run();
            return null;
        });
    }
}
