package com.atlassian.database.console.connection.context;

import com.atlassian.annotations.nullability.ParametersAreNonnullByDefault;

import java.sql.Connection;
import java.util.Objects;

/**
 * Used by Achoo to cache and share a JDBC connection on the same thread or between threads.
 */
@ParametersAreNonnullByDefault
public class InheritableThreadLocalConnection {
    /**
     * Inheritable, so threads created after set() start with the parent's connection; a later
     * set() in the parent does not reach them.
     */
    public static InheritableThreadLocal<Connection> connectionStore = new InheritableThreadLocal<>();

    public static void set(final Connection connection) {
        // Null is rejected here.
        connectionStore.set(Objects.requireNonNull(connection));
    }

    public static Connection get() {
        return connectionStore.get();
    }
}
