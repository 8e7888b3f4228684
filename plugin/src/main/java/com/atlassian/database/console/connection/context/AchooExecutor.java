package com.atlassian.database.console.connection.context;

import com.atlassian.annotations.nullability.ParametersAreNonnullByDefault;

/**
 * An application specific executor that runs a task within the database context of the host application.
 */
@ParametersAreNonnullByDefault
public interface AchooExecutor
{
    /**
     * Takes no result back; a task must hand any output out through state it captures.
     */
    void run(Runnable runnable);
}
