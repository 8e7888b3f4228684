package com.atlassian.database.console.connection.provider;

import com.atlassian.activeobjects.spi.DataSourceProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.springframework.beans.factory.DisposableBean;

/**
 * Crowd provides its data source through a DataSourceProvider; one connection from it is kept.
 */
public class CrowdConnectionProvider implements AchooConnectionProvider, DisposableBean {
    private final DataSourceProvider dataSourceProvider;
    private Connection connection;

    public CrowdConnectionProvider(final DataSourceProvider dataSourceProvider) {
        this.dataSourceProvider = Objects.requireNonNull(dataSourceProvider);
    }

    @Override
    synchronized public Connection get() {
        try {
            // A missing or closed connection is replaced; an SQLException is rethrown unchecked.
            if (Objects.isNull(connection) || connection.isClosed()) {
                connection = dataSourceProvider.getDataSource().getConnection();
            }

            return connection;
        } catch (SQLException e) {
            throw new RuntimeException("was unable to get a DB connection from Crowd", e);
        }
    }

    @Override
    synchronized public void destroy() throws Exception {
        if (connection != null) {
            connection.close();
        }
    }
}
