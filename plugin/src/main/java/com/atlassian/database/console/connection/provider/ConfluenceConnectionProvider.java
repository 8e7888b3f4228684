package com.atlassian.database.console.connection.provider;

import com.atlassian.database.console.connection.context.InheritableThreadLocalConnection;

import java.sql.Connection;

/**
 * Used in Confluence and Jira based applications.
 *
 * Returns the connection shared through {@link InheritableThreadLocalConnection}; this is <code>null</code>
 * when no connection has been set.
 */
public class ConfluenceConnectionProvider implements AchooConnectionProvider {
    @Override
    public Connection get() {
        // Sees a connection set on this thread or inherited by a thread created after set();
        // otherwise null.
        return InheritableThreadLocalConnection.get();
    }
}
