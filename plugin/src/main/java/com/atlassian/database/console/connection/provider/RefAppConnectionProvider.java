/*
 * Hands out one RefApp JDBC connection, reopened through the ConnectionProvider only when none is
 * cached or the cached one is closed, and closes it when Spring destroys the bean.
 */
package com.atlassian.database.console.connection.provider;

import com.atlassian.refapp.api.ConnectionProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.springframework.beans.factory.DisposableBean;

/**
 * RefApp provides a ConnectionProvider interface with a single API method called connection().
 */
public class RefAppConnectionProvider implements AchooConnectionProvider, DisposableBean {
    /**
     * Static, so every instance of this class shares one cached connection, and destroy on any of
     * them closes it for all.
     */
    private static Connection connection;
    private final ConnectionProvider connectionProvider;

    public RefAppConnectionProvider(final ConnectionProvider connectionProvider) {
        this.connectionProvider = Objects.requireNonNull(connectionProvider);
    }

    @Override
    synchronized public Connection get() {
        try {
            if (Objects.isNull(connection) || connection.isClosed()) {
                connection = connectionProvider.connection();
            }

            return connection;
        } catch (SQLException e) {
            // A SQLException here is rethrown unchecked because get declares no checked
            // exceptions.
            throw new RuntimeException("was unable to get a DB connection from RefApp", e);
        }
    }

    @Override
    public void destroy() throws Exception {
        if (connection != null) {
            connection.close();
        }
    }
}
