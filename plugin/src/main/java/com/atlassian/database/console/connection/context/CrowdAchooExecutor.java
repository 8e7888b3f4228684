package com.atlassian.database.console.connection.context;

import com.atlassian.annotations.nullability.ParametersAreNonnullByDefault;

/**
 * Runs the task directly; no connection context is set up for Crowd.
 */
@ParametersAreNonnullByDefault
public class CrowdAchooExecutor implements AchooExecutor {
    @Override
    public void run(final Runnable runnable) {
        // Runs on the caller's thread with no surrounding transaction and nothing stored in
        // InheritableThreadLocalConnection.
        runnable.run();
    }
}
